/*
 * Contract for containers that drop their own elements that a given filter selects for removal.
 */
package com.renlavex.sapioutils.shared.utilities.filter;

public interface Filterable<Y> {
   public void filter(Filter<? super Y> inFilter) throws FilterException;
}
