/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A task definition: name, type code (0 information, 1 action, ...), the input and output data
 * types, display type (0 form, 1 table), descriptions, task options (key to value) and the data
 * forms it shows. Made by the workflow manager's createTask.
 */
public class Task implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long taskId;
	private String taskName;
	private Integer type;
	private String dataTypeName;
	private String inputDataTypeName;
	private Integer displayType;
	private Integer actionTaskType;
	private Boolean attachmentRequired;
	private boolean forceAttach;
	private String customAction;
	private String shortDesc;
	private String longDesc;
	private final Map<String, String> taskOptions = new LinkedHashMap<>();
	private final List<TaskDataForm> taskDataFormList = new ArrayList<>();

	public Task(long taskId) {
		this.taskId = taskId;
	}

	/**
	 * A copy with the same id, options and forms; active workflows run on copies.
	 */
	public Task copy() {
		Task copy = new Task(taskId);
		copy.taskName = taskName;
		copy.type = type;
		copy.dataTypeName = dataTypeName;
		copy.inputDataTypeName = inputDataTypeName;
		copy.displayType = displayType;
		copy.actionTaskType = actionTaskType;
		copy.attachmentRequired = attachmentRequired;
		copy.forceAttach = forceAttach;
		copy.customAction = customAction;
		copy.shortDesc = shortDesc;
		copy.longDesc = longDesc;
		copy.taskOptions.putAll(taskOptions);
		for (TaskDataForm form : taskDataFormList) {
			copy.taskDataFormList.add(new TaskDataForm(form.getDataTypeName(), form.getDataFormName(), form.getOrder()));
		}
		return copy;
	}

	public long getTaskId() {
		return taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	/**
	 * The task type code; 0 when none was set.
	 */
	public int getType() {
		return type == null ? 0 : type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * The output data type of the task.
	 */
	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public String getInputDataTypeName() {
		return inputDataTypeName;
	}

	public void setInputDataTypeName(String inputDataTypeName) {
		this.inputDataTypeName = inputDataTypeName;
	}

	public Integer getDisplayType() {
		return displayType;
	}

	public void setDisplayType(Integer displayType) {
		this.displayType = displayType;
	}

	public Integer getActionTaskType() {
		return actionTaskType;
	}

	public void setActionTaskType(Integer actionTaskType) {
		this.actionTaskType = actionTaskType;
	}

	public Boolean isAttachmentRequired() {
		return attachmentRequired;
	}

	public void setAttachmentRequired(Boolean attachmentRequired) {
		this.attachmentRequired = attachmentRequired;
	}

	/**
	 * Whether records reach this task only by explicit attachment, not by its input type.
	 */
	public boolean isForceAttach() {
		return forceAttach;
	}

	public void setForceAttach(boolean forceAttach) {
		this.forceAttach = forceAttach;
	}

	public String getCustomAction() {
		return customAction;
	}

	public void setCustomAction(String customAction) {
		this.customAction = customAction;
	}

	public String getShortDesc() {
		return shortDesc;
	}

	public void setShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
	}

	public String getLongDesc() {
		return longDesc;
	}

	public void setLongDesc(String longDesc) {
		this.longDesc = longDesc;
	}

	/**
	 * The live task option map (key to value).
	 */
	public Map<String, String> getTaskOptions() {
		return taskOptions;
	}

	public void setTaskOption(String key, String value) {
		taskOptions.put(key, value);
	}

	/**
	 * The task's data forms in the order they were added.
	 */
	public List<TaskDataForm> getTaskDataFormList() {
		return new ArrayList<>(taskDataFormList);
	}

	public TaskDataForm addTaskDataForm(String dataTypeName, String dataFormName, int order) {
		TaskDataForm form = new TaskDataForm(dataTypeName, dataFormName, order);
		taskDataFormList.add(form);
		return form;
	}

	public void removeAllTaskDataForms() {
		taskDataFormList.clear();
	}

	@Override
	public String toString() {
		return "Task[" + taskId + ", " + taskName + "]";
	}
}
