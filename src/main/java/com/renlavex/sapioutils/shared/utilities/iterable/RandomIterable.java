/*
 * Collection that offers, besides its ordinary iterator, a second traversal through a
 * RandomIterator.
 */
package com.renlavex.sapioutils.shared.utilities.iterable;

import java.util.Collection;
import java.util.Iterator;

public interface RandomIterable<E> extends Collection<E> {
   RandomIterator<E> randomIterator();
   Iterator<E> iterator();
}
