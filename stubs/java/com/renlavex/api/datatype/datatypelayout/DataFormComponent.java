/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datatype.datatypelayout;

import com.renlavex.api.datatype.fielddefinition.FieldDefinitionPosition;

import java.util.ArrayList;
import java.util.List;

/** A form of a layout: the positions of its fields. */
public class DataFormComponent extends DataTypeLayoutComponent {
	private static final long serialVersionUID = 1L;

	private List<FieldDefinitionPosition> positions = new ArrayList<>();

	public DataFormComponent(String name) {
		super(name);
	}

	/** A new list of the positions. */
	public List<FieldDefinitionPosition> getFieldDefinitionPositionList() {
		return new ArrayList<>(positions);
	}

	public void setFieldDefinitionPositionList(List<FieldDefinitionPosition> positions) {
		this.positions = positions == null ? new ArrayList<>() : new ArrayList<>(positions);
	}

	/** The position of the field on this form, or null. */
	public FieldDefinitionPosition getFieldPosition(String dataFieldName) {
		for (FieldDefinitionPosition position : positions) {
			if (position.getDataFieldName().equalsIgnoreCase(dataFieldName)) {
				return position;
			}
		}
		return null;
	}
}
