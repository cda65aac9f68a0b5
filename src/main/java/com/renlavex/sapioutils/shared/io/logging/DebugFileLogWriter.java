/*
 * Adds a debug-level logging call to the file log writer contract.
 */
package com.renlavex.sapioutils.shared.io.logging;

import java.io.IOException;

public interface DebugFileLogWriter extends FileLogWriter {

	public void logDebug(String info) throws IOException;
}
