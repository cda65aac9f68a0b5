package com.renlavex.sapioutils.shared.utilities.recpairs;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;

/**
 * IsPlateable - Interface for pulling plate information out of a well object
 *      Interface Class
 *
 */
public interface IsPlateable extends RecMapPair {

    /**
     * @return The Plate chosen.
     */
    public Plate getPlate();

    /**
     * @return The Position in plate requested
     */
    public PlatePosition getPlatePosition();

    /**
     * @param plateId
     */
    public void setPlatePosition(PlatePosition plateId);
}
