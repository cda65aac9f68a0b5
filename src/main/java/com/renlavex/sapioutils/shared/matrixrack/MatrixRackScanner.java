/*
 * Reads a rack scan file from a scanner instrument, checks the tube, rack and position entries it
 * holds, and places sample records into a storage unit record. The constructor picks a parser by
 * instrument type and runs it at once. The parser calls back getInstrumentFile for the input
 * stream and addEntryToMatrixRack for each usable row, which fills the shared lists, set and
 * multimap. After parsing, the first rack barcode is kept (generated when blank) and
 * validateResults throws CancelException on any conflict. Callers then use
 * checkOutRackAndPlaceSamples, which finds or creates the storage unit, detaches it from parent
 * storage, unassigns leftover children and writes rack positions onto the matching samples.
 */
package com.renlavex.sapioutils.shared.matrixrack;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.io.RemoteInputStream;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.shared.utilities.file.FileUpload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MatrixRackScanner extends ManagerBase {
    private String rackBarcode;
    /**
     * One entry per accepted row, in the order the parser added them; setSampleRackLocations walks
     * this order.
     */
    private List<MatrixRackLocation> rackLocations;
    /**
     * Keeps duplicates so validateResults can count how often each tube barcode appears.
     */
    private List<Object> tubeBarcodes;
    private String storageUnitType;
    /**
     * Insertion-ordered, so the rack barcode kept after parsing is the first one seen in the file;
     * a blank rack barcode may be stored here as null.
     */
    private Set<String> rackBarcodes;
    /**
     * Position to tube barcodes; a HashMultimap stores the same position/tube pair only once, so a
     * repeated identical row is still reported by the tube barcode check instead.
     */
    private Multimap<String, String> positionsMap;
    /**
     * Cached by getMatrixRack or createMatrixRack; emptyMatrixRack needs it set.
     */
    private DataRecord matrixRack;

    private String instrumentType;
    private String instrumentFileExtension;

    private MatrixRackParser parser;

    /**
     * Construction parses the file right away, so it can open dialogs and throw CancelException or
     * MatrixRackException.
     */
    public MatrixRackScanner(ManagerContext managerContext, String instrumentType) throws Exception {
        this.instrumentType = instrumentType;
        this.setManagerContext(managerContext);

        // The collections must exist before parseFile, because the parser fills them through
        // addEntryToMatrixRack.
        rackLocations = new ArrayList<>();
        tubeBarcodes = new ArrayList<>();
        rackBarcodes = new LinkedHashSet<>();
        positionsMap = HashMultimap.create();

        setParser();

        parseFile();
    }

    /**
     * The extension chosen here filters both the file dialog and the network directory listing;
     * two instrument names share the CSV parser, and any other name throws.
     */
    private void setParser() throws MatrixRackException {
        switch (instrumentType) {
            case "Ziath DataPaq High Speed Single Rack Scanner":
                instrumentFileExtension = ".xls";
                parser = new ZiathDatPaqHighSpeedSingleRackScannerParser(this, managerContext);
                break;
            case "Hamilton Easycode XL":
            case "Table Scanner":
                instrumentFileExtension = ".csv";
                parser = new HamiltonEasycodeXLParser(this, managerContext);
                break;
            default:
                throw new MatrixRackException("No valid instrument specificed");
        }
    }

    //parse file
    private void parseFile() throws Exception {
        parser.parseFile();

        // If the parser added no entry, next() throws NoSuchElementException.
        rackBarcode = rackBarcodes.iterator().next();

        // if barcode is empty generate a new barcode
        if (StringUtils.isEmpty(rackBarcode))
            generateRackBarcode();

        // check for multiple rack barcodes, overlapping positions and duplicate tube barcodes
        validateResults();
    }

    /**
     * Removing the blank value keeps validateResults from counting it as a second rack barcode;
     * the new server barcode is stamped on every location but not added to the set.
     */
    private void generateRackBarcode() throws RemoteException, ServerException {
        rackBarcodes.remove(rackBarcode);
        rackBarcode = Long.toString(dataMgmtServer.getSystemManager(user).getNextBarcode(user));
        for (MatrixRackLocation matrixRackLocation : rackLocations)
            matrixRackLocation.setRackBarcode(rackBarcode);
    }

    /**
     * Called by the parser to get the scan file. With no active instrument of this type, or a
     * blank NetworkFilePath, or a path that is not a directory, it warns and falls back to a local
     * file dialog; otherwise the user picks from the files in that directory.
     */
    public InputStream getInstrumentFile()
            throws NotFound, IoError, ServerException, CancelException, MatrixRackException, IOException {
        InputStream inStream;

        String whereClause = "INSTRUMENT.InstrumentType = '" +instrumentType+ "' AND INSTRUMENT.IsActive = 1";
        List<DataRecord> instruments = dataRecordManager.queryDataRecords("Instrument", whereClause, user);
        if (instruments.isEmpty()) {
            displayWarning("No " + instrumentType + " instrument found in the system");
            // prompt for file
            inStream = promptForFile();
        } else {
            DataRecord instrument;
            if (instruments.size() > 1) {
                List<Object> scannerNames = dataRecordManager.getValueList(instruments, "DataRecordName", user);
                List<?> choice;

                // The list dialog is shown again while the selection is empty; a null result means
                // the user cancelled.
                do {
                    choice = clientCallback.showListDialog("Select table scanner", scannerNames, false, user);
                    if (choice == null)
                        throw new CancelException();
                } while (choice.isEmpty());

                // Maps the chosen name back to its record by position in the name list; when two
                // instruments share a name, indexOf returns the first.
                instrument = instruments.get(scannerNames.indexOf(choice.get(0)));
            } else {
                instrument = instruments.get(0);
            }

            String networkPath = instrument.getStringVal("NetworkFilePath", user);
            if (StringUtils.isBlank(networkPath)) {
                displayWarning("No Network Path specified on the Table Scanner Instrument");
                // prompt for file
                inStream = promptForFile();
            } else {
                File workingDirectory = new File(networkPath.toString());
                if (!workingDirectory.isDirectory()) {
                    displayWarning("Not a valid directory: " +networkPath);
                    // prompt for file
                    inStream = promptForFile();
                } else {
                    List<File> listOfAllFiles = new ArrayList<>(Arrays.asList(workingDirectory.listFiles()));

                    List<FileUpload> files = new FileManager(managerContext)
                            .listPrompt(listOfAllFiles, new String[]{instrumentFileExtension});
                    // Only the first selected file is read.
                    inStream = new ByteArrayInputStream(files.get(0).getFileBytes());
                }
            }
        }
        return inStream;
    }

    /**
     * A null path from the dialog means cancel; a null remote stream means the file could not be
     * opened, and the remote stream is wrapped for local reading.
     */
    private InputStream promptForFile() throws ServerException, CancelException, MatrixRackException, RemoteException {
        String filePath = null;
        InputStream inStream;

        filePath = clientCallback.showFileDialog("Load table scan file", instrumentFileExtension);
        if (filePath == null) {
            throw new CancelException();
        } else {
            RemoteInputStream ris = clientCallback.openFileInputStream(filePath);
            if (ris == null)
                throw new MatrixRackException("Could not read file.");

            inStream = RemoteInputStream.localInputStream(ris);
        }
        return inStream;
    }

    /**
     * Records one parsed row without checking it; conflicts are found later by validateResults.
     * The position map is keyed by the value MatrixRackLocation returns, not by the raw argument.
     */
    public void addEntryToMatrixRack (String tubeBarcode, String rackBarcode, String position)  throws ServerException, MatrixRackException, RemoteException{
        tubeBarcodes.add(tubeBarcode);

        MatrixRackLocation rackLocation = new MatrixRackLocation(tubeBarcode, rackBarcode, position);

        displayInfo("Found barcode \"" + tubeBarcode + "\" at position \"" + position + "\"");
        positionsMap.put(rackLocation.getPosition(), tubeBarcode);

        rackBarcodes.add(rackBarcode);

        // add tube
        this.rackLocations.add(rackLocation);
    }

    /**
     * All three checks run and show their messages before the single CancelException, so the user
     * sees every problem in one pass.
     */
    private void validateResults() throws ServerException, CancelException, RemoteException {
        clientCallback.updateMessage("Validating table scan results...");

        boolean error = false;
        // multiple racks
        if (rackBarcodes.size() > 1) {
            StringBuilder errorMessage = new StringBuilder("There are multiple different rack barcode values in the file:");
            for (String rackBarcode: rackBarcodes)
                errorMessage.append("\r\n").append(rackBarcode);

            displayError(errorMessage.toString());
            error = true;
        }

        // overlapping positions
        for (String position : positionsMap.keySet()) {
            Collection<String> barcodes = positionsMap.get(position);
            if (barcodes.size() > 1) {
                StringBuilder errorMessage = new StringBuilder("There are multiple barcodes at position \"" +position+ "\" in the file:");
                for (String barcode : barcodes)
                    errorMessage.append("\r\n").append(barcode);

                displayError(errorMessage.toString());
                error = true;
            }
        }

        // overlapping barcodes
        Multiset<Object> tubeBarcodesSet = HashMultiset.<Object>create(tubeBarcodes);
        // A list of size 3 such as A, B, A has 2 distinct values, so the check fires and lists
        // only A, the one counted more than once.
        if (tubeBarcodes.size() != tubeBarcodesSet.elementSet().size()) {
            StringBuilder errorMessage = new StringBuilder("There following barcodes appear multiple times in the file:");
            for (Object barcode : tubeBarcodesSet.elementSet())
                if (tubeBarcodesSet.count(barcode) > 1)
                    errorMessage.append("\r\n").append(barcode);

            displayError(errorMessage.toString());
            error = true;
        }

        // block, error popups
        if (error)
            throw new CancelException();
    }

    public List<Object> getTubeBarcodes() {
        return tubeBarcodes;
    }

    public String getRackBarcode() {
        return rackBarcode;
    }

    /**
     * Loaded once and cached; a missing or blank TableScannerStorageType config value falls back
     * to "Matrix Rack".
     */
    public String getStorageType()
            throws ServerException, RemoteException, NotFound, IoError {
        if (storageUnitType != null)
            return storageUnitType;

        ExemplarConfig config = new ExemplarConfig(managerContext);
        Map<String, Object> configMap = config.getClientConfigValues();
        if (!StringUtils.isBlank((String) configMap.get("TableScannerStorageType"))) {
            storageUnitType = (String) configMap.get("TableScannerStorageType");
        } else {
            logInfo("Could not find configuration for TableScannerStorageType, defaulting to \"Matrix Rack\"");
            storageUnitType = "Matrix Rack";
        }
        return this.storageUnitType;
    }

    /**
     * Finds the storage unit by barcode and type. A found record is cached, but a miss returns
     * null uncached, so the next call queries again.
     */
    public DataRecord getMatrixRack()
            throws RemoteException, NotFound, IoError, MatrixRackException, ServerException {
        if (matrixRack != null)
            return matrixRack;

        if (storageUnitType == null)
            getStorageType();

        // Single quotes in the barcode are doubled for the query literal, so O'Neil becomes
        // O''Neil.
        String whereClause = "STORAGEUNIT.StorageUnitId = '" + StringUtils.replace(rackBarcode, "'", "''")
                + "' AND STORAGEUNIT.StorageUnitType = '" +storageUnitType+ "'";
        // query by barcode and type
        List<DataRecord> existingStorage = dataRecordManager.queryDataRecords("StorageUnit", whereClause, user);
        if (existingStorage.isEmpty()) {
            return null;
        } else {
            // Two matching storage units make the rack ambiguous, so this throws instead of
            // picking one.
            if (existingStorage.size() > 1)
                throw new MatrixRackException("Multiple storage units of type \"" + storageUnitType +
                        "\" found in the system with barcode \"" + rackBarcode + "\"");

            matrixRack = existingStorage.get(0);
        }
        return matrixRack;
    }

    /**
     * storageUnitType must already be loaded (getMatrixRack does this); the new unit always gets a
     * fixed 8 by 12 layout, giving capacity 96.
     */
    public DataRecord createMatrixRack()
            throws RemoteException, IoError, NotFound, AlreadyExists, InvalidValue, ServerException {
        matrixRack = dataRecordManager.addDataRecord("StorageUnit", user);

        // set rack default fields
        Map<String, Object> rackFields = new HashMap<>(6);
        rackFields.put("StorageUnitId", rackBarcode);
        rackFields.put("StorageUnitType", storageUnitType);
        rackFields.put("UnitRows", 8);
        rackFields.put("UnitColumns", 12);
        rackFields.put("StorageUnitCapacity", 96);
        matrixRack.setFields(rackFields, user);

        displayInfo("Created " + storageUnitType + " with barcode \"" + rackBarcode + "\"");
        return matrixRack;
    }

    /**
     * Every child of the rack not in itemsToLeave has StorageLocationBarcode set to null;
     * removeAll relies on DataRecord equality.
     */
    public void emptyMatrixRack(List<DataRecord> itemsToLeave) throws RemoteException, ServerException, IoError, NotFound {
        List<DataRecord> otherItemsOnRack = new ArrayList<>(Arrays.asList(matrixRack.getChildren(user)));
        otherItemsOnRack.removeAll(itemsToLeave);

        if (!otherItemsOnRack.isEmpty()) {
            List<DataRecordMapPair> otherItemPairs = DataRecordMapPair.toDataRecordMapPairList(otherItemsOnRack, managerContext);

            displayWarning("Existing samples found on " +getStorageType()+ " with barcode \"" + rackBarcode + "\" are being unassigned from storage:" +
                    "\r\n" + StringUtils.join(otherItemPairs, "\r\n"));

            // unassign the other items on the rack from storage
            DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
            // One null per record, so the value list lines up index by index with
            // otherItemsOnRack.
            List<Object> blankStorageLocations = Collections.nCopies(otherItemsOnRack.size(), null);
            dataRecordUtils.setValuesForRecords(otherItemsOnRack, "StorageLocationBarcode", blankStorageLocations);
        }
    }

    /**
     * Reuses the rack found by barcode and type or creates a new one. A newly created rack skips
     * detaching and emptying because it has no parents or children yet.
     */
    public DataRecord checkOutMatrixRack(List<DataRecord> itemsToLeaveInRack) throws RemoteException, IoError, NotFound, AlreadyExists, InvalidValue, ServerException, MatrixRackException {
        getMatrixRack();

        if (this.matrixRack == null){
            createMatrixRack();
        } else {
            displayInfo("Found existing " +getStorageType()+ " with barcode \"" + rackBarcode + "\"");

            //remove the rack from its parent
            if (!this.matrixRack.getParentsOfType("StorageUnit", user).isEmpty()) {
                displayInfo("Removing " + getStorageType() + " from storage");

                // The rack is detached from every StorageUnit parent, not just the first.
                List<DataRecord> parents = this.matrixRack.getParentsOfType("StorageUnit", user);
                for(DataRecord parent : parents) {
                    parent.removeChild(this.matrixRack, null, user);
                    // decrement the occupied count, never below zero
                    long count = parent.getLongVal("OccupiedCount", user) - 1;
                    parent.setDataField("OccupiedCount", (count < 0) ? 0 : count, user);
                }

                // The rack leaves storage, so its path and temperature are cleared.
                Map<String, Object> fields = new HashMap<>();
                fields.put("StorageUnitPath", "");
                fields.put("Temperature", null);

                this.matrixRack.setFields(fields, user);
            }

            // -update samples storage locations: blank out for all samples that are currently set to this barcode
            emptyMatrixRack(itemsToLeaveInRack);
        }

        return this.matrixRack;
    }

    /**
     * Gets the table scanner storage, checks it out and sets sample locations
     */
    public DataRecord checkOutRackAndPlaceSamples(List<DataRecord> samples)
            throws RemoteException, IoError, NotFound, AlreadyExists, InvalidValue, ServerException,
            MatrixRackException, CancelException {
        return checkOutRackAndPlaceSamples(samples, "TubeBarcode");
    }

    /**
     * The rack is checked out first so it exists and stale children are unassigned before the
     * scanned samples are placed.
     */
    public DataRecord checkOutRackAndPlaceSamples(List<DataRecord> samples, String fieldToMatch)
            throws RemoteException, IoError, NotFound, AlreadyExists, InvalidValue, ServerException,
            MatrixRackException, CancelException {
        checkOutMatrixRack(samples);
        setSampleRackLocations(samples, fieldToMatch);
        return this.matrixRack;
    }

    public List<MatrixRackLocation> getMatrixRackLocations() {
        return rackLocations;
    }

    public void setSampleRackLocations(List<DataRecord> samples)
            throws RemoteException, ServerException, CancelException, NotFound, IoError {
        setSampleRackLocations(samples, "TubeBarcode");
    }

    /**
     * Matches the samples to the scanned tube barcodes and sets their rack locations
     *
     * @param samples sample match
     * @param fieldToMatch field equivalent to tube barcode
     * @throws RemoteException communication error
     * @throws ServerException error on server
     * @throws CancelException cancel error
     * @throws NotFound data not present
     * @throws IoError cant connect to database
     */
    public void setSampleRackLocations(List<DataRecord> samples, String fieldToMatch)
            throws RemoteException, ServerException, CancelException, NotFound, IoError {
        // A set, so identical messages for the same barcode appear once, in scan order.
        Set<String> errors = new LinkedHashSet<>();

        // query and match the samples
        List<Object> sampleBarcodes = dataRecordManager.getValueList(samples, fieldToMatch, user);

        // When two samples share a barcode value, the later one in the list replaces the earlier.
        final Map<Object, DataRecord> samplesByBarcode = new HashMap<>();
        for (int sampleIndex = 0; sampleIndex < sampleBarcodes.size(); sampleIndex++)
            samplesByBarcode.put(sampleBarcodes.get(sampleIndex), samples.get(sampleIndex));

        // reorder the maps to line up with the samples
        samples = new ArrayList<>(samples.size());
        // Rebuilt in scan order so index i of samples pairs with index i of sampleMaps; samples
        // not found in the scan are left unchanged.
        List<Map<String, Object>> sampleMaps = new ArrayList<>(sampleBarcodes.size());

        List<MatrixRackLocation> rackLocations = getMatrixRackLocations();
        for (MatrixRackLocation rackLocation : rackLocations) {
            Map<String, Object> sampleFields = new HashMap<>(3);
            sampleFields.put("StorageLocationBarcode", rackBarcode);
            sampleFields.put("RowPosition", rackLocation.getRow().toString());
            sampleFields.put("ColPosition", rackLocation.getColumn().toString());
            sampleMaps.add(sampleFields);

            // Unmatched tubes are collected instead of failing at once, so every unknown tube is
            // reported together.
            if (samplesByBarcode.get(rackLocation.getTubeBarcode()) == null)
                errors.add(checkIfSampleExist(rackLocation, fieldToMatch));

            // A null may be added here, but then errors is non-empty and the update below is not
            // reached.
            samples.add(samplesByBarcode.get(rackLocation.getTubeBarcode()));
        }

        if (!errors.isEmpty()) {
            for (String error : errors)
                displayError(error);
            throw new CancelException();
        }

        // update the samples
        dataRecordManager.setFieldsForRecords(samples, sampleMaps, user);
    }

    /**
     * Checks for sample existence
     *
     * @param rackLocation samble location on rack
     * @param fieldToMatch field match for barcode
     * @return String error message
     * @throws RemoteException communication error
     * @throws NotFound sample not found
     * @throws IoError cant communicate w/ database
     * @throws ServerException error on server
     */
    private String checkIfSampleExist(MatrixRackLocation rackLocation, String fieldToMatch)
            throws RemoteException, NotFound, IoError, ServerException {
        // Tells apart a barcode that no Sample has from one that belongs to a sample outside the
        // given list; the field's display name is used in the message.
        DataFieldDefinitions sampleDefinitions = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("Sample");

        // Single quotes in the tube barcode are doubled for the query literal.
        String whereClause = "SAMPLE." + fieldToMatch + "= '" + StringUtils.replace(rackLocation.getTubeBarcode(), "'", "''") + "'";
        List<DataRecord> samplesFound = dataRecordManager.queryDataRecords("Sample", whereClause, user);
        if (samplesFound.isEmpty())
            return "Sample with " +sampleDefinitions.get(fieldToMatch).displayName+ " \"" + rackLocation.getTubeBarcode() + "\" does not exist in this system.  " +
                    "Please remove from " + storageUnitType + " file to continue.";

        return "Sample with " +sampleDefinitions.get(fieldToMatch).displayName+ " \"" + rackLocation.getTubeBarcode() + "\" exist in the system but is not part of the samples " +
                "attached to this task.  Please remove from " + storageUnitType + " file to continue";
    }
}
