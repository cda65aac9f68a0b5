package com.renlavex.sapioutils.files;

import static org.junit.jupiter.api.Assertions.*;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.io.istreamprocessor.*;
import com.renlavex.sapioutils.shared.io.logging.*;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.*;
import com.renlavex.sapioutils.shared.utilities.file.*;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.*;
import org.supercsv.prefs.CsvPreference;

class FileJobsTest {

	@TempDir
	Path dir;

	@Test
	void fileManagerPromptsReadsWritesAndAttachesFiles() throws Exception {
		try (HostFixture host = new HostFixture()) {
			Path runs = Files.createDirectories(dir.resolve("instr/runs"));
			Files.writeString(runs.resolve("old.csv"), "old");
			Files.writeString(runs.resolve("new.CSV"), "new");
			Files.writeString(runs.resolve("notes.txt"), "skip");
			runs.resolve("old.csv").toFile().setLastModified(1_000_000L);
			DataRecord instrument = host.add("Instrument",
					Map.of("InstrumentName", "Reader", "NetworkFilePath", dir.resolve("instr").toString())).get(0);
			DataRecord sample = host.add("Sample", Map.of("SampleId", "S-1")).get(0);
			ManagerContext context = host.managerContext(List.of(sample));
			WorkflowManager workflows = host.server.getWorkflowManager(host.user);
			Workflow workflow = workflows.createWorkflow(host.user);
			workflow.addTask(workflows.createTask(host.user));
			ActiveTask task = workflows.createActiveWorkflow(host.user, workflow).getActiveTaskList().get(0);
			context.setActiveTask(task);
			FileManager files = context.getManager(FileManager.class);

			List<File> found = files.getFilesFromInstrumentPath("runs", instrument);
			assertEquals(3, found.size());
			host.client.answer(List.of("new.CSV"));
			assertEquals("new", new String(files.listPrompt(found, true, ".csv").get(0).getFileBytes()));
			assertEquals(List.of("[Manually select another file]", "new.CSV", "old.csv"),
					host.client.getDisplays("showListDialog").get(0).getDetail());
			host.client.answer(List.of("[Manually select another file]")).answerFile("C:/up/manual.txt", "manual".getBytes());
			assertEquals("manual", new String(files.listPrompt(found, ".csv").get(0).getFileBytes()));
			host.client.answerFiles(Map.of("a.txt", "A".getBytes()));
			assertEquals("a.txt", files.promptForFileUploads(null, "txt").get(0).getFileName());

			assertTrue(files.writeToInstrumentNetworkFilePath("out.txt", "results", false, "v1".getBytes(), instrument));
			assertEquals("v1", Files.readString(dir.resolve("instr/results/out.txt")));
			assertTrue(files.writeToFilePath("out.txt", "results", false, "v2".getBytes(), dir.resolve("instr").toString()));
			assertArrayEquals("v2".getBytes(), files.getFileBytes(dir.resolve("instr/results/out.txt").toFile()));

			DataRecord attachment = files.createAttachment(sample, new FileUpload("/x/report.pdf", "pdf".getBytes()));
			assertEquals(List.of(attachment), List.of(sample.getChildrenOfType("Attachment", host.user)));
			assertEquals(task.getActiveTaskId() + " report.pdf", attachment.getValue("ActiveTaskId", host.user) + " "
					+ attachment.getValue("AttachmentId", host.user));
			assertArrayEquals("pdf".getBytes(), host.server.getDataManager(host.user).extractAttachment(host.user, attachment, null));
		}
	}

	@Test
	void fileContentHelpersDecodeCheckAndZip() throws Exception {
		byte[] text = "Größe: 12 µl; Temperatur 37 °C; Lösung ok\n".repeat(20).getBytes(StandardCharsets.UTF_8);
		assertEquals("UTF-8", FileManager.determineEncoding(text));
		assertEquals("a\nb", FileManager.extractTextFromInputStream(new ByteArrayInputStream("\na\r\nb\n".getBytes())));
		Path plain = Files.writeString(dir.resolve("plain.txt"), "run 1 passed\n");
		assertEquals("run 1 passed", FileManager.extractTextFromFile(plain.toFile()));
		try (HostFixture host = new HostFixture()) {
			FileManager files = new FileManager(host.managerContext(List.of()));
			assertTrue(files.checkFileForKeyWords(new FileUpload("r.txt", "run 1 passed".getBytes()), List.of("run", "passed"), List.of("failed")));
			assertFalse(files.checkFileForKeyWords("run 1 failed".getBytes(), "UTF-8", List.of("run"), List.of("failed")));
		}
		assertEquals(Map.of("d/x.txt", "x"), unzip(FileManager.generateZipFile(Map.of("d/x.txt", "x".getBytes()))));
		Path folder = Files.createDirectories(dir.resolve("folder/sub"));
		Files.writeString(folder.resolve("in.txt"), "inner");
		Files.createDirectories(dir.resolve("folder/empty"));
		byte[] zip = FileManager.generateZipFile(List.of(dir.resolve("folder").toFile(), plain.toFile()));
		String top = dir.resolve("folder").toString();
		assertEquals(Map.of(top + "/sub/in.txt", "inner", top + "/empty/", "", "plain.txt", "run 1 passed\n"), unzip(zip));
	}

	private static Map<String, String> unzip(byte[] zip) throws Exception {
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	@Test
	void csvHelperWritesAndReadsRows() throws Exception {
		List<String[]> rows = List.of(new String[] { "id", "note" }, new String[] { "S-1", "a, \"b\"" });
		Path file = dir.resolve("out.csv");
		CsvHelper.writeCSV(file.toString(), rows);
		String expected = "id,note\r\nS-1,\"a, \"\"b\"\"\"\r\n";
		assertEquals(expected, Files.readString(file));
		assertEquals(expected, new String(CsvHelper.writeCSV(rows)));
		StringWriter tabbed = new StringWriter();
		CsvHelper.writeListCollectionToCSV(tabbed, List.of(List.of("a", "b")), CsvPreference.TAB_PREFERENCE);
		assertEquals("a\tb\n", tabbed.toString());
		assertEquals("µl;a b\n", new String(CsvHelper.writeListCollectionToCSVBytes(List.of(List.of("µl", "a b")),
				CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
		assertArrayEquals(rows.get(1), CsvHelper.readCSV(new StringReader(expected)).get(1));
		assertEquals("b", CsvHelper.readCSV(new StringReader("a\tb"), CsvPreference.TAB_PREFERENCE).get(0)[1]);
	}

	@Test
	void fileLoggerWritesLinesAndStreamProcessorReadsFile() throws Exception {
		Path log = dir.resolve("run.log");
		try (FileLogWriter writer = FileLoggerFactory.getInstance(log.toString(), false)) {
			writer.logInfo("started");
			writer.logError(new IllegalStateException("broken"));
		}
		try (DebugFileLogWriter debug = FileLoggerFactory.getDebugInstance(log.toFile(), true, true);
				DebugFileLogWriter quiet = FileLoggerFactory.getDebugInstance(log.toString(), true, false)) {
			debug.logDebug("detail");
			quiet.logDebug("hidden");
			quiet.logError("failed");
		}
		List<String> lines = Files.readAllLines(log);
		assertTrue(lines.get(0).matches("\\[\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\\] info: started"), lines.get(0));
		assertTrue(lines.get(1).endsWith("error: java.lang.IllegalStateException: broken"));
		assertTrue(lines.stream().anyMatch(l -> l.endsWith("info: DEBUG: detail")) && lines.get(lines.size() - 1).endsWith("error: failed"));
		assertFalse(lines.stream().anyMatch(l -> l.contains("hidden")));

		List<String> seen = new ArrayList<>();
		LaunchInputStreamProcessor.process(log.toString(), in -> seen.add(new Scanner(in).nextLine()));
		assertEquals(List.of(lines.get(0)), seen);
		assertThrows(InputStreamProcessorException.class, () -> LaunchInputStreamProcessor.process(dir.resolve("none").toFile(), in -> {}));
	}
}
