/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datafielddefinition;

public class EnumFieldDefinition extends DataFieldDefinition {
	private static final long serialVersionUID = 1L;

	/** Index into {@link #values}, -1 for none. */
	public short defaultValue = -1;
	public String[] values = new String[0];
	/** One entry per enum value: the fields disabled while that value is chosen. */
	public DependentDataFields[] dependentDataFields;

	/** The text of the value at the given index, or null when out of range. */
	public String getEnumString(short index) {
		if (values == null || index < 0 || index >= values.length) {
			return null;
		}
		return values[index];
	}

	public EnumFieldDefinition() {
		super(2);
	}
}
