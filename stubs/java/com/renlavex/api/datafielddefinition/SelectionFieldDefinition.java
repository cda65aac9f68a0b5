/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datafielddefinition;

import java.util.Map;

public class SelectionFieldDefinition extends DataFieldDefinition {
	private static final long serialVersionUID = 1L;

	public String defaultValue;
	public boolean directEdit;
	public boolean listMode;
	/** Entry value -> names of the fields it disables. */
	public Map<String, Object> depFieldsMap;
	private String pickList;

	public String getPickList() {
		return pickList;
	}

	public void setPickList(String pickList) {
		this.pickList = pickList;
	}

	public SelectionFieldDefinition() {
		super(10);
	}
}
