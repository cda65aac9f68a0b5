/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.ancestor;

import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;

import java.util.Collection;

/**
 * Loads ancestors of record models ahead of reading them with
 * {@code model.get(ExemplarAncestors.ofType(...))}. The models compute ancestors from the
 * in-memory records when asked, so a load only checks its arguments.
 */
public class RecordModelExemplarAncestorManager {

	private final RecordModelManager recordModelManager;

	public RecordModelExemplarAncestorManager(RecordModelManager recordModelManager) {
		this.recordModelManager = recordModelManager;
	}

	public void loadAncestors(Collection<? extends RecordModel> models, Class<? extends RecordModel> ancestorClass) {
		loadAncestors(models, RecordModelInstanceManager.getDataTypeName(ancestorClass));
	}

	public void loadAncestors(Collection<? extends RecordModel> models, String ancestorTypeName) {
		if (models == null) {
			throw new IllegalArgumentException("models is null");
		}
		if (ancestorTypeName == null) {
			throw new IllegalArgumentException("No data type named to load");
		}
		for (RecordModel model : models) {
			if (model.getRecordModelManager() != recordModelManager) {
				throw new IllegalArgumentException(model + " belongs to another record model manager");
			}
		}
	}
}
