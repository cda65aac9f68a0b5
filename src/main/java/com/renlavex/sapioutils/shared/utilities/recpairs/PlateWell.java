package com.renlavex.sapioutils.shared.utilities.recpairs;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;

/**
 * Plate Well - Represents the Sample Well position on the plate
 * A well can hold either a sample or a control, or be empty.
 *
 */
public interface PlateWell extends RecMapPair, CanAliquot<PlateWell>, IsPlateable, IsSample, IsDataRecord {

    /**
     * @return true if PlateWell object does not manage/contain a Sample or control
     */
    public boolean isEmpty();

    /**
     * @return true if PlateWell managed Sample is a control
     */
    public boolean isControl();

    /**
     * @return true if PlateWell managed Sample is a sample
     */
    public boolean isSample();
}
