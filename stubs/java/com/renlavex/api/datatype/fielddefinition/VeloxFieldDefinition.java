/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datatype.fielddefinition;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;

import java.io.Serializable;

/**
 * A field of a data type definition, wrapping the field's {@link DataFieldDefinition}; T is the
 * type of the field's values. Changes are kept in the owning DataTypeDefinition copy until it is
 * stored.
 */
public class VeloxFieldDefinition<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final DataFieldDefinition definition;
	private Boolean uniqueValue;

	public VeloxFieldDefinition(DataFieldDefinition definition, Boolean uniqueValue) {
		this.definition = definition;
		this.uniqueValue = uniqueValue;
	}

	/** A Velox definition of the right kind for the field (parent links get their own class). */
	public static VeloxFieldDefinition<?> of(DataFieldDefinition definition, Boolean uniqueValue) {
		if (definition.dataFieldType == FieldType.PARENTLINK.getIndex()) {
			return new VeloxParentLinkFieldDefinition(definition, uniqueValue);
		}
		return new VeloxFieldDefinition<Object>(definition, uniqueValue);
	}

	public String getDataFieldName() {
		return definition.dataFieldName;
	}

	public String getDisplayName() {
		return definition.displayName;
	}

	public FieldType getDataFieldType() {
		return FieldType.forIndex(definition.dataFieldType);
	}

	public boolean isVisible() {
		return definition.visible;
	}

	public void setVisible(boolean visible) {
		definition.visible = visible;
	}

	/** Whether values of this field must be unique within the data type (null: not set). */
	public Boolean isUniqueValue() {
		return uniqueValue;
	}

	public void setUniqueValue(Boolean uniqueValue) {
		this.uniqueValue = uniqueValue;
	}

	/** The wrapped field definition (host-side). */
	public DataFieldDefinition getDataFieldDefinition() {
		return definition;
	}

	/** A builder for a form position of this field. */
	public FieldDefinitionPosition.Builder fieldPositionBuilder() {
		return new FieldDefinitionPosition.Builder(definition.dataFieldName);
	}
}
