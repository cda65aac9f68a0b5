package com.renlavex.sapioutils;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.user.User;
import com.renlavex.api.util.HostClientCallback;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarPluginContextRoot;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A stand-in host for tests: a server on a free port of this machine with one user, its record
 * manager and a client callback whose dialog answers the test queues.
 */
public class HostFixture implements AutoCloseable {

	public static final String USERNAME = "labtech";
	public static final String PASSWORD = "secret";

	public final DataMgmtServer server;
	public final int port;
	public final User user;
	public final DataRecordManager records;
	public final HostClientCallback client = new HostClientCallback();

	public HostFixture() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = DataMgmtServer.start(port);
		server.addUser(USERNAME, PASSWORD);
		user = server.login(USERNAME, PASSWORD);
		records = server.getDataRecordManager(user);
	}

	/** Adds and commits one record per field map. */
	@SafeVarargs
	public final List<DataRecord> add(String dataTypeName, Map<String, Object>... fieldMaps) throws Exception {
		List<DataRecord> added = new ArrayList<>();
		for (Map<String, Object> fields : fieldMaps) {
			added.add(records.addDataRecord(dataTypeName, fields, user));
		}
		records.storeAndCommit("test data", user);
		return added;
	}

	/** A plug-in context on the given records, with this fixture's client callback. */
	public ServerPluginContext pluginContext(List<DataRecord> dataRecords) {
		return ServerPluginContext.builder().dataMgmtServer(server).user(user).dataRecordList(dataRecords)
				.clientCallback(client.toOperations()).build();
	}

	/** A manager context as a plug-in builds it, on the given records. */
	public ManagerContext managerContext(List<DataRecord> dataRecords) {
		return ServerManagerContext.from(ExemplarPluginContextRoot.of(pluginContext(dataRecords)));
	}

	@Override
	public void close() {
		server.stop();
	}
}
