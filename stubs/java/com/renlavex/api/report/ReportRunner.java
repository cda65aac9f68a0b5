/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.report;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a custom report over the server's records.
 * <p>
 * The report's data types are those of its field terms and columns; the first one (the first
 * field term's type, else the first column's) is the main type. Rows start from the main type's
 * records (only the children, or parents, of the related record under a restriction) and are
 * joined to each further type through parent/child links with any record already in the row;
 * a row with no linked record of a type is dropped. A row is kept when every top term matches
 * it. The values are those of the columns' fields; rows are sorted by the sorted columns.
 */
final class ReportRunner {

	private static final Pattern DAY = Pattern.compile("\\d{1,2}-\\d{1,2}-\\d{4}");
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	private static final List<String> MONTHS = List.of("january", "february", "march", "april", "may", "june", "july",
			"august", "september", "october", "november", "december");

	/** The outcome of one run: the rows (type key to record), their values, and main records. */
	static final class Result {
		final List<Object[]> values = new ArrayList<>();
		final List<DataRecord> mainRecords = new ArrayList<>();
	}

	private final DataMgmtServer server;
	private final User user;
	private final CustomReport report;
	private final Map<Object, Map<String, Object>> fieldCache = new HashMap<>();

	ReportRunner(DataMgmtServer server, User user, CustomReport report) {
		this.server = server;
		this.user = user;
		this.report = report;
	}

	/**
	 * The main data type of a report, or null when it names none.
	 */
	static String mainType(CustomReport report) {
		List<String> types = dataTypes(report);
		return types.isEmpty() ? null : types.get(0);
	}

	private static List<String> dataTypes(CustomReport report) {
		Map<String, String> types = new LinkedHashMap<>();
		for (ReportTerm term : report.getTermList()) {
			collectTypes(term, types);
		}
		for (ReportColumn column : report.getColumnList()) {
			if (column.getDataTypeName() != null) {
				types.putIfAbsent(key(column.getDataTypeName()), column.getDataTypeName());
			}
		}
		return new ArrayList<>(types.values());
	}

	private static void collectTypes(ReportTerm term, Map<String, String> types) {
		if (term == null) {
			return;
		}
		if (term.isLogical()) {
			collectTypes(term.getLeftChild(), types);
			collectTypes(term.getRightChild(), types);
		} else if (term.getDataTypeName() != null) {
			types.putIfAbsent(key(term.getDataTypeName()), term.getDataTypeName());
		}
	}

	private static String key(String dataTypeName) {
		return dataTypeName.toLowerCase(Locale.ROOT);
	}

	Result run() throws ServerException {
		Result result = new Result();
		List<String> types = dataTypes(report);
		if (types.isEmpty()) {
			return result;
		}
		String mainType = types.get(0);
		DataRecordManager manager;
		try {
			manager = server.getDataRecordManager(user);
		} catch (Exception e) {
			throw wrap(e, "Could not reach the data record manager");
		}

		List<Map<String, DataRecord>> rows = new ArrayList<>();
		for (DataRecord record : mainRecords(manager, mainType)) {
			Map<String, DataRecord> row = new LinkedHashMap<>();
			row.put(key(mainType), record);
			rows.add(row);
		}
		for (String type : types.subList(1, types.size())) {
			rows = join(manager, rows, type);
		}

		List<ReportTerm> roots = report.getRootTerms();
		List<Map<String, DataRecord>> kept = new ArrayList<>();
		for (Map<String, DataRecord> row : rows) {
			boolean matches = true;
			for (ReportTerm root : roots) {
				if (!matches(root, row, mainType)) {
					matches = false;
					break;
				}
			}
			if (matches) {
				kept.add(row);
			}
		}

		List<ReportColumn> columns = report.getColumnList();
		List<Object[]> values = new ArrayList<>();
		List<DataRecord> mains = new ArrayList<>();
		for (Map<String, DataRecord> row : kept) {
			Object[] rowValues = new Object[columns.size()];
			for (int i = 0; i < columns.size(); i++) {
				ReportColumn column = columns.get(i);
				DataRecord record = row.get(key(column.getDataTypeName()));
				rowValues[i] = record == null ? null : fieldValue(record, column.getDataFieldName());
			}
			values.add(rowValues);
			mains.add(row.get(key(mainType)));
		}
		sort(columns, values, mains);
		result.values.addAll(values);
		for (DataRecord record : mains) {
			if (!containsRecord(result.mainRecords, record)) {
				result.mainRecords.add(record);
			}
		}
		return result;
	}

	private List<DataRecord> mainRecords(DataRecordManager manager, String mainType) throws ServerException {
		Long relatedRecordId = report.getRelatedRecordId();
		int restriction = report.getQueryRestriction();
		try {
			if (relatedRecordId != null && (restriction == CustomReport.RESTRICTION_CHILDREN
					|| restriction == CustomReport.RESTRICTION_PARENTS)) {
				DataRecord related = manager.querySystemForRecordId(relatedRecordId, user);
				if (related == null) {
					return new ArrayList<>();
				}
				List<DataRecord> relatedList = new ArrayList<>();
				relatedList.add(related);
				List<List<DataRecord>> found = restriction == CustomReport.RESTRICTION_CHILDREN
						? manager.getChildrenOfType(relatedList, mainType, user)
						: manager.getParentsOfType(relatedList, mainType, user);
				return found.isEmpty() ? new ArrayList<>() : new ArrayList<>(found.get(0));
			}
			List<DataRecord> all = manager.queryDataRecords(mainType, (String) null, user);
			return all == null ? new ArrayList<>() : new ArrayList<>(all);
		} catch (Exception e) {
			throw wrap(e, "Could not read the records of " + mainType);
		}
	}

	/**
	 * Extends every row by each record of the type linked (as parent or child) to a record of the
	 * row; rows with no such record are dropped.
	 */
	private List<Map<String, DataRecord>> join(DataRecordManager manager, List<Map<String, DataRecord>> rows, String type)
			throws ServerException {
		List<DataRecord> inRows = new ArrayList<>();
		for (Map<String, DataRecord> row : rows) {
			for (DataRecord record : row.values()) {
				if (!containsRecord(inRows, record)) {
					inRows.add(record);
				}
			}
		}
		Map<Object, List<DataRecord>> linked = new HashMap<>();
		if (!inRows.isEmpty()) {
			List<List<DataRecord>> children;
			List<List<DataRecord>> parents;
			try {
				children = manager.getChildrenOfType(inRows, type, user);
				parents = manager.getParentsOfType(inRows, type, user);
			} catch (Exception e) {
				throw wrap(e, "Could not read the records of " + type + " linked to the report rows");
			}
			for (int i = 0; i < inRows.size(); i++) {
				List<DataRecord> links = new ArrayList<>();
				addAll(links, children.get(i));
				addAll(links, parents.get(i));
				linked.put(id(inRows.get(i)), links);
			}
		}
		List<Map<String, DataRecord>> joined = new ArrayList<>();
		for (Map<String, DataRecord> row : rows) {
			List<DataRecord> candidates = new ArrayList<>();
			for (DataRecord record : row.values()) {
				addAll(candidates, linked.get(id(record)));
			}
			for (DataRecord candidate : candidates) {
				Map<String, DataRecord> extended = new LinkedHashMap<>(row);
				extended.put(key(type), candidate);
				joined.add(extended);
			}
		}
		return joined;
	}

	private static void addAll(List<DataRecord> into, List<DataRecord> records) {
		if (records == null) {
			return;
		}
		for (DataRecord record : records) {
			if (record != null && !containsRecord(into, record)) {
				into.add(record);
			}
		}
	}

	private static boolean containsRecord(List<DataRecord> records, DataRecord record) {
		Object id = id(record);
		for (DataRecord known : records) {
			if (id(known).equals(id)) {
				return true;
			}
		}
		return false;
	}

	private static Object id(DataRecord record) {
		return record.getRecordId();
	}

	private Object fieldValue(DataRecord record, String fieldName) throws ServerException {
		Map<String, Object> fields = fieldCache.get(id(record));
		if (fields == null) {
			try {
				fields = record.getFields(user);
			} catch (Exception e) {
				throw wrap(e, "Could not read the fields of record " + id(record));
			}
			fields = fields == null ? new HashMap<>() : new HashMap<>(fields);
			fields.putIfAbsent("RecordId", id(record));
			fieldCache.put(id(record), fields);
		}
		if (fields.containsKey(fieldName)) {
			return fields.get(fieldName);
		}
		for (Map.Entry<String, Object> entry : fields.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(fieldName)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private boolean matches(ReportTerm term, Map<String, DataRecord> row, String mainType) throws ServerException {
		if (term == null) {
			return true;
		}
		if (term.isLogical()) {
			if (term.getLeftChild() == null || term.getRightChild() == null) {
				return matches(term.getLeftChild(), row, mainType) && matches(term.getRightChild(), row, mainType);
			}
			if (term.getOperator() == ReportTerm.AND) {
				return matches(term.getLeftChild(), row, mainType) && matches(term.getRightChild(), row, mainType);
			}
			if (term.getOperator() == ReportTerm.OR) {
				return matches(term.getLeftChild(), row, mainType) || matches(term.getRightChild(), row, mainType);
			}
			throw new ServerException("Not supported by the host stand-in: logical report operator " + term.getOperator());
		}
		String type = term.getDataTypeName() == null ? mainType : term.getDataTypeName();
		DataRecord record = row.get(key(type));
		if (record == null) {
			return false;
		}
		return matchesValue(fieldValue(record, term.getDataFieldName()), term.getOperator(), term.getValue());
	}

	private boolean matchesValue(Object fieldValue, int operator, String termValue) throws ServerException {
		String value = termValue == null ? "" : termValue.trim();
		switch (operator) {
		case ReportTerm.EQUAL_TO:
			for (String item : listItems(value)) {
				if (isEqual(fieldValue, item)) {
					return true;
				}
			}
			return false;
		case ReportTerm.GREATER_THAN:
		case ReportTerm.LESS_THAN:
			return compares(fieldValue, value, operator == ReportTerm.GREATER_THAN);
		default:
			throw new ServerException("Not supported by the host stand-in: report operator " + operator);
		}
	}

	/**
	 * "{a,b,c}" gives a, b and c; any other value gives itself.
	 */
	private static List<String> listItems(String value) {
		List<String> items = new ArrayList<>();
		if (value.startsWith("{") && value.endsWith("}")) {
			for (String item : value.substring(1, value.length() - 1).split(",", -1)) {
				items.add(item.trim());
			}
		} else {
			items.add(value);
		}
		return items;
	}

	private boolean isEqual(Object fieldValue, String item) throws ServerException {
		checkToken(item);
		if (item.contains("%")) {
			return like(text(fieldValue), item);
		}
		if (fieldValue == null) {
			return item.isEmpty();
		}
		if (fieldValue instanceof Boolean) {
			Boolean wanted = toBoolean(item);
			return wanted != null && wanted.equals(fieldValue);
		}
		BigDecimal number = number(fieldValue);
		if (number != null) {
			BigDecimal wanted = parseNumber(item);
			if (wanted != null) {
				return number.compareTo(wanted) == 0;
			}
			long[] day = day(item);
			if (day != null) {
				long millis = number.longValue();
				return millis >= day[0] && millis < day[1];
			}
		}
		String text = text(fieldValue);
		return report.isCaseSensitive() ? text.equals(item) : text.equalsIgnoreCase(item);
	}

	private boolean compares(Object fieldValue, String value, boolean greater) throws ServerException {
		checkToken(value);
		if (fieldValue == null) {
			return false;
		}
		BigDecimal number = fieldValue instanceof Boolean ? BigDecimal.valueOf(((Boolean) fieldValue) ? 1 : 0) : number(fieldValue);
		if (number != null) {
			BigDecimal wanted = parseNumber(value);
			if (wanted != null) {
				int c = number.compareTo(wanted);
				return greater ? c > 0 : c < 0;
			}
			long[] day = day(value);
			if (day != null) {
				long millis = number.longValue();
				return greater ? millis >= day[1] : millis < day[0];
			}
		}
		String text = text(fieldValue);
		int c = report.isCaseSensitive() ? text.compareTo(value) : text.compareToIgnoreCase(value);
		return greater ? c > 0 : c < 0;
	}

	private static void checkToken(String value) throws ServerException {
		if (value.startsWith("@") && relativeDays(value) == null) {
			throw new ServerException("Not supported by the host stand-in: report value " + value);
		}
	}

	private boolean like(String text, String pattern) {
		StringBuilder regex = new StringBuilder();
		Matcher parts = Pattern.compile("%|[^%]+").matcher(pattern);
		while (parts.find()) {
			regex.append(parts.group().equals("%") ? ".*" : Pattern.quote(parts.group()));
		}
		int flags = Pattern.DOTALL | (report.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		return Pattern.compile(regex.toString(), flags).matcher(text).matches();
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	private static Boolean toBoolean(String item) {
		if (item.equalsIgnoreCase("true") || item.equals("1")) {
			return Boolean.TRUE;
		}
		if (item.equalsIgnoreCase("false") || item.equals("0")) {
			return Boolean.FALSE;
		}
		return null;
	}

	private static BigDecimal number(Object value) {
		if (value instanceof Date) {
			return BigDecimal.valueOf(((Date) value).getTime());
		}
		if (value instanceof Number) {
			return parseNumber(value.toString());
		}
		return null;
	}

	private static BigDecimal parseNumber(String text) {
		try {
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A "MM-dd-yyyy" value as the start and end (exclusive) of that day in milliseconds, or a
	 * relative date value as the start and end of its days (see {@link #relativeDays(String)}).
	 */
	private static long[] day(String value) {
		if (value.startsWith("@")) {
			return relativeDays(value);
		}
		if (!DAY.matcher(value).matches()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
		format.setLenient(false);
		try {
			long start = format.parse(value).getTime();
			return new long[] { start, start + DAY_MILLIS };
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The host's relative date values, counted from today in this machine's time zone, as the
	 * start and end (exclusive) in milliseconds: "@thisweek" and "@lastweek" (weeks start on the
	 * locale's first day), "@last7days" (today and the six days before), "@thismonth",
	 * "@lastmonth", "@monthjanuary" to "@monthdecember" (of this year), "@thisyear" and
	 * "@lastyear"; null for any other value.
	 */
	private static long[] relativeDays(String value) {
		LocalDate today = LocalDate.now();
		String name = value.substring(1).toLowerCase(Locale.ROOT);
		LocalDate start;
		LocalDate end;
		if (name.equals("thisweek") || name.equals("lastweek")) {
			start = today.with(WeekFields.of(Locale.getDefault()).dayOfWeek(), 1).minusWeeks(name.equals("lastweek") ? 1 : 0);
			end = start.plusWeeks(1);
		} else if (name.equals("last7days")) {
			start = today.minusDays(6);
			end = today.plusDays(1);
		} else if (name.equals("thismonth") || name.equals("lastmonth")) {
			start = today.withDayOfMonth(1).minusMonths(name.equals("lastmonth") ? 1 : 0);
			end = start.plusMonths(1);
		} else if (name.equals("thisyear") || name.equals("lastyear")) {
			start = today.withDayOfYear(1).minusYears(name.equals("lastyear") ? 1 : 0);
			end = start.plusYears(1);
		} else if (name.startsWith("month") && MONTHS.contains(name.substring(5))) {
			start = today.withDayOfMonth(1).withMonth(MONTHS.indexOf(name.substring(5)) + 1);
			end = start.plusMonths(1);
		} else {
			return null;
		}
		ZoneId zone = ZoneId.systemDefault();
		return new long[] { start.atStartOfDay(zone).toInstant().toEpochMilli(), end.atStartOfDay(zone).toInstant().toEpochMilli() };
	}

	private static void sort(List<ReportColumn> columns, List<Object[]> values, List<DataRecord> mains) {
		List<Integer> sortColumns = new ArrayList<>();
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).getSortBy() != ReportColumn.SORT_NONE) {
				sortColumns.add(i);
			}
		}
		if (sortColumns.isEmpty()) {
			return;
		}
		sortColumns.sort(Comparator.comparingInt((Integer i) -> columns.get(i).getSortOrder()).thenComparingInt(i -> i));
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			order.add(i);
		}
		Collections.sort(order, (a, b) -> {
			for (int column : sortColumns) {
				int c = compareValues(values.get(a)[column], values.get(b)[column]);
				if (columns.get(column).getSortBy() == ReportColumn.SORT_DESCENDING) {
					c = -c;
				}
				if (c != 0) {
					return c;
				}
			}
			return 0;
		});
		List<Object[]> sortedValues = new ArrayList<>();
		List<DataRecord> sortedMains = new ArrayList<>();
		for (int i : order) {
			sortedValues.add(values.get(i));
			sortedMains.add(mains.get(i));
		}
		values.clear();
		values.addAll(sortedValues);
		mains.clear();
		mains.addAll(sortedMains);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		BigDecimal na = number(a);
		BigDecimal nb = number(b);
		if (na != null && nb != null) {
			return na.compareTo(nb);
		}
		if (a instanceof Comparable && a.getClass().equals(b.getClass())) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareToIgnoreCase(b.toString());
	}

	static ServerException wrap(Exception e, String message) {
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		if (e instanceof ServerException) {
			return (ServerException) e;
		}
		return new ServerException(message + ": " + e, e);
	}
}
