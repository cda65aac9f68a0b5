/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.synergy;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.datamgmtserver.HostSchema;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * A bundle of data definitions read from a file. The stand-in reads the plain format of the
 * host schema file (see {@link HostSchema}): the field definitions of every type in it, and a
 * form per form name.
 */
public class SynergyData {
	private final List<DataFieldDefinition> definitions = new ArrayList<>();
	private final List<DataForm> forms = new ArrayList<>();
	private boolean overwriteMode = true;

	public SynergyData() {
	}

	public void setOverwriteMode(boolean overwriteMode) {
		this.overwriteMode = overwriteMode;
	}

	public boolean isOverwriteMode() {
		return overwriteMode;
	}

	/**
	 * Reads the definitions in the content.
	 *
	 * @param fileName only used in error messages
	 * @param listener not used by the stand-in (callers pass null)
	 */
	public void read(User user, byte[] content, String fileName, Object listener) throws RemoteException, ServerException {
		List<DataTypeDefinition> types = HostSchema.parse(new String(content, StandardCharsets.UTF_8), fileName, null);
		for (DataTypeDefinition type : types) {
			for (DataFieldDefinition def : type.getDataFieldDefinitions().getDataFieldDefinitionList()) {
				if (def.isSystemDefined()) {
					continue;
				}
				definitions.add(def);
				if (def.formName != null && !def.formName.isEmpty() && findForm(def.formName) == null) {
					forms.add(new DataForm(type.getDataTypeName(), def.formName, forms.size()));
				}
			}
		}
	}

	/** A new list of the field definitions read. */
	public List<DataFieldDefinition> getDataFieldDefinitionList() {
		return new ArrayList<>(definitions);
	}

	/** A new list of the forms read. */
	public List<DataForm> getDataFormList() {
		return new ArrayList<>(forms);
	}

	private DataForm findForm(String name) {
		for (DataForm form : forms) {
			if (form.getName().equalsIgnoreCase(name)) {
				return form;
			}
		}
		return null;
	}
}
