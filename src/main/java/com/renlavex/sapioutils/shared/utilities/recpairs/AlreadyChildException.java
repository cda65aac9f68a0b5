package com.renlavex.sapioutils.shared.utilities.recpairs;

/**
 * Exception to differentiate between adding the same child record twice and having it get quietly swallowed.
 * This is thrown when AlreadyExists is thrown, so it can be handled appropriately by the application.
 *
 */
public class AlreadyChildException extends DataRecordException {

    /**
     * Creates a new AlreadyChildException object.
     *
     * @param msg a <code>String</code> value
     */
    public AlreadyChildException(String msg) {
        // This is a checked DataRecordException, so callers catching the parent will also catch
        // duplicate-child cases.
        super(msg);
    }

    /**
     * Creates a new AlreadyChildException object.
     *
     * @param t a <code>Throwable</code> value
     */
    public AlreadyChildException(Throwable t) {
        // Only the cause is kept, so the message is the cause's toString rather than a custom
        // text.
        super(t);
    }

    /**
     * Creates a new AlreadyChildException object.
     *
     * @param msg a <code>String</code> value
     * @param t a <code>Throwable</code> value
     */
    public AlreadyChildException(String msg, Throwable t) {
        // Plate addChild uses this form so the original AlreadyExists stays reachable through
        // getCause.
        super(msg, t);
    }
}
