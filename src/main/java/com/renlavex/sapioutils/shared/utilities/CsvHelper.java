/*
 * Converts lists of rows to CSV text with Super CSV, writing to a Writer, a file or a byte array,
 * and parses CSV from a Reader back into string arrays. Every write path runs through
 * writeSuperCsv. The byte forms first write into a StringWriter and then encode the text. A null
 * preference means the standard Super CSV preference, and a null charset means ISO-8859-1.
 */
package com.renlavex.sapioutils.shared.utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListReader;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class CsvHelper {
	
	private static void writeSuperCsv(final Writer writer,  final List<?> data, final CsvPreference csvPreference) throws IOException{
		final var finalCsvPreference = csvPreference == null ? CsvPreference.STANDARD_PREFERENCE : csvPreference;
		CsvListWriter csvWriter = null;
		
		try {
			csvWriter = new CsvListWriter(writer, finalCsvPreference);
			
			// Null rows are skipped. A List is written as is, any other Collection is first turned
			// into an array, and an Object[] is written directly. Any other row type throws
			// UnsupportedOperationException.
			for(Object row : data) {
				if(row == null) 
					continue;
				
				// List is tested before Collection so that lists keep their own write path rather
				// than being copied to an array.
				if(row instanceof List) {
					((ICsvListWriter) csvWriter).write((List<?>)row);
				}else if(row instanceof Collection) {
					((ICsvListWriter) csvWriter).write(((Collection<?>) row).toArray());
				}else if(row instanceof Object[]) {
					((ICsvListWriter) csvWriter).write((Object[])row);
				}else {
					throw new UnsupportedOperationException("Row: " + row + " with class: " + row.getClass() + " is not supported");
				}
			}
			
			((ICsvListWriter) csvWriter).flush();
		}finally {
			if(csvWriter != null)
				((ICsvListWriter) csvWriter).close();
		}			
	}
	
	private static byte[] writeCsvToBytes(final List<?> data, final CsvPreference csvPreference, final Charset encodingFormat) throws IOException  {
		final var finalEncodingFormat = encodingFormat == null ? StandardCharsets.ISO_8859_1 : encodingFormat;
		StringWriter stringWriter = null;

		try {
        	stringWriter = new StringWriter();
			writeSuperCsv(stringWriter, data, csvPreference);						
			// String.getBytes replaces characters the charset cannot encode with the charset's
			// replacement bytes, so with the ISO-8859-1 default, text beyond Latin-1 does not
			// survive.
			return stringWriter.toString().getBytes(finalEncodingFormat);
		}finally {
			if(stringWriter != null)
				stringWriter.close();
		}
	}
	
	public static void writeCSV(String fileName, List<String[]> data) throws IOException {
		FileWriter fileWriter = null;
		
		try {
			// FileWriter encodes with the platform default charset, unlike the byte-array forms,
			// and overwrites an existing file.
			fileWriter = new FileWriter(new File(fileName));
			
			writeSuperCsv(fileWriter, data, null);
		}finally {
			if(fileWriter != null)
				fileWriter.close();
		}		
	}
	
	public static byte[] writeCSV(List<? extends Collection<String>> data, Charset encodingFormat) throws IOException {
		return writeCsvToBytes(data, null, encodingFormat);			
	}
	
	public static byte[] writeCSV(List<String[]> data) throws IOException {
		return writeCsvToBytes(data, null, null);			
	}
		
	public static void writeListArrayToCSV(Writer w, List<String[]> data, CsvPreference csvPreference) throws IOException {
		writeSuperCsv(w, data, csvPreference);										
	}
	
	public static void writeListCollectionToCSV(Writer w, List<? extends Collection<String>> data, CsvPreference csvPreference) throws IOException {
		writeSuperCsv(w, data, csvPreference);					
	}
		
	public static byte[] writeListArrayToCSVBytes(final List<String[]> data, final CsvPreference csvPreference, final Charset encoding) throws IOException {
		return writeCsvToBytes(data, csvPreference, encoding);	
	}
	
	public static byte[] writeListCollectionToCSVBytes(List<? extends Collection<String>> data, CsvPreference csvPreference, Charset encoding) throws IOException {
		return writeCsvToBytes(data, csvPreference, encoding);
	}
	
	/**
	 * Returns a list of string arrays read as CSV from the given reader.
	 */
	public static List<String[]> readCSV(Reader reader) throws IOException {		
		List<String[]> outputFile = new ArrayList<>();
		CsvListReader csvReader = null;
		
		try {
			csvReader = new CsvListReader(reader, CsvPreference.STANDARD_PREFERENCE);			
			List<String> valueList = null;
			String[] valueArray; 
			
			// read returns null at the end of input, so an empty reader yields an empty list. Each
			// row is copied into an array of its own length, so rows may differ in width.
			while((valueList = ((ICsvListReader) csvReader).read()) != null) {
				valueArray =  new String[valueList.size()];
				
				for(int index=0; index < valueList.size(); index++) {
					valueArray[index] = valueList.get(index);
				}
				
				outputFile.add(valueArray);
			}
		}finally {
			if(csvReader != null) {
				((ICsvListReader) csvReader).close();
			}
		}
		
		return outputFile ;	
	}
	
	/**
	 * Returns a list of string arrays read as CSV from the given reader, using the given preference.
	 */
	public static List<String[]> readCSV(Reader reader, CsvPreference pref) throws IOException {		
		List<String[]> outputFile = new ArrayList<>();
		CsvListReader csvReader = null;
		
		try {
			csvReader = new CsvListReader(reader, pref);			
			List<String> valueList = null;
			String[] valueArray; 
			
			// Same loop as the one-argument readCSV, but the reader uses the caller's preference
			// as given.
			while((valueList = ((ICsvListReader) csvReader).read()) != null) {
				valueArray =  new String[valueList.size()];
				
				for(int index=0; index < valueList.size(); index++) {
					valueArray[index] = valueList.get(index);
				}
				
				outputFile.add(valueArray);
			}
		}finally {
			if(csvReader != null) {
				((ICsvListReader) csvReader).close();
			}
		}
		
		return outputFile ;	
	}
}
