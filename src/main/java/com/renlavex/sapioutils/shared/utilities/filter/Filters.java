/*
 * Static helpers that negate a filter or apply one to a collection in place through the
 * collection's iterator.
 */
package com.renlavex.sapioutils.shared.utilities.filter;

import java.util.Collection;
import java.util.Iterator;

public class Filters {
   public static <Y> Filter<Y> invertFilter(final Filter<Y> someFilter) {
      Filter<Y> notJustAnotherFilter = new Filter<Y>() {
         @Override
         public boolean shouldRemove(Y object) throws FilterException {
            // Items the wrapped filter would remove are kept, and the reverse.
            return !someFilter.shouldRemove(object);
         }
      };
      
      return notJustAnotherFilter;
   }
   
   /**
    * Mutates and returns the same collection, so it must support Iterator.remove; the bounds let a
    * filter written for supertype Z run on elements Y.
    */
   public static <Z,Y extends Z,X extends Collection<Y>> X filter(X collection, Filter<Z> filter) throws FilterException {
      Iterator<Y> yIter = collection.iterator();
      while (yIter.hasNext()) {
         Y someY = yIter.next();
         // If shouldRemove throws, elements already removed stay removed.
         if (filter.shouldRemove(someY)) {
            yIter.remove();
         }
      }
      return collection;
   }
}
