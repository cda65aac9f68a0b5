/*
 * Wraps another FileLogWriter, passing info, error, flush and close calls straight to it, and adds
 * logDebug, whose output depends on a flag fixed at construction.
 */
package com.renlavex.sapioutils.shared.io.logging;

import java.io.IOException;

class DebugFileLogWriterImpl implements DebugFileLogWriter {
		
	private FileLogWriter logWriter;
	
	/**
	 * Set only in the constructor and never changed, so debug output cannot be switched on or off
	 * later.
	 */
	private boolean DEBUG;
	
	/**
	 * 
	 * @param writer - An implementation of FileLogWriter.
	 * @param debug - Whether or not output to debug log
	 */
	public DebugFileLogWriterImpl(FileLogWriter writer, boolean debug) {
		this.logWriter = writer;
		this.DEBUG = debug;
	}
	
	@Override
	public void logInfo(String info) throws IOException {
		logWriter.logInfo(info);
	}

	@Override
	public void logError(String error) throws IOException {
		logWriter.logError(error);
	}

	@Override
	public void logError(Throwable throwable) throws IOException {
		logWriter.logError(throwable);
	}
	
	@Override
	public void close() throws IOException {
		logWriter.close();		
	}

	@Override
	public void flush() throws IOException {
		logWriter.flush();		
	}	

	@Override
	public void logDebug(String info) throws IOException {

		// When false the message is dropped without error; when true it goes through the wrapped
		// writer's logInfo, so it gets that writer's info header with DEBUG: before the text.
		if(DEBUG)
			logWriter.logInfo("DEBUG: " + info);
		
	}

}
