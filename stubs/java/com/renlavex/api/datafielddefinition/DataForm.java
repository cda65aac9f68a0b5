/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datafielddefinition;

import java.io.Serializable;

/** A named form (group of fields) of a data type's layout. */
public class DataForm implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dataTypeName;
	private String name;
	private int order;
	private int column;
	private int columnSpan = 4;
	private int height = 1;

	public DataForm(String dataTypeName, String name, int order) {
		this.dataTypeName = dataTypeName;
		this.name = name;
		this.order = order;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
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

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public String toString() {
		return "DataForm[" + dataTypeName + "." + name + "]";
	}
}
