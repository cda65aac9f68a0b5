package com.renlavex.sapioutils.shared.utilities.poi;

import com.renlavex.util.LogWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * ExcelWorkbookBuilder is an Apache POI (http://poi.apache.org/) wrapper class
 * that facilitates intuitive population of an Excel workbook from a three level 
 * data structure of List's and Map's.
 */

public class ExcelWorkbookBuilder {

	private static LogWriter logWriter = new LogWriter("ExcelWorkbookBuilder");

	private List<String> excelFormats = Arrays.asList(BuiltinFormats.getAll());
	private Workbook workbook;
	private Workbook workbookBackup;
	private List<Sheet> sheets;
	private List<Sheet> sheetsBackup;
	private List<List<String>> headerData = new ArrayList<List<String>>();
	private List<List<String>> headerDataBackup = null;
	private CreationHelper createHelper;
	private List<List<Map<String, Object>>> workbookData;
	private List<List<Map<String, Object>>> workbookDataBackup;
	private Map<Short, CellStyle> formatStyles;

	// Flags
	private boolean loggingEnabled;
	private boolean detectValueTypesEnabled;
	private boolean useOrderedHeaders;
	private boolean useStandardPrecision;

	/**
	 * The default constructor creates an ExcelWorkbookBuilder object with
	 * logging and value type detection enabled and standard precision disabled
	 */
	public ExcelWorkbookBuilder() {
		this(true, true, false);
	}

	/**
	 * @param logging
	 *            boolean value that enables or disables internal logging. If
	 *            true, the builder will generate logging information for each
	 *            method used
	 * 
	 * @param detectValueTypes
	 *            boolean value that enables or disables automatic cell
	 *            formatting for certain value types. If true, the builder will
	 *            attempt to determine whether a given string's value should be
	 *            a date value, a whole number, etc. Setting to false will set
	 *            all cell values to string format
	 * 
	 * @param standardPrecision
	 *            boolean value that enables or disables displaying all decimals
	 *            as two decimal values. If true, i.e. 1.23456 will be displayed
	 *            as 1.23, if false, will display as 1.23456
	 */
	public ExcelWorkbookBuilder(boolean logging, boolean detectValueTypes, boolean standardPrecision) {
		this.workbook = new HSSFWorkbook();
		this.workbookBackup = null;
		this.sheets = new ArrayList<Sheet>();
		this.sheetsBackup = null;
		this.workbookData = null;
		this.workbookDataBackup = null;
		this.createHelper = workbook.getCreationHelper();
		this.loggingEnabled = logging;
		this.detectValueTypesEnabled = detectValueTypes;
		this.useOrderedHeaders = false;
		this.useStandardPrecision = standardPrecision;

		if (this.loggingEnabled) {

			logWriter.logInfo("ExcelWorkbookBuilder successfully created with the following flag definitions:" + "\n\t\t\t\t\t\t"
					+ "Logging: " + this.loggingEnabled + "\n\t\t\t\t\t\t" + "Value Type Detection: " + this.detectValueTypesEnabled
					+ "\n\t\t\t\t\t\t" + "Ordered Headers: " + this.useOrderedHeaders + "\n\t\t\t\t\t\t" + "Standard Decimal Precision: "
					+ this.useStandardPrecision);
		}
	}

	// ************************* PUBLIC/EXTERNAL METHOD ************************* //

	public static void main(String[] args) throws IOException, ParseException {
		List<List<Map<String, Object>>> testDataStruct = new ArrayList<List<Map<String, Object>>>();
		List<Map<String, Object>> testDataList = null;

		testDataList = new ArrayList<Map<String, Object>>();
		testDataStruct.add(testDataList);
		Map<String, Object> testData = null;

		testData = new HashMap<String, Object>();
		testData.put("Card Name", "Mirran Crusader");
		testData.put("Cost", "1WW");
		testData.put("Card Type", "Creature");
		testData.put("Power", "2");
		testData.put("Toughness", "2");
		testData.put("Abilities", "Double strike, protection from black and from green");
		testData.put("Test Number", 3.14159);

		testDataList.add(testData);

		testData = new HashMap<String, Object>();
		testData.put("Card Name", "Sun Titan");
		testData.put("Cost", "4WW");
		testData.put("Card Type", "Creature");
		testData.put("Power", "6");
		testData.put("Toughness", "6");
		testData.put("Abilities", "Vigilance");
		testData.put("Test Number", 5);

		testDataList.add(testData);

		testDataList = new ArrayList<Map<String, Object>>();
		testDataStruct.add(testDataList);

		testData = new HashMap<String, Object>();
		testData.put("Hero Name", "Iron Man");
		testData.put("Secret Identity", "Tony Stark");
		testData.put("Race", "Human");
		testData.put("Powers", "Intelligence");
		testData.put("Test Date/Time", "11:15 AM");

		testDataList.add(testData);

		testData = new HashMap<String, Object>();
		testData.put("Hero Name", "Captain America");
		testData.put("Secret Identity", "Steve Rogers");
		testData.put("Race", "Human");
		testData.put("Powers", "Strength, Stamina, Regeneration, Speed");
		testData.put("Test Date/Time", "8/13/2014");

		testDataList.add(testData);

		ExcelWorkbookBuilder builder = new ExcelWorkbookBuilder(true, true, true);

		List<List<String>> orderedHeadersList = new ArrayList<List<String>>();
		List<String> headerList = null;

		headerList = new ArrayList<String>();
		headerList.add("Card Name");
		headerList.add("Card Type");
		headerList.add("Cost");
		headerList.add("Power");
		headerList.add("Toughness");
		headerList.add("Abilities");
		headerList.add("Test Number");
		orderedHeadersList.add(headerList);

		headerList = new ArrayList<String>();
		headerList.add("Hero Name");
		headerList.add("Race");
		headerList.add("Secret Identity");
		headerList.add("Powers");
		headerList.add("Test Date/Time");
		orderedHeadersList.add(headerList);

		builder.setHeaders(orderedHeadersList);

		builder.importWorkbookData(testDataStruct);

		List<String> sheetNames = new ArrayList<String>();

		sheetNames.add("Magic the Gathering");
		sheetNames.add("Marvel Heroes");

		builder.setSheetNames(sheetNames);

		FileOutputStream fileOut = new FileOutputStream("test_workbook.xls");
		Workbook workbook = builder.exportWorkbook();
		
		workbook.write(fileOut);
		fileOut.close();

	}// End main method

	public Workbook createWorkbookFromData(List<List<Map<String, Object>>> newWorkbookData) throws ParseException {

		Workbook newWorkbook = null;

		if (newWorkbookData != null) {

			backupBuilderData();

			workbookData = newWorkbookData;

			if (buildWorkbook()) {

				newWorkbook = workbook;
			}

		}
		else {

			logWriter.logError(" Argument data structure is undefined. Workbook will not be built.");

		}

		if (newWorkbook == null) {

			// Restore data
			restoreBuilderData();

		}

		return newWorkbook;
	}

	private boolean buildWorkbook() throws ParseException {
		boolean built = false;

		if (workbookDataIsValid()) {

			// A fresh workbook and sheet list replace the previous ones, so any sheet names set
			// earlier are lost on each rebuild.
			workbook = new HSSFWorkbook();
			sheets = new ArrayList<Sheet>();
			formatStyles = new HashMap<Short, CellStyle>();

			if (loggingEnabled) { 

				logWriter.logInfo(" Building workbook...");
			}

			Sheet newSheet = null;

			for (int i = 0; i < workbookData.size(); i++) {

				// Create sheet
				newSheet = workbook.createSheet("Sheet " + (i + 1));
				sheets.add(newSheet);

				// Add headers
				List<String> headers = headerData.get(i);

				Row header = newSheet.createRow(0);
				for (int h = 0; h < headers.size(); h++) {

					header.createCell(h).setCellValue(createHelper.createRichTextString(headers.get(h)));
				}

				// Add content to current sheet
				List<Map<String, Object>> sheetData = workbookData.get(i);

				Map<String, Object> data = null;
				Row newRow = null;
				// The integer pattern also matches the empty string, and since a decimal has
				// exactly one dot, integer and decimal are never both true for the same value.
				Pattern integerPattern = Pattern.compile("[\\d]*");
				// A lone "." also matches here, and "1." or ".5" count as decimals.
				// Double.parseDouble rejects ".", so that value throws NumberFormatException when
				// type detection is on.
				Pattern decimalPattern = Pattern.compile("[\\d]*\\.[\\d]*");
				boolean integer = false;
				boolean decimal = false;

				for (int j = 0; j < sheetData.size(); j++) {

					data = sheetData.get(j);

					// Rows are placed after the last existing row, so the header at row 0 comes
					// first. With two data maps, they land in rows 1 and 2.
					int rowIndex = newSheet.getLastRowNum() + 1;

					// Create row
					newRow = newSheet.createRow(rowIndex);

					for (int k = 0; k < headers.size(); k++) {

						// A header missing from the map gives null. The cast leaves it null, and
						// isNotBlank then sends it down the placeholder branch.
						Object value = data.get(headers.get(k));
						String stringValue = null;

						try {
							stringValue = (String) value;
						}
						catch (ClassCastException exception) {

							// This covers non-string values such as 3.14159 or 5, which become
							// "3.14159" and "5" and then go through the same pattern checks.
							stringValue = value.toString();
						}

						// Ensure value isn't blank
						if (StringUtils.isNotBlank(stringValue)) {

							// Determine whether the string is an integer,
							// decimal, or date
							integer = integerPattern.matcher(stringValue).matches();
							// A signed value such as "-5" matches neither pattern, so it goes to
							// date parsing and, failing that, is stored as text.
							decimal = decimalPattern.matcher(stringValue).matches();

							// Set cell formatting and add value
							setCellValue(newRow.createCell(k), stringValue, integer, decimal);

						}// End string value check
						else {

							// Add a placeholder
							setCellValue(newRow.createCell(k), "", false, false);

						}// End else
					}// END column/cell loop
					// This increment has no effect, since rowIndex is recomputed from
					// getLastRowNum at the start of each row.
					rowIndex++;

				}// END row loop

				// Auto size columns
				autoSizeColumns(newSheet);

			}// END sheet loop

			built = true;

			if (loggingEnabled) { 

				logWriter.logInfo(" Workbook created successfully.");
			}

		}// End workbook data validation
		else {

			logWriter.logError(" Workbook source data is invalid. Workbook will not be built.");

		}
		return built;
	}// End buildWorkbook method

	private void autoSizeColumns(Sheet sheet) {

		// Columns are sized after every row is written, so the widths fit the widest value in each
		// column.
		int numColumns = PoiHelper.getMaxColumnCount(sheet);

		for (int i = 0; i < numColumns; i++) {

			sheet.autoSizeColumn(i);
		}
	}// End autoSizeColumns method

	private boolean workbookDataIsValid() {
		boolean valid = false;

		if (loggingEnabled) {

			logWriter.logInfo(" Validating workbook data...");
		}

		List<String> errors = new ArrayList<String>();

		// An empty outer list is rejected here. An empty inner sheet list passes this check and
		// gives an empty sheet.
		if (workbookData != null && !workbookData.isEmpty()) {

			// Ensure that all maps with each sheet have equal keys
			if (!hasValidDataKeys()) {

				if (useOrderedHeaders) {

					errors.add(" Incoming workbook data contains one or more key sets that do not "
							+ "match the defined set of ordered headers.");
				}
				else {

					errors.add(" Not all key sets for incoming workbook data match. Unable to construct header data.");
				}
			}
			else {

				// Add headers from data keys if not already set
				if (!useOrderedHeaders) {

					// With unordered headers, the column order follows the key iteration order of
					// each sheet's first map, which for a HashMap is not the insertion order.
					buildHeadersFromData();

				}

				valid = true;

			}
		}
		else {

			errors.add(" Workbook data is invalid.");
		}

		if (!errors.isEmpty()) {

			for (String error : errors) {

				logWriter.logError(error);

			}
		}

		return valid;
	}// End workbookDataIsValid method

	private boolean hasValidDataKeys() {
		if (loggingEnabled) {

			logWriter.logInfo(" \tValidating headers...");
		}

		Set<String> masterHeaderSet = null;

		// Loop through each sheet of data
		for (int i = 0; i < workbookData.size(); i++) {

			List<Map<String, Object>> currentDataMapList = workbookData.get(i);

			if (loggingEnabled) {

				logWriter.logInfo(" \t\tSheet " + i + ":");
			}

			// With ordered headers, every data map must have exactly the header keys, with nothing
			// extra and nothing missing.
			if (useOrderedHeaders) {

				masterHeaderSet = new HashSet<String>();
				masterHeaderSet.addAll(headerData.get(i));
			}
			else {

				// The first map of each sheet is the reference set. An empty sheet list has no
				// keys.
				masterHeaderSet = currentDataMapList.isEmpty() ? new HashSet<String>()
						: currentDataMapList.get(0).keySet();

			}

			// loop through the current sheet's set of data
			for (int j = 0; j < currentDataMapList.size(); j++) {

				// compare current set's headers to master header set
				Set<String> currentHeaderSet = currentDataMapList.get(j).keySet();

				if (!compareHeaderSets(currentHeaderSet, masterHeaderSet)) {

					if (loggingEnabled) {

						logWriter.logInfo(" \t\t\tData " + j + " - Invalid");
					}

					return false;
				}

				if (loggingEnabled) {

					logWriter.logInfo(" \t\t\tData " + j + " - Valid");
				}

			}// END current sheet loop

		}// END workbook loop

		if (loggingEnabled) {

			logWriter.logInfo(" \tData map key sets validated successfully.");
		}

		return true;
	}// End hasValidDataKeys method

	private void buildHeadersFromData() {
		if (loggingEnabled) {

			logWriter.logInfo(" \t\tBuilding sheet headers from workbook data...");
		}

		List<Set<String>> headerSetList = new ArrayList<Set<String>>();

		// Create header sets from the key set of the maps in each sheet
		for (int i = 0; i < workbookData.size(); i++) {

			headerSetList.add(workbookData.get(i).isEmpty() ? new HashSet<String>() : workbookData.get(i).get(0).keySet());

		}

		// Replace any previous headers so they match the current data
		headerData = new ArrayList<List<String>>();

		// Create the actual header structure
		for (int i = 0; i < headerSetList.size(); i++) {

			List<String> newHeaderList = new ArrayList<String>();

			newHeaderList.addAll(headerSetList.get(i));
			headerData.add(newHeaderList);

		}

		if (loggingEnabled) {

			logWriter.logInfo(" \t\tHeaders built successfully.");
		}
	}// End buildHeadersFromData method

	/**
	 * 
	 * Allows defining the header ordering for each data list. The argument is a
	 * two dimensional list that corresponds to the map's keys associated with
	 * each data set
	 * 
	 * @param newHeaders
	 *            a 2 dimensional list of header names to be assigned as column
	 *            names
	 */
	public void setHeaders(List<List<String>> newHeaders) {

		if (headerData != null) {

			// The previous headers are kept so that restoreBuilderData can bring them back after a
			// failed build.
			headerDataBackup = headerData;

		}

		headerData = newHeaders;
		useOrderedHeaders = true;
	}

	private void setCellValue(Cell newCell, String stringValue, boolean integer, boolean decimal) throws ParseException {
		if (detectValueTypesEnabled) {

			// Long.parseLong throws on all-digit strings beyond the long range, for example twenty
			// nines; such values are kept as text.
			if (integer && !decimal) {

				newCell.setCellType(CellType.NUMERIC);
				try {
					newCell.setCellValue(Long.parseLong(stringValue));
				}
				catch (NumberFormatException exception) {
					newCell.setCellType(CellType.STRING);
					newCell.setCellValue(createHelper.createRichTextString(stringValue));
				}

			}
			else if (decimal && !integer) {

				newCell.setCellType(CellType.NUMERIC);

				// Styles are shared per data format, since the HSSF format has a fixed limit
				// on the number of cell styles.
				if (useStandardPrecision) {

					// Apply style to show at most two decimal places
					CellStyle doubleStyle = getFormatStyle(workbook.createDataFormat().getFormat("#.##"));
					newCell.setCellStyle(doubleStyle);

				}

				newCell.setCellValue(Double.parseDouble(stringValue));

			}
			else {

				SimpleDateFormat dateFormat = parseDateFormat(stringValue);

				// If string is a date or time value, convert to
				// corresponding Java value
				if (dateFormat != null) {

					String dataFormatString = createValidDataFormatString(dateFormat);

					// Check if Date/time format is accepted by Excel
					if (dataFormatString == null) {

						newCell.setCellType(CellType.STRING);

						logWriter.logError("Date format for '" + stringValue + "'" + " is not an accepted Excel format."
								+ "  A Date cell style will not be applied to it's cell.");

						newCell.setCellValue(createHelper.createRichTextString(stringValue));

					}
					else {

						newCell.setCellType(CellType.NUMERIC);

						CellStyle dateStyle = getFormatStyle(createHelper.createDataFormat().getFormat(dataFormatString));

						// The value is parsed with the same format that matched in
						// parseDateFormat. A time-only value such as "11:15 AM" becomes that time
						// on 1 January 1970.
						Date dateValue = dateFormat.parse(stringValue);
						newCell.setCellValue(dateValue);
						newCell.setCellStyle(dateStyle);

					}
				}
				else {

					newCell.setCellType(CellType.STRING);
					newCell.setCellValue(createHelper.createRichTextString(stringValue));
				}
			}
		}
		else {

			newCell.setCellType(CellType.STRING);
			newCell.setCellValue(createHelper.createRichTextString(stringValue));

		}
	}// End setCellValue method

	private CellStyle getFormatStyle(short format) {
		CellStyle style = formatStyles.get(format);
		if (style == null) {
			style = workbook.createCellStyle();
			style.setDataFormat(format);
			formatStyles.put(format, style);
		}
		return style;
	}

	private boolean compareHeaderSets(Set<String> compareHeaders, Set<String> masterHeaders) {
		// Sets of equal size where each master key is contained in the other are equal sets, so
		// this acts as a set equality check.
		if (compareHeaders.size() != masterHeaders.size()) {

			return false;
		}

		for (String header : masterHeaders) {

			if (!compareHeaders.contains(header)) {

				return false;

			}
		}

		return true;
	}// End compareHeaderSets method

	private SimpleDateFormat parseDateFormat(String value) {
		// The formats are tried in order and the first one that parses wins. SimpleDateFormat is
		// lenient and parses only a prefix, so "8/13/2014" is rejected by the time formats but
		// accepted by "MM/dd/yyyy". A longer value can match an earlier, shorter pattern.
		SimpleDateFormat[] formats = { new SimpleDateFormat("hh:mm aa"), new SimpleDateFormat("hh:mm:ss"),
				new SimpleDateFormat("hh:mm"), new SimpleDateFormat("HH:mm:ss"), new SimpleDateFormat("HH:mm"),
				new SimpleDateFormat("MM/dd/yyyy"), new SimpleDateFormat("MM-dd-yyyy"),
				new SimpleDateFormat("hh:mm aa MM/dd/yyyy") };

		for (SimpleDateFormat dateFormat : formats) {

			try {

				Date date = dateFormat.parse(value);

				// SimpleDateFormat.parse signals failure by throwing ParseException, which the
				// catch below turns into a move to the next format.
				if (date != null) {

					return dateFormat;
				}

			}
			catch (Exception exception) {

				continue;
			}

		}// END format array loop

		return null;
	}// End parseDateFormat method

	private String createValidDataFormatString(SimpleDateFormat dateFormat) {

		// Convert Java date format string into Excels cell format code
		// equivalent

		String dataFormatString = dateFormat.toLocalizedPattern();

		// Java's hour and AM/PM letters are rewritten into Excel's forms. "hh:mm aa" becomes "h:mm
		// AM/PM", which is a built-in format.
		dataFormatString = dataFormatString.replace("hh", "h");
		dataFormatString = dataFormatString.replace("HH", "H");
		// "aa" is replaced first so that the following "a" replacement cannot double it. The
		// single "a" rule also rewrites the "a" inside the new "AM/PM", turning it into
		// "AM/PM/PM".
		dataFormatString = dataFormatString.replace("aa", "AM/PM");
		dataFormatString = dataFormatString.replace("a", "AM/PM");

		// Only codes from the POI built-in format list are accepted. A null return makes the cell
		// keep its text form.
		if (excelFormats.contains(dataFormatString)) {

			return dataFormatString;
		}
		else {

			// This second pass turns "MM/dd/yyyy" into "m/d/yy", which matches a built-in Excel
			// date format. Excel reads "m" as a month unless it appears beside h or s.
			dataFormatString = dataFormatString.replace("M", "m");

			if (!dataFormatString.contains("mmm")) {

				dataFormatString = dataFormatString.replace("mm", "m");
			}

			dataFormatString = dataFormatString.replace("dd", "d");
			dataFormatString = dataFormatString.replace("yyyy", "yy");

			if (excelFormats.contains(dataFormatString)) {

				return dataFormatString;

			}
			else {

				return null;

			}
		}
	}// End createValidDataFormatString method

	private void backupBuilderData() {
		// Nothing is backed up until data has been imported once. Before that, restoreBuilderData
		// finds a null backup and leaves the fields as they are.
		if (workbookData != null) {

			if (loggingEnabled) {

				logWriter.logInfo(" Creating backups for workbook data...");
			}

			// Create backup of current workbook data
			workbookBackup = workbook;
			// The backups are references, not copies, so changes made through a returned list also
			// show up in the backup.
			workbookDataBackup = workbookData;
			headerDataBackup = headerData;
			sheetsBackup = sheets;

			if (loggingEnabled) {

				logWriter.logInfo(" Backups created.");
			}

		}
	}

	private void restoreBuilderData() {
		if (workbookDataBackup != null) {

			if (this.loggingEnabled) {

				this.logWriter.logInfo(" Restoring workbook data from backups...");
			}

			// Restore backup data
			this.workbook = this.workbookBackup;
			this.workbookData = this.workbookDataBackup;
			this.headerData = this.headerDataBackup;
			this.sheets = this.sheetsBackup;

			if (loggingEnabled) {

				logWriter.logInfo(" Workbook data restored.");
			}
		}
	}// End restoreBuilderData method

	/**
	 * 
	 * Assigns names to the sheets in the workbook
	 * 
	 * @param names
	 *            a list of sheet names to be assigned to the corresponding
	 *            sheet in the Workbook
	 */

	public void setSheetNames(List<String> names) {
		// Sheet names apply only to the current workbook and need one name for every sheet.
		// Because each build creates new sheets, call this after importing the data.
		if (sheets != null && sheets.size() == names.size()) {

			if (this.loggingEnabled) { 

				this.logWriter.logInfo(" Assigning new sheet names...");
			}

			for (int i = 0; i < names.size(); i++) {

				String newName = names.get(i);

				// An entry that is null, blank or the literal "null" keeps the sheet's default
				// name, for example "Sheet 1".
				if (!(newName == null || newName.trim().isEmpty() || "null".equals(newName))) {

					this.workbook.setSheetName(i, names.get(i));
				}
			}

			if (loggingEnabled) {

				logWriter.logInfo(" Sheet names updated successfully.");
			}

		}
		else {

			this.logWriter.logError(" Either no sheets exist in the workbook or incoming sheet name data "
					+ "is invalid. Sheet names will not be assigned.");

		}
	}// End setSheetNames method

	/**
	 * 
	 * Imports the given data and builds the workbook from it
	 * 
	 * @param importData
	 * 
	 *            <pre>{code 
	 * importData = list<List<Map<String, Object>>>
	 *           \                 \          \__ Generic data map with String --based keys for column header associations
	 *            \                 \__ List of data maps that correspond to Excel workbook rows for each key relative to the key set's index
	 *             \__ List of data list's - each index of data list represents a corresponding sheet
	 *}</pre>
	 * @throws ParseException
	 */

	public void importWorkbookData(List<List<Map<String, Object>>> importData) throws ParseException {

		backupBuilderData();

		workbookData = importData;

		if (loggingEnabled) {

			logWriter.logInfo(" Importing workbook data...");
		}

		// On failure the previous workbook, data, headers and sheets come back from the backups.
		// No exception is thrown for invalid data.
		if (!buildWorkbook()) {

			this.logWriter.logError(" Import data is invalid.");

			// Restore data
			restoreBuilderData();

		}
		else if (loggingEnabled) {

			logWriter.logInfo(" Import successful.");
		}
	}// End importWorkbookData method

	/**
	 * 
	 * @return the workbook data structure that can be fully or partially
	 *         passed back into the importWorkbookData method: a list per sheet
	 *         of maps representing the Excel rows, keyed by column header
	 * 
	 * @see Map
	 * @see List
	 */

	public List<List<Map<String, Object>>> getWorkbookData() {
		return workbookData;
	}// End getWorkbookData method

	/**
	 * 
	 * @return the header structure of the workbook as a 2d list, one list of
	 *         header names per sheet, matching the keys of the workbook data's
	 *         Map<String, Object> entries
	 * 
	 * @see #getWorkbookData()
	 * 
	 */

	public List<List<String>> getHeaderData() {
		return headerData;
	}// End getHeaderData method

	/**
	 * 
	 * @throws IOException
	 * @return the workbook as a byte stream
	 */
	public ByteArrayOutputStream getByteStream() throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		try {

			// The stream is closed after writing. Closing a ByteArrayOutputStream has no effect,
			// so its bytes are still readable.
			workbook.write(byteStream);

		}
		finally {

			byteStream.close();

		}
		return byteStream;
	}

	/**
	 * 
	 * @return the current workbook, only if the workbook data is in a valid
	 *         state. Will return null otherwise
	 * @throws ParseException
	 * 
	 */
	public Workbook exportWorkbook() throws ParseException {
		Workbook book = null;

		// Validation is run again here, and with unordered headers it rebuilds headerData from the
		// data keys, but the workbook itself is not rebuilt.
		if (workbookDataIsValid()) {

			if (loggingEnabled) {

				logWriter.logInfo(" Workbook export successful.");
			}

			book = workbook;
		}
		else {

			logWriter.logError(" Workbook export failed.");

		}

		return book;
	}// End exportWorkbook method

	// ************************* FLAGS AND PROPERTIES ************************* //
	/**
	 * If loggingEnabled is set to true, the builder logs informational
	 * messages for each step. Errors are logged regardless of this flag.
	 */
	public void enableLogging() {

		loggingEnabled = true;

	}

	public void disableLogging() {

		loggingEnabled = false;

	}

	/**
	 * Determines whether the Builder will parse cell values for data type. If
	 * true, the builder will attempt to determine whether the cells value is
	 * numeric, decimal, or date time and apply the appropriate cell styling.
	 */
	public void enableValueTypeCheck() {

		detectValueTypesEnabled = true;

	}

	public void disableValueTypeCheck() {

		detectValueTypesEnabled = false;

	}

	/**
	 * Specifies whether the headers defined via setHeaders determine the
	 * column order and the expected data keys. If false, the headers are
	 * built from the keys of the data maps in their map order.
	 */
	public void enableOrderedHeaders() {

		useOrderedHeaders = true;

	}

	public void disableOrderedHeaders() throws ParseException {

		useOrderedHeaders = false;

		// This rebuilds from the current data. With no data yet, the build fails and ordered
		// headers are switched back on.
		if (!buildWorkbook()) {

			// If disabling ordered headers fails, restore the functionality.
			// When there are inconsistencies in map keys per set of sheet data,
			// the builder can't assign order to header data from the map keys
			useOrderedHeaders = true;
		}
	}

	/**
	 * Specifies whether decimal values will be displayed with at most 2
	 * decimal places.
	 */
	public void enableStandardPrecision() {

		useStandardPrecision = true;

	}

	public void disableStandardPrecision() {

		useStandardPrecision = false;

	}

}// End ExcelWorkbookBuilder class
