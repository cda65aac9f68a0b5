/*
 * Checks the plate utilities on plates and their sample wells. Aliquots fill empty wells in column
 * order, and wells are then looked up by sample ID, location and plate. Comparators sort wells
 * across two plates, a plate model is built from the well pairs, and wells are swapped, replaced
 * and cleared. The static conversions between locations and indexes are checked on a 96-well
 * plate.
 */
package com.renlavex.sapioutils.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.enums.Order;
import com.renlavex.sapioutils.shared.managers.PlateUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.Location;
import com.renlavex.sapioutils.shared.utilities.comparator.WellColComparator;
import com.renlavex.sapioutils.shared.utilities.comparator.WellRowComparator;
import com.renlavex.sapioutils.shared.utilities.recpairs.AliquotingException;
import com.renlavex.sapioutils.shared.utilities.recpairs.PlatePosition;
import com.renlavex.sapioutils.shared.utilities.recpairs.PlateWell;
import com.renlavex.sapioutils.shared.utilities.recpairs.baseimpl.DefaultPlateImpl;
import com.renlavex.sapioutils.shared.utilities.recpairs.baseimpl.DefaultPlateWellImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class PlateJobsTest {

	/**
	 * Returns each well's SampleId in the order the wells are given, so lists can be compared as
	 * plain strings.
	 */
	private static List<String> ids(HostFixture host, List<DataRecord> wells) throws Exception {
		List<String> ids = new ArrayList<>();
		for (DataRecord well : wells) {
			ids.add(well.getStringVal("SampleId", host.user));
		}
		return ids;
	}

	@Test
	void aliquotingMoreParentsThanEmptyWellsAddsNoWell() throws Exception {
		try (HostFixture host = new HostFixture()) {
			DataRecord plate = host.add("Plate", Map.of("PlateId", "P-1", "PlateWellCnt", (short) 2, "PlateRows", 1, "PlateColumns", 1)).get(0);
			List<DataRecord> parents = host.add("Sample", Map.of("SampleId", "S-1"), Map.of("SampleId", "S-2"));
			PlateUtilManager plates = host.managerContext(List.of(plate)).getManager(PlateUtilManager.class);

			assertThrows(AliquotingException.class, () -> plates.aliquotToPlate(parents, null, plate));
			assertEquals(0, plate.getChildrenOfType("Sample", host.user).length);
		}
	}

	@Test
	void aliquotsFillEmptyWellsInColumnOrderAndWellsAreFoundMovedAndModelled() throws Exception {
		try (HostFixture host = new HostFixture()) {
			List<DataRecord> plates = host.add("Plate", Map.of("PlateId", "P-1", "PlateWellCnt", (short) 0),
					Map.of("PlateId", "P-2", "PlateWellCnt", (short) 0));
			DataRecord plate = plates.get(0);
			List<DataRecord> parents = host.add("Sample", Map.of("SampleId", "S-1", "Volume", 9.0), Map.of("SampleId", "S-2"));
			// W-1 takes A1 on P-1 and W-9 takes A12 on P-2, so P-1's first free wells in column
			// order are B1, C1 and D1.
			host.records.addChildren("Sample", plates, List.of(List.of(Map.of("SampleId", "W-1", "RowPosition", "A", "ColPosition", 1)),
					List.of(Map.of("SampleId", "W-9", "RowPosition", "A", "ColPosition", 12))), host.user);
			host.records.storeAndCommit("wells", host.user);
			PlateUtilManager plates96 = host.managerContext(plates).getManager(PlateUtilManager.class);

			// S-1 appears twice and gets S-1_1 and S-1_2, then S-2 gets S-2_1. Only one field map
			// is given, and only the first aliquot's Volume of 4.0 is checked.
			plates96.aliquotToPlate(List.of(parents.get(0), parents.get(0), parents.get(1)), List.of(Map.of("Volume", 4.0)), plate);
			host.records.storeAndCommit("aliquots", host.user);

			Map<String, DataRecord> byId = plates96.getWellsBySampleId(plate);
			// Column order runs down column 1: A1 W-1, B1 S-1_1, C1 S-1_2, D1 S-2_1.
			assertEquals(List.of("W-1", "S-1_1", "S-1_2", "S-2_1"), ids(host, plates96.getWellsInOrder(plate, Order.COLUMN)));
			// The map is keyed by the plate's record ID and lists the given wells on that plate.
			assertEquals(Map.of(plate.getRecordId(), List.of(byId.get("W-1"))), plates96.getWellsByPlateId(List.of(byId.get("W-1"))));
			assertEquals(byId.get("S-1_2"), plates96.getWellsByPlateRowCol(plate).get("C1"));
			assertEquals(4.0, byId.get("S-1_1").getValue("Volume", host.user));
			assertEquals(byId.get("S-2_1"), plates96.getWellPairsByLocation(plate).get(new Location("D1")).getDataRecord());
			List<Location> emptyByRow = plates96.getEmptyWellsInOrder(plate, Order.ROW);
			// In row order the first empty wells are A2 and A3. 96 positions minus 4 filled leaves
			// 92.
			assertEquals(List.of(new Location("A2"), new Location("A3"), 92), List.of(emptyByRow.get(0), emptyByRow.get(1), emptyByRow.size()));
			// Column 1 is filled down to D1, so the first empty location in column order is E1.
			assertEquals(new Location("E1"), plates96.getEmptyLocationIterator(plate, Order.COLUMN).next());

			List<DataRecordMapPair> pairs = new ArrayList<>(plates96.getWellPairsByPlateRowCol(plate).values());
			List<DataRecordMapPair> both = new ArrayList<>(pairs);
			both.addAll(plates96.getWellPairsByPlateRowCol(plates.get(1)).values());
			// Sorting by row groups row A across both plates, so W-9 at A12 comes before B1.
			// Sorting by column puts it last.
			both.sort(new WellRowComparator());
			assertEquals(List.of("W-1", "W-9", "S-1_1", "S-1_2", "S-2_1"), both.stream().map(DataRecordMapPair::getSampleId).toList());
			both.sort(new WellColComparator());
			assertEquals(List.of("W-1", "S-1_1", "S-1_2", "S-2_1", "W-9"), both.stream().map(DataRecordMapPair::getSampleId).toList());

			// The model's wells are placed at the positions read from each well's own fields.
			DefaultPlateImpl model = new DefaultPlateImpl(plate, plate.getFields(host.user));
			for (DataRecordMapPair pair : pairs) {
				PlateWell well = new DefaultPlateWellImpl(pair.getDataRecord(), pair.getFields());
				model.setPlateWell(well.getPlatePosition(), well);
			}
			Iterator<PlateWell> byRow = model.iterateRows();
			assertEquals("W-1", byRow.next().getSampleId());
			// In row order, the position after A1 holds no well, so next() returns null instead of
			// skipping ahead to B1.
			assertNull(byRow.next());
			// PlatePosition uses a zero-based column, so column 0 is column 1. The row can be a
			// letter or a zero-based index: 'B' and 1 give the same well.
			assertEquals("S-1_1", model.getPlateWell(new PlatePosition('B', (short) 0)).getSampleId());
			PlateWell half = ((DefaultPlateWellImpl) model.getPlateWell(new PlatePosition('B', (short) 0))).aliquot(1.5);
			// aliquot(1.5) returns a new well holding 1.5 and leaves 4.0 - 1.5 = 2.5 on the source
			// well.
			assertEquals(List.of(1.5, 2.5), List.of(half.get("Volume"), model.getPlateWell(new PlatePosition(1, (short) 0)).get("Volume")));

			DataRecord movedWell = byId.get("S-1_1");
			DataRecord otherWell = plates.get(1).getChildrenOfType("Sample", host.user)[0];
			// Swapping exchanges both the location and the plate, so the wells change plates as
			// well as positions.
			plates96.swapWells(movedWell, otherWell);
			assertEquals("A12", new Location(movedWell, host.user).getAsString());
			assertEquals(movedWell, plates96.getWellsByPlateRowCol(plates.get(1)).get("A12"));
			assertEquals(otherWell, plates96.getWellsByPlateRowCol(plate).get("B1"));

			// setLocationOn only changes the well's own row and column values. replaceWell then
			// puts it on P-1 at A1 and returns the displaced W-1, which leaves P-2 with no wells.
			new Location("A1").setLocationOn(movedWell, host.user);
			assertEquals("A1", new Location(movedWell, host.user).toString());
			assertEquals(byId.get("W-1"), plates96.replaceWell(plate, movedWell));
			assertEquals(List.of(movedWell, Map.of()), List.of(plates96.getWellsByPlateRowCol(plate).get("A1"), plates96.getWellsByPlateRowCol(plates.get(1))));
			// Clearing removes the volume but keeps the SampleId.
			plates96.clearWell(byId.get("S-1_2"));
			assertEquals(Arrays.asList(null, "S-1_2"), Arrays.asList(byId.get("S-1_2").getValue("Volume", host.user), byId.get("S-1_2").getValue("SampleId", host.user)));

			// "B 07" is read as B7, and getAsString(true) zero-pads it. The indexes are
			// zero-based: column order gives 6 * 8 + 1 = 49 and row order gives 1 * 12 + 6 = 18.
			Location b7 = new Location("B 07");
			assertEquals(List.of("B07", 49, 18), List.of(b7.getAsString(true), b7.getAsIndex(Order.COLUMN, 96), b7.getAsIndex(Order.ROW, 96)));
			// Pair.of(8, 12) gives rows and columns, so column-order index 49 maps back to B7.
			assertEquals(b7, new Location(49, Pair.of(8, 12), Order.COLUMN));
			// Index 13 in column order is column 13 / 8 + 1 = 2 and row 13 % 8 = 5, which is F,
			// written padded as F02.
			assertEquals("F02", PlateUtilManager.indexToLocation(13, 96, true, "Column"));
			// C5 in row order is 2 * 12 + 4 = 28.
			assertEquals(28, PlateUtilManager.locationToIndex("C5", 96, Order.ROW));
		}
	}
}
