/*
 * Hands a file or an existing stream to an InputStreamProcessor. The file overloads open the
 * stream, run the processor, then close the stream, and rethrow any I/O failure as
 * InputStreamProcessorException.
 */
package com.renlavex.sapioutils.shared.io.istreamprocessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LaunchInputStreamProcessor {

	public static void process(File file, InputStreamProcessor processor) throws InputStreamProcessorException {
		try {
			// Starts as null so that, if opening fails, the finally block skips close.
			InputStream inStream = null;
			try {
				inStream = openFileInputStream(file);
				process(inStream, processor);
			} finally {
				// Runs even when the processor throws, so the file handle is released either way.
				closeInputStream(inStream);
			}
		} catch (FileNotFoundException e) {
			throw new InputStreamProcessorException(e);
		} catch (IOException e) {
			throw new InputStreamProcessorException(e);
		}
	}
	
	private static void closeInputStream(InputStream inStream) throws IOException {
		if (inStream != null) {
			inStream.close();
		}
	}
	
	private static InputStream openFileInputStream(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}
	
	public static void process(String fileName, InputStreamProcessor processor) throws InputStreamProcessorException {
		LaunchInputStreamProcessor.process(new File(fileName), processor);
	}
	
	/**
	 * Does not close the stream, so the caller keeps ownership of it.
	 */
	public static void process(InputStream inStream, InputStreamProcessor processor) throws InputStreamProcessorException {
		processor.process(inStream);
	}
	
}
