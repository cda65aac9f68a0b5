/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datafielddefinition;

import java.io.Serializable;

/**
 * One field of a data type, with public attributes as the callers read and write them. The
 * field type codes are: 0 boolean, 1 double, 2 enum, 3 long, 4 integer, 5 short, 6 string,
 * 7 date, 8 file, 9 action, 10 selection, 11 parent link, 12 identifier, 13 pick list,
 * 14 multi parent.
 */
public abstract class DataFieldDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String[] TYPE_NAMES = {"BOOLEAN", "DOUBLE", "ENUM", "LONG", "INTEGER", "SHORT", "STRING",
			"DATE", "FILE", "ACTION", "SELECTION", "PARENTLINK", "IDENTIFIER", "PICKLIST", "MULTIPARENT"};

	public String dataTypeName;
	public String dataFieldName;
	public String displayName;
	public String description;
	public String formName;
	public String tag;
	public String columnName;
	public boolean required;
	public boolean visible = true;
	public boolean editable = true;
	public boolean sortKey;
	public int formCol;
	public int formColSpan = 2;
	public int order;
	public short dataFieldType;
	/** Set for the fields the host itself maintains (RecordId, DataRecordName, ...). */
	protected boolean systemDefined;

	protected DataFieldDefinition(int dataFieldType) {
		this.dataFieldType = (short) dataFieldType;
	}

	public boolean isSystemDefined() {
		return systemDefined;
	}

	public void setSystemDefined(boolean systemDefined) {
		this.systemDefined = systemDefined;
	}

	/** Copies the attributes shared by every field type (not the type-specific ones, nor the type code). */
	public void copyCommonProperties(DataFieldDefinition other) {
		this.dataTypeName = other.dataTypeName;
		this.dataFieldName = other.dataFieldName;
		this.displayName = other.displayName;
		this.description = other.description;
		this.formName = other.formName;
		this.tag = other.tag;
		this.columnName = other.columnName;
		this.required = other.required;
		this.visible = other.visible;
		this.editable = other.editable;
		this.sortKey = other.sortKey;
		this.formCol = other.formCol;
		this.formColSpan = other.formColSpan;
		this.order = other.order;
		this.systemDefined = other.systemDefined;
	}

	/** Name of a field type code, e.g. "STRING" for 6. */
	public static String getStringForType(short dataFieldType) {
		if (dataFieldType >= 0 && dataFieldType < TYPE_NAMES.length) {
			return TYPE_NAMES[dataFieldType];
		}
		return "UNKNOWN(" + dataFieldType + ")";
	}

	/** The type code for a name as given by {@link #getStringForType(short)} (case-insensitive), or -1. */
	public static short getTypeForString(String name) {
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equalsIgnoreCase(name)) {
				return (short) i;
			}
		}
		return -1;
	}

	/** A new, empty definition of the given type code. */
	public static DataFieldDefinition newDefinition(short dataFieldType) {
		switch (dataFieldType) {
			case 0: return new BooleanFieldDefinition();
			case 1: return new DoubleFieldDefinition();
			case 2: return new EnumFieldDefinition();
			case 3: return new LongFieldDefinition();
			case 4: return new IntegerFieldDefinition();
			case 5: return new ShortFieldDefinition();
			case 6: return new StringFieldDefinition();
			case 7: return new DateFieldDefinition();
			case 8: return new FileFieldDefinition();
			case 9: return new ActionFieldDefinition();
			case 10: return new SelectionFieldDefinition();
			case 11: return new ParentLinkFieldDefinition();
			case 12: return new IdentifierFieldDefinition();
			case 13: return new PickListFieldDefinition();
			case 14: return new MultiParentFieldDefinition();
			default: throw new IllegalArgumentException("Unknown field type code: " + dataFieldType);
		}
	}

	@Override
	public String toString() {
		return dataTypeName + "." + dataFieldName + "(" + getStringForType(dataFieldType) + ")";
	}
}
