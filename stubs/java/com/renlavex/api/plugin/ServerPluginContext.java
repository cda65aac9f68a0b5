/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.util.ClientCallbackRMI;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * What the host hands a plug-in when it runs it: the user, the server, the user's record manager,
 * the client callback (null where no user is at a client), the plug-in logger, and where it runs:
 * the active workflow and task, the records, their data type name, the data field name, the
 * custom report, the notebook experiment and entry. Made with {@link #builder()}.
 */
public interface ServerPluginContext {

	User getUser();

	DataMgmtServer getDataMgmtServer();

	DataRecordManager getDataRecordManager();

	/** The client callback, or null. */
	ClientCallbackOperations getClientCallback();

	/** The client end of the callback, or null. */
	ClientCallbackRMI getClientCallbackRMI();

	PluginLogger getPluginLogger();

	ActiveWorkflow getActiveWorkflow();

	ActiveTask getActiveTask();

	/** The records the plug-in runs on (never null). */
	List<DataRecord> getDataRecordList();

	String getDataTypeName();

	String getDataFieldName();

	CustomReport getCustomReport();

	NotebookExperiment getNotebookExperiment();

	ExperimentEntry getExperimentEntry();

	/** A builder of a context. */
	static ServerPluginContextBuilder builder() {
		return new ServerPluginContextBuilder();
	}

	/**
	 * A local stand-in for a context handed over from elsewhere: every call goes to the given
	 * context; a null context gives null.
	 */
	static ServerPluginContext proxy(ServerPluginContext context) {
		if (context == null) {
			return null;
		}
		return (ServerPluginContext) Proxy.newProxyInstance(ServerPluginContext.class.getClassLoader(),
				new Class<?>[] { ServerPluginContext.class }, (proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						switch (method.getName()) {
						case "equals":
							return proxy == args[0];
						case "hashCode":
							return System.identityHashCode(proxy);
						case "toString":
							return "ServerPluginContext.proxy(" + context + ")";
						default:
							break;
						}
					}
					try {
						return method.invoke(context, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
