/*
 * Collects optional changes to a definition task's settings. Each field starts null, meaning
 * "leave unchanged", and each isXChanged method just tests that field for non-null. Every setter
 * and addForm also sets isModified, and that flag is never reset. forceClearForms combines an
 * optional override with whether a new data type name was given.
 */
package com.renlavex.sapioutils.shared.managers;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * TaskChangeCriteria is an object that specifies fields whose value we would want to change on Definition tasks
 *
 */

public class TaskChangeCriteria {

	/**
	 * Numeric and boolean settings use boxed types so that null can mean "no change requested".
	 */
	private Integer type;
	private String taskName;
	private String shortDescription;
	private String longDescription;
	private String customAction;
	private Integer actionTaskType;
	private Boolean attachmentRequired;
	private Integer inputDataType;
	private Integer dataTypeId;
	private String inputDataTypeName;
	private String dataTypeName;
	private Integer displayType;
	private List<String> formList;

	/**
	 * Any setter or addForm sets this to true, but setClearForms does not.
	 */
	private boolean isModified = false;

	// overrides the default for clearing forms
	private Boolean clearForms;

	public boolean isTypeChanged() {
		return type != null;
	}

	public Integer getType() {
		return type;
	}

	/**
	 * This setter takes a primitive int, as do the other numeric and boolean setters, so once a
	 * value is set it cannot be put back to null.
	 */
	public void setType(int type) {
		this.type = type;
		this.isModified = true;
	}

	public boolean isTaskNameChanged() {
		return taskName != null;
	}

	public String getTaskName() {
		return taskName;
	}

	/**
	 * Passing null here and in the other String setters still sets isModified, while
	 * isTaskNameChanged then returns false.
	 */
	public void setTaskName(String taskName) {
		this.taskName = taskName;
		this.isModified = true;
	}

	public boolean isShortDescriptionChanged() {
		return shortDescription != null;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
		this.isModified = true;
	}

	public boolean isLongDescriptionChanged() {
		return longDescription != null;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
		this.isModified = true;
	}

	public boolean isCustomActionChanged() {
		return customAction != null;
	}

	public String getCustomAction() {
		return customAction;
	}

	public void setCustomAction(String customAction) {
		this.customAction = customAction;
		this.isModified = true;
	}

	public boolean isActionTaskTypeChanged() {
		return actionTaskType != null;
	}

	public Integer getActionTaskType() {
		return actionTaskType;
	}

	public void setActionTaskType(int actionTaskType) {
		this.actionTaskType = actionTaskType;
		this.isModified = true;
	}

	public boolean isAttachmentRequiredChanged() {
		return attachmentRequired != null;
	}

	public Boolean isAttachmentRequired() {
		return attachmentRequired;
	}

	public void setAttachmentRequired(boolean attachmentRequired) {
		this.attachmentRequired = attachmentRequired;
		this.isModified = true;
	}

	public boolean isInputDataTypeChanged() {
		return inputDataType != null;
	}

	public Integer getInputDataType() {
		return inputDataType;
	}

	public void setInputDataType(int inputDataType) {
		this.inputDataType = inputDataType;
		this.isModified = true;
	}

	public boolean isInputDataTypeNameChanged() {
		return inputDataTypeName != null;
	}

	public String getInputDataTypeName() {
		return inputDataTypeName;
	}

	public void setInputDataTypeName(String inputDataTypeName) {
		this.inputDataTypeName = inputDataTypeName;
		this.isModified = true;
	}

	public boolean isDataTypeIdChanged() {
		return dataTypeId != null;
	}

	public Integer getDataTypeId() {
		return dataTypeId;
	}

	public void setDataTypeId(int dataTypeId) {
		this.dataTypeId = dataTypeId;
		this.isModified = true;
	}

	public boolean isDataTypeNameChanged() {
		return dataTypeName != null;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
		this.isModified = true;
	}

	public boolean isDisplayTypeChanged() {
		return displayType != null;
	}

	public Integer getDisplayType() {
		return displayType;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
		this.isModified = true;
	}

	public boolean isFormListChanged() {
		return formList != null;
	}

	public List<String> getFormList() {
		return formList;
	}

	/**
	 * The caller's list is stored as the same object, so a later addForm appends to that list.
	 */
	public void setFormList(List<String> formNames) {
		this.formList = formNames;
		this.isModified = true;
	}

	public void addForm(String formName) {
		// Creates the list on the first add, so isFormListChanged becomes true even if no list was
		// set before.
		if(this.formList == null) this.formList = new ArrayList<>();
		this.formList.add(formName);
		this.isModified = true;
	}
	
	public boolean isModified() {
		return isModified;
	}

	/**
	 * Defaults to clearing forms if the data type name is changed
	 */
	public boolean forceClearForms() {
		// The override can only add clearing. clearForms=false with a data type name gives true,
		// clearForms=true with no name gives true, and a null override with no name gives false.
		if (clearForms != null)
			return clearForms || isDataTypeNameChanged();
		else
			return isDataTypeNameChanged();
	}

	/**
	 * Does not set isModified, so a criteria object with only this value set still reports itself
	 * as unmodified.
	 */
	public void setClearForms(boolean clearForms) {
		this.clearForms = clearForms;
	}
}
