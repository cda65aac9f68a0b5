package com.renlavex.sapioutils.samples;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.user.User;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.TaskUsage;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarPluginContextRoot;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

/** Manager contexts of plug-ins that the host runs on a workflow task or for another user. */
final class TaskContext {

	/**
	 * Only static helpers.
	 */
	private TaskContext() {
	}

	/** An active task of the given task with the records attached. */
	static ActiveTask activeTask(HostFixture host, Task task, DataRecord... attached) throws Exception {
		// Ids of 1 and READY status; the tests use only the task and its attachments.
		ActiveTask activeTask = new ActiveTask(1, 1, task, new TaskUsage(1, task), ActiveTask.READY, host.server);
		for (DataRecord record : attached) {
			// Attachments are held by record id.
			activeTask.addTaskAttachment(record.getRecordId());
		}
		return activeTask;
	}

	/** The context of a plug-in run by the user on the task of the workflow (either may be null). */
	static ManagerContext of(HostFixture host, User user, ActiveWorkflow workflow, ActiveTask task) {
		// Client prompts go to the fixture's scripted client.
		return ServerManagerContext.from(ExemplarPluginContextRoot.of(ServerPluginContext.builder().dataMgmtServer(host.server)
				.user(user).activeWorkflow(workflow).activeTask(task).clientCallback(host.client.toOperations()).build()));
	}
}
