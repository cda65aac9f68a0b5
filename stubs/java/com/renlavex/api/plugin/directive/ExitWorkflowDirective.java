/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin.directive;

import com.renlavex.api.workflow.ActiveWorkflow;

/**
 * Asks the host to leave the given active workflow once the plug-in has finished.
 */
public class ExitWorkflowDirective implements PluginDirective {

	private final ActiveWorkflow activeWorkflow;

	public ExitWorkflowDirective(ActiveWorkflow activeWorkflow) {
		this.activeWorkflow = activeWorkflow;
	}

	public ActiveWorkflow getActiveWorkflow() {
		return activeWorkflow;
	}

	@Override
	public String toString() {
		return "ExitWorkflowDirective[" + activeWorkflow + "]";
	}
}
