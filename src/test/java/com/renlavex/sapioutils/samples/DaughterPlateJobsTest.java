/*
 * Builds a source plate with two wells, one of which already has a child well. It makes a daughter
 * plate through the high-throughput aliquot helper and checks the plate ID built from accession
 * preferences, the copied wells with their next sample IDs, and the emptied source wells. It then
 * aliquots the same source again with one well sent to a chosen destination location.
 */
package com.renlavex.sapioutils.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.recordmodels.ngs.PlateModel;
import com.renlavex.sapio.commons.recordmodels.ngs.PlateWellModel;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.highthroughput.HighThroughputPlate;
import com.renlavex.sapioutils.shared.highthroughput.HighThroughputPlateAliquotHelper;
import com.renlavex.sapioutils.shared.highthroughput.HighThroughputPlateWell;
import com.renlavex.sapioutils.shared.highthroughput.HighThroughputWellLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DaughterPlateJobsTest {

	@Test
	void daughterPlateCopiesWellsWithNextSampleIdsAndEmptiesSources() throws Exception {
		try (HostFixture host = new HostFixture()) {
			DataRecord source = host.add("Plate", Map.of("PlateId", "SRC", "PlateRows", 8, "PlateColumns", 12, "PlateWellCnt", (short) 0)).get(0);
			// The wells are added S-2 first, but the sorted wells of the daughter plate start at
			// A1 with S-1.
			List<List<DataRecord>> wells = host.records.addChildren("PlateWell", List.of(source), List.of(List.of(
					Map.of("SampleId", "S-2", "RowPosition", "A", "ColPosition", "2", "Volume", 5.0, "ExemplarSampleType", "DNA"),
					Map.of("SampleId", "S-1", "RowPosition", "A", "ColPosition", "1", "Volume", 8.0, "Concentration", 3.0))), host.user);
			DataRecord wellS1 = wells.get(0).get(1);
			// Because the child S-1_3 already exists, S-1's next aliquot becomes S-1_4.
			host.records.addChildren("PlateWell", List.of(wellS1), List.of(List.of(Map.of("SampleId", "S-1_3",
					"ParentWellOrSampleRecordId", "" + wellS1.getRecordId()))), host.user);
			host.records.storeAndCommit("source plate", host.user);
			// Together with the NumberOfDigits preference below, the prefix makes the first
			// daughter plate ID DP-001.
			host.server.setPreference("AccessionConfig.Plate.PlateId.Prefix", "DP-");
			host.server.setPreference("AccessionConfig.Plate.PlateId.NumberOfDigits", "3");
			ExemplarContext context = host.managerContext(List.of(source)).getExemplarContext();
			RecordModelManager models = context.getSingletonManager().getInstance(RecordModelManager.class);
			// The helper takes record models, so the stored plate record is wrapped in a
			// PlateModel first.
			PlateModel sourceModel = models.getInstanceManager().addExistingRecordsOfType(List.of(source), PlateModel.class).get(0);

			HighThroughputPlate daughter = context.getSingletonManager().getInstance(HighThroughputPlateAliquotHelper.class)
					.createDaughterPlates(List.of(sourceModel)).iterator().next();

			PlateModel plate = daughter.getAliquotPlate();
			// The daughter plate takes the source's column count and becomes a child of the source
			// plate.
			assertEquals(List.of("DP-001", 12, source), List.of(plate.getPlateId(), plate.getPlateColumns(),
					plate.getDataRecord().getParentsOfType("Plate", host.user).get(0)));
			List<String> made = new ArrayList<>();
			for (HighThroughputPlateWell well : daughter.getSortedWells()) {
				PlateWellModel aliquot = well.getAliquotPlateWell();
				made.add(aliquot.getSampleId() + "@" + aliquot.getRowPosition() + aliquot.getColPosition() + "/" + aliquot.getVolume()
						+ "/" + aliquot.getExemplarSampleType() + "/" + aliquot.getField("ParentWellOrSampleRecordId"));
			}
			// Each aliquot keeps its source position and volume, copies ExemplarSampleType only
			// where the source has one, and stores the source well's record ID in
			// ParentWellOrSampleRecordId.
			assertEquals(List.of("S-1_4@A1/8.0/null/" + wellS1.getRecordId(), "S-2_1@A2/5.0/DNA/" + wells.get(0).get(0).getRecordId()), made);
			assertEquals(2, plate.get(Children.ofType(PlateWellModel.class)).size());
			// After the transfer, the source well's volume and concentration are both set to 0.0.
			assertEquals(List.of(0.0, 0.0), List.of(wellS1.getValue("Volume", host.user), wellS1.getValue("Concentration", host.user)));
			// Only one plate with the ID DP-001 is stored.
			assertEquals(1, host.records.queryDataRecords("Plate", "PlateId", List.of("DP-001"), host.user).size());

			// Index 1 of the sorted wells is S-2 at A2. Sending it to H12 moves its aliquot there,
			// and because S-2_1 now exists it is named S-2_2.
			HighThroughputPlate moved = HighThroughputPlate.from(sourceModel, context);
			moved.getSortedWells().get(1).setDestinationWellLocation(HighThroughputWellLocation.from("H", "12"));
			context.getSingletonManager().getInstance(HighThroughputPlateAliquotHelper.class).createPlateAliquots(List.of(moved));
			PlateWellModel h12 = moved.getSortedWells().get(1).getAliquotPlateWell();
			assertEquals("S-2_2@H12", h12.getSampleId() + "@" + h12.getRowPosition() + h12.getColPosition());
		}
	}
}
