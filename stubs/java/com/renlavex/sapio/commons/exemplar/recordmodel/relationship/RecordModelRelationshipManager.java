/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.relationship;

import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;

import java.util.Collection;

/**
 * Loads relationships of record models ahead of reading them. In this stand-in the models read
 * their relationships from the in-memory records each time they are asked (so they always match
 * the records), so a load has nothing to fetch; it checks its arguments, so that a caller that
 * names no type or passes a foreign model fails here as it would on the host.
 */
public class RecordModelRelationshipManager {

	private final RecordModelManager recordModelManager;

	public RecordModelRelationshipManager(RecordModelManager recordModelManager) {
		this.recordModelManager = recordModelManager;
	}

	public void loadChildren(Collection<? extends RecordModel> models, Class<? extends RecordModel> childClass) {
		check(models, RecordModelInstanceManager.getDataTypeName(childClass));
	}

	public void loadChildren(Collection<? extends RecordModel> models, String childTypeName) {
		check(models, childTypeName);
	}

	public void loadParents(Collection<? extends RecordModel> models, Class<? extends RecordModel> parentClass) {
		check(models, RecordModelInstanceManager.getDataTypeName(parentClass));
	}

	public void loadParents(Collection<? extends RecordModel> models, String parentTypeName) {
		check(models, parentTypeName);
	}

	public void loadPath(Collection<? extends RecordModel> models, RelationshipPath path) {
		if (path == null || path.getSteps().isEmpty()) {
			throw new IllegalArgumentException("No relationship path given");
		}
		for (RelationshipPath.Step step : path.getSteps()) {
			check(models, step.getDataTypeName());
		}
	}

	private void check(Collection<? extends RecordModel> models, String typeName) {
		if (models == null) {
			throw new IllegalArgumentException("models is null");
		}
		if (typeName == null) {
			throw new IllegalArgumentException("No data type named to load");
		}
		for (RecordModel model : models) {
			if (model.getRecordModelManager() != recordModelManager) {
				throw new IllegalArgumentException(model + " belongs to another record model manager");
			}
		}
	}
}
