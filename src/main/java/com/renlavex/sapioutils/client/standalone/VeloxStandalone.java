/*
 * Runs a VeloxExecutable against a VeloxConnection. The static run opens the connection, executes,
 * and always closes it. The constructor does the same on a new background thread and drops the
 * result.
 */
package com.renlavex.sapioutils.client.standalone;

public class VeloxStandalone implements Runnable {

    private VeloxConnection connection;
    private VeloxExecutable<?> executor;

    public VeloxStandalone(VeloxConnection connection, VeloxExecutable<?> executor) {
        this.connection = connection;
        this.executor = executor;
        // Both fields are assigned before start, so the new thread sees them.
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            run(connection, executor);
        } catch (VeloxStandaloneException e) {
            // Failures are only printed, so the constructor's caller gets no result or exception.
            e.printStackTrace();
        }
    }

    public static <V extends Object> V run(VeloxConnection connection, VeloxExecutable<V> executor)
            throws VeloxStandaloneException, VeloxConnectionException {
        V result = null;

        if (connection == null)
            throw new IllegalArgumentException("Connection object is null");
        else if (executor == null)
            throw new IllegalArgumentException("VeloxExecutable object is null");

        try {
            if (!connection.open()) {
                throw new VeloxConnectionException("Unable to connect to Sapio");
            }
            result = executor.execute(connection);
        } finally {
            // Runs whether execute succeeds or throws, so no session is left open.
            connection.close();
        }
        return result;
    }
}
