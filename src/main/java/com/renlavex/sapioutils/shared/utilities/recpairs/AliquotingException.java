package com.renlavex.sapioutils.shared.utilities.recpairs;

/**
 * Custom Exception class for dealing with exceptions thrown during aliquoting
 *
 */
public class AliquotingException extends Exception{
    /**
     * Creates a new AliquotingException object.
     *
     * @param msg a <code>String</code> value
     */
    public AliquotingException(String msg) {
        // The message is passed unchanged to Exception, so callers see exactly this text from
        // getMessage.
        super(msg);
    }

    /**
     * Creates a new AliquotingException object.
     *
     * @param t a <code>Throwable</code> value
     */
    public AliquotingException(Throwable t) {
        // Wrapping keeps the cause's stack trace, and the message becomes the cause's toString.
        super(t);
    }

    /**
     * Creates a new AliquotingException object.
     *
     * @param msg a <code>String</code> value
     * @param t a <code>Throwable</code> value
     */
    public AliquotingException(String msg, Throwable t) {
        // Use this form when both a readable reason and the underlying cause should be kept.
        super(msg,t);
    }
}
