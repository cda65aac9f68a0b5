/*
 * Reads the first sheet of an Excel workbook, maps each column index to the header text in row 0,
 * and turns every later row into one call to MatrixRackScanner.addEntryToMatrixRack. Columns are
 * matched by header name without regard to case, so their order in the sheet does not matter. Rows
 * with a blank or EMPTY tube, or a blank row or column, are skipped quietly. DECODE FAILURE or a
 * blank position is shown as an error, and once all rows are read any error throws
 * CancelException. Other failures inside the workbook handling are wrapped in MatrixRackException.
 */
package com.renlavex.sapioutils.shared.matrixrack;

import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.poi.PoiHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;

public class ZiathDatPaqHighSpeedSingleRackScannerParser extends ManagerBase implements MatrixRackParser {
    private MatrixRackScanner matrixRackScanner;

    public ZiathDatPaqHighSpeedSingleRackScannerParser(MatrixRackScanner scanner, ManagerContext managerContext) {
        matrixRackScanner = scanner;
        setManagerContext(managerContext);
    }

    @Override
    public void parseFile()
            throws CancelException, MatrixRackException, NotFound, IoError, ServerException, IOException {
        // Called outside the try, so cancels and lookup errors from file selection pass through
        // unwrapped.
        InputStream inStream = matrixRackScanner.getInstrumentFile();

        try {
            Workbook workbook = PoiHelper.loadWorkbook(IOUtils.toByteArray(inStream));
            Sheet sheet = workbook.getSheetAt(0);
            Map<Integer, String> headerLocation = new HashMap<>();

            Row row = sheet.getRow(0);
            // getLastCellNum is one past the last cell index, so it serves as the column count.
            int numOfHeaders = row.getLastCellNum();
            for (int c = 0; c < row.getLastCellNum(); c++) {
                Cell cell = row.getCell(c);
                headerLocation.put(c, PoiHelper.stringValue(cell));
            }

            boolean error = false;

            // getLastRowNum is the last index itself, hence the inclusive bound; row 0 holds the
            // headers.
            for (int r=1; r<=sheet.getLastRowNum(); r++) {
                // Reset for every row so values from the previous row never carry over.
                String position = "", rowPosition="", colPosition="", tubeBarcode="", rackBarcode="";
                boolean skip = false;
                row = sheet.getRow(r);
                for (int c = 0; c < numOfHeaders; c++) {
                    String value = PoiHelper.stringValue(row.getCell(c));
                    if (headerLocation.get(c).equalsIgnoreCase("Rack Barcode")) {
                        if (StringUtils.isBlank(value)) {
                            // A blank rack barcode is passed on as null, which MatrixRackScanner
                            // replaces with a generated barcode.
                            rackBarcode = null;
                        } else {
                            rackBarcode = value;
                        }
                    }
                    if (headerLocation.get(c).equalsIgnoreCase("Tube Barcode")) {
                        if (StringUtils.isBlank(value)) {
                            skip = true;
                        } else if (value.equalsIgnoreCase("DECODE FAILURE")) {
                            skip = true;
                            error = true;
                            displayError("Tube barcode invalid on row \"" + r);
                        } else if (value.equalsIgnoreCase("EMPTY")) {
                            skip = true;
                        } else {
                            tubeBarcode = value;
                        }
                    }
                    if (headerLocation.get(c).equalsIgnoreCase("Tube Row")) {
                        if (StringUtils.isBlank(value)) {
                            skip = true;
                        } else {
                            rowPosition = value;
                        }
                    }
                    if (headerLocation.get(c).equalsIgnoreCase("Tube Column")) {
                        if (StringUtils.isBlank(value)) {
                            skip = true;
                        } else {
                            colPosition = value;
                        }
                    }
                    if (headerLocation.get(c).equalsIgnoreCase("Tube Position")) {
                        if (StringUtils.isBlank(value)) {
                            // Unlike the other blank cells, a blank position also marks the whole
                            // file as failed.
                            displayError("No position specified on row \"" + r);
                            error = true;
                            skip = true;
                        } else {
                            position = value;
                        }
                    }
                }

                if (!skip) {
                    // This fallback only applies when the sheet has no Tube Position column; row
                    // "A" and column "1" give "A1".
                    if (StringUtils.isBlank(position))
                        position = rowPosition + colPosition;

                    matrixRackScanner.addEntryToMatrixRack(tubeBarcode, rackBarcode, position);
                }
            }

            // Checked after the loop so every bad row has been reported first.
            if (error)
                throw new CancelException();

        } catch (CancelException e) {
            // Cancels are rethrown unchanged so they are not wrapped as MatrixRackException by the
            // catch below.
            throw e;
        } catch (Exception e) {
            throw new MatrixRackException(e);
        }
    }
}
