/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.workflow;

import java.io.Serializable;

/**
 * A data record attached to an active task, by record id.
 */
public class TaskAttachment implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long recordId;

	public TaskAttachment(long recordId) {
		this.recordId = recordId;
	}

	public long getRecordId() {
		return recordId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TaskAttachment && ((TaskAttachment) o).recordId == recordId;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(recordId);
	}
}
