/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datatype.datatypelayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The layout of a data type's record view: tabs of components. */
public class DataTypeLayout implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String layoutName;
	private final List<DataTypeTabDefinition> tabs = new ArrayList<>();

	public DataTypeLayout(String layoutName) {
		this.layoutName = layoutName;
	}

	public String getLayoutName() {
		return layoutName;
	}

	/** The tabs (the list itself, so tabs can be added). */
	public List<DataTypeTabDefinition> getDataTypeTabDefinitionList() {
		return tabs;
	}

	/** The component of that name on any tab, or null. */
	public DataTypeLayoutComponent getDataTypeLayoutComponent(String name) {
		for (DataTypeTabDefinition tab : tabs) {
			DataTypeLayoutComponent component = tab.getDataTypeLayoutComponent(name);
			if (component != null) {
				return component;
			}
		}
		return null;
	}
}
