/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datatype.datatypelayout;

import java.io.Serializable;

/** A named part of a tab of a data type layout. */
public class DataTypeLayoutComponent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private int column;
	private int columnSpan = 4;

	public DataTypeLayoutComponent(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public int getColumnSpan() {
		return columnSpan;
	}

	public void setColumnSpan(int columnSpan) {
		this.columnSpan = columnSpan;
	}
}
