package com.renlavex.sapioutils.shared.utilities.dataentry;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.List;
import java.util.Map;

/**
 * Shows all rows at once in a single table dialog; only a null result counts as a cancel.
 */
public abstract class DataEntryTableDisplay extends DataEntryDisplay {


	/**
	 * Constructor.
	 * 
	 * @param manager  The manager context.
	 */
	public DataEntryTableDisplay(ManagerContext manager) {
		super(manager);
	}

	/**
	 * Constructor.
	 * 
	 * @param exemplarContext  The exemplar context.
	 */
	public DataEntryTableDisplay(ExemplarContext exemplarContext) {
		super(exemplarContext);
	}

	/**
	 * This list is only cancelled if it is null .
	 */
	@Override
	protected boolean isCancelled(List<Map<String, Object>> fieldsMap) {
		return fieldsMap == null;
	}

	/**
	 * Display the fields list as a table.
	 */
	@Override
	protected List<Map<String, Object>> displayPrompt(List<Map<String, Object>> fieldsList) throws Throwable {
		// Empty input returns null, which isCancelled treats as a cancel without showing a table.
		if (fieldsList == null || fieldsList.isEmpty()) {
			return null;
		}

		return clientCallback.showTableEntryDialog(getTitle(), getMessage(), getCurrentDataFieldDefinitions(),
		fieldsList);
	}

}
