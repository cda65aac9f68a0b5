/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A custom report: its terms (a tree of {@link ReportTerm}s; several top terms are joined with
 * AND), its columns, an optional related-record restriction (restriction 1: only children of
 * the related record, 2: only its parents) and, once run by the custom report manager, its
 * result rows (one value per column).
 */
public class CustomReport implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int RESTRICTION_NONE = 0;
	public static final int RESTRICTION_CHILDREN = 1;
	public static final int RESTRICTION_PARENTS = 2;

	private long customReportId;
	private String reportName;
	private boolean systemReport;
	private boolean temporary;
	private List<ReportTerm> termList = new ArrayList<>();
	private final List<ReportColumn> columnList = new ArrayList<>();
	private long nextTermId = 1;
	private Long relatedRecordId;
	private int queryRestriction = RESTRICTION_NONE;
	private boolean caseSensitive;
	private List<Object[]> resultList = new ArrayList<>();

	public CustomReport() {
	}

	public CustomReport(String reportName) {
		this.reportName = reportName;
	}

	/**
	 * A deep copy: terms (with their links), columns and results.
	 */
	public CustomReport copy() {
		CustomReport copy = new CustomReport(reportName);
		copy.customReportId = customReportId;
		copy.systemReport = systemReport;
		copy.temporary = temporary;
		copy.nextTermId = nextTermId;
		copy.relatedRecordId = relatedRecordId;
		copy.queryRestriction = queryRestriction;
		copy.caseSensitive = caseSensitive;
		Map<ReportTerm, ReportTerm> copies = new IdentityHashMap<>();
		for (ReportTerm term : termList) {
			copies.put(term, copyTerm(term));
		}
		for (ReportTerm term : termList) {
			ReportTerm termCopy = copies.get(term);
			termCopy.setLeftChild(mapped(copies, term.getLeftChild()));
			termCopy.setRightChild(mapped(copies, term.getRightChild()));
			ReportTerm parent = mapped(copies, term.getParentTerm());
			if (parent != null) {
				termCopy.setParentTerm(parent);
			}
			copy.termList.add(termCopy);
		}
		for (ReportColumn column : columnList) {
			copy.columnList.add(column.copy());
		}
		for (Object[] row : resultList) {
			copy.resultList.add(row.clone());
		}
		return copy;
	}

	private static ReportTerm copyTerm(ReportTerm term) {
		ReportTerm copy = new ReportTerm(term.getTermId(), term.getDataTypeName());
		copy.setCustomReportId(term.getCustomReportId());
		copy.setReportName(term.getReportName());
		copy.setTermType(term.getTermType());
		copy.setDataFieldName(term.getDataFieldName());
		copy.setOperator(term.getOperator());
		copy.setValue(term.getValue());
		copy.setParentTermId(term.getParentTermId());
		return copy;
	}

	private static ReportTerm mapped(Map<ReportTerm, ReportTerm> copies, ReportTerm term) {
		if (term == null) {
			return null;
		}
		ReportTerm copy = copies.get(term);
		// A linked term missing from the term list is copied on its own.
		return copy != null ? copy : copyTerm(term);
	}

	public long getCustomReportId() {
		return customReportId;
	}

	public void setCustomReportId(long customReportId) {
		this.customReportId = customReportId;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public boolean isSystemReport() {
		return systemReport;
	}

	public void setSystemReport(boolean systemReport) {
		this.systemReport = systemReport;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	/**
	 * Adds a leaf term comparing dataTypeName.dataFieldName with the value by the operator code
	 * (0 &gt;, 1 &lt;, 2 =) and hands it back.
	 */
	public ReportTerm addTerm(String dataTypeName, String dataFieldName, int operator, String value) {
		ReportTerm term = newTerm(dataTypeName);
		term.setTermType(ReportTerm.TERM_TYPE_FIELD);
		term.setDataFieldName(dataFieldName);
		term.setOperator(operator);
		term.setValue(value);
		termList.add(term);
		return term;
	}

	/**
	 * Joins two terms with operator 4 (AND) or 5 (OR) under a new logical term and hands it back.
	 */
	public ReportTerm combineTerms(ReportTerm left, int operator, ReportTerm right) {
		if (operator != ReportTerm.AND && operator != ReportTerm.OR) {
			throw new IllegalArgumentException("Terms are combined with 4 (AND) or 5 (OR), not " + operator);
		}
		ReportTerm term = newTerm(null);
		term.setTermType(ReportTerm.TERM_TYPE_LOGICAL);
		term.setOperator(operator);
		term.setLeftChild(left);
		term.setRightChild(right);
		left.setParentTerm(term);
		right.setParentTerm(term);
		termList.add(term);
		return term;
	}

	private ReportTerm newTerm(String dataTypeName) {
		ReportTerm term = new ReportTerm(nextTermId++, dataTypeName);
		term.setCustomReportId(customReportId);
		term.setReportName(reportName);
		return term;
	}

	/**
	 * The report's terms (a new list each call).
	 */
	public List<ReportTerm> getTermList() {
		return new ArrayList<>(termList);
	}

	/**
	 * Replaces all terms; the next term id moves past the highest id given.
	 */
	public void setTermList(List<ReportTerm> termList) {
		this.termList = new ArrayList<>(termList);
		for (ReportTerm term : termList) {
			nextTermId = Math.max(nextTermId, term.getTermId() + 1);
		}
	}

	/**
	 * The top term: the last term without a parent, or null when there are no terms.
	 */
	public ReportTerm getRootTerm() {
		List<ReportTerm> roots = getRootTerms();
		return roots.isEmpty() ? null : roots.get(roots.size() - 1);
	}

	/**
	 * Every term without a parent, in term order; a report matches what all of them match.
	 */
	public List<ReportTerm> getRootTerms() {
		List<ReportTerm> roots = new ArrayList<>();
		for (ReportTerm term : termList) {
			if (term.getParentTerm() == null) {
				roots.add(term);
			}
		}
		return roots;
	}

	/**
	 * The id the next new term will get.
	 */
	public Long getNextTermId() {
		return nextTermId;
	}

	/**
	 * Adds a column for dataTypeName.dataFieldName (or hands back the one already there).
	 */
	public ReportColumn addColumn(String dataTypeName, String dataFieldName) {
		ReportColumn column = getColumn(dataTypeName, dataFieldName);
		if (column == null) {
			column = new ReportColumn(dataTypeName, dataFieldName, columnList.size() + 1);
			columnList.add(column);
		}
		return column;
	}

	public void addColumns(String dataTypeName, String... dataFieldNames) {
		for (String dataFieldName : dataFieldNames) {
			addColumn(dataTypeName, dataFieldName);
		}
	}

	/**
	 * The column for dataTypeName.dataFieldName (names compared ignoring case), or null.
	 */
	public ReportColumn getColumn(String dataTypeName, String dataFieldName) {
		for (ReportColumn column : columnList) {
			if (column.getDataTypeName().equalsIgnoreCase(dataTypeName)
					&& column.getDataFieldName().equalsIgnoreCase(dataFieldName)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * The columns in column order (a new list each call).
	 */
	public List<ReportColumn> getColumnList() {
		return new ArrayList<>(columnList);
	}

	public Long getRelatedRecordId() {
		return relatedRecordId;
	}

	public void setRelatedRecordId(Long relatedRecordId) {
		this.relatedRecordId = relatedRecordId;
	}

	public int getQueryRestriction() {
		return queryRestriction;
	}

	/**
	 * 0: none, 1: only children of the related record, 2: only its parents.
	 */
	public void setQueryRestriction(int queryRestriction) {
		this.queryRestriction = queryRestriction;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/**
	 * Whether text comparisons respect case (they ignore it by default).
	 */
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	/**
	 * Number of result rows of the last run (0 before a run).
	 */
	public int getRowCount() {
		return resultList.size();
	}

	/**
	 * One result row: the values in column order.
	 */
	public Object[] getRow(int rowIndex) {
		return resultList.get(rowIndex);
	}

	/**
	 * The value at a row and a 0-based column index.
	 */
	public Object getResult(int rowIndex, int columnIndex) {
		return resultList.get(rowIndex)[columnIndex];
	}

	void setResultList(List<Object[]> resultList) {
		this.resultList = new ArrayList<>(resultList);
	}

	@Override
	public String toString() {
		return (reportName == null ? "CustomReport" : reportName) + " " + getRootTerms() + " columns " + Arrays.toString(columnList.toArray());
	}
}
