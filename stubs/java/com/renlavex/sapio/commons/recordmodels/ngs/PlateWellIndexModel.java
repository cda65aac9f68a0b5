/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.recordmodels.ngs;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * Model of a PlateWellIndex record: an index (barcode) assigned to a plate well, a child of the PlateWell.
 */
public class PlateWellIndexModel extends RecordModel {

	public static final String DATA_TYPE_NAME = "PlateWellIndex";

	protected PlateWellIndexModel(DataRecord record, RecordModelManager manager) {
		super(record, manager);
	}
}
