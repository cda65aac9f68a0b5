package com.renlavex.sapioutils.shared.utilities.recpairs;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.util.Iterator;

/**
 * Plain iteration over a plate goes row by row, so a 96 well plate yields its wells from A1 across
 * to A12, then B1.
 */
public interface Plate extends IsDataRecord, CanAliquot<Plate>, RecMapPair, Iterable<PlateWell> {

    /**
     * setPlateWell
     *
     * @param plateId
     * @param well
     */
    public void setPlateWell(PlatePosition plateId, PlateWell well);

    /**
     * getPlateWell
     *
     * @param plateId
     * @return wellRet
     */
    public PlateWell getPlateWell(PlatePosition plateId);

    /**
     * iterateColumns
     *
     * @return An Iterator based on the plate positions moving down the columns
     */
    public Iterator<PlateWell> iterateColumns();

    /**
     * iterateRows - The default iterator for the plate layout
     *
     * @return An iterator based on the plate positions going across the rows
     */
    public Iterator<PlateWell> iterateRows();

    /**
     * getNumberOfWells - Get the number of wells from the plate
     *
     * @return Int size
     */
    public int getNumberOfWells();

    /**
     * getNumberOfRows - Get the number of rows from the plate
     *
     * @return Int number of rows
     */
    public int getNumberOfRows();

    /**
     * getNumberOfColumns - Get the number of columns from the plate
     *
     * @return Int number of columns
     */
    public int getNumberOfColumns();

}
