/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.transaction;

import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelException;

/**
 * Commits record model changes through the record manager.
 */
public class RecordModelTransactionManager {

	private final RecordModelManager recordModelManager;

	public RecordModelTransactionManager(RecordModelManager recordModelManager) {
		this.recordModelManager = recordModelManager;
	}

	/**
	 * The models write through to their data records, whose changes are staged on the record
	 * manager; this makes them durable with the record manager's storeAndCommit.
	 */
	public void storeChanges() {
		try {
			recordModelManager.getDataRecordManager().storeAndCommit("Record model changes", recordModelManager.getUser());
		} catch (Exception e) {
			throw RecordModelException.wrap("Failed to store record model changes", e);
		}
	}
}
