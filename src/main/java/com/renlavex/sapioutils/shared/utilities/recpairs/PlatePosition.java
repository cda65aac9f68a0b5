package com.renlavex.sapioutils.shared.utilities.recpairs;

/**
 * PlatePosition
 *
 */
public class PlatePosition {

    private int row;
    private short col;

    /**
     * Row letters index into this string, so only 26 rows (A to Z) can be named by letter.
     */
    private static String ROWS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Construct a new position based on a letter row and a column number
     * PlatePosition
     *
     * @param row
     * @param col
     */
    public PlatePosition(char row, short col) {
        // Non-letters are rejected here with NullPointerException, not IllegalArgumentException,
        // so callers catching only the latter will miss it.
        if (!Character.isLetter(row)) {
            throw new NullPointerException("Row cannot be a non-alphabetic character");
        } else if (col < 0) {
            throw new IllegalArgumentException("Column cannot be negative");
        }

        // Lowercase letters map to the same row, so 'b' and 'B' both give index 1.
        int rowPos = ROWS.indexOf(Character.toUpperCase(row));

        // Letters outside A to Z, such as accented letters, pass isLetter but are not found in
        // ROWS.
        if (rowPos < 0) {
            throw new IllegalArgumentException("There is currently only support for alphabetic rows A-Z");
        }

        this.row = rowPos;
        this.col = col;
    }

    /**
     * Construct a new position based on a row index and column number
     * PlatePosition
     *
     * @param row
     * @param col
     */
    public PlatePosition(int row, short col) {
        // No upper bound is checked, so a position can lie past the plate or beyond row Z.
        if (row < 0) {
            throw new IllegalArgumentException("Row number cannot be negative");
        } else if (col < 0) {
            throw new IllegalArgumentException("Column cannot be negative");
        }

        this.row = row;
        this.col = col;
    }

    /**
     * getRow - Gets the row index
     *
     * @return int row index of this position
     */
    public int getRow() {
        return row;
    }

    /**
     * getColumn - Gets the column
     *
     * @return short value of column
     */
    public short getColumn() {
        return col;
    }

    /**
     * getRowChar to return the Row character. Maximum for this implementation is 26
     *
     * @return A char value refering to this row
     */
    public char getRowCharacter() {
        // Throws StringIndexOutOfBoundsException for row indexes of 26 or more.
        return ROWS.charAt(row);
    }
}
