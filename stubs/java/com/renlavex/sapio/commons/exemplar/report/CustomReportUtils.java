/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.report;

import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.ReportColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over the results of a run custom report.
 */
public final class CustomReportUtils {

	private CustomReportUtils() {
	}

	/**
	 * The values of one column over all result rows, in row order.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getResultValueList(CustomReport report, ReportColumn column) {
		List<T> values = new ArrayList<>(report.getRowCount());
		for (int row = 0; row < report.getRowCount(); row++) {
			values.add((T) report.getResult(row, column.getColumnNumber() - 1));
		}
		return values;
	}
}
