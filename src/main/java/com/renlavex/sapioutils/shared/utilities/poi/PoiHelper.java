package com.renlavex.sapioutils.shared.utilities.poi;

import com.renlavex.sapioutils.shared.utilities.poi.PoiCellValue.CellResultType;
import com.renlavex.util.LogWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

import org.apache.poi.ss.format.CellDateFormatter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

/**
 * Static helpers over Apache POI workbooks. Row and column indexes are 0-based, while the "last
 * row" and "last column" helpers return counts (last index plus one, or 0 when nothing is found).
 */
public class PoiHelper {

	private static LogWriter logWriter = new LogWriter("PoiHelper");
	
	/**
	 * Open the indicated workbook. 
	 * @param inStream
	 * @return Workbook if opened
	 * @throws NotAnExcelFileException  
	 * @throws PoiException if the stream is null or the workbook cannot be opened
	 */
	public static Workbook openWorkbook(InputStream inStream) throws NotAnExcelFileException, PoiException {
		Workbook wb  = null;
		if(inStream != null){
			try {
				/* is returns HSSFWorkbook for xls, XSSFWorkbook for xlsx */
				wb = WorkbookFactory.create(inStream);
				// The stream is closed here only on success. If create throws, the stream stays
				// open and the caller still owns it.
				inStream.close();
			}
			catch (IllegalArgumentException iae) {
				// An IllegalArgumentException from the factory is reported as a non-Excel input.
				// Every other failure becomes a PoiException.
				throw new NotAnExcelFileException(iae.getMessage(), iae);
			}
			catch (Exception e) {
				throw new PoiException(e.getMessage(), e);
			}
		}
		else{
			throw new PoiException ("Invalid InputStream: null");
		}
		return wb;
	}

	/**
	 * Iterate through the entire workbook, evaluating all formula cells.
	 * @param workbook - Workbook
	 */
	public static void evaluateAllFormulas(Workbook workbook){
		/*
		 * Iterate through the workbook and evaluate all formula cells in place.
		 */
		FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		Row row = null;
		Cell cell = null;
		Sheet sheet;
		int lastRow;
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			sheet = workbook.getSheetAt(i);
			lastRow = getLastRowNum(sheet);
			// lastRow is a count up to the last non-empty row, so trailing empty rows are skipped
			// entirely.
			for (int j = 0; j < lastRow; j++) {
				row = sheet.getRow(j);
				if(row != null){
					for (int k=0; k < row.getLastCellNum(); k++) {
						/*
						 * Obtain cell, assuming empty/null cells are blank
						 */
						cell = row.getCell(k, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
						/*
						 * Evaluate formula cells
						 */
						logWriter.logInfo("Evaluating formula cell: " + sheet.getSheetName() + " " + getRowColString(j, k));
						if (cell.getCellType() == CellType.FORMULA) {
							// evaluateInCell replaces the formula with its result, so the cell
							// stops being a formula cell after this line.
							evaluator.evaluateInCell(cell);
							// The cache is cleared after every evaluation so that later formulas
							// do not read results cached before this cell changed.
							evaluator.clearAllCachedResultValues();
						}
					}
				}
			}
		}
	}

	/**
	 * Iterate through all cells in all rows of each Excel sheet,
	 * evaluating all formula cells in those rows which may themselves reference other cells in the spreadsheet that  
	 *   have formulas.
	 * @param workbook - Workbook
	 */
	public static void evaluateAllFormulaCells(Workbook workbook){
	  // A null workbook is ignored here. The in-place variant above would throw a
	  // NullPointerException instead.
	  if (workbook != null) {
	    /*
	     * Evaluate the formulas for all cells.
	     */
	    FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
	    Row row = null;
	    Cell cell = null;
	    Sheet sheet;
	    int lastRow;
	    for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
	      sheet = workbook.getSheetAt(i);
	      lastRow = getLastRowNum(sheet);
	      for (int j = 0; j < lastRow; j++) {
	        row = sheet.getRow(j);
	        if(row != null){
	          for (int k=0; k < row.getLastCellNum(); k++) {
	              /*
	               * Obtain cell, assuming empty/null cells are blank
	               */
	              cell = row.getCell(k, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
	              /*
	               * Evaluate formula cells
	               */
	              logWriter.logDebug("Evaluating formula cell: " + sheet.getSheetName() + " " + getRowColString(j, k));
	              if (cell.getCellType() == CellType.FORMULA) {
	                // evaluateFormulaCell keeps the formula and only updates its cached result.
	                // stringValue and getCellValue then read that cached result type.
	                evaluator.evaluateFormulaCell(cell);
	                evaluator.clearAllCachedResultValues();
	              }
	          }
	        }
	      }
	    }
	  }
	}

	/**
	 * Checks if the object is a row is empty or not.
	 * @param row to check for emptiness.
	 * @return true if row is empty, otherwise false.
	 */
	public static boolean rowIsEmpty(Row row)
	{
		boolean isEmpty = true;
		if(row!=null)
		{
			//check all last cell of row
			for(int i=0; i< row.getLastCellNum();i++ )
			{
				// With CREATE_NULL_AS_BLANK, a missing cell comes back as a blank cell instead of
				// null. A cell whose toString is only whitespace counts as empty.
				Cell currentCell = row.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
				// if cell has something, return quickly
				if (currentCell != null && !currentCell.toString().trim().isEmpty()){
					isEmpty = false;
					break;
				}
			}
		}

		return isEmpty;
	}

	public static Sheet getWorksheet(Workbook workbook, String name) {
		String excelSheetName = null;
		if(workbook == null){
			return null;
		}
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			excelSheetName = workbook.getSheetAt(i).getSheetName();
			// Matching ignores case, and the first matching sheet is returned. A null name never
			// matches.
			if (excelSheetName != null && excelSheetName.equalsIgnoreCase(name)) {
				return workbook.getSheetAt(i);
			}
		}
		return null;
	}

	/**
	 * The workbook argument is not used.
	 */
	public static String stringValue(Workbook workbook, Cell cell){
		return stringValue(cell);
	}

	/**
	 * Gets the String value of a cell based on the cell type.  Date cells
	 * are formatted using their cell style; other numeric values are
	 * converted to plain String data. Upon encountering null, blank 
	 * or unsupported cell types, will return the empty string. 
	 * @param cell - Workbook Cell
	 * @return String conversion of supported Cell types
	 */
	public static String stringValue(Cell cell){
		String cellStringValue = "";
		if(cell != null){
			switch (cell.getCellType()) {
				case STRING:
					cellStringValue = cell.getStringCellValue();
					break;
				case NUMERIC:
					cellStringValue = numericFormattedString(cell);
					break;
				/*
				 * The numeric cachedFormulaResultType
				 * contains the same types that need to be converted from Excel date/numeric
				 * to String types.  All other cachedFormulaResultType types are ignored.
				 */
				case FORMULA:
					// Only cached STRING and NUMERIC results give text. Cached boolean or error
					// results leave the empty string.
					switch (cell.getCachedFormulaResultType()) {
						case STRING:
							cellStringValue = cell.getStringCellValue();
							break;
						case NUMERIC:
							cellStringValue = numericFormattedString(cell);
							break;
						default:
					}
					break;
				case BLANK:
					cellStringValue = "";
					break;
				case BOOLEAN:
					cellStringValue = Boolean.toString(cell.getBooleanCellValue());
					break;
				default:
			}
		}
		return cellStringValue;
	}

	/**
	 * Gets the PoiCellValue of a workbook cell.  
	 * <p>To allow easier and more robust processing of typed data, the return 
	 * value is of the form <i>PoiCellValue</i> or the return value could be null.  
	 * PoiCellValue contains two components, a value and a formatting attribute.
	 * The formatting attribute simplifies the determination of types to include
	 * String, Double, Date and Boolean.</p>
	 * <p>A NULL-typed value is returned if the cell is null or the cell type
	 * is not one of the well know types: String, Numeric, Formula, Blank or Boolean.
	 * The return value is null for formula cells whose cached result is neither
	 * String nor Numeric.
	 * @param cell - Excel Cell that may contain data other than the String data type.
	 * @return - PoiCellValue value with level of data detail.
	 */
	public static PoiCellValue getCellValue(Cell cell){
		PoiCellValue result = null;
		if(cell != null){
			switch (cell.getCellType()) {
				case STRING:
					result = new PoiCellValue(CellResultType.STRING, cell.getStringCellValue());  	
					break;
				case NUMERIC:
					result = getNumericValue(cell);
					break;
				case FORMULA:
					// Cached results other than STRING and NUMERIC fall through with result still
					// null, so callers must handle a null return for formula cells.
					switch (cell.getCachedFormulaResultType()) {
						case STRING: 
							result = new PoiCellValue(CellResultType.STRING, cell.getStringCellValue());
							break;
						case NUMERIC:
							result = getNumericValue(cell);
							break;
						default:
					}
					break;
				case BLANK:
					// Blank cells are reported as an empty STRING value, not as NULL.
					result = new PoiCellValue(CellResultType.STRING, "");  
					break;
				case BOOLEAN:
					result = new PoiCellValue(CellResultType.BOOLEAN, new Boolean(cell.getBooleanCellValue()));  
					break;
				default:
					result = new PoiCellValue(CellResultType.NULL, null);
			}
		}
		else{
			result = new PoiCellValue(CellResultType.NULL, null);
		}
		return result;

	}

	/**
	 * Gets the PoiCellValue for numeric values, including date types.
	 * @param cell with numeric or internal formula type of numeric whose 
	 * value is converted to either the Date or Double object based on the 
	 * Excel cell format.
	 * @return numeric PoiCellValue, where the value is either Date or Double.
	 */
	public static PoiCellValue getNumericValue(Cell cell){
		PoiCellValue result;
		if (DateUtil.isCellDateFormatted(cell)) {
			// The serial number is converted with the default date system and the JVM time zone.
			Date date = DateUtil.getJavaDate(cell.getNumericCellValue());  
			result = new PoiCellValue(CellResultType.DATE, date);  
		}
		else{
			result = new PoiCellValue(CellResultType.DOUBLE, new Double(cell.getNumericCellValue()));  
		}
		return result;
	}

	/**
	 * Gets workbook for resource file
	 * @param resourceFile - byte array of workbook file
	 * @return - a Workbook for the supplied bytes.
	 * @throws PoiException 
	 * @throws NotAnExcelFileException 
	 */
	public static Workbook loadWorkbook(byte[] resourceFile) throws NotAnExcelFileException, PoiException{
		InputStream stream = new ByteArrayInputStream(resourceFile);
		Workbook workBook = openWorkbook(stream);
		
		try {
			// openWorkbook has already closed the stream on success. Closing a
			// ByteArrayInputStream a second time has no effect.
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return workBook;
	}

	/**
	 * Return the formatted string for the cell. Date cells are formatted
	 * based on the format value of the cell; whole numbers are returned
	 * without a fractional part.
	 * @param cell with numeric or internal formula type of numeric whose cell content
	 * is formatted based on the Excel cell format
	 * @return formatted data as a string.
	 */
	private static String numericFormattedString(Cell cell){
		String cellStringValue  = "";
		double numCellValue = cell.getNumericCellValue();  
		if (DateUtil.isCellDateFormatted(cell)) {
			Date date = DateUtil.getJavaDate(cell.getNumericCellValue());  
			String dateFormat = cell.getCellStyle().getDataFormatString();
			CellDateFormatter cellDateFormatter = new CellDateFormatter(dateFormat);
			cellStringValue = cellDateFormatter.format(date);
		}
		else{
			/* 
			 * Floor is used below to determine whether this is a float or actually an
			 * integer.  If floor() returns the same, then we know that the result is expected
			 * to be an integer (misslabeled format), however, if not, then we know to
			 * return the floating point result. 
			 */
			if(Math.floor(numCellValue) == numCellValue){
				cellStringValue = "" + new Double(numCellValue).longValue();
			}
			else{
				/*
				 * We do this to avoid the possibility of scientific notation with really long or
				 * short numbers.
				 */
				NumberFormat f = DecimalFormat.getInstance();
				f.setGroupingUsed(false);
				f.setMaximumFractionDigits(20);
				cellStringValue = f.format(numCellValue);
			}
		}
		return cellStringValue;
	}

	public static String 	getRowColString(Cell cell){
		return getRowColString(cell.getRowIndex(), cell.getColumnIndex());
	} 

	public static String getRowColString(int row, int column){
		String col = null;
		String result = null;
		if(row < 0 || column < 0){ 
			return null;
		}
		else{
			col = CellReference.convertNumToColString(column);
			// The row is shown 1-based. Example: (0, 27) gives "AB1".
			result = col + (row + 1);
		}
		return result;
	}

	/**
	 * Method to iterate through cells of col looking for value.
	 * @param sheet - Excel Sheet object
	 * @param columnIndex Column index to scan
	 * @param value + Value to identify from column having keys in it.
	 * 
	 * @return - an Integer holding the row index with value if found, -1 if not.
	 * The match is case-insensitive.
	 */
	public static int findValueInColumn(Sheet sheet, int columnIndex, 
			String value){
		int rowIndex = -1;
		Row row = null;
		Cell cell = null;
		boolean found = false;
		for (int i = 0; i < getLastRowNum(sheet); i++) 
		{
			row  = sheet.getRow(i);
			// Empty rows are skipped before getCell, which also protects against a null row.
			if (rowIsEmpty(row))
			{
				continue;
			}
			cell = row.getCell(columnIndex);
			rowIndex = i;
			// A missing cell reads as "", so searching for "" matches the first non-empty row
			// whose cell in this column is absent or blank.
			if (stringValue(cell).equalsIgnoreCase(value)){
				found = true;
				break;
			}
		}
		if(!found){
			rowIndex = -1;
		}

		return rowIndex;
	}

	/**
	 * Method to return the index of the supplied value in the provided row.
	 * @param row of cells to scan for supplied value.
	 * @param value to find in row
	 * @return index of cell in the row whose value matches the supplied value, or
	 * -1 if the value is not found.  The match is case-insensitive.
	 */
	public static int findValueInRow(Row row, String value){
		int lastColIdx = -1;
		if(row != null){
			boolean found = false;
			for(int i =0; i < row.getLastCellNum(); i++){
				Cell cell = row.getCell(i);
				String cellValue = stringValue(cell);
				if(!cellValue.isEmpty()){
					// Only non-empty cells are compared, so searching for "" always returns -1.
					lastColIdx = i;
					if (cellValue.equalsIgnoreCase(value)) {
						found = true;
						break;
					}
				}
			}
			if(!found){
				lastColIdx = -1;
			}
		}
		return lastColIdx;
	}

	/**
	 * Identify the column count up to the last cell having a non-empty string in it.
	 * @param row to check for last column cell index.
	 * @return - the index of the last non-empty cell plus one, or 0 when no
	 * non-empty string exists or the supplied row is null.
	 */
	public static int getLastColumnIndex(Row row){
		int lastColIdx = -1;
		if(row != null){
			for(int i =0; i < row.getLastCellNum(); i++){
				Cell cell = row.getCell(i);
				String cellValue = stringValue(cell);
				if(!cellValue.isEmpty()){
					lastColIdx = i;
				}
			}
		}
		// Example: non-empty cells at 0 and 3 give 4. Gaps in between are still counted.
		return lastColIdx + 1;
	}

	/**
	 * Identify the column count up to the last cell having a non-empty string in it,
	 * stopping once numEmptyAllowed consecutive empty cells are encountered.
	 * @param row to check for last column cell index.
	 * @param numEmptyAllowed number of consecutive empty cells that ends the scan.
	 * @return - the index of the last non-empty cell plus one, or 0 when no
	 * non-empty string exists or the supplied row is null.
	 */
	public static int getLastColumnIndex(Row row, int numEmptyAllowed){
		int lastColIdx = -1;
		int blankCount = 0;
		if((row != null) && (!rowIsEmpty(row))){
			for(int i =0; i < row.getLastCellNum(); i++){
				Cell cell = row.getCell(i);
				String cellValue = stringValue(cell);
				if(!cellValue.isEmpty()){
					blankCount = 0;
					lastColIdx = i;
				}
				else{
					blankCount++;
					// The scan stops at the first run of numEmptyAllowed empty cells. Example:
					// with 2 allowed, cells "a","", "", "b" give 1. A value of 0 or less stops at
					// the first empty cell.
					if(blankCount >= numEmptyAllowed){
						break;
					}
				}
			}
		}
		return lastColIdx + 1;
	}

	/**
	 * Method to obtain the maximum number of columns containing data over all
	 * non-empty rows of the sheet.
	 * <p>This method is not suitable for general use because it assumes that 
	 * well-defined table spaces exist in the sheet.  When this is not the case,
	 * the max column range will be over-estimated.
	 * @param sheet Excel sheet
	 * @return - the maximum length of columns with data.
	 */
	public static int getMaxColumnCount(Sheet sheet) {
		Row row = null;
		// An empty sheet has no rows to iterate, so the result stays -1 rather than 0. A null
		// sheet gives 0 rows and also returns -1.
		int maxCol = -1;
		/**
		 * Iterate through rows of the sheet, looking for the last non-empty value in 
		 * each row to obtain the maximum number of columns and then
		 * return the value
		 */
		for (int i = 0; i < getLastRowNum(sheet); i++) 
		{
			row  = sheet.getRow(i);
			int lastCol = getLastColumnIndex(row);
			if(lastCol > maxCol){
				maxCol = lastCol;
			}
		}
		return maxCol;
	}

	/**
	 * Obtain the maximum number of columns containing data over the rows
	 * found by getLastRowNum(sheet, numBlanksAllowed).
	 * @param sheet Excel sheet
	 * @param numBlanksAllowed - the total number of allowed consecutive blank 
	 * rows encountered when traversing the sheet.
	 * @return - the maximum length of columns with data.
	 */
	public static int getMaxColumnCount(Sheet sheet, int numBlanksAllowed) {
		Row row = null;
		int maxCol = -1;
		/**
		 * Iterate through rows of the sheet, looking for the last non-empty value in 
		 * each row to obtain the maximum number of columns and then
		 * return the value
		 */
		for (int i = 0; i < getLastRowNum(sheet, numBlanksAllowed); i++) {
			row  = sheet.getRow(i);
			int lastCol = getLastColumnIndex(row);
			if(lastCol > maxCol){
				maxCol = lastCol;
			}
		}
		return maxCol;
	}

	public static int getLastRowNum(Sheet sheet){
		Row row = null;
		int maxRow = -1;
		/**
		 * Iterate through rows of the sheet, looking for the last non-empty row
		 * and then return the row count up to it
		 */
		if(sheet != null){
			// POI's getLastRowNum is the last index, so +1 includes it. Empty rows inside the
			// range are passed over, not counted as an end.
			for (int i = 0; i < sheet.getLastRowNum()+1; i++) {
				row  = sheet.getRow(i);
				if(rowIsEmpty(row)){

				}
				else{
					maxRow = i;
				}
			}
		}

		return maxRow + 1;
	}

	public static int getLastRowNum(Sheet sheet, int numEmptyAllowed){
		Row row = null;
		int maxRow = -1;
		int blankCount = 0;
		/**
		 * Iterate through rows of the sheet until numEmptyAllowed consecutive
		 * empty rows are found and then return the row count up to the last
		 * non-empty row
		 */
		if(sheet != null){
			for (int i = 0; i < sheet.getLastRowNum()+1; i++) {
				row  = sheet.getRow(i);
				// maxRow follows every visited row, including empty ones. The trailing empty run
				// is subtracted after the loop.
				maxRow = i;
				if(rowIsEmpty(row)){
					blankCount++;
					if(blankCount >= numEmptyAllowed){
						break;
					}
				}
				else{
					blankCount = 0;
				}
			}
		}

		if(blankCount > 0){
			// Example: rows 0-1 with data, rows 2-3 empty, and 2 allowed. The loop breaks at
			// maxRow 3 with blankCount 2, so the count is 3 - 2 + 1 = 2.
			maxRow = maxRow - blankCount;
		}

		return maxRow + 1;
	}

}
