/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.relationship;

import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;

/**
 * Names a single parent of a record model: by type (for get, or for add, which then creates a
 * new parent of that type) or by reference to an existing model (for add and remove).
 */
public final class Parent<T extends RecordModel> {

	private final Class<T> modelClass;
	private final String dataTypeName;
	private final T reference;

	private Parent(Class<T> modelClass, String dataTypeName, T reference) {
		this.modelClass = modelClass;
		this.dataTypeName = dataTypeName;
		this.reference = reference;
	}

	/**
	 * The parent of the data type of the given model class.
	 */
	public static <T extends RecordModel> Parent<T> ofType(Class<T> modelClass) {
		return new Parent<>(modelClass, RecordModelInstanceManager.getDataTypeName(modelClass), null);
	}

	/**
	 * The parent of the given data type, as a plain record model.
	 */
	public static Parent<RecordModel> ofType(String dataTypeName) {
		if (dataTypeName == null) {
			throw new IllegalArgumentException("dataTypeName is null");
		}
		return new Parent<>(RecordModel.class, dataTypeName, null);
	}

	/**
	 * An existing model, for add (link it) and remove (unlink it).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends RecordModel> Parent<T> ref(T model) {
		if (model == null) {
			throw new IllegalArgumentException("model is null");
		}
		return new Parent<>((Class<T>) model.getClass(), model.getDataTypeName(), model);
	}

	public Class<T> getModelClass() {
		return modelClass;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	/**
	 * The referenced model, or null when this names a type.
	 */
	public T getReference() {
		return reference;
	}
}
