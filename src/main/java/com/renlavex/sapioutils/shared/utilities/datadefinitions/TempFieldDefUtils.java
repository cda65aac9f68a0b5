/*
 * Static helpers for building and adjusting the field definitions of one data type. The nested
 * enum pairs attribute names with the public fields that hold them and with the definition
 * subclasses that carry them, so attributes can be read, written or copied between definitions by
 * reflection. buildDataFieldDefinitions gathers definitions into forms and uses TempFormDefInfo to
 * track per-column heights, from which each form's height is set. The remaining methods fill
 * common fields, add dependent-field name lists to boolean definitions, and convert enum values
 * inside field maps between value text and short index.
 */
package com.renlavex.sapioutils.shared.utilities.datadefinitions;

import com.renlavex.api.datafielddefinition.ActionFieldDefinition;
import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.datafielddefinition.DateFieldDefinition;
import com.renlavex.api.datafielddefinition.DependentDataFields;
import com.renlavex.api.datafielddefinition.DoubleFieldDefinition;
import com.renlavex.api.datafielddefinition.EnumFieldDefinition;
import com.renlavex.api.datafielddefinition.FileFieldDefinition;
import com.renlavex.api.datafielddefinition.IdentifierFieldDefinition;
import com.renlavex.api.datafielddefinition.IntegerFieldDefinition;
import com.renlavex.api.datafielddefinition.LongFieldDefinition;
import com.renlavex.api.datafielddefinition.MultiParentFieldDefinition;
import com.renlavex.api.datafielddefinition.ParentLinkFieldDefinition;
import com.renlavex.api.datafielddefinition.PickListFieldDefinition;
import com.renlavex.api.datafielddefinition.SelectionFieldDefinition;
import com.renlavex.api.datafielddefinition.ShortFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.sapioutils.shared.utilities.CiHashMap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TempFieldDefUtils {
	/**
	 * Each constant names a public field and the definition classes allowed to carry it;
	 * DEFAULT_VALUE, MIN_VALUE and MAX_VALUE take their class lists from the static arrays
	 * declared further down.
	 */
	public static enum DataFieldDefAttributes {
		DISPLAY_NAME("displayName", DataFieldDefinition.class),
		DESCRIPTION("description", DataFieldDefinition.class),
		FORM_NAME("formName", DataFieldDefinition.class),
		DATA_TYPE_NAME("dataTypeName", DataFieldDefinition.class),
		TAG("tag", DataFieldDefinition.class),
		REQUIRED("required", DataFieldDefinition.class),
		VISIBLE("visible", DataFieldDefinition.class),
		EDITABLE("editable", DataFieldDefinition.class),
		FORM_COL("formCol", DataFieldDefinition.class),
		FORM_COL_SPAN("formColSpan", DataFieldDefinition.class),
		DEPENDENT_DATA_FIELDS("dependentDataFields", BooleanFieldDefinition.class, EnumFieldDefinition.class),
		DEFAULT_VALUE("defaultValue", defaultValueFieldDefs),
		VALUES("values", EnumFieldDefinition.class),
		MIN_VALUE("minValue", numberFieldDefs),
		MAX_VALUE("maxValue", numberFieldDefs),
		PICK_LIST_NAME("pickListName", PickListFieldDefinition.class),
		DIRECT_EDIT("directEdit", PickListFieldDefinition.class, SelectionFieldDefinition.class),
		DEP_FIELDS_MAP("depFieldsMap", PickListFieldDefinition.class, SelectionFieldDefinition.class),
		LIST_MODE("listMode", SelectionFieldDefinition.class),
		DATA_FIELD_NAME("dataFieldName", DataFieldDefinition.class),
		ORDER("order", DataFieldDefinition.class),
		DATA_FIELD_TYPE("dataFieldType", DataFieldDefinition.class);

		/**
		 * Looked up with Class.getField, so it must match the field's exact spelling in the
		 * definition class.
		 */
		private String defFieldName;
		/**
		 * Tried in declared order, and the first class the definition is an instance of supplies
		 * the field.
		 */
		private Class<?>[] classes;

		private DataFieldDefAttributes(String dataFieldDefField, Class<?>... classes) {
			this.defFieldName = dataFieldDefField;
			this.classes = classes;
		}

		/**
		 * Text of the form type.field(typeName), used only in exception messages.
		 */
		private String buildDebugInfoString(DataFieldDefinition def) {
			return def.dataTypeName + "." + def.dataFieldName + "(" + DataFieldDefinition.getStringForType(def.dataFieldType) + ")";
		}

		/**
		 * Returns the first listed class the definition is an instance of; with no match, for
		 * example VALUES on a BooleanFieldDefinition, it throws ClassCastException naming both the
		 * definition and the attribute.
		 */
		private Class<?> verifyAndGetFieldClass(DataFieldDefinition def) {
			for(Class<?> clazz : this.classes) {
				if(clazz.isInstance(def)) {
					return clazz;
				}
			}
			throw new ClassCastException("Src: " + this.buildDebugInfoString(def) + " not compatible with " + this.toString());
		}

		/**
		 * The result is cast unchecked to the caller's T, so a wrong T fails only where the value
		 * is used. Reflection failures become IllegalStateException, but the ClassCastException
		 * from the compatibility check is not caught and passes straight through.
		 */
		@SuppressWarnings("unchecked")
		public <T extends Object> T getValue(DataFieldDefinition def) {
			try {
				Class<?> clazz = this.verifyAndGetFieldClass(def);
				return (T) clazz.getField(this.defFieldName).get(def);
			} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
				throw new IllegalStateException("Failed to get value: " + this.buildDebugInfoString(def) + " from: " + def.getClass(), e);
			}
		}

		/**
		 * Field.set throws IllegalArgumentException when the value does not fit the field, such as
		 * an Integer for a String field or null for a primitive field, and that is rethrown as
		 * IllegalStateException.
		 */
		public void setValue(DataFieldDefinition def, Object value) {
			try {
				Class<?> clazz = verifyAndGetFieldClass(def);
				clazz.getField(this.defFieldName).set(def, value);
			} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
				throw new IllegalStateException("Failed to set value: " + this.buildDebugInfoString(def) + " on: " + def.getClass(), e);
			}
		}

		/**
		 * Stops at the first definition that fails; definitions before it keep the new value.
		 */
		public void setValueOnAll(Iterable<? extends DataFieldDefinition> defs, Object value) {
			for(DataFieldDefinition def : defs) {
				this.setValue(def, value);
			}
		}

		/**
		 * Copies the reference as-is, so for array fields such as values the destination shares
		 * the same array object as the source. Both definitions must be compatible with this
		 * attribute.
		 */
		public void mapAttribute(DataFieldDefinition src, DataFieldDefinition dest) {
			this.setValue(dest, this.getValue(src));
		}

		/**
		 * Same class test as verifyAndGetFieldClass, but returns false instead of throwing, so
		 * callers can filter definitions before getValue or setValue.
		 */
		public boolean isCompatible(DataFieldDefinition def) {
			for(Class<?> clazz : this.classes) {
				if(clazz.isInstance(def)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Layout bookkeeping used only while buildDataFieldDefinitions runs; a form's height is its
	 * tallest column.
	 */
	private static class TempFormDefInfo {
		// Accumulated height of each of the four form columns
		private int[] currentColumnHeight = new int[4];

		/**
		 * Columns past the fourth are clipped: start 2 with width 3 adds height to columns 2 and 3
		 * only.
		 */
		private void increaseHeight(int start, int width, int height) {
			for(int i = start; i < start + width && i < this.currentColumnHeight.length; i++) {
				this.currentColumnHeight[i] += height;
			}
		}

		/**
		 * Returns 0 when nothing has been added yet.
		 */
		private int getMaxHeight() {
			int maxHeight = 0;
			for(int i = 0; i < this.currentColumnHeight.length; i++) {
				maxHeight = Math.max(maxHeight, this.currentColumnHeight[i]);
			}
			return maxHeight;
		}
	}

	/**
	 * Definition subclasses that carry a defaultValue field, used by DEFAULT_VALUE.
	 */
	private static Class<?>[] defaultValueFieldDefs = new Class<?>[] {
			BooleanFieldDefinition.class,
			DoubleFieldDefinition.class,
			LongFieldDefinition.class,
			IntegerFieldDefinition.class,
			ShortFieldDefinition.class,
			StringFieldDefinition.class,
			DateFieldDefinition.class,
			FileFieldDefinition.class,
			ActionFieldDefinition.class,
			SelectionFieldDefinition.class,
			ParentLinkFieldDefinition.class,
			IdentifierFieldDefinition.class,
			PickListFieldDefinition.class,
			EnumFieldDefinition.class,
			MultiParentFieldDefinition.class
		};

	/**
	 * Numeric definition subclasses, used by MIN_VALUE and MAX_VALUE.
	 */
	private static Class<?>[] numberFieldDefs = new Class<?>[] {
			DoubleFieldDefinition.class,
			LongFieldDefinition.class,
			IntegerFieldDefinition.class,
			ShortFieldDefinition.class
		};

	/**
	 * Merging through a HashSet collapses duplicates, but the result follows hash order rather
	 * than input order. Null or empty inputs add nothing, and both null give an empty array.
	 * Array.newInstance builds an array of the exact runtime type, which a generic T[] cannot do.
	 * Example: ["a","b"] with ["b","c"] gives three elements.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Object> T[] combineArrayAndListAsNewArrayWithNoDuplicates(Class<T> type, T[] array, List<T> list) {
		Set<T> retSet = new HashSet<>();
		if(array != null && array.length > 0) {
			retSet.addAll(Arrays.asList(array));
		}
		if(list != null) {
			retSet.addAll(list);
		}
		return retSet.toArray((T[])Array.newInstance(type, retSet.size()));
	}

	/**
	 * Definitions are added in list order. A non-blank formName creates that form on first sight,
	 * numbered 0, 1, 2 by first appearance. The definition's height is then added across the
	 * columns it spans. Example: a 3-line string field at column 0 with span 2, then a one-line
	 * field at column 2 with span 2, gives columns [3,3,1,1] and a form height of 3. Definitions
	 * without a form are still added.
	 */
	public static DataFieldDefinitions buildDataFieldDefinitions(String dataTypeName, List<DataFieldDefinition> inputDefinitions) {
		int currentFormOrder = 0;
		DataFieldDefinitions retDefinitions = new DataFieldDefinitions(dataTypeName);
		// Keyed by the form object, so heights keep accumulating for a form across the whole input
		// list.
		Map<DataForm, TempFormDefInfo> tempFormDefInfos = new HashMap<>();
		for(DataFieldDefinition definition : inputDefinitions) {
			if(!StringUtils.isBlank(definition.formName)) {
				DataForm defDataForm = retDefinitions.getDataForm(definition.formName);
				if(defDataForm == null) {
					defDataForm = new DataForm(dataTypeName, definition.formName, currentFormOrder++);
					retDefinitions.addDataForm(defDataForm);
					// A column span of 4 matches the four columns tracked in TempFormDefInfo.
					defDataForm.setColumnSpan(4);
				}

				TempFormDefInfo formInfo = tempFormDefInfos.get(defDataForm);
				if(formInfo == null) {
					formInfo = new TempFormDefInfo();
					tempFormDefInfos.put(defDataForm, formInfo);
				}
				if(definition instanceof StringFieldDefinition) {
					formInfo.increaseHeight(definition.formCol, definition.formColSpan, ((StringFieldDefinition)definition).numLines);
				} else {
					formInfo.increaseHeight(definition.formCol, definition.formColSpan, 1);
				}
				// Recomputed after every field, so the final height reflects all of the form's
				// fields.
				defDataForm.setHeight(formInfo.getMaxHeight());
			}
			retDefinitions.set(definition);
		}

		return retDefinitions;
	}

	/**
	 * Returns the same object so the call can be chained with construction; description is left
	 * unchanged.
	 */
	public static <T extends DataFieldDefinition> T setDefFields(T dataFieldDef, String dataFieldName, String displayName,
			boolean visible, boolean editable) {
		dataFieldDef.dataFieldName = dataFieldName;
		dataFieldDef.displayName = displayName;
		dataFieldDef.visible = visible;
		dataFieldDef.editable = editable;
		return dataFieldDef;
	}

	public static <T extends DataFieldDefinition> T setDefFields(T dataFieldDef, String dataFieldName, String displayName, String description,
			boolean visible, boolean editable) {
		dataFieldDef.dataFieldName = dataFieldName;
		dataFieldDef.displayName = displayName;
		dataFieldDef.description = description;
		dataFieldDef.visible = visible;
		dataFieldDef.editable = editable;
		return dataFieldDef;
	}

	/**
	 * formCol and formColSpan feed the height calculation in buildDataFieldDefinitions.
	 */
	public static <T extends DataFieldDefinition> T setDefFormFields(T dataFieldDef, String formName, int formCol, int formColSpan, int order) {
		dataFieldDef.formName = formName;
		dataFieldDef.formCol = formCol;
		dataFieldDef.formColSpan = formColSpan;
		dataFieldDef.order = order;
		return dataFieldDef;
	}

	/**
	 * A null or empty array becomes a two-slot array, and each missing slot gets a new
	 * DependentDataFields. The first list merges into slot 0 and the second into slot 1, without
	 * duplicates. A null list leaves its slot's names alone, except that null names become an
	 * empty array. Example: slot 1 holding ["a"] plus ["a","b"] ends with a and b.
	 */
	public static <T extends BooleanFieldDefinition> T addDependentFields(T def, List<String> disableFieldsWhenFalse, List<String> disableFieldsWhenTrue) {
		if(def.dependentDataFields == null || def.dependentDataFields.length == 0) {
			def.dependentDataFields = new DependentDataFields[2];
		}
		if(def.dependentDataFields[0] == null) {
			def.dependentDataFields[0] = new DependentDataFields();
		}
		if(def.dependentDataFields[1] == null) {
			def.dependentDataFields[1] = new DependentDataFields();
		}
		if(disableFieldsWhenFalse != null) {
			def.dependentDataFields[0].dataFieldNameList = combineArrayAndListAsNewArrayWithNoDuplicates(String.class, def.dependentDataFields[0].dataFieldNameList, disableFieldsWhenFalse);
		} else if(def.dependentDataFields[0].dataFieldNameList == null){
			def.dependentDataFields[0].dataFieldNameList = new String[0];
		}
		if(disableFieldsWhenTrue != null) {
			def.dependentDataFields[1].dataFieldNameList = combineArrayAndListAsNewArrayWithNoDuplicates(String.class, def.dependentDataFields[1].dataFieldNameList, disableFieldsWhenTrue);
		} else if(def.dependentDataFields[1].dataFieldNameList == null) {
			def.dependentDataFields[1].dataFieldNameList = new String[0];
		}
		return def;
	}

	/**
	 * Drops the definition's own name, then passes the rest as the second list with null as the
	 * first, so only slot 1 gains names.
	 */
	public static <T extends BooleanFieldDefinition> T addDisableOtherFieldsWhenTrue(T def, List<String> fields) {
		List<String> disableFieldsWhenTrue = new ArrayList<>();
		for(String field : fields) {
			if(field.equals(def.dataFieldName)) {
				continue;
			}
			disableFieldsWhenTrue.add(field);
		}

		TempFieldDefUtils.addDependentFields(def, null, disableFieldsWhenTrue);
		return def;
	}

	/**
	 * Builds, for each enum definition, a map from value text to index, using CiHashMap when
	 * insensitiveMatching. It then rewrites every field map in place. Example: with values
	 * ["Low","High"], "High" becomes (short)1 and "Medium" becomes null. Repeated value texts keep
	 * the later index.
	 */
	@SuppressWarnings("unchecked")
	public static void formatStringsToEnum(Collection<? extends DataFieldDefinition> defs, Collection<? extends Map<String,Object>> fieldsList, boolean insensitiveMatching) {
		Map<EnumFieldDefinition,Map<String,Short>> enumFieldDefinitions = new HashMap<>();
		for(DataFieldDefinition def : defs) {
			if(def instanceof EnumFieldDefinition) {
				EnumFieldDefinition enumDef = (EnumFieldDefinition) def;
				@SuppressWarnings("rawtypes")
				Map enumIndexes = insensitiveMatching ? new CiHashMap<>() : new HashMap<>();
				for(int i = 0; i < enumDef.values.length; i++) {
					enumIndexes.put(enumDef.values[i], (short)i);
				}
				enumFieldDefinitions.put(enumDef, enumIndexes);
			}
		}
		// Without enum definitions, no map is touched at all, not even non-String values.
		if(enumFieldDefinitions.isEmpty()) {
			return;
		}

		for(Map<String, Object> fields : fieldsList) {
			for(Map.Entry<EnumFieldDefinition, Map<String, Short>> entry : enumFieldDefinitions.entrySet()) {
				EnumFieldDefinition def = entry.getKey();
				@SuppressWarnings("rawtypes")
				Map indexLookupMap = entry.getValue();
				Object settingsValue = fields.get(def.dataFieldName);
				if(settingsValue != null && settingsValue instanceof String) {
					fields.put(def.dataFieldName, indexLookupMap.get(settingsValue));
				} else if(!(settingsValue instanceof Short)) {
					fields.put(def.dataFieldName, null);
				}
			}
		}
	}

	/**
	 * Inverse of formatStringsToEnum, done in place: (short)1 with values ["Low","High"] becomes
	 * "High". Null or absent values are skipped. A non-Short value throws IllegalStateException
	 * after earlier maps have already been converted, and an index outside values throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void formatEnumToStrings(Collection<? extends DataFieldDefinition> defs, List<Map<String, Object>> fieldsList) {
		for(DataFieldDefinition def : defs) {
			if(def instanceof EnumFieldDefinition) {
				for(Map<String, Object> fields : fieldsList) {
					Object settingsValue = fields.get(def.dataFieldName);
					if(settingsValue == null) {
						continue;
					} else if(!(settingsValue instanceof Short)) {
						throw new IllegalStateException("Expected value: " + settingsValue + " to be a short");
					}
					fields.put(def.dataFieldName, ((EnumFieldDefinition)def).values[(Short)settingsValue]);
				}
			}
		}
	}

	/**
	 * Only meant for String-valued attributes: a non-null, non-String current value, such as the
	 * Boolean behind REQUIRED, throws UnsupportedOperationException. newValue is written when the
	 * current text is null, empty or whitespace only, so a displayName of "  " is replaced.
	 */
	public static void mapDefAttributeIfBlank(DataFieldDefAttributes dataFieldDefField, DataFieldDefinition dataFieldDef, String newValue) {
		Object dataFieldDefValue = dataFieldDefField.getValue(dataFieldDef);
		if(dataFieldDefValue != null && !(dataFieldDefValue instanceof String)) {
			throw new UnsupportedOperationException("Given DataFieldDefFields element must be null or a String");
		}
		if(StringUtils.isBlank((String)dataFieldDefValue)) {
			dataFieldDefField.setValue(dataFieldDef, newValue);
		}
	}

	/**
	 * Definitions with no same-named counterpart in mapFromDefs are left unchanged.
	 */
	public static void mapDefsAttributes(DataFieldDefinitions mapFromDefs, Collection<DataFieldDefinition> defs, Collection<DataFieldDefAttributes> attributes) {
		for(DataFieldDefinition def : defs) {
			mapDefAttributes(mapFromDefs, def, attributes);
		}
	}

	/**
	 * The source is found by data field name. Attributes are copied in the collection's order, and
	 * a failure partway leaves the earlier ones already copied.
	 */
	public static void mapDefAttributes(DataFieldDefinitions mapFromDefs, DataFieldDefinition def, Collection<DataFieldDefAttributes> attributes) {
		DataFieldDefinition mapFromDef = mapFromDefs.get(def.dataFieldName);
		if(mapFromDef == null) {
			return;
		}
		for(DataFieldDefAttributes attribute : attributes) {
			attribute.mapAttribute(mapFromDef, def);
		}
	}
}
