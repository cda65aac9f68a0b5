/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.context.plugin;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.DefaultServerPlugin;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.user.User;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The root context of a plug-in run, made from the plug-in's ServerPluginContext: its user,
 * server, record manager, client callback and plug-in logger, and (through
 * {@link ExemplarPluginContext}) its workflow, task, records, data type and field names.
 */
public class ExemplarPluginContextRoot extends ExemplarContext {

	public ExemplarPluginContextRoot(DataMgmtServer dataMgmtServer, User user) {
		this(dataMgmtServer, user, LoggerFactory.getLogger(ExemplarPluginContextRoot.class));
	}

	public ExemplarPluginContextRoot(DataMgmtServer dataMgmtServer, User user, Logger logger) {
		super(dataMgmtServer, user, logger);
	}

	/** The root context of the plug-in, from the ServerPluginContext it was given, logging under its class. */
	public static ExemplarPluginContextRoot of(DefaultServerPlugin plugin) {
		if (plugin == null) {
			throw new IllegalArgumentException("plugin is null");
		}
		ServerPluginContext context = plugin.getServerPluginContext();
		if (context == null) {
			throw new IllegalStateException("The plug-in " + plugin.getClass().getName() + " has no ServerPluginContext");
		}
		ExemplarPluginContextRoot root = of(context, LoggerFactory.getLogger(plugin.getClass()));
		root.set(PluginProperties.plugin(), plugin);
		root.set(PluginProperties.userObject(), plugin.getUserObject());
		return root;
	}

	/** A root context with the values of the ServerPluginContext. */
	public static ExemplarPluginContextRoot of(ServerPluginContext context) {
		return of(context, LoggerFactory.getLogger(ExemplarPluginContextRoot.class));
	}

	private static ExemplarPluginContextRoot of(ServerPluginContext context, Logger logger) {
		ExemplarPluginContextRoot root = new ExemplarPluginContextRoot(context.getDataMgmtServer(), context.getUser(), logger);
		root.setDataRecordManager(context.getDataRecordManager());
		root.setClientCallback(context.getClientCallback());
		root.setPluginLogger(context.getPluginLogger());
		ExemplarPluginContext plugin = root.wrap(ExemplarPluginContext.class);
		plugin.setActiveWorkflow(context.getActiveWorkflow());
		plugin.setActiveTask(context.getActiveTask());
		List<DataRecord> records = context.getDataRecordList();
		plugin.setDataRecordList(records == null ? new ArrayList<>() : records);
		plugin.setDataTypeName(context.getDataTypeName());
		plugin.setDataFieldName(context.getDataFieldName());
		plugin.setCustomReport(context.getCustomReport());
		plugin.setNotebookExperiment(context.getNotebookExperiment());
		plugin.setExperimentEntry(context.getExperimentEntry());
		return root;
	}
}
