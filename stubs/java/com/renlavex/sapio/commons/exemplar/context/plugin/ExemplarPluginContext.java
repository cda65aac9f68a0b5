/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.context.plugin;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.wrappable.AbstractExemplarContextWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The plug-in's view of a context ({@code context.wrap(ExemplarPluginContext.class)}): the
 * values of the plug-in run, kept on the root under {@link PluginProperties}. On a context made
 * outside a plug-in they start unset (null; an empty record list).
 */
public class ExemplarPluginContext extends AbstractExemplarContextWrapper {

	public ExemplarPluginContext(ExemplarContext rootContext) {
		super(rootContext);
	}

	public ActiveWorkflow getActiveWorkflow() {
		return get(PluginProperties.activeWorkflow());
	}

	public void setActiveWorkflow(ActiveWorkflow activeWorkflow) {
		set(PluginProperties.activeWorkflow(), activeWorkflow);
	}

	public ActiveTask getActiveTask() {
		return get(PluginProperties.activeTask());
	}

	public void setActiveTask(ActiveTask activeTask) {
		set(PluginProperties.activeTask(), activeTask);
	}

	/** The records the plug-in runs on; a list kept on the context, never null. */
	public List<DataRecord> getDataRecordList() {
		synchronized (this.getRoot()) {
			List<DataRecord> records = get(PluginProperties.dataRecordList());
			if (records == null) {
				records = new ArrayList<>();
				set(PluginProperties.dataRecordList(), records);
			}
			return records;
		}
	}

	public void setDataRecordList(List<DataRecord> dataRecordList) {
		set(PluginProperties.dataRecordList(), dataRecordList);
	}

	/** The first record the plug-in runs on, or null. */
	public DataRecord getDataRecord() {
		List<DataRecord> records = getDataRecordList();
		return records.isEmpty() ? null : records.get(0);
	}

	public String getDataTypeName() {
		return get(PluginProperties.dataTypeName());
	}

	public void setDataTypeName(String dataTypeName) {
		set(PluginProperties.dataTypeName(), dataTypeName);
	}

	public String getDataFieldName() {
		return get(PluginProperties.dataFieldName());
	}

	public void setDataFieldName(String dataFieldName) {
		set(PluginProperties.dataFieldName(), dataFieldName);
	}

	public CustomReport getCustomReport() {
		return get(PluginProperties.customReport());
	}

	public void setCustomReport(CustomReport customReport) {
		set(PluginProperties.customReport(), customReport);
	}

	public NotebookExperiment getNotebookExperiment() {
		return get(PluginProperties.notebookExperiment());
	}

	public void setNotebookExperiment(NotebookExperiment notebookExperiment) {
		set(PluginProperties.notebookExperiment(), notebookExperiment);
	}

	public ExperimentEntry getExperimentEntry() {
		return get(PluginProperties.experimentEntry());
	}

	public void setExperimentEntry(ExperimentEntry experimentEntry) {
		set(PluginProperties.experimentEntry(), experimentEntry);
	}

	public Object getUserObject() {
		return get(PluginProperties.userObject());
	}
}
