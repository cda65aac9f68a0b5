/*
 * Wraps a custom report so it can be walked with a for-each loop, giving each traversal a new
 * iterator built from the report and a lookup of its columns by data type and field name, which
 * the constructor builds once and every iterator shares.
 */
package com.renlavex.sapioutils.shared.utilities.reportiterable;

import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.ReportColumn;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class IterableCustomReport implements Iterable<CustomReportRow> {
	
	
	private CustomReport customReport;
	private Map<Pair<String, String>, ReportColumn> columnsByTypeAndField;
	
	
	public IterableCustomReport(CustomReport customReport) {
		this.customReport = customReport;
		
		this.columnsByTypeAndField = new HashMap<Pair<String, String>, ReportColumn>();
		for (ReportColumn column : customReport.getColumnList()) {
			String dataTypeName = column.getDataTypeName();
			String dataFieldName = column.getDataFieldName();
			Pair<String, String> pair =
					new ImmutablePair<String, String>(dataTypeName, dataFieldName);
			
			// If two columns share a data type and field name, the later one in the column list
			// replaces the earlier.
			this.columnsByTypeAndField.put(pair, column);
		}
	}
	
	@Override
	public Iterator<CustomReportRow> iterator() {
		// A new iterator per call lets the report be traversed more than once.
		return new CustomReportIterator(this.customReport,
				this.columnsByTypeAndField);
	}
}
