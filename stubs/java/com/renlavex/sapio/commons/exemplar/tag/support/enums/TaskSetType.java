/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag.support.enums;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskSetTypeSup;

/**
 * Task sets of the workflow builder; the label is what toString gives and what
 * getEnumFromNameString matches.
 */
public enum TaskSetType implements TaskSetTypeSup {
	ALL("All"),
	START("Start"),
	ALIQUOT("Aliquot"),
	STORAGE("Storage"),
	QUALITY_CONTROL("Quality Control"),
	GATHER_DATA("Gather Data"),
	INDEX_ASSIGNMENT("Index Assignment"),
	END("End");

	private final String label;

	TaskSetType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Exact, case-sensitive lookup by label; null for null or an unknown label.
	 */
	public static TaskSetType getEnumFromNameString(String name) {
		if (name == null) {
			return null;
		}
		for (TaskSetType value : values()) {
			if (name.equals(value.label)) {
				return value;
			}
		}
		return null;
	}
}
