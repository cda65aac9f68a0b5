/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma separated records from a reader. Fields may be wrapped in double quotes; inside
 * quotes a doubled quote stands for one quote, and commas and line breaks are kept. Both "\n" and
 * "\r\n" end a record.
 */
public class CSVReader implements Closeable {

	private final Reader reader;
	private final char separator;
	private final char quote;
	private boolean eof;

	public CSVReader(Reader reader) {
		this(reader, ',', '"');
	}

	public CSVReader(Reader reader, char separator) {
		this(reader, separator, '"');
	}

	public CSVReader(Reader reader, char separator, char quote) {
		this.reader = reader instanceof BufferedReader ? reader : new BufferedReader(reader);
		this.separator = separator;
		this.quote = quote;
	}

	/**
	 * The next record as its fields, or null at the end of the input. An empty line gives one
	 * empty field.
	 */
	public String[] readNext() throws IOException {
		if (eof) {
			return null;
		}
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		boolean readAny = false;
		while (true) {
			int c = reader.read();
			if (c < 0) {
				eof = true;
				if (!readAny) {
					return null;
				}
				break;
			}
			readAny = true;
			char ch = (char) c;
			if (inQuotes) {
				if (ch == quote) {
					reader.mark(1);
					int next = reader.read();
					if (next == quote) {
						field.append(quote);
					} else {
						inQuotes = false;
						if (next >= 0) {
							reader.reset();
						}
					}
				} else {
					field.append(ch);
				}
			} else if (ch == quote) {
				inQuotes = true;
			} else if (ch == separator) {
				fields.add(field.toString());
				field.setLength(0);
			} else if (ch == '\n') {
				break;
			} else if (ch == '\r') {
				reader.mark(1);
				int next = reader.read();
				if (next != '\n' && next >= 0) {
					reader.reset();
				}
				break;
			} else {
				field.append(ch);
			}
		}
		fields.add(field.toString());
		return fields.toArray(new String[0]);
	}

	/**
	 * All remaining records.
	 */
	public List<String[]> readAll() throws IOException {
		List<String[]> rows = new ArrayList<>();
		String[] row;
		while ((row = readNext()) != null) {
			rows.add(row);
		}
		return rows;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
