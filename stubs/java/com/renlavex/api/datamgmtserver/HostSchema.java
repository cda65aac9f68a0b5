/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datamgmtserver;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.datafielddefinition.EnumFieldDefinition;
import com.renlavex.api.datafielddefinition.PickListFieldDefinition;
import com.renlavex.api.datafielddefinition.SelectionFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.util.ServerException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the plain schema format of the host's data types (the server loads host-schema.txt from
 * the classpath). One declaration per line; blank lines and lines starting with '#' are skipped:
 *
 * <pre>
 * type  Name | Display Name | Plural Display Name | options
 * field Type.Field | field type | Display Name | options | tag
 * picklist Name | entry, entry, ...
 * </pre>
 *
 * Type options (';'-separated): {@code children=A,B} (types whose records may sit below this
 * one's), {@code extends=Base} (an extension type of Base). Field types: boolean, double, enum,
 * long, integer, short, string, date, file, action, selection, parentlink, identifier, picklist,
 * multiparent. Field options (';'-separated): {@code form=Name}, {@code required}, {@code hidden},
 * {@code readonly}, {@code unique}, {@code sortkey}, {@code values=A,B} (enum),
 * {@code picklist=Name} (pick list or selection), {@code lines=N} (string), {@code default=V},
 * {@code description=Text}; a field with no form is on the form "General". The tag is the
 * rest of the line and is kept as written. A field line may name a type before its type line;
 * every type gets the system fields DataRecordName, RecordId, DateCreated and CreatedBy. New
 * records start with every declared field, set to its default or null.
 */
public final class HostSchema {
	private HostSchema() {
	}

	/**
	 * Parses the schema text into data type definitions (attached to the server, which may be
	 * null), in the order the types are first named. Pick list lines go to pickLists when it is
	 * not null.
	 */
	public static List<DataTypeDefinition> parse(String text, String sourceName, DataMgmtServer server,
			Map<String, List<String>> pickLists) throws ServerException {
		Map<String, DataTypeDefinition> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		List<DataTypeDefinition> ordered = new ArrayList<>();
		Map<DataTypeDefinition, Integer> fieldOrder = new LinkedHashMap<>();
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String where = sourceName + ":" + (i + 1);
			int space = line.indexOf(' ');
			String keyword = space < 0 ? line : line.substring(0, space);
			String rest = space < 0 ? "" : line.substring(space + 1).trim();
			switch (keyword.toLowerCase(Locale.ROOT)) {
				case "type": {
					String[] parts = split(rest, 4);
					DataTypeDefinition type = type(parts[0], types, ordered, server, where);
					if (!parts[1].isEmpty()) {
						type.setDisplayName(parts[1]);
					}
					type.setPluralDisplayName(parts[2].isEmpty() ? type.getDisplayName() + "s" : parts[2]);
					for (Map.Entry<String, String> option : options(parts[3]).entrySet()) {
						switch (option.getKey()) {
							case "children":
								for (String child : option.getValue().split(",")) {
									if (!child.trim().isEmpty()) {
										type.getChildTypeNameList().add(child.trim());
									}
								}
								break;
							case "extends":
								type.setExtensionOf(option.getValue());
								break;
							default:
								throw new ServerException(where + ": unknown type option " + option.getKey());
						}
					}
					break;
				}
				case "field": {
					String[] parts = split(rest, 5);
					int dot = parts[0].indexOf('.');
					if (dot <= 0 || dot == parts[0].length() - 1) {
						throw new ServerException(where + ": field must be named Type.Field: " + parts[0]);
					}
					DataTypeDefinition type = type(parts[0].substring(0, dot), types, ordered, server, where);
					short code = DataFieldDefinition.getTypeForString(parts[1]);
					if (code < 0) {
						throw new ServerException(where + ": unknown field type " + parts[1]);
					}
					DataFieldDefinition def = DataFieldDefinition.newDefinition(code);
					def.dataTypeName = type.getDataTypeName();
					def.dataFieldName = parts[0].substring(dot + 1);
					def.displayName = parts[2].isEmpty() ? def.dataFieldName : parts[2];
					def.columnName = def.dataFieldName.toUpperCase(Locale.ROOT);
					def.tag = parts[4].isEmpty() ? null : parts[4];
					int order = fieldOrder.merge(type, 1, Integer::sum);
					def.order = order;
					def.formCol = (order - 1) % 2 * 2;
					for (Map.Entry<String, String> option : options(parts[3]).entrySet()) {
						fieldOption(type, def, option.getKey(), option.getValue(), where);
					}
					if (def.formName == null) {
						def.formName = "General";
					}
					if (type.getDataFieldDefinitions().get(def.dataFieldName) != null) {
						throw new ServerException(where + ": field declared twice: " + parts[0]);
					}
					type.getDataFieldDefinitions().set(def);
					break;
				}
				case "picklist": {
					String[] parts = split(rest, 2);
					List<String> entries = new ArrayList<>();
					for (String entry : parts[1].split(",")) {
						if (!entry.trim().isEmpty()) {
							entries.add(entry.trim());
						}
					}
					if (pickLists != null) {
						pickLists.put(parts[0], entries);
					}
					break;
				}
				default:
					throw new ServerException(where + ": unknown declaration " + keyword);
			}
		}
		// A data form per form name that the fields of a type name, in order of first use.
		for (DataTypeDefinition type : ordered) {
			DataFieldDefinitions defs = type.getDataFieldDefinitions();
			for (DataFieldDefinition def : defs.getDataFieldDefinitionList()) {
				if (defs.getDataForm(def.formName) == null) {
					defs.addDataForm(new DataForm(type.getDataTypeName(), def.formName, defs.getDataFormList(false).size()));
				}
			}
		}
		return ordered;
	}

	/** Parses schema text with no server and no pick lists. */
	public static List<DataTypeDefinition> parse(String text, String sourceName, DataMgmtServer server) throws ServerException {
		return parse(text, sourceName, server, null);
	}

	private static DataTypeDefinition type(String name, Map<String, DataTypeDefinition> types,
			List<DataTypeDefinition> ordered, DataMgmtServer server, String where) throws ServerException {
		if (!name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new ServerException(where + ": bad data type name " + name);
		}
		DataTypeDefinition type = types.get(name);
		if (type == null) {
			type = new DataTypeDefinition(server, name, ordered.size() + 1);
			types.put(name, type);
			ordered.add(type);
			addSystemFields(type);
		}
		return type;
	}

	private static void addSystemFields(DataTypeDefinition type) {
		Object[][] systemFields = {
			{"DataRecordName", "string", "Data Record Name"},
			{"RecordId", "long", "Record ID"},
			{"DateCreated", "date", "Date Created"},
			{"CreatedBy", "string", "Created By"},
		};
		int order = 0;
		for (Object[] field : systemFields) {
			DataFieldDefinition def = DataFieldDefinition.newDefinition(DataFieldDefinition.getTypeForString((String) field[1]));
			def.dataTypeName = type.getDataTypeName();
			def.dataFieldName = (String) field[0];
			def.displayName = (String) field[2];
			def.columnName = def.dataFieldName.toUpperCase(Locale.ROOT);
			def.formName = "System Fields";
			def.formCol = order % 2 * 2;
			def.order = order++;
			def.editable = false;
			def.setSystemDefined(true);
			type.getDataFieldDefinitions().set(def);
		}
	}

	private static void fieldOption(DataTypeDefinition type, DataFieldDefinition def, String key, String value,
			String where) throws ServerException {
		switch (key) {
			case "form":
				def.formName = value;
				break;
			case "required":
				def.required = true;
				break;
			case "hidden":
				def.visible = false;
				break;
			case "readonly":
				def.editable = false;
				break;
			case "sortkey":
				def.sortKey = true;
				break;
			case "unique":
				type.setUniqueValue(def.dataFieldName, true);
				break;
			case "description":
				def.description = value;
				break;
			case "lines":
				if (!(def instanceof StringFieldDefinition)) {
					throw new ServerException(where + ": lines is for string fields");
				}
				((StringFieldDefinition) def).numLines = Integer.parseInt(value);
				break;
			case "values":
				if (!(def instanceof EnumFieldDefinition)) {
					throw new ServerException(where + ": values is for enum fields");
				}
				((EnumFieldDefinition) def).values = Arrays.stream(value.split(",")).map(String::trim).toArray(String[]::new);
				break;
			case "picklist":
				if (def instanceof PickListFieldDefinition) {
					((PickListFieldDefinition) def).pickListName = value;
				} else if (def instanceof SelectionFieldDefinition) {
					((SelectionFieldDefinition) def).setPickList(value);
				} else {
					throw new ServerException(where + ": picklist is for pick list and selection fields");
				}
				break;
			case "default":
				setDefault(def, value, where);
				break;
			default:
				throw new ServerException(where + ": unknown field option " + key);
		}
	}

	private static void setDefault(DataFieldDefinition def, String value, String where) throws ServerException {
		try {
			if (def instanceof EnumFieldDefinition) {
				((EnumFieldDefinition) def).defaultValue = Short.parseShort(value);
				return;
			}
			Field field = def.getClass().getField("defaultValue");
			field.set(def, value);
		} catch (ReflectiveOperationException | NumberFormatException e) {
			throw new ServerException(where + ": cannot set default " + value, e);
		}
	}

	/** Splits on '|' into exactly n trimmed parts; the last part keeps any further '|'. */
	private static String[] split(String text, int n) {
		String[] raw = text.split("\\|", n);
		String[] parts = new String[n];
		for (int i = 0; i < n; i++) {
			parts[i] = i < raw.length ? raw[i].trim() : "";
		}
		return parts;
	}

	private static Map<String, String> options(String text) {
		Map<String, String> options = new LinkedHashMap<>();
		for (String option : text.split(";")) {
			option = option.trim();
			if (option.isEmpty()) {
				continue;
			}
			int eq = option.indexOf('=');
			if (eq < 0) {
				options.put(option.toLowerCase(Locale.ROOT), "");
			} else {
				options.put(option.substring(0, eq).trim().toLowerCase(Locale.ROOT), option.substring(eq + 1).trim());
			}
		}
		return options;
	}
}
