/*
 * Drives TaskUtilManager and related managers over one active run of workflow "Extraction",
 * version 1, whose four Sample tasks are Receive, Prep, Seq and Report. The run is rebuilt for
 * each test. Options set in setUp give the look-ups something to find, and each manager comes from
 * a context built around the shared run with one active task as current. Status tests trace how
 * single, linear and back operations change the four task statuses. Other tests cover task
 * definition changes, attachments, dependencies, latest workflow versions and per-run stored
 * objects.
 */
package com.renlavex.sapioutils.workflow;

import static org.junit.jupiter.api.Assertions.*;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.TaskDataForm;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarPluginContextRoot;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.shared.managers.*;
import com.renlavex.sapioutils.tags.TaskKey;

import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs of TaskUtilManager, the latest-version look-ups and stored workflow objects on a run of Receive, Prep, Seq, Report. */
class TaskJobsTest {

	HostFixture host;
	WorkflowManager wm;
	ActiveWorkflow run;
	List<ActiveTask> t;

	@BeforeEach
	void setUp() throws Exception {
		host = new HostFixture();
		wm = host.server.getWorkflowManager(host.user);
		Workflow wf = workflow("Extraction", 1, "Receive", "Prep", "Seq", "Report");
		// Receive gets ATTACH PROTOCOLS and PROVIDES DNA, Prep gets QC STEP and the Plate type,
		// Seq gets RUN TYPE, and Report gets WAIT FOR "DNA : RNA". The dependency test pairs WAIT
		// FOR with PROVIDES.
		Map<String, String> receive = wf.getTaskUsageList().get(0).getTask().getTaskOptions();
		receive.put("ATTACH PROTOCOLS", "");
		receive.put("PROVIDES", "DNA");
		wf.getTaskUsageList().get(1).getTask().setDataTypeName("Plate");
		wf.getTaskUsageList().get(1).getTask().getTaskOptions().put("QC STEP", "DNA");
		wf.getTaskUsageList().get(2).getTask().getTaskOptions().put("RUN TYPE", "PE150");
		wf.getTaskUsageList().get(3).getTask().getTaskOptions().put("WAIT FOR", "DNA : RNA");
		run = wm.createActiveWorkflow(host.user, wf);
		t = run.getActiveTaskList();
	}

	@AfterEach
	void tearDown() {
		host.close();
	}

	Workflow workflow(String name, long version, String... taskNames) throws Exception {
		Workflow wf = wm.createWorkflow(host.user);
		wf.setWorkflowName(name);
		wf.setVersion(version);
		for (String taskName : taskNames) {
			Task task = wm.createTask(host.user);
			task.setTaskName(taskName);
			task.setDataTypeName("Sample");
			wf.addTask(task);
		}
		return wf;
	}

	/**
	 * A context over the shared run with the given task as the current active task, plus an empty
	 * record list and the host's client callback.
	 */
	ManagerContext ctx(ActiveTask current) {
		return ServerManagerContext.from(ExemplarPluginContextRoot.of(ServerPluginContext.builder()
				.dataMgmtServer(host.server).user(host.user).activeWorkflow(run).activeTask(current)
				.dataRecordList(new ArrayList<>()).clientCallback(host.client.toOperations()).build()));
	}

	/**
	 * Shortcut for the TaskUtilManager whose current task is the one at the given index.
	 */
	TaskUtilManager tasks(int current) {
		return ctx(t.get(current)).getManager(TaskUtilManager.class);
	}

	/**
	 * Compares the statuses of the four active tasks in the order Receive, Prep, Seq, Report.
	 */
	void assertStatuses(Integer... expected) {
		assertEquals(List.of(expected), t.stream().map(ActiveTask::getStatus).collect(Collectors.toList()));
	}

	static List<Long> ids(List<DataRecord> records) {
		return records.stream().map(DataRecord::getRecordId).collect(Collectors.toList());
	}

	@Test
	void taskLookUpAndStatus() throws Exception {
		TaskUtilManager tu = tasks(1);
		assertSame(t.get(2), tu.getTask("Seq"));
		assertSame(t.get(0), tu.getPreviousTask("Receive"));
		assertSame(t.get(3), tu.getSubsequentTask("Report"));
		// A literal option name and a regex both find Receive's ATTACH PROTOCOLS option, even
		// though its value is empty.
		assertSame(t.get(0), tu.getPreviousTaskWithOption("ATTACH PROTOCOLS"));
		assertSame(t.get(0), tu.getPreviousTaskWithOption(Pattern.compile("ATTACH.*")));
		assertSame(t.get(2), tu.getSubsequentTaskWithOption("RUN TYPE"));
		assertSame(t.get(2), tu.getSubsequentTaskWithOption(Pattern.compile("RUN.*")));
		assertSame(t.get(2), tu.getSubsequentTaskWithOptionAndValue(new TaskKey("RUN TYPE"), "PE150"));
		// With true, hasTaskTags needs every listed option, so adding the missing QC STEP gives
		// false. With false, any single match is enough, here RUN.*.
		assertTrue(TaskUtilManager.hasTaskTags(t.get(2), true, "RUN TYPE"));
		assertFalse(TaskUtilManager.hasTaskTags(t.get(2), true, "RUN TYPE", "QC STEP"));
		assertTrue(TaskUtilManager.hasTaskTags(t.get(2), false, Pattern.compile("QC.*"), Pattern.compile("RUN.*")));

		// Receive starts at 1 and the others at 0. completeTask, disableTask and enableTask are
		// expected to set 2, 3 and 4.
		assertStatuses(1, 0, 0, 0);
		tu.completeTask("Receive");
		tu.disableTask("Seq");
		tu.enableTask("Report");
		assertStatuses(2, 0, 3, 4);
		// Linear forward calls change tasks from the current task, Prep, up to but not including
		// the named task. Naming Report sets Prep and Seq to 2 and leaves Report at 4.
		tu.linearCompleteTasks("Report");
		assertStatuses(2, 2, 2, 4);
		// Back calls change every task after the named one through the last. After Receive, that
		// means Prep, Seq and Report become 1.
		tu.linearBackEnableTasks("Receive");
		assertStatuses(2, 1, 1, 1);
		// Going forward to Seq touches only Prep.
		tu.linearDisableTasks("Seq");
		assertStatuses(2, 3, 1, 1);
		tu.linearEnableTasks("Report");
		assertStatuses(2, 4, 4, 1);
		// The back disable is expected to set 0, not the 3 that disableTask set, on Seq and
		// Report.
		tu.linearBackDisableTasks("Prep");
		assertStatuses(2, 4, 0, 0);
		tu.linearBackCompleteTasks("Receive");
		assertStatuses(2, 2, 2, 2);
		TaskStatusCriteria criteria = new TaskStatusCriteria();
		criteria.setStartingTaskName("Prep");
		criteria.setEndingTaskName("Report");
		criteria.setLinearOperation(true);
		criteria.setNewStatus(1);
		// The criteria run from Prep up to but not including Report, so Report keeps 2.
		tu.changeTask(t.get(3), criteria);
		assertStatuses(2, 1, 1, 2);
		tu.completeWorkflow();
		assertStatuses(2, 2, 2, 2);
	}

	@Test
	void taskDefinitions() throws Exception {
		TaskUtilManager tu = tasks(1);
		Task prep = t.get(1).getTask();
		// Moving Prep to Plate with two forms is expected to set its input type to Plate and its
		// display type to 1.
		tu.changeTaskDataType(prep, "Plate", List.of("Plate Form", "Location"), true);
		assertEquals("Plate", prep.getInputDataTypeName());
		assertEquals(1, prep.getDisplayType());
		tu.changeTaskType(t.get(1), 1);
		assertEquals(1, prep.getType());

		TaskChangeCriteria change = new TaskChangeCriteria();
		change.setShortDescription("Plate the samples");
		change.setAttachmentRequired(true);
		change.addForm("Location");
		change.addForm("QC");
		// Location is already a form and isn't added twice, while QC is appended with the next
		// order, 2.
		tu.changeTask(t.get(1), change);
		assertEquals("Plate the samples", prep.getShortDesc());
		assertTrue(prep.isAttachmentRequired());
		assertEquals(List.of("Plate:Plate Form:0", "Plate:Location:1", "Plate:QC:2"), forms(prep));

		change = new TaskChangeCriteria();
		change.setDataTypeName("Sample");
		change.addForm("Default");
		// A new data type replaces all the forms, leaving only Sample:Default:0.
		tu.changeTask(t.get(1), change);
		assertEquals(List.of("Sample:Default:0"), forms(prep));
	}

	static List<String> forms(Task task) {
		List<String> forms = new ArrayList<>();
		for (TaskDataForm form : task.getTaskDataFormList()) {
			// One "type:form:order" string per task data form, in list order.
			forms.add(form.getDataTypeName() + ":" + form.getDataFormName() + ":" + form.getOrder());
		}
		return forms;
	}

	@Test
	void taskAttachments() throws Exception {
		List<DataRecord> s = host.add("Sample", Map.of("SampleId", "S1"), Map.of("SampleId", "S2"),
				Map.of("SampleId", "S3"), Map.of("SampleId", "S4"));
		DataRecord plate = host.add("Plate", Map.of("PlateId", "P1")).get(0);
		// S3 and S4 become children of plate P1 and are committed before the task look-ups run.
		plate.addChild(s.get(2), host.user);
		plate.addChild(s.get(3), host.user);
		host.records.storeAndCommit("plate", host.user);

		// The current task is Seq, so calls without a task name attach to it.
		TaskUtilManager tu = tasks(2);
		// S1 is given twice but is expected to appear only once on Seq.
		tu.attachRecordsToTask(List.of(s.get(0), s.get(0), s.get(1)));
		tu.attachRecordToTask("Receive", s.get(0));
		tu.attachRecordsToTask("Prep", List.of(plate, s.get(2)));
		// The static form takes the active task directly and needs no manager.
		TaskUtilManager.attachRecordsToTask(t.get(3), List.of(s.get(3)));
		assertEquals(ids(List.of(s.get(0), s.get(1))), ids(t.get(2).getAttachedDataRecords(host.user)));
		assertEquals(ids(List.of(plate)), ids(tu.getRecordsFromTask("Prep", "Plate")));
		// A null type returns both of Prep's attachments.
		assertEquals(2, tu.getRecordsFromTask("Prep", null).size());

		// The plate attached to Prep is expected here. With the flag true, the text "late" is
		// expected to find it as well.
		assertEquals(plate.getRecordId(), tu.getPrevAttachment("Plate").getRecordId());
		assertEquals(plate.getRecordId(), tu.getPrevAttachment(true, "late").getRecordId());
		assertEquals(ids(List.of(s.get(0))), ids(tu.getPrevAttachments("Sample")));
		assertEquals(ids(List.of(s.get(0), s.get(1))), ids(tu.getAttachmentsFromEnd("Sample")));
		// Prep's samples are expected to be S3 and S4 through the plate, with S3, which is also
		// attached directly, listed only once.
		assertEquals(ids(List.of(s.get(2), s.get(3))), ids(tu.getSamplesFromTask(t.get(1))));

		// Removing by record id from the current task leaves only S1 on Seq.
		tu.removeTaskAttachments(List.of(s.get(1).getRecordId()));
		assertEquals(ids(List.of(s.get(0))), ids(t.get(2).getAttachedDataRecords(host.user)));
		// Clearing from Seq returns Seq and empties both it and Report, while Prep before it keeps
		// its two attachments.
		assertSame(t.get(2), tu.linearClearTaskAttachments("Seq"));
		assertTrue(t.get(2).getTaskAttachmentList().isEmpty() && t.get(3).getTaskAttachmentList().isEmpty());
		assertEquals(2, t.get(1).getTaskAttachmentList().size());
	}

	static List<Long> enablers(ActiveTask task) {
		// Ids of the task enablers on the task usage.
		return task.getTaskUsage().getTaskEnablerList().stream().map(e -> e.getTaskEnablerId()).collect(Collectors.toList());
	}

	@Test
	void dependencies() throws Exception {
		TaskUtilManager tu = tasks(0);
		// Receive is set to complete by hand, and updateActiveWorkflowStatus then moves Prep from
		// 0 to 1.
		t.get(0).setStatus(2);
		tu.updateActiveWorkflowStatus(run);
		assertStatuses(2, 1, 0, 0);

		// Disabling Prep and removing it as a dependency leaves Seq with no enablers, and Seq
		// becomes 1.
		tu.disableTaskRemoveDependency(t.get(1));
		assertStatuses(2, 3, 1, 0);
		assertTrue(t.get(2).getTaskUsage().getTaskEnablerList().isEmpty());
		// Removing Seq from Report's dependencies likewise sets Report to 1.
		tu.removeTaskFromDependencyList(t.get(2), t.get(3));
		assertStatuses(2, 3, 1, 1);

		// Resetting Receive sets it to 1 and Prep back to 0, while Seq and Report, no longer tied
		// to Prep, keep 1.
		tu.resetTaskAndDependencies(t.get(0));
		assertStatuses(1, 0, 1, 1);

		// Report waits for DNA ("DNA : RNA") and Receive provides DNA. So Receive's usage becomes
		// Report's only enabler, and Report drops to 0 while Receive is incomplete.
		tu.changeDependenciesWithTaskOptions("DNA", "WAIT FOR", "PROVIDES");
		assertEquals(List.of(t.get(0).getTaskUsageId()), enablers(t.get(3)));
		assertStatuses(1, 0, 1, 0);
		// Enablers are cleared first, so the regex-key variant has to rebuild the same link
		// itself.
		t.get(3).getTaskUsage().removeAllTaskEnablers();
		tu.changeDependenciesWithTaskOptions("DNA", new TaskKey(Pattern.compile("WAIT.*"), "WAIT"),
				new TaskKey(Pattern.compile("PROV.*"), "PROV"), run);
		assertEquals(List.of(t.get(0).getTaskUsageId()), enablers(t.get(3)));

		// Once every task is at 2, the run itself is expected to be marked complete.
		t.forEach(task -> task.setStatus(2));
		tu.updateActiveWorkflowStatus(run);
		assertEquals(ActiveWorkflow.STATUS_COMPLETE, run.getStatus());
	}

	@Test
	void latestWorkflowVersion() throws Exception {
		// Version 3 is created before version 2, so every look-up below has to choose by version
		// number and not by creation order.
		workflow("Extraction", 3);
		workflow("Extraction", 2);
		workflow("QC", 1);
		ManagerContext ctx = ctx(t.get(0));
		WorkflowHelper helper = ctx.getManager(WorkflowHelper.class);
		WorkflowManagerExtender extender = new WorkflowManagerExtender(ctx, wm);
		assertEquals(3, helper.getNextWorkflow("Extraction", host.user).getVersion());
		assertEquals(3, extender.getNextWorkflow("Extraction", host.user).getVersion());
		assertEquals(3, helper.getLatestVersionOfWorkflow("Extraction", host.user).getVersion());
		assertEquals(3, extender.getLatestVersionOfWorkflow("Extraction", host.user).getVersion());
		// Each latest-version list holds one workflow per name: Extraction v3 and QC v1.
		for (List<Workflow> latest : List.of(helper.getWorkflowLatestVersionList(host.user),
				extender.getWorkflowLatestVersionList(host.user))) {
			assertEquals(Set.of("Extraction v3", "QC v1"),
					latest.stream().map(w -> w.getWorkflowName() + " v" + w.getVersion()).collect(Collectors.toSet()));
		}
		assertEquals(3, tasks(0).getMostRecentWorkflow("Extraction").getVersion());
	}

	@Test
	void storedWorkflowObjects() throws Exception {
		SerializedWorkflowObjectManager stored = ctx(t.get(0)).getManager(SerializedWorkflowObjectManager.class);
		// A mutable list and an Integer are stored under separate keys.
		stored.storeObject("plan", new ArrayList<>(List.of("A1", "B1")));
		stored.storeObject("count", 5);
		assertEquals(List.of("A1", "B1"), stored.getStoredObject("plan"));
		stored.removeStoredObject("plan");
		// A removed key reads back as null while other keys are unaffected, and
		// removeAllObjectsStored clears the rest.
		assertNull(stored.getStoredObject("plan"));
		assertEquals(5, stored.getStoredObject("count"));
		stored.removeAllObjectsStored();
		assertNull(stored.getStoredObject("count"));
	}
}
