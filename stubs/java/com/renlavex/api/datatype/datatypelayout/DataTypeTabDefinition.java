/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datatype.datatypelayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A tab of a layout: its components in order. */
public class DataTypeTabDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String tabName;
	private final List<DataTypeLayoutComponent> components = new ArrayList<>();

	public DataTypeTabDefinition(String tabName) {
		this.tabName = tabName;
	}

	public String getTabName() {
		return tabName;
	}

	public List<DataTypeLayoutComponent> getDataTypeLayoutComponentList() {
		return new ArrayList<>(components);
	}

	/** Puts the component on this tab, replacing the component of the same name. */
	public void setDataTypeLayoutComponent(DataTypeLayoutComponent component) {
		for (int i = 0; i < components.size(); i++) {
			if (components.get(i).getName().equalsIgnoreCase(component.getName())) {
				components.set(i, component);
				return;
			}
		}
		components.add(component);
	}

	/** The component of that name on this tab, or null. */
	public DataTypeLayoutComponent getDataTypeLayoutComponent(String name) {
		for (DataTypeLayoutComponent component : components) {
			if (component.getName().equalsIgnoreCase(name)) {
				return component;
			}
		}
		return null;
	}
}
