/*
 * Runs server plug-ins through runPlugin, each with a plug-in context built on a host fixture, and
 * checks what the plug-in sees and what it leaves behind. A probe plug-in reports its configured
 * main data type and delimiter, its task option tags, task-name matching, logger wiring and
 * manager identity. Other cases cover a shouldRun veto, cancellation with and without on-save, a
 * unique-on-save check, a drop list fed by a registered supplier, a toolbar that adds a child
 * record, and a version logger that reads its jar manifest. Records persist in the host's record
 * manager, so assertions commit or roll back to see what a run kept.
 */
package com.renlavex.sapioutils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.HostPluginLogger;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapio.commons.exemplar.plugin.logging.PluginLoggerForwarder;
import com.renlavex.sapio.commons.exemplar.plugin.logging.context.appender.pluginlogger.ThreadLocalPluginLogger;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.client.StandaloneJobsTest.Notifier;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.server.plugin.GenericUniqueOnSave;
import com.renlavex.sapioutils.server.plugin.VersionLogger;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.utilities.AddRecordToolbarBase;
import com.renlavex.sapioutils.shared.utilities.selectionlist.PopulateDropList;
import com.renlavex.sapioutils.tags.TaskKey;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Server plug-ins run by the stand-in host: a plug-in instance, a context, runPlugin(context).
 */
class PluginJobsTest {

	/** Reports what it sees of its configuration, task, logger and managers. */
	static class Probe extends DefaultGenericPlugin {
		@Override
		protected PluginResult run() throws Throwable {
			// The order here fixes the expected list checked after the run: type, delimiter, two
			// tag checks, two task-name checks, two logger checks, then one identity check per
			// manager.
			resultList.addAll(Arrays.asList(mainDataType, sampleDelimiter, hasTag(new TaskKey("NEEDS QC")),
					hasTag(new TaskKey("OTHER TAG")), isCorrectTask("extraction", "SPIN"), isCorrectTask("extraction", "Load"),
					pluginLogger instanceof PluginLoggerForwarder,
					ThreadLocalPluginLogger.getPluginLogger() instanceof HostPluginLogger));
			// Each entry is true only when the plug-in's getManager hands back the very instance
			// its manager context holds.
			for (Class<?> kind : List.of(DataRecordUtilManager.class, WorkflowManager.class, CustomReportManager.class, Notifier.class)) {
				resultList.add(getManager(kind) == managerContext.getManager(kind));
			}
			// The test expects this message both at INFO in the host logger and as a displayInfo
			// message on the client.
			getManager(Notifier.class).tell("from plug-in");
			return new PluginResult(true, resultList);
		}
	}

	/** Adds a record, asks for its log on the client, then is cancelled. */
	static class Cancelled extends DefaultGenericPlugin {
		Cancelled(boolean onSave) {
			setOnSave(onSave);
		}

		@Override
		protected PluginResult run() throws Throwable {
			// The record is still uncommitted when the cancel exception is thrown; the test later
			// counts how many such records survive.
			dataRecordManager.addDataRecord("Sample", Map.of("SampleId", "S-pending"), user);
			forwardLogToClientCallback();
			// The cancel text reaches the client as an error message, and the run result reports
			// failure.
			throw new CancelException("Stopped by the user");
		}
	}

	@Test
	void pluginRunReadsConfigurationTaskAndLoggerAndCancelRollsBack() throws Exception {
		try (HostFixture host = new HostFixture()) {
			// These fields are what the probe reads back as mainDataType and sampleDelimiter.
			host.add("ExemplarConfig", Map.of("MainDataTypeSelectionList", "Sample", "Delimiter", "-"));
			WorkflowManager workflows = host.server.getWorkflowManager(host.user);
			Workflow workflow = workflows.createWorkflow(host.user);
			workflow.setWorkflowName("Extraction");
			Task task = workflows.createTask(host.user);
			task.setTaskName("Spin");
			// The task option NEEDS QC with value true is what hasTag detects; OTHER TAG is never
			// set, so its check is false.
			task.setTaskOption("NEEDS QC", "true");
			workflow.addTask(task);
			ActiveWorkflow active = workflows.createActiveWorkflow(host.user, workflow);
			ActiveTask activeTask = active.getActiveTaskList().get(0);
			HostPluginLogger hostLogger = new HostPluginLogger();
			// Both the workflow and the active task go into the context, so task tags and
			// task-name checks have something to read.
			ServerPluginContext context = ServerPluginContext.builder().dataMgmtServer(host.server).user(host.user)
					.clientCallback(host.client.toOperations()).pluginLogger(hostLogger).activeWorkflow(active)
					.activeTask(activeTask).build();

			Object before = ThreadLocalPluginLogger.getPluginLogger();
			PluginResult result = new Probe().runPlugin(context);
			assertTrue(result.isSuccess());
			// The workflow is named Extraction and the task Spin, yet the check against
			// "extraction" and "SPIN" passes, so the names are matched without regard to case;
			// "Load" does not match.
			assertEquals(Arrays.asList("Sample", "-", true, false, true, false, true, true, true, true, true, true),
					result.getResultList());
			// The host logger is renamed after the class of the running plug-in.
			assertEquals(Probe.class.getName(), hostLogger.getLogger().getName());
			// The thread-local logger set during the run is restored afterward, so code that runs
			// later on this thread sees the same logger as before.
			assertEquals(before, ThreadLocalPluginLogger.getPluginLogger());
			assertTrue(hostLogger.getMessages("INFO").contains("from plug-in"), hostLogger.getEntries().toString());
			assertEquals(List.of("from plug-in"), host.client.getMessages("displayInfo"));

			DefaultGenericPlugin skipped = new DefaultGenericPlugin() {
				@Override
				protected boolean shouldRun() {
					return false;
				}

				@Override
				protected PluginResult run() {
					return new PluginResult(true, List.of("ran"));
				}
			};
			// Because shouldRun returns false, run is never called and the result list is empty.
			assertEquals(List.of(), skipped.runPlugin(context).getResultList());

			assertFalse(new Cancelled(false).runPlugin(host.pluginContext(List.of())).isSuccess());
			// The cancellation text is expected in the second displayError message, not the first.
			assertTrue(host.client.getMessages("displayError").get(1).contains("Stopped by the user"),
					host.client.getMessages("displayError").toString());
			assertFalse(new Cancelled(true).runPlugin(host.pluginContext(List.of())).isSuccess());
			// Committing after both cancelled runs turns out exactly one S-pending Sample, so only
			// one of the two pending additions survives.
			host.records.storeAndCommit("after the runs", host.user);
			assertEquals(1, host.records.queryDataRecords("Sample", "SampleId", List.of("S-pending"), host.user).size());
		}
	}

	/** Confirms SampleId of Samples on save. */
	static class UniqueSampleIds extends GenericUniqueOnSave {
		UniqueSampleIds() {
			setOnSave(true);
			// Uniqueness is checked only for this data type and field pair.
			addDataTypeToConfirm("Sample");
			addFieldToConfirm("SampleId");
		}
	}

	@Test
	void uniqueOnSaveRefusesASecondRecordWithTheSameValue() throws Exception {
		try (HostFixture host = new HostFixture()) {
			host.add("Sample", Map.of("SampleId", "S-1"));
			DataRecord same = host.records.addDataRecord("Sample", Map.of("SampleId", "S-1"), host.user);
			// The new record is uncommitted yet shares S-1 with a stored Sample, so the run fails
			// with the fixed message below.
			PluginResult refused = new UniqueSampleIds().runPlugin(host.pluginContext(List.of(same)));
			assertFalse(refused.isSuccess());
			assertEquals(List.of("Non unique Sample or PlateWell name."), refused.getResultList());
			same.setDataField("SampleId", "S-2", host.user);
			// With a distinct id, the same record passes the check.
			assertTrue(new UniqueSampleIds().runPlugin(host.pluginContext(List.of(same))).isSuccess());
		}
	}

	@Test
	void dropListGivesRegisteredValuesUniqueAndSorted() throws Exception {
		try (HostFixture host = new HostFixture()) {
			PopulateDropList.registerListImplementation(host.managerContext(List.of()), "SampleId", "Sample",
					() -> new ArrayList<>(Arrays.asList("S10", "S2", null, "S1", "S2")));
			ServerPluginContext context = ServerPluginContext.builder().dataMgmtServer(host.server).user(host.user)
					.dataTypeName("Sample").dataFieldName("SampleId").build();
			assertEquals(List.of("S1", "S2", "S10"), new PopulateDropList().runPlugin(context).getResultList());
			PopulateDropList.unregisterListImplementations(host.managerContext(List.of()));
			// Once the suppliers are unregistered, the same context yields an empty list.
			assertEquals(List.of(), new PopulateDropList().runPlugin(context).getResultList());
		}
	}

	/** Adds a Sample under the record it is run on. */
	static class AddSample extends AddRecordToolbarBase {
		@Override
		protected PluginResult run() throws Throwable {
			return new PluginResult(true, List.of(addRecord("Sample")));
		}
	}

	@Test
	void toolbarAddsRecordUnderParentAndCommits() throws Exception {
		try (HostFixture host = new HostFixture()) {
			DataRecord request = host.add("Request", Map.of("RequestId", "R-1")).get(0);
			// The queued answer supplies the field values the toolbar asks the client for when it
			// creates the record.
			host.client.answer(Map.of("SampleId", "S-9"));
			PluginResult result = new AddSample().runPlugin(host.pluginContext(List.of(request)));
			assertTrue(result.isSuccess(), result.toString());
			// The rollback discards only uncommitted work; the child still exists afterward, so
			// the toolbar run committed it.
			host.records.rollbackChanges(host.user);
			List<DataRecord> children = Arrays.asList(request.getChildrenOfType("Sample", host.user));
			assertEquals(List.of(result.getResultList().get(0)), children);
			assertEquals("S-9", children.get(0).getStringVal("SampleId", host.user));
		}
	}

	@Test
	void versionLoggerLogsJarAndVersion(@TempDir Path dir) throws Exception {
		// This is the class-file resource path, built from the binary name, under which the class
		// is copied into the jar.
		String entry = VersionLogger.class.getName().replace('.', '/') + ".class";
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The logger prints the manifest's Implementation-Version next to the jar path.
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "2.5.1");
		Path jar = dir.resolve("sapioutils-plugin.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry(entry));
			out.write(VersionLogger.class.getClassLoader().getResourceAsStream(entry).readAllBytes());
		}
		// The host loads the plug-in jar in a loader of its own.
		try (URLClassLoader plugins = new URLClassLoader(new URL[] { jar.toUri().toURL() }, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only VersionLogger is loaded child-first, from the temporary jar, so that jar is
				// its code source. Every other class is delegated to the test's loader.
				return name.equals(VersionLogger.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
			}
		}) {
			PrintStream err = System.err;
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			// The logger writes to standard error, so it is captured here and restored in finally,
			// even if construction fails.
			System.setErr(new PrintStream(log, true));
			try {
				// Creating an instance is enough to trigger the log line checked below.
				plugins.loadClass(VersionLogger.class.getName()).getConstructor().newInstance();
			} finally {
				System.setErr(err);
			}
			assertTrue(log.toString().contains("Plugin Jar: " + jar + " (Version 2.5.1)"), log.toString());
		}
	}
}
