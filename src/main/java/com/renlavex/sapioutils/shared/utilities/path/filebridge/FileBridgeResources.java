package com.renlavex.sapioutils.shared.utilities.path.filebridge;

/**
 * Process-wide file bridge resources: the one connection info manager that SapioPaths' bridge
 * provider reads. Register a connection with
 * {@code FileBridgeResources.getConnectionInfoManager().addConnectionInfo(new FileBridgeConnectionInfo(name))}
 * before reaching its paths.
 */
public class FileBridgeResources {

    private static final FileBridgeConnectionInfoManager CONNECTION_INFO_MANAGER = new FileBridgeConnectionInfoManager();

    private FileBridgeResources() {
    }

    public static FileBridgeConnectionInfoManager getConnectionInfoManager() {
        return CONNECTION_INFO_MANAGER;
    }

}
