/*
 * Writes scans in the three formats the rack scanner reads (Hamilton CSV from a folder, an
 * uploaded Table Scanner CSV, and a Ziath XLS) and checks the rack barcode, tube locations and
 * barcodes read from each. It checks that scanned samples are placed on a stored Matrix Rack.
 * Scans with duplicate barcodes, invalid positions or failed decodes are rejected.
 */
package com.renlavex.sapioutils.samples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.matrixrack.MatrixRackException;
import com.renlavex.sapioutils.shared.matrixrack.MatrixRackScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RackScanJobsTest {

	/** A Ziath scan: a header row, then one row per tube of rack barcode, tube barcode, row, column. */
	private static byte[] ziath(String... cells) throws Exception {
		// The workbook and stream are closed by try-with-resources after the bytes are taken.
		try (HSSFWorkbook workbook = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = workbook.createSheet("Scan");
			List<String> all = new ArrayList<>(List.of("Rack Barcode", "Tube Barcode", "Tube Row", "Tube Column"));
			all.addAll(List.of(cells));
			// String i goes to row i / 4 and column i % 4, and the row is created at its first
			// cell. For example, i = 4 opens row 1 at column 0.
			for (int i = 0; i < all.size(); i++) {
				(i % 4 == 0 ? sheet.createRow(i / 4) : sheet.getRow(i / 4)).createCell(i % 4).setCellValue(all.get(i));
			}
			workbook.write(out);
			return out.toByteArray();
		}
	}

	/**
	 * Joins barcode, row and column as "barcode:RowCol". A field that is not set shows as "null".
	 */
	private static String fields(HostFixture host, DataRecord sample) throws Exception {
		return sample.getValue("StorageLocationBarcode", host.user) + ":" + sample.getValue("RowPosition", host.user)
				+ sample.getValue("ColPosition", host.user);
	}

	@Test
	void scansOfTheThreeFormatsPlaceTubesOnTheirRackAndBadFilesAreRefused(@TempDir Path hamiltonDir, @TempDir Path ziathDir) throws Exception {
		try (HostFixture host = new HostFixture()) {
			// The N/A tube at C1 is not read, and B02 is read as B2. The notes.txt file is not
			// offered in the file list.
			Files.writeString(hamiltonDir.resolve("scan.csv"), "RACK,TUBE,BARCODE\nRK-1,A1,T-1\nRK-1,B02,T-2\nRK-1,C1,N/A\n");
			Files.writeString(hamiltonDir.resolve("notes.txt"), "not a scan");
			host.add("Instrument", Map.of("InstrumentName", "Hamilton 1", "InstrumentType", "Hamilton Easycode XL", "IsActive", true,
					"NetworkFilePath", hamiltonDir.toString()), Map.of("InstrumentName", "Ziath 1", "InstrumentType",
					"Ziath DataPaq High Speed Single Rack Scanner", "IsActive", true, "NetworkFilePath", ziathDir.toString()));
			List<DataRecord> samples = host.add("Sample", Map.of("SampleId", "S-1", "TubeBarcode", "T-1"),
					Map.of("SampleId", "S-2", "TubeBarcode", "T-2"));
			ManagerContext context = host.managerContext(samples);

			// The answer is queued first because the scanner constructor shows the file list
			// dialog while it is being built.
			host.client.answer("scan.csv");
			MatrixRackScanner hamilton = new MatrixRackScanner(context, "Hamilton Easycode XL");
			assertEquals(List.of("[Manually select another file]", "scan.csv"), host.client.getDisplays("showListDialog").get(0).getDetail());
			assertEquals(List.of("RK-1", "[A1, B2]", List.of("T-1", "T-2")), List.of(hamilton.getRackBarcode(),
					hamilton.getMatrixRackLocations().toString(), hamilton.getTubeBarcodes()));
			// Creates the rack record RK-1 of type Matrix Rack and places each sample at the
			// position of its tube barcode.
			DataRecord rack = hamilton.checkOutRackAndPlaceSamples(samples);
			host.records.storeAndCommit("rack", host.user);
			assertEquals(List.of("RK-1", "Matrix Rack", "RK-1:A1", "RK-1:B2"), List.of(rack.getValue("StorageUnitId", host.user),
					rack.getValue("StorageUnitType", host.user), fields(host, samples.get(0)), fields(host, samples.get(1))));

			// No Table Scanner instrument exists, so a warning is shown and the scan is read from
			// an uploaded file instead.
			host.client.answerFile("table.csv", "RACK,POS,BARCODE\nRK-1,A1,T-2\n".getBytes(StandardCharsets.UTF_8));
			MatrixRackScanner table = new MatrixRackScanner(context, "Table Scanner");
			assertEquals(rack, table.checkOutRackAndPlaceSamples(samples.subList(1, 2)));
			// T-2 moves to A1 on the same rack. S-1 loses its rack barcode but keeps its old row
			// and column.
			assertEquals(List.of("RK-1:A1", "null:A1"), List.of(fields(host, samples.get(1)), fields(host, samples.get(0))));
			assertTrue(host.client.getMessages("displayWarning").contains("No Table Scanner instrument found in the system"));

			// The blank rack barcode is replaced by a numeric one, and the EMPTY tube at D1 is not
			// read.
			Files.write(ziathDir.resolve("rack.xls"), ziath("", "T-1", "C", "3", "", "EMPTY", "D", "1"));
			host.client.answer("rack.xls");
			MatrixRackScanner ziath = new MatrixRackScanner(context, "Ziath DataPaq High Speed Single Rack Scanner");
			assertEquals(List.of("[C3]", List.of("T-1")), List.of(ziath.getMatrixRackLocations().toString(), ziath.getTubeBarcodes()));
			assertTrue(ziath.getRackBarcode().matches("\\d+"));

			host.client.answerFile("dup.csv", "RACK,TUBE,BARCODE\nRK-2,A1,T-9\nRK-2,A2,T-9\n".getBytes(StandardCharsets.UTF_8));
			assertThrows(CancelException.class, () -> new MatrixRackScanner(context, "Table Scanner"));
			// The barcode list in the message follows a CRLF line break.
			assertTrue(host.client.getMessages("displayError").contains("There following barcodes appear multiple times in the file:\r\nT-9"));
			host.client.answerFile("bad.csv", "RACK,TUBE,BARCODE\nRK-2,Z9,T-1\n".getBytes(StandardCharsets.UTF_8));
			assertEquals("Position \"Z9\" is not a valid 96-well position.",
					assertThrows(MatrixRackException.class, () -> new MatrixRackScanner(context, "Table Scanner")).getMessage());
			// A DECODE FAILURE tube barcode cancels the scan with an error naming the row.
			Files.write(ziathDir.resolve("rack.xls"), ziath("RK-3", "DECODE FAILURE", "A", "1"));
			host.client.answer("rack.xls");
			assertThrows(CancelException.class, () -> new MatrixRackScanner(context, "Ziath DataPaq High Speed Single Rack Scanner"));
			assertTrue(host.client.getMessages("displayError").contains("Tube barcode invalid on row \"1"));
		}
	}
}
