/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag.support.enums;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskTypeSup;

/**
 * Task types of the workflow builder; the label is what toString gives and what
 * getEnumFromNameString matches.
 */
public enum TaskType implements TaskTypeSup {
	ALL("All"),
	INFORMATION("Information"),
	INPUT_SELECTION("Input Selection"),
	ACTION("Action"),
	PLUGIN("Plugin"),
	DATA_COLLECTION("Data Collection");

	private final String label;

	TaskType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Exact, case-sensitive lookup by label; null for null or an unknown label.
	 */
	public static TaskType getEnumFromNameString(String name) {
		if (name == null) {
			return null;
		}
		for (TaskType value : values()) {
			if (name.equals(value.label)) {
				return value;
			}
		}
		return null;
	}
}
