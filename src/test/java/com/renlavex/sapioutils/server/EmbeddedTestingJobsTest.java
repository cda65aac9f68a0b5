/*
 * Runs a plug-in that creates test executions for a tracked item and checks what is stored as
 * VeloxTestExecution records. The first test cancels the storage prompt; the second answers it,
 * reviews one execution, and checks the stored fields, logs and parent test case. It then loads
 * the same plug-in class from a copied class folder in a class loader of its own and runs it again
 * on the same host, expecting two more stored executions.
 */
package com.renlavex.sapioutils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.portal.VeloxApp;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.server.plugin.testing.TestExecution;
import com.renlavex.sapioutils.server.plugin.testing.TestExecutionStub;
import com.renlavex.sapioutils.server.plugin.testing.VeloxTestingUtils;
import com.renlavex.sapioutils.server.plugin.testing.review.TestExecutionReviewerImpl;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Embedded test executions: made by a plug-in, reviewed on the client and stored over the
 * loop-back connection as a testing user.
 */
class EmbeddedTestingJobsTest {

	/** Records two executions of the tracked item, and none for an item without a test case. */
	static class SelfTesting extends DefaultGenericPlugin {
		SelfTesting() {
			setActionMenu(true);
		}

		@Override
		protected PluginResult run() throws Throwable {
			// The execution made for a named test case is the one expected to be linked to the
			// VeloxTestCase record and to carry the review.
			TestExecution named = createTestRecordForTestCase("TRK-1", "Spin speed", "spins the rotor");
			named.logTestMessage("spun at 300");
			named.logTestWarning("slow start");
			// An execution made without a test name logs an error; it is expected to be stored as
			// failed and without a test case parent.
			createTestRecord("TRK-1").logTestError("no spin");
			// With no test case for the item the stub instance is expected back, so true is added
			// to the result list the second test checks.
			resultList.add(createTestRecord("TRK-none") == TestExecutionStub.getInstance());
			return new PluginResult(true, resultList);
		}
	}

	@Test
	void cancellingTheStoragePromptCancelsTheRunOnce() throws Throwable {
		try (HostFixture host = new HostFixture()) {
			host.add("VeloxTestCase", Map.of("TrackedItemId", "TRK-1", "TestName", "Spin speed", "Enabled", true,
					"RestrictToAssigned", false));
			// Cancels the first dialog the plug-in shows, the storage table.
			host.client.answerCancel();
			assertFalse(new SelfTesting().runPlugin(host.pluginContext(List.of())).isSuccess());
			// The storage table was shown once and no error was displayed, so cancelling ends the
			// run without asking again.
			assertEquals(1, host.client.getDisplays("showTableEntryDialog").size());
			assertEquals(List.of(), host.client.getMessages("displayError"));
			// an execution that is not shown again is still returned from the review
			List<TestExecution> shown = List.of(TestExecutionStub.getInstance());
			// The stub is given with false, so no form is shown for it, and it is still returned
			// in the list.
			assertEquals(shown, new TestExecutionReviewerImpl(host.managerContext(List.of()), true).showFormForEach(shown, false));
		}
	}

	@Test
	void executionsAreReviewedAndStoredUnderTheirTestCase() throws Throwable {
		// The properties file lives in the server directory and is deleted in finally, even when
		// an assertion fails.
		File properties = new File(ResourceLoader.getServerDirectory(), "VeloxServer.properties");
		try (HostFixture host = new HostFixture()) {
			// Writes the host's port under the exemplarlims.rmiport key.
			Files.writeString(properties.toPath(), "exemplarlims.rmiport=" + host.port + "\n");
			host.server.getPortalManager().getVeloxAppManager().addVeloxApp(new VeloxApp("lab-app",
					ResourceLoader.getAccountDirectory().getName(), ResourceLoader.getAppDirectory().getName()));
			host.server.addUser("veloxtest1", VeloxTestingUtils.getTestUserPassword("veloxtest1", null));
			DataRecord testCase = host.add("VeloxTestCase", Map.of("TrackedItemId", "TRK-1", "TestName", "Spin speed",
					"Enabled", true, "RestrictToAssigned", false)).get(0);
			// The first answer is the storage table: both executions stored and only the first
			// reviewed; the second fills the review form.
			host.client.answers(List.of(Map.of("Store", true, "Review", true), Map.of("Store", true)),
					Map.of("TestedBy", "Lab Tech", "ActualResult", "300 rpm", "ReviewStatus", "Accepted"));

			PluginResult result = new SelfTesting().runPlugin(host.pluginContext(List.of()));
			assertEquals(List.of(true), result.getResultList());

			List<DataRecord> stored = host.records.queryDataRecords("VeloxTestExecution", (String) null, host.user);
			// Sorting by record id puts the named execution first, as the checks below expect.
			stored.sort(Comparator.comparing(DataRecord::getRecordId));
			assertEquals(2, stored.size());
			Map<String, Object> reviewed = stored.get(0).getFields(host.user);
			assertEquals("300 rpm", reviewed.get("ActualResult"));
			assertEquals("Lab Tech", reviewed.get("TestedBy"));
			// A plain message and a warning are each ended by a newline, the warning marked with
			// "<WARNING>".
			assertEquals("spun at 300\n<WARNING>slow start\n", reviewed.get("TestLog"));
			assertEquals(testCase.getRecordId(), stored.get(0).getParentsOfType("VeloxTestCase", host.user).get(0).getRecordId());
			Map<String, Object> failed = stored.get(1).getFields(host.user);
			assertEquals("Completed - Failed", failed.get("ExecutionStatus"));
			assertEquals(SelfTesting.class.getName(), failed.get("PluginFullName"));
			// SystemJavaMajorVersion is compared as a number with the feature version of the
			// running JVM.
			assertEquals(Runtime.version().feature(), ((Number) failed.get("SystemJavaMajorVersion")).intValue());
			assertTrue(((String) failed.get("TestLog")).startsWith("<ERROR>no spin\n"));
			assertEquals(List.of(), stored.get(1).getParentsOfType("VeloxTestCase", host.user));

			// As the host runs it: from a plug-in class folder (beside target/classes, for the
			// same server folders) that holds this library too, in a loader of its own.
			Path classes = Path.of(DefaultGenericPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Path dir = classes.resolveSibling("plugin-classes");
			try (Stream<Path> files = Files.walk(classes.resolve("com/renlavex/sapioutils"))) {
				// The cast turns the stream's iterator method into an Iterable so a for-each loop
				// can copy each file, and the try closes the walk.
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					Path copy = dir.resolve(classes.relativize(file).toString());
					Files.createDirectories(copy.getParent());
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
			String plugin = SelfTesting.class.getName(), entry = plugin.replace('.', '/') + ".class";
			// SelfTesting is in the test classes, not under the library's location, so its class
			// file is copied from the test loader into the folder.
			Files.write(dir.resolve(entry), getClass().getClassLoader().getResourceAsStream(entry).readAllBytes());
			try (URLClassLoader plugins = new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader()) {
				@Override
				protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
					// Only SelfTesting is found in the folder itself; every other class,
					// DefaultGenericPlugin included, goes through the usual parent-first lookup,
					// which is why the cast below works.
					return name.equals(plugin) ? findClass(name) : super.loadClass(name, resolve);
				}
			}) {
				Constructor<?> constructor = plugins.loadClass(plugin).getDeclaredConstructor();
				// The constructor is package-private and the class now belongs to another loader,
				// hence another runtime package, so setAccessible is needed.
				constructor.setAccessible(true);
				// Both executions are stored and none is reviewed this time.
				host.client.answers(List.of(Map.of("Store", true), Map.of("Store", true)));
				((DefaultGenericPlugin) constructor.newInstance()).runPlugin(host.pluginContext(List.of()));
			}
			// Two stored by the first run plus two by this one.
			assertEquals(4, host.records.queryDataRecords("VeloxTestExecution", (String) null, host.user).size());
		} finally {
			Files.deleteIfExists(properties.toPath());
		}
	}
}
