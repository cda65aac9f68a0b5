package com.renlavex.sapioutils.shared.utilities.reportiterable;

import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.ReportColumn;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A CustomReportIterator is an Iterator&lt;CustomReportRow&gt; over the rows in a CustomReport.
 *
 */
public class CustomReportIterator implements Iterator<CustomReportRow> {
    
    private CustomReport customReport;
    private Map<Pair<String, String>, ReportColumn> columnsByTypeAndField;
    private int rowIndex;
    
    /**
     * @param customReport      The underlying CustomReport for this CustomReportIterator
     * @param columnsByTypeAndField 
     *                          the ReportColumns in the CustomReport
     *                          (keyed by the pair of dataTypeName and dataFieldName)
     */
    CustomReportIterator(CustomReport customReport, Map<Pair<String, String>, ReportColumn> columnsByTypeAndField) {
        this.customReport = customReport;
        this.columnsByTypeAndField = columnsByTypeAndField;
        // Starts before the first row so that the first next() pre-increments to row 0.
        this.rowIndex = -1;
    }

    /**
     * Returns true if the iteration has more elements.
     * @return true if the iteration has more elements
     */
    @Override
    public boolean hasNext() {
        // Row indexes run from 0 to getRowCount() - 1; with 3 rows, hasNext() is false once
        // rowIndex reaches 2.
        return customReport.getRowCount() > rowIndex + 1;
    }
    
    /**
     * @return the next CustomReportRow in the iteration
     */
    @Override
    public CustomReportRow next() {
        if (!hasNext()) {
            throw new NoSuchElementException("There are no more rows in the CustomReport");
        }
        // Each call builds a new row view that shares the report and the column map rather than
        // copying them.
        return new CustomReportRow(customReport, columnsByTypeAndField, ++rowIndex);
    }
    
    /** {@inheritDoc} */
    @Override
    public void remove() {
        throw new UnsupportedOperationException(getClass().getName() + " does not support remove()");
    }
}
