/*
 * Builds a plate map spreadsheet: it loads the 384-well template for size 384 and the 96-well
 * template otherwise, writes each sample id into the well named by its RowPosition and
 * ColPosition, puts the plate name (and, in one overload, the run id) in the header row, then
 * serialises the workbook, hands the bytes to the client callback and returns them. The workbook
 * and sheet fields carry state from createExcelPlateMap into writeCell, so writeCell works only
 * after a create call has loaded them.
 */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.poi.PoiException;
import com.renlavex.sapioutils.shared.utilities.poi.PoiHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Fills an Excel plate map template with sample ids and returns the resulting workbook.
 */
public class PlateMapExcelSheetFactory extends ManagerBase 
{
    
    DataRecordUtilManager drum = null;
    boolean pluginResult = true;
    /**
     * Reassigned by each createExcelPlateMap call; writeCell reads sheet from here instead of
     * taking it as a parameter.
     */
    private Workbook workbook = null;
    private Sheet sheet = null;
    
    public PlateMapExcelSheetFactory(ManagerContext managerContext)
    {
        setManagerContext(managerContext);
    }

    public byte[] createExcelPlateMap(String plateName, String runID, int plateSize, List<Map<String, Object>> samplesFields) throws PoiException, IOException, ServerException
    {        
        
        if(plateSize ==384)
        {
            workbook = loadWorkbook("com/renlavex/resources/PlateMapV2_384.xlsx");
        }
        else{
            // default to 96
            workbook = loadWorkbook("com/renlavex/resources/PlateMapV4.xlsx");
        }
        if (workbook == null)
        {
            throw new PoiException("Failed to load platemap workbook.");
        }
        sheet = getWorksheet(workbook, "PlateMap");
        // Write information about the samples
        for (Map<String, Object> sampleFields : samplesFields)
        {
            // Samples without an id are skipped silently, while a sample whose position is missing
            // or shorter than two characters reaches writeCell and triggers displayError instead.
            String sampleId = (String) sampleFields.get("SampleId");
            if(sampleId==null || sampleId.isEmpty())
            {
                continue;
            }
            
            boolean result = writeCell(PlateMapExcelSheetFactory.getPosition(sampleFields), sampleId);
            if (!result)
            {
                displayError("Failed to write cell");
            }
                
        }
        if (plateName == null || plateName.isEmpty())
        {
            // This default name is used for both plate sizes and also feeds the saved file name.
            plateName = "96-Well Plate";
        }
        // Row 0 is the template's first row; cell indexes 3 and 7 are columns D and H, created
        // when the template leaves them blank.
        Row row0 = sheet.getRow(0);
        Cell plateCell = row0.getCell(3);
        Cell runIdCell = row0.getCell(7);
        if(plateCell==null)
        {
            plateCell=row0.createCell(3);
        }
        if(runIdCell==null)
        {
            runIdCell = row0.createCell(7);
        }
        plateCell.setCellValue(plateName);
        runIdCell.setCellValue(runID);

        
        // The file name comes from the possibly defaulted plate name, for example "96-Well Plate
        // PlateMap.xlsx".
        return save(workbook, plateName+" PlateMap.xlsx");
    }
    
    /**
     * Same as the overload above, except the run id cell in column H is only created when absent
     * and never given a value.
     */
    public byte[] createExcelPlateMap(String plateName, int plateSize, List<Map<String, Object>> samplesFields) throws PoiException, IOException, ServerException
    {        
        
        if(plateSize ==384)
        {
            workbook = loadWorkbook("com/renlavex/resources/PlateMapV2_384.xlsx");
        }
        else{
            // default to 96
            workbook = loadWorkbook("com/renlavex/resources/PlateMapV4.xlsx");
        }
        if (workbook == null)
        {
            throw new PoiException("Failed to load platemap workbook.");
        }
        sheet = getWorksheet(workbook, "PlateMap");
        // Write information about the samples
        for (Map<String, Object> sampleFields : samplesFields)
        {
            String sampleId = (String) sampleFields.get("SampleId");
            if(sampleId==null || sampleId.isEmpty())
            {
                continue;
            }
            
            boolean result = writeCell(PlateMapExcelSheetFactory.getPosition(sampleFields), sampleId);
            if (!result)
            {
                displayError("Failed to write cell");
            }
                
        }
        if (plateName == null || plateName.isEmpty())
        {
            plateName = "96-Well Plate";
        }
        Row row0 = sheet.getRow(0);
        Cell plateCell = row0.getCell(3);
        Cell runIdCell = row0.getCell(7);
        if(plateCell==null)
        {
            plateCell=row0.createCell(3);
        }
        if(runIdCell==null)
        {
            runIdCell = row0.createCell(7);
        }
        plateCell.setCellValue(plateName);

        
        return save(workbook, plateName+" PlateMap.xlsx");
    }
    
    private boolean writeCell(Row row, Integer col, String value)
    {
        // Column numbers from the position are 1-based. The +1 skips columns A and B (the row
        // labels are in column B), so position 1 lands in column C.
        Cell cell = row.getCell(col+1);
        if(cell==null)
        {
            cell = row.createCell(col+1);
        }
        cell.setCellValue(value);
        // Always reports success; only the string overload can return false.
        return true;
    }

    private boolean writeCell(String rowCol, String value)
    {
        if(rowCol==null ||rowCol.length() < 2)
        {
            return false;
        }
        // Only the first character picks the row, counted from 'A', and the rest must parse as an
        // integer or Integer.parseInt throws NumberFormatException. For example "B7" gives row
        // index 1+3=4 (Excel row 5) and column index 7+1=8 (column I).
        char charRow = rowCol.charAt(0);
        int charIntRow = (charRow - 'A');
        Integer colNum = (Integer.parseInt(rowCol.substring(1)));

        // the rows inside excel template start at 4 on the outside, in java they start at 3.
        Row row = sheet.getRow(charIntRow+3);
        if(row==null)
        {
            row = sheet.createRow(charIntRow+3);
        }
        return writeCell(row, colNum, value);
    }

    protected Workbook loadWorkbook(String resourcePath) throws PoiException, IOException
    {
        // On a PoiException the stream is closed and null is returned, which createExcelPlateMap
        // turns into its own PoiException.
        InputStream stream = ResourceLoader.getResourceStream(getClass(), resourcePath);
        try
        {
            return PoiHelper.openWorkbook(stream);
        }
        catch (PoiException e)
        {
            stream.close();
            e.printStackTrace();
        }
        return null;
    }
    
    private byte[] save(Workbook workbook, String fileName) throws ServerException, PoiException
    {
    	try
    	{	
    		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    		
			try
			{
				workbook.write(byteArrayOutputStream);
			}
			finally
			{
				byteArrayOutputStream.close();
			}
			
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
			// everything written before the finally block.
			byte[] bytes = byteArrayOutputStream.toByteArray();
			// The bytes go to the client under fileName and are also returned to the caller; an
			// IOException from writing surfaces as a PoiException.
			clientCallback.writeBytes(bytes, fileName);
			
			byteArrayOutputStream.close();
			return bytes;
    	}
    	catch (IOException e)
    	{
    		throw new PoiException(e.getMessage(), e);
    	}
    	
    }
    
    public static String getPosition(Map<String, Object> dataRecordFields)
    {
        // Both keys must be present and non-null; RowPosition must be a String for the cast, while
        // ColPosition is appended by string conversion, so row "B" and an Integer 7 give "B7".
        if(dataRecordFields.containsKey("RowPosition")& dataRecordFields.get("RowPosition") != null && dataRecordFields.containsKey("ColPosition") && dataRecordFields.get("ColPosition") != null)
        {
            return new String((String)dataRecordFields.get("RowPosition") + dataRecordFields.get("ColPosition"));
        }
        return null;
    }
    
    protected Sheet getWorksheet(Workbook workbook, String name)
    {
        String excelSheetName = null;
        // Sheet names match ignoring spaces and case, so "Plate Map" matches "platemap"; null is
        // returned when no sheet matches.
        for (int i = 0; i < workbook.getNumberOfSheets(); i++)
        {
            excelSheetName = workbook.getSheetAt(i).getSheetName().replaceAll(" ", "");
            if (excelSheetName.equalsIgnoreCase(name.replaceAll(" ", "")))
            {
                return workbook.getSheetAt(i);
            }
        }
        return null;
    }
    
}
