/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.recordmodels.ngs;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * Model of a Plate record.
 */
public class PlateModel extends RecordModel {

	public static final String DATA_TYPE_NAME = "Plate";
	public static final String PLATE_ID_FIELD = "PlateId";
	public static final String PLATE_ROWS_FIELD = "PlateRows";
	public static final String PLATE_COLUMNS_FIELD = "PlateColumns";
	public static final String PLATE_WELL_CNT_FIELD = "PlateWellCnt";
	public static final String IS_HIGH_THROUGHPUT_FIELD = "IsHighThroughput";

	protected PlateModel(DataRecord record, RecordModelManager manager) {
		super(record, manager);
	}

	public String getPlateId() {
		return getStringField(PLATE_ID_FIELD);
	}

	public void setPlateId(String value) {
		setField(PLATE_ID_FIELD, value);
	}

	public Integer getPlateRows() {
		return getIntegerField(PLATE_ROWS_FIELD);
	}

	public void setPlateRows(Integer value) {
		setField(PLATE_ROWS_FIELD, value);
	}

	public Integer getPlateColumns() {
		return getIntegerField(PLATE_COLUMNS_FIELD);
	}

	public void setPlateColumns(Integer value) {
		setField(PLATE_COLUMNS_FIELD, value);
	}

	public Integer getPlateWellCnt() {
		return getIntegerField(PLATE_WELL_CNT_FIELD);
	}

	public void setPlateWellCnt(Integer value) {
		setField(PLATE_WELL_CNT_FIELD, value);
	}

	public void setIsHighThroughput(Boolean value) {
		setField(IS_HIGH_THROUGHPUT_FIELD, value);
	}
}
