/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes timestamped log lines, tagged with the writer's name and a level, to a stream
 * (standard error unless another stream or a file is given).
 */
public class LogWriter {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private final String name;
	private final PrintStream out;

	public LogWriter(String name) {
		this(name, System.err);
	}

	public LogWriter(Class<?> source) {
		this(source == null ? null : source.getName());
	}

	public LogWriter(String name, PrintStream out) {
		this.name = name;
		this.out = out;
	}

	/**
	 * Appends to the given file (created when missing).
	 */
	public LogWriter(String name, File file) throws IOException {
		this(name, new PrintStream(new FileOutputStream(file, true), true, StandardCharsets.UTF_8));
	}

	public String getName() {
		return name;
	}

	public void logInfo(String message) {
		write("INFO", message);
	}

	public void logDebug(String message) {
		write("DEBUG", message);
	}

	public void logWarning(String message) {
		write("WARN", message);
	}

	public void logError(String message) {
		write("ERROR", message);
	}

	public void logError(Throwable throwable) {
		write("ERROR", ThrowableHelper.printStackTraceAsString(throwable));
	}

	public void logError(String message, Throwable throwable) {
		write("ERROR", message + System.lineSeparator() + ThrowableHelper.printStackTraceAsString(throwable));
	}

	public void logError(Throwable throwable, String message) {
		logError(message, throwable);
	}

	private void write(String level, String message) {
		String line = LocalDateTime.now().format(TIME) + " " + level + " [" + name + "] " + message;
		synchronized (out) {
			out.println(line);
			out.flush();
		}
	}
}
