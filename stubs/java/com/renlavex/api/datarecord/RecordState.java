/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datarecord;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Host-side state of one record: its type, fields (including RecordId and DataRecordName),
 * parent and child record ids and whether it is deleted. Not used by the tree.
 */
public final class RecordState {
	final long recordId;
	final String dataTypeName;
	final Map<String, Object> fields = new LinkedHashMap<>();
	final Set<Long> parents = new LinkedHashSet<>();
	final Set<Long> children = new LinkedHashSet<>();
	boolean deleted;

	RecordState(long recordId, String dataTypeName) {
		this.recordId = recordId;
		this.dataTypeName = dataTypeName;
	}

	RecordState copy() {
		RecordState copy = new RecordState(recordId, dataTypeName);
		copy.fields.putAll(fields);
		copy.parents.addAll(parents);
		copy.children.addAll(children);
		copy.deleted = deleted;
		return copy;
	}

	public long getRecordId() {
		return recordId;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}
}
