/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.report;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

/**
 * The host's custom reports: saved (custom, system and temporary) reports, and running a report
 * over the server's records.
 */
public interface CustomReportManager {

	String[] getReportNameList(User user) throws ServerException, RemoteException;

	CustomReport getCustomReport(User user, String reportName) throws ServerException, RemoteException;

	boolean reportExists(User user, String reportName) throws ServerException, RemoteException;

	List<CustomReport> getReportFilterListByType(Collection<String> dataTypes, User user) throws RemoteException, ServerException;

	CustomReport saveCustomReport(User user, CustomReport customReport) throws ServerException, RemoteException;

	void deleteCustomReport(User user, String reportName) throws ServerException, RemoteException;

	CustomReport runCustomReport(User user, CustomReport customReport) throws ServerException, RemoteException;

	List<DataRecord> runReport(User user, CustomReport customReport) throws ServerException, RemoteException;

	List<CustomReport> getReportList(User user) throws ServerException, RemoteException;

	String[] getSystemReportNameList(User user) throws ServerException, RemoteException;

	List<CustomReport> getSystemReportList(User user) throws ServerException, RemoteException;

	CustomReport addAllDataFields(String dataTypeName, CustomReport customReport) throws ServerException, RemoteException;

	Long getCustomReportCount(User user, CustomReport customReport) throws ServerException, RemoteException;

	String[] getTemporaryReportNameList(User user) throws ServerException, RemoteException;

	List<CustomReport> getTemporaryReportList(User user) throws ServerException, RemoteException;

	void deleteCustomReport(long customReportId, User user) throws ServerException, RemoteException;

	void deleteSystemReport(String reportName, User user) throws ServerException, RemoteException;

	CustomReport getCustomReport(long customReportId, User user) throws ServerException, RemoteException;

	Long getCustomReportCount(CustomReport customReport, User user) throws ServerException, RemoteException;

	List<CustomReport> getCustomReportListByType(String dataTypeName, User user) throws ServerException, RemoteException;

	List<CustomReport> getSystemReportListByType(String dataTypeName, User user) throws ServerException, RemoteException;

	CustomReport getSystemReport(String reportName, User user) throws ServerException, RemoteException;

	CustomReport runCustomReport(CustomReport customReport, User user) throws ServerException, RemoteException;

	List<DataRecord> runCustomReportForRecords(CustomReport customReport, User user) throws ServerException, RemoteException;

	CustomReport addAllDataFieldsWithExtensions(String dataTypeName, CustomReport customReport, User user)
			throws ServerException, RemoteException;

	CustomReport addAllDataFields(String dataTypeName, CustomReport customReport, User user) throws ServerException, RemoteException;

	CustomReport addAllDataFields(String dataTypeDisplay, String dataTypeName, CustomReport customReport, User user)
			throws ServerException, RemoteException;

	CustomReport addAllDataFieldsWithExtensions(String dataTypeDisplay, String dataTypeName, CustomReport customReport, User user)
			throws ServerException, RemoteException;

	CustomReport addLayoutFields(String dataTypeName, CustomReport customReport, boolean addExtensions, User user)
			throws ServerException, RemoteException;

	CustomReport addLayoutFields(String dataTypeName, String layoutName, CustomReport customReport, boolean addExtensions, User user)
			throws ServerException, RemoteException;

	CustomReport createRunnableQueryByExampleReport(CustomReport customReport, String dataTypeDisplay, User user)
			throws ServerException, RemoteException;

	CustomReport addLayoutFields(String dataTypeName, String dataTypeLayoutName, CustomReport customReport,
			boolean includeExtensions, boolean keyFieldsFirst, User user) throws ServerException, RemoteException;

	List<DataRecord> runPagedCustomReportForRecords(CustomReport customReport, int pageSize, User user)
			throws ServerException, RemoteException;
}
