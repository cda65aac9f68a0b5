/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.report;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's custom report manager for one user. Running a report reads the server's records
 * (see {@link ReportRunner} for how rows are made); saved reports live in the server's
 * per-server state ({@link Store}).
 * <p>
 * Running a report on the host side:
 * <pre>
 * CustomReport report = new CustomReport();
 * ReportTerm a = report.addTerm("Sample", "SampleId", 2, "{S-1,S-2}");  // 2: =, a list
 * ReportTerm b = report.addTerm("Sample", "Volume", 0, "10");           // 0: &gt;, 1: &lt;
 * report.combineTerms(a, 4, b);                                         // 4: AND, 5: OR
 * report.addColumns("Sample", "SampleId", "Volume");
 * report = manager.runCustomReport(user, report);                      // rows: getRow(i)
 * </pre>
 * Saved reports: {@link #saveCustomReport(User, CustomReport)} keeps a copy under its name, as a
 * system or temporary report when the report says so ({@link CustomReport#setSystemReport},
 * {@link CustomReport#setTemporary}).
 */
public class HostCustomReportManager implements CustomReportManager {

	/**
	 * Per-server saved reports.
	 */
	public static final class Store {
		private long nextId = 1;
		private final Map<Long, CustomReport> reports = new LinkedHashMap<>();
	}

	private enum Kind { CUSTOM, SYSTEM, TEMPORARY }

	private final DataMgmtServer server;
	private final User user;

	public HostCustomReportManager(DataMgmtServer server, User user) {
		this.server = server;
		this.user = user;
	}

	private Store store() {
		return server.area(Store.class, Store::new);
	}

	public User getUser() {
		return user;
	}

	private static Kind kind(CustomReport report) {
		return report.isSystemReport() ? Kind.SYSTEM : report.isTemporary() ? Kind.TEMPORARY : Kind.CUSTOM;
	}

	private List<CustomReport> saved(Kind kind) {
		Store store = store();
		List<CustomReport> result = new ArrayList<>();
		synchronized (store) {
			for (CustomReport report : store.reports.values()) {
				if (kind(report) == kind) {
					result.add(report.copy());
				}
			}
		}
		return result;
	}

	private CustomReport savedByName(Kind kind, String reportName) {
		for (CustomReport report : saved(kind)) {
			if (report.getReportName() != null && report.getReportName().equals(reportName)) {
				return report;
			}
		}
		return null;
	}

	private static String[] names(List<CustomReport> reports) {
		String[] names = new String[reports.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = reports.get(i).getReportName();
		}
		return names;
	}

	private static List<CustomReport> ofTypes(List<CustomReport> reports, Collection<String> dataTypes) {
		List<CustomReport> result = new ArrayList<>();
		for (CustomReport report : reports) {
			String mainType = ReportRunner.mainType(report);
			for (String dataType : dataTypes) {
				if (mainType != null && mainType.equalsIgnoreCase(dataType)) {
					result.add(report);
					break;
				}
			}
		}
		return result;
	}

	private void delete(Kind kind, String reportName) throws ServerException {
		Store store = store();
		synchronized (store) {
			for (CustomReport report : store.reports.values()) {
				if (kind(report) == kind && reportName != null && reportName.equals(report.getReportName())) {
					store.reports.remove(report.getCustomReportId());
					return;
				}
			}
		}
		throw new ServerException("No " + kind.name().toLowerCase() + " report named " + reportName);
	}

	@Override
	public String[] getReportNameList(User user) throws ServerException, RemoteException {
		return names(saved(Kind.CUSTOM));
	}

	@Override
	public List<CustomReport> getReportList(User user) throws ServerException, RemoteException {
		return saved(Kind.CUSTOM);
	}

	/**
	 * A copy of the saved custom report with that name, or null.
	 */
	@Override
	public CustomReport getCustomReport(User user, String reportName) throws ServerException, RemoteException {
		return savedByName(Kind.CUSTOM, reportName);
	}

	@Override
	public CustomReport getCustomReport(long customReportId, User user) throws ServerException, RemoteException {
		Store store = store();
		synchronized (store) {
			CustomReport report = store.reports.get(customReportId);
			return report == null ? null : report.copy();
		}
	}

	@Override
	public boolean reportExists(User user, String reportName) throws ServerException, RemoteException {
		return savedByName(Kind.CUSTOM, reportName) != null;
	}

	/**
	 * Saved custom reports whose main data type is one of the given types.
	 */
	@Override
	public List<CustomReport> getReportFilterListByType(Collection<String> dataTypes, User user) throws RemoteException, ServerException {
		return ofTypes(saved(Kind.CUSTOM), dataTypes);
	}

	@Override
	public List<CustomReport> getCustomReportListByType(String dataTypeName, User user) throws ServerException, RemoteException {
		List<String> types = new ArrayList<>();
		types.add(dataTypeName);
		return ofTypes(saved(Kind.CUSTOM), types);
	}

	/**
	 * Keeps a copy of the report under its name (replacing a saved report of the same name and
	 * kind, whose id it takes) and hands back that copy. Results are not kept.
	 */
	@Override
	public CustomReport saveCustomReport(User user, CustomReport customReport) throws ServerException, RemoteException {
		if (customReport.getReportName() == null || customReport.getReportName().trim().isEmpty()) {
			throw new ServerException("A report needs a name to be saved.");
		}
		Store store = store();
		synchronized (store) {
			CustomReport copy = customReport.copy();
			copy.setResultList(new ArrayList<>());
			Long id = null;
			for (CustomReport report : store.reports.values()) {
				if (kind(report) == kind(copy) && copy.getReportName().equals(report.getReportName())) {
					id = report.getCustomReportId();
				}
			}
			copy.setCustomReportId(id != null ? id : store.nextId++);
			for (ReportTerm term : copy.getTermList()) {
				term.setCustomReportId(copy.getCustomReportId());
				term.setReportName(copy.getReportName());
			}
			store.reports.put(copy.getCustomReportId(), copy);
			return copy.copy();
		}
	}

	@Override
	public void deleteCustomReport(User user, String reportName) throws ServerException, RemoteException {
		delete(Kind.CUSTOM, reportName);
	}

	@Override
	public void deleteCustomReport(long customReportId, User user) throws ServerException, RemoteException {
		Store store = store();
		synchronized (store) {
			if (store.reports.remove(customReportId) == null) {
				throw new ServerException("No report with id " + customReportId);
			}
		}
	}

	@Override
	public String[] getSystemReportNameList(User user) throws ServerException, RemoteException {
		return names(saved(Kind.SYSTEM));
	}

	@Override
	public List<CustomReport> getSystemReportList(User user) throws ServerException, RemoteException {
		return saved(Kind.SYSTEM);
	}

	@Override
	public CustomReport getSystemReport(String reportName, User user) throws ServerException, RemoteException {
		return savedByName(Kind.SYSTEM, reportName);
	}

	@Override
	public List<CustomReport> getSystemReportListByType(String dataTypeName, User user) throws ServerException, RemoteException {
		List<String> types = new ArrayList<>();
		types.add(dataTypeName);
		return ofTypes(saved(Kind.SYSTEM), types);
	}

	@Override
	public void deleteSystemReport(String reportName, User user) throws ServerException, RemoteException {
		delete(Kind.SYSTEM, reportName);
	}

	@Override
	public String[] getTemporaryReportNameList(User user) throws ServerException, RemoteException {
		return names(saved(Kind.TEMPORARY));
	}

	@Override
	public List<CustomReport> getTemporaryReportList(User user) throws ServerException, RemoteException {
		return saved(Kind.TEMPORARY);
	}

	/**
	 * Runs the report and hands it back with its result rows set.
	 */
	@Override
	public CustomReport runCustomReport(User user, CustomReport customReport) throws ServerException, RemoteException {
		ReportRunner.Result result = new ReportRunner(server, user, customReport).run();
		customReport.setResultList(result.values);
		return customReport;
	}

	@Override
	public CustomReport runCustomReport(CustomReport customReport, User user) throws ServerException, RemoteException {
		return runCustomReport(user, customReport);
	}

	/**
	 * The distinct records of the report's main data type in the matching rows, in row order.
	 */
	@Override
	public List<DataRecord> runReport(User user, CustomReport customReport) throws ServerException, RemoteException {
		return new ReportRunner(server, user, customReport).run().mainRecords;
	}

	@Override
	public List<DataRecord> runCustomReportForRecords(CustomReport customReport, User user) throws ServerException, RemoteException {
		return runReport(user, customReport);
	}

	/**
	 * All matching records; the page size only says how many the host reads at a time, and the
	 * stand-in reads them in one go.
	 */
	@Override
	public List<DataRecord> runPagedCustomReportForRecords(CustomReport customReport, int pageSize, User user)
			throws ServerException, RemoteException {
		if (pageSize <= 0) {
			throw new ServerException("The page size must be positive, not " + pageSize);
		}
		return runReport(user, customReport);
	}

	/**
	 * Number of result rows the report gives.
	 */
	@Override
	public Long getCustomReportCount(User user, CustomReport customReport) throws ServerException, RemoteException {
		return (long) new ReportRunner(server, user, customReport).run().values.size();
	}

	@Override
	public Long getCustomReportCount(CustomReport customReport, User user) throws ServerException, RemoteException {
		return getCustomReportCount(user, customReport);
	}

	/**
	 * Adds a column for every field of the data type that the report does not show yet, in the
	 * order of the type's field definitions.
	 */
	@Override
	public CustomReport addAllDataFields(String dataTypeName, CustomReport customReport) throws ServerException, RemoteException {
		return addAllDataFields(dataTypeName, customReport, user);
	}

	@Override
	public CustomReport addAllDataFields(String dataTypeName, CustomReport customReport, User user) throws ServerException, RemoteException {
		List<String> fieldNames;
		try {
			fieldNames = new ArrayList<>(server.getDataFieldDefManager(user).getDataFieldDefinitions(dataTypeName)
					.getDataFieldNameList());
		} catch (Exception e) {
			throw ReportRunner.wrap(e, "Could not read the fields of " + dataTypeName);
		}
		for (String fieldName : fieldNames) {
			customReport.addColumn(dataTypeName, fieldName);
		}
		return customReport;
	}

	@Override
	public CustomReport addAllDataFields(String dataTypeDisplay, String dataTypeName, CustomReport customReport, User user)
			throws ServerException, RemoteException {
		return addAllDataFields(dataTypeName, customReport, user);
	}

	/**
	 * The same as addAllDataFields: the stand-in's data types have no extension types.
	 */
	@Override
	public CustomReport addAllDataFieldsWithExtensions(String dataTypeName, CustomReport customReport, User user)
			throws ServerException, RemoteException {
		return addAllDataFields(dataTypeName, customReport, user);
	}

	@Override
	public CustomReport addAllDataFieldsWithExtensions(String dataTypeDisplay, String dataTypeName, CustomReport customReport,
			User user) throws ServerException, RemoteException {
		return addAllDataFields(dataTypeName, customReport, user);
	}

	@Override
	public CustomReport addLayoutFields(String dataTypeName, CustomReport customReport, boolean addExtensions, User user)
			throws ServerException, RemoteException {
		throw new UnsupportedOperationException("Not supported by the host stand-in: CustomReportManager.addLayoutFields");
	}

	@Override
	public CustomReport addLayoutFields(String dataTypeName, String layoutName, CustomReport customReport, boolean addExtensions,
			User user) throws ServerException, RemoteException {
		throw new UnsupportedOperationException("Not supported by the host stand-in: CustomReportManager.addLayoutFields");
	}

	@Override
	public CustomReport addLayoutFields(String dataTypeName, String dataTypeLayoutName, CustomReport customReport,
			boolean includeExtensions, boolean keyFieldsFirst, User user) throws ServerException, RemoteException {
		throw new UnsupportedOperationException("Not supported by the host stand-in: CustomReportManager.addLayoutFields");
	}

	@Override
	public CustomReport createRunnableQueryByExampleReport(CustomReport customReport, String dataTypeDisplay, User user)
			throws ServerException, RemoteException {
		throw new UnsupportedOperationException(
				"Not supported by the host stand-in: CustomReportManager.createRunnableQueryByExampleReport");
	}
}
