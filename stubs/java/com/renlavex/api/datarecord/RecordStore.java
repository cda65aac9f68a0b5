/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datarecord;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Host-side committed record store of one server: record states by id, the record id counter
 * and uploaded attachment contents. Sessions stage their changes in their
 * {@link DataRecordManager} and apply them here on storeAndCommit. Not used by the tree.
 */
public final class RecordStore {
	final Map<Long, RecordState> records = new LinkedHashMap<>();
	final Map<Long, byte[]> attachments = new HashMap<>();
	private final AtomicLong counter = new AtomicLong();

	long nextRecordId() {
		return counter.incrementAndGet();
	}

	/** Number of committed records that are not deleted. */
	public synchronized int size() {
		int n = 0;
		for (RecordState state : records.values()) {
			if (!state.deleted) {
				n++;
			}
		}
		return n;
	}

	public synchronized void putAttachment(long recordId, byte[] content) {
		attachments.put(recordId, content.clone());
	}

	/** The uploaded content of an attachment record, or null. */
	public synchronized byte[] getAttachment(long recordId) {
		byte[] content = attachments.get(recordId);
		return content == null ? null : content.clone();
	}
}
