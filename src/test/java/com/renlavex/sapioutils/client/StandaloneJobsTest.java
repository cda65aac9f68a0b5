package com.renlavex.sapioutils.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.plugin.HostPluginLogger;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.client.standalone.VeloxConnection;
import com.renlavex.sapioutils.client.standalone.VeloxConnectionException;
import com.renlavex.sapioutils.client.standalone.VeloxStandalone;
import com.renlavex.sapioutils.client.standalone.VeloxStandaloneManagerContext;
import com.renlavex.sapioutils.client.standalone.VeloxTask;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.StandaloneManagerContext;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Standalone starts: connections, tasks over them, and the standalone manager contexts.
 */
public class StandaloneJobsTest {

	/** The host of the runs: a setting naming this machine. */
	static final String HOST = System.getProperty("velox.host", "localhost");

	/** Names the user, the server port and the Samples the task finds through its filled-in fields. */
	static class WhoAndWhat extends VeloxTask<String> {
		@Override
		public String performTask() {
			try {
				return user.getUsername() + "@" + dataMgmtServer.getPort() + ":"
						+ dataRecordManager.queryDataRecords("Sample", (String) null, user).size();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	void connectionsFromLoginsOpenRunTasksAndClose(@TempDir Path dir) throws Exception {
		try (HostFixture host = new HostFixture()) {
			host.add("Sample", Map.of("SampleId", "S-1"));
			Path logins = dir.resolve("logins.txt");
			Files.writeString(logins, "Host: " + HOST + ", Port: " + host.port + ", User: labtech, Password: wrong\n"
					+ "host: " + HOST + ", port: " + host.port + ", user: labtech, password: secret, GUID: app-1\n");
			VeloxConnection fromFile = new VeloxConnection(logins.toString());
			assertTrue(fromFile.open(true));
			fromFile.close();
			assertFalse(fromFile.isConnected());

			assertThrows(VeloxConnectionException.class,
					() -> new VeloxConnection(HOST, host.port, "app-1", HostFixture.USERNAME, "wrong").open());

			// The thread form reopens with the login that worked, runs the task and closes the connection.
			CompletableFuture<String> seen = new CompletableFuture<>();
			new VeloxStandalone(fromFile, c -> {
				seen.complete(Thread.currentThread().getName() + " " + new WhoAndWhat().execute(c));
				return null;
			});
			String result = seen.get(10, TimeUnit.SECONDS);
			assertFalse(result.startsWith(Thread.currentThread().getName() + " "));
			assertTrue(result.endsWith(" labtech@" + host.port + ":1"), result);
			for (int i = 0; i < 100 && fromFile.isConnected(); i++) {
				Thread.sleep(20);
			}
			assertFalse(fromFile.isConnected());
		}

		// (host, user, password) logs in to the portal of the server on the default port, 1099.
		DataMgmtServer server = DataMgmtServer.start(1099);
		try {
			server.addUser("tech2", "pw2");
			VeloxConnection portal = new VeloxConnection(HOST, "tech2", "pw2");
			assertTrue(portal.open());
			assertEquals("tech2", portal.getUser().getUsername());
			portal.close();
		} finally {
			server.stop();
		}
	}

	@Test
	void openWithAnyUserTriesLoginsAddedOneByOne() throws Exception {
		try (HostFixture host = new HostFixture()) {
			VeloxConnection connection = new VeloxConnection();
			connection.addUser(HOST, host.port, "app-1", HostFixture.USERNAME, "wrong");
			connection.addUser(HOST, host.port, "app-1", HostFixture.USERNAME, HostFixture.PASSWORD);
			assertTrue(connection.open(true));
			assertEquals(HostFixture.USERNAME, connection.getUser().getUsername());
			connection.close();
		}
	}

	@Test
	void loginFileKeepsPasswordWithColon(@TempDir Path dir) throws Exception {
		try (HostFixture host = new HostFixture()) {
			host.server.addUser("tech3", "pa:ss");
			Path logins = dir.resolve("logins.txt");
			Files.writeString(logins, "Host: " + HOST + ", Port: " + host.port + ", User: tech3, Password: pa:ss, GUID: app-1\n");
			VeloxConnection fromFile = new VeloxConnection(logins.toString());
			assertTrue(fromFile.open());
			fromFile.close();
		}
	}

	/** A manager of the program's own: its display and log helpers go to the context's client and logger. */
	public static class Notifier extends ManagerBase {
		public Notifier(ManagerContext context) {
			setManagerContext(context);
		}

		public void tell(String message) throws Exception {
			displayInfo(message);
			displayError(new IllegalStateException("bad " + message));
		}
	}

	@Test
	void standaloneContextsShareOneManagerOfEachKind() throws Exception {
		try (HostFixture host = new HostFixture()) {
			ManagerContext velox = new VeloxStandaloneManagerContext(host.user, host.server);
			ManagerContext plain = new StandaloneManagerContext(null, host.server, host.records, host.user);
			for (ManagerContext context : List.of(velox, plain)) {
				HostPluginLogger logger = new HostPluginLogger();
				context.setPluginLogger(logger);
				context.setClientCallback(host.client.toOperations());
				for (Class<?> kind : List.of(DataRecordUtilManager.class, TaskUtilManager.class, WorkflowManager.class,
						CustomReportManager.class, Notifier.class)) {
					assertNotNull(context.getManager(kind));
					assertSame(context.getManager(kind), context.getManager(kind), kind.getName());
				}
				context.getManager(Notifier.class).tell("note");
				assertEquals(List.of("note"), logger.getMessages("INFO"));
				assertEquals(List.of("java.lang.IllegalStateException: bad note"), logger.getMessages("ERROR"));
			}
			assertNotSame(velox.getManager(DataRecordUtilManager.class), plain.getManager(DataRecordUtilManager.class));
			assertEquals(List.of("note", "note"), host.client.getMessages("displayInfo"));
			assertEquals(List.of("bad note", "bad note"), host.client.getMessages("displayError"));
		}
	}
}
