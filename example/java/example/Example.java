package example;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.user.User;
import com.renlavex.sapioutils.client.standalone.VeloxConnection;
import com.renlavex.sapioutils.client.standalone.VeloxStandalone;
import com.renlavex.sapioutils.client.standalone.VeloxStandaloneException;
import com.renlavex.sapioutils.client.standalone.VeloxStandaloneManagerContext;
import com.renlavex.sapioutils.client.standalone.VeloxTask;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part on the stand-in server (stubs/): starts it with a user, the schema and a few
 * Sample records, runs a standalone task over a connection to it, then runs one plug-in.
 * The host and port are the settings velox.host and velox.port (this machine by default).
 */
public class Example {

	public static final String USERNAME = "labtech";
	public static final String PASSWORD = "secret";
	public static final String APP_GUID = "example-app";

	/** Reads the Sample ids through the DataRecordUtilManager of a standalone manager context. */
	public static class ReadSampleIds extends VeloxTask<List<Object>> {
		@Override
		public List<Object> performTask() throws VeloxStandaloneException {
			try {
				VeloxStandaloneManagerContext context = new VeloxStandaloneManagerContext(user, dataMgmtServer);
				DataRecordUtilManager recordUtil = context.getManager(DataRecordUtilManager.class);
				List<DataRecord> samples = dataRecordManager.queryDataRecords("Sample", (String) null, user);
				return recordUtil.getValueLists(Collections.singletonList(samples), "SampleId").get(0);
			} catch (Exception e) {
				throw new VeloxStandaloneException(e);
			}
		}
	}

	/** A plug-in that names the Samples it was started on and the main data type it read. */
	public static class SampleCountPlugin extends DefaultGenericPlugin {
		@Override
		protected PluginResult run() throws Throwable {
			resultList.add(mainDataType + ": " + dataRecordList.size() + " records");
			return new PluginResult(true, resultList);
		}
	}

	/** Starts the stand-in server with the user, the configuration record and the samples. */
	public static DataMgmtServer startServer(int port, String... sampleIds) throws Exception {
		DataMgmtServer server = DataMgmtServer.start(port);
		User admin = server.addUser(USERNAME, PASSWORD);
		DataRecordManager records = server.getDataRecordManager(admin);
		records.addDataRecord("ExemplarConfig",
				Map.of("MainDataTypeSelectionList", "Sample", "Delimiter", "_"), admin);
		for (String sampleId : sampleIds) {
			records.addDataRecord("Sample", Map.of("SampleId", sampleId), admin);
		}
		records.storeAndCommit("example data", admin);
		return server;
	}

	public static void main(String[] args) throws Exception {
		String host = System.getProperty("velox.host", "localhost");
		int port = Integer.getInteger("velox.port", 1099);
		DataMgmtServer server = startServer(port, "S-0001", "S-0002", "S-0003");
		try {
			VeloxConnection connection = new VeloxConnection(host, port, APP_GUID, USERNAME, PASSWORD);
			System.out.println("Standalone task read: " + VeloxStandalone.run(connection, new ReadSampleIds()));

			User user = server.login(USERNAME, PASSWORD);
			List<DataRecord> samples = server.getDataRecordManager(user).queryDataRecords("Sample", (String) null, user);
			ServerPluginContext context = ServerPluginContext.builder().dataMgmtServer(server).user(user)
					.dataRecordList(samples).build();
			PluginResult result = new SampleCountPlugin().runPlugin(context);
			System.out.println("Plug-in result: " + result.isSuccess() + " " + result.getResultList());
		} finally {
			server.stop();
		}
	}
}
