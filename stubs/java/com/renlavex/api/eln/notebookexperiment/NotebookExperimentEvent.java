/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.eln.notebookexperiment;

import java.io.Serializable;

/**
 * A change to a notebook experiment, sent to clients.
 */
public class NotebookExperimentEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long notebookExperimentId;
	private final String description;

	public NotebookExperimentEvent(long notebookExperimentId, String description) {
		this.notebookExperimentId = notebookExperimentId;
		this.description = description;
	}

	public long getNotebookExperimentId() {
		return notebookExperimentId;
	}

	public String getDescription() {
		return description;
	}
}
