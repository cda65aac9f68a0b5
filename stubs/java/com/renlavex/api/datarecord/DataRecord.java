/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datarecord;

import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A handle on one record of the server: its data type name and record id. Reads and writes go
 * through the {@link DataRecordManager} of the user passed in, so writes are staged in that
 * user's session until it commits. Two handles on the same record of the same server are equal.
 */
public class DataRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private final transient DataRecordManager origin;
	/** The session that last changed this record through this handle (isChanged looks there). */
	private transient DataRecordManager owner;
	private final long recordId;
	private final String dataTypeName;

	DataRecord(DataRecordManager origin, long recordId, String dataTypeName) {
		this.origin = origin;
		this.owner = origin;
		this.recordId = recordId;
		this.dataTypeName = dataTypeName;
	}

	public long getRecordId() {
		return recordId;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	// ---------------------------------------------------------------- field values

	/** A new map of all fields, RecordId and DataRecordName included. */
	public Map<String, Object> getFields(User user) throws RemoteException {
		return remote(() -> {
			DataRecordManager manager = manager(user);
			synchronized (manager.lock()) {
				return new LinkedHashMap<>(manager.existing(recordId).fields);
			}
		});
	}

	/**
	 * The value of the field as it was written, or null. A field that the type does not declare
	 * and the record does not hold is not found.
	 */
	public Object getDataField(String dataFieldName, User user) throws RemoteException, NotFound {
		Object[] value = remote(() -> {
			DataRecordManager manager = manager(user);
			synchronized (manager.lock()) {
				RecordState state = manager.existing(recordId);
				if (!manager.hasField(state, dataFieldName)) {
					return null;
				}
				return new Object[] {manager.fieldValue(state, dataFieldName)};
			}
		});
		if (value == null) {
			throw new NotFound("Data type " + dataTypeName + " has no field " + dataFieldName);
		}
		return value[0];
	}

	public Object getValue(String dataFieldName, User user) throws RemoteException, NotFound {
		return getDataField(dataFieldName, user);
	}

	public String getStringVal(String dataFieldName, User user) throws RemoteException, NotFound {
		Object value = getDataField(dataFieldName, user);
		return value == null ? null : String.valueOf(value);
	}

	/** The text of a selection field. */
	public String getSelectionVal(String dataFieldName, User user) throws RemoteException, NotFound {
		return getStringVal(dataFieldName, user);
	}

	/** The value as a long; 0 when the field is empty. */
	public long getLongVal(String dataFieldName, User user) throws RemoteException, NotFound {
		Number value = number(dataFieldName, user);
		return value == null ? 0L : value.longValue();
	}

	/** The value as a short; 0 when the field is empty. */
	public short getShortVal(String dataFieldName, User user) throws RemoteException, NotFound {
		Number value = number(dataFieldName, user);
		return value == null ? 0 : value.shortValue();
	}

	/** The value as a Double; null when the field is empty. */
	public Double getDoubleVal(String dataFieldName, User user) throws RemoteException, NotFound {
		Number value = number(dataFieldName, user);
		return value == null ? null : value.doubleValue();
	}

	public String getName(User user) throws RemoteException, NotFound {
		return getStringVal("DataRecordName", user);
	}

	/** Sets the field (staged in the user's session until it commits). */
	public void setDataField(String dataFieldName, Object value, User user) throws RemoteException, ServerException {
		DataRecordManager manager = manager(user);
		synchronized (manager.lock()) {
			manager.setField(recordId, dataFieldName, value);
			owner = manager;
		}
	}

	public void setDataField(String dataFieldName, boolean value, User user) throws RemoteException, ServerException {
		setDataField(dataFieldName, (Object) value, user);
	}

	public void setDataField(String dataFieldName, long value, User user) throws RemoteException, ServerException {
		setDataField(dataFieldName, (Object) value, user);
	}

	public void setFields(Map<String, Object> fields, User user) throws RemoteException, ServerException {
		DataRecordManager manager = manager(user);
		synchronized (manager.lock()) {
			for (Map.Entry<String, Object> entry : fields.entrySet()) {
				manager.setField(recordId, entry.getKey(), entry.getValue());
			}
			owner = manager;
		}
	}

	/** Whether the field was changed through this record's session since its last commit. */
	public boolean isChanged(String dataFieldName) {
		return owner != null && owner.isChanged(recordId, dataFieldName);
	}

	// ---------------------------------------------------------------- relations

	/** Adds a new record of the type as a child of this one. */
	public DataRecord addChild(String childTypeName, User user) throws RemoteException, ServerException, IoError, AlreadyExists {
		return addChild(childTypeName, null, user);
	}

	/** Adds a new record of the type, with those field values, as a child of this one. */
	public DataRecord addChild(String childTypeName, Map<String, Object> fields, User user)
			throws RemoteException, ServerException, IoError {
		DataRecordManager manager = manager(user);
		synchronized (manager.lock()) {
			DataRecord child = manager.addDataRecord(childTypeName, fields, user);
			manager.link(recordId, child.getRecordId());
			return child;
		}
	}

	/** Adds the record as a child; fails with AlreadyExists when it already is one. */
	public void addChild(DataRecord child, User user) throws RemoteException, ServerException, IoError, AlreadyExists {
		DataRecordManager manager = manager(user);
		synchronized (manager.lock()) {
			if (manager.existing(recordId).children.contains(child.getRecordId())) {
				throw new AlreadyExists(child + " is already a child of " + this);
			}
			manager.link(recordId, child.getRecordId());
		}
	}

	/** Adds the record as a child unless it already is one. */
	public void addChildIfNotExists(DataRecord child, User user) throws RemoteException, ServerException, IoError {
		DataRecordManager manager = manager(user);
		synchronized (manager.lock()) {
			if (!manager.existing(recordId).children.contains(child.getRecordId())) {
				manager.link(recordId, child.getRecordId());
			}
		}
	}

	/** Adds the records as children (those that already are stay as they are). */
	public void addChildren(List<DataRecord> children, User user) throws RemoteException, ServerException, IoError {
		DataRecordManager manager = manager(user);
		synchronized (manager.lock()) {
			for (DataRecord child : children) {
				manager.link(recordId, child.getRecordId());
			}
		}
	}

	/**
	 * Removes the child from this record's children.
	 *
	 * @param listener not used by the stand-in (callers pass null)
	 */
	public void removeChild(DataRecord child, Object listener, User user) throws RemoteException, ServerException, IoError {
		DataRecordManager manager = manager(user);
		synchronized (manager.lock()) {
			manager.unlink(recordId, child.getRecordId());
		}
	}

	public DataRecord[] getChildren(User user) throws RemoteException, IoError {
		return related(false, false, null, user).toArray(new DataRecord[0]);
	}

	public DataRecord[] getChildrenOfType(String dataTypeName, User user) throws RemoteException, IoError {
		return related(false, false, dataTypeName, user).toArray(new DataRecord[0]);
	}

	public List<DataRecord> getParentList(User user) throws RemoteException, IoError {
		return related(true, false, null, user);
	}

	public List<DataRecord> getParentsOfType(String dataTypeName, User user) throws RemoteException, IoError {
		return related(true, false, dataTypeName, user);
	}

	public List<DataRecord> getAncestorsOfType(String dataTypeName, User user) throws RemoteException, IoError {
		return related(true, true, dataTypeName, user);
	}

	public List<DataRecord> getDescendantsOfType(String dataTypeName, User user) throws RemoteException, IoError {
		return related(false, true, dataTypeName, user);
	}

	// ---------------------------------------------------------------- delete

	/**
	 * Deletes the record (staged until commit). With recursive set, children left without any
	 * parent are deleted too, and so on down.
	 *
	 * @param listener not used by the stand-in (callers pass null)
	 */
	public void delete(Object listener, User user, boolean recursive) throws RemoteException, ServerException, IoError {
		DataRecordManager manager = manager(user);
		synchronized (manager.lock()) {
			manager.delete(recordId, recursive);
			owner = manager;
		}
	}

	/** Whether the record is deleted as the session that last changed it sees it. */
	public boolean isDeleted() throws RemoteException {
		DataRecordManager manager = owner != null ? owner : origin;
		if (manager == null) {
			throw new RemoteException("Record " + this + " is not attached to a server");
		}
		synchronized (manager.lock()) {
			return remote(() -> manager.existing(recordId).deleted);
		}
	}

	// ---------------------------------------------------------------- object

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DataRecord)) {
			return false;
		}
		DataRecord other = (DataRecord) obj;
		return recordId == other.recordId && server() == other.server();
	}

	@Override
	public int hashCode() {
		return Long.hashCode(recordId);
	}

	@Override
	public String toString() {
		return dataTypeName + " " + recordId;
	}

	// ---------------------------------------------------------------- internals

	private Object server() {
		return origin == null ? null : origin.getDataMgmtServer();
	}

	private DataRecordManager manager(User user) throws ServerException {
		if (origin == null) {
			throw new ServerException("Record " + this + " is not attached to a server");
		}
		if (user == null) {
			return owner;
		}
		try {
			return origin.getDataMgmtServer().getDataRecordManager(user);
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	private interface HostCall<T> {
		T call() throws ServerException;
	}

	/** Runs the call, handing a host failure on as a RemoteException. */
	private static <T> T remote(HostCall<T> call) throws RemoteException {
		try {
			return call.call();
		} catch (ServerException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	private Number number(String dataFieldName, User user) throws RemoteException, NotFound {
		Object value = getDataField(dataFieldName, user);
		if (value == null || value instanceof Number) {
			return (Number) value;
		}
		try {
			return Double.valueOf(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			throw new RemoteException("Field " + dataFieldName + " of " + this + " is not a number: " + value, e);
		}
	}

	private List<DataRecord> related(boolean up, boolean transitive, String dataTypeName, User user)
			throws RemoteException, IoError {
		try {
			DataRecordManager manager = manager(user);
			synchronized (manager.lock()) {
				return new ArrayList<>(manager.handles(manager.related(recordId, up, transitive, dataTypeName)));
			}
		} catch (ServerException e) {
			throw new IoError(e.getMessage(), e);
		}
	}
}
