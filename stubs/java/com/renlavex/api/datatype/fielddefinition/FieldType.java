/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datatype.fielddefinition;

/** The kind of a field; the index is the field type code of DataFieldDefinition.dataFieldType. */
public enum FieldType {
	BOOLEAN, DOUBLE, ENUM, LONG, INTEGER, SHORT, STRING, DATE, FILE, ACTION, SELECTION, PARENTLINK, IDENTIFIER,
	PICKLIST, MULTIPARENT;

	public int getIndex() {
		return ordinal();
	}

	public static FieldType forIndex(int index) {
		return values()[index];
	}
}
