/*
 * Adapts a removal test to the Function interface: true from performFunction means the item should
 * be removed, not kept.
 */
package com.renlavex.sapioutils.shared.utilities.filter;

import com.renlavex.sapioutils.shared.utilities.Function;

public abstract class Filter<X> implements Function<X,Boolean> {
   @Override
   public Boolean performFunction(X t) throws Function.FunctionException {
      return shouldRemove(t);
   }
   
   public abstract boolean shouldRemove(X t) throws FilterException;
}
