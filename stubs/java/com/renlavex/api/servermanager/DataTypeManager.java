/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.servermanager;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.List;

/** The server's data types, for one user. */
public class DataTypeManager {
	private final DataMgmtServer server;

	public DataTypeManager(DataMgmtServer server, User user) {
		this.server = server;
	}

	/** A copy of the type's definition, or null when there is no such type. */
	public DataTypeDefinition getDataTypeDefinition(String dataTypeName) throws RemoteException, ServerException {
		return server.getDataTypeDefinitionCopy(dataTypeName);
	}

	/** Stores a changed definition copy as the type's definition. */
	public void storeDataTypeDefinition(User user, DataTypeDefinition definition) throws RemoteException, ServerException {
		server.storeDataTypeDefinition(definition);
	}

	/** The names of all data types. */
	public List<String> getDataTypeNameList() throws RemoteException, ServerException {
		return server.getDataTypeNameList();
	}

	public long getDataTypeId(String dataTypeName) throws RemoteException, ServerException {
		return existing(dataTypeName).getDataTypeId();
	}

	public String getDisplayName(String dataTypeName) throws RemoteException, ServerException {
		return existing(dataTypeName).getDisplayName();
	}

	public String getPluralDisplayName(String dataTypeName) throws RemoteException, ServerException {
		return existing(dataTypeName).getPluralDisplayName();
	}

	/**
	 * Adds to descendants the names of the types whose records may be (transitively) below the
	 * type's records, as declared by the schema's child types. visited collects the names already
	 * walked (pass an empty list).
	 */
	public void getDescendantTypeDefList(String dataTypeName, List<String> visited, List<String> descendants)
			throws RemoteException, ServerException {
		DataTypeDefinition definition = existing(dataTypeName);
		visited.add(definition.getDataTypeName());
		for (String child : definition.getChildTypeNameList()) {
			if (!containsIgnoreCase(descendants, child)) {
				descendants.add(child);
			}
			if (!containsIgnoreCase(visited, child) && server.getDataTypeDefinitionCopy(child) != null) {
				getDescendantTypeDefList(child, visited, descendants);
			}
		}
	}

	private DataTypeDefinition existing(String dataTypeName) throws ServerException {
		DataTypeDefinition definition = server.getDataTypeDefinitionCopy(dataTypeName);
		if (definition == null) {
			throw new ServerException("No data type named " + dataTypeName);
		}
		return definition;
	}

	private static boolean containsIgnoreCase(List<String> names, String name) {
		for (String each : names) {
			if (each.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}
}
