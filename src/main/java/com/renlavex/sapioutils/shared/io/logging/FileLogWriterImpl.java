/*
 * Writes timestamped, labelled log entries to a file. Each logging method builds a header from the
 * current time and the entry type, appends the message and the platform line separator, then
 * flushes so the entry reaches the file at once. The writer is opened in the constructor and stays
 * open until close.
 */
package com.renlavex.sapioutils.shared.io.logging;

import com.renlavex.util.ThrowableHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

class FileLogWriterImpl implements FileLogWriter {

	private FileWriter writer;

	private String eol;

	/**
	 * kk gives hours 1 to 24, so the midnight hour prints as 24 rather than 00.
	 */
	private SimpleDateFormat logFormat = new SimpleDateFormat("[MM-dd-yyyy kk:mm:ss]");

	public FileLogWriterImpl(String logFilepath, boolean append) throws IOException {
		this(new File(logFilepath), append);
	}
	
	public FileLogWriterImpl(File logFile, boolean append) throws IOException {
		// With append false an existing file is truncated; a missing file is created, and an
		// IOException is thrown if it cannot be opened.
		this.writer = new FileWriter(logFile, append);
		this.eol = getLineTerminator();
	}

	private String getLineTerminator() {
		return System.getProperty("line.separator");
	}

	@Override
	public void logInfo(String info) throws IOException {

		this.writer.append(getLogHeader(FileLogger.LogMessageType.INFO) + info + eol);

		flush();

	}

	@Override
	public void logError(String error) throws IOException {

		this.writer.append(getLogHeader(FileLogger.LogMessageType.ERROR) + error + eol);

		flush();
	}

	@Override
	public void logError(Throwable throwable) throws IOException {
		String message = ThrowableHelper.printStackTraceAsString(throwable);

		this.writer.append(getLogHeader(FileLogger.LogMessageType.ERROR) + message + eol);

		flush();
	}

	@Override
	public void flush() throws IOException {
		this.writer.flush();
	}

	@Override
	public void close() throws IOException {
		this.writer.close();
	}

	private String getLogHeader(FileLogger.LogMessageType messageType) {
		StringBuilder sb = new StringBuilder(getFormattedTime());

		switch (messageType) {
		case INFO:
			sb.append(" info: ");
			break;
		case ERROR:
			sb.append(" error: ");
			break;
		case DEBUG:
			sb.append(" debug: ");
			break;
		default:
			sb.append(" info:");
			break;
		}
		return sb.toString();
	}

	private String getFormattedTime() {
		// DateFormat.format accepts the boxed long as a Number of epoch milliseconds.
		return this.logFormat.format(System.currentTimeMillis());
	}
}
