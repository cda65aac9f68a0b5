/*
 * Marks a record-map pair for removal when its ExemplarSampleStatus starts with "Failed - " or
 * equals "Rejected"; a pair with no status is kept.
 */
package com.renlavex.sapioutils.shared.utilities.filter.impl;

import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.filter.Filter;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;

public class FailedRecMapPairFilter extends Filter<RecMapPair> {

	@Override
	public boolean shouldRemove(RecMapPair recMapPair) throws FilterException {
		String status = (String) recMapPair.get("ExemplarSampleStatus");
		return (status != null) && (status.startsWith("Failed - ") || "Rejected".equals(status));
	}
}
