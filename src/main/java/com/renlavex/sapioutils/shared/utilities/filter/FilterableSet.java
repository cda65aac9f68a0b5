package com.renlavex.sapioutils.shared.utilities.filter;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * A set that filters itself in place. It holds its own copy of the given elements, in their
 * iteration order, so filtering it leaves the caller's collection unchanged.
 */
public class FilterableSet<Y> extends LinkedHashSet<Y> implements Filterable<Y> {
   
   private static final long serialVersionUID = 1L;
   
   public FilterableSet(Collection<? extends Y> elements) {
      super(elements);
   }
   
   /**
    * Removes every element the filter marks for removal; see
    * {@link Filters#filter(Collection, Filter)}.
    */
   @Override
   public void filter(Filter<? super Y> inFilter) throws FilterException {
      Filters.filter(this, inFilter);
   }
}
