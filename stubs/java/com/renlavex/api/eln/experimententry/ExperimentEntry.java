/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.eln.experimententry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entry of a notebook experiment with its entry options (key to value).
 */
public class ExperimentEntry extends EnbEntry {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> entryOptions = new LinkedHashMap<>();

	public ExperimentEntry(long entryId, String entryName, EnbEntryType enbEntryType) {
		super(entryId, entryName, enbEntryType);
	}

	/**
	 * The live option map of this entry; put options into it to set them.
	 */
	public Map<String, String> getEntryOptions() {
		return entryOptions;
	}
}
