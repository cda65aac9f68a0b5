/*
 * Tests TrackerManager and ReprocessingHandler on a process named "Seq" with three steps,
 * Extraction, LibraryPrep and Sequencing, which setUp stores before each test. Helpers add
 * samples, AssignedProcess records holding samples as children, and a running workflow whose
 * context is handed to the manager; workflow keeps the last workflow built so tests can read its
 * id and tasks. Statuses are "Ready for -", "In Process -", "Completed -" or "Failed -" followed
 * by a workflow name, and status() reads the status field that fits each record type. Dialog
 * answers are given to h.client before the call that shows them.
 */
package com.renlavex.sapioutils.tracker;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.HostServerPluginManager;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.plugin.ServerPluginDescriptor;
import com.renlavex.api.servermanager.ServerVersionInfo;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.plugin.workflows.process.reprocessing.ReprocessSelectionList;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarPluginContextRoot;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.ReprocessingHandler;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.SampleProcessAssignmentParams;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class TrackerJobsTest {
	/**
	 * Made new in setUp and closed in tearDown, so no records carry over between tests.
	 */
	HostFixture h;

	/**
	 * Pairs alternating arguments into a mutable HashMap: m("A", 1, "B", 2) gives {A=1, B=2}. Keys
	 * must be Strings, an odd count fails on the missing value, null values are accepted unlike
	 * with Map.of, and no arguments give an empty map.
	 */
	public static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	@BeforeEach
	void setUp() throws Exception {
		h = new HostFixture();
		DataRecord process = h.add("Process", m("ProcessName", "Seq", "IsActive", true)).get(0);
		// Each row is workflow name, input sample type and output sample type; Sequencing has
		// neither type.
		String[][] steps = { { "Extraction", "Blood", "DNA" }, { "LibraryPrep", "DNA", "Library" }, { "Sequencing", "", "" } };
		for (int i = 0; i < steps.length; i++) {
			// The cast applies to i before the addition, so the step numbers are the longs 1, 2
			// and 3.
			process.addChild("ProcessWorkflow", m("ProcessName", "Seq", "WorkflowName", steps[i][0], "ProcessStepNumber",
					(long) i + 1, "InputSampleType", steps[i][1], "OutputSampleType", steps[i][2]), h.user);
		}
		// Committed so the process is stored before any test queries it.
		h.records.storeAndCommit("process", h.user);
	}

	@AfterEach
	void tearDown() {
		h.close();
	}

	TrackerManager tracker() {
		// Asks a new ManagerContext for the manager on each call.
		return h.managerContext(List.of()).getManager(TrackerManager.class);
	}

	/**
	 * Every sample made here has type Blood, the input type of the Extraction step.
	 */
	DataRecord sample(String id, String status) throws Exception {
		return h.add("Sample", m("SampleId", id, "ExemplarSampleStatus", status, "ExemplarSampleType", "Blood")).get(0);
	}

	/** An AssignedProcess of "Seq" at the step, with the samples as children. */
	DataRecord assigned(String status, long step, DataRecord... samples) throws Exception {
		DataRecord ap = h.records.addDataRecord("AssignedProcess", m("ProcessName", "Seq", "Status", status,
				"ProcessStepNumber", step), h.user);
		for (DataRecord sample : samples) {
			ap.addChild(sample, h.user);
		}
		// Committed so the links from the samples to the process are stored.
		h.records.storeAndCommit("assigned", h.user);
		return ap;
	}

	/**
	 * Set by workflowContext and replaced by each later call, so it holds the latest workflow.
	 */
	ActiveWorkflow workflow;

	/** A running workflow: select samples, the experiment (attached), its protocols (the active task). */
	ManagerContext workflowContext(String name, DataRecord experiment, String... laterTasks) throws Exception {
		WorkflowManager manager = h.server.getWorkflowManager(h.user);
		Workflow definition = manager.createWorkflow(h.user);
		definition.setWorkflowName(name);
		// Task order fixes the indexes used below: 0 selects samples, 1 holds the experiment, 2 is
		// the protocol step, and any later tasks follow.
		List<String> types = new ArrayList<>(List.of("Sample", "LibraryPrepExperiment", "LibraryPrepProtocol"));
		types.addAll(List.of(laterTasks));
		for (String type : types) {
			Task task = manager.createTask(h.user);
			task.setTaskName(type);
			task.setDataTypeName(type);
			definition.addTask(task);
		}
		workflow = manager.createActiveWorkflow(h.user, definition);
		List<ActiveTask> tasks = workflow.getActiveTaskList();
		// The experiment is attached to task 1, and task 2 is made the active task.
		tasks.get(1).addTaskAttachment(experiment.getRecordId());
		ServerPluginContext context = ServerPluginContext.builder().dataMgmtServer(h.server).user(h.user)
				.clientCallback(h.client.toOperations()).activeWorkflow(workflow).activeTask(tasks.get(2)).build();
		return ServerManagerContext.from(ExemplarPluginContextRoot.of(context));
	}

	String status(DataRecord record) throws Exception {
		// Plates keep their status in ExemplarPlateStatus, samples in ExemplarSampleStatus, and
		// every other type, such as AssignedProcess or ProcessWorkflowTracking, in Status.
		return record.getStringVal(record.getDataTypeName().equals("Plate") ? "ExemplarPlateStatus"
				: record.getDataTypeName().equals("Sample") ? "ExemplarSampleStatus" : "Status", h.user);
	}

	@Test
	void processDefinitions() throws Exception {
		TrackerManager tracker = tracker();
		// Names come back in step-number order.
		assertEquals(List.of("Extraction", "LibraryPrep", "Sequencing"), tracker.getProcessWorkflowList("Seq"));
		// a process with no records, asked after the cache is filled, leaves the cached lists alone
		assertEquals(List.of(), tracker.getProcessWorkflowList("Empty"));
		assertEquals(List.of("Extraction", "LibraryPrep", "Sequencing"), tracker.getProcessWorkflowList("Seq"));
		assertEquals("LibraryPrep", tracker.getNextWorkflow("Seq", 1));
		// Step 3 is the last, so there is no next workflow.
		assertNull(tracker.getNextWorkflow("Seq", 3));
		assertEquals("Extraction", tracker.getPrevWorkflow("Seq", 2));
		assertEquals("Extraction", tracker.getFirstWorkflow("Seq"));
		// Only the LibraryPrep and Sequencing steps are expected for DNA; Extraction, which takes
		// Blood, is left out.
		List<DataRecord> forDna = tracker.getProcessWorkflowList("DNA", List.of("Seq"));
		assertEquals(List.of("LibraryPrep", "Sequencing"), h.records.getValueList(forDna, "WorkflowName", h.user));
		DataRecord s1 = sample("S1", "Ready for - Extraction");
		assigned("Ready for - Extraction", 1, s1);
		// S1 is in one Seq process, so one list of its three workflow names comes back.
		assertEquals(List.of(List.of("Extraction", "LibraryPrep", "Sequencing")), tracker.getProcessWorkflowsLists(s1));
	}

	@Test
	void statusMerge() throws Exception {
		DataRecord plate = h.add("Plate", m("PlateId", "P1")).get(0);
		plate.addChild("Sample", m("SampleId", "W1", "ExemplarSampleStatus", "Ready for - LibraryPrep"), h.user);
		plate.addChild("Sample", m("SampleId", "W2", "ExemplarSampleStatus", "In Process - Extraction"), h.user);
		// This well has a blank SampleId.
		plate.addChild("Sample", m("SampleId", "", "ExemplarSampleStatus", "In Process - LibraryPrep"), h.user);
		tracker().updatePlateStatus(List.of(plate));
		h.records.storeAndCommit("plate", h.user);
		// From these three wells the plate is expected to take "In Process - Extraction".
		assertEquals("In Process - Extraction", plate.getStringVal("ExemplarPlateStatus", h.user));
	}

	@Test
	void requestsForSamples() throws Exception {
		List<DataRecord> requests = h.add("Request", m("RequestId", "R1"), m("RequestId", "R2"));
		DataRecord s1 = sample("S1", "Ready for - Extraction");
		DataRecord s2 = requests.get(1).addChild("Sample", m("SampleId", "S2"), h.user);
		// S1 reaches R1 only through the RequestRecordId on its AssignedProcess, while S2 is a
		// direct child of R2.
		DataRecord ap = h.records.addDataRecord("AssignedProcess", m("ProcessName", "Seq",
				"RequestRecordId", requests.get(0).getRecordId()), h.user);
		ap.addChild(s1, h.user);
		h.records.storeAndCommit("requests", h.user);
		// One list of requests per sample, in the order the samples were given.
		assertEquals(List.of(List.of(requests.get(0)), List.of(requests.get(1))), tracker().getRequestsForSamples(List.of(s1, s2)));
		assertEquals(List.of(requests.get(1)), tracker().getRequestsForSample(s2));
	}

	@Test
	void assignToProcess() throws Exception {
		DataRecord plate = h.add("Plate", m("PlateId", "P1")).get(0);
		DataRecord s1 = plate.addChild("Sample", m("SampleId", "S1", "ExemplarSampleType", "Blood"), h.user);
		DataRecord s2 = sample("S2", "Received");
		// S2 already has a process at the Sequencing step, which is expected to be deleted on
		// reassignment.
		DataRecord old = assigned("Ready for - Sequencing", 3, s2);
		// One table answer with a row per new request, each naming it "Study".
		h.client.answer(List.of(m("RequestName", "Study"), m("RequestName", "Study")));
		tracker().assignSamplesToProcess(List.of(
				new SampleProcessAssignmentParams("S1", "Seq", "Extraction", "REQ-1", false, false),
				new SampleProcessAssignmentParams("S2", "Seq", "Extraction", "REQ-2", false, false)), true);

		assertTrue(old.isDeleted());
		for (DataRecord sample : List.of(s1, s2)) {
			assertEquals("Ready for - Extraction", status(sample));
			DataRecord ap = sample.getParentsOfType("AssignedProcess", h.user).get(0);
			assertEquals("Ready for - Extraction", status(ap));
			// Both new processes start at step 1, the Extraction step, with the request they were
			// filed under as RequestRecordId.
			assertEquals(1L, ap.getLongVal("ProcessStepNumber", h.user));
			DataRecord request = sample.getParentsOfType("Request", h.user).get(0);
			assertEquals(request.getRecordId(), ap.getLongVal("RequestRecordId", h.user));
			assertEquals("Study", request.getStringVal("RequestName", h.user));
		}
		assertEquals("REQ-2", s2.getParentsOfType("Request", h.user).get(0).getStringVal("RequestId", h.user));
		// The plate holding S1 takes the status of its sample.
		assertEquals("Ready for - Extraction", status(plate));

		// a sample that shares an AssignedProcess takes only the status of its new process
		DataRecord s3 = sample("S3", "Ready for - Extraction");
		DataRecord shared = assigned("Ready for - Extraction", 1, s3, sample("S4", "Ready for - Extraction"));
		// 2L is the step number of LibraryPrep in Seq.
		tracker().assignSamplesToProcess(List.of(new SampleProcessAssignmentParams("S3", "Seq", "LibraryPrep", 2L, "REQ-1", false, false)), false);
		// S3 moves to LibraryPrep while S4 stays alone in the shared process.
		assertEquals(List.of("Ready for - LibraryPrep", 1), List.of(status(s3), shared.getChildrenOfType("Sample", h.user).length));
	}

	@Test
	void startWorkflow() throws Exception {
		DataRecord experiment = h.add("LibraryPrepExperiment", m("ExperimentId", "E1")).get(0);
		DataRecord plate = h.add("Plate", m("PlateId", "P1")).get(0);
		DataRecord s1 = plate.addChild("Sample", m("SampleId", "S1", "ExemplarSampleStatus", "Ready for - Extraction"), h.user);
		DataRecord s2 = sample("S2", "Ready for - Extraction");
		DataRecord ap1 = assigned("Ready for - Extraction", 1, s1);
		// S2's process stands at Sequencing although the sample is ready for Extraction.
		DataRecord ap2 = assigned("Ready for - Sequencing", 3, s2);
		DataRecord batch = h.add("Batch", m("BatchId", "B1")).get(0);
		batch.addChildren(List.of(s1, s2), h.user);
		ManagerContext context = workflowContext("Extraction", experiment);
		// Passing the batch starts both of its samples in the running Extraction workflow.
		new TrackerManager(context).updateSamples(List.of(batch));
		h.records.storeAndCommit("start", h.user);

		assertEquals("In Process - Extraction", status(s1));
		assertEquals("In Process - Extraction", status(s2));
		assertEquals(workflow.getActiveWorkflowId(), s1.getLongVal("ActiveWorkflowId", h.user));
		assertEquals("In Process - Extraction", status(ap1));
		// The process waiting at another step keeps its old status behind a "Did Not Finish: "
		// prefix.
		assertEquals("Did Not Finish: Ready for - Sequencing", status(ap2));
		assertEquals("In Process - Extraction", status(plate));
		// The active task's type is LibraryPrepProtocol, so S1 gets one protocol record.
		assertEquals(1, s1.getChildrenOfType("LibraryPrepProtocol", h.user).length);
		// The experiment attached to task 1 takes both samples as children, in batch order.
		assertEquals(List.of(s1, s2), List.of(experiment.getChildrenOfType("Sample", h.user)));

		// a plate starts its wells; a protocol attached earlier in the workflow is matched by SampleId
		DataRecord plate2 = h.add("Plate", m("PlateId", "P2")).get(0);
		DataRecord w1 = plate2.addChild("Sample", m("SampleId", "W1", "ExemplarSampleStatus", "Ready for - LibraryPrep"), h.user);
		DataRecord w2 = plate2.addChild("Sample", m("SampleId", "W2", "ExemplarSampleStatus", "Ready for - LibraryPrep"), h.user);
		DataRecord matched = h.add("LibraryPrepProtocol", m("SampleId", "W2")).get(0);
		// Adds a fourth task of type Sample and replaces workflow and context with new ones.
		context = workflowContext("LibraryPrep", h.add("LibraryPrepExperiment", m()).get(0), "Sample");
		// The existing protocol for W2 is attached to the protocol task of the new workflow.
		workflow.getActiveTaskList().get(2).addTaskAttachment(matched.getRecordId());
		new TrackerManager(context).updateSamples(List.of(plate2));
		h.records.storeAndCommit("plate", h.user);
		assertEquals(List.of("In Process - LibraryPrep", "In Process - LibraryPrep", "In Process - LibraryPrep"),
				List.of(status(w1), status(w2), status(plate2)));
		// W2 reuses the attached protocol that carries its SampleId, while W1 gets a new one.
		assertEquals(List.of(matched), List.of(w2.getChildrenOfType("LibraryPrepProtocol", h.user)));
		DataRecord made = w1.getChildrenOfType("LibraryPrepProtocol", h.user)[0];
		assertNotEquals(matched, made);

		// a notebook experiment passed in, not the context's, takes the samples
		DataRecord eln = h.add("ELNExperiment_QuantExp", m()).get(0);
		NotebookExperiment notebook = h.server.getNotebookExperimentManager(h.user).createNotebookExperiment("Quant", eln.getRecordId(), null);
		DataRecord s3 = sample("S3", "Ready for - Quant");
		// S3 is ready for a Quant step that is not part of Seq; the notebook's record, not the
		// context's experiment, is expected to take it.
		new TrackerManager(context).updateSamples(List.of(s3), notebook, true);
		assertEquals(List.of(s3), List.of(eln.getChildrenOfType("Sample", h.user)));
	}

	@Test
	void completeWorkflow() throws Exception {
		DataRecord experiment = h.add("LibraryPrepExperiment", m("ExperimentId", "E1")).get(0);
		ManagerContext context = workflowContext("Extraction", experiment);
		long id = workflow.getActiveWorkflowId();
		// The parent carries the workflow's id.
		DataRecord parent = h.add("Sample", m("SampleId", "S0", "ExemplarSampleStatus", "In Process - Extraction",
				"ActiveWorkflowId", id)).get(0);
		DataRecord plate = h.add("Plate", m("PlateId", "P1")).get(0);
		DataRecord s1 = plate.addChild("Sample", m("SampleId", "S1", "ExemplarSampleStatus", "In Process - Extraction",
				"ExemplarSampleType", "Blood"), h.user);
		// S1 is a child of both the plate and the parent sample.
		parent.addChild(s1, h.user);
		DataRecord ap = assigned("In Process - Extraction", 1, s1);
		new TrackerManager(context).completeWorkflow(workflow, new ArrayList<>(List.of(s1)));
		h.records.storeAndCommit("complete", h.user);

		assertEquals("Ready for - LibraryPrep", status(s1));
		// Completing Extraction sets the type to DNA, the output type of that step.
		assertEquals("DNA", s1.getStringVal("ExemplarSampleType", h.user));
		assertEquals("Ready for - LibraryPrep", status(ap));
		// The process advances to step 2, LibraryPrep.
		assertEquals(2L, ap.getLongVal("ProcessStepNumber", h.user));
		// The parent in the same workflow is marked as completed.
		assertEquals("Completed - Extraction", status(parent));
		assertEquals("Ready for - LibraryPrep", status(plate));
		// Every task of the workflow ends COMPLETE.
		assertTrue(workflow.getActiveTaskList().stream().allMatch(t -> t.getStatus() == ActiveTask.COMPLETE));
	}

	@Test
	void aliquotTracking() throws Exception {
		ManagerContext context = workflowContext("Extraction", h.add("LibraryPrepExperiment", m()).get(0));
		DataRecord parent = h.add("Sample", m("SampleId", "S1", "ExemplarSampleStatus", "In Process - Extraction",
				"Volume", 10.0)).get(0);
		DataRecord ap = assigned("In Process - Extraction", 1, parent);
		DataRecord a1 = parent.addChild("Sample", m("SampleId", "S1_1"), h.user);
		DataRecord a2 = parent.addChild("Sample", m("SampleId", "S1_2"), h.user);
		// The two aliquots of S1, which is in process for Extraction.
		new TrackerManager(context).processAliquots(List.of(a1, a2), "Sample", true, true);
		h.records.storeAndCommit("aliquots", h.user);

		assertEquals("In Process - Extraction", status(a1));
		assertEquals(workflow.getActiveWorkflowId(), a2.getLongVal("ActiveWorkflowId", h.user));
		// A1 takes over the parent's process, which then holds only A1, while A2 gets a copy.
		assertEquals(List.of(a1), List.of(ap.getChildrenOfType("Sample", h.user)));
		DataRecord copy = a2.getParentsOfType("AssignedProcess", h.user).get(0);
		assertNotEquals(ap, copy);
		assertEquals("In Process - Extraction", status(copy));
		// Each process gets a ReturnPoint naming the parent S1, the workflow to return to and
		// point 1.
		for (DataRecord process : List.of(ap, copy)) {
			DataRecord point = process.getChildrenOfType("ReturnPoint", h.user)[0];
			assertEquals("S1", point.getStringVal("SampleId", h.user));
			assertEquals("Extraction", point.getStringVal("NextWorkflow", h.user));
			assertEquals(1L, point.getLongVal("ProcessPointNumber", h.user));
		}

		DataRecord s2 = sample("S2", "Ready for - Extraction");
		DataRecord s3 = sample("S3", "Ready for - Extraction");
		DataRecord shared = assigned("Ready for - Extraction", 1, s2, s3);
		// S2 and S3 share one process before the split.
		new TrackerManager(context).splitSharedProcesses(List.of(s2, s3));
		h.records.storeAndCommit("split", h.user);
		assertEquals(List.of(s2), List.of(shared.getChildrenOfType("Sample", h.user)));
		DataRecord own = s3.getParentsOfType("AssignedProcess", h.user).get(0);
		// The new process copies the shared one's step and status.
		assertEquals(1L, own.getLongVal("ProcessStepNumber", h.user));
		assertEquals("Ready for - Extraction", status(own));
	}

	@Test
	void workflowTracking() throws Exception {
		ManagerContext context = workflowContext("Sequencing", h.add("LibraryPrepExperiment", m()).get(0));
		DataRecord s1 = sample("S1", "Completed - Sequencing");
		DataRecord ap = assigned("Completed - Sequencing", 3, s1);
		// Rows: Extraction ran from 5 hours ago to 4 hours ago; Sequencing started 90 minutes ago
		// and has no end.
		long now = System.currentTimeMillis();
		DataRecord first = ap.addChild("ProcessWorkflowTracking", m("WorkflowName", "Extraction", "StartDate",
				now - 5 * 3600_000L, "EndDate", now - 4 * 3600_000L, "WorkflowEndUserId", "labtech"), h.user);
		DataRecord last = ap.addChild("ProcessWorkflowTracking", m("WorkflowName", "Sequencing", "StartDate",
				now - 90 * 60_000L), h.user);
		h.records.storeAndCommit("tracking", h.user);
		TrackerManager tracker = new TrackerManager(context);
		tracker.populateWorkflowInfoForProcessWorkflowTracking(List.of(s1), workflow);
		tracker.endSampleWorkflowTracking(List.of(s1), List.of("Completed - Sequencing"));
		h.records.storeAndCommit("ended", h.user);

		assertEquals(workflow.getActiveWorkflowId(), last.getLongVal("WorkflowIdNumber", h.user));
		assertEquals(1L, last.getLongVal("WorkflowVersion", h.user));
		assertEquals("Completed - Sequencing", status(last));
		assertEquals("labtech", last.getStringVal("WorkflowEndUserId", h.user));
		// The open row started 90 minutes ago: 90 = 1 × 60 + 30, so 1 hour and 30 minutes.
		assertEquals(1L, last.getLongVal("TurnAroundHours", h.user));
		assertEquals(30L, last.getLongVal("TurnAroundMinutes", h.user));
		// The row that already had an end date gets no turnaround.
		assertNull(first.getValue("TurnAroundHours", h.user));
		// The process total of 5 hours matches the time since the first row started.
		assertEquals(5L, ap.getLongVal("TurnAroundHours", h.user));
		assertNotNull(ap.getValue("CompletedDate", h.user));
	}

	@Test
	void dropFromWorkflow() throws Exception {
		DataRecord experiment = h.add("LibraryPrepExperiment", m("ExperimentId", "E1")).get(0);
		ManagerContext context = workflowContext("LibraryPrep", experiment);
		DataRecord s1 = sample("S1", "In Process - LibraryPrep");
		DataRecord plate = h.add("Plate", m("PlateId", "P1")).get(0);
		DataRecord aliquot = plate.addChild("Sample", m("SampleId", "S1_1", "IsPooled", false), h.user);
		s1.addChild(aliquot, h.user);
		DataRecord ap = assigned("In Process - LibraryPrep", 2, aliquot);
		DataRecord protocol = experiment.addChild("LibraryPrepProtocol", m("SampleId", "S1_1"), h.user);
		DataRecord batch = experiment.addChild("Batch", m("BatchId", "B1", "NumberOfSamples", 1L), h.user);
		// The batch holds the parent S1, while S1's aliquot sits on the plate with its own process
		// at step 2.
		batch.addChild(s1, h.user);
		h.records.storeAndCommit("workflow", h.user);
		List<ActiveTask> tasks = workflow.getActiveTaskList();
		// The sample task holds S1 and its aliquot; the protocol task holds the protocol.
		tasks.get(0).addTaskAttachments(List.of(s1.getRecordId(), aliquot.getRecordId()));
		tasks.get(2).addTaskAttachment(protocol.getRecordId());

		// The first dialog is confirmed and the second refused, which cancels the drop.
		h.client.answers(true, false);
		assertThrows(CancelException.class, () -> new TrackerManager(context).dropSamplesFromWorkflow(List.of(s1), true, false));
		// The cancelled drop is rolled back so the checks below see the records as before.
		h.records.rollbackChanges(h.user);
		assertFalse(aliquot.isDeleted());
		assertEquals("In Process - LibraryPrep", status(s1));

		h.client.answers(true, true);
		new TrackerManager(context).dropSamplesFromWorkflow(List.of(s1), true, false);
		// Dropping S1 removes its aliquot, the aliquot's protocol, the plate and the batch.
		assertEquals(List.of(true, true, true, true), List.of(aliquot.isDeleted(), protocol.isDeleted(), plate.isDeleted(), batch.isDeleted()));
		// The aliquot's process is moved to S1, which goes back to "Ready for - LibraryPrep".
		assertEquals(List.of(ap), s1.getParentsOfType("AssignedProcess", h.user));
		assertEquals("Ready for - LibraryPrep", status(s1));
		// Nothing is left attached to the sample task.
		assertTrue(tasks.get(0).getAttachedDataRecords(h.user).isEmpty());
	}

	@Test
	void dropKeepsOtherSamples() throws Exception {
		ManagerContext context = workflowContext("LibraryPrep", h.add("LibraryPrepExperiment", m()).get(0));
		DataRecord s1 = sample("S1", "In Process - LibraryPrep");
		// The id "S10" begins with "S1", but this sample is not in the list to drop.
		DataRecord s10 = sample("S10", "In Process - LibraryPrep");
		// S2 cannot be dropped: it has a pooled descendant, listed after a plain aliquot
		DataRecord s2 = sample("S2", "In Process - LibraryPrep");
		DataRecord aliquot = s2.addChild("Sample", m("SampleId", "S2_1", "IsPooled", false), h.user);
		DataRecord pool = s2.addChild("Sample", m("SampleId", "P1", "IsPooled", true), h.user);
		h.records.storeAndCommit("workflow", h.user);
		workflow.getActiveTaskList().get(0).addTaskAttachments(List.of(s1.getRecordId(), s10.getRecordId(),
				s2.getRecordId(), aliquot.getRecordId(), pool.getRecordId()));

		// No answers are set for this call.
		new TrackerManager(context).dropSamplesFromWorkflow(List.of(s1, s2), false, false);
		// S10 is kept, and S2's plain aliquot stays because S2 itself cannot be dropped.
		assertEquals(List.of(false, false), List.of(s10.isDeleted(), aliquot.isDeleted()));
	}

	/**
	 * Both the point number and the step number take the given number; SampleId and SampleRecordId
	 * come from the sample.
	 */
	DataRecord returnPoint(DataRecord ap, DataRecord sample, String next, long number) throws Exception {
		return ap.addChild("ReturnPoint", m("SampleId", sample.getStringVal("SampleId", h.user), "SampleRecordId",
				sample.getRecordId(), "NextWorkflow", next, "ProcessPointNumber", number, "ProcessStepNumber", number), h.user);
	}

	@Test
	void failAndReprocess() throws Exception {
		ManagerContext context = workflowContext("LibraryPrep", h.add("LibraryPrepExperiment", m()).get(0));
		long id = workflow.getActiveWorkflowId();
		DataRecord parent = h.add("Sample", m("SampleId", "F0", "ExemplarSampleStatus", "In Process - LibraryPrep",
				"ActiveWorkflowId", id)).get(0);
		// F1 is the sample that fails; it sits under F0 and on plate PF, and its protocol matches
		// it by SampleId and workflow id.
		DataRecord failed = parent.addChild("Sample", m("SampleId", "F1", "ExemplarSampleStatus", "In Process - LibraryPrep",
				"ActiveWorkflowId", id), h.user);
		DataRecord failedAp = assigned("In Process - LibraryPrep", 2, failed);
		DataRecord plate = h.add("Plate", m("PlateId", "PF", "ExemplarPlateStatus", "In Process - LibraryPrep")).get(0);
		plate.addChild(failed, h.user);
		DataRecord protocol = h.add("LibraryPrepProtocol", m("SampleId", "F1", "ActiveWorkflowId", id)).get(0);
		DataRecord origin = h.add("Sample", m("SampleId", "O1", "Volume", 5.0)).get(0);
		DataRecord redo = sample("R1", "In Process - LibraryPrep");
		DataRecord redoAp = assigned("In Process - LibraryPrep", 2, redo);
		// R1's process holds two return points to O1: back to Extraction at 1 and to LibraryPrep
		// at 2.
		DataRecord back = returnPoint(redoAp, origin, "Extraction", 1);
		DataRecord later = returnPoint(redoAp, origin, "LibraryPrep", 2);
		h.records.storeAndCommit("points", h.user);
		ActiveTask task = workflow.getActiveTaskList().get(2);
		// The active task holds the failed sample, its protocol and R1.
		task.addTaskAttachments(List.of(failed.getRecordId(), protocol.getRecordId(), redo.getRecordId()));

		// Build 548 with ReprocessSelectionList registered; the second answer picks the return
		// point labelled by SampleId and next workflow, "O1(Extraction)".
		h.server.setServerVersionInfo(new ServerVersionInfo("7.11", 548));
		HostServerPluginManager.registry(h.server).register(ServerPluginDescriptor.of(ReprocessSelectionList.class));
		h.client.answers(true, List.of(m("_RP_SelectedReturnPoint", "O1(Extraction)")));
		new ReprocessingHandler(context).reprocess(List.of(failed), List.of(redo), true);
		h.records.storeAndCommit("reprocess", h.user);

		// F1, its process and its plate fail, while its parent F0 is marked as completed.
		assertEquals("Failed - LibraryPrep", status(failed));
		assertEquals("Failed - LibraryPrep", status(failedAp));
		assertEquals("Failed - LibraryPrep", status(plate));
		assertEquals("Completed - LibraryPrep", status(parent));
		// The failed sample and its protocol leave the active task; R1 stays.
		assertEquals(List.of(redo), task.getAttachedDataRecords(h.user));
		assertEquals("Ready for - Extraction", status(redoAp));
		// The chosen point sends R1's process back to step 1.
		assertEquals(1L, redoAp.getLongVal("ProcessStepNumber", h.user));
		assertEquals(List.of(true, true), List.of(redoAp.getValue("Reprocessing", h.user), redoAp.getValue("HasBeenReprocessed", h.user)));
		// Both return points of R1's process are removed, not only the chosen one.
		assertEquals(List.of(true, true), List.of(back.isDeleted(), later.isDeleted()));
		// The origin O1 replaces R1 in the process and becomes ready for Extraction.
		assertEquals(List.of(origin), List.of(redoAp.getChildrenOfType("Sample", h.user)));
		assertEquals("Ready for - Extraction", status(origin));

		// before build 548 the table with a check box per return point is shown
		h.server.setServerVersionInfo(new ServerVersionInfo("7.10", 547));
		DataRecord redo2 = sample("R2", "In Process - LibraryPrep");
		DataRecord redo2Ap = assigned("In Process - LibraryPrep", 2, redo2);
		// A single point, back to LibraryPrep at 1.
		returnPoint(redo2Ap, origin, "LibraryPrep", 1);
		// The check box name carries the point's number, 1.
		h.client.answers(List.of(m("ReturnPointSelected_1", true)));
		new ReprocessingHandler(context).handleReprocessing(List.of(redo2));
		assertEquals("Ready for - LibraryPrep", status(redo2Ap));
		// The second table dialog of this test is the return-point table.
		assertEquals("Select Return Points", h.client.getDisplays("showTableEntryDialog").get(1).getTitle());
	}
}
