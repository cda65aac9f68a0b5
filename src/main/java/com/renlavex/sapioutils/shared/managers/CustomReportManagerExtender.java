/*
 * Wraps another CustomReportManager and forwards each of its methods to it unchanged, and adds
 * three helpers of its own. changeCustomReport rewrites a report's query so that it matches
 * exactly the given records. To do this, arrangeNodes and the two createNode overloads build a
 * tree of Node objects with one leaf per record id. A breadth-first walk then turns that tree into
 * ReportTerm objects, with inner terms joining their two children by OR. escapeSingleQuotes and
 * getListOfFieldsFromReportResult are static and touch no manager state, while every delegating
 * method relies only on the manager given to the constructor.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.ReportColumn;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class CustomReportManagerExtender implements CustomReportManager
{

	/**
	 * Receives every delegated call; it is assigned once in the constructor and never checked, so
	 * a null manager only shows up as a NullPointerException on the first delegated call.
	 */
	CustomReportManager manager;

	/**
	 * Wraps the given manager, delegating all manager calls to it.
	 *
	 * @param manager
	 *            CustomReportManager to extend.
	 * @deprecated
	 */
	@Deprecated
	public CustomReportManagerExtender(final CustomReportManager manager)
	{
		this.manager = manager;
	}

	/**
	 *
	 * <p>
	 * Change the custom report to use a different set of {@link DataRecord}s.
	 * </p>
	 * <p>
	 * Example:<br>
	 * <code>
	 * CustomReportManager crm;<br>
	 * CustomReport cr;<br>
	 * User user;<br>
	 * cr = crm.getCustomReport(user, "Your report name");<br>
	 * List&lt;DataRecord&gt; drs = cr.runReport(user);<br>
	 * cr = changeCustomReport(cr, drs);<br>
	 * </code>
	 * </p>
	 * <p>
	 * Note: This method will overwrite the original query of the given custom report.
	 * </p>
	 *
	 * @param report
	 *            Your custom report
	 * @param records
	 *            List of {@link DataRecord}s
	 * @return the given custom report, now querying for the given records
	 * @throws RemoteException
	 *             If a remote call fails.
	 * @throws ServerException
	 *             Unknown exception happened
	 * @deprecated
	 */
	@Deprecated
	public CustomReport changeCustomReport(final CustomReport report, final List<DataRecord> records)
		throws RemoteException, ServerException
	{
		// Get the current first term (we will overwrite this later)
		ReportTerm initialTerm = report.getRootTerm();
		// The existing root term is reused as the top of the new tree, so it is detached from any
		// parent before the walk overwrites its contents.
		initialTerm.setParentTermId(0L);
		initialTerm.setParentTerm(null);
		final Queue<ReportTerm> termQueue = new LinkedList<ReportTerm>();
		termQueue.add(initialTerm);

		// Get the required information from the records
		final List<Long> recordIds = DataRecordUtilManager.getRecordIds(records);
		// The first record's data type is used for every term, so all records are expected to
		// share one type; an empty list cannot reach arrangeNodes, since get(0) throws
		// IndexOutOfBoundsException here.
		final String dataTypeName = records.get(0).getDataTypeName();
		// New terms are numbered from here, and each OR node takes two ids, left child first, so n
		// records use 2(n-1) ids. For example, with next id 10 and records [a, b, c], the terms
		// for OR(c,b), a, c and b get 10, 11, 12 and 13.
		Long nextTermId = report.getNextTermId();

		// Arrange all records in a query "binary tree"
		final Node root = this.arrangeNodes(0, recordIds);
		final Queue<Node> nodeQueue = new LinkedList<Node>();
		nodeQueue.add(root);

		// Process tree
		final List<ReportTerm> termList = new LinkedList<ReportTerm>();
		Node n;
		ReportTerm term;

		// Both queues are filled in the same order, left then right, so each polled node is always
		// paired with the term that was created for it.
		while (!nodeQueue.isEmpty())
		{
			n = nodeQueue.poll();

			// Because we're adding to the top of the list, we need to generate the terms in reverse order
			// This is accomplished by generating the ID for the left node first
			term = termQueue.poll();
			// Prepending gives reverse breadth-first order, so the root term ends up last. For [a,
			// b, c] the walk visits root, OR(c,b), a, c, b, and termList ends as [b, c, a,
			// OR(c,b), root].
			termList.add(0, term);
			if (!n.isValue)
			{
				// These two adds must match the order of the termQueue adds below; swapping either
				// pair would attach record ids to the wrong terms.
				nodeQueue.add(n.left);
				nodeQueue.add(n.right);
				ReportTerm newLeft = new ReportTerm(nextTermId++, dataTypeName);

				// Children inherit the report id and name from the term they hang under, which
				// ties them to the same report as the root.
				newLeft.setCustomReportId(term.getCustomReportId());
				newLeft.setReportName(term.getReportName());
				newLeft.setParentTerm(term);

				ReportTerm newRight = new ReportTerm(nextTermId++, dataTypeName);

				newRight.setCustomReportId(term.getCustomReportId());
				newRight.setReportName(term.getReportName());
				newRight.setParentTerm(term);

				termQueue.add(newLeft);
				termQueue.add(newRight);
				// Logical term joining both children with an OR
				term.setValue(null);
				term.setTermType(1);
				term.setOperator(5);
				term.setDataFieldName(null);
				term.setDataTypeName(null);
				// Linking the children here, and setting their parent above, makes the tree
				// navigable both ways once it is stored in the report.
				term.setLeftChild(newLeft);
				term.setRightChild(newRight);
			}
			else
			{
				// Leaf term: RecordId equals the record's id
				term.setOperator(2);
				term.setTermType(0);
				term.setDataFieldName("RecordId");
				term.setDataTypeName(dataTypeName);
				// A reused root may have carried children from the old query, so a leaf clears
				// them explicitly.
				term.setLeftChild(null);
				term.setRightChild(null);
				// The record id is stored as its decimal string, e.g. 42L becomes "42".
				term.setValue(Long.toString(n.recordId));
			}
		}

		// The report's old term list is replaced entirely; terms from the previous query that were
		// not reused are no longer part of it.
		report.setTermList(termList);
		return report;
	}

	/**
	 * Escapes single quotes in text for queries by doubling them.
	 *
	 * @param originalString
	 *            The queried string
	 * @return The new queried string
	 * @deprecated
	 */
	@Deprecated
	public static String escapeSingleQuotes(final String originalString)
	{
		// Null, empty or whitespace-only input is returned as is, since it holds no quotes to
		// double.
		if (StringUtils.isBlank(originalString))
		{
			return originalString;
		}

		// Each quote is doubled, so O'Neil becomes O''Neil.
		return originalString.replace("'", "''");
	}

	@Deprecated
	private Node arrangeNodes(final int pos, final List<Long> records)
	{
		// Builds the tree from the end of the list backward. The last id becomes the deepest leaf,
		// and each earlier id becomes the right leaf of a new OR node whose left child is the tree
		// for the ids after it. For [a, b, c] the result is OR(OR(c, b), a), and a single id gives
		// a bare leaf. The recursion goes one level deeper per id.
		if (pos == records.size() - 1)
		{
			return this.createNode(records.get(pos));
		}
		return this.createNode(this.arrangeNodes(pos + 1, records), records.get(pos));
	}

	@Deprecated
	private Node createNode(final Node sub, final Long record)
	{
		Node n = new Node();
		// Inner node: left holds the subtree for later ids, right holds the leaf for this id.
		n.isValue = false;
		n.left = sub;
		n.right = this.createNode(record);
		return n;
	}

	@Deprecated
	private Node createNode(final Long record)
	{
		Node n = new Node();
		n.isValue = true;
		n.recordId = record;
		return n;
	}

	@Deprecated
	private class Node
	{
		/**
		 * When true, the node is a leaf carrying recordId; when false, it is an OR node using left
		 * and right.
		 */
		boolean isValue;
		Long recordId;
		Node left;
		Node right;
	}

	@Override
	@Deprecated
	public String[] getReportNameList(User user)
		throws ServerException, RemoteException
	{
		return manager.getReportNameList(user);
	}

	@Override
	@Deprecated
	public CustomReport getCustomReport(User user, String reportName)
		throws ServerException, RemoteException
	{
		return manager.getCustomReport(user, reportName);
	}

	@Override
	@Deprecated
	public boolean reportExists(User user, String reportName)
		throws ServerException, RemoteException
	{
		return manager.reportExists(user, reportName);
	}

	@Override
	public List<CustomReport> getReportFilterListByType(Collection<String> dataTypes, User user) throws RemoteException, ServerException
	{
		return manager.getReportFilterListByType(dataTypes, user);
	}

	@Override
	@Deprecated
	public CustomReport saveCustomReport(User user, CustomReport customReport)
		throws ServerException, RemoteException
	{
		return manager.saveCustomReport(user, customReport);
	}

	@Override
	@Deprecated
	public void deleteCustomReport(User user, String reportName)
		throws ServerException, RemoteException
	{
		manager.deleteCustomReport(user, reportName);
	}

	@Override
	@Deprecated
	public CustomReport runCustomReport(User user, CustomReport customReport)
		throws ServerException, RemoteException
	{
		return manager.runCustomReport(user, customReport);
	}

	@Override
	@Deprecated
	public List<DataRecord> runReport(User user, CustomReport customReport)
		throws ServerException, RemoteException
	{
		return manager.runReport(user, customReport);
	}

	@Override
	@Deprecated
	public List<CustomReport> getReportList(User user)
		throws ServerException, RemoteException
	{
		return manager.getReportList(user);
	}

	@Override
	@Deprecated
	public String[] getSystemReportNameList(User user)
		throws ServerException, RemoteException
	{
		return manager.getSystemReportNameList(user);
	}

	@Override
	@Deprecated
	public List<CustomReport> getSystemReportList(User user)
		throws ServerException, RemoteException
	{
		return manager.getSystemReportList(user);
	}

	@Override
	@Deprecated
	public CustomReport addAllDataFields(String dataTypeName, CustomReport customReport)
		throws ServerException, RemoteException
	{
		return manager.addAllDataFields(dataTypeName, customReport);
	}

	/**
	 * Get a list of maps (field names to field values) from a report result.
	 *
	 * @param resultReport
	 *            A CustomReport object that has been run
	 * @return The list of maps from the resultReport
	 */
	@Deprecated
	public static List<Map<String, Object>> getListOfFieldsFromReportResult(final CustomReport resultReport)
	{
		final List<Map<String, Object>> relationFieldMapList = new ArrayList<Map<String, Object>>();
		final List<ReportColumn> reportColumnList = resultReport.getColumnList();
		// Each row yields one map from data field name to cell value, in row order; a report with
		// no rows gives an empty list.
		for (int i = 0; i < resultReport.getRowCount(); ++i)
		{
			final Object[] row = resultReport.getRow(i);
			final Map<String, Object> relationFieldMap = new HashMap<>();
			// Column numbers are assumed to start at 1 unless some column is numbered below 1, in
			// which case that number becomes the base (the last such column wins). Columns 1, 2, 3
			// map to array indexes 0, 1, 2, and columns 0, 1, 2 also map to 0, 1, 2.
			int offset = 1;
			for (final ReportColumn column : reportColumnList)
			{
				if (column.getColumnNumber() < 1)
				{
					offset = column.getColumnNumber();
				}
			}
			for (final ReportColumn column : reportColumnList)
			{
				Object result = row[column.getColumnNumber() - offset];
				// Empty strings are stored as null, so callers see one value for "no data" whether
				// the cell was null or blank.
				if (result instanceof String && StringUtils.isEmpty((String) result))
				{
					result = null;
				}
				// If two columns share a data field name, the later column's value replaces the
				// earlier one in the map.
				relationFieldMap.put(column.getDataFieldName(), result);
			}
			relationFieldMapList.add(relationFieldMap);
		}
		return relationFieldMapList;
	}

	@Override
	@Deprecated
	public Long getCustomReportCount(User user, CustomReport customReport)
		throws ServerException, RemoteException
	{
		return manager.getCustomReportCount(user, customReport);
	}

	@Override
	@Deprecated
	public String[] getTemporaryReportNameList(User user)
		throws ServerException, RemoteException
	{
		return manager.getTemporaryReportNameList(user);
	}

	@Override
	@Deprecated
	public List<CustomReport> getTemporaryReportList(User user)
		throws ServerException, RemoteException
	{
		return manager.getTemporaryReportList(user);
	}

	@Override
	@Deprecated
	public void deleteCustomReport(long customReportId, User user)
		throws ServerException, RemoteException
	{
		manager.deleteCustomReport(customReportId, user);
	}

	@Override
	@Deprecated
	public void deleteSystemReport(String reportName, User user)
		throws ServerException, RemoteException
	{
		manager.deleteSystemReport(reportName, user);
	}

	@Override
	@Deprecated
	public CustomReport getCustomReport(long customReportId, User user)
		throws ServerException, RemoteException
	{
		return manager.getCustomReport(customReportId, user);
	}

	@Override
	@Deprecated
	public Long getCustomReportCount(CustomReport customReport, User user)
		throws ServerException, RemoteException
	{
		return manager.getCustomReportCount(customReport, user);
	}

	@Override
	@Deprecated
	public List<CustomReport> getCustomReportListByType(String dataTypeName, User user)
		throws ServerException, RemoteException
	{
		return manager.getCustomReportListByType(dataTypeName, user);
	}

	@Override
	public List<CustomReport> getSystemReportListByType(String dataTypeName, User user) throws ServerException, RemoteException
	{
		return manager.getSystemReportListByType(dataTypeName, user);
	}

	@Override
	@Deprecated
	public CustomReport getSystemReport(String reportName, User user)
		throws ServerException, RemoteException
	{
		return manager.getSystemReport(reportName, user);
	}

	@Deprecated
	public List<CustomReport> getTemporaryReportList(String reportName, User user)
		throws ServerException, RemoteException
	{
		return manager.getTemporaryReportList(user);
	}

	@Override
	@Deprecated
	public CustomReport runCustomReport(CustomReport customReport, User user)
		throws ServerException, RemoteException
	{
		return manager.runCustomReport(customReport, user);
	}

	@Override
	@Deprecated
	public List<DataRecord> runCustomReportForRecords(CustomReport customReport, User user)
		throws ServerException, RemoteException
	{
		return manager.runCustomReportForRecords(customReport, user);
	}

	@Override
	@Deprecated
	public CustomReport addAllDataFieldsWithExtensions(String dataTypeName, CustomReport customReport, User user)
		throws ServerException, RemoteException
	{
		return manager.addAllDataFieldsWithExtensions(dataTypeName, customReport, user);
	}

	@Override
	public CustomReport addAllDataFields(String dataTypeName, CustomReport customReport, User user) throws ServerException, RemoteException
	{
		return manager.addAllDataFields(dataTypeName, customReport, user);
	}

	@Override
	public CustomReport addAllDataFields(String dataTypeDisplay, String dataTypeName, CustomReport customReport, User user)
		throws ServerException, RemoteException
	{
		return manager.addAllDataFields(dataTypeDisplay, dataTypeName, customReport, user);
	}

	@Override
	public CustomReport addAllDataFieldsWithExtensions(String dataTypeDisplay, String dataTypeName, CustomReport customReport, User user)
		throws ServerException, RemoteException
	{
		return manager.addAllDataFieldsWithExtensions(dataTypeDisplay, dataTypeName, customReport, user);
	}

	@Override
	public CustomReport addLayoutFields(String dataTypeName, CustomReport customReport, boolean addExtensions, User user)
		throws ServerException, RemoteException
	{
		return manager.addLayoutFields(dataTypeName, customReport, addExtensions, user);
	}

	@Override
	public CustomReport addLayoutFields(String dataTypeName, String layoutName, CustomReport customReport, boolean addExtensions, User user)
		throws ServerException, RemoteException
	{
		return manager.addLayoutFields(dataTypeName, layoutName, customReport, addExtensions, user);
	}

	@Override
	public CustomReport createRunnableQueryByExampleReport(final CustomReport customReport, final String dataTypeDisplay, final User user)
		throws ServerException, RemoteException
	{
		return manager.createRunnableQueryByExampleReport(customReport, dataTypeDisplay, user);
	}
	
	@Override
	public CustomReport addLayoutFields(String dataTypeName, String dataTypeLayoutName, CustomReport customReport, boolean includeExtensions, boolean keyFieldsFirst, User user)
		throws ServerException, RemoteException
	{
		return manager.addLayoutFields(dataTypeName, dataTypeLayoutName, customReport, includeExtensions, keyFieldsFirst, user);
	}

	@Override
	public List<DataRecord> runPagedCustomReportForRecords(CustomReport customReport, int pageSize, User user) throws ServerException, RemoteException
	{
		return manager.runPagedCustomReportForRecords(customReport, pageSize, user);
	}
	
}
