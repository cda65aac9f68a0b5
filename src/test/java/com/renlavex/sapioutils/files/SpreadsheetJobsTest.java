package com.renlavex.sapioutils.files;

import static org.junit.jupiter.api.Assertions.*;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.utilities.*;
import com.renlavex.sapioutils.shared.utilities.poi.*;
import com.renlavex.sapioutils.shared.utilities.poi.PoiCellValue.*;

import java.io.*;
import java.util.*;

import org.apache.poi.ss.usermodel.*;
import org.apache.poi.xssf.usermodel.*;
import org.junit.jupiter.api.*;

class SpreadsheetJobsTest {

	/** A workbook as a user would upload it: the given rows of the named sheets; "=..." is a formula. */
	private static byte[] xlsx(Map<String, Object[][]> sheets) throws Exception {
		try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			sheets.forEach((name, rows) -> {
				Sheet sheet = wb.createSheet(name);
				for (int r = 0; r < rows.length; r++) {
					Row row = sheet.createRow(r);
					for (int c = 0; c < rows[r].length; c++) {
						Object v = rows[r][c];
						// Numbers are stored as doubles, nulls leave the cell absent, and an empty
						// row array gives a row with no cells.
						if (v instanceof Number) {
							row.createCell(c).setCellValue(((Number) v).doubleValue());
						} else if (v != null && v.toString().startsWith("=")) {
							// POI takes a formula without its leading "=", so it is stripped here.
							row.createCell(c).setCellFormula(v.toString().substring(1));
						} else if (v != null) {
							row.createCell(c).setCellValue(v.toString());
						}
					}
				}
			});
			wb.write(out);
			return out.toByteArray();
		}
	}

	@Test
	void poiHelperOpensEvaluatesAndFindsValues() throws Exception {
		// Row indexes 2, 4 and 5 are created but hold no cells, and the last two trail the data.
		byte[] bytes = xlsx(Map.of("Results", new Object[][] { { "Sample", "Conc", "Double" }, { "S-1", 2.5, "=B2*2" },
				{}, { "s-2", 0.125, "=B4*2" }, {}, {} }));
		Workbook wb = PoiHelper.openWorkbook(new ByteArrayInputStream(bytes));
		// The sheet is named "Results", so this lookup must ignore case.
		Sheet sheet = PoiHelper.getWorksheet(wb, "results");
		PoiHelper.evaluateAllFormulaCells(wb);
		Cell formula = sheet.getRow(3).getCell(2);
		// B4 holds 0.125, so the evaluated B4*2 is 0.25, with a DOUBLE result type.
		assertEquals("B4*2 0.25 DOUBLE", formula.getCellFormula() + " " + PoiHelper.stringValue(formula) + " "
				+ PoiHelper.getCellValue(formula).getResultType());
		// "S-2" finds "s-2" in row index 3: the search ignores case and returns a 0-based row
		// index.
		assertEquals(3, PoiHelper.findValueInColumn(sheet, 0, "S-2"));
		// The sheet form gives 4, one past the last filled row, so the two empty trailing rows
		// don't count. Row 0 has cells at 0..2, and both column helpers give 3.
		assertEquals("4 2 3 3", PoiHelper.getLastRowNum(sheet) + " " + PoiHelper.getLastRowNum(sheet, 1) + " "
				+ PoiHelper.getLastColumnIndex(sheet.getRow(0)) + " " + PoiHelper.getMaxColumnCount(sheet));
		Workbook loaded = PoiHelper.loadWorkbook(bytes);
		PoiHelper.evaluateAllFormulas(loaded);
		// After evaluateAllFormulas the formula cell reads as NUMERIC, so the formula itself is
		// replaced by its value.
		assertEquals(CellType.NUMERIC, loaded.getSheetAt(0).getRow(1).getCell(2).getCellType());
		// CSV text is not a workbook, and loading it must raise PoiException.
		assertThrows(PoiException.class, () -> PoiHelper.loadWorkbook("id,conc\n".getBytes()));
	}

	@Test
	void excelWorkbookBuilderImportsCreatesAndExports() throws Exception {
		// The values are strings, numbers, a date and a time, so each type's conversion on export
		// can be checked: "12" becomes 12.0, 3.14159 gets "#.##", and "8/13/2014" shows as
		// "8/13/14".
		Map<String, Object> first = new HashMap<>(Map.of("Sample", "S-1", "Count", "12", "Conc", 3.14159, "Received", "8/13/2014"));
		Map<String, Object> second = new HashMap<>(Map.of("Sample", "S-2", "Count", 7, "Conc", "0.5", "Received", "11:15 AM"));
		ExcelWorkbookBuilder builder = new ExcelWorkbookBuilder(false, true, true);
		builder.setHeaders(List.of(List.of("Sample", "Count", "Conc", "Received")));
		builder.importWorkbookData(List.of(List.of(first, second)));
		// Sheet names set after import still apply to the bytes written out.
		builder.setSheetNames(List.of("Samples"));
		Row row = PoiHelper.loadWorkbook(builder.getByteStream().toByteArray()).getSheet("Samples").getRow(1);
		assertEquals(12.0, PoiHelper.getCellValue(row.getCell(1)).getResultValue());
		assertEquals("#.##", row.getCell(2).getCellStyle().getDataFormatString());
		assertEquals("8/13/14", PoiHelper.stringValue(row.getCell(3)));
		assertTrue(DateUtil.isCellDateFormatted(row.getSheet().getRow(2).getCell(3)));
		Workbook rebuilt = builder.createWorkbookFromData(builder.getWorkbookData());
		// Rows whose maps have different keys give no workbook.
		assertNull(builder.createWorkbookFromData(List.of(List.of(Map.of("Id", "1"), Map.of("Name", "x")))));
		assertEquals(rebuilt, builder.exportWorkbook());

		// An id too long for a number stays text, and an empty sheet stays empty.
		builder = new ExcelWorkbookBuilder(false, true, true);
		// A 21-digit barcode is kept as text. The empty second list still produces a sheet, so
		// there are 2.
		builder.importWorkbookData(List.of(List.of(Map.of("Barcode", "123456789012345678901")), List.of()));
		Workbook ids = builder.exportWorkbook();
		assertEquals("123456789012345678901 2", PoiHelper.stringValue(ids.getSheetAt(0).getRow(1).getCell(0)) + " " + ids.getNumberOfSheets());
	}

	@Test
	void plateMapWorkbookPlacesSamplesInWellsAndGoesToClient() throws Exception {
		try (HostFixture host = new HostFixture()) {
			// A96 well (H12) and a 384-only well (P24) are both covered. S-4 has no position at
			// all.
			List<DataRecord> samples = host.add("Sample", Map.of("SampleId", "S-1", "RowPosition", "A", "ColPosition", "1"),
					Map.of("SampleId", "S-2", "RowPosition", "H", "ColPosition", "12"),
					Map.of("SampleId", "S-3", "RowPosition", "P", "ColPosition", "24"), Map.of("SampleId", "S-4"));
			List<Map<String, Object>> fields = new ArrayList<>();
			for (DataRecord sample : samples) {
				fields.add(sample.getFields(host.user));
			}
			PlateMapExcelSheetFactory factory = new PlateMapExcelSheetFactory(host.managerContext(samples));
			// The 96-well plate gets only S-1 and S-2, because S-3's P24 lies outside it.
			Sheet plate96 = PoiHelper.loadWorkbook(factory.createExcelPlateMap("P-96", "Run 7", 96, fields.subList(0, 2))).getSheetAt(0);
			assertEquals("S-1 S-2", well(plate96, "A", "1") + " " + well(plate96, "H", "12"));
			// The plate name goes in row 0, column 3, and the title goes in column 7.
			assertEquals("P-96 Run 7", PoiHelper.stringValue(plate96.getRow(0).getCell(3)) + " "
					+ PoiHelper.stringValue(plate96.getRow(0).getCell(7)));
			// Without a plate name all four samples are written, and S-4 is the only one without a
			// well.
			byte[] bytes384 = factory.createExcelPlateMap(null, 384, fields);
			Sheet plate384 = PoiHelper.loadWorkbook(bytes384).getSheetAt(0);
			assertEquals("S-1 S-3", well(plate384, "A", "1") + " " + well(plate384, "P", "24"));
			// Each generated workbook is also sent to the client, keyed by file name. A null plate
			// name falls back to the plate label.
			assertEquals("[P-96 PlateMap.xlsx, 96-Well Plate PlateMap.xlsx]", host.client.getWrittenFiles().keySet().toString());
			assertArrayEquals(bytes384, host.client.getWrittenFiles().get("96-Well Plate PlateMap.xlsx"));
			// The error is expected exactly once across both plates.
			assertEquals(List.of("Failed to write cell"), host.client.getMessages("displayError"));
		}
	}

	/** The value in the template's well: the row of the row letter and the column headed by the number. */
	private static String well(Sheet sheet, String rowLetter, String column) {
		// Header row 2 holds the column numbers, and the row letters sit in the column just left
		// of "1".
		int col = PoiHelper.findValueInRow(sheet.getRow(2), column);
		int row = PoiHelper.findValueInColumn(sheet, PoiHelper.findValueInRow(sheet.getRow(2), "1") - 1, rowLetter);
		return PoiHelper.stringValue(sheet.getRow(row).getCell(col));
	}

	/** An import plug-in as a caller writes one on the template. */
	static class SampleImport extends SpreadsheetPluginTemplate {
		@Override
		protected PluginResult run() throws Throwable {
			Workbook wb = promptAndLoadWorkBook();
			// A null workbook means no file was given, so the plug-in reports failure.
			if (wb == null) {
				return new PluginResult(false, resultList);
			}
			// The sheet is named "Sample Data", so this lookup must ignore both case and spaces.
			Sheet sheet = getWorksheet(wb, "sampledata");
			// The two header rows join "Sample" and "ID" into "Sample ID". "Concentration 1"
			// selects the second of the two "Conc" columns, which is why S-1 imports 2.5 and not
			// 1.5.
			HashMap<String, Integer> columns = getMapFieldsToColumnIndex(
					new HashMap<>(Map.of("SampleId", "Sample ID", "Concentration 1", "Conc")), sheet, 2);
			// getLastRowNum is one past the last filled row (5 here), so the < bound still reaches
			// S-3 in row 4.
			for (int r = 2; r < PoiHelper.getLastRowNum(sheet); r++) {
				HashMap<String, String> rec = getExcelRecord(sheet.getRow(r), columns);
				// S-2 has no value in the second Conc column, so its record comes back null and is
				// skipped rather than reaching Double.valueOf.
				if (rec != null) {
					dataRecordManager.addDataRecord("Sample", Map.of("SampleId", rec.get("SampleId"),
							"Concentration", Double.valueOf(rec.get("Concentration 1"))), user);
				}
			}
			// "Well s" finds "Wells" because spaces are ignored.
			Sheet wells = wb.getSheetAt(getWorksheetIndex(wb, "Well s"));
			HashMap<String, Integer> wellColumns = getMapFieldsToColumnIndex_oneHeaderOnly(
					new HashMap<>(Map.of("Index", "Index", "Label", "Label")), wells, 1);
			// Index 13 reads as B02. It is 0-based with 12 wells per row: 13 = 1 × 12 + 1, which
			// gives row B, column 2. rowColtoIndex gives 13 back, and rowColtoString gives the
			// unpadded "B2".
			String pos = indexToRowCol((int) wells.getRow(1).getCell(wellColumns.get("Index")).getNumericCellValue());
			resultList.add(pos + " " + rowColtoIndex(pos.substring(0, 1), Integer.parseInt(pos.substring(1))) + " "
					+ rowColtoString("B", 2) + " " + getPosition(Map.of("RowPosition", "C", "ColPosition", 5)));
			// The date goes into B2 and replaces the label "x". The cell reads back as NUMERIC
			// because Excel stores dates as numbers.
			resultList.add(putTodaysDateInExcel(wells, new ExcelSheetPosition("B", 2)) + " " + wells.getRow(1).getCell(1).getCellType());
			dataRecordManager.storeAndCommit("import", user);
			return new PluginResult(true, resultList);
		}
	}

	@Test
	void spreadsheetImportPluginMapsHeadersAndReadsRows() throws Exception {
		byte[] upload = xlsx(Map.of("Sample Data", new Object[][] { { "Sample", "Conc", "Conc" }, { "ID", null, null },
				{ "S-1", 1.5, 2.5 }, { "S-2", 3, null }, { "S-3", 4, 0.75 } }, "Wells", new Object[][] { { "Index", "Label" }, { 13, "x" } }));
		try (HostFixture host = new HostFixture()) {
			// This queues one answer to the file prompt. The second run at the end finds none,
			// gets no workbook and fails.
			host.client.answerFile("C:/lab/import.xlsx", upload);
			PluginResult result = new SampleImport().runPlugin(host.pluginContext(List.of()));
			assertTrue(result.isSuccess(), host.client.getDisplays().toString());
			assertEquals(List.of("B02 13 B2 C5", "true NUMERIC"), result.getResultList());
			Map<Object, Object> conc = new HashMap<>();
			for (DataRecord s : host.records.queryDataRecords("Sample", (String) null, host.user)) {
				conc.put(s.getValue("SampleId", host.user), s.getValue("Concentration", host.user));
			}
			// S-2 is missing because its second Conc is empty, and S-1 carries 2.5 from the second
			// Conc column.
			assertEquals(Map.of("S-1", 2.5, "S-3", 0.75), conc);
			assertFalse(new SampleImport().runPlugin(host.pluginContext(List.of())).isSuccess());
		}
	}
}
