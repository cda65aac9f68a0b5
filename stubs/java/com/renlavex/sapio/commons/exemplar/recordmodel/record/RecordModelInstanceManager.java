/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.record;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the record models of one record model manager. A record has one model object per
 * model class, so the same record asked for twice as the same class gives the same object.
 * Typed model classes name their data type in a {@code public static final String DATA_TYPE_NAME}
 * and have a constructor {@code (DataRecord, RecordModelManager)}.
 */
public class RecordModelInstanceManager {

	private final RecordModelManager recordModelManager;
	private final Map<Long, Map<Class<?>, RecordModel>> models = new HashMap<>();

	public RecordModelInstanceManager(RecordModelManager recordModelManager) {
		this.recordModelManager = recordModelManager;
	}

	/**
	 * Models for existing records, index by index.
	 */
	public List<RecordModel> addExistingRecords(Collection<DataRecord> records) {
		return addExistingRecordsOfType(records, RecordModel.class);
	}

	/**
	 * Typed models for existing records, index by index; each record must be of the class's
	 * data type.
	 */
	public <T extends RecordModel> List<T> addExistingRecordsOfType(Collection<DataRecord> records, Class<T> modelClass) {
		List<T> result = new ArrayList<>(records.size());
		for (DataRecord record : records) {
			result.add(wrap(record, modelClass));
		}
		return result;
	}

	/**
	 * A new record of the class's data type (staged on the record manager) and its model.
	 */
	public <T extends RecordModel> T addNewRecord(Class<T> modelClass) {
		return wrap(newRecord(getDataTypeName(modelClass)), modelClass);
	}

	private DataRecord newRecord(String dataTypeName) {
		try {
			return recordModelManager.getDataRecordManager().addDataRecord(dataTypeName, recordModelManager.getUser());
		} catch (Exception e) {
			throw RecordModelException.wrap("Failed to add a " + dataTypeName + " record", e);
		}
	}

	/**
	 * The model of the given class for a record (made on first use). A typed class must match
	 * the record's data type.
	 */
	public synchronized <T extends RecordModel> T wrap(DataRecord record, Class<T> modelClass) {
		if (record == null) {
			throw new IllegalArgumentException("record is null");
		}
		String typeName = getDataTypeName(modelClass);
		if (typeName != null && !typeName.equalsIgnoreCase(record.getDataTypeName())) {
			throw new IllegalArgumentException("Record " + record.getRecordId() + " is a " + record.getDataTypeName()
					+ ", not a " + typeName + " (" + modelClass.getSimpleName() + ")");
		}
		Map<Class<?>, RecordModel> byClass = models.computeIfAbsent(record.getRecordId(), id -> new HashMap<>());
		RecordModel model = byClass.get(modelClass);
		if (model == null) {
			model = instantiate(record, modelClass);
			byClass.put(modelClass, model);
		}
		return modelClass.cast(model);
	}

	private <T extends RecordModel> T instantiate(DataRecord record, Class<T> modelClass) {
		try {
			Constructor<T> ctor = modelClass.getDeclaredConstructor(DataRecord.class, RecordModelManager.class);
			ctor.setAccessible(true);
			return ctor.newInstance(record, recordModelManager);
		} catch (ReflectiveOperationException e) {
			throw new RecordModelException("Cannot make a " + modelClass.getName() + " model", e);
		}
	}

	/**
	 * The data type named by a model class's DATA_TYPE_NAME; null for the plain RecordModel.
	 */
	public static String getDataTypeName(Class<? extends RecordModel> modelClass) {
		if (modelClass == null) {
			throw new IllegalArgumentException("modelClass is null");
		}
		if (modelClass == RecordModel.class) {
			return null;
		}
		try {
			Field field = modelClass.getField("DATA_TYPE_NAME");
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
				return (String) field.get(null);
			}
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// falls through
		}
		throw new IllegalArgumentException(modelClass.getName() + " names no DATA_TYPE_NAME");
	}
}
