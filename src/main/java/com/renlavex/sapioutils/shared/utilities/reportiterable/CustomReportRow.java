package com.renlavex.sapioutils.shared.utilities.reportiterable;

import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.ReportColumn;

import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * A CustomReportRow represents a single row in a CustomReport,
 * created by CustomReportIterator.next()
 *
 */
public class CustomReportRow {
    
    private CustomReport customReport;
    private Map<Pair<String, String>, ReportColumn> columnsByTypeAndField;
    private int rowIndex;

    /**
     * @param customReport      The underlying CustomReport for this CustomReportRow
     * @param columnsByTypeAndField 
     *                          the ReportColumns in the CustomReport
     *                          (keyed by the pair of dataTypeName and dataFieldName)
     * @param rowIndex The row index of this CustomReportRow
     */
    CustomReportRow(CustomReport customReport, Map<Pair<String, String>, ReportColumn> columnsByTypeAndField, int rowIndex) {
        this.customReport = customReport;
        this.columnsByTypeAndField = columnsByTypeAndField;
        this.rowIndex = rowIndex;
    }

    /**
     * Get the value of a field in this row of the CustomReport.
     * @param dataTypeName   the dataTypeName of the field you want, e.g. "Sample"
     * @param dataFieldName  the dataFieldName of the field you want, e.g. "Name"
     * @return   the value of the field in this row of the CustomReport, e.g. "My Sample ID 001"
     * @throws CustomReportException if no column of this CustomReport has this dataTypeName and dataFieldName.
     */
    public Object get(String dataTypeName, String dataFieldName) throws CustomReportException {
        // The key must be a Pair of (dataTypeName, dataFieldName) in that order so that it equals
        // the map's keys.
        Pair<String, String> pair = new ImmutablePair<String, String>(dataTypeName, dataFieldName);
        ReportColumn column = columnsByTypeAndField.get(pair);
        // An unknown type/field pair throws a checked exception instead of returning null, which
        // keeps a missing column distinct from a null cell.
        if (column == null) {
            throw new CustomReportException(
                    "There is no " + dataTypeName + "." + dataFieldName
                    + " field in report \"" + customReport + "\".");
        }
        // Column numbers are 1-based but result indexes are 0-based, so column 1 reads result
        // index 0.
        return customReport.getResult(rowIndex, column.getColumnNumber() - 1);
    }
}
