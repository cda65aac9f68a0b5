/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.workflow;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * A task of an active workflow: its own copy of the task and task usage, a status code, the
 * attached records (by record id) and its place in the workflow's chain of tasks.
 * <p>
 * Status codes: {@link #DISABLED} 0, {@link #READY} 1, {@link #COMPLETE} 2,
 * {@link #FORCEDISABLED} 3, {@link #FORCEREADY} 4. Changes are live; {@link #commitChanges(User)}
 * makes them the state that the workflow manager's rollbackChanges returns to.
 */
public class ActiveTask implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int DISABLED = 0;
	public static final int READY = 1;
	public static final int COMPLETE = 2;
	public static final int FORCEDISABLED = 3;
	public static final int FORCEREADY = 4;

	private final long activeTaskId;
	private final long activeWorkflowId;
	private final Task task;
	private final TaskUsage taskUsage;
	private int status;
	private final List<TaskAttachment> taskAttachmentList = new ArrayList<>();
	private final transient DataMgmtServer server;

	ActiveTask prev;
	ActiveTask next;

	private int committedStatus;
	private List<TaskAttachment> committedAttachments = new ArrayList<>();
	private List<Long> committedEnablers = new ArrayList<>();

	/**
	 * @param server the server whose records the attachments name (may be null: then attached
	 *               records cannot be read)
	 */
	public ActiveTask(long activeTaskId, long activeWorkflowId, Task task, TaskUsage taskUsage, int status,
			DataMgmtServer server) {
		this.activeTaskId = activeTaskId;
		this.activeWorkflowId = activeWorkflowId;
		this.task = task;
		this.taskUsage = taskUsage;
		setStatus(status);
		this.server = server;
		commit();
	}

	public long getActiveTaskId() throws RemoteException {
		return activeTaskId;
	}

	long id() {
		return activeTaskId;
	}

	public long getActiveWorkflowId() {
		return activeWorkflowId;
	}

	public Task getTask() {
		return task;
	}

	public TaskUsage getTaskUsage() {
		return taskUsage;
	}

	public long getTaskUsageId() {
		return taskUsage.getTaskUsageId();
	}

	public String getTaskName() {
		return task.getTaskName();
	}

	/**
	 * The task name followed by the task usage id, which tells apart two uses of one task.
	 */
	public String getFullName() {
		return task.getTaskName() + " (" + taskUsage.getTaskUsageId() + ")";
	}

	public String getDataTypeName() {
		return task.getDataTypeName();
	}

	public String getInputDataTypeName() {
		return task.getInputDataTypeName();
	}

	public boolean isForceAttach() {
		return task.isForceAttach();
	}

	public List<TaskDataForm> getTaskDataFormList() {
		return task.getTaskDataFormList();
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		if (status < DISABLED || status > FORCEREADY) {
			throw new IllegalArgumentException("Unknown active task status " + status);
		}
		this.status = status;
	}

	/**
	 * The attachments in the order they were added.
	 */
	public List<TaskAttachment> getTaskAttachmentList() {
		return new ArrayList<>(taskAttachmentList);
	}

	/**
	 * Attaches a record by id; an id already attached is not added twice.
	 */
	public void addTaskAttachment(long recordId) {
		TaskAttachment attachment = new TaskAttachment(recordId);
		if (!taskAttachmentList.contains(attachment)) {
			taskAttachmentList.add(attachment);
		}
	}

	public void addTaskAttachments(List<Long> recordIds) {
		for (Long recordId : recordIds) {
			addTaskAttachment(recordId);
		}
	}

	public void removeTaskAttachment(Long recordId) {
		taskAttachmentList.remove(new TaskAttachment(recordId));
	}

	public void removeTaskAttachments(List<Long> recordIds) {
		for (Long recordId : recordIds) {
			removeTaskAttachment(recordId);
		}
	}

	public void removeAllTaskAttachments() {
		taskAttachmentList.clear();
	}

	/**
	 * Every attached record, read from the server; ids whose record is gone are skipped.
	 */
	public List<DataRecord> getAllAttachedDataRecords(User user) throws RemoteException, ServerException {
		return readAttachedRecords(null, user);
	}

	/**
	 * Every attached record (same as {@link #getAllAttachedDataRecords(User)}).
	 */
	public List<DataRecord> getAttachedDataRecords(User user) throws RemoteException, ServerException {
		return readAttachedRecords(null, user);
	}

	/**
	 * The attached records of one data type (compared ignoring case).
	 */
	public List<DataRecord> getAttachedDataRecords(String dataTypeName, User user) throws RemoteException, ServerException {
		return readAttachedRecords(dataTypeName, user);
	}

	/**
	 * Names of the fields the task shows: the fields of the task's data type that sit on one of
	 * its data forms, or every field of the type when the task names no forms for it.
	 */
	public List<String> getDataFieldNameList(User user) throws RemoteException, ServerException {
		String dataTypeName = task.getDataTypeName();
		List<String> names = new ArrayList<>();
		if (dataTypeName == null) {
			return names;
		}
		List<String> formNames = new ArrayList<>();
		for (TaskDataForm form : task.getTaskDataFormList()) {
			if (form.getDataTypeName() == null || form.getDataTypeName().equalsIgnoreCase(dataTypeName)) {
				formNames.add(form.getDataFormName());
			}
		}
		checkServer();
		try {
			for (var definition : server.getDataFieldDefManager(user).getDataFieldDefinitions(dataTypeName)
					.getDataFieldDefinitionList()) {
				if (formNames.isEmpty() || formNames.contains(definition.formName)) {
					names.add(definition.dataFieldName);
				}
			}
		} catch (Exception e) {
			throw asServerException(e, "Could not read the fields of " + dataTypeName);
		}
		return names;
	}

	/**
	 * Makes the current status, attachments and enablers the committed state.
	 */
	public void commitChanges(User user) throws RemoteException, ServerException {
		commit();
	}

	void commit() {
		committedStatus = status;
		committedAttachments = new ArrayList<>(taskAttachmentList);
		committedEnablers = new ArrayList<>();
		for (TaskEnabler enabler : taskUsage.getTaskEnablerList()) {
			committedEnablers.add(enabler.getTaskEnablerId());
		}
	}

	/**
	 * Goes back to the committed status, attachments and enablers.
	 */
	void rollback() {
		status = committedStatus;
		taskAttachmentList.clear();
		taskAttachmentList.addAll(committedAttachments);
		taskUsage.removeAllTaskEnablers();
		for (Long enabler : committedEnablers) {
			taskUsage.addTaskEnabler(enabler);
		}
	}

	private List<DataRecord> readAttachedRecords(String dataTypeName, User user) throws ServerException {
		List<DataRecord> records = new ArrayList<>();
		if (taskAttachmentList.isEmpty()) {
			return records;
		}
		checkServer();
		for (TaskAttachment attachment : new ArrayList<>(taskAttachmentList)) {
			DataRecord record;
			try {
				record = server.getDataRecordManager(user).querySystemForRecordId(attachment.getRecordId(), user);
			} catch (Exception e) {
				if (isNotFound(e)) {
					continue;
				}
				throw asServerException(e, "Could not read attached record " + attachment.getRecordId());
			}
			if (record == null) {
				continue;
			}
			if (dataTypeName == null || dataTypeName.equalsIgnoreCase(record.getDataTypeName())) {
				records.add(record);
			}
		}
		return records;
	}

	private static boolean isNotFound(Exception e) {
		return e.getClass().getSimpleName().equals("NotFound");
	}

	private void checkServer() throws ServerException {
		if (server == null) {
			throw new ServerException("Active task " + activeTaskId + " is not held by a server.");
		}
	}

	static ServerException asServerException(Exception e, String message) {
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		if (e instanceof ServerException) {
			return (ServerException) e;
		}
		return new ServerException(message + ": " + e, e);
	}

	@Override
	public String toString() {
		return "ActiveTask[" + activeTaskId + ", " + getTaskName() + ", status " + status + "]";
	}
}
