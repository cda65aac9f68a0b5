/*
 * Checked failure raised by filters; extending FunctionException lets shouldRemove throw it
 * through performFunction unchanged.
 */
package com.renlavex.sapioutils.shared.utilities.filter;

import com.renlavex.sapioutils.shared.utilities.Function;

public class FilterException extends Function.FunctionException {
   
   public FilterException(String msg) {
      super(msg);
   }
   
   public FilterException(Throwable t) {
      // The cause's message becomes this exception's message.
      this(t.getMessage(), t);
   }
   
   public FilterException(String msg, Throwable t) {
      super(msg, t);
   }
}
