/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.accessionservice;

import com.renlavex.accessionservice.operators.definitions.AccessionOperatorGlobal;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.util.List;

/**
 * Issues ids from server-wide sequences (see {@link AccessionSequences}).
 */
public final class AccessionService {

	private AccessionService() {
	}

	/**
	 * The next {@code numberOfIds} ids of the descriptor's sequence, formatted by its operator.
	 */
	public static List<String> accessionInBatch(ExemplarContext exemplarContext, AccessionServiceDescriptor descriptor)
			throws Exception {
		AccessionOperatorGlobal operator = descriptor.getOperator();
		if (operator == null) {
			throw new IllegalArgumentException("The accession descriptor names no operator");
		}
		return AccessionSequences.next(exemplarContext, descriptor.getSequenceKey(), operator.getStartValue(),
				descriptor.getNumberOfIds(), operator::format, null);
	}
}
