/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.ancestor;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;

/**
 * Names the ancestors (parents, their parents, ...) of one data type of a record model, for get.
 */
public final class ExemplarAncestors<T extends RecordModel> {

	private final Class<T> modelClass;
	private final String dataTypeName;

	private ExemplarAncestors(Class<T> modelClass, String dataTypeName) {
		this.modelClass = modelClass;
		this.dataTypeName = dataTypeName;
	}

	public static <T extends RecordModel> ExemplarAncestors<T> ofType(Class<T> modelClass) {
		return new ExemplarAncestors<>(modelClass, RecordModelInstanceManager.getDataTypeName(modelClass));
	}

	public static ExemplarAncestors<RecordModel> ofType(String dataTypeName) {
		if (dataTypeName == null) {
			throw new IllegalArgumentException("dataTypeName is null");
		}
		return new ExemplarAncestors<>(RecordModel.class, dataTypeName);
	}

	public Class<T> getModelClass() {
		return modelClass;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}
}
