/*
 * Set that can turn an element back into the spelling its caller supplied.
 */
package com.renlavex.sapioutils.shared.utilities;

import java.util.Set;

public interface CiSet<E> extends Set<E> {
	public E getOriginalCase(E item);
}
