/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datafielddefinition;

public class LongFieldDefinition extends DataFieldDefinition {
	private static final long serialVersionUID = 1L;

	public String defaultValue;
	public long minValue = Long.MIN_VALUE;
	public long maxValue = Long.MAX_VALUE;

	public LongFieldDefinition() {
		super(3);
	}
}
