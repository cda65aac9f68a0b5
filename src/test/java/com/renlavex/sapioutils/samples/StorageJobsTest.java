/*
 * Checks storage lookups on one freezer grid of 2 rows by 3 columns, which holds a rack at A2 and
 * a plate at B3. Each storable names its unit by barcode in StorageLocationBarcode. A single
 * manager context built on the freezer answers the static queries for storable children, free
 * positions in row or column order, unit and child field maps, and descendant storables. A second
 * context, built for another user, then checks how that user's location prefix becomes a display
 * name through a pick list.
 */
package com.renlavex.sapioutils.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.Lists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.enums.Order;
import com.renlavex.sapioutils.shared.managers.LocationManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.StorageUtilManager;
import com.renlavex.sapioutils.shared.utilities.Location;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StorageJobsTest {

	@Test
	void storablesAndFreePositionsOfAUnitAndTheUserLocation() throws Exception {
		try (HostFixture host = new HostFixture()) {
			// The two configuration records make Plate and Sample the storable types, which the
			// type-filtered queries below then select.
			host.add("StorageConfiguration", Map.of("StorableItemDataType", "Plate"), Map.of("StorableItemDataType", "Sample"));
			DataRecord freezer = host.add("StorageUnit", Map.of("StorageUnitId", "FRZ-1", "UnitRows", 2L, "UnitColumns", 3L)).get(0);
			DataRecord rack = freezer.addChild("StorageUnit", Map.of("StorageUnitId", "RACK-1", "RowPosition", "A", "ColPosition", 2), host.user);
			DataRecord plate = host.add("Plate", Map.of("PlateId", "P-1", "StorageLocationBarcode", "FRZ-1", "RowPosition", "B", "ColPosition", 3)).get(0);
			DataRecord sample = host.add("Sample", Map.of("SampleId", "S-1", "StorageLocationBarcode", "RACK-1")).get(0);
			ManagerContext context = host.managerContext(List.of(freezer));
			StorageUtilManager storage = context.getManager(StorageUtilManager.class);

			assertEquals(List.of(plate), StorageUtilManager.getStorableChildrenOfType(freezer, "Plate", context));
			// Free positions come from the 2x3 grid of A1..A3 and B1..B3. The rack takes A2 and
			// the plate takes B3, which leaves A1, A3, B1 and B2 in row order. Column order walks
			// each column top to bottom, so A1 and B1 come first, then B2, then A3.
			assertEquals(List.of(new Location("A1"), new Location("A3"), new Location("B1"), new Location("B2")),
					Lists.newArrayList(StorageUtilManager.getNextAvailablePositions(freezer, Order.ROW, context)));
			assertEquals(List.of(new Location("A1"), new Location("B1"), new Location("B2"), new Location("A3")),
					Lists.newArrayList(StorageUtilManager.getNextAvailablePositions(freezer, Order.COLUMN, context)));
			// The lookup is by the unit's barcode or by its record id; the unused key is null in
			// each call.
			assertEquals("P-1", storage.getStorageUnitChildFields("FRZ-1", "Plate", null).get(0).get("PlateId"));
			assertEquals("RACK-1", storage.getStorageUnitChildFields(null, "StorageUnit", freezer.getRecordId()).get(0).get("StorageUnitId"));
			// The empty barcode gives an empty map at its own index, so the result list stays
			// aligned with the input barcodes.
			List<Map<String, Object>> units = StorageUtilManager.getStorageUnitFields(List.of("RACK-1", "", "FRZ-1"), context);
			assertEquals(List.of("RACK-1", Map.of(), "FRZ-1"), List.of(units.get(0).get("StorageUnitId"), units.get(1), units.get(2).get("StorageUnitId")));
			assertEquals(3L, StorageUtilManager.getStorageUnitFields("FRZ-1", context).get("UnitColumns"));
			// The sample sits only in RACK-1, so asking for both units still yields it once; the
			// descendant search from the freezer reaches it through the rack.
			assertEquals(List.of(sample), StorageUtilManager.getStorableChildrenOfStorageUnits(List.of("FRZ-1", "RACK-1"), "Sample", context));
			assertEquals(List.of(sample), StorageUtilManager.getDescendantStorablesOfType(freezer, "Sample", context));

			host.server.addUser("nyc", "pw", "NYC:Lab A");
			// The user's location is "NYC:Lab A" and its prefix is NYC; the pick list entry "NYC:
			// New York" maps that prefix to the name, with the space after the colon trimmed.
			host.server.setPickList("Location Mappings", List.of("BOS:Boston", "NYC: New York"));
			LocationManager locations = TaskContext.of(host, host.server.login("nyc", "pw"), null, null).getManager(LocationManager.class);
			assertEquals(List.of("NYC", "New York"), List.of(locations.getUserLocationPrefix(), locations.getUserLocation()));
		}
	}
}
