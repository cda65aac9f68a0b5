/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datafielddefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The field definitions and forms of one data type, in definition order. Names are matched
 * without regard to case, as the host does.
 */
public class DataFieldDefinitions implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String dataTypeName;
	private final List<DataFieldDefinition> definitions = new ArrayList<>();
	private List<DataForm> dataForms = new ArrayList<>();

	public DataFieldDefinitions(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	/** The definition with that field name, or null. */
	public DataFieldDefinition get(String dataFieldName) {
		int i = indexOf(dataFieldName);
		return i < 0 ? null : definitions.get(i);
	}

	/** The definition at that position of the definition order. */
	public DataFieldDefinition get(int index) {
		return definitions.get(index);
	}

	public int size() {
		return definitions.size();
	}

	/** Adds the definition, replacing the one of the same field name in place. */
	public void set(DataFieldDefinition definition) {
		int i = indexOf(definition.dataFieldName);
		if (i < 0) {
			definitions.add(definition);
		} else {
			definitions.set(i, definition);
		}
	}

	/** Removes the definition of that field name; returns it, or null if there was none. */
	public DataFieldDefinition remove(String dataFieldName) {
		int i = indexOf(dataFieldName);
		return i < 0 ? null : definitions.remove(i);
	}

	/** The definitions' own list, in definition order: changes to it change these definitions. */
	public List<DataFieldDefinition> getDataFieldDefinitionList() {
		return definitions;
	}

	public List<String> getDataFieldNameList() {
		List<String> names = new ArrayList<>();
		for (DataFieldDefinition def : definitions) {
			names.add(def.dataFieldName);
		}
		return names;
	}

	public DataForm getDataForm(String name) {
		if (name == null) {
			return null;
		}
		for (DataForm form : dataForms) {
			if (name.equalsIgnoreCase(form.getName())) {
				return form;
			}
		}
		return null;
	}

	/** Adds the form, replacing a form of the same name. */
	public void addDataForm(DataForm form) {
		DataForm existing = getDataForm(form.getName());
		if (existing != null) {
			dataForms.set(dataForms.indexOf(existing), form);
		} else {
			dataForms.add(form);
		}
	}

	/** A new list of the forms; sorted by their order when asked. */
	public List<DataForm> getDataFormList(boolean sortByOrder) {
		List<DataForm> forms = new ArrayList<>(dataForms);
		if (sortByOrder) {
			forms.sort(Comparator.comparingInt(DataForm::getOrder));
		}
		return forms;
	}

	public void setDataFormList(List<DataForm> dataFormList) {
		this.dataForms = dataFormList == null ? new ArrayList<>() : new ArrayList<>(dataFormList);
	}

	private int indexOf(String dataFieldName) {
		if (dataFieldName == null) {
			return -1;
		}
		for (int i = 0; i < definitions.size(); i++) {
			if (dataFieldName.equalsIgnoreCase(definitions.get(i).dataFieldName)) {
				return i;
			}
		}
		return -1;
	}
}
