package com.renlavex.sapioutils.shared.io.logging;

import java.io.IOException;

/**
 * Every append flushes right away, so entries already written survive a crash that stops close
 * from running.
 */
public interface FileLogWriter extends FileLogger {
	
	/**
	 * Append an info message to the log and attempt to flush the file
	 */
	public void logInfo(String str) throws IOException;
	
	/**
	 * Append an error message to the log and attempt to flush the file
	 */
	public void logError(String str) throws IOException;

	/**
	 * Append the stack trace of throwable to log and attempt to flush the file
	 */
	public void logError(Throwable throwable) throws IOException;
}
