/*
 * Assigns sequencing indexes from four batches of two indexes each. Three batches, A, B and C, are
 * Dual i7, with B flagged as last used; D is Single i7. The samples hang under requests whose
 * config gives the multiplex instruction. The test checks three things: the grouping of samples by
 * the set of batches that fits their config, the creation of barcode records that rotate past the
 * last used batch, and how the LastUsed flags move after each pick. The three calls share one
 * host, so each one sees the flags the previous call left.
 */
package com.renlavex.sapioutils.tracker;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.utilities.IndexMakerUtilities;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.renlavex.sapioutils.tracker.TrackerJobsTest.m;
import static org.junit.jupiter.api.Assertions.*;

class IndexMakerJobsTest {

	@Test
	void indexAssignment() throws Throwable {
		try (HostFixture h = new HostFixture()) {
			List<DataRecord> batches = h.add("IndexAssignmentBatch",
					m("IndexSetName", "A", "MultiplexInstructions", "Dual", "IndexType", "i7", "BatchSize", 2L),
					m("IndexSetName", "B", "MultiplexInstructions", "Dual", "IndexType", "i7", "BatchSize", 2L, "LastUsed", true),
					m("IndexSetName", "C", "MultiplexInstructions", "Dual", "IndexType", "i7", "BatchSize", 2L),
					m("IndexSetName", "D", "MultiplexInstructions", "Single", "IndexType", "i7", "BatchSize", 2L));
			List<DataRecord> assignments = new ArrayList<>();
			for (DataRecord batch : batches) {
				String set = batch.getStringVal("IndexSetName", h.user);
				// Children are added in the order 2 then 1, so for each batch the assignments list
				// holds X2 before X1; index 5 is therefore C1.
				for (String n : new String[] { "2", "1" }) {
					assignments.add(batch.addChild("IndexAssignment", m("IndexId", set + n, "IndexTag", "ACGT" + n), h.user));
				}
			}
			List<DataRecord> requests = h.add("Request", m("RequestId", "R1"), m("RequestId", "R2"));
			requests.get(0).addChild("IlluminaNextGenConfig", m("MultiplexInstructions", "Dual"), h.user);
			requests.get(1).addChild("IlluminaNextGenConfig", m("MultiplexInstructions", "Single"), h.user);
			List<DataRecord> samples = new ArrayList<>();
			for (int i = 1; i <= 4; i++) {
				// Integer division i/4 puts S1 to S3 under R1 (Dual) and S4 under R2 (Single).
				samples.add(requests.get(i / 4).addChild("Sample", m("SampleId", "S" + i), h.user));
			}
			h.records.storeAndCommit("indexes", h.user);
			IndexMakerUtilities indexMaker = new IndexMakerUtilities(h.managerContext(List.of()));

			Map<Set<DataRecord>, List<DataRecord>> byConfig = indexMaker.getIndexBatchesByConfig("IlluminaNextGenConfig",
					List.of(samples.get(0), samples.get(3)), "i7");
			// Each key is the set of batches whose MultiplexInstructions match a sample's config,
			// so the Dual sample maps to A, B and C and the Single sample maps to D.
			assertEquals(Map.of(Set.copyOf(batches.subList(0, 3)), List.of(samples.get(0)), Set.of(batches.get(3)),
					List.of(samples.get(3))), byConfig);

			// B was used last: C comes first, then A
			List<DataRecord> barcodes = indexMaker.getPresetOutputDataTypeRecords(samples.subList(0, 3), "IndexBarcode", "Dual", "i7");
			h.records.storeAndCommit("barcodes", h.user);
			assertEquals(List.of("C1", "C2", "A1"), h.records.getValueList(barcodes, "IndexId", h.user));
			// The first barcode, C1, points back to assignments index 5, the C1 assignment record
			// it was made from.
			assertEquals(assignments.get(5).getRecordId(), barcodes.get(0).getLongVal("IndexAssignmentRecordId", h.user));
			// Each barcode is created as a child of its sample; the third sample receives A1.
			assertEquals(List.of(samples.get(2)), barcodes.get(2).getParentsOfType("Sample", h.user));
			// After the pick, A becomes the last used batch and B's flag is cleared to false. C's
			// flag was never set, so it reads null.
			assertEquals(Arrays.asList(true, false, null), h.records.getValueList(batches.subList(0, 3), "LastUsed", h.user));

			// A was used last: B and C take the four samples
			List<DataRecord> forSamples = indexMaker.getIndexAssignmentRecordsForSamples(samples, "Dual", "i7");
			h.records.storeAndCommit("assignments", h.user);
			assertEquals(List.of("B2", "B1", "C2", "C1"), h.records.getValueList(forSamples, "IndexId", h.user));
			// After the four samples take B and then C, C carries the flag and A and B read false.
			assertEquals(List.of(false, false, true), h.records.getValueList(batches.subList(0, 3), "LastUsed", h.user));

			// One sample, fewer than a batch holds: A is taken whole
			assertEquals(List.of("A2", "A1"), h.records.getValueList(
					indexMaker.getIndexAssignmentRecordsForSamples(samples.subList(0, 1), "Dual", "i7"), "IndexId", h.user));
		}
	}
}
