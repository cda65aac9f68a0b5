/*
 * Package-private base for file loggers that can be closed and flushed, and that defines three
 * message kinds.
 */
package com.renlavex.sapioutils.shared.io.logging;

import java.io.Closeable;
import java.io.Flushable;

interface FileLogger extends Closeable, Flushable {

    static enum LogMessageType { INFO, ERROR, DEBUG }
}
