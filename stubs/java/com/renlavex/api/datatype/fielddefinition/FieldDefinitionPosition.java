/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datatype.fielddefinition;

import java.io.Serializable;

/** Where a field sits on a form: column, column span and order. */
public class FieldDefinitionPosition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String dataFieldName;
	private int formColumn;
	private int formColumnSpan;
	private int order;

	public FieldDefinitionPosition(String dataFieldName, int formColumn, int formColumnSpan, int order) {
		this.dataFieldName = dataFieldName;
		this.formColumn = formColumn;
		this.formColumnSpan = formColumnSpan;
		this.order = order;
	}

	public String getDataFieldName() {
		return dataFieldName;
	}

	public int getFormColumn() {
		return formColumn;
	}

	public void setFormColumn(int formColumn) {
		this.formColumn = formColumn;
	}

	public int getFormColumnSpan() {
		return formColumnSpan;
	}

	public void setFormColumnSpan(int formColumnSpan) {
		this.formColumnSpan = formColumnSpan;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/** Builds a position for one field. */
	public static class Builder {
		private final String dataFieldName;
		private int formColumn;
		private int formColumnSpan = 2;
		private int order;

		public Builder(String dataFieldName) {
			this.dataFieldName = dataFieldName;
		}

		public Builder formColumn(int formColumn) {
			this.formColumn = formColumn;
			return this;
		}

		public Builder formColumnSpan(int formColumnSpan) {
			this.formColumnSpan = formColumnSpan;
			return this;
		}

		public Builder order(int order) {
			this.order = order;
			return this;
		}

		public FieldDefinitionPosition build() {
			return new FieldDefinitionPosition(dataFieldName, formColumn, formColumnSpan, order);
		}
	}
}
