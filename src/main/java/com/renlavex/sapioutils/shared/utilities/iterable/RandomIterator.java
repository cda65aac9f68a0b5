/*
 * Subtype of Iterator that adds no methods, naming the type randomIterator returns.
 */
package com.renlavex.sapioutils.shared.utilities.iterable;

import java.util.Iterator;

public interface RandomIterator<E> extends Iterator<E> {

}
