package com.renlavex.sapioutils.shared.utilities.dataentry;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.TempFieldDefUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

/**
 * This class displays a DataEntryTable as pop up form boxes, one form for each
 * fieldsMap in the list.
 */
public abstract class DataEntryFormDisplay extends DataEntryDisplay {

	/**
	 * Constructor.
	 * 
	 * @param manager
	 *            The manager context.
	 * @param name
	 *            Unused.
	 */
	@Deprecated
	public DataEntryFormDisplay(ManagerContext manager, String name) {
		super(manager);
	}

	/**
	 * Constructor.
	 * 
	 * @param manager
	 *            The manager context.
	 */
	public DataEntryFormDisplay(ManagerContext manager) {
		this(manager.getExemplarContext());
	}

	/**
	 * Constructor.
	 * 
	 * @param exemplarContext
	 *            The exemplar context.
	 */
	public DataEntryFormDisplay(ExemplarContext exemplarContext) {
		super(exemplarContext);
	}

	/**
	 * This list is only cancelled if it is null, empty, or has all null values.
	 */
	@Override
	protected boolean isCancelled(List<Map<String, Object>> fieldsList) {
		// Covers the null this class's displayPrompt returns when every dialog was dismissed, plus
		// lists of only nulls.
		return fieldsList == null || fieldsList.size() == 0 || isAllElementsNull(fieldsList);
	}

	/**
	 * Display a FieldEntry Dialog for each fieldsMap. If all of them return null,
	 * return null.
	 */
	@Override
	protected List<Map<String, Object>> displayPrompt(List<Map<String, Object>> fieldsList) throws Throwable {
		// An empty or null current list shows nothing and is treated as a cancel by isCancelled.
		if (fieldsList == null || fieldsList.isEmpty()) {
			return null;
		}

		List<Map<String, Object>> retFields = new ArrayList<>();

		// We must ask for each row.
		for (Map<String, Object> fields : fieldsList) {

			// Clone the definitions so the defaults can be set per row.
			DataFieldDefinitions clonedDefs = SerializationUtils.clone(getCurrentDataFieldDefinitions());
			setDefaultValues(clonedDefs, fields);
			// One dialog per row, in order; a dismissed dialog adds a null, so the result keeps
			// the same size and row positions as the input.
			retFields.add(clientCallback.showFieldEntryDialog(getTitle(), getMessage(), clonedDefs));
		}
		// A list with only null values is the same as null.
		if (retFields.size() == 0 || isAllElementsNull(retFields)) {
			return null;
		}

		return retFields;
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
		// Only fields present in the row get a default; a key with a null value is still passed
		// through StringUtil.toString.
		for (DataFieldDefinition def : defs.getDataFieldDefinitionList())
			if (fields.containsKey(def.dataFieldName))
				TempFieldDefUtils.DataFieldDefAttributes.DEFAULT_VALUE.setValue(def,
						StringUtil.toString(fields.get(def.dataFieldName)));
	}

	/**
	 * Determines if every element of collection list is null.
	 * 
	 * @param list
	 *            List to check for.
	 * @return true if every element is null
	 */
	private boolean isAllElementsNull(Collection<?> list) {
		for (Object o : list) {
			if (o != null) {
				return false;
			}
		}
		return true;
	}

}
