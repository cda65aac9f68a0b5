/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.servermanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A pick list: a name and its entries. */
public class PickListConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String pickListName;
	private final List<String> entries;

	public PickListConfig(String pickListName, List<String> entries) {
		this.pickListName = pickListName;
		this.entries = new ArrayList<>(entries);
	}

	public String getPickListName() {
		return pickListName;
	}

	/** A new list of the entries, in order. */
	public List<String> getEntryList() {
		return new ArrayList<>(entries);
	}
}
