/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datafielddefinition;

import java.io.Serializable;

/** Names of the fields disabled for one value of a boolean or enum field. */
public class DependentDataFields implements Serializable {
	private static final long serialVersionUID = 1L;

	public String[] dataFieldNameList;

	public DependentDataFields() {
	}

	public DependentDataFields(String[] dataFieldNameList) {
		this.dataFieldNameList = dataFieldNameList;
	}
}
