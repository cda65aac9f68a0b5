/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datafielddefinition;

import java.util.Map;

public class PickListFieldDefinition extends DataFieldDefinition {
	private static final long serialVersionUID = 1L;

	public String defaultValue;
	public String pickListName;
	public boolean directEdit;
	/** Entry value -> names of the fields it disables. */
	public Map<String, Object> depFieldsMap;

	public PickListFieldDefinition() {
		super(13);
	}
}
