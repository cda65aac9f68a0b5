/*
 * Stores label printer instruments and two samples attached to a task. It prints sample fields as
 * CSV to the folder of the printer chosen in a list dialog, then prints to a given folder while
 * keeping the order of the given pairs. An unknown field name leads to an error message and a
 * CancelException.
 */
package com.renlavex.sapioutils.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.LabelPrinterManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LabelJobsTest {

	@Test
	void labelsAreWrittenSortedToThePickedPrinterFolder(@TempDir Path printerA, @TempDir Path printerB) throws Exception {
		try (HostFixture host = new HostFixture()) {
			List<DataRecord> printers = host.add("Instrument",
					Map.of("InstrumentName", "A", "InstrumentType", "Label Printer", "NetworkFilePath", printerA.toString()),
					Map.of("InstrumentName", "B", "InstrumentType", "Label Printer", "NetworkFilePath", printerB.toString()),
					Map.of("InstrumentName", "C", "InstrumentType", "Label Printer"),
					Map.of("InstrumentName", "D", "InstrumentType", "Label Printer", "IsActive", false, "NetworkFilePath", "/nowhere"));
			List<DataRecord> samples = host.add("Sample", Map.of("SampleId", "S-2"), Map.of("SampleId", "S-1", "Volume", 1.5, "OtherSampleId", "x, \"y\""));
			ManagerContext context = TaskContext.of(host, host.user, null, TaskContext.activeTask(host, new Task(1), samples.get(0), samples.get(1)));
			LabelPrinterManager labels = context.getManager(LabelPrinterManager.class);

			// The answer is queued before printCSV because printCSV shows the printer list dialog
			// during the call.
			host.client.answer(printers.get(1).getName(host.user));
			labels.printCSV("_run1", "Sample", List.of("SampleId", "Volume", "OtherSampleId"));
			// The header uses display names and rows are sorted by SampleId, so S-1 comes first.
			// Missing values are empty. A value with a comma is quoted and its inner quotes
			// doubled.
			String expected = "Sample ID,Volume,Other Sample ID\nS-1,1.5,\"x, \"\"y\"\"\"\nS-2,,\n";
			assertEquals(expected, Files.readString(printerB.resolve("Sample_run1.csv")));
			assertEquals(List.of(printers.get(1).getName(host.user), printers.get(0).getName(host.user)).stream().sorted().toList(),
					((List<?>) host.client.getDisplays("showListDialog").get(0).getDetail()).stream().sorted().toList());
			// The same CSV bytes are also sent to the client as a file named from the type and
			// suffix.
			assertEquals(expected, new String(host.client.getWrittenFile("Sample_run1.csv"), StandardCharsets.UTF_8));

			labels.printSortedCSV(printerA.toString(), "_kept", "Sample", List.of("SampleId"),
					DataRecordMapPair.toDataRecordMapPairList(samples, context), true);
			assertEquals("Sample ID\nS-2\nS-1\n", Files.readString(printerA.resolve("Sample_kept.csv")));
			assertFalse(host.client.getWrittenFiles().containsKey("Sample_kept.csv"));

			assertThrows(CancelException.class, () -> labels.printCSV(printerA.toString(), "_bad", "Sample", List.of("Nope"), samples));
			// The error message is shown before the CancelException is thrown.
			assertEquals(List.of("\"Nope\" is not a valid field name"), host.client.getMessages("displayError"));
		}
	}
}
