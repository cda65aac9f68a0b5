/*
 * Checks the aliquot helper end to end on a HostFixture. It creates aliquots of stored samples and
 * checks their sample IDs, which fields they copy and how much volume is taken from the parents.
 * It then checks the ID helpers on given ID lists, the sample ID sequence counter, and which
 * fields are kept when a field map is turned into aliquot fields.
 */
package com.renlavex.sapioutils.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.managers.AliquotHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AliquotJobsTest {

	@Test
	void createsAliquotsWithNextIdsAndLowersParentVolume() throws Exception {
		try (HostFixture host = new HostFixture()) {
			host.add("ExemplarConfig", Map.of("Delimiter", "."));
			List<DataRecord> parents = host.add("Sample", Map.of("SampleId", "FR-1", "Volume", 50.0, "Concentration", 2.5,
					"StorageLocationBarcode", "BOX-1"), Map.of("SampleId", "FR-2", "Volume", 10.0));
			// FR-1 already has the child FR-1.4, so its next aliquot is FR-1.5 and not FR-1.1.
			// FR-2 has no children and gets FR-2.1.
			host.records.addChildren("Sample", parents.subList(0, 1), List.of(List.of(Map.of("SampleId", "FR-1.4"))), host.user);
			host.records.storeAndCommit("child", host.user);
			AliquotHelper helper = host.managerContext(parents).getManager(AliquotHelper.class);

			List<List<DataRecord>> aliquots = helper.createSampleAliquots(parents, List.of(20.0, 15.0));
			host.records.storeAndCommit("aliquots", host.user);

			DataRecord a1 = aliquots.get(0).get(0), a2 = aliquots.get(1).get(0);
			assertEquals("FR-1.5", a1.getValue("SampleId", host.user));
			assertEquals("FR-2.1", a2.getValue("SampleId", host.user));
			assertEquals(20.0, a1.getValue("Volume", host.user));
			assertEquals(2.5, a1.getValue("Concentration", host.user));
			// Concentration is copied to the aliquot but the storage barcode is not.
			assertEquals(null, a1.getValue("StorageLocationBarcode", host.user));
			assertEquals(30.0, parents.get(0).getValue("Volume", host.user));
			assertEquals(0.0, parents.get(1).getValue("Volume", host.user));
			// The new aliquot is listed after the older child FR-1.4.
			assertEquals(a1, parents.get(0).getChildrenOfType("Sample", host.user)[1]);
			DataRecord twice = host.add("Sample", Map.of("SampleId", "FR-9", "Volume", 27.5)).get(0);
			// Passing the same record twice takes both volumes from it: 27.5 - 4.0 - 3.5 = 20.0.
			helper.createSampleAliquots(List.of(twice, twice), List.of(4.0, 3.5));
			assertEquals(20.0, twice.getValue("Volume", host.user));

			// Only IDs exactly one level below FR-1 count, so FR-1.2.9 and X-1.9 are ignored. The
			// highest suffix is 7, which gives 8.
			assertEquals("FR-1.8", helper.getNextSampleId("FR-1", List.of("FR-1.7", "FR-1.2.9", "X-1.9")));
			// The lowercase FR-1.x does not count. After A and B the next letter is C.
			assertEquals("FR-1.C", helper.getNextSampleAlphabeticId("FR-1", List.of("FR-1.A", "FR-1.B", "FR-1.x")));
			// FR-1 maps to 6 although the list only names FR-1.4, so the stored aliquot FR-1.5
			// made above is counted too. FR-3 has no children and starts at 1.
			assertEquals(Map.of("FR-1", 6, "FR-2", 2, "FR-3", 1),
					helper.getNextSampleIdDigits(List.of("FR-1", "FR-2", "FR-3"), List.of("FR-1.4", "FR-2.1")));
			assertEquals(Map.of("FR-1", 6, "FR-2", 2), helper.getNextSampleIdDigitsForRecords(parents));
			assertEquals(1000, helper.getSampleIdSequenceNumber());
			// Each call returns the previous value plus one.
			assertEquals(1001, helper.getSampleIdSequenceNumber());

			Map<String, Object> source = new HashMap<>(Map.of("SampleId", "P-9", "Volume", 3.0, "ExemplarSampleStatus", "Ready",
					"StorageUnitPath", "F1/R2"));
			// The sibling P-9.1 makes the mapped ID P-9.2. For Sample to Sample, the status and
			// storage path are dropped.
			Map<String, Object> mapped = helper.mapFieldsToAliquotFields(source, "Sample", List.of("P-9.1"), "Sample");
			assertEquals("P-9.2", mapped.get("SampleId"));
			assertEquals(3.0, mapped.get("Volume"));
			assertFalse(mapped.containsKey("ExemplarSampleStatus") || mapped.containsKey("StorageUnitPath"));
			// A manager made after the pick list is set leaves out Volume, which is listed there.
			host.server.setPickList("Blacklisted Aliquot Fields", List.of("Volume"));
			assertFalse(host.managerContext(parents).getManager(AliquotHelper.class)
					.mapFieldsToAliquotFields(source, "Sample", "Sample").containsKey("Volume"));
			// With Plate as the target type, StorageUnitPath is kept.
			assertEquals("F1/R2", helper.mapFieldsToAliquotFields(source, "Sample", "Plate").get("StorageUnitPath"));
		}
	}
}
