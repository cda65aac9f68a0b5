/*
 * Shows collected error messages as rows of a table. Call addError or addErrors before display,
 * because the inherited display builds rows from the errors only when no field list exists yet or
 * overwrite is true. Both cancelled and submitted return true, so each display call shows the
 * table exactly once and then returns.
 */
package com.renlavex.sapioutils.shared.utilities.dataentry.impl;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.TempFieldDefUtils;
import com.renlavex.sapioutils.shared.utilities.dataentry.DataEntryTableDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SimpleErrorTable extends DataEntryTableDisplay {

	List<String> errors = new ArrayList<>();
	
	public SimpleErrorTable(ManagerContext managerContext) {
		this(managerContext.getExemplarContext());
	}
	
	public SimpleErrorTable(ExemplarContext exemplarContext) {
		super(exemplarContext);
	}
	
	public void addError(String errorMessage) {
		errors.add(errorMessage);
	}
	
	public void addErrors(Collection<String> errors) {
		this.errors.addAll(errors);
	}

	@Override
	public List<Map<String, Object>> getInitialFieldsList() throws Throwable {
		// Each error becomes one row keyed by "ErrorMessage", the same field name defined in
		// getInitialDataFieldDefinitions; two errors give two rows, and no errors give an empty
		// list, which displayPrompt treats as cancelled.
		List<Map<String, Object>> fieldsList = new ArrayList<>(errors.size());
		for(String error: errors) {
			Map<String, Object> fields = new HashMap<>();
			fields.put("ErrorMessage", error);
			fieldsList.add(fields);
		}
		return fieldsList;
	}
	
	@Override
	protected boolean cancelled() throws Throwable {
		// Returning true ends display with CANCELLED rather than throwing the base class's
		// CancelException.
		return true;
	}
	
	@Override
	protected boolean submitted(List<Map<String, Object>> fieldsList) throws Throwable {
		// Returning true ends display with SUBMITTED.
		return true;
	}

	@Override
	public List<DataFieldDefinition> getInitialDataFieldDefinitions() throws Throwable {
		StringFieldDefinition errorMsgDef = TempFieldDefUtils.setDefFields(new StringFieldDefinition(),
				"ErrorMessage", "Error Message" + StringUtils.repeat(' ', 100), true, false);
		return Arrays.asList(errorMsgDef);
	}

	@Override
	public String getTitle() throws Throwable {
		return "Error";
	}

	@Override
	public String getMessage() throws Throwable {
		return "";
	}
	


}
