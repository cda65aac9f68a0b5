/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.workflow;

import java.io.Serializable;

/**
 * A data form shown by a task: the data type, the form's name and its place among the task's
 * forms.
 */
public class TaskDataForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dataTypeName;
	private String dataFormName;
	private int order;

	public TaskDataForm(String dataTypeName, String dataFormName, int order) {
		this.dataTypeName = dataTypeName;
		this.dataFormName = dataFormName;
		this.order = order;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public String getDataFormName() {
		return dataFormName;
	}

	public void setDataFormName(String dataFormName) {
		this.dataFormName = dataFormName;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
