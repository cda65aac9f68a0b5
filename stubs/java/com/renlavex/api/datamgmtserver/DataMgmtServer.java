/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datamgmtserver;

import com.renlavex.api.connection.VeloxServerLocator;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.datarecord.RecordStore;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.eln.notebookexperiment.HostNotebookExperimentManager;
import com.renlavex.api.plugin.HostServerPluginManager;
import com.renlavex.api.plugin.ServerPluginManager;
import com.renlavex.api.portal.PortalManager;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.HostCustomReportManager;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.servermanager.PickListManager;
import com.renlavex.api.servermanager.ServerVersionInfo;
import com.renlavex.api.session.SessionManager;
import com.renlavex.api.system.SystemManager;
import com.renlavex.api.user.User;
import com.renlavex.api.user.UserGroup;
import com.renlavex.api.user.UserInfo;
import com.renlavex.api.user.UserManager;
import com.renlavex.api.user.VeloxUserManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflowmanager.HostWorkflowManager;
import com.renlavex.api.workflowmanager.WorkflowManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * The in-memory host server: data types with their field definitions (read from the schema
 * file host-schema.txt on the classpath), users and groups, records, pick lists, preferences,
 * and the state other areas keep through {@link #area(Class, Supplier)}. Nothing listens on the
 * network; a server made with a port is found through
 * {@link VeloxServerLocator#getDataMgmtServer(String, int)} on this machine.
 *
 * <p>Host-side setup (tests and examples): {@link #start(int)} or the constructors,
 * {@link #addUser(String, String, String...)}, {@link #login(String, String)},
 * {@link #setPickList(String, List)}, {@link #setPreferences(int, String, Map)},
 * {@link #getPreference(String)} / {@link #setPreference(String, String)},
 * {@link #denyAccess(String, String)}, {@link #stop()}.
 */
public class DataMgmtServer {
	/** Name of the schema resource the server loads from the classpath. */
	public static final String SCHEMA_RESOURCE = "host-schema.txt";

	private final int port;
	private final Map<String, DataTypeDefinition> dataTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final List<String> dataTypeNames = new ArrayList<>();
	private final RecordStore recordStore = new RecordStore();
	private final Map<String, Account> accounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<User, DataRecordManager> recordManagers = new IdentityHashMap<>();
	private final Map<String, List<String>> pickLists = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Map<String, String>> preferences = new HashMap<>();
	private final Map<Class<?>, Object> areas = new HashMap<>();
	private final AtomicLong barcodes = new AtomicLong(100000);
	private final SessionManager sessionManager = new SessionManager(this);
	private ServerVersionInfo serverVersionInfo = new ServerVersionInfo("Host stand-in 1.0", 1000);
	private String databaseDialect = "MySQL";

	/** One user account: password, details, groups, denied access names and root directory. */
	private static final class Account {
		final String password;
		final UserInfo info;
		final List<UserGroup> groups = new ArrayList<>();
		final Set<String> denied = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		Long rootDirectoryId;

		Account(String password, UserInfo info) {
			this.password = password;
			this.info = info;
		}
	}

	/** A server not reachable through the locator, with the schema from the classpath. */
	public DataMgmtServer() {
		this(-1);
	}

	/**
	 * A server with the schema from the classpath, registered with the locator for the port
	 * (when the port is not negative). Fails if another server holds the port.
	 */
	public DataMgmtServer(int port) {
		this.port = port;
		loadSchema(readSchemaResource(), SCHEMA_RESOURCE);
		if (port >= 0) {
			VeloxServerLocator.getInstance().register(port, this);
		}
	}

	/** Starts a server for the port on this machine; see {@link #DataMgmtServer(int)}. */
	public static DataMgmtServer start(int port) {
		return new DataMgmtServer(port);
	}

	/** Stops answering the locator for this server's port. */
	public void stop() {
		if (port >= 0) {
			VeloxServerLocator.getInstance().unregister(port, this);
		}
	}

	public int getPort() {
		return port;
	}

	// ---------------------------------------------------------------- managers for the tree

	/** The record manager of the user's session (one per user object, holding its staged changes). */
	public DataRecordManager getDataRecordManager(User user) throws RemoteException, ServerException {
		checkUser(user);
		synchronized (recordManagers) {
			return recordManagers.computeIfAbsent(user, u -> new DataRecordManager(this, u));
		}
	}

	public DataTypeManager getDataTypeManager(User user) throws RemoteException, ServerException {
		checkUser(user);
		return new DataTypeManager(this, user);
	}

	public DataFieldDefinitionManager getDataFieldDefManager(User user) throws RemoteException, ServerException {
		checkUser(user);
		return new DataFieldDefinitionManager(this, user);
	}

	public DataManager getDataManager(User user) throws RemoteException, ServerException {
		checkUser(user);
		return new DataManager(this, user);
	}

	public PickListManager getPickListManager(User user) throws RemoteException, ServerException {
		checkUser(user);
		return new PickListManager(this, user);
	}

	public SystemManager getSystemManager(User user) throws RemoteException, ServerException {
		checkUser(user);
		return new SystemManager(this, user);
	}

	public CustomReportManager getCustomReportManager(User user) throws RemoteException, ServerException {
		checkUser(user);
		return new HostCustomReportManager(this, user);
	}

	public WorkflowManager getWorkflowManager(User user) throws RemoteException, ServerException {
		checkUser(user);
		return new HostWorkflowManager(this, user);
	}

	public ServerPluginManager getServerPluginManager(User user) throws RemoteException, ServerException {
		checkUser(user);
		return new HostServerPluginManager(this, user);
	}

	public HostNotebookExperimentManager getNotebookExperimentManager(User user) throws RemoteException, ServerException {
		checkUser(user);
		return new HostNotebookExperimentManager(this, user);
	}

	public SessionManager getSessionManager() throws RemoteException {
		return sessionManager;
	}

	public UserManager getUserManager() throws RemoteException {
		return new UserManager(this);
	}

	public VeloxUserManager getVeloxUserManager(User user) throws RemoteException, ServerException {
		checkUser(user);
		return new VeloxUserManager(this, user);
	}

	/** The server's portal (one per server). */
	public PortalManager getPortalManager() throws RemoteException {
		return area(PortalManager.class, PortalManager::new);
	}

	public ServerVersionInfo getServerVersionInfo() throws RemoteException {
		return serverVersionInfo;
	}

	/** Host-side: sets what {@link #getServerVersionInfo()} reports. */
	public void setServerVersionInfo(ServerVersionInfo serverVersionInfo) {
		this.serverVersionInfo = serverVersionInfo;
	}

	/**
	 * Whether where clauses are written for MySQL. The stand-in runs them on H2 in its MySQL
	 * mode, which takes the MySQL forms used here (REGEXP, booleans compared with 1) as well as
	 * REGEXP_LIKE; the dialect reported is "MySQL" unless set otherwise.
	 */
	public boolean isMySQL() throws RemoteException {
		return "MySQL".equalsIgnoreCase(databaseDialect);
	}

	public boolean isOracle() throws RemoteException {
		return "Oracle".equalsIgnoreCase(databaseDialect);
	}

	/** Host-side: "MySQL", "Oracle" or another name (then neither check holds). */
	public void setDatabaseDialect(String databaseDialect) {
		this.databaseDialect = databaseDialect;
	}

	// ---------------------------------------------------------------- extension point

	/** The one instance per server of the type, made by create on first use (host-side state of other areas). */
	public <T> T area(Class<T> type, Supplier<T> create) {
		synchronized (areas) {
			Object value = areas.get(type);
			if (value == null) {
				value = create.get();
				areas.put(type, value);
			}
			return type.cast(value);
		}
	}

	// ---------------------------------------------------------------- users

	/**
	 * Adds a user account with its password and groups (made when new), plus a committed root
	 * directory record of type Directory. Fails if the user name is taken.
	 */
	public User addUser(String username, String password, String... groupNames) {
		UserInfo info = new UserInfo(username);
		synchronized (accounts) {
			if (username == null || username.isEmpty() || accounts.containsKey(username)) {
				throw new IllegalArgumentException("User name missing or taken: " + username);
			}
			Account account = new Account(password, info);
			for (String groupName : groupNames) {
				account.groups.add(new UserGroup(groupName));
			}
			accounts.put(username, account);
		}
		User user = new User(this, info);
		try {
			DataRecordManager manager = getDataRecordManager(user);
			DataRecord root = manager.addDataRecord("Directory", user);
			root.setDataField("DirectoryName", username, user);
			root.setDataField("DataRecordName", username, user);
			manager.storeAndCommit("Root directory of " + username, user);
			synchronized (accounts) {
				accounts.get(username).rootDirectoryId = root.getRecordId();
			}
		} catch (RemoteException | ServerException e) {
			throw new IllegalStateException("Cannot make the root directory of " + username, e);
		}
		return user;
	}

	/** Host-side: sets the name and e-mail details of an account. */
	public void setUserDetails(String username, String firstName, String lastName, String emailAddress) {
		synchronized (accounts) {
			UserInfo info = account(username).info;
			info.setFirstName(firstName);
			info.setLastName(lastName);
			info.setEmailAddress(emailAddress);
		}
	}

	/** Logs in: a new User for a session, or a ServerException for an unknown user or wrong password. */
	public User login(String username, String password) throws ServerException {
		synchronized (accounts) {
			Account account = username == null ? null : accounts.get(username);
			if (account == null || password == null || !password.equals(account.password)) {
				throw new ServerException("Login refused for user " + username + ": wrong user name or password");
			}
			return new User(this, account.info);
		}
	}

	/** Host-side: the user may no longer use the named feature or data type (User.hasAccess is false). */
	public void denyAccess(String username, String name) {
		synchronized (accounts) {
			account(username).denied.add(name);
		}
	}

	/** Whether the user may use the named feature or type; the stand-in does not grade access levels. */
	public boolean hasAccess(String username, String name, int accessLevel) {
		synchronized (accounts) {
			Account account = accounts.get(username);
			return account != null && !account.denied.contains(name);
		}
	}

	/** The groups of the account (new list; empty for an unknown user). */
	public List<UserGroup> getUserGroups(String username) {
		synchronized (accounts) {
			Account account = accounts.get(username);
			return account == null ? new ArrayList<>() : new ArrayList<>(account.groups);
		}
	}

	/** The account details of every user, in user name order (new list). */
	public List<UserInfo> getUserInfoList() {
		synchronized (accounts) {
			List<UserInfo> infos = new ArrayList<>();
			for (Account account : accounts.values()) {
				infos.add(account.info);
			}
			return infos;
		}
	}

	/** The user's root directory record. */
	public DataRecord getRootDirectory(User user) throws RemoteException, ServerException {
		Long id;
		synchronized (accounts) {
			Account account = accounts.get(user.getUserInfo().getUsername());
			id = account == null ? null : account.rootDirectoryId;
		}
		if (id == null) {
			throw new ServerException("User " + user.getUserInfo().getUsername() + " has no root directory");
		}
		return getDataRecordManager(user).querySystemForRecordId(id, user);
	}

	// ---------------------------------------------------------------- data types

	/** A copy of the type's definition, or null. */
	public DataTypeDefinition getDataTypeDefinitionCopy(String dataTypeName) {
		synchronized (dataTypes) {
			DataTypeDefinition definition = dataTypeName == null ? null : dataTypes.get(dataTypeName);
			return definition == null ? null : definition.copy();
		}
	}

	/** Replaces the type's definition with the given one (a changed copy). */
	public void storeDataTypeDefinition(DataTypeDefinition definition) throws ServerException {
		synchronized (dataTypes) {
			if (!dataTypes.containsKey(definition.getDataTypeName())) {
				throw new ServerException("No data type named " + definition.getDataTypeName());
			}
			dataTypes.put(definition.getDataTypeName(), definition.copy());
		}
	}

	/** The names of all data types, in schema order (new list). */
	public List<String> getDataTypeNameList() {
		synchronized (dataTypes) {
			return new ArrayList<>(dataTypeNames);
		}
	}

	public boolean hasDataType(String dataTypeName) {
		synchronized (dataTypes) {
			return dataTypeName != null && dataTypes.containsKey(dataTypeName);
		}
	}

	/** The declared name of the type (as the schema spells it); fails for an unknown type. */
	public String checkDataTypeName(String dataTypeName) throws ServerException {
		synchronized (dataTypes) {
			DataTypeDefinition definition = dataTypeName == null ? null : dataTypes.get(dataTypeName);
			if (definition == null) {
				throw new ServerException("No data type named " + dataTypeName);
			}
			return definition.getDataTypeName();
		}
	}

	public String getDataTypeDisplayName(String dataTypeName) {
		synchronized (dataTypes) {
			DataTypeDefinition definition = dataTypes.get(dataTypeName);
			return definition == null ? dataTypeName : definition.getDisplayName();
		}
	}

	/** The type's own field definitions (not a copy: host-side read access), or null. */
	public DataFieldDefinitions getSchemaFieldDefinitions(String dataTypeName) {
		synchronized (dataTypes) {
			DataTypeDefinition definition = dataTypes.get(dataTypeName);
			return definition == null ? null : definition.getDataFieldDefinitions();
		}
	}

	/** The field name as the type declares it (matched without regard to case), else as given. */
	public String canonicalFieldName(String dataTypeName, String dataFieldName) {
		DataFieldDefinitions defs = getSchemaFieldDefinitions(dataTypeName);
		DataFieldDefinition def = defs == null ? null : defs.get(dataFieldName);
		return def == null ? dataFieldName : def.dataFieldName;
	}

	/** Copies of the definitions of the types declared to extend the type. */
	public List<DataTypeDefinition> getExtensionTypes(String dataTypeName) {
		List<DataTypeDefinition> result = new ArrayList<>();
		synchronized (dataTypes) {
			for (String name : dataTypeNames) {
				DataTypeDefinition definition = dataTypes.get(name);
				if (dataTypeName.equalsIgnoreCase(definition.getExtensionOf())) {
					result.add(definition.copy());
				}
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- pick lists, preferences

	/** Host-side: sets the entries of a pick list (made when new). */
	public void setPickList(String pickListName, List<String> entries) {
		synchronized (pickLists) {
			pickLists.put(pickListName, new ArrayList<>(entries));
		}
	}

	/** The entries of the pick list (new list), or null when there is none. */
	public List<String> getPickList(String pickListName) {
		synchronized (pickLists) {
			List<String> entries = pickListName == null ? null : pickLists.get(pickListName);
			return entries == null ? null : new ArrayList<>(entries);
		}
	}

	/** A new map of the preferences stored under the scope and key (empty when none). */
	public Map<String, String> getPreferences(int scope, String key) {
		synchronized (preferences) {
			Map<String, String> stored = preferences.get(scope + ":" + key);
			return stored == null ? new HashMap<>() : new HashMap<>(stored);
		}
	}

	/** Replaces the preferences stored under the scope and key. */
	public void setPreferences(int scope, String key, Map<String, String> values) {
		synchronized (preferences) {
			preferences.put(scope + ":" + key, new LinkedHashMap<>(values));
		}
	}

	public void deletePreferences(int scope, String key) {
		synchronized (preferences) {
			preferences.remove(scope + ":" + key);
		}
	}

	/** One system-wide preference (scope 2, key "0"), or null. */
	public String getPreference(String name) {
		return getPreferences(2, "0").get(name);
	}

	/** Sets one system-wide preference (scope 2, key "0"). */
	public void setPreference(String name, String value) {
		synchronized (preferences) {
			Map<String, String> system = getPreferences(2, "0");
			system.put(name, value);
			setPreferences(2, "0", system);
		}
	}

	// ---------------------------------------------------------------- other host state

	/** The server's record store (host-side). */
	public RecordStore getRecordStore() {
		return recordStore;
	}

	/** The next number of the server's barcode sequence. */
	public long nextBarcode() {
		return barcodes.incrementAndGet();
	}

	// ---------------------------------------------------------------- internals

	private Account account(String username) {
		Account account = accounts.get(username);
		if (account == null) {
			throw new IllegalArgumentException("No user named " + username);
		}
		return account;
	}

	private void checkUser(User user) throws ServerException {
		if (user == null) {
			throw new ServerException("No user given");
		}
		if (user.getDataMgmtServer() != this) {
			throw new ServerException("User " + user.getUserInfo().getUsername() + " is not logged in to this server");
		}
	}

	private static String readSchemaResource() {
		ClassLoader loader = DataMgmtServer.class.getClassLoader();
		try (InputStream in = loader.getResourceAsStream(SCHEMA_RESOURCE)) {
			if (in == null) {
				throw new IllegalStateException("Schema resource " + SCHEMA_RESOURCE + " is not on the classpath");
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + SCHEMA_RESOURCE, e);
		}
	}

	private void loadSchema(String text, String sourceName) {
		try {
			for (DataTypeDefinition definition : HostSchema.parse(text, sourceName, this, pickLists)) {
				dataTypes.put(definition.getDataTypeName(), definition);
				dataTypeNames.add(definition.getDataTypeName());
			}
		} catch (ServerException e) {
			throw new IllegalStateException("Bad schema " + sourceName + ": " + e.getMessage(), e);
		}
		for (String required : Arrays.asList("Directory")) {
			if (!dataTypes.containsKey(required)) {
				throw new IllegalStateException("Schema " + sourceName + " lacks the data type " + required);
			}
		}
	}
}
