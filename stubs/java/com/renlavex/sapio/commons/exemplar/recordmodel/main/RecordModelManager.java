/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.main;

import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelException;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entry point of the record models of one context (user and server). Record models write through
 * to the context's data records, so what they change is staged on the record manager like any
 * other record change; {@link #storeChanges()} commits it.
 */
public class RecordModelManager {

	private final ExemplarContext exemplarContext;
	private final RecordModelInstanceManager instanceManager;
	private final RecordModelRelationshipManager relationshipManager;
	private final RecordModelTransactionManager transactionManager;
	private final Map<Class<?>, Object> modelManagers = new LinkedHashMap<>();

	public RecordModelManager(ExemplarContext exemplarContext) {
		if (exemplarContext == null) {
			throw new IllegalArgumentException("exemplarContext is null");
		}
		this.exemplarContext = exemplarContext;
		this.instanceManager = new RecordModelInstanceManager(this);
		this.relationshipManager = new RecordModelRelationshipManager(this);
		this.transactionManager = new RecordModelTransactionManager(this);
		modelManagers.put(RecordModelInstanceManager.class, instanceManager);
		modelManagers.put(RecordModelRelationshipManager.class, relationshipManager);
		modelManagers.put(RecordModelTransactionManager.class, transactionManager);
		modelManagers.put(RecordModelExemplarAncestorManager.class, new RecordModelExemplarAncestorManager(this));
	}

	public ExemplarContext getExemplarContext() {
		return exemplarContext;
	}

	public DataRecordManager getDataRecordManager() {
		return exemplarContext.getDataRecordManager();
	}

	public User getUser() {
		return exemplarContext.getUser();
	}

	public RecordModelInstanceManager getInstanceManager() {
		return instanceManager;
	}

	public RecordModelRelationshipManager getRelationshipManager() {
		return relationshipManager;
	}

	public RecordModelTransactionManager getTransactionManager() {
		return transactionManager;
	}

	/**
	 * The manager of the given class bound to this record model manager. Classes other than the
	 * built-in ones are made once through a constructor taking a RecordModelManager.
	 */
	public synchronized <T> T getModelManager(Class<T> managerClass) {
		Object manager = modelManagers.get(managerClass);
		if (manager == null) {
			try {
				manager = managerClass.getConstructor(RecordModelManager.class).newInstance(this);
			} catch (ReflectiveOperationException e) {
				throw new RecordModelException("No model manager of type " + managerClass.getName(), e);
			}
			modelManagers.put(managerClass, manager);
		}
		return managerClass.cast(manager);
	}

	/**
	 * Commits the changes made through the record models (and any other change staged on the
	 * context's record manager).
	 */
	public void storeChanges() {
		transactionManager.storeChanges();
	}
}
