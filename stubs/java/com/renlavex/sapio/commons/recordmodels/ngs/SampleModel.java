/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.recordmodels.ngs;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * Model of a Sample record.
 */
public class SampleModel extends RecordModel {

	public static final String DATA_TYPE_NAME = "Sample";

	protected SampleModel(DataRecord record, RecordModelManager manager) {
		super(record, manager);
	}
}
