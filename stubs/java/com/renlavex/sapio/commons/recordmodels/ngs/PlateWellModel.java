/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.recordmodels.ngs;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;

/**
 * Model of a PlateWell record: one well of a plate, with its sample id and position. Positions are read as text whatever number type was stored.
 */
public class PlateWellModel extends RecordModel {

	public static final String DATA_TYPE_NAME = "PlateWell";
	public static final String SAMPLE_ID_FIELD = "SampleId";
	public static final String PLATE_ID_FIELD = "PlateId";
	public static final String EXEMPLAR_SAMPLE_TYPE_FIELD = "ExemplarSampleType";
	public static final String PARENT_WELL_OR_SAMPLE_RECORD_ID_FIELD = "ParentWellOrSampleRecordId";
	public static final String SOURCE_SAMPLE_RECORD_ID_FIELD = "SourceSampleRecordId";
	public static final String ROW_POSITION_FIELD = "RowPosition";
	public static final String COL_POSITION_FIELD = "ColPosition";
	public static final String VOLUME_FIELD = "Volume";
	public static final String CONCENTRATION_FIELD = "Concentration";

	protected PlateWellModel(DataRecord record, RecordModelManager manager) {
		super(record, manager);
	}

	public String getSampleId() {
		return getStringField(SAMPLE_ID_FIELD);
	}

	public void setSampleId(String value) {
		setField(SAMPLE_ID_FIELD, value);
	}

	public void setPlateId(String value) {
		setField(PLATE_ID_FIELD, value);
	}

	public String getExemplarSampleType() {
		return getStringField(EXEMPLAR_SAMPLE_TYPE_FIELD);
	}

	public void setExemplarSampleType(String value) {
		setField(EXEMPLAR_SAMPLE_TYPE_FIELD, value);
	}

	public void setParentWellOrSampleRecordId(String value) {
		setField(PARENT_WELL_OR_SAMPLE_RECORD_ID_FIELD, value);
	}

	public Long getSourceSampleRecordId() {
		return getLongField(SOURCE_SAMPLE_RECORD_ID_FIELD);
	}

	public void setSourceSampleRecordId(Long value) {
		setField(SOURCE_SAMPLE_RECORD_ID_FIELD, value);
	}

	public String getRowPosition() {
		return getStringField(ROW_POSITION_FIELD);
	}

	public void setRowPosition(String value) {
		setField(ROW_POSITION_FIELD, value);
	}

	public String getColPosition() {
		return getStringField(COL_POSITION_FIELD);
	}

	public void setColPosition(String value) {
		setField(COL_POSITION_FIELD, value);
	}

	public Double getVolume() {
		return getDoubleField(VOLUME_FIELD);
	}

	public void setVolume(Double value) {
		setField(VOLUME_FIELD, value);
	}

	public void setConcentration(Double value) {
		setField(CONCENTRATION_FIELD, value);
	}
}
