package com.renlavex.sapioutils.shared.matrixrack;

import com.renlavex.sapioutils.shared.regex.RegularExpressions;

import java.util.regex.Matcher;

/**
 * A tube's place in a 96-well rack. The row is one letter and the column a number, as in "B7".
 */
public class MatrixRackLocation {
    /** Tube barcode */
    private String tubeBarcode;

    /** Rack to which this tube belongs */
    private String rackBarcode;

    /** Position within rack */
    private Character row;
    private Integer column;

    /** Default constructor */
    @SuppressWarnings("unused")
    public MatrixRackLocation() {}

    /** Creates a MatrixRackLocation from the rack position */
    public MatrixRackLocation(final String position) throws MatrixRackException {
        this(null, null, position);
    }

    /** Creates a MatrixRackLocation from the tube barcode and rack position */
    public MatrixRackLocation(final String tubeBarcode, final String position) throws MatrixRackException {
        this(tubeBarcode, null, position);
    }

    /** Creates a MatrixRackLocation from the tube barcode, rack barcode, and rack position */
    public MatrixRackLocation(final String tubeBarcode, final String rackBarcode, final String position) throws MatrixRackException {
        this.tubeBarcode = tubeBarcode;
        this.rackBarcode = rackBarcode;
        setPosition(position);
    }

    /** Creates a MatrixRackLocation from the rack position (row & column) */
    public MatrixRackLocation(final Character row, final Integer column) {
        this(null, null, row, column);
    }

    /** Creates a MatrixRackLocation from the tube barcode and rack position (row & column) */
    public MatrixRackLocation(final String tubeBarcode, final Character row, final Integer column) {
        this(tubeBarcode, null, row, column);
    }

    /** Creates a MatrixRackLocation from the tube barcode, rack barcode, and rack position (row & column) */
    public MatrixRackLocation(final String tubeBarcode, final String rackBarcode, final Character row, final Integer column) {
        this.tubeBarcode = tubeBarcode;
        this.rackBarcode = rackBarcode;
        this.row = row;
        this.column = column;
    }

    /** Returns the tube barcode */
    public String getTubeBarcode() { return tubeBarcode; }

    /** Sets the tube barcode */
    public void setTubeBarcode(final String tubeBarcode) { this.tubeBarcode = tubeBarcode; }

    /** Returns the rack barcode */
    public String getRackBarcode() { return rackBarcode; }

    /** Sets the rack barcode */
    public void setRackBarcode(final String rackBarcode) { this.rackBarcode = rackBarcode; }

    /** Returns the row */
    public Character getRow() { return row; }

    /** Sets the row */
    public void setRow(final char row) { this.row = row; }

    /** Returns the column */
    public Integer getColumn() { return column; }

    /** Sets the column */
    public void setColumn(final int column) { this.column = column; }

    /** Returns the position */
    public String getPosition() {
        if (row != null && column != null) {
            // For example, row 'B' and column 7 give "B7".
            return "" + row + column;
        } else {
            // Returned whenever either part is unset, so toString can be null.
            return null;
        }
    }

    /** Sets the position */
    public void setPosition(final String position) throws MatrixRackException {
        // The whole string must match the 96-well pattern. Group 1 holds the row letter and group
        // 2 the column digits.
        Matcher matcher = RegularExpressions.PLATE96_WELL_REGEX.matcher(position);

        if (!matcher.matches()) {
            throw new MatrixRackException("Position \"" + position + "\" is not a valid 96-well position.");
        }

        // The row is upper-cased, so "c5" is stored as 'C'.
        row = matcher.group(1).toUpperCase().charAt(0);
        // parseInt drops any leading zeros the pattern lets through. In that case getPosition may
        // not reproduce the input text.
        column = Integer.parseInt(matcher.group(2));
    }

    /** Returns a string representation */
    @Override
    public String toString() {
        return getPosition();
    }
}
