/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datarecord;

import java.io.Serializable;

/** Notice of a change to one record, as pushed to client sessions. */
public class DataRecordUpdate implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long recordId;
	private final String dataTypeName;

	public DataRecordUpdate(long recordId, String dataTypeName) {
		this.recordId = recordId;
		this.dataTypeName = dataTypeName;
	}

	public long getRecordId() {
		return recordId;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}
}
