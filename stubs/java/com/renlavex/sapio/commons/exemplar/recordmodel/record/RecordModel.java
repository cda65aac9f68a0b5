/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.record;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarAncestors;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parent;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Relationships;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * A model of one data record. It writes through: field changes and relationship changes go
 * straight to the record (staged on the record manager until committed), and relationships are
 * read from the records when asked for, so they always show the current state.
 */
public class RecordModel {

	/** Fields the host keeps about the record itself (its id and creation), which setFields leaves out. */
	private static final Set<String> SYSTEM_FIELDS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	static {
		SYSTEM_FIELDS.addAll(Arrays.asList("RecordId", "DateCreated", "CreatedBy"));
	}

	private final DataRecord record;
	private final RecordModelManager manager;

	protected RecordModel(DataRecord record, RecordModelManager manager) {
		this.record = Objects.requireNonNull(record, "record");
		this.manager = Objects.requireNonNull(manager, "manager");
	}

	public DataRecord getDataRecord() {
		return record;
	}

	public RecordModelManager getRecordModelManager() {
		return manager;
	}

	public Long getRecordId() {
		return record.getRecordId();
	}

	public String getDataTypeName() {
		return record.getDataTypeName();
	}

	// ---- fields

	public Object getField(String fieldName) {
		try {
			return record.getValue(fieldName, user());
		} catch (Exception e) {
			throw RecordModelException.wrap("Failed to read " + fieldName + " of " + this, e);
		}
	}

	public void setField(String fieldName, Object value) {
		try {
			record.setDataField(fieldName, value, user());
		} catch (Exception e) {
			throw RecordModelException.wrap("Failed to set " + fieldName + " of " + this, e);
		}
	}

	/**
	 * A copy of the record's fields.
	 */
	public Map<String, Object> getFields() {
		try {
			return new HashMap<>(record.getFields(user()));
		} catch (Exception e) {
			throw RecordModelException.wrap("Failed to read the fields of " + this, e);
		}
	}

	/**
	 * Sets the given fields. RecordId, DateCreated and CreatedBy among them are left out (a
	 * record keeps its own), so the fields of another record can be copied over as they are.
	 */
	public void setFields(Map<String, ?> fields) {
		Map<String, Object> values = new LinkedHashMap<>(fields);
		values.keySet().removeIf(SYSTEM_FIELDS::contains);
		if (values.isEmpty()) {
			return;
		}
		try {
			record.setFields(values, user());
		} catch (Exception e) {
			throw RecordModelException.wrap("Failed to set the fields of " + this, e);
		}
	}

	protected String getStringField(String fieldName) {
		Object value = getField(fieldName);
		return value == null ? null : value.toString();
	}

	protected Integer getIntegerField(String fieldName) {
		Object value = getField(fieldName);
		if (value == null || value instanceof Integer) {
			return (Integer) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		String text = value.toString().trim();
		return text.isEmpty() ? null : Integer.valueOf(text);
	}

	protected Long getLongField(String fieldName) {
		Object value = getField(fieldName);
		if (value == null || value instanceof Long) {
			return (Long) value;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String text = value.toString().trim();
		return text.isEmpty() ? null : Long.valueOf(text);
	}

	protected Double getDoubleField(String fieldName) {
		Object value = getField(fieldName);
		if (value == null || value instanceof Double) {
			return (Double) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		String text = value.toString().trim();
		return text.isEmpty() ? null : Double.valueOf(text);
	}

	protected Boolean getBooleanField(String fieldName) {
		Object value = getField(fieldName);
		if (value == null || value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = value.toString().trim();
		return text.isEmpty() ? null : Boolean.valueOf(text);
	}

	// ---- relationships

	/**
	 * The single child of the type, or null when there is none; more than one is an error.
	 */
	public <T extends RecordModel> T get(Child<T> child) {
		return single(related(Kind.CHILDREN, child.getDataTypeName(), child.getModelClass()), "child", child.getDataTypeName());
	}

	public <T extends RecordModel> Relationships<T> get(Children<T> children) {
		return related(Kind.CHILDREN, children.getDataTypeName(), children.getModelClass());
	}

	/**
	 * The single parent of the type, or null when there is none; more than one is an error.
	 */
	public <T extends RecordModel> T get(Parent<T> parent) {
		return single(related(Kind.PARENTS, parent.getDataTypeName(), parent.getModelClass()), "parent", parent.getDataTypeName());
	}

	public <T extends RecordModel> Relationships<T> get(Parents<T> parents) {
		return related(Kind.PARENTS, parents.getDataTypeName(), parents.getModelClass());
	}

	public <T extends RecordModel> Relationships<T> get(ExemplarAncestors<T> ancestors) {
		return related(Kind.ANCESTORS, ancestors.getDataTypeName(), ancestors.getModelClass());
	}

	/**
	 * Adds a child: the referenced model (when not a child yet), or a new record of the named
	 * type. Gives the child's model.
	 */
	public <T extends RecordModel> T add(Child<T> child) {
		User user = user();
		try {
			T ref = child.getReference();
			if (ref != null) {
				link(record, ref.getDataRecord());
				return ref;
			}
			DataRecord created = record.addChild(requireType(child.getDataTypeName()), user);
			return instances().wrap(created, child.getModelClass());
		} catch (Exception e) {
			throw RecordModelException.wrap("Failed to add a " + child.getDataTypeName() + " child to " + this, e);
		}
	}

	/**
	 * Adds a parent: the referenced model (when not a parent yet), or a new record of the named
	 * type. Gives the parent's model.
	 */
	public <T extends RecordModel> T add(Parent<T> parent) {
		User user = user();
		try {
			T ref = parent.getReference();
			DataRecord parentRecord;
			if (ref != null) {
				parentRecord = ref.getDataRecord();
			} else {
				parentRecord = records().addDataRecord(requireType(parent.getDataTypeName()), user);
			}
			link(parentRecord, record);
			return ref != null ? ref : instances().wrap(parentRecord, parent.getModelClass());
		} catch (Exception e) {
			throw RecordModelException.wrap("Failed to add a " + parent.getDataTypeName() + " parent to " + this, e);
		}
	}

	/**
	 * Removes the referenced child from this record (the child record itself stays).
	 */
	public void remove(Child<?> child) {
		RecordModel ref = requireReference(child.getReference());
		unlink(record, ref.getDataRecord());
	}

	/**
	 * Removes this record from the referenced parent (the parent record itself stays).
	 */
	public void remove(Parent<?> parent) {
		RecordModel ref = requireReference(parent.getReference());
		unlink(ref.getDataRecord(), record);
	}

	private void link(DataRecord parentRecord, DataRecord childRecord) throws Exception {
		User user = user();
		for (DataRecord existing : parentRecord.getChildrenOfType(childRecord.getDataTypeName(), user)) {
			if (existing.getRecordId() == childRecord.getRecordId()) {
				return;
			}
		}
		parentRecord.addChild(childRecord, user);
	}

	private void unlink(DataRecord parentRecord, DataRecord childRecord) {
		try {
			List<DataRecord> parents = new ArrayList<>();
			parents.add(parentRecord);
			List<List<DataRecord>> children = new ArrayList<>();
			children.add(new ArrayList<>(Collections.singletonList(childRecord)));
			records().removeChildren(parents, children, user());
		} catch (Exception e) {
			throw RecordModelException.wrap("Failed to remove a relationship of " + this, e);
		}
	}

	private enum Kind {
		CHILDREN, PARENTS, ANCESTORS
	}

	private <T extends RecordModel> Relationships<T> related(Kind kind, String dataTypeName, Class<T> modelClass) {
		String type = requireType(dataTypeName);
		List<DataRecord> self = new ArrayList<>();
		self.add(record);
		List<List<DataRecord>> found;
		try {
			switch (kind) {
			case CHILDREN:
				found = records().getChildrenOfType(self, type, user());
				break;
			case PARENTS:
				found = records().getParentsOfType(self, type, user());
				break;
			default:
				found = records().getAncestorsOfType(self, type, user());
				break;
			}
		} catch (Exception e) {
			throw RecordModelException.wrap("Failed to read the " + type + " " + kind.name().toLowerCase() + " of " + this, e);
		}
		Relationships<T> result = new Relationships<>();
		if (found != null && !found.isEmpty() && found.get(0) != null) {
			for (DataRecord related : found.get(0)) {
				result.add(instances().wrap(related, modelClass));
			}
		}
		return result;
	}

	private <T> T single(List<T> models, String what, String dataTypeName) {
		if (models.size() > 1) {
			throw new IllegalStateException(this + " has " + models.size() + " " + dataTypeName + " " + what
					+ " records where one was expected");
		}
		return models.isEmpty() ? null : models.get(0);
	}

	private static String requireType(String dataTypeName) {
		if (dataTypeName == null) {
			throw new IllegalArgumentException("No data type named for the relationship");
		}
		return dataTypeName;
	}

	private static RecordModel requireReference(RecordModel ref) {
		if (ref == null) {
			throw new IllegalArgumentException("Removing a relationship needs a model reference (ref)");
		}
		return ref;
	}

	private User user() {
		return manager.getUser();
	}

	private DataRecordManager records() {
		return manager.getDataRecordManager();
	}

	private RecordModelInstanceManager instances() {
		return manager.getInstanceManager();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return Objects.equals(getRecordId(), ((RecordModel) obj).getRecordId());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), getRecordId());
	}

	@Override
	public String toString() {
		return getDataTypeName() + " " + getRecordId();
	}
}
