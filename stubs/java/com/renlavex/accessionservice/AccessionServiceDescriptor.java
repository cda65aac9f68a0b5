/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.accessionservice;

import com.renlavex.accessionservice.operators.definitions.AccessionOperatorGlobal;

/**
 * One accession request: the sequence key, how many ids, and the operator that formats them.
 */
public class AccessionServiceDescriptor {

	private final String sequenceKey;
	private final int numberOfIds;
	private final String operatorClassName;
	private final AccessionOperatorGlobal operator;

	public AccessionServiceDescriptor(String sequenceKey, int numberOfIds, String operatorClassName,
			AccessionOperatorGlobal operator) {
		this.sequenceKey = sequenceKey;
		this.numberOfIds = numberOfIds;
		this.operatorClassName = operatorClassName;
		this.operator = operator;
	}

	public String getSequenceKey() {
		return sequenceKey;
	}

	public int getNumberOfIds() {
		return numberOfIds;
	}

	public String getOperatorClassName() {
		return operatorClassName;
	}

	public AccessionOperatorGlobal getOperator() {
		return operator;
	}
}
