package com.renlavex.sapioutils.shared.utilities.recpairs;

/**
 * Exception class for handling when RecMapPair classes cannot be instantiated for whatever reason
 *
 */
public class RecMapException extends Exception{

    /**
     * Creates a new RecMapException object.
     *
     * @param msg a <code>String</code> value
     */
    public RecMapException(String msg) {
        // The message is used as given.
        super(msg);
    }

    /**
     * Creates a new RecMapException object.
     *
     * @param t a <code>Throwable</code> value
     */
    public RecMapException(Throwable t) {
        // The message becomes the cause's toString.
        super(t);
    }

    /**
     * Creates a new RecMapException object.
     *
     * @param msg a <code>String</code> value
     * @param t a <code>Throwable</code> value
     */
    public RecMapException(String msg, Throwable t) {
        // Keeps both message and cause.
        super(msg,t);
    }
}
