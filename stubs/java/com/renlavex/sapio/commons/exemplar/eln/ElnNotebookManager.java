/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.eln;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Notebook helpers for one exemplar context.
 */
public class ElnNotebookManager {

	private final ExemplarContext exemplarContext;

	public ElnNotebookManager(ExemplarContext exemplarContext) {
		this.exemplarContext = exemplarContext;
	}

	/**
	 * Adds the records to the experiment: they become children of the experiment's data record.
	 */
	public void addDataRecordsToExperiment(List<DataRecord> records, NotebookExperiment experiment)
			throws RemoteException, ServerException {
		if (experiment == null) {
			throw new ServerException("No notebook experiment given.");
		}
		if (records == null || records.isEmpty()) {
			return;
		}
		User user = exemplarContext.getUser();
		DataRecord experimentRecord = experiment.getExperimentDataRecord(user);
		if (experimentRecord == null) {
			throw new ServerException("The record of notebook experiment " + experiment.getNotebookExperimentId() + " is gone.");
		}
		try {
			experimentRecord.addChildren(records, user);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof ServerException) {
				throw (ServerException) e;
			}
			throw new ServerException("Could not add records to notebook experiment "
					+ experiment.getNotebookExperimentId() + ": " + e, e);
		}
	}
}
