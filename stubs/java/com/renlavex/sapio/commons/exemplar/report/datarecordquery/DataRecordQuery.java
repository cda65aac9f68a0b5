/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.report.datarecordquery;

import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A small query builder over custom reports:
 * {@code select(fields).from(type).where(field).equalsTo(values).run(context)} gives one map
 * (selected field to value) per matching record.
 */
public class DataRecordQuery {

	private final List<String> selectedFields;
	private String dataTypeName;
	private String whereField;
	private List<String> values;

	private DataRecordQuery(List<String> selectedFields) {
		this.selectedFields = selectedFields;
	}

	public static DataRecordQuery select(String... fieldNames) {
		return new DataRecordQuery(new ArrayList<>(Arrays.asList(fieldNames)));
	}

	public DataRecordQuery from(String dataTypeName) {
		this.dataTypeName = dataTypeName;
		return this;
	}

	public DataRecordQuery where(String fieldName) {
		this.whereField = fieldName;
		return this;
	}

	/**
	 * Matches records whose where-field equals any of the values (compared as text).
	 */
	public DataRecordQuery equalsTo(Collection<?> values) {
		this.values = values.stream().map(String::valueOf).collect(Collectors.toList());
		return this;
	}

	/**
	 * Runs the query through the context's custom report manager as the context's user.
	 */
	public List<Map<String, Object>> run(ExemplarContext context) throws RemoteException, ServerException {
		if (dataTypeName == null) {
			throw new IllegalStateException("No data type given: call from(...) before run.");
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		if (whereField != null && values != null && values.isEmpty()) {
			return rows;
		}
		CustomReport report = new CustomReport();
		if (whereField != null && values != null) {
			report.addTerm(dataTypeName, whereField, 2, "{" + String.join(",", values) + "}");
		}
		report.addColumns(dataTypeName, selectedFields.toArray(new String[0]));
		CustomReportManager manager = context.getInstance(CustomReportManager.class);
		report = manager.runCustomReport(report, context.getUser());
		for (int row = 0; row < report.getRowCount(); row++) {
			Map<String, Object> fields = new LinkedHashMap<>();
			for (int column = 0; column < selectedFields.size(); column++) {
				fields.put(selectedFields.get(column), report.getResult(row, column));
			}
			rows.add(fields);
		}
		return rows;
	}
}
