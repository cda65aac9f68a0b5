package com.renlavex.sapioutils.shared.utilities;

/**
 * Function interface for chunking a collection of DataRecords into a Map according to their fields using a user
 * supplied key. Useful for reducing list lookups if asking multiple questions based on the same values.
 *
 */
public interface MapKeyGen<K,V> {

    /**
     * Implementations may throw MapKeyGenException to abort the whole mapping; Maps.map lets it
     * propagate with no partial result returned.
     */
    public K getKey(V rec) throws MapKeyGenException;

    class MapKeyGenException extends Exception {

        public MapKeyGenException(String message) {
            super(message);
        }


        /**
         * The cause's message becomes this exception's message; a cause without a message leaves
         * the message null.
         */
        public MapKeyGenException(Throwable cause) {
            this(cause.getMessage(), cause);
        }


        public MapKeyGenException(String message, Throwable cause) {
            super(message, cause);
        }
    }


}
