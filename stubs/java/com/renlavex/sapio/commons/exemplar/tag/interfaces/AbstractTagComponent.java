/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

import java.util.List;

/**
 * A matchable tag piece: textual permutations (and, in implementations, a regex).
 */
public interface AbstractTagComponent {

	List<String> getPermutations();
}
