package com.renlavex.sapioutils.shared.utilities.datagrid;

import java.io.Serializable;

/**
 * One column of a {@link CustomDataGrid}: the data field it shows and its place in the grid. The
 * grid sets the column number when the column is added.
 */
public class GridColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dataFieldName;

	private String dataFieldDisplayName;

	/**
	 * The field type code of the data field definition; null until set.
	 */
	private Integer dataFieldType;

	private int columnNumber;

	public String getDataFieldName() {
		return dataFieldName;
	}

	public void setDataFieldName(String dataFieldName) {
		this.dataFieldName = dataFieldName;
	}

	public String getDataFieldDisplayName() {
		return dataFieldDisplayName;
	}

	public void setDataFieldDisplayName(String dataFieldDisplayName) {
		this.dataFieldDisplayName = dataFieldDisplayName;
	}

	public Integer getDataFieldType() {
		return dataFieldType;
	}

	/**
	 * Takes an int so that a definition's short type code can be passed as it is.
	 */
	public void setDataFieldType(int dataFieldType) {
		this.dataFieldType = dataFieldType;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public void setColumnNumber(int columnNumber) {
		this.columnNumber = columnNumber;
	}
}
