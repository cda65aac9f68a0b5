/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.eln.notebookexperiment;

import java.io.Serializable;

/**
 * A template that notebook experiments are made from.
 */
public class TemplateExperiment implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long templateId;
	private String templateName;

	public TemplateExperiment(long templateId, String templateName) {
		this.templateId = templateId;
		this.templateName = templateName;
	}

	public long getTemplateId() {
		return templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
}
