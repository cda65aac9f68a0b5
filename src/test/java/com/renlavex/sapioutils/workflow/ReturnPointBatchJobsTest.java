/*
 * Checks return-point creation and sample batching against records built in a fresh HostFixture
 * for each test. setUp makes samples S1 (DNA), S2 (RNA), S3 and S4 in that order, plus a
 * ManagerContext over an empty record list, and tearDown closes the host so nothing carries over
 * between tests. The return-point test links samples to assigned processes that already have
 * return points and reads back the new points. The batching test draws batch ids, batches samples
 * under one workflow and then by plate grouping, and expects a later call with a matching key to
 * reuse an existing batch.
 */
package com.renlavex.sapioutils.workflow;

import static org.junit.jupiter.api.Assertions.*;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.managers.BatchingManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.ReturnPointManager;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Return points for samples with assigned processes, and batches of samples. */
class ReturnPointBatchJobsTest {

	HostFixture host;
	ManagerContext ctx;
	/**
	 * The four samples from setUp in insertion order, so indexes 0 to 3 are S1 to S4.
	 */
	List<DataRecord> s;

	@BeforeEach
	void setUp() throws Exception {
		host = new HostFixture();
		ctx = host.managerContext(new ArrayList<>());
		s = host.add("Sample", Map.of("SampleId", "S1", "ExemplarSampleType", "DNA"),
				Map.of("SampleId", "S2", "ExemplarSampleType", "RNA"), Map.of("SampleId", "S3"), Map.of("SampleId", "S4"));
	}

	@AfterEach
	void tearDown() {
		host.close();
	}

	@Test
	void createReturnPointsForAssignedProcesses() throws Exception {
		List<DataRecord> ap = host.add("AssignedProcess",
				Map.of("ProcessName", "WGS", "Status", "Ready for - Library Prep", "ProcessStepNumber", 2L),
				Map.of("ProcessName", "WGS", "Status", "In Process - QC", "ProcessStepNumber", 1L));
		ap.get(0).addChild(s.get(0), host.user);
		ap.get(1).addChild(s.get(1), host.user);
		// The process of S2 already has a point with ProcessPointNumber 4, and the new point is
		// expected to take 5 and copy NextWorkflow and ProcessStepNumber from it.
		ap.get(0).addChild("ReturnPoint", Map.of("NextWorkflow", "library prep", "ProcessStepNumber", 2L,
				"ProcessPointNumber", 1L, "AttachPointId", "AP1"), host.user);
		ap.get(1).addChild("ReturnPoint", Map.of("NextWorkflow", "QC", "ProcessStepNumber", 1L,
				"ProcessPointNumber", 4L, "AttachPointId", "AP2"), host.user);
		host.records.storeAndCommit("processes", host.user);

		// The result is read by sample position first. S1, whose process is only "Ready for", is
		// expected to get no point, while S2, whose process is "In Process", gets one. The attach
		// point id, leading space included, is expected to be stored exactly as given.
		List<List<List<DataRecord>>> made = ctx.getManager(ReturnPointManager.class)
				.createReturnPoints(s.subList(0, 2), " AP1");
		assertTrue(made.get(0).get(0).isEmpty());
		DataRecord point = made.get(1).get(0).get(0);
		Map<String, Object> fields = point.getFields(host.user);
		assertEquals("S2", fields.get("SampleId"));
		assertEquals("RNA", fields.get("ExemplarSampleType"));
		assertEquals(s.get(1).getRecordId(), fields.get("SampleRecordId"));
		assertEquals("QC", fields.get("NextWorkflow"));
		assertEquals(1L, fields.get("ProcessStepNumber"));
		assertEquals(5L, fields.get("ProcessPointNumber"));
		assertEquals(" AP1", fields.get("AttachPointId"));
		// The new point joins the existing one as a child of the second process, giving two.
		assertEquals(2, ap.get(1).getChildrenOfType("ReturnPoint", host.user).length);
	}

	@Test
	void batchRecordsByWorkflowAndFields() throws Exception {
		BatchingManager batching = ctx.getManager(BatchingManager.class);
		// Batch ids are expected to be today's MMddyy date plus a counter that starts at 1000 and
		// rises by one for each id drawn, so the batch made next gets 1001.
		String today = new SimpleDateFormat("MMddyy").format(new Date());
		assertEquals(today + "1000", batching.createUniqueBatchId());

		DataRecord wgs = batching.batchRecords(s.subList(0, 2), "WGS");
		assertEquals("WGS", wgs.getDataField("WorkflowName", host.user));
		assertEquals(today + "1001", wgs.getDataField("BatchId", host.user));
		assertEquals(2, wgs.getChildren(host.user).length);

		List<DataRecord> plates = host.add("Plate", Map.of("PlateId", "P1"), Map.of("PlateId", "P2"));
		// Each sample gets one grouping list: S1 and S2 fall under P1 with WGS, S3 under P2 with
		// WGS, and S4 under P1 with QC. That gives three batches keyed by plate and workflow.
		List<List<DataRecord>> grouping = List.of(List.of(plates.get(0)), List.of(plates.get(0)), List.of(plates.get(1)), List.of(plates.get(0)));
		List<DataRecord> batches = batching.batchRecords(s, grouping, List.of("PlateId"),
				List.of("WGS", "WGS", "WGS", "QC"), true);
		Map<String, DataRecord> byName = new HashMap<>();
		for (DataRecord batch : batches) {
			byName.put(batch.getDataField("BatchName", host.user) + " " + batch.getDataField("WorkflowName", host.user), batch);
		}
		assertEquals(Set.of("P1 WGS", "P2 WGS", "P1 QC"), byName.keySet());
		assertEquals(2, byName.get("P1 WGS").getChildren(host.user).length);

		// S5 carries the P1 and WGS key, so it is expected to join the existing batch rather than
		// start a new one, raising its NumberOfSamples from 2 to 3.
		DataRecord again = batching.batchRecords(host.add("Sample", Map.of("SampleId", "S5")), List.of(List.of(plates.get(0))),
				List.of("PlateId"), List.of("WGS"), true).get(0);
		assertEquals(byName.get("P1 WGS").getRecordId(), again.getRecordId());
		assertEquals(3, ((Number) again.getDataField("NumberOfSamples", host.user)).intValue());
	}
}
