/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

import java.util.regex.Pattern;

/**
 * A key among the options of a workflow step (task or entry).
 */
public interface StepKey extends AbstractTagComponent {

	Pattern getRegex();
}
