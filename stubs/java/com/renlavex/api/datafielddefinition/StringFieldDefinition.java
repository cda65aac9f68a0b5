/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datafielddefinition;

public class StringFieldDefinition extends DataFieldDefinition {
	private static final long serialVersionUID = 1L;

	public String defaultValue;
	public int numLines = 1;
	public int maxLength = 100;
	public boolean linkOut;
	public boolean htmlEditor;

	public StringFieldDefinition() {
		super(6);
	}
}
