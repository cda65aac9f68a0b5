/*
 * Builds a CSV of selected fields from data records and delivers it to a label printer's network
 * folder, the user's browser, or both. The printCSV overloads fill in missing arguments in steps.
 * A missing printer path comes from getPrinterPath, which queries active "Label Printer"
 * instruments. Missing records come from the records of the given type attached to the active
 * task. The records are then sorted before printSortedCSV runs. printSortedCSV gets the file from
 * getCSV, writes it under the printer path and may also send it to the client. Each boolean-less
 * overload passes false for preventWriteToUser, so the file is also sent to the browser by
 * default.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataFieldHelper;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.io.path.ExemplarPaths;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.comparator.RecMapPairSortKeyComparator;
import com.renlavex.sapioutils.shared.utilities.file.FileUpload;
import com.renlavex.sapioutils.shared.utilities.filter.Filter;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.filter.Filters;
import com.renlavex.util.CsvHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LabelPrinterManager extends ManagerBase {
	public LabelPrinterManager(ManagerContext managerContext) {
		setManagerContext(managerContext);
	}

	public void printCSV(String valueToAppendToFilename, String dataTypeName, List<String> dataFieldNames)
			throws ServerException, RemoteException, FileNotFoundException, IoError, Exception, IOException {
		printCSV(valueToAppendToFilename, dataTypeName, dataFieldNames, false);
	}

	public void printCSV(String valueToAppendToFilename, String dataTypeName, List<String> dataFieldNames,
			boolean preventWriteToUser) throws ServerException, RemoteException, FileNotFoundException, IoError,
			Exception, IOException {
		// This path lookup may show a printer selection dialog or throw CancelException before any
		// records are read.
		String printerPath = getPrinterPath();
		printCSV(printerPath, valueToAppendToFilename, dataTypeName, dataFieldNames, preventWriteToUser);
	}

	public void printCSV(String printerPath, String valueToAppendToFilename, String dataTypeName,
			List<String> dataFieldNames) throws ServerException, RemoteException, FileNotFoundException, IoError,
			Exception, IOException {
		printCSV(printerPath, valueToAppendToFilename, dataTypeName, dataFieldNames, false);
	}

	public void printCSV(String printerPath, String valueToAppendToFilename, String dataTypeName,
			List<String> dataFieldNames, boolean preventWriteToUser) throws ServerException, RemoteException,
			FileNotFoundException, IoError, Exception, IOException {
		// Get Attached Records
		List<DataRecord> dataRecords = activeTask.getAttachedDataRecords(dataTypeName, user);
		// An empty attachment list only produces a warning, so the caller returns normally with no
		// file written.
		if (dataRecords.isEmpty()) {
			displayWarning("No attached records of type \"" + dataTypeName + "\" attached to task to print labels for.");
			return;
		}
		printCSV(printerPath, valueToAppendToFilename, dataTypeName, dataFieldNames, dataRecords, preventWriteToUser);
	}

	public void printCSV(String valueToAppendToFilename, String dataTypeName, List<String> dataFieldNames,
			List<DataRecord> dataRecords) throws ServerException, RemoteException, FileNotFoundException, IoError,
			Exception, IOException {
		printCSV(valueToAppendToFilename, dataTypeName, dataFieldNames, dataRecords, false);
	}

	public void printCSV(String valueToAppendToFilename, String dataTypeName, List<String> dataFieldNames,
			List<DataRecord> dataRecords, boolean preventWriteToUser) throws ServerException, RemoteException,
			FileNotFoundException, IoError, Exception, IOException {
		String printerPath = getPrinterPath();
		printCSV(printerPath, valueToAppendToFilename, dataTypeName, dataFieldNames, dataRecords, preventWriteToUser);
	}

	public void printCSV(String printerPath, String valueToAppendToFilename, String dataTypeName,
			List<String> dataFieldNames, List<DataRecord> dataRecords) throws ServerException, RemoteException,
			FileNotFoundException, IoError, Exception, IOException {
		printCSV(printerPath, valueToAppendToFilename, dataTypeName, dataFieldNames, dataRecords, false);
	}

	public void printCSV(String printerPath, String valueToAppendToFilename, String dataTypeName,
			List<String> dataFieldNames, List<DataRecord> dataRecords, boolean preventWriteToUser)
			throws ServerException, RemoteException, FileNotFoundException, IoError, Exception, IOException {
		// Sort the records
		List<DataRecordMapPair> recordPairs = DataRecordMapPair.toDataRecordMapPairList(dataRecords, managerContext);
		// Records are wrapped as record/field-map pairs so the comparator can sort them by the
		// data type's sort key. The CSV rows follow this order.
		Collections.sort(recordPairs, new RecMapPairSortKeyComparator(dataTypeName, managerContext));
		printSortedCSV(printerPath, valueToAppendToFilename, dataTypeName, dataFieldNames, recordPairs, preventWriteToUser);
	}

	public void printSortedCSV(String printerPath, String valueToAppendToFilename, String dataTypeName,
			List<String> dataFieldNames, List<DataRecordMapPair> sortedMapPairs) throws ServerException,
			RemoteException, FileNotFoundException, IoError, Exception, IOException {
		printSortedCSV(printerPath, valueToAppendToFilename, dataTypeName, dataFieldNames, sortedMapPairs, false);
	}

	public void printSortedCSV(String printerPath, String valueToAppendToFilename, String dataTypeName,
			List<String> dataFieldNames, List<DataRecordMapPair> sortedMapPairs, boolean preventWriteToUser)
			throws ServerException, RemoteException, FileNotFoundException, IoError, Exception, IOException {
		FileUpload sortedCSV = getCSV(valueToAppendToFilename, dataTypeName, dataFieldNames, sortedMapPairs);

		// Write the file to the printer path, falling back to the browser
		String filePathStr = printerPath + File.separatorChar + sortedCSV.getFileName();
		// With a blank printer path, nothing is written to disk and the user is warned instead.
		// The path string built above is only used in the other branch.
		if (!StringUtils.isBlank(printerPath)) {
			Path filePath = ExemplarPaths.get(filePathStr, getExemplarContext());
			// Files.newOutputStream with no options creates or truncates the target, so an
			// existing file with the same name is replaced. try-with-resources closes the stream
			// even if write fails.
			try (OutputStream outputStream = Files.newOutputStream(filePath)){
				outputStream.write(sortedCSV.getFileBytes());
			}
		} else {
			displayWarning(
					"Instrument path is not valid. Attempting to upload to your browser...");
		}
		// The client download is skipped only when the caller asked for that and a printer path
		// existed. A blank path always sends the bytes to the browser so the label output is not
		// lost.
		if (!preventWriteToUser || StringUtils.isBlank(printerPath)) {
			clientCallback.writeBytes(sortedCSV.getFileBytes(), sortedCSV.getFileName());
		}
	}

	public FileUpload getCSV(String valueToAppendToFilename, String dataTypeName, List<String> dataFieldNames,
			List<DataRecordMapPair> sortedMapPairs) throws ServerException, RemoteException, FileNotFoundException,
			IoError, Exception, IOException {
		// The suffix is appended directly to the type name; for example, "Sample" and "_42" give
		// "Sample_42.csv".
		String fileName = dataTypeName + valueToAppendToFilename + ".csv";
		StringBuilder csvBuilder = new StringBuilder();

		// Build the header row
		DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);
		DataFieldDefinitions dataFieldDefs = dataFieldDefManager.getDataFieldDefinitionsWithExtensionFields(dataTypeName,
				user);

		List<DataRecord> dataRecords = DataRecordMapPair.getDataRecordList(sortedMapPairs);

		boolean error = false;
		// Header cells are the fields' display names, taken from definitions that include
		// extension fields. Every unknown field name is reported before the method stops, so the
		// user sees all bad names at once.
		for (Iterator<String> fieldNameIterator = dataFieldNames.iterator(); fieldNameIterator.hasNext();) {
			String dataFieldName = fieldNameIterator.next();

			DataFieldDefinition dataFieldDef = dataFieldDefs.get(dataFieldName);
			if (dataFieldDef == null) {
				displayError("\"" + dataFieldName + "\" is not a valid field name");
				error = true;
				continue;
			}

			csvBuilder.append(dataFieldDef.displayName);

			if (fieldNameIterator.hasNext()) {
				csvBuilder.append(',');
			}
		}
		csvBuilder.append('\n');
		// The cancel is raised only after the whole header loop has run, so nothing is returned or
		// written when any field name is invalid.
		if (error) {
			throw new CancelException();
		}

		// Build rows
		List<Map<String, Object>> fields = dataRecordManager.getFieldsForRecords(dataRecords, user);
		for (Map<String, Object> dataFields : fields) {
			for (Iterator<String> dataFieldIterator = dataFieldNames.iterator(); dataFieldIterator.hasNext();) {
				String fieldName = dataFieldIterator.next();
				DataFieldDefinition dataValue = dataFieldDefs.get(fieldName);
				Object value = dataFields.get(fieldName);
				// The value is turned into display text using its field definition and then
				// escaped for CSV. This keeps commas or quotes in a value from splitting the cell.
				String readable = DataFieldHelper.toHumanReadableString(value, dataValue);

				// Escape special characters in the value
				csvBuilder.append(CsvHelper.formatCsvField(readable));

				// If there are more items, add a comma
				if (dataFieldIterator.hasNext()) {
					csvBuilder.append(",");
				}
			}
			csvBuilder.append('\n');
		}

		// String.getBytes() with no argument encodes the text using the platform default charset.
		return new FileUpload(fileName, csvBuilder.toString().getBytes());
	}

	public String getPrinterPath() throws NotFound, IoError, RemoteException, CancelException, FilterException,
			WorkflowException, ServerException {
		// The no-argument form always looks for the "Label Printer" instrument type.
		return getPrinterPath("Label Printer");
	}

	public String getPrinterPath(String instrumentType) throws NotFound, IoError, RemoteException, CancelException,
			FilterException, WorkflowException, ServerException {
		if (StringUtils.isBlank(instrumentType)) {
			return null;
		}
		// Get active printers of the given type
		String whereClause = "INSTRUMENT.InstrumentType = '" + StringUtils.replace(instrumentType, "'", "''")
				+ "' AND INSTRUMENT.IsActive = 1";
		// Quotes in the type are doubled as in the where clause above, and only instruments
		// flagged active are returned.
		List<DataRecord> printers = dataRecordManager.queryDataRecords("Instrument", whereClause, user);
		List<DataRecordMapPair> printerPairs = DataRecordMapPair.toDataRecordMapPairList(printers, managerContext);

		// Pairs for which shouldRemove returns true are dropped, so printers with a blank
		// NetworkFilePath are never offered or returned.
		Filters.filter(printerPairs, new Filter<DataRecordMapPair>() {
			@Override
			public boolean shouldRemove(DataRecordMapPair printerPair) throws FilterException {
				return StringUtils.isBlank((String) printerPair.get("NetworkFilePath"));
			}
		});

		// With no usable printer, null is returned, and printSortedCSV then falls back to the
		// browser. A single printer is used without asking the user.
		if (printerPairs.isEmpty()) {
			return null;
		} else if (printerPairs.size() == 1) {
			return (String) printerPairs.get(0).get("NetworkFilePath");
		} else {
			List<Object> printerNames = DataRecordMapPair.getValueList(printerPairs, "DataRecordName");
			List<?> selectedPrinter;
			// A null dialog result means the user cancelled and aborts the print. An empty
			// selection shows the dialog again until a printer is chosen.
			do {
				selectedPrinter = clientCallback.showListDialog("Select Label Printer", printerNames, false, user);
				if (selectedPrinter == null) {
					throw new CancelException();
				}
			} while (selectedPrinter.isEmpty());

			// The chosen name is mapped back to its pair by list position. If two printers share a
			// name, indexOf picks the first one.
			RecMapPair printerPair = printerPairs.get(printerNames.indexOf(selectedPrinter.get(0)));
			return (String) printerPair.get("NetworkFilePath");
		}
	}
}
