/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.util;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Record model helpers.
 */
public final class RecordModelUtil {

	private RecordModelUtil() {
	}

	/**
	 * The records of the models, in iteration order.
	 */
	public static List<DataRecord> getDataRecordList(Collection<? extends RecordModel> models) {
		List<DataRecord> records = new ArrayList<>(models.size());
		for (RecordModel model : models) {
			records.add(model.getDataRecord());
		}
		return records;
	}
}
