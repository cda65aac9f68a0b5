/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.servermanager;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;

/** The field definitions of the server's data types, for one user. */
public class DataFieldDefinitionManager {
	private final DataMgmtServer server;

	public DataFieldDefinitionManager(DataMgmtServer server, User user) {
		this.server = server;
	}

	/** A copy of the type's field definitions, or null when there is no such type. */
	public DataFieldDefinitions getDataFieldDefinitions(String dataTypeName) throws RemoteException, ServerException {
		DataTypeDefinition definition = server.getDataTypeDefinitionCopy(dataTypeName);
		return definition == null ? null : definition.getDataFieldDefinitions();
	}

	/**
	 * The type's field definitions plus those of the types that extend it, the latter named
	 * "&lt;ExtensionType&gt;.&lt;field&gt;"; null when there is no such type.
	 */
	public DataFieldDefinitions getDataFieldDefinitionsWithExtensionFields(String dataTypeName, User user)
			throws RemoteException, ServerException {
		DataFieldDefinitions definitions = getDataFieldDefinitions(dataTypeName);
		if (definitions == null) {
			return null;
		}
		for (DataTypeDefinition extension : server.getExtensionTypes(dataTypeName)) {
			for (DataFieldDefinition def : extension.getDataFieldDefinitions().getDataFieldDefinitionList()) {
				if (!def.isSystemDefined()) {
					def.dataFieldName = extension.getDataTypeName() + "." + def.dataFieldName;
					definitions.set(def);
				}
			}
		}
		return definitions;
	}
}
