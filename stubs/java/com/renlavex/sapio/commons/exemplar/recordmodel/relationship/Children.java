/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.relationship;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;

/**
 * Names the children of one data type of a record model, for get.
 */
public final class Children<T extends RecordModel> {

	private final Class<T> modelClass;
	private final String dataTypeName;

	private Children(Class<T> modelClass, String dataTypeName) {
		this.modelClass = modelClass;
		this.dataTypeName = dataTypeName;
	}

	public static <T extends RecordModel> Children<T> ofType(Class<T> modelClass) {
		return new Children<>(modelClass, RecordModelInstanceManager.getDataTypeName(modelClass));
	}

	public static Children<RecordModel> ofType(String dataTypeName) {
		if (dataTypeName == null) {
			throw new IllegalArgumentException("dataTypeName is null");
		}
		return new Children<>(RecordModel.class, dataTypeName);
	}

	public Class<T> getModelClass() {
		return modelClass;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}
}
