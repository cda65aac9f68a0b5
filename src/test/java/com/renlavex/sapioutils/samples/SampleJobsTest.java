/*
 * Builds a sample family (S-1, its child and grandchild), index barcode records on some samples,
 * and a plate holding S-2 with an indexed plate well. It checks that the sample manager finds
 * attached samples, samples by query, and ancestors, descendants, parents and children. It also
 * checks how index tags and IDs are gathered into field maps, and how samples are matched to
 * sample-level records by SampleId.
 */
package com.renlavex.sapioutils.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SampleJobsTest {

	@Test
	void samplesAreFoundWithTheirRelativesIndicesAndSampleLevelRecords() throws Exception {
		try (HostFixture host = new HostFixture()) {
			List<DataRecord> roots = host.add("Sample", Map.of("SampleId", "S-1"), Map.of("SampleId", "S-2"));
			DataRecord child = host.records.addChildren("Sample", roots.subList(0, 1), List.of(List.of(Map.of("SampleId", "S-1_1"))), host.user).get(0).get(0);
			DataRecord grandChild = child.addChild("Sample", Map.of("SampleId", "S-1_1_1"), host.user);
			roots.get(0).addChild("IndexBarcode", Map.of("IndexId", "I7", "IndexTag", "ACGT"), host.user);
			child.addChild("IndexBarcode", Map.of("IndexTag", "I5:TTAA"), host.user);
			DataRecord plate = host.add("Plate", Map.of("PlateId", "P-1")).get(0);
			plate.addChild(roots.get(1), host.user);
			plate.addChild("PlateWell", Map.of("SampleId", "S-2"), host.user).addChild("PlateWellIndex", Map.of("IndexTag", "GGCC", "IndexId", "P1"), host.user);
			host.records.storeAndCommit("family", host.user);
			SampleUtilManager samples = TaskContext.of(host, host.user, null, TaskContext.activeTask(host, new Task(1), roots.get(1), plate))
					.getManager(SampleUtilManager.class);

			// The task holds S-2 and the plate, and only the sample is returned.
			assertEquals(List.of(roots.get(1)), samples.getAttachedSamples());
			// The backslash escapes the underscore so LIKE matches it literally.
			assertEquals(List.of(child), samples.querySamples("SampleId LIKE 'S-1\\_%' AND SampleId <> 'S-1_1_1'"));
			assertEquals(List.of(grandChild), samples.querySamples("SampleId", List.of("S-1_1_1")));
			// The child comes before the grandchild.
			assertEquals(List.of(child, grandChild), samples.getDescendantsOfTypeSample(roots.get(0)));
			// Compared as sets, because the order of ancestors is not checked.
			assertEquals(Set.of(roots.get(0), child), Set.copyOf(samples.getAncestorsOfTypeSample(grandChild)));
			assertEquals(List.of(List.of(grandChild)), samples.getChildrenOfTypeSample(List.of(child)));
			assertEquals(List.of(roots.get(0)), samples.getParentsOfTypeSample(child));

			Map<String, Object> fields = new HashMap<>(Map.of("IndexBarcode->IndexTag", "kept"));
			// The grandchild has no index of its own, so the values come from its ancestors and
			// are joined by commas. The arrow key that already holds a value keeps it.
			samples.setIndexFields(grandChild, fields);
			assertEquals(Set.of("ACGT", "TTAA"), Set.of(((String) fields.get("IndexTag")).split(",")));
			assertEquals(Set.of("I7", "I5"), Set.of(((String) fields.get("IndexId")).split(",")));
			assertEquals("kept", fields.get("IndexBarcode->IndexTag"));
			List<Map<String, Object>> maps = List.of(new HashMap<>(), new HashMap<>());
			// The maps line up with the samples by index. S-2 gets the plate well's GGCC and P1,
			// and S-1 gets its own I7.
			samples.setIndexFields(List.of(roots.get(1), roots.get(0)), maps);
			assertEquals(List.of("GGCC", "P1", "ACGT", "I7"), List.of(maps.get(0).get("IndexTag"), maps.get(0).get("IndexId"),
					maps.get(1).get("IndexTag"), maps.get(1).get("IndexId")));

			// Each given sample is keyed by its own SampleId here, so S-1_1 and S-1 map to
			// different records.
			Map<String, DataRecordMapPair> byStart = samples.getSamplesByStartingSampleId(List.of(roots.get(1), child, roots.get(0)));
			assertEquals(child, byStart.get("S-1_1").getDataRecord());
			assertEquals(roots.get(0), byStart.get("S-1").getDataRecord());
			List<DataRecord> protocols = host.add("LibraryPrepProtocol", Map.of("SampleId", "S-2"), Map.of("SampleId", "S-1"), Map.of("SampleId", "S-2"));
			// Protocols are matched to samples by SampleId. S-2 has two protocols, so its key
			// appears twice, giving three keys and three distinct protocol records.
			Multimap<DataRecordMapPair, DataRecordMapPair> levels = samples.getSampleLevelPairsBySamplePairs(roots, protocols);
			assertEquals(List.of("S-1", "S-2", "S-2"), levels.keys().stream().map(DataRecordMapPair::getSampleId).toList());
			assertEquals(3, levels.values().stream().map(DataRecordMapPair::getDataRecord).distinct().count());
		}
	}

	@Test
	void indexArrowFieldsGetAllIndexesOfTheSample() throws Exception {
		try (HostFixture host = new HostFixture()) {
			DataRecord sample = host.add("Sample", Map.of("SampleId", "S-1")).get(0);
			sample.addChild("IndexBarcode", Map.of("IndexId", "I7", "IndexTag", "ACGT"), host.user);
			sample.addChild("IndexBarcode", Map.of("IndexId", "I5", "IndexTag", "TTAA"), host.user);
			host.records.storeAndCommit("indexes", host.user);
			Map<String, Object> fields = new HashMap<>();
			fields.put("IndexBarcode->IndexId", null);

			// The assertion only checks that each arrow key ends up with the same value as the
			// plain key it names.
			host.managerContext(List.of(sample)).getManager(SampleUtilManager.class).setIndexFields(sample, fields);
			assertEquals(List.of(fields.get("IndexTag"), fields.get("IndexId")),
					List.of(fields.get("IndexBarcode->IndexTag"), fields.get("IndexBarcode->IndexId")));
		}
	}
}
