/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.report;

import java.io.Serializable;

/**
 * A column of a custom report: a field of a data type and its 1-based column number.
 * Sorting: sortBy 0 (none), 1 (ascending) or 2 (descending); among sorted columns the lower
 * sortOrder sorts first.
 */
public class ReportColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int SORT_NONE = 0;
	public static final int SORT_ASCENDING = 1;
	public static final int SORT_DESCENDING = 2;

	private String dataTypeName;
	private String dataFieldName;
	private int columnNumber;
	private int sortBy = SORT_NONE;
	private int sortOrder;

	public ReportColumn(String dataTypeName, String dataFieldName, int columnNumber) {
		this.dataTypeName = dataTypeName;
		this.dataFieldName = dataFieldName;
		this.columnNumber = columnNumber;
	}

	ReportColumn copy() {
		ReportColumn copy = new ReportColumn(dataTypeName, dataFieldName, columnNumber);
		copy.sortBy = sortBy;
		copy.sortOrder = sortOrder;
		return copy;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public String getDataFieldName() {
		return dataFieldName;
	}

	public void setDataFieldName(String dataFieldName) {
		this.dataFieldName = dataFieldName;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public void setColumnNumber(int columnNumber) {
		this.columnNumber = columnNumber;
	}

	public int getSortBy() {
		return sortBy;
	}

	public void setSortBy(int sortBy) {
		this.sortBy = sortBy;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public String toString() {
		return columnNumber + ":" + dataTypeName + "." + dataFieldName;
	}
}
