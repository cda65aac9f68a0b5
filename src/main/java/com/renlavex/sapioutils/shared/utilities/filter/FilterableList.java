package com.renlavex.sapioutils.shared.utilities.filter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that filters itself in place. It holds its own copy of the given elements, so filtering
 * it leaves the caller's collection unchanged.
 */
public class FilterableList<Y> extends ArrayList<Y> implements Filterable<Y> {
   
   private static final long serialVersionUID = 1L;
   
   public FilterableList(Collection<? extends Y> elements) {
      super(elements);
   }
   
   /**
    * Removes every element the filter marks for removal, keeping the order of the rest; see
    * {@link Filters#filter(Collection, Filter)}.
    */
   @Override
   public void filter(Filter<? super Y> inFilter) throws FilterException {
      Filters.filter(this, inFilter);
   }
}
