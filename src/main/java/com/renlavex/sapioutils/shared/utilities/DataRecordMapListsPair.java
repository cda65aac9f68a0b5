/*
 * Holds data records and their field-value maps as two parallel lists matched by index, and each
 * add method appends to both. The getters return the live lists, not copies.
 */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datarecord.DataRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataRecordMapListsPair {
	private List<DataRecord> records;
	private List<Map<String, Object>> fieldMaps;

	/**
	 * Keeps the given lists themselves, so later adds also change the caller's lists.
	 */
	public DataRecordMapListsPair(List<DataRecord> records, List<Map<String, Object>> fieldMaps) {
		this.records = records;
		this.fieldMaps = fieldMaps;
	}

	public DataRecordMapListsPair() {
		this.records = new ArrayList<DataRecord>();
		this.fieldMaps = new ArrayList<Map<String, Object>>();
	}

	public void addRecord(DataRecord record, Map<String, Object> fieldMap) {
		this.records.add(record);
		this.fieldMaps.add(fieldMap);
	}

	/**
	 * Pairs stay matched by index only if both lists have the same length.
	 */
	public void addLists(List<DataRecord> records, List<Map<String, Object>> fieldMaps) {
		this.records.addAll(records);
		this.fieldMaps.addAll(fieldMaps);
	}


	public List<DataRecord> getRecords() {
		return records;
	}

	public List<Map<String, Object>> getFieldMaps() {
		return fieldMaps;
	}
}
