package com.renlavex.sapioutils.fieldmaps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.ThrowAwayDataTypeManager;
import com.renlavex.sapioutils.shared.managers.datarecord.DataRecordChangeManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.NormalizedPair;
import com.renlavex.sapioutils.shared.utilities.recpairs.RecMapPairManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Records as field maps, queued changes and throwaway types. */
class FieldMapJobsTest {

	private final HostFixture host = new HostFixture();

	FieldMapJobsTest() throws Exception {
	}

	@AfterEach
	void close() {
		DataRecordMapPair.setHighVolumeDataType("IndexBarcode", false);
		host.close();
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private List<Object> values(List<DataRecord> records, String field) throws Exception {
		return host.records.getValueList(records, field, host.user);
	}

	private List<DataRecord> children(DataRecord parent, String type) throws Exception {
		return host.records.getChildrenOfType(List.of(parent), type, host.user).get(0);
	}

	@Test
	void mapPairsLoadChangeAndSaveRecordsChildrenAndPumpedRecords() throws Exception {
		ManagerContext ctx = host.managerContext(List.of());
		List<DataRecord> requests = host.add("Request", map("RequestId", "R1"), map("RequestId", "R2"));
		List<DataRecord> samples = host.add("Sample", map("SampleId", "S1"), map("SampleId", "S2"));
		host.records.addChildren(requests, List.of(List.of(samples.get(0)), List.of()), host.user);

		List<List<DataRecordMapPair>> pairs = DataRecordMapPair.toDataRecordMapPairListList(
				List.of(requests, samples), ctx);
		DataRecordMapPair r1 = pairs.get(0).get(0), s1 = pairs.get(1).get(0), s2 = pairs.get(1).get(1);
		assertEquals("S2", s2.get("SampleId"));
		s1.set("Volume", 4.0);
		s2.setAll(map("Volume", 6.0, "OtherSampleId", "X2"));
		r1.removeChild(samples.get(0));
		r1.addChild(s2);
		DataRecordMapPair s3 = new DataRecordMapPair("Sample", map("SampleId", "S3"));
		r1.addChild(s3);
		DataRecordMapPair dropped = new DataRecordMapPair("Sample", map("SampleId", "S4"));
		r1.addChild(dropped);
		r1.removeChild(dropped);
		DataRecordMapPair.setHighVolumeDataType("IndexBarcode", true);
		DataRecordMapPair barcode = new DataRecordMapPair("IndexBarcode", map("IndexId", "I7"));
		s1.addChild(barcode);
		DataRecordMapPair loose = new DataRecordMapPair("IndexBarcode", map("IndexId", "I5"));
		DataRecordMapPair.createAndSetChangesToRecords(List.of(s3, r1, s1, s2, barcode, loose), ctx);

		assertEquals(List.of(4.0, 6.0), values(samples, "Volume"));
		assertEquals("X2", values(samples, "OtherSampleId").get(1));
		assertEquals(List.of("S2", "S3"), values(children(requests.get(0), "Sample"), "SampleId"));
		assertEquals(List.of("I7"), values(children(samples.get(0), "IndexBarcode"), "IndexId"));
		assertEquals(List.of("I7", "I5"), values(host.records.queryDataRecords("IndexBarcode", null, host.user),
				"IndexId"));

		// A save clears the changes it wrote: removing the child added before it is a change of its
		// own, and the pumped child is not made again.
		r1.removeChild(samples.get(1));
		DataRecordMapPair.createAndSetChangesToRecords(List.of(r1, s1), ctx);
		assertEquals(List.of("S3"), values(children(requests.get(0), "Sample"), "SampleId"));
		assertEquals(List.of("I7"), values(children(samples.get(0), "IndexBarcode"), "IndexId"));
	}

	@Test
	void recMapPairManagerSavesPairsAndNormalizedPairWritesConsistentValues() throws Exception {
		ManagerContext ctx = host.managerContext(List.of());
		List<DataRecord> samples = host.add("Sample", map("SampleId", "S1", "Volume", 10.0, "Concentration", 2.0),
				map("SampleId", "S2", "Volume", 4.0, "TotalMass", 12.0));
		List<DataRecordMapPair> pairs = DataRecordMapPair.toDataRecordMapPairList(samples, ctx);
		pairs.get(0).getFields().put("OtherSampleId", "O1");
		new RecMapPairManager(ctx).setFieldsForPairs(pairs);
		assertEquals("O1", values(samples, "OtherSampleId").get(0));

		List<Map<String, Object>> fields = host.records.getFieldsForRecords(samples, host.user);
		NormalizedPair first = new NormalizedPair(samples.get(0), fields.get(0));
		first.normalizeConcentration(1.0);
		first.setNormalizedValues(host.user);
		NormalizedPair second = new NormalizedPair(samples.get(1), fields.get(1));
		second.setNormalizedValues(host.user);
		assertEquals(List.of(20.0, 4.0), values(samples, "Volume"));
		assertEquals(List.of(1.0, 3.0), values(samples, "Concentration"));
		assertEquals(List.of(20.0, 12.0), values(samples, "TotalMass"));

		// Targets within the mass are kept; a pair without values takes the target mass as it is.
		NormalizedPair diluted = new NormalizedPair(samples.get(0), map("Volume", 10.0, "Concentration", 2.0));
		assertEquals(true, diluted.normalize(1.0, 5.0, null));
		assertEquals(List.of(5.0, 1.0, 5.0), List.of(diluted.getVolume(), diluted.getConcentration(), diluted.getMass()));
		NormalizedPair empty = new NormalizedPair(samples.get(0), map());
		empty.normalizeMass(5.0);
		assertEquals("Cannot equalize the sample mass, concentration, and volume values. SETTING mass instead.",
				empty.errorMessage);
	}

	@Test
	void changeManagerQueuesFieldsAndChildrenUntilStored() throws Exception {
		List<DataRecord> requests = host.add("Request", map("RequestId", "R1"));
		List<DataRecord> samples = host.add("Sample", map("SampleId", "S1"), map("SampleId", "S2"));
		DataRecord request = requests.get(0);
		host.records.addChildren(requests, List.of(List.of(samples.get(0))), host.user);
		DataRecordChangeManager changes = new DataRecordChangeManager(host.managerContext(List.of()));
		changes.setFieldOnRecord(samples.get(0), "Volume", 3.0);
		changes.setFieldsOnRecord(samples.get(0), map("OtherSampleId", "O1"));
		changes.removeChild(request, samples.get(0));
		changes.addChild(request, samples.get(1));
		DataRecordMapPair loaded = DataRecordMapPair.toDataRecordMapPairList(samples, host.managerContext(List.of()))
				.get(0);
		assertEquals(3.0, changes.getFieldOnRecord(loaded, "Volume"));
		assertEquals(null, values(samples, "Volume").get(0));

		changes.storeChanges();
		assertEquals(List.of(3.0, "O1"), List.of(values(samples, "Volume").get(0),
				values(samples, "OtherSampleId").get(0)));
		assertEquals(List.of(samples.get(1)), children(request, "Sample"));
	}

	@Test
	void changeManagerSendsQueuedFieldsOnlyOnce() throws Exception {
		List<DataRecord> samples = host.add("Sample", map("SampleId", "S1"), map("SampleId", "S2"));
		DataRecordChangeManager changes = new DataRecordChangeManager(host.managerContext(List.of()));
		changes.setFieldOnRecord(samples.get(0), "Volume", 3.0);
		changes.storeChanges();
		host.records.setFieldsForRecords(List.of(samples.get(0)), List.of(map("Volume", 5.0)), host.user);
		changes.setFieldOnRecord(samples.get(1), "Volume", 4.0);
		changes.storeChanges();
		assertEquals(List.of(5.0, 4.0), values(samples, "Volume"));
	}

	@Test
	void throwawayRecordsAreCreatedOnTheTaskAndCopiedBackToTheInputs() throws Exception {
		List<DataRecord> samples = host.add("Sample", map("SampleId", "S1", "Volume", 1.0),
				map("SampleId", "S2", "Volume", 2.0));
		WorkflowManager workflows = host.server.getWorkflowManager(host.user);
		Workflow workflow = workflows.createWorkflow(host.user);
		workflow.addTask(workflows.createTask(host.user));
		ActiveTask task = workflows.createActiveWorkflow(host.user, workflow).getActiveTaskList().get(0);
		task.addTaskAttachments(List.of(samples.get(0).getRecordId(), samples.get(1).getRecordId()));
		ThrowAwayDataTypeManager manager = new ThrowAwayDataTypeManager(host.managerContext(List.of()));

		List<DataRecordMapPair> throwaways = manager.throwawayCreatorAndFieldMapper("SampleThrowaway", "Sample", task);
		assertEquals(List.of("S1", "S2"), DataRecordMapPair.getValueList(throwaways, "SampleId"));
		DataRecordChangeManager changes = new DataRecordChangeManager(host.managerContext(List.of()));
		changes.setFieldOnRecord(throwaways.get(0).getDataRecord(), "Volume", 9.0);
		assertEquals(9.0, changes.getFieldOnRecord(throwaways.get(0), "Volume"));
		assertEquals(List.of(1.0, 2.0), values(task.getAttachedDataRecords("SampleThrowaway", host.user), "Volume"));

		List<DataRecord> throwawayRecords = new ArrayList<>(DataRecordMapPair.getDataRecordList(throwaways));
		host.records.setFieldsForRecords(throwawayRecords, List.of(map("Volume", 5.0), map("Volume", 7.0)), host.user);
		manager.updateRecordsFromThrowAway("SampleThrowaway", "Sample", "SampleId", task);
		assertEquals(List.of(5.0, 7.0), values(samples, "Volume"));
	}
}
