/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datafielddefinition;

public class BooleanFieldDefinition extends DataFieldDefinition {
	private static final long serialVersionUID = 1L;

	public String defaultValue;
	/** Entry 0: fields disabled while the value is false; entry 1: while it is true. */
	public DependentDataFields[] dependentDataFields;

	public BooleanFieldDefinition() {
		super(0);
	}
}
