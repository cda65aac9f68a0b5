/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.eln.notebookexperiment;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.eln.experimententry.EnbEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's notebook experiment manager for one user: templates and experiments kept in the
 * server's per-server state. Tests and examples make experiments with
 * {@link #createTemplateExperiment(String)}, {@link #createNotebookExperiment(String, long, Long)}
 * and {@link #addEntry(NotebookExperiment, String, EnbEntry.EnbEntryType)}.
 */
public class HostNotebookExperimentManager {

	/**
	 * Per-server notebook state.
	 */
	public static final class Store {
		private long nextId = 1;
		private final Map<Long, TemplateExperiment> templates = new LinkedHashMap<>();
		private final Map<Long, NotebookExperiment> experiments = new LinkedHashMap<>();

		synchronized long nextId() {
			return nextId++;
		}
	}

	private final DataMgmtServer server;
	private final User user;

	public HostNotebookExperimentManager(DataMgmtServer server, User user) {
		this.server = server;
		this.user = user;
	}

	private Store store() {
		return server.area(Store.class, Store::new);
	}

	public User getUser() {
		return user;
	}

	/**
	 * The template with this id, or null.
	 */
	public TemplateExperiment getTemplateExperiment(Long templateId, User user) throws RemoteException, ServerException {
		if (templateId == null) {
			return null;
		}
		Store store = store();
		synchronized (store) {
			return store.templates.get(templateId);
		}
	}

	public TemplateExperiment createTemplateExperiment(String templateName) {
		Store store = store();
		synchronized (store) {
			TemplateExperiment template = new TemplateExperiment(store.nextId(), templateName);
			store.templates.put(template.getTemplateId(), template);
			return template;
		}
	}

	/**
	 * Makes a notebook experiment for an existing experiment record.
	 *
	 * @param name                  the experiment's name
	 * @param experimentRecordId    record id of the experiment's data record
	 * @param sourceTemplateId      the template it was made from, or null
	 */
	public NotebookExperiment createNotebookExperiment(String name, long experimentRecordId, Long sourceTemplateId) {
		Store store = store();
		synchronized (store) {
			NotebookExperiment experiment = new NotebookExperiment(store.nextId(), name, experimentRecordId,
					sourceTemplateId, server);
			store.experiments.put(experiment.getNotebookExperimentId(), experiment);
			return experiment;
		}
	}

	/**
	 * Adds an entry to an experiment and hands it back; put its options into
	 * {@link ExperimentEntry#getEntryOptions()}.
	 */
	public ExperimentEntry addEntry(NotebookExperiment experiment, String entryName, EnbEntry.EnbEntryType type) {
		Store store = store();
		synchronized (store) {
			return experiment.addEntry(new ExperimentEntry(store.nextId(), entryName, type));
		}
	}

	/**
	 * The experiment with this id, or null.
	 */
	public NotebookExperiment getNotebookExperiment(long notebookExperimentId, User user) {
		Store store = store();
		synchronized (store) {
			return store.experiments.get(notebookExperimentId);
		}
	}

	public List<NotebookExperiment> getNotebookExperimentList(User user) {
		Store store = store();
		synchronized (store) {
			return new ArrayList<>(store.experiments.values());
		}
	}
}
