/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.accessionservice;

import com.renlavex.accessionservice.operators.definitions.AccessionOperatorGlobal;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.util.List;

/**
 * Accession manager of one context: ids from the server's single global sequence.
 */
public class AccessionServiceBasicManager {

	/** Key of the global sequence. */
	public static final String GLOBAL_SEQUENCE_KEY = "Global";

	private final ExemplarContext exemplarContext;

	public AccessionServiceBasicManager(ExemplarContext exemplarContext) {
		this.exemplarContext = exemplarContext;
	}

	/**
	 * The next {@code numberOfIds} numbers of the global sequence (which starts at
	 * {@code startValue} when nothing was drawn yet), each as prefix + number zero-padded to at
	 * least {@code numberOfDigits} digits + suffix.
	 */
	public List<String> getGlobalAffixedIDsInBatch(int numberOfIds, String prefix, String suffix, int numberOfDigits,
			int startValue) throws Exception {
		AccessionOperatorGlobal operator = new AccessionOperatorGlobal(prefix, suffix, numberOfDigits, startValue);
		return AccessionSequences.next(exemplarContext, GLOBAL_SEQUENCE_KEY, startValue, numberOfIds, operator::format, null);
	}
}
