/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datarecord;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackRMI;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The records of one server as one user session sees them. Every change (new records, field
 * values, children added or removed, deletes) is staged here; {@link #storeAndCommit} applies
 * the staged changes to the server's store in the order they were made and
 * {@link #rollbackChanges} drops them. Reads and queries see the committed records with this
 * session's staged changes on top. Lists handed back are new, mutable and line up index by index
 * with the lists passed in.
 */
public class DataRecordManager {
	private final DataMgmtServer server;
	private final User user;
	private final RecordStore store;
	/** Staged copies of the records this session changed, by record id. */
	private final Map<Long, RecordState> staged = new HashMap<>();
	/** Staged changes in the order they were made, replayed on commit. */
	private final List<Change> changes = new ArrayList<>();
	/** Names of the fields changed per record since the last commit or rollback. */
	private final Map<Long, Set<String>> changedFields = new HashMap<>();
	/** One handle per record id, so that the same record comes back as the same object. */
	private final Map<Long, DataRecord> handles = new HashMap<>();

	/** Host-side: the tree gets its manager from {@link DataMgmtServer#getDataRecordManager(User)}. */
	public DataRecordManager(DataMgmtServer server, User user) {
		this.server = server;
		this.user = user;
		this.store = server.getRecordStore();
	}

	public User getUser() {
		return user;
	}

	public DataMgmtServer getDataMgmtServer() {
		return server;
	}

	// ---------------------------------------------------------------- adding records

	public DataRecord addDataRecord(String dataTypeName, User user) throws RemoteException, ServerException {
		return addDataRecord(dataTypeName, null, user);
	}

	/** Adds a new record of the type with the given initial field values (may be null). */
	public DataRecord addDataRecord(String dataTypeName, Map<String, Object> fields, User user)
			throws RemoteException, ServerException {
		synchronized (store) {
			String type = server.checkDataTypeName(dataTypeName);
			long id = store.nextRecordId();
			RecordState state = new RecordState(id, type);
			DataFieldDefinitions defs = server.getSchemaFieldDefinitions(type);
			for (DataFieldDefinition def : defs.getDataFieldDefinitionList()) {
				state.fields.put(def.dataFieldName, defaultValue(def));
			}
			state.fields.put("RecordId", id);
			state.fields.put("DataRecordName", server.getDataTypeDisplayName(type) + " " + id);
			state.fields.put("DateCreated", System.currentTimeMillis());
			state.fields.put("CreatedBy", user == null ? null : user.getUserInfo().getUsername());
			if (fields != null) {
				for (Map.Entry<String, Object> entry : fields.entrySet()) {
					String field = server.canonicalFieldName(type, entry.getKey());
					if (!"RecordId".equalsIgnoreCase(field)) {
						state.fields.put(field, entry.getValue());
						// The values given with a new record are its changes until they are stored.
						changedFields.computeIfAbsent(id, k -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(field);
					}
				}
			}
			staged.put(id, state);
			RecordState initial = state.copy();
			changes.add(committed -> committed.put(id, initial.copy()));
			if (state.fields.get("StorageLocationBarcode") != null) {
				fileInStorageUnit(id, state.fields.get("StorageLocationBarcode"));
			}
			return handle(id, type);
		}
	}

	public List<DataRecord> addDataRecords(String dataTypeName, int count, User user) throws RemoteException, ServerException {
		List<DataRecord> records = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			records.add(addDataRecord(dataTypeName, null, user));
		}
		return records;
	}

	/** One new record per field map, in the same order. */
	public List<DataRecord> addDataRecords(String dataTypeName, List<Map<String, Object>> fieldsList, User user)
			throws RemoteException, ServerException {
		List<DataRecord> records = new ArrayList<>();
		for (Map<String, Object> fields : fieldsList) {
			records.add(addDataRecord(dataTypeName, fields, user));
		}
		return records;
	}

	/** Bulk add that hands nothing back. */
	public void addDataRecordDataPump(String dataTypeName, List<Map<String, Object>> fieldsList, User user)
			throws RemoteException, ServerException {
		addDataRecords(dataTypeName, fieldsList, user);
	}

	/** Adds, under each parent, one new child of the type per field map of the matching list. */
	public List<List<DataRecord>> addChildren(String childTypeName, List<DataRecord> parents,
			List<List<Map<String, Object>>> childFieldsLists, User user) throws RemoteException, ServerException {
		checkSameSize(parents, childFieldsLists);
		List<List<DataRecord>> result = new ArrayList<>();
		for (int i = 0; i < parents.size(); i++) {
			List<DataRecord> children = new ArrayList<>();
			List<Map<String, Object>> fieldsList = childFieldsLists.get(i);
			if (fieldsList != null) {
				for (Map<String, Object> fields : fieldsList) {
					DataRecord child = addDataRecord(childTypeName, fields, user);
					link(parents.get(i).getRecordId(), child.getRecordId());
					children.add(child);
				}
			}
			result.add(children);
		}
		return result;
	}

	/** Bulk form of {@link #addChildren(String, List, List, User)} that hands nothing back. */
	public void addChildrenDataPump(String childTypeName, List<DataRecord> parents,
			List<List<Map<String, Object>>> childFieldsLists, User user) throws RemoteException, ServerException {
		addChildren(childTypeName, parents, childFieldsLists, user);
	}

	/** Adds the records of each list as children of the parent at the same index. */
	public void addChildren(List<DataRecord> parents, List<List<DataRecord>> childrenLists, User user)
			throws RemoteException, ServerException {
		checkSameSize(parents, childrenLists);
		synchronized (store) {
			for (int i = 0; i < parents.size(); i++) {
				List<DataRecord> children = childrenLists.get(i);
				if (children != null) {
					for (DataRecord child : children) {
						link(parents.get(i).getRecordId(), child.getRecordId());
					}
				}
			}
		}
	}

	/** Removes the records of each list from the children of the parent at the same index. */
	public void removeChildren(List<DataRecord> parents, List<List<DataRecord>> childrenLists, User user)
			throws RemoteException, ServerException {
		checkSameSize(parents, childrenLists);
		synchronized (store) {
			for (int i = 0; i < parents.size(); i++) {
				List<DataRecord> children = childrenLists.get(i);
				if (children != null) {
					for (DataRecord child : children) {
						unlink(parents.get(i).getRecordId(), child.getRecordId());
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- relations

	public List<List<DataRecord>> getChildrenOfType(List<DataRecord> records, String dataTypeName, User user)
			throws RemoteException, ServerException {
		return relatedLists(records, false, false, dataTypeName);
	}

	public List<List<DataRecord>> getParentsOfType(List<DataRecord> records, String dataTypeName, User user)
			throws RemoteException, ServerException {
		return relatedLists(records, true, false, dataTypeName);
	}

	public List<List<DataRecord>> getAncestorsOfType(List<DataRecord> records, String dataTypeName, User user)
			throws RemoteException, ServerException {
		return relatedLists(records, true, true, dataTypeName);
	}

	public List<List<DataRecord>> getDescendantsOfType(List<DataRecord> records, String dataTypeName, User user)
			throws RemoteException, ServerException {
		return relatedLists(records, false, true, dataTypeName);
	}

	/** One list of related records of the type per record, in the same order. */
	private List<List<DataRecord>> relatedLists(List<DataRecord> records, boolean up, boolean transitive,
			String dataTypeName) throws ServerException {
		List<List<DataRecord>> result = new ArrayList<>();
		synchronized (store) {
			for (DataRecord record : records) {
				result.add(handles(related(record.getRecordId(), up, transitive, dataTypeName)));
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- field values

	/** A new field map per record, in the same order. */
	public List<Map<String, Object>> getFieldsForRecords(List<DataRecord> records, User user)
			throws RemoteException, ServerException {
		List<Map<String, Object>> result = new ArrayList<>();
		synchronized (store) {
			for (DataRecord record : records) {
				result.add(new LinkedHashMap<>(existing(record.getRecordId()).fields));
			}
		}
		return result;
	}

	public List<List<Map<String, Object>>> getFieldsForChildrenOfType(List<DataRecord> records, String dataTypeName,
			User user) throws RemoteException, ServerException {
		return fieldsOfRelated(recordIds(records), false, false, dataTypeName);
	}

	public List<List<Map<String, Object>>> getFieldsForParentsOfType(List<DataRecord> records, String dataTypeName,
			User user) throws RemoteException, ServerException {
		return fieldsOfRelated(recordIds(records), true, false, dataTypeName);
	}

	public List<List<Map<String, Object>>> getFieldsForParentsOfTypeById(List<Long> recordIds, String dataTypeName,
			User user) throws RemoteException, ServerException {
		return fieldsOfRelated(recordIds, true, false, dataTypeName);
	}

	public List<List<Map<String, Object>>> getFieldsForAncestorsOfTypeById(List<Long> recordIds, String dataTypeName,
			User user) throws RemoteException, ServerException {
		return fieldsOfRelated(recordIds, true, true, dataTypeName);
	}

	/** The value of the field for each record, in the same order. */
	public List<Object> getValueList(List<DataRecord> records, String dataFieldName, User user)
			throws RemoteException, ServerException {
		List<Object> result = new ArrayList<>();
		synchronized (store) {
			for (DataRecord record : records) {
				result.add(fieldValue(existing(record.getRecordId()), dataFieldName));
			}
		}
		return result;
	}

	public List<String> getDataTypeNameList(List<DataRecord> records, User user) throws RemoteException, ServerException {
		List<String> result = new ArrayList<>();
		for (DataRecord record : records) {
			result.add(record.getDataTypeName());
		}
		return result;
	}

	/** Sets the fields of each map on the record at the same index. */
	public void setFieldsForRecords(List<DataRecord> records, List<Map<String, Object>> fieldsList, User user)
			throws RemoteException, ServerException {
		checkSameSize(records, fieldsList);
		synchronized (store) {
			for (int i = 0; i < records.size(); i++) {
				Map<String, Object> fields = fieldsList.get(i);
				if (fields != null) {
					for (Map.Entry<String, Object> entry : fields.entrySet()) {
						setField(records.get(i).getRecordId(), entry.getKey(), entry.getValue());
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- queries

	/** The records of the type whose field equals one of the values (numbers compare by value). */
	public List<DataRecord> queryDataRecords(String dataTypeName, String dataFieldName, List<?> values, User user)
			throws RemoteException, ServerException {
		List<DataRecord> result = new ArrayList<>();
		synchronized (store) {
			String type = server.checkDataTypeName(dataTypeName);
			for (RecordState state : visibleRecords(type)) {
				Object value = fieldValue(state, dataFieldName);
				for (Object wanted : values) {
					if (sameValue(value, wanted)) {
						result.add(handle(state.recordId, state.dataTypeName));
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Runs "SELECT RECORDID FROM &lt;TYPE&gt; WHERE &lt;whereClause&gt;" as given on an in-memory
	 * H2 database (in its MySQL mode) that holds this session's view of the records of the type,
	 * and of any other type the clause names, in tables named after the upper-cased type with a
	 * column per field, plus ANCESTORS(RecordId, AncestorId) when the clause names it. A null or
	 * blank clause gives all records of the type; a clause H2 rejects fails with IoError.
	 */
	public List<DataRecord> queryDataRecords(String dataTypeName, String whereClause, User user)
			throws RemoteException, ServerException, IoError {
		synchronized (store) {
			String type = server.checkDataTypeName(dataTypeName);
			ArrayList<DataRecord> result = new ArrayList<>();
			if (whereClause == null || whereClause.trim().isEmpty()) {
				for (RecordState state : visibleRecords(type)) {
					result.add(handle(state.recordId, state.dataTypeName));
				}
				return result;
			}
			String sql = "SELECT RECORDID FROM " + tableName(type) + " WHERE " + whereClause;
			try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:;MODE=MySQL")) {
				Set<String> types = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
				types.add(type);
				Matcher words = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*").matcher(whereClause);
				while (words.find()) {
					if (server.hasDataType(words.group())) {
						types.add(server.checkDataTypeName(words.group()));
					}
				}
				Set<String> columns = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
				for (String tableType : types) {
					createTable(connection, tableType, columns);
				}
				if (whereClause.toUpperCase(Locale.ROOT).contains("ANCESTORS")) {
					createAncestorsTable(connection);
				}
				setNonKeywords(connection, columns);
				Set<Long> ids = new LinkedHashSet<>();
				try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
					while (rows.next()) {
						ids.add(rows.getLong(1));
					}
				}
				for (Long id : ids) {
					result.add(handle(id, type));
				}
				return result;
			} catch (SQLException e) {
				throw new IoError("Query failed: " + sql + ": " + e.getMessage(), e);
			}
		}
	}

	/** The record of that id and type, or null if there is none. */
	public DataRecord querySystemForRecord(long recordId, String dataTypeName, User user) throws RemoteException, ServerException {
		synchronized (store) {
			RecordState state = view(recordId);
			if (state == null || state.deleted || !state.dataTypeName.equalsIgnoreCase(dataTypeName)) {
				return null;
			}
			return handle(recordId, state.dataTypeName);
		}
	}

	/** The record of that id, whatever its type, or null if there is none. */
	public DataRecord querySystemForRecordId(long recordId, User user) throws RemoteException, ServerException {
		synchronized (store) {
			RecordState state = view(recordId);
			if (state == null || state.deleted) {
				return null;
			}
			return handle(recordId, state.dataTypeName);
		}
	}

	// ---------------------------------------------------------------- commit and rollback

	/** Applies this session's staged changes to the server's store, in the order they were made. */
	public void storeAndCommit(String comment, User user) throws RemoteException, ServerException {
		synchronized (store) {
			for (Change change : changes) {
				change.apply(store.records);
			}
			changes.clear();
			staged.clear();
			changedFields.clear();
		}
	}

	public void storeAndCommit(String comment, ClientCallbackRMI clientCallback, User user)
			throws RemoteException, ServerException {
		storeAndCommit(comment, user);
	}

	/** Drops this session's staged changes. */
	public void rollbackChanges(User user) throws RemoteException, ServerException {
		synchronized (store) {
			changes.clear();
			staged.clear();
			changedFields.clear();
		}
	}

	/** Host-side: whether this session has changes that are not committed. */
	public boolean hasStagedChanges() {
		synchronized (store) {
			return !changes.isEmpty();
		}
	}

	// ---------------------------------------------------------------- used by DataRecord

	/** The record state as this session sees it; throws if the record is unknown. */
	RecordState existing(long recordId) throws ServerException {
		RecordState state = view(recordId);
		if (state == null) {
			throw new ServerException("No record with record id " + recordId);
		}
		return state;
	}

	Object fieldValue(RecordState state, String dataFieldName) {
		if (state.fields.containsKey(dataFieldName)) {
			return state.fields.get(dataFieldName);
		}
		for (Map.Entry<String, Object> entry : state.fields.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(dataFieldName)) {
				return entry.getValue();
			}
		}
		// "RelatedRecord" + a type id: the record id of the record's parent of that type.
		for (Long parentId : state.parents) {
			RecordState parent = view(parentId);
			if (parent != null && dataFieldName.equals("RelatedRecord"
					+ server.getDataTypeDefinitionCopy(parent.dataTypeName).getDataTypeId())) {
				return parentId;
			}
		}
		return null;
	}

	/** Whether the type declares the field or the record holds a value for it. */
	boolean hasField(RecordState state, String dataFieldName) {
		DataFieldDefinitions defs = server.getSchemaFieldDefinitions(state.dataTypeName);
		if (defs != null && defs.get(dataFieldName) != null || dataFieldName.matches("RelatedRecord\\d+")) {
			return true;
		}
		for (String field : state.fields.keySet()) {
			if (field.equalsIgnoreCase(dataFieldName)) {
				return true;
			}
		}
		return false;
	}

	void setField(long recordId, String dataFieldName, Object value) throws ServerException {
		RecordState state = writable(recordId);
		String field = server.canonicalFieldName(state.dataTypeName, dataFieldName);
		if ("RecordId".equalsIgnoreCase(field)) {
			// A field map written back as it was read carries the record's own id: nothing changes.
			if (sameValue(value, recordId)) {
				return;
			}
			throw new ServerException("RecordId cannot be changed");
		}
		state.fields.put(field, value);
		changedFields.computeIfAbsent(recordId, k -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(field);
		changes.add(committed -> {
			RecordState target = committed.get(recordId);
			if (target != null) {
				target.fields.put(field, value);
			}
		});
		if ("StorageLocationBarcode".equals(field)) {
			fileInStorageUnit(recordId, value);
		}
	}

	/**
	 * As the host does: a record is a child of the storage unit whose StorageUnitId its
	 * StorageLocationBarcode names, and of no other storage unit (none when the barcode is cleared).
	 */
	private void fileInStorageUnit(long recordId, Object barcode) throws ServerException {
		for (Long unitId : related(recordId, true, false, "StorageUnit")) {
			unlink(unitId, recordId);
		}
		for (RecordState unit : visibleRecords("StorageUnit")) {
			if (barcode != null && sameValue(fieldValue(unit, "StorageUnitId"), barcode)) {
				link(unit.recordId, recordId);
			}
		}
	}

	boolean isChanged(long recordId, String dataFieldName) {
		synchronized (store) {
			Set<String> fields = changedFields.get(recordId);
			return fields != null && fields.contains(dataFieldName);
		}
	}

	void link(long parentId, long childId) throws ServerException {
		if (parentId == childId) {
			throw new ServerException("A record cannot be its own child: " + parentId);
		}
		RecordState parent = writable(parentId);
		RecordState child = writable(childId);
		if (parent.deleted || child.deleted) {
			throw new ServerException("Cannot relate deleted records " + parentId + " and " + childId);
		}
		parent.children.add(childId);
		child.parents.add(parentId);
		changes.add(committed -> {
			RecordState p = committed.get(parentId);
			RecordState c = committed.get(childId);
			if (p != null && c != null) {
				p.children.add(childId);
				c.parents.add(parentId);
			}
		});
	}

	void unlink(long parentId, long childId) throws ServerException {
		RecordState parent = writable(parentId);
		RecordState child = writable(childId);
		parent.children.remove(childId);
		child.parents.remove(parentId);
		changes.add(committed -> {
			RecordState p = committed.get(parentId);
			RecordState c = committed.get(childId);
			if (p != null) {
				p.children.remove(childId);
			}
			if (c != null) {
				c.parents.remove(parentId);
			}
		});
	}

	/**
	 * Deletes the record; when recursive, also the children that are left without a parent,
	 * and so on down.
	 */
	void delete(long recordId, boolean recursive) throws ServerException {
		RecordState state = writable(recordId);
		if (state.deleted) {
			return;
		}
		// Until the commit a deleted record keeps its links, so its parents can still be read from
		// it (e.g. the plates of deleted wells); listings skip deleted records. The commit unlinks.
		List<Long> parents = new ArrayList<>(state.parents);
		List<Long> children = new ArrayList<>(state.children);
		state.deleted = true;
		changes.add(committed -> {
			RecordState target = committed.get(recordId);
			if (target != null) {
				target.deleted = true;
			}
			for (Long parentId : parents) {
				RecordState p = committed.get(parentId);
				if (p != null) {
					p.children.remove(recordId);
				}
			}
			for (Long childId : children) {
				RecordState c = committed.get(childId);
				if (c != null) {
					c.parents.remove(recordId);
				}
			}
			if (target != null) {
				target.parents.removeAll(parents);
				target.children.removeAll(children);
			}
		});
		if (recursive) {
			for (Long childId : children) {
				RecordState child = view(childId);
				if (child != null && !child.deleted && related(childId, true, false, null).isEmpty()) {
					delete(childId, true);
				}
			}
		}
	}

	/** Ids of the parents or children (or, transitively, ancestors or descendants) of the type. */
	List<Long> related(long recordId, boolean up, boolean transitive, String dataTypeName) throws ServerException {
		RecordState start = existing(recordId);
		List<Long> result = new ArrayList<>();
		Set<Long> seen = new LinkedHashSet<>();
		Deque<Long> todo = new ArrayDeque<>(up ? start.parents : start.children);
		while (!todo.isEmpty()) {
			Long id = todo.poll();
			if (!seen.add(id)) {
				continue;
			}
			RecordState state = view(id);
			if (state == null || state.deleted) {
				continue;
			}
			if (dataTypeName == null || state.dataTypeName.equalsIgnoreCase(dataTypeName)) {
				result.add(id);
			}
			if (transitive) {
				todo.addAll(up ? state.parents : state.children);
			}
		}
		return result;
	}

	List<DataRecord> handles(List<Long> ids) {
		List<DataRecord> result = new ArrayList<>();
		for (Long id : ids) {
			result.add(handle(id, view(id).dataTypeName));
		}
		return result;
	}

	DataRecord handle(long recordId, String dataTypeName) {
		return handles.computeIfAbsent(recordId, id -> new DataRecord(this, id, dataTypeName));
	}

	Object lock() {
		return store;
	}

	// ---------------------------------------------------------------- internals

	private interface Change {
		void apply(Map<Long, RecordState> committed);
	}

	private RecordState view(long recordId) {
		RecordState state = staged.get(recordId);
		return state != null ? state : store.records.get(recordId);
	}

	private RecordState writable(long recordId) throws ServerException {
		RecordState state = staged.get(recordId);
		if (state == null) {
			RecordState committed = store.records.get(recordId);
			if (committed == null) {
				throw new ServerException("No record with record id " + recordId);
			}
			state = committed.copy();
			staged.put(recordId, state);
		}
		return state;
	}

	/** The records of the type this session sees, not deleted, in record id order. */
	private List<RecordState> visibleRecords(String dataTypeName) {
		Set<Long> ids = new TreeSet<>(store.records.keySet());
		ids.addAll(staged.keySet());
		List<RecordState> result = new ArrayList<>();
		for (Long id : ids) {
			RecordState state = view(id);
			if (!state.deleted && (dataTypeName == null || state.dataTypeName.equalsIgnoreCase(dataTypeName))) {
				result.add(state);
			}
		}
		return result;
	}

	private List<List<Map<String, Object>>> fieldsOfRelated(List<Long> recordIds, boolean up, boolean transitive,
			String dataTypeName) throws ServerException {
		List<List<Map<String, Object>>> result = new ArrayList<>();
		synchronized (store) {
			for (Long recordId : recordIds) {
				List<Map<String, Object>> fieldsList = new ArrayList<>();
				for (Long id : related(recordId, up, transitive, dataTypeName)) {
					fieldsList.add(new LinkedHashMap<>(view(id).fields));
				}
				result.add(fieldsList);
			}
		}
		return result;
	}

	private static List<Long> recordIds(List<DataRecord> records) {
		List<Long> ids = new ArrayList<>();
		for (DataRecord record : records) {
			ids.add(record.getRecordId());
		}
		return ids;
	}

	private static void checkSameSize(List<?> a, List<?> b) throws ServerException {
		if (a.size() != b.size()) {
			throw new ServerException("Lists differ in size: " + a.size() + " and " + b.size());
		}
	}

	private static boolean sameValue(Object value, Object wanted) {
		if (value == null || wanted == null) {
			return value == wanted;
		}
		if (value instanceof Number && wanted instanceof Number) {
			Number a = (Number) value;
			Number b = (Number) wanted;
			if (isIntegral(a) && isIntegral(b)) {
				return a.longValue() == b.longValue();
			}
			return Double.compare(a.doubleValue(), b.doubleValue()) == 0;
		}
		return value.equals(wanted);
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
	}

	private static String tableName(String dataTypeName) {
		return dataTypeName.toUpperCase(Locale.ROOT);
	}

	private void createTable(Connection connection, String dataTypeName, Set<String> allColumns) throws SQLException {
		List<RecordState> records = visibleRecords(dataTypeName);
		Map<String, String> columns = new LinkedHashMap<>();
		columns.put("RECORDID", "BIGINT");
		DataFieldDefinitions defs = server.getSchemaFieldDefinitions(dataTypeName);
		if (defs != null) {
			for (DataFieldDefinition def : defs.getDataFieldDefinitionList()) {
				columns.putIfAbsent(def.dataFieldName.toUpperCase(Locale.ROOT), sqlType(def.dataFieldType));
			}
		}
		for (RecordState state : records) {
			for (String field : state.fields.keySet()) {
				columns.putIfAbsent(field.toUpperCase(Locale.ROOT), "VARCHAR");
			}
		}
		allColumns.addAll(columns.keySet());
		StringBuilder create = new StringBuilder("CREATE TABLE \"").append(tableName(dataTypeName)).append("\" (");
		StringBuilder insert = new StringBuilder("INSERT INTO \"").append(tableName(dataTypeName)).append("\" VALUES (");
		int i = 0;
		for (Map.Entry<String, String> column : columns.entrySet()) {
			create.append(i == 0 ? "" : ", ").append('"').append(column.getKey()).append("\" ").append(column.getValue());
			insert.append(i == 0 ? "?" : ", ?");
			i++;
		}
		try (Statement statement = connection.createStatement()) {
			statement.execute(create.append(')').toString());
		}
		try (PreparedStatement statement = connection.prepareStatement(insert.append(')').toString())) {
			for (RecordState state : records) {
				Map<String, Object> upper = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				upper.putAll(state.fields);
				int index = 1;
				for (Map.Entry<String, String> column : columns.entrySet()) {
					Object value = "RECORDID".equals(column.getKey()) ? state.recordId : upper.get(column.getKey());
					statement.setObject(index++, sqlValue(value, column.getValue()));
				}
				statement.addBatch();
			}
			statement.executeBatch();
		}
	}

	private void createAncestorsTable(Connection connection) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE ANCESTORS (RECORDID BIGINT, ANCESTORID BIGINT)");
		}
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO ANCESTORS VALUES (?, ?)")) {
			for (RecordState state : visibleRecords(null)) {
				try {
					for (Long ancestorId : related(state.recordId, true, true, null)) {
						statement.setLong(1, state.recordId);
						statement.setLong(2, ancestorId);
						statement.addBatch();
					}
				} catch (ServerException e) {
					throw new SQLException(e.getMessage(), e);
				}
			}
			statement.executeBatch();
		}
	}

	/** Lets field names that H2 reserves (VALUE, KEY, ...) stand unquoted in the clause. */
	private static void setNonKeywords(Connection connection, Set<String> columns) throws SQLException {
		List<String> names = new ArrayList<>();
		for (String keyword : new String[] {"VALUE", "KEY", "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND",
				"USER", "ROW", "ROWNUM", "TOP", "LIMIT", "MINUS", "SYSDATE", "SYSTIME", "TODAY", "DEFAULT",
				"INTERVAL", "UNKNOWN", "IF", "SET", "END"}) {
			if (columns.contains(keyword)) {
				names.add(keyword);
			}
		}
		if (!names.isEmpty()) {
			try (Statement statement = connection.createStatement()) {
				statement.execute("SET NON_KEYWORDS " + String.join(", ", names));
			}
		}
	}

	/** The schema default of a field as a value of the field's type, or null. */
	private static Object defaultValue(DataFieldDefinition def) {
		Object text;
		try {
			text = def.getClass().getField("defaultValue").get(def);
		} catch (ReflectiveOperationException e) {
			return null;
		}
		if (text instanceof Short) {
			return ((Short) text) < 0 ? null : text;
		}
		if (!(text instanceof String) || ((String) text).isEmpty()) {
			return null;
		}
		String value = ((String) text).trim();
		try {
			switch (def.dataFieldType) {
				case 0: return Boolean.valueOf(value);
				case 1: return Double.valueOf(value);
				case 3: return Long.valueOf(value);
				case 4: return Integer.valueOf(value);
				case 5: return Short.valueOf(value);
				case 7: return null;
				default: return value;
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The value in the column's type; a value that does not convert is left out (null). */
	private static Object sqlValue(Object value, String sqlType) {
		if (value == null) {
			return null;
		}
		try {
			switch (sqlType) {
				case "VARCHAR":
					return String.valueOf(value);
				case "BOOLEAN":
					if (value instanceof Boolean) {
						return value;
					}
					String text = String.valueOf(value).trim();
					return "true".equalsIgnoreCase(text) ? Boolean.TRUE : "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
				case "DOUBLE PRECISION":
					return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value).trim());
				default:
					if (value instanceof Number) {
						return ((Number) value).longValue();
					}
					if (value instanceof Boolean) {
						return null;
					}
					return Long.parseLong(String.valueOf(value).trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String sqlType(short dataFieldType) {
		switch (dataFieldType) {
			case 0: return "BOOLEAN";
			case 1: return "DOUBLE PRECISION";
			case 2: return "SMALLINT";
			case 3: return "BIGINT";
			case 4: return "INTEGER";
			case 5: return "SMALLINT";
			case 7: return "BIGINT";
			default: return "VARCHAR";
		}
	}
}
