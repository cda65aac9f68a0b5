/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.report;

import java.io.Serializable;

/**
 * A term of a custom report. A leaf term (term type 0) compares a field of a data type with a
 * value; a logical term (term type 1) joins its left and right child.
 * <p>
 * Operator codes: {@link #GREATER_THAN} 0, {@link #LESS_THAN} 1, {@link #EQUAL_TO} 2 (the value
 * may be a list "{a,b,c}" and may hold % wildcards), {@link #AND} 4, {@link #OR} 5.
 */
public class ReportTerm implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int GREATER_THAN = 0;
	public static final int LESS_THAN = 1;
	public static final int EQUAL_TO = 2;
	public static final int AND = 4;
	public static final int OR = 5;

	public static final int TERM_TYPE_FIELD = 0;
	public static final int TERM_TYPE_LOGICAL = 1;

	private long termId;
	private long customReportId;
	private String reportName;
	private int termType;
	private String dataTypeName;
	private String dataFieldName;
	private int operator;
	private String value;
	private long parentTermId;
	private ReportTerm parentTerm;
	private ReportTerm leftChild;
	private ReportTerm rightChild;

	public ReportTerm(long termId, String dataTypeName) {
		this.termId = termId;
		this.dataTypeName = dataTypeName;
	}

	/**
	 * Escapes a value for use inside single quotes in a where clause by doubling each quote.
	 */
	public static String escapeValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public long getTermId() {
		return termId;
	}

	public void setTermId(long termId) {
		this.termId = termId;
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

	public int getTermType() {
		return termType;
	}

	public void setTermType(int termType) {
		this.termType = termType;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public String getDataFieldName() {
		return dataFieldName;
	}

	public void setDataFieldName(String dataFieldName) {
		this.dataFieldName = dataFieldName;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getParentTermId() {
		return parentTermId;
	}

	public void setParentTermId(long parentTermId) {
		this.parentTermId = parentTermId;
	}

	public ReportTerm getParentTerm() {
		return parentTerm;
	}

	/**
	 * Sets the parent term and its id (0 for none).
	 */
	public void setParentTerm(ReportTerm parentTerm) {
		this.parentTerm = parentTerm;
		this.parentTermId = parentTerm == null ? 0L : parentTerm.getTermId();
	}

	public ReportTerm getLeftChild() {
		return leftChild;
	}

	public void setLeftChild(ReportTerm leftChild) {
		this.leftChild = leftChild;
	}

	public ReportTerm getRightChild() {
		return rightChild;
	}

	public void setRightChild(ReportTerm rightChild) {
		this.rightChild = rightChild;
	}

	/**
	 * Whether this term joins two child terms rather than comparing a field.
	 */
	public boolean isLogical() {
		return termType == TERM_TYPE_LOGICAL || operator == AND || operator == OR;
	}

	@Override
	public String toString() {
		if (isLogical()) {
			return "(" + leftChild + (operator == AND ? " AND " : " OR ") + rightChild + ")";
		}
		String op = operator == GREATER_THAN ? " > " : operator == LESS_THAN ? " < " : operator == EQUAL_TO ? " = " : " ?" + operator + " ";
		return dataTypeName + "." + dataFieldName + op + "'" + value + "'";
	}
}
