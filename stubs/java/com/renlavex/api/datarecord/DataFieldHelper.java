/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datarecord;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.EnumFieldDefinition;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Formats field values for people to read. */
public final class DataFieldHelper {
	private DataFieldHelper() {
	}

	/**
	 * The value as text: "" for null, the value text for an enum index, a date for a date field
	 * (milliseconds since the epoch), otherwise the value's own text.
	 */
	public static String toHumanReadableString(Object value, DataFieldDefinition definition) {
		if (value == null) {
			return "";
		}
		if (definition instanceof EnumFieldDefinition && value instanceof Number) {
			String text = ((EnumFieldDefinition) definition).getEnumString(((Number) value).shortValue());
			return text == null ? "" : text;
		}
		if (definition != null && definition.dataFieldType == 7 && value instanceof Number) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(((Number) value).longValue()));
		}
		if (value instanceof Double) {
			double d = (Double) value;
			if (d == Math.rint(d) && !Double.isInfinite(d)) {
				return String.valueOf((long) d);
			}
		}
		return String.valueOf(value);
	}
}
