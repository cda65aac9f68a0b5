/*
 * Exercises DataRecordUtilManager on a fresh HostFixture per test; the manager comes from a
 * context with no records. It covers tree navigation, bulk field reads and writes, and
 * where-clause building including negation over large lists. It also covers cascading deletes,
 * field copying between types, uniqueness checks and workflow experiments and protocols. The last
 * tests cover id allocation and query by example through a pre-answered dialog.
 */
package com.renlavex.sapioutils.records;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarPluginContextRoot;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DataRecordUtilManager on records of the stand-in host. */
class DataRecordUtilManagerJobsTest {

	private HostFixture host;
	private DataRecordUtilManager util;

	@BeforeEach
	void start() throws Exception {
		host = new HostFixture();
		// Built over an empty record list; only the workflow test needs a context with an active
		// task.
		util = host.managerContext(List.of()).getManager(DataRecordUtilManager.class);
	}

	@AfterEach
	void stop() {
		host.close();
	}

	/**
	 * Turns a record, or nested lists of records, into the same shape of record ids, so assertions
	 * compare ids rather than record objects. Null stays null.
	 */
	private Object ids(Object records) {
		if (records instanceof DataRecord) {
			return ((DataRecord) records).getRecordId();
		}
		return records == null ? null : ((List<?>) records).stream().map(this::ids).collect(Collectors.toList());
	}

	@Test
	void navigatesReadsWritesQueriesAndDeletesRecords() throws Exception {
		List<DataRecord> plates = host.add("Plate", Map.of("PlateId", "P1"), Map.of("PlateId", "P2"));
		// Nesting is group, then parent, then child field maps. P1 gets S1, and P2 gets S2 and s3;
		// the result keeps the same nesting.
		List<List<List<DataRecord>>> added = util.addChildListsWithFields("Sample", List.of(plates),
				List.of(List.of(List.of(Map.of("SampleId", "S1")), List.of(Map.of("SampleId", "S2"), Map.of("SampleId", "s3")))));
		DataRecord s1 = added.get(0).get(0).get(0), s2 = added.get(0).get(1).get(0), s3 = added.get(0).get(1).get(1);
		// An aliquot under S1, used later for the ancestor lookup, origin lookup and cascading
		// delete.
		DataRecord aliquot = util.addChildListsWithFields("Sample", List.of(List.of(s1)), List.of(List.of(List.of(Map.of("SampleId", "S1_1")))))
				.get(0).get(0).get(0);
		DataRecord point = util.addDataRecord("ReturnPoint", Map.of("SampleId", "S2"));
		host.records.storeAndCommit("setup", host.user);

		assertEquals(ids(added), ids(util.getChildrenOfType(List.of(plates), "Sample")));
		assertEquals(ids(List.of(added)), ids(util.getChildrenOfType("Sample", List.of(List.of(plates)))));
		assertEquals(ids(List.of(List.of(List.of(plates.get(0)), List.of(plates.get(1))))),
				ids(util.getParentListsOfType(List.of(List.of(s1, s3)), "Plate")));
		assertEquals(ids(List.of(plates.get(1))), ids(util.getParentOfType(List.of(s2), "Plate")));
		// One record per parent: the first child, S1 for P1 and S2 for P2.
		assertEquals(ids(List.of(s1, s2)), ids(util.getChildOfType(plates, "Sample")));
		assertEquals(List.of(List.of(s1.getRecordId())), util.getAncestorSampleRecordIds(List.of(aliquot)));
		assertEquals(List.of(List.of("S1"), List.of("S2", "s3")), util.getValueLists(List.of(List.of(s1), List.of(s2, s3)), "SampleId"));
		// The empty first group stays as an empty list, so index [1][1] is the second plate, P2.
		assertEquals("P2", util.getFieldsForRecords(List.of(List.of(), plates)).get(1).get(1).get("PlateId"));
		assertEquals(Set.of("S2", "s3"), util.getFieldsForRecordIdList(List.of(s2.getRecordId(), s3.getRecordId()), "Sample").stream()
				.map(m -> m.get("SampleId")).collect(Collectors.toSet()));
		assertEquals(2, util.getFieldsForChildrenOfTypeByRecordIds(List.of(plates.get(1).getRecordId()), "Sample").get(0).size());
		assertEquals("P2", util.getFieldsForParentsOfTypeByRecordIds(List.of(s3.getRecordId()), "Plate").get(0).get(0).get("PlateId"));
		assertEquals("S1", util.getFieldsForChildrenOfType(plates, "Sample").get(0).get(0).get("SampleId"));
		assertEquals("P2", util.getFieldsForParentsOfType(List.of(s1, s3), "Plate").get(1).get(0).get("PlateId"));
		assertEquals("s3", util.getFieldsForRecordsLists(List.of(List.of(), List.of(List.of(s1), List.of(s2, s3)))).get(1).get(1).get(1).get("SampleId"));

		util.setValuesForRecords(List.of(s1, s2), "Volume", List.of(1.5, 2.5));
		// Values are given in the same nesting as the records, here a single record in a single
		// list.
		util.setFieldsForRecordLists(List.of(List.of(List.of(s3))), List.of(List.of(List.of(Map.of("Volume", 2.5)))));
		assertEquals(List.of(1.5, 2.5, 2.5), host.records.getValueList(List.of(s1, s2, s3), "Volume", host.user));
		// Keys are the field values as stored, so lowercase "s3" finds s3.
		assertEquals(s3, util.mapValueToRecord("SampleId", List.of(s1, s2, s3)).get("s3"));
		// S2 and s3 both hold 2.5, so the multimap keeps both under that key.
		assertEquals(Set.of(s2, s3), Set.copyOf(util.multimapValueToRecord("Volume", List.of(s1, s2, s3)).get(2.5)));
		assertEquals(s1, DataRecordUtilManager.mapRecordsByRecordId(List.of(s1, s2)).get(s1.getRecordId()));
		assertEquals(List.of(point), util.queryRelatedRecordsByKeyField(List.of(s2, s3), "ReturnPoint", "SampleId"));
		// "S1_1" must trace back to S1 under the delimiter used when no config record exists.
		// "S9_2" has no stored origin and is left out.
		assertEquals(Map.of("S1_1", Set.of(s1)), util.getOriginSamples(List.of("S1_1", "S9_2")).asMap());

		List<Object> many = LongStream.range(0, 2500).boxed().collect(Collectors.toList());
		// The 2500 ids must come back as three OR-joined pieces, matching groups of at most 1000
		// (1000 + 1000 + 500). The query must still find all four samples, whose ids fall in 0 to
		// 2499.
		String clause = util.asWhereClause("RecordId", many);
		assertEquals(3, clause.split(" OR ").length);
		assertEquals(4, host.records.queryDataRecords("Sample", clause, host.user).size());
		// An empty list gives a clause that matches nothing; with the negate flag it gives one
		// that matches everything.
		assertEquals("0=1", util.asWhereClause("SampleId", new ArrayList<>()));
		assertEquals("1=1", util.asWhereClause("SampleId", new ArrayList<>(), true));
		// "s2" and "S3" must match the stored "S2" and "s3", so matching ignores case. The quote
		// in "o'x" must not break the query.
		assertEquals(Set.of(s2, s3), Set.copyOf(host.records.queryDataRecords("Sample",
				util.asWhereClause("SampleId", new ArrayList<>(List.of("s2", "S3", "o'x"))), host.user)));

		// Without cascade only P2 goes, so S2 and s3 stay; with cascade P1 takes S1 and its
		// aliquot with it.
		util.deleteRecords(List.of(plates.get(1)), false);
		util.deleteRecords(List.of(plates.get(0)), true);
		assertEquals(List.of(true, true, true, false, false), List.of(plates.get(1).isDeleted(), s1.isDeleted(), aliquot.isDeleted(),
				s2.isDeleted(), s3.isDeleted()));
	}

	@Test
	void negatedWhereClauseOverThousandValuesExcludesEveryGroup() throws Exception {
		List<DataRecord> samples = host.add("Sample", Map.of("SampleId", "S1"), Map.of("SampleId", "S2"), Map.of("SampleId", "S3"));
		// The 1500 unused ids push the list past 1000 values. The two real ids come last, so only
		// if every group is negated are S1 and S2 excluded and S3 alone returned.
		List<Object> excluded = LongStream.range(10_000, 11_500).boxed().collect(Collectors.toList());
		excluded.addAll(List.of(samples.get(0).getRecordId(), samples.get(1).getRecordId()));
		assertEquals(List.of(samples.get(2)), host.records.queryDataRecords("Sample", (String) util.asWhereClause("RecordId", excluded, true), host.user));
	}

	@Test
	void findsOriginSamplesByTheConfiguredDotDelimiter() throws Exception {
		DataRecord origin = host.add("Sample", Map.of("SampleId", "S1")).get(0);
		// With "." configured as delimiter, "S1.2" must resolve to S1.
		host.add("ExemplarConfig", Map.of("Delimiter", "."));
		assertEquals(Map.of("S1.2", Set.of(origin)), util.getOriginSamples(List.of("S1.2")).asMap());
		// Null and empty names must be skipped without error.
		assertEquals(Map.of("S1.2", Set.of(origin)), util.getOriginSamples(Arrays.asList(null, "", "S1.2")).asMap());
	}

	@Test
	void copiesFieldsBetweenTypesByBlacklistWhitelistAndSkippingBlanks() throws Exception {
		Map<String, Object> sample = new HashMap<>(Map.of("SampleId", "S1", "Volume", 4.0, "Concentration", 2.0, "IsControl", true));
		// The blacklisted names are left out. Target fields absent from the source come back as
		// null (ExemplarSampleType), and IsControl does not appear at all.
		List<Map<String, Object>> copies = util.mapFieldsToNewFieldsWithBlacklist("Sample", List.of(sample), "ReturnPoint", new ArrayList<>(),
				"RecordId", "DataRecordName", "DateCreated", "CreatedBy", "Concentration");
		Map<String, Object> expected = new HashMap<>(Map.of("SampleId", "S1", "Volume", 4.0));
		expected.put("ExemplarSampleType", null);
		assertEquals(List.of(expected), copies);
		// Even when whitelisted, IsControl is dropped, so only Volume is copied.
		Map<String, Object> whitelisted = util.mapFieldsToFieldsWithWhitelist("Sample", sample, "ReturnPoint", new HashMap<>(), "Volume", "IsControl");
		assertEquals(Map.of("Volume", 4.0), whitelisted);
		List<Map<String, Object>> existing = new ArrayList<>(List.of(new HashMap<>(Map.of("SampleId", "R1"))));
		// There are two sources but one existing map, so the result must hold just one entry. That
		// entry keeps its own SampleId, because SampleId is blacklisted, and gains Volume 4.0.
		assertEquals(List.of(Map.of("SampleId", "R1", "Volume", 4.0)), util.mapFieldsToFieldsWithBlacklist("Sample", List.of(sample, sample),
				"ReturnPoint", existing, "SampleId", "ExemplarSampleType", "Concentration", "RecordId", "DataRecordName", "DateCreated", "CreatedBy"));
		Map<String, Object> kept = new HashMap<>(Map.of("SampleId", "old", "Volume", 1.0));
		// The blank " " in the source must not replace "old", while Volume 3.0 does replace 1.0.
		util.mapFieldsToFieldsSkipBlanks(Map.of("SampleId", " ", "Volume", 3.0), kept, List.of("SampleId", "Volume"), List.of("SampleId", "Volume"));
		assertEquals(Map.of("SampleId", "old", "Volume", 3.0), kept);
	}

	@Test
	void confirmsUniquenessAmongRecordsAndAgainstStoredOnes() throws Exception {
		List<DataRecord> samples = host.add("Sample", Map.of("SampleId", "S1", "OtherSampleId", "O1"), Map.of("SampleId", "S2"));
		assertTrue(util.confirmUniqueness(samples, List.of("SampleId")));
		DataRecord copy = util.addDataRecord("Sample", Map.of("SampleId", "S2"));
		// The unsaved copy's S2 clashes with the stored S2, so stored records count too.
		assertFalse(util.confirmUniqueness(List.of(samples.get(0), copy), List.of("SampleId")));
		List<String> both = List.of("SampleId", "OtherSampleId");
		// Both listed fields together must match a stored record (S1 with O1) to count as a clash;
		// O2 makes the pair unique.
		assertFalse(util.confirmUniqueness(List.of(Map.of("SampleId", "S1", "OtherSampleId", "O1")), List.of("Sample"), both));
		assertTrue(util.confirmUniqueness(List.of(Map.of("SampleId", "S1", "OtherSampleId", "O2")), List.of("Sample"), both));
		// "S7" and "S7 " must count as duplicates, so trailing spaces are ignored when comparing.
		assertFalse(util.confirmUniqueness(List.of(Map.of("SampleId", "S7"), Map.of("SampleId", "S7 ")), List.of("Sample"), List.of("SampleId")));
	}

	@Test
	void findsAttachesExperimentsAndCreatesProtocolsForTasks() throws Exception {
		WorkflowManager workflows = host.server.getWorkflowManager(host.user);
		Workflow workflow = workflows.createWorkflow(host.user);
		workflow.setWorkflowName("Library Prep");
		// Pairs of data type and input data type for four tasks. Task 0 holds the experiment, task
		// 1 is where the plugin runs, and tasks 2 and 3 receive protocols: task 2 by type and task
		// 3 by the option set below.
		String[][] taskTypes = { { "LibraryPrepExperiment", null }, { null, null }, { "LibraryPrepProtocol", "LibraryPrepProtocol" }, { null, null } };
		for (String[] types : taskTypes) {
			Task task = workflows.createTask(host.user);
			task.setDataTypeName(types[0]);
			task.setInputDataTypeName(types[1]);
			workflow.addTask(task);
		}
		workflow.getTaskUsageList().get(3).getTask().setTaskOption("MAP TO PROTOCOLS WITH DATA TYPE NAME (LibraryPrepProtocol)", "");
		ActiveWorkflow active = workflows.createActiveWorkflow(host.user, workflow);
		List<ActiveTask> tasks = active.getActiveTaskList();
		DataRecord experiment = host.add("LibraryPrepExperiment", Map.of("ExperimentId", "EXP-1")).get(0);
		tasks.get(0).addTaskAttachment(experiment.getRecordId());
		List<DataRecord> samples = host.add("Sample", Map.of("SampleId", "S1", "ExemplarSampleStatus", "Ready", "DataRecordName", "Sample S1"),
				Map.of("SampleId", "S2", "ExemplarSampleStatus", "Failed - Library Prep"));
		// The plugin context points at task 1, which has no data type of its own, so the
		// experiment must be found on task 0.
		ServerPluginContext plugin = ServerPluginContext.builder().dataMgmtServer(host.server).user(host.user).dataRecordList(samples)
				.activeWorkflow(active).activeTask(tasks.get(1)).clientCallback(host.client.toOperations()).build();
		DataRecordUtilManager taskUtil = ServerManagerContext.from(ExemplarPluginContextRoot.of(plugin)).getManager(DataRecordUtilManager.class);

		assertTrue(taskUtil.isAttachedExperiment());
		assertEquals(experiment, taskUtil.getExperiment());
		// Attaching copies the task 0 experiment onto the current task.
		assertEquals(experiment, taskUtil.attachExperiment());
		assertEquals(List.of(experiment.getRecordId()), ids(tasks.get(1).getAttachedDataRecords(host.user)));
		assertEquals("LibraryPrepProtocol", taskUtil.renameExperimentToProtocol("LibraryPrepExp"));
		// "LibraryPrep" lacks the "Exp" suffix that "LibraryPrepExp" has, so renaming it must
		// throw.
		assertThrows(WorkflowException.class, () -> taskUtil.renameExperimentToProtocol("LibraryPrep"));

		// S2's failed status must keep it from getting a protocol, so only S1's is created.
		List<DataRecord> protocols = taskUtil.createProtocols(experiment, samples, true, true);
		assertEquals(1, protocols.size());
		Map<String, Object> fields = protocols.get(0).getFields(host.user);
		// The protocol copies the sample's name and id, the experiment's id, record id and type,
		// and the active workflow id.
		assertEquals(List.of("Sample S1", "S1", "EXP-1", experiment.getRecordId(), "LibraryPrepExperiment", active.getActiveWorkflowId()),
				Stream.of("DataRecordName", "SampleId", "ExperimentId", "ExperimentRecordId", "ExperimentType", "ActiveWorkflowId")
						.map(fields::get).collect(Collectors.toList()));
		assertEquals(ids(List.of(samples.get(0))), ids(protocols.get(0).getParentList(host.user)));
		assertEquals(ids(protocols), ids(tasks.get(2).getAttachedDataRecords(host.user)));
		assertEquals(ids(protocols), ids(tasks.get(3).getAttachedDataRecords(host.user)));
		// Task 1 itself must not receive the protocols.
		assertTrue(tasks.get(1).getAttachedDataRecords("LibraryPrepProtocol", host.user).isEmpty());
	}

	@Test
	void issuesIdBlocksFromTheAccessionService() throws Exception {
		// Asked for width 4 and three ids, the service returns "0001" to "0003"; the single-id
		// call then continues with "0004".
		assertEquals(List.of("0001", "0002", "0003"), util.getNextRequestIdList(4, 3));
		assertEquals("0004", util.getNextRequestId());
		// The "Plates" map has its own counter. Width 2 gives "01", "02", and the next call at
		// width 3 continues with "003".
		assertEquals(List.of("01", "02"), util.getNextIdListByMapName(2, 2, "Plates"));
		assertEquals(List.of("003"), util.getNextIdListByMapName(3, 1, "Plates"));
		// Asking for width 11 must raise an exception.
		assertThrows(Exception.class, () -> util.getNextRequestIdList(11, 1));
	}

	@Test
	void queriesByExampleWithTheAnsweredDialog() throws Exception {
		List<DataRecord> samples = host.add("Sample", Map.of("SampleId", "S1", "Volume", 1.0), Map.of("SampleId", "S2", "Volume", 5.0),
				Map.of("SampleId", "S3", "Volume", 9.0));
		// The queued answer fills the dialog. S1 matches on SampleId and S2 on the volume range 5
		// in 4-6, while S3 with 9 matches neither, so a record matching either entry is returned.
		host.client.answer(Map.of("SampleId", "S1", "Volume", "4-6"));
		assertEquals(Set.of(samples.get(0), samples.get(1)), Set.copyOf(util.queryByExample("Sample")));
		// Volume is offered as a string field, which lets a range such as "4-6" be typed.
		assertEquals(StringFieldDefinition.class, ((DataFieldDefinitions) host.client.getDisplays("showFieldEntryDialog").get(0).getDetail())
				.get("Volume").getClass());
		// No further answer is queued, so the query returns null.
		assertNull(util.queryByExample("Sample"));
		long now = System.currentTimeMillis();
		// One email sent now and one 400 days earlier (400 × 86,400,000 ms).
		List<DataRecord> mails = host.add("Email", Map.of("Subject", "new", "SentDate", now), Map.of("Subject", "old", "SentDate", now - 400L * 86_400_000));
		host.client.answer(Map.of("SentDate", (short) 0));
		// With SentDate answered as 0, only the recent email must match.
		assertEquals(List.of(mails.get(0)), util.queryByExample("Email"));
	}
}
