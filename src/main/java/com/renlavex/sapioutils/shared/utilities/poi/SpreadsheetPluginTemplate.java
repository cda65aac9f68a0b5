package com.renlavex.sapioutils.shared.utilities.poi;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapio.commons.utils.StreamingUtil;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Base plugin with helpers for spreadsheet import: header-to-column mapping, workbook loading and
 * sheet lookup.
 */
public class SpreadsheetPluginTemplate extends DefaultGenericPlugin{
	
	
	
	/**
	 * 
	 * @param row --> the row in the excel sheet that contains record information.
	 * @param fieldAndColumn --> a Hashmap which results from calling getMapFieldsToColumnIndex(...) or getMapFieldsToColumnIndex_oneHeaderOnly(...)
	 * @return HashMap containing field name -> value mapping, or null if any value is empty.
	 */
	protected HashMap<String,String> getExcelRecord(Row row, HashMap<String,Integer> fieldAndColumn){
		HashMap<String,String> fieldAndValue = new HashMap<>();
		String value = null;
		
		//fill fieldAndValue with the string value of each field's column
		for(String field:fieldAndColumn.keySet()){
			Cell cell = row.getCell(fieldAndColumn.get(field).intValue());
			value = PoiHelper.stringValue(cell);
			fieldAndValue.put(field, value);			
		}
		
		for(String field:fieldAndValue.keySet()){
			// If any mapped field is empty, the whole row is rejected and null is returned.
			if(fieldAndValue.get(field)==null || fieldAndValue.get(field).length()<1 || fieldAndValue.get(field).equals("")){
				return null;
			}
		}		
		return fieldAndValue;
		
		
		
	}
	/**
	 * 
	 * @param index --> the index for a row and column in an excel spreadsheet.
	 * @return An excel index
	 * <p>
	 * Converts the index value to and excel coordinate, e.g. index 0 == A01
	 */
	public static String indexToRowCol(int index){
		// Positions are laid out 12 per letter row. Example: index 13 gives col 2, row 1 ('B'),
		// which is "B02". Indexes of 312 or more go past 'Z'.
		int col = index%12 + 1;
		int row = (index)/12;
		row += 65;
		char cRow = (char)row;
		String fullRowCol = "";
		
		if(col<10) fullRowCol += cRow + "0" + col;
		else fullRowCol += cRow + Integer.toString(col);
		
		return fullRowCol;
	}
	/**
	 * 
	 * @param row --> HEADER_COL
	 * @param col --> HEADER_ROW
	 * @return index value for the row letter and column number. For example
	 * String HEADER_COL = "A";
	 * int HEADER_ROW = 1; 
	 * would return (A,1) = 0;
	 */
	public static int rowColtoIndex(String row, int col){
		//get the character value
		char charRow = row.charAt(0);
		//subtract A
		int charIntRow = charRow-65;
		//so (ROW) * 12 + (COL - 1)
		//example: A,1 = 0 * 12 + (0) ==> 0
		return charIntRow *12 + (col-1);
		
	}
	
	/**
	 * 
	 * @param row --> HEADER_COL
	 * @param col --> HEADER_ROW
	 * @return Excel location of a spreadsheet
	 * <p>
	 * Example:
	 * String HEADER_COL = "A";
	 * int HEADER_ROW = 1; 
	 * would return A1;
	 */
	public static String rowColtoString(String row, int col){
		String newRowCol = new String("");
		
		newRowCol += row+col;
		return newRowCol;
	}
			
	
	
	

	
	/**
	 * Prompts chooser and returns the loaded workbook.
	 * @return - the workbook, or null if the user canceled
	 * @throws Exception if the file cannot be read or is not a workbook
	 */
	protected Workbook promptAndLoadWorkBook() throws Exception {
		Workbook workBook = null;
		String file = this.clientCallback.showFileDialog("Select import file", null);
		if(file == null) {
			logInfo("Plugin failed: User canceled loading.");
			return null;
		} 

		clientCallback.displayInfo("Processing: " + file);

		//read the selected file's bytes through the streaming api
		byte fileBytes[] = StreamingUtil.readBytesFromUser(file, this.getExemplarContext());
		// try-with-resources closes the byte stream whether or not parsing succeeds. Any failure
		// is rethrown with a fixed message, and the cause is not attached.
		try (ByteArrayInputStream bais = new ByteArrayInputStream(fileBytes)) {
			workBook = WorkbookFactory.create(bais); 
		} catch (Exception e1) {
			throw new Exception("Network access error or File is not in the required format.");
		}
		return workBook;
	}
	/**
	 * 
	 * @param exemplarFieldtoExcelFields A hashmap of the exemplar field name, and how it's referenced in Excel. For example, one entry in the hashmap could be <TISSUEORIGIN,"Tissue Origin 2"> if it's excel version
	 *  wasn't named Tissue Origin.
	 * @param sheet The sheet to read the fields from
	 * @param row The 1-based number of the second header row; the first header row is the row above it
	 * @return A hashmap of field name to column index in the sheet, for example <TISSUEORIGIN, 4> meaning that TissueOrigin is in column E in the sheet
	 * 
	 * This is the "TWO HEADER ROW" type "approach. Suppose we have a table where the headers are split across two rows. For example, we have the headers 
	 * DOD Indiv Animal#           0 
	 * Disease Stage Code          1
	 * and we want to abstract each header name (X) to a tuple of the form 
	 * <X,number of times we've encountered X> ---> thus, we want to end up with a HashMap of the form
	 * <
	 * <"DOD Indiv Animal#", 0> --> int
	 * <"Disease Stage Code",0>--> int
	 * >
	 * A trailing number in the field name selects which occurrence of a repeated header is used.
	 *  
	 */
	protected HashMap<String, Integer> getMapFieldsToColumnIndex(HashMap<String, String> exemplarFieldtoExcelFields, 
	    Sheet sheet, int row) throws Exception {
		HashMap<String,Integer> exemplarFieldToColumnIndex = new HashMap<>();
		HashMap<String, ArrayList<Integer>> excelFieldtoIndex = new HashMap<>();
		
		// row is 1-based, so row-2 and row-1 are the 0-based indexes of the top and bottom header
		// rows. A missing header row causes a NullPointerException on getCell.
		Row topHeader = sheet.getRow(row-2);
		Row botHeader = sheet.getRow(row-1);
		
		
		for (int i = 0; i < 20; i++) { // only the first 20 columns are scanned
			Cell topCell = topHeader.getCell(i);
			Cell botCell = botHeader.getCell(i);
			String headerTop;
			
			//define headerTop
				
			if(topCell != null){
				headerTop = PoiHelper.stringValue(topCell);			
			}
			else{
				headerTop = new String("");
			}
			
			String headerBot;

			//define headerBot
			if(botCell != null){
				headerBot = PoiHelper.stringValue(botCell);			
			}
			else{
				headerBot = new String("");
			}
			
			
			// Blank parts are trimmed away. Example: "Disease" over "Stage" gives "Disease Stage",
			// and a lone "Code" stays "Code".
			String totalHeader = (headerTop.trim() + " " + headerBot.trim()).trim();
			//if we've seen this header before, update the array list, else create a new array list
			if(excelFieldtoIndex.get(totalHeader) != null){
				excelFieldtoIndex.get(totalHeader).add(i);
			}
			else{
				ArrayList<Integer> columnList = new ArrayList<Integer>();
				columnList.add(i);

				excelFieldtoIndex.put(totalHeader,columnList);
			}
		}
		
		// The trailing number is taken from the field key, not from the Excel name. Lookup uses
		// the Excel name exactly, with case intact.
		Pattern regex = Pattern.compile("([\\S]*) *([0-9]*)");
		
		
		//now for each entry in the supplied exemplarFieldtoExcelFields
		for (String fieldName : exemplarFieldtoExcelFields.keySet()){
			String excelName = exemplarFieldtoExcelFields.get(fieldName);
			Matcher m = regex.matcher(fieldName);
			if(m.matches()){
				String name = excelName;
				Integer x = null;
				if (m.group(2) != null && !m.group(2).isEmpty()) {
					x = Integer.parseInt(m.group(2));
				}
				if(!excelFieldtoIndex.containsKey(name)){
					throw new Exception("Header not found. The sheet layout may have been significantly changed or damaged.");
				}
				//get the column which contains the name
				ArrayList<Integer> columnList = excelFieldtoIndex.get(name);
				if(x == null){
					exemplarFieldToColumnIndex.put(fieldName, columnList.get(0));
				}
				else{
					// x selects the x-th occurrence of the header, 0-based. An x larger than the
					// number of repeats throws IndexOutOfBoundsException.
					exemplarFieldToColumnIndex.put(fieldName, columnList.get(x));
				}
			}
			else{
				throw new Exception();
			}
			
		}
		return exemplarFieldToColumnIndex;
    
	}
	/**
	 * 
	 * @param exemplarFieldtoExcelFields A hashmap of the exemplar field name, and how it's referenced in Excel. For example, one entry in the hashmap could be <TISSUEORIGIN,"Tissue Origin 2"> if it's excel version
	 *  wasn't named Tissue Origin.
	 * @param sheet The sheet to read the fields from
	 * @param row The 1-based number of the header row
	 * @return A hashmap of field name to column index in the sheet, for example <TISSUEORIGIN, 4> meaning that TissueOrigin is in column E in the sheet
	 * 
	 * This is the "ONE HEADER ROW" type approach. Suppose we have a table where the headers are in one row. For example, we have the headers 
	 * DOD Indiv Animal#           0 
	 * PTI Office Code             1
	 * and we want to abstract each header name (X) to a tuple of the form 
	 * <X,number of times we've encountered X> ---> thus, we want to end up with a HashMap of the form
	 * <
	 * <"DOD Indiv Animal#", 0> --> int
	 * <"PTI Office Code",0>--> int
	 * >
	 * A trailing number in the field name selects which occurrence of a repeated header is used.
	 */
	protected HashMap<String, Integer> getMapFieldsToColumnIndex_oneHeaderOnly(HashMap<String, String> exemplarFieldtoExcelFields, 
	    Sheet sheet,int row) throws Exception {
		HashMap<String,Integer> exemplarFieldToColumnIndex = new HashMap<>();
		HashMap<String, ArrayList<Integer>> excelFieldtoIndex = new HashMap<>();
		
		// row is the 1-based header row number.
		Row botHeader = sheet.getRow(row-1);
		
		
		for (int i = 0; i < 20; i++) { // only the first 20 columns are scanned
			Cell botCell = botHeader.getCell(i);
			String headerBot;

			//define headerBot
			if(botCell != null){
				headerBot = PoiHelper.stringValue(botCell);			
			}
			else{
				headerBot = new String("");
			}
			
			
			String totalHeader = (headerBot.trim()).trim();
			//if we've seen this header before, update the array list, else create a new array list
			if(excelFieldtoIndex.get(totalHeader) != null){
				excelFieldtoIndex.get(totalHeader).add(i);
			}
			else{
				ArrayList<Integer> columnList = new ArrayList<Integer>();
				columnList.add(i);

				excelFieldtoIndex.put(totalHeader,columnList);
			}
		}
		
		Pattern regex = Pattern.compile("([\\S]*) *([0-9]*)");
		
		
		//now for each entry in the supplied exemplarFieldtoExcelFields
		for (String fieldName : exemplarFieldtoExcelFields.keySet()){
			String excelName = exemplarFieldtoExcelFields.get(fieldName);
			Matcher m = regex.matcher(fieldName);
			if(m.matches()){
				String name = excelName;
				Integer x = null;
				if (m.group(2) != null && !m.group(2).isEmpty()) {
					x = Integer.parseInt(m.group(2));
				}
				if(!excelFieldtoIndex.containsKey(name)){
					throw new Exception("Header not found. The sheet layout may have been significantly changed or damaged.");
				}
				//get the column which contains the name
				ArrayList<Integer> columnList = excelFieldtoIndex.get(name);
				if(x == null){
					exemplarFieldToColumnIndex.put(fieldName, columnList.get(0));
				}
				else{
					exemplarFieldToColumnIndex.put(fieldName, columnList.get(x));
				}
			}
			else{
				throw new Exception();
			}
			
		}
		return exemplarFieldToColumnIndex;
    
	}
	/**
	 * Returns false by default.
	 * @throws Exception 
	 */
	protected boolean shouldRun(String tagkey) throws Exception {
		return false;
	}
	/**
	 * Returns null if there is no attachment by the given name.
	 * @param attachmentName
	 * @return
	 */
	protected DataRecord getExistingAttachment(String attachmentName) {
		try {
			DataRecord[] attachments = this.dataRecord.getChildrenOfType("Attachment", this.user);

			for(DataRecord rec: attachments) {
				String attachmentId = (String)rec.getFields(this.user).get("AttachmentId");
				// Matching uses a substring, so the first attachment whose id contains the name is
				// returned. Any exception, including a null id, also yields null.
				if (attachmentId.contains(attachmentName))
					return rec;
			}
			// if no attachment by the given name
			return null; 
		}
		catch (Exception re) {
			//none exists
			return null;
		}
	}
	
	protected Workbook loadWorkbook(String resourcePath) throws Exception{
		InputStream s = ResourceLoader.getResourceStream(this.getClass(), resourcePath);
		try {
			return PoiHelper.openWorkbook(s);
		} catch (Exception e) {
			// The stream is closed only when opening fails. On success, openWorkbook has already
			// closed it.
			s.close();
			throw e;
		}
	}
	
	protected Workbook loadWorkbook(byte[] resourceFile) throws Exception{
		InputStream stream = new ByteArrayInputStream(resourceFile);
		try{
			return PoiHelper.openWorkbook(stream);
		} catch (Exception e) {
			stream.close();
			throw e;
		}
	}

	
	protected Sheet getWorksheet(Workbook workbook, String name) {
		String excelSheetName = null;
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
				// Spaces are removed from both names before a case-insensitive comparison.
				// Example: "Sample Data" matches "sampledata".
				excelSheetName = workbook.getSheetAt(i).getSheetName().replaceAll(" ","");
				if (excelSheetName.equalsIgnoreCase(name.replaceAll(" ","")))
					return workbook.getSheetAt(i);
			
		}
		return null;
	}
	
	protected Integer getWorksheetIndex(Workbook workbook, String name) {
		String excelSheetName = null;
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
				excelSheetName = workbook.getSheetAt(i).getSheetName().replaceAll(" ","");
				// A null name compares against null, which never matches, so the result is null
				// rather than an exception.
				if (excelSheetName.equalsIgnoreCase(name == null ? null : name.replaceAll(" ","")))
					return i;
			
		}
		return null;
	}
	
	
	protected class ExcelSheetPosition {
		protected int row;
	    protected int column;
	    
	    public ExcelSheetPosition(String column, int rowNumber) {	    
	    	this.column = CellReference.convertColStringToIndex(column);
	    	// Stored 0-based. Example: ("C", 5) is stored as row 4, column 2.
	    	this.row = (rowNumber -1);	    	
	    }  
	    
	    public int getRow() {
	    	return this.row;
	    }
	    
	    public int getColumn() {
	    	return this.column;
	    }
	}
	
	/**
	 * @param sheet excel sheet to work on
	 * @param targetCellPos location in that sheet to put todays date
	 * @return boolean indicating success of operation
	 */
	protected boolean putTodaysDateInExcel(Sheet sheet, ExcelSheetPosition targetCellPos) {
		Row sheetRow = sheet.getRow(targetCellPos.getRow());
		// The target row and cell must already exist, or a NullPointerException results. The true
		// return value does not signal any other outcome.
		Cell targetCell = sheetRow.getCell(targetCellPos.getColumn());
		Calendar cal = Calendar.getInstance();
		targetCell.setCellValue(cal.getTime());
		return true;
	}
	
	/**
	 * Retrieve corresponding position string from dataRecord
	 * 
	 * @param dataRecordFields
	 * @return String if both valid or null if not
	 */
	public static String getPosition(Map<String, Object> dataRecordFields) {
		if (dataRecordFields == null || !dataRecordFields.containsKey("RowPosition") 
				|| dataRecordFields.get("RowPosition") == null
				|| !dataRecordFields.containsKey("ColPosition") 
				|| dataRecordFields.get("ColPosition") == null) {
			return null;
		}
		else {
			// The result is row then column concatenated. Example: "A" and 1 give "A1".
			// RowPosition must be a String, or the cast fails.
			return new String((String) dataRecordFields.get("RowPosition") + dataRecordFields.get("ColPosition"));
		}
		
		
	}

}
