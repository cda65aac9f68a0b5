/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.context.plugin;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.DefaultServerPlugin;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.exemplar.context.ContextProperty;

import java.util.List;

/**
 * The names under which a plug-in's values are kept on its ExemplarContext.
 */
public final class PluginProperties {

	private static final ContextProperty<Object> USER_OBJECT = ContextProperty.of("plugin.userObject");
	private static final ContextProperty<DefaultServerPlugin> PLUGIN = ContextProperty.of("plugin.instance");
	private static final ContextProperty<ActiveWorkflow> ACTIVE_WORKFLOW = ContextProperty.of("plugin.activeWorkflow");
	private static final ContextProperty<ActiveTask> ACTIVE_TASK = ContextProperty.of("plugin.activeTask");
	private static final ContextProperty<List<DataRecord>> DATA_RECORD_LIST = ContextProperty.of("plugin.dataRecordList");
	private static final ContextProperty<String> DATA_TYPE_NAME = ContextProperty.of("plugin.dataTypeName");
	private static final ContextProperty<String> DATA_FIELD_NAME = ContextProperty.of("plugin.dataFieldName");
	private static final ContextProperty<CustomReport> CUSTOM_REPORT = ContextProperty.of("plugin.customReport");
	private static final ContextProperty<NotebookExperiment> NOTEBOOK_EXPERIMENT = ContextProperty.of("plugin.notebookExperiment");
	private static final ContextProperty<ExperimentEntry> EXPERIMENT_ENTRY = ContextProperty.of("plugin.experimentEntry");

	private PluginProperties() {
	}

	/** The object the plug-in was run with (see DefaultServerPlugin.setUserObject). */
	public static ContextProperty<Object> userObject() {
		return USER_OBJECT;
	}

	/** The running plug-in. */
	public static ContextProperty<DefaultServerPlugin> plugin() {
		return PLUGIN;
	}

	public static ContextProperty<ActiveWorkflow> activeWorkflow() {
		return ACTIVE_WORKFLOW;
	}

	public static ContextProperty<ActiveTask> activeTask() {
		return ACTIVE_TASK;
	}

	public static ContextProperty<List<DataRecord>> dataRecordList() {
		return DATA_RECORD_LIST;
	}

	public static ContextProperty<String> dataTypeName() {
		return DATA_TYPE_NAME;
	}

	public static ContextProperty<String> dataFieldName() {
		return DATA_FIELD_NAME;
	}

	public static ContextProperty<CustomReport> customReport() {
		return CUSTOM_REPORT;
	}

	public static ContextProperty<NotebookExperiment> notebookExperiment() {
		return NOTEBOOK_EXPERIMENT;
	}

	public static ContextProperty<ExperimentEntry> experimentEntry() {
		return EXPERIMENT_ENTRY;
	}
}
