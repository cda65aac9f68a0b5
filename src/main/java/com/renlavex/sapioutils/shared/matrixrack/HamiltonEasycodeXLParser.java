/*
 * Reads a Hamilton Easycode XL CSV export from the scanner's instrument file and passes each
 * listed tube back to that same scanner through addEntryToMatrixRack. The first row is checked as
 * a header, and later rows supply rack barcode, position and tube barcode in that column order.
 * Each problem is reported through displayError while reading continues, so every problem is shown
 * before parseFile ends by throwing CancelException.
 */
package com.renlavex.sapioutils.shared.matrixrack;

import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.util.CSVReader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * HamiltonEasycodeXLParser
 * A parser for parsing Matrix Rack when using Hamilton Easycode XL instruments
 */
public class HamiltonEasycodeXLParser extends ManagerBase implements MatrixRackParser {

    /** Expected headers */
    private static final String EXPECTED_HEADER_1 = "RACK";
    /**
     * The second header is matched case-sensitively through List.contains, unlike the other two,
     * so "tube" fails while "TUBE" passes.
     */
    private static final List<String> EXPECTED_HEADER_2_LIST = Arrays.asList("TUBE", "POS");
    private static final String EXPECTED_HEADER_3 = "BARCODE";

    /**
     * Supplies the input stream and receives every parsed entry.
     */
    private MatrixRackScanner matrixRackScanner;

    /**
     * Default HamiltonEasycodeXLParser
     *
     * @param scanner Matrix Rack Scanner managing scanning this rack
     * @param managerContext Manager Context
     */
    public HamiltonEasycodeXLParser(final MatrixRackScanner scanner, final ManagerContext managerContext) {

        matrixRackScanner = scanner;
        setManagerContext(managerContext);
    }

    @Override
    public void parseFile() throws Exception {
        Reader reader = null;
        boolean error = false;

        try {
            //***********************
            // Initialize readers
            reader = new InputStreamReader(matrixRackScanner.getInstrumentFile());
            // The reader variable is reassigned to the outermost wrapper, so the close in the
            // finally block releases the buffered reader and the stream reader it wraps.
            reader = new BufferedReader(reader);
            CSVReader csvReader = new CSVReader(reader);

            clientCallback.updateMessage("Reading file...");

            //***********************
            // Setup string for reading
            String[] row;
            String[] headers = new String[3];

            int rowNumber = 0;
            while ((row = csvReader.readNext()) != null) {
                rowNumber++;

                // Short rows are skipped after rowNumber has already counted them, so a first row
                // with fewer than three columns means no header is checked and the second row is
                // read as data.
                if (row.length < 3) {
                    continue;
                }

                //***********************
                // Read headers
                if (rowNumber == 1) {
                    headers[0] = row[0];
                    headers[1] = row[1];
                    headers[2] = row[2];

                    if (!headers[0].equalsIgnoreCase(EXPECTED_HEADER_1)) {
                        displayError(headers[0] + " does not match expected header " + EXPECTED_HEADER_1);
                        error = true;
                    }

                    if (!EXPECTED_HEADER_2_LIST.contains(headers[1])) {
                        displayError(headers[1] + " does not match expected headers " + StringUtils.join(EXPECTED_HEADER_2_LIST, ","));
                        error = true;
                    }

                    if (!headers[2].equalsIgnoreCase(EXPECTED_HEADER_3)) {
                        displayError(headers[2] + " does not match expected header " + EXPECTED_HEADER_3);
                        error = true;
                    }

                    continue;
                }

                String rackBarcode = row[0];
                if (StringUtils.isBlank(rackBarcode)) {
                    displayError("No rack barcode specified on row \"" + rowNumber);
                    error = true;
                }
                rackBarcode = rackBarcode.trim();

                String position = row[1];
                if (StringUtils.isBlank(position)) {
                    displayError("No position specified on row \"" + rowNumber);
                    error = true;
                }
                position = position.trim();

                //*******************************************************************************************************
                // Skip adding entries once anything (thus far) is broken
                if (error) {
                    // The error flag is never reset, so after the first bad header or row no more
                    // entries are added, but later rows are still read so each missing rack
                    // barcode or position is reported.
                    continue;
                }

                String tubeBarcode = row[2];
                // Rows whose tube barcode is blank, or "N/A" in any case, are skipped without
                // flagging an error.
                if (StringUtils.isBlank(tubeBarcode)) {
                    continue;
                }
                tubeBarcode = tubeBarcode.trim();

                if ("N/A".equalsIgnoreCase(tubeBarcode)) {
                    continue;
                }

                matrixRackScanner.addEntryToMatrixRack(tubeBarcode, rackBarcode, position);
            }

            if (error) {
                // Entries added before the first error have already reached the scanner when this
                // is thrown.
                throw new CancelException();
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
