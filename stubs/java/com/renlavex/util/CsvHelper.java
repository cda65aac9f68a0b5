/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.util;

/**
 * CSV field formatting.
 */
public final class CsvHelper {

	private CsvHelper() {
	}

	/**
	 * Formats one value as a CSV field: a value holding a comma, a double quote, a line break or
	 * leading/trailing spaces is wrapped in double quotes, with inner double quotes doubled. Null
	 * becomes the empty field.
	 */
	public static String formatCsvField(Object value) {
		if (value == null) {
			return "";
		}
		String text = value.toString();
		boolean quote = text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0
				|| text.indexOf('\r') >= 0 || (!text.isEmpty()
						&& (Character.isWhitespace(text.charAt(0)) || Character.isWhitespace(text.charAt(text.length() - 1))));
		if (!quote) {
			return text;
		}
		return '"' + text.replace("\"", "\"\"") + '"';
	}
}
