/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datafielddefinition;

public class IntegerFieldDefinition extends DataFieldDefinition {
	private static final long serialVersionUID = 1L;

	public String defaultValue;
	public int minValue = Integer.MIN_VALUE;
	public int maxValue = Integer.MAX_VALUE;

	public IntegerFieldDefinition() {
		super(4);
	}
}
