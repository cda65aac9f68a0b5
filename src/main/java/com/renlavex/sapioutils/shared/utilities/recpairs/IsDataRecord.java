package com.renlavex.sapioutils.shared.utilities.recpairs;

import com.renlavex.api.user.User;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;

/**
 * Common Interface to apply to all Data Record Objects
 *
 */
public interface IsDataRecord extends RecMapPair{

    /**
     * Returns the Data Type Name managed by this class
     *
     * @return String equal to what is used in the Data Context
     */
    public String getDataTypeName();

    /**
     * Get the RecordId associated with the DataRecord object for this instance
     *
     * @return long value for RecordId field
     */
    public long getRecordId();

    /**
     * Add child PairClass
     *
     * @param child a <code>PairClass</code> object that is a subclass of
     *            IsDataRecord and RecMapPair
     * @throws DataRecordException custom exception for DataRecord type String value
     */
    public <T extends IsDataRecord & RecMapPair> T addChild(T child, User user)
            throws DataRecordException, AlreadyChildException;
}
