package com.renlavex.sapioutils.shared.utilities.recpairs;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;

/**
 * IsSample - Interface for calling getVolume, getConcentration, getSampleId
 *      Interface Class
 *
 */
interface IsSample extends RecMapPair{

    /**
     * SampleId used, not RecordId
     *
     * @return String value
     */
    public String getSampleId();

    /**
     * RecordId
     *
     * @return long value
     */
    public long getSampleRecordId();

    /**
     * @return The volume as a double
     */
    public double getVolume();

    /**
     * @return The concentration as a double
     */
    public double getConcentration();
}
