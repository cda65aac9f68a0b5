package com.renlavex.sapioutils.shared.utilities.dataentry;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.TempFieldDefUtils;

import java.util.List;
import java.util.Map;

/**
 * Base for prompts that loop until cancelled() or submitted() returns true; subclasses decide how
 * rows are shown and what counts as a cancel.
 */
public abstract class DataEntryDisplay extends ManagerBase {

	/**
	 * A fairly descriptive name for this class, used when creating the name of an
	 * internal dataFieldDef
	 */
	public final String name;

	/**
	 * Built lazily by display(); stays null until the first call and is kept across calls unless
	 * display(true) is used.
	 */
	private DataFieldDefinitions currentDataFieldDefinitions = null;

	private List<Map<String, Object>> currentFieldsList;
	
	/**
	 * Never reset, so it counts every prompt shown over the life of this object.
	 */
	private int totalDisplayIterationCount = 0;
	private int displayIterationCount = 0;


	/**
	 * Constructor.
	 * 
	 * @param manager
	 *            The manager context.
	 */
	public DataEntryDisplay(ManagerContext manager) {
		this(manager.getExemplarContext());
	}

	/**
	 * Constructor.
	 * 
	 * @param exemplarContext
	 *            The exemplar context.
	 */
	public DataEntryDisplay(ExemplarContext exemplarContext) {
		this.setExemplarContext(exemplarContext);
		this.name = this.getClass().getSimpleName();
	}

	/**
	 * Get the static list of fields to use.
	 */
	public abstract List<Map<String, Object>> getInitialFieldsList() throws Throwable;

	/**
	 * What is called when the cancel button is clicked
	 * 
	 * @return if true exit window.
	 */
	protected boolean cancelled() throws Throwable {
		// The default cancel throws rather than returning, so display() only reports CANCELLED
		// when a subclass overrides this to return true.
		throw new CancelException();
	}

	/**
	 * Determine if this box was cancelled based on the returned field list.
	 * 
	 * @return true if the prompt was cancelled.
	 */

	protected abstract boolean isCancelled(List<Map<String, Object>> fieldsList) throws Throwable;
	

	/**
	 * What is called when the submitButton is clicked
	 * 
	 * @return if true exit window.
	 */
	protected abstract boolean submitted(List<Map<String, Object>> fieldMap) throws Throwable;

	/**
	 * What is actually called to be displayed.
	 * 
	 * @param fieldsList The current fieldsList.
	 */
	protected abstract List<Map<String, Object>> displayPrompt(List<Map<String, Object>> fieldsList) throws Throwable;

	/**
	 * Get the list of field definitions to generate a dialog box for.
	 */
	public abstract List<DataFieldDefinition> getInitialDataFieldDefinitions() throws Throwable;

	protected DataFieldDefinitions buildDataFieldDefinitions(List<DataFieldDefinition> defList) throws Throwable {
		return TempFieldDefUtils.buildDataFieldDefinitions(name, defList);
	}

	/**
	 * Get the current Data Field Definitions.
	 */
	public DataFieldDefinitions getCurrentDataFieldDefinitions() {
		return currentDataFieldDefinitions;
	}

	/**
	 * Set the current Data Field Definitions.
	 */
	protected void setCurrentDataFieldDefinitions(DataFieldDefinitions currentDataFieldDefinitions) {
		this.currentDataFieldDefinitions = currentDataFieldDefinitions;
	}

	/**
	 * Get the current field list.
	 */
	public List<Map<String, Object>> getCurrentFieldsList() {
		return currentFieldsList;
	}

	/**
	 * Set the current field list.
	 * 
	 * @param fieldsList
	 *            the new field list
	 */
	protected void setCurrentFieldsList(List<Map<String, Object>> fieldsList) {
		this.currentFieldsList = fieldsList;
	}

	/**
	 * The title of the window.
	 */
	public abstract String getTitle() throws Throwable;

	/**
	 * The message to be displayed.
	 */
	public abstract String getMessage() throws Throwable;

	/**
	 * How many times this has been displayed since it was created.
	 */
	public int getTotalDisplayIterationCount() {
		return totalDisplayIterationCount;
	}
	
	/**
	 * How many times has this been displayed since display(...) was called.
	 */
	public int getDisplayIterationCount() {
		return displayIterationCount;
	}


	/**
	 * Display the window.
	 * 
	 * @param overwrite
	 *            if true do not keep the current list of fields and recreated from
	 *            the initial values.
	 * @return how the prompt was left.
	 */
	public DataEntryReturnStatus display(boolean overwrite) throws Throwable {
		// Only stays ERROR if the loop ends without either exit branch, which the shown flow does
		// not do.
		DataEntryReturnStatus returnStatus = DataEntryReturnStatus.ERROR;

		boolean displayTable = true;

		// Definitions and field values are rebuilt independently, so a subclass can have set one
		// of them before the first display and keep it.
		if (overwrite || getCurrentDataFieldDefinitions() == null) {
			setCurrentDataFieldDefinitions(buildDataFieldDefinitions(getInitialDataFieldDefinitions()));
		}
		if (overwrite || getCurrentFieldsList() == null) {
			setCurrentFieldsList(getInitialFieldsList());
		}

		// Reset per call so subclasses can tell the first showing from a redisplay after a
		// rejected submit.
		displayIterationCount = 0;
		while (displayTable) {
			totalDisplayIterationCount++;
			displayIterationCount++;

			List<Map<String, Object>> currentFieldsList = getCurrentFieldsList();
			List<Map<String, Object>> returnedFieldsList = displayPrompt(currentFieldsList);

			// On a cancel that does not exit, the current fields are left as they were, so the
			// next loop shows the previous values again.
			if (isCancelled(returnedFieldsList)) {
				boolean exit = cancelled();
				if (exit) {
					displayTable = false;
					returnStatus = DataEntryReturnStatus.CANCELLED;
				}
			} else {
				// submitted() sees the returned rows before they become current; if it returns
				// false the user's entries are still kept for the next prompt.
				boolean exit = submitted(returnedFieldsList);
				setCurrentFieldsList(returnedFieldsList);
				if (exit) {
					displayTable = false;
					returnStatus = DataEntryReturnStatus.SUBMITTED;
				}
			}
		}
		return returnStatus;
	}


}
