/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.eln.notebookexperiment;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An electronic notebook experiment: a name, the id of its experiment record, the template it
 * was made from, its options and its entries (each with its own options). Made by
 * {@link HostNotebookExperimentManager#createNotebookExperiment}.
 */
public class NotebookExperiment implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long notebookExperimentId;
	private String notebookExperimentName;
	private long elnExperimentRecordId;
	private Long sourceTemplateId;
	private final Map<String, String> notebookExperimentOptionMap = new LinkedHashMap<>();
	private final List<ExperimentEntry> entryList = new ArrayList<>();
	private final transient DataMgmtServer server;

	public NotebookExperiment(long notebookExperimentId, String notebookExperimentName, long elnExperimentRecordId,
			Long sourceTemplateId, DataMgmtServer server) {
		this.notebookExperimentId = notebookExperimentId;
		this.notebookExperimentName = notebookExperimentName;
		this.elnExperimentRecordId = elnExperimentRecordId;
		this.sourceTemplateId = sourceTemplateId;
		this.server = server;
	}

	public long getNotebookExperimentId() {
		return notebookExperimentId;
	}

	public String getNotebookExperimentName(User user) throws RemoteException, ServerException {
		return notebookExperimentName;
	}

	public void setNotebookExperimentName(String notebookExperimentName) {
		this.notebookExperimentName = notebookExperimentName;
	}

	/**
	 * Record id of the experiment's data record.
	 */
	public long getElnExperimentRecordId() {
		return elnExperimentRecordId;
	}

	public void setElnExperimentRecordId(long elnExperimentRecordId) {
		this.elnExperimentRecordId = elnExperimentRecordId;
	}

	/**
	 * Id of the template this experiment was made from, or null.
	 */
	public Long getSourceTemplateId() {
		return sourceTemplateId;
	}

	public void setSourceTemplateId(Long sourceTemplateId) {
		this.sourceTemplateId = sourceTemplateId;
	}

	/**
	 * The experiment's data record, looked up on the server by its record id; null if it is gone.
	 */
	public DataRecord getExperimentDataRecord(User user) throws RemoteException, ServerException {
		if (server == null) {
			throw new ServerException("Notebook experiment " + notebookExperimentId + " is not held by a server.");
		}
		try {
			return server.getDataRecordManager(user).querySystemForRecordId(elnExperimentRecordId, user);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof ServerException) {
				throw (ServerException) e;
			}
			throw new ServerException("Could not read the experiment record " + elnExperimentRecordId + ": " + e, e);
		}
	}

	/**
	 * The live option map of the experiment.
	 */
	public Map<String, String> getNotebookExperimentOptionMap(User user) throws RemoteException, ServerException {
		return notebookExperimentOptionMap;
	}

	/**
	 * The live option map of the experiment, for the host side.
	 */
	public Map<String, String> getNotebookExperimentOptionMap() {
		return notebookExperimentOptionMap;
	}

	/**
	 * Options of one entry of this experiment.
	 */
	public Map<String, String> getEntryOptions(ExperimentEntry entry, User user) throws RemoteException, ServerException {
		if (entry == null) {
			throw new ServerException("No experiment entry given.");
		}
		return entry.getEntryOptions();
	}

	/**
	 * The live entry list of the experiment.
	 */
	public List<ExperimentEntry> getEntryList() {
		return entryList;
	}

	/**
	 * Adds an entry to this experiment and hands it back.
	 */
	public ExperimentEntry addEntry(ExperimentEntry entry) {
		entryList.add(entry);
		return entry;
	}
}
