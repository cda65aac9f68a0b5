/*
 * Holds a plate well position as row and column text. Ordering is by the row's first character,
 * then by the column as an integer, and the label is the row followed by the column. Equality and
 * hashing both go through that label.
 */
package com.renlavex.sapioutils.shared.highthroughput;

import com.renlavex.sapio.commons.recordmodels.ngs.PlateWellModel;

import org.jetbrains.annotations.NotNull;

public class HighThroughputWellLocation implements Comparable<HighThroughputWellLocation> {
    private String row;
    private String column;


    private HighThroughputWellLocation(String row, String column) {
        this.row = row;
        this.column = column;
    }

    public static HighThroughputWellLocation from(String row, String column) {
        return new HighThroughputWellLocation(row, column);
    }

    public static HighThroughputWellLocation from(PlateWellModel plateWell) {
        return from(plateWell.getRowPosition(), plateWell.getColPosition());
    }


    /**
     * Uses natural row -> column ordering to enable easy sorting via .sort()
     */
    @Override
    public int compareTo(@NotNull HighThroughputWellLocation o) {
        return compare(this, o);
    }

    public static int compare(HighThroughputWellLocation well1, HighThroughputWellLocation well2) {
        // Only the first character of the row counts, so "A" and "AA" tie on row; an empty row
        // throws ArrayIndexOutOfBoundsException.
        char row1 = well1.getRow().toCharArray()[0];
        char row2 = well2.getRow().toCharArray()[0];
        int rowComparison = Character.compare(row1, row2);
        if (rowComparison != 0) {
            return rowComparison;
        }
        // Columns compare as numbers, so A2 sorts before A10, and A12 before B1 because row
        // decides first. A non-numeric column throws NumberFormatException.
        int col1 = Integer.parseInt( well1.getColumn() );
        int col2 = Integer.parseInt( well2.getColumn() );
        return Integer.compare(col1, col2);
    }

    @Override
    public String toString() {
        // For example, row "B" and column "12" give "B12".
        return row + column;
    }

    /**
     * Hash of the well label (row followed by column).
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Two locations are treated as equal when their well labels hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        return this.hashCode() == obj.hashCode();
    }


    public String getRow() {
        return row;
    }

    public String getColumn() {
        return column;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public void setColumn(String column) {
        this.column = column;
    }
}
