/*
 * Writes every log call, whatever its level, as plain lines to one PrintStream, with no level tag,
 * timestamp or filtering. The private constructor leaves SYSTEM_OUT, bound to System.out, as the
 * only instance, and getSystemOutPluginLogger hands it out.
 */
package com.renlavex.sapioutils.client.standalone;

import com.google.common.base.Throwables;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.plugin.RemotePluginLogger;

import java.io.PrintStream;
import java.rmi.RemoteException;

public class StandardPluginLogger implements PluginLogger {

    /**
     * Built once when the class loads, so every caller shares one logger and one stream.
     */
    private static final PluginLogger SYSTEM_OUT = new StandardPluginLogger(System.out);

    public static PluginLogger getSystemOutPluginLogger() {
        return SYSTEM_OUT;
    }

    private final PrintStream out;

    private StandardPluginLogger(PrintStream out) {
        this.out = out;
    }

    /**
     * Declared to throw RemoteException, but always fails with an unchecked
     * UnsupportedOperationException instead.
     */
    public RemotePluginLogger toRemote() throws RemoteException {
        throw new UnsupportedOperationException("Can't make remotes");
    }

    public void logDebug(String msg) {
        out.println(msg);
    }

    public void logDebug(Throwable t, String msg) {
        // The message and Guava's full stack trace text are joined by CR LF, so one println emits
        // several lines. Both argument orders give the same output, here and in the other level
        // methods.
        out.println(msg + "\r\n" + Throwables.getStackTraceAsString(t));
    }

    public void logDebug(String msg, Throwable t) {
        out.println(msg + "\r\n" + Throwables.getStackTraceAsString(t));
    }

    @Override
    public void logError(String msg) {
        out.println(msg);
    }

    @Override
    public void logError(Throwable t) {
        // With no message, only the stack trace text is printed.
        out.println(Throwables.getStackTraceAsString(t));
    }

    @Override
    public void logError(Throwable t, String msg) {
        out.println(msg + "\r\n" + Throwables.getStackTraceAsString(t));
    }

    @Override
    public void logError(String msg, Throwable t) {
        out.println(msg + "\r\n" + Throwables.getStackTraceAsString(t));
    }

    @Override
    public void logInfo(String msg) {
        out.println(msg);
    }

    public void logInfo(Throwable t, String msg) {
        out.println(msg + "\r\n" + Throwables.getStackTraceAsString(t));
    }

    @Override
    public void logInfo(String msg, Throwable t) {
        out.println(msg + "\r\n" + Throwables.getStackTraceAsString(t));
    }

    public void logWarning(String msg) {
        out.println(msg);
    }

    public void logWarning(Throwable t) {
        out.println(Throwables.getStackTraceAsString(t));
    }

    public void logWarning(Throwable t, String msg) {
        out.println(msg + "\r\n" + Throwables.getStackTraceAsString(t));
    }

    public void logWarning(String msg, Throwable t) {
        out.println(msg + "\r\n" + Throwables.getStackTraceAsString(t));
    }

    /**
     * Ignored, so every level, debug included, is always printed.
     */
    public void setLogLevel(int logLevel) {
        // no-op
    }

    /**
     * The owner is never recorded, so output carries no source name.
     */
    public void setOwner(String owner) {
        // No-op
    }

    @Override
    public void setOwner(Class<?> owner) {
        // No-op
    }
}
