/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datatype;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datatype.datatypelayout.DataFormComponent;
import com.renlavex.api.datatype.datatypelayout.DataTypeLayout;
import com.renlavex.api.datatype.datatypelayout.DataTypeTabDefinition;
import com.renlavex.api.datatype.fielddefinition.FieldDefinitionPosition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A data type as the server declares it (from its schema): names, id, fields, layout, the child
 * types its records may have and the type it extends, if any. The server hands out copies;
 * changes count once the copy is stored through the DataTypeManager.
 */
public class DataTypeDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient DataMgmtServer server;
	private final String dataTypeName;
	private final long dataTypeId;
	private String displayName;
	private String pluralDisplayName;
	private String extensionOf;
	private final List<String> childTypeNames = new ArrayList<>();
	private DataFieldDefinitions fieldDefinitions;
	private final Set<String> uniqueFields = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
	private DataTypeLayout layout;

	/** Host-side: made by the server from its schema. */
	public DataTypeDefinition(DataMgmtServer server, String dataTypeName, long dataTypeId) {
		this.server = server;
		this.dataTypeName = dataTypeName;
		this.dataTypeId = dataTypeId;
		this.displayName = dataTypeName;
		this.pluralDisplayName = dataTypeName + "s";
		this.fieldDefinitions = new DataFieldDefinitions(dataTypeName);
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public long getDataTypeId() {
		return dataTypeId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDisplayName(User user) {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPluralDisplayName() {
		return pluralDisplayName;
	}

	public void setPluralDisplayName(String pluralDisplayName) {
		this.pluralDisplayName = pluralDisplayName;
	}

	/** The type this one extends (its records are extension children of that type's), or null. */
	public String getExtensionOf() {
		return extensionOf;
	}

	public void setExtensionOf(String extensionOf) {
		this.extensionOf = extensionOf;
	}

	/** Names of the types whose records may be children of this type's records. */
	public List<String> getChildTypeNameList() {
		return childTypeNames;
	}

	/** The field definitions (this copy's own object). */
	public DataFieldDefinitions getDataFieldDefinitions() {
		return fieldDefinitions;
	}

	public void setDataFieldDefinitions(DataFieldDefinitions fieldDefinitions) {
		this.fieldDefinitions = fieldDefinitions;
	}

	public void setUniqueValue(String dataFieldName, boolean unique) {
		if (unique) {
			uniqueFields.add(dataFieldName);
		} else {
			uniqueFields.remove(dataFieldName);
		}
	}

	/** The type's fields by name, in definition order, wrapping this copy's field definitions. */
	public Map<String, VeloxFieldDefinition<?>> getVeloxFieldDefinitionMap(User user) throws RemoteException, ServerException {
		Map<String, VeloxFieldDefinition<?>> map = new LinkedHashMap<>();
		for (DataFieldDefinition def : fieldDefinitions.getDataFieldDefinitionList()) {
			map.put(def.dataFieldName, VeloxFieldDefinition.of(def, uniqueFields.contains(def.dataFieldName)));
		}
		return map;
	}

	/** The field of that name, or null. */
	public VeloxFieldDefinition<?> getVeloxFieldDefinition(String dataFieldName, User user) throws RemoteException, ServerException {
		DataFieldDefinition def = fieldDefinitions.get(dataFieldName);
		return def == null ? null : VeloxFieldDefinition.of(def, uniqueFields.contains(def.dataFieldName));
	}

	/** Replaces the fields of this copy with the given ones. */
	public void setVeloxFieldDefinitionList(List<VeloxFieldDefinition<?>> definitions, User user)
			throws RemoteException, ServerException {
		DataFieldDefinitions replaced = new DataFieldDefinitions(dataTypeName);
		replaced.setDataFormList(fieldDefinitions.getDataFormList(false));
		uniqueFields.clear();
		for (VeloxFieldDefinition<?> definition : definitions) {
			replaced.set(definition.getDataFieldDefinition());
			if (Boolean.TRUE.equals(definition.isUniqueValue())) {
				uniqueFields.add(definition.getDataFieldName());
			}
		}
		fieldDefinitions = replaced;
	}

	/** The layout of this copy (built from the fields' forms when none was set). */
	public DataTypeLayout getDefaultDataTypeLayout(User user) throws RemoteException, ServerException {
		if (layout == null) {
			layout = buildLayout();
		}
		return layout;
	}

	/**
	 * Sets the layout of this copy and moves the fields to the forms, columns and orders it
	 * gives them.
	 */
	public void setDataTypeLayout(DataTypeLayout layout, User user) throws RemoteException, ServerException {
		this.layout = layout;
		for (DataTypeTabDefinition tab : layout.getDataTypeTabDefinitionList()) {
			for (Object component : tab.getDataTypeLayoutComponentList()) {
				if (component instanceof DataFormComponent) {
					DataFormComponent form = (DataFormComponent) component;
					for (FieldDefinitionPosition position : form.getFieldDefinitionPositionList()) {
						DataFieldDefinition def = fieldDefinitions.get(position.getDataFieldName());
						if (def != null) {
							def.formName = form.getName();
							def.formCol = position.getFormColumn();
							def.formColSpan = position.getFormColumnSpan();
							def.order = position.getOrder();
						}
					}
				}
			}
		}
	}

	/** The definitions of the types that extend this one. */
	public List<DataTypeDefinition> getExtensionChildTypes(User user) throws RemoteException, ServerException {
		return server == null ? new ArrayList<>() : server.getExtensionTypes(dataTypeName);
	}

	/** A deep copy attached to the same server. */
	public DataTypeDefinition copy() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(this);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				DataTypeDefinition copy = (DataTypeDefinition) in.readObject();
				copy.server = server;
				return copy;
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Cannot copy data type " + dataTypeName, e);
		}
	}

	@Override
	public String toString() {
		return "DataTypeDefinition[" + dataTypeName + "]";
	}

	/** One tab with a form per form name of the fields, in the order the names first appear. */
	private DataTypeLayout buildLayout() {
		DataTypeLayout built = new DataTypeLayout("Default");
		DataTypeTabDefinition tab = new DataTypeTabDefinition("Main");
		built.getDataTypeTabDefinitionList().add(tab);
		Map<String, List<FieldDefinitionPosition>> forms = new LinkedHashMap<>();
		for (DataFieldDefinition def : fieldDefinitions.getDataFieldDefinitionList()) {
			String formName = def.formName == null || def.formName.isEmpty() ? "Fields" : def.formName;
			forms.computeIfAbsent(formName, k -> new ArrayList<>())
					.add(new FieldDefinitionPosition(def.dataFieldName, def.formCol, def.formColSpan, def.order));
		}
		for (Map.Entry<String, List<FieldDefinitionPosition>> entry : forms.entrySet()) {
			DataFormComponent form = new DataFormComponent(entry.getKey());
			form.setFieldDefinitionPositionList(entry.getValue());
			tab.setDataTypeLayoutComponent(form);
		}
		return built;
	}
}
