package com.renlavex.sapioutils.shared.utilities.dataentry;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.TempFieldDefUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

/**
 * This class displays a DataEntryTable as a pop up form box unless multiple
 * entries were entered in which case it is displayed as table.
 */
public abstract class DataEntryHybridDisplay extends DataEntryDisplay {

	/**
	 * Constructor.
	 * 
	 * @param manager  The manager context.
	 * @param name  Unused.
	 */
	@Deprecated
	public DataEntryHybridDisplay(ManagerContext manager, String name) {
		this(manager);
	}

	/**
	 * Constructor.
	 * 
	 * @param manager  The manager context.
	 */
	public DataEntryHybridDisplay(ManagerContext manager) {
		this(manager.getExemplarContext());
	}

	/**
	 * Constructor.
	 * 
	 * @param exemplarContext  The exemplar context.
	 */
	public DataEntryHybridDisplay(ExemplarContext exemplarContext) {
		super(exemplarContext);
	}

	/**
	 * This list is only cancelled if it is null .
	 */
	@Override
	protected boolean isCancelled(List<Map<String, Object>> fieldsMap) {
		// An empty list is not a cancel here, unlike the form display.
		return fieldsMap == null;
	}

	/**
	 * If only one FieldsMap exists display it like a form,if more than one display
	 * it like a table.
	 */
	@Override
	protected List<Map<String, Object>> displayPrompt(List<Map<String, Object>> fieldsList) throws Throwable {
		if (fieldsList == null || fieldsList.isEmpty()) {
			return null;
		}

		// Get the form input from the user
		if (fieldsList.size() == 1) {
			// Clone the definitions so the defaults can be set without altering the originals.
			DataFieldDefinitions clonedDefs = SerializationUtils.clone(getCurrentDataFieldDefinitions());
			setDefaultValues(clonedDefs, fieldsList.get(0));
			Map<String, Object> enteredFields = clientCallback.showFieldEntryDialog(getTitle(), getMessage(),
					clonedDefs);
			if (enteredFields == null) {
				return null;
			}
			List<Map<String, Object>> retFields = new ArrayList<>();
			retFields.add(enteredFields);

			return retFields;
		}
		// Unlike the single-row case, this uses the stored current list rather than the argument;
		// display() passes the same list, so they match there.
		return clientCallback.showTableEntryDialog(getTitle(), getMessage(), getCurrentDataFieldDefinitions(),
				getCurrentFieldsList());
	}

	/**
	 * Set the defaultValues fields of the defs so the defaults get automatically
	 * filled in.
	 * 
	 * @param defs
	 *            definitions to alter
	 * @param fields
	 *            values to use as defaults
	 */
	private void setDefaultValues(DataFieldDefinitions defs, Map<String, Object> fields) {
		for (DataFieldDefinition def : defs.getDataFieldDefinitionList())
			if (fields.containsKey(def.dataFieldName)) {
				TempFieldDefUtils.DataFieldDefAttributes.DEFAULT_VALUE.setValue(def,
						StringUtil.toString(fields.get(def.dataFieldName)));
			}
	}
}
