/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datafielddefinition;

public class DoubleFieldDefinition extends DataFieldDefinition {
	private static final long serialVersionUID = 1L;

	public String defaultValue;
	public double minValue = -Double.MAX_VALUE;
	public double maxValue = Double.MAX_VALUE;
	public int precision = 2;

	public DoubleFieldDefinition() {
		super(1);
	}
}
