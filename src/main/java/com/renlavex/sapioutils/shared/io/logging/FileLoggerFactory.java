/*
 * Static factory for file log writers, where each String overload wraps the path in a File. Debug
 * writers wrap a plain file writer and receive the debug flag.
 */
package com.renlavex.sapioutils.shared.io.logging;

import java.io.File;
import java.io.IOException;

public class FileLoggerFactory {

	public static FileLogWriter getInstance(File file, boolean append) throws IOException {
		return new FileLogWriterImpl(file, append);
	}

	public static FileLogWriter getInstance(String file, boolean append) throws IOException {
		return getInstance(new File(file), append);
	}

	public static DebugFileLogWriter getDebugInstance(File file, boolean append, boolean debugFlag) throws IOException {
		// Builds the plain writer first, then hands it and debugFlag to the debug wrapper.
		return new DebugFileLogWriterImpl(new FileLogWriterImpl(file, append), debugFlag);
	}

	public static DebugFileLogWriter getDebugInstance(String file, boolean append, boolean debugFlag) throws IOException {
		return getDebugInstance(new File(file), append, debugFlag);
	}

	
}
