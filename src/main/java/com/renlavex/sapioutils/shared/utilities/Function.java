package com.renlavex.sapioutils.shared.utilities;

/**
 * Represents a function that can be performed on an input to provide some output.
 * 
 *
 * @param <T>
 *          the type of the input
 * @param <R>
 *          the type of the result
 */
public interface Function<T, R> {

  R performFunction(T input) throws FunctionException;

  @SuppressWarnings("serial")
  public class FunctionException extends Exception {

    public FunctionException(String message) {
      super(message);
    }

    /**
     * The cause's message is reused, which may be null.
     */
    public FunctionException(Throwable throwable) {
      this(throwable.getMessage(), throwable);
    }

    public FunctionException(String message, Throwable throwable) {
      super(message, throwable);
    }
  }

}
