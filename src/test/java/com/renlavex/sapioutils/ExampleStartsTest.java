package com.renlavex.sapioutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.user.User;
import com.renlavex.sapioutils.client.standalone.VeloxConnection;
import com.renlavex.sapioutils.client.standalone.VeloxStandalone;

import example.Example;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The two starts of the example: a standalone task over a connection, and a plug-in run by the host.
 */
class ExampleStartsTest {

	private DataMgmtServer server;
	private int port;

	@BeforeEach
	void startServer() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = Example.startServer(port, "S-0002", "S-0001");
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	@Test
	void standaloneTaskReadsRecordsThroughManagerAndClosesConnection() throws Exception {
		VeloxConnection connection = new VeloxConnection("localhost", port, Example.APP_GUID, Example.USERNAME,
				Example.PASSWORD);
		List<Object> ids = VeloxStandalone.run(connection, new Example.ReadSampleIds());
		assertEquals(List.of("S-0002", "S-0001"), ids);
		assertEquals(null, connection.getUser());
	}

	@Test
	void pluginRunByHostReadsConfigurationAndRecords() throws Exception {
		User user = server.login(Example.USERNAME, Example.PASSWORD);
		List<DataRecord> samples = server.getDataRecordManager(user).queryDataRecords("Sample", (String) null, user);
		ServerPluginContext context = ServerPluginContext.builder().dataMgmtServer(server).user(user)
				.dataRecordList(samples).build();
		PluginResult result = new Example.SampleCountPlugin().runPlugin(context);
		assertTrue(result.isSuccess());
		assertEquals(List.of("Sample: 2 records"), result.getResultList());
	}
}
