/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin;

import com.renlavex.api.plugin.directive.PluginDirective;

import java.util.ArrayList;
import java.util.List;

/**
 * What a plug-in run hands back to the host: whether it passed, the values or messages it
 * produced, and an optional directive for the host.
 */
public class PluginResult {

	private final boolean passed;
	private final List<Object> resultList;
	private final PluginDirective directive;

	/** A passed run with no values. */
	public PluginResult() {
		this(true, (List<?>) null);
	}

	public PluginResult(boolean passed) {
		this(passed, (List<?>) null);
	}

	/** A passed run with the given values. */
	public PluginResult(List<?> resultList) {
		this(true, resultList);
	}

	public PluginResult(boolean passed, List<?> resultList) {
		this.passed = passed;
		this.resultList = resultList == null ? new ArrayList<>() : new ArrayList<>(resultList);
		this.directive = null;
	}

	public PluginResult(boolean passed, PluginDirective directive) {
		this.passed = passed;
		this.resultList = new ArrayList<>();
		this.directive = directive;
	}

	public boolean isPassed() {
		return passed;
	}

	/** Same as {@link #isPassed()}. */
	public boolean isSuccess() {
		return passed;
	}

	/** The values or messages of the run (a copy of the list given; never null). */
	public List<Object> getResultList() {
		return resultList;
	}

	/** The directive for the host, or null. */
	public PluginDirective getDirective() {
		return directive;
	}

	@Override
	public String toString() {
		return "PluginResult[passed=" + passed + ", resultList=" + resultList
				+ (directive == null ? "" : ", directive=" + directive) + "]";
	}
}
