/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.eln.experimententry;

import java.io.Serializable;

/**
 * An entry of an electronic notebook experiment: an id, a name and an entry type.
 */
public class EnbEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kinds of notebook entries; the Template kinds are the entries of a template experiment.
	 */
	public enum EnbEntryType {
		Attachment,
		Form,
		Plugin,
		Table,
		TemplateAttachment,
		TemplateForm,
		TemplatePlugin,
		TemplateTable
	}

	private long entryId;
	private String entryName;
	private EnbEntryType enbEntryType;

	public EnbEntry(long entryId, String entryName, EnbEntryType enbEntryType) {
		this.entryId = entryId;
		this.entryName = entryName;
		this.enbEntryType = enbEntryType;
	}

	public long getEntryId() {
		return entryId;
	}

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	public EnbEntryType getEnbEntryType() {
		return enbEntryType;
	}

	public void setEnbEntryType(EnbEntryType enbEntryType) {
		this.enbEntryType = enbEntryType;
	}
}
