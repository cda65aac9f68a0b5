package com.renlavex.sapioutils.shared.utilities.recpairs;

/**
 * Custom exception for DataRecord class related exceptions to deal with when adding children
 *
 */
public class DataRecordException extends Exception {

    /**
     * Creates a new DataRecordException object.
     *
     * @param msg a <code>String</code> value
     */
    public DataRecordException(String msg) {
        // The message is kept as given; RecMapPairManager passes only the cause's message, which
        // drops the cause itself.
        super(msg);
    }


    /**
     * Creates a new DataRecordException object.
     *
     * @param t a <code>Throwable</code> value
     */
    public DataRecordException(Throwable t) {
        // The message becomes the cause's toString.
        super(t);
    }

    /**
     * Creates a new DataRecordException object.
     *
     * @param msg a <code>String</code> value
     * @param t a <code>Throwable</code> value
     */
    public DataRecordException(String msg, Throwable t) {
        // Keeps both the explanation and the original cause for the caller.
        super(msg, t);
    }
}
