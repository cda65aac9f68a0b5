package com.renlavex.sapioutils.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.managers.RequestManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RequestJobsTest {

	@Test
	void requestAndMultiplexFieldsAreJoinedFromRequestsAndTheirConfigs() throws Exception {
		try (HostFixture host = new HostFixture()) {
			List<DataRecord> requests = host.add("Request", Map.of("RequestId", "R1", "RequestName", "Liver"),
					Map.of("RequestId", "R2"), Map.of("RequestId", " ", "RequestName", "Brain"));
			host.records.addChildren("IlluminaNextGenConfig", requests, List.of(
					List.of(Map.of("IsMultiplexed", true, "SamplesPerLane", 4), Map.of("MultiplexInstructions", "Pool by 8")),
					List.of(Map.of("IsMultiplexed", false)), List.of(Map.of("SamplesPerLane", 2))), host.user);
			host.records.storeAndCommit("configs", host.user);
			Map<String, Object> fields = new HashMap<>();

			host.managerContext(requests).getManager(RequestManager.class).setRequestAndMultiplexFields(fields, requests,
					host.records.getFieldsForRecords(requests, host.user));

			assertEquals(Map.of("RequestId", "R1, R2", "RequestName", "Liver, Brain",
					"MultiplexInstructions", "Multiplexed - 4 Samples per Lane, Pool by 8, Not Multiplexed"), fields);
		}
	}
}
