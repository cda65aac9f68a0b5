/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datafielddefinition;

public class ShortFieldDefinition extends DataFieldDefinition {
	private static final long serialVersionUID = 1L;

	public String defaultValue;
	public short minValue = Short.MIN_VALUE;
	public short maxValue = Short.MAX_VALUE;

	public ShortFieldDefinition() {
		super(5);
	}
}
