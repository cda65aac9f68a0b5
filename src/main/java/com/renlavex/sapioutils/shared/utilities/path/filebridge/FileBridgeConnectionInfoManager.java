package com.renlavex.sapioutils.shared.utilities.path.filebridge;

import com.renlavex.filebridge.shared.connection.FileBridgeConnectionInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file bridge connections known to this process, by name. A bridge URI names its connection
 * in the authority part (scheme://connectionName/path).
 */
public class FileBridgeConnectionInfoManager {

    private final Map<String, FileBridgeConnectionInfo> connectionInfos = new ConcurrentHashMap<>();

    /**
     * Adds or replaces the connection of that name. A file system already made for the name keeps
     * its old connection.
     */
    public void addConnectionInfo(FileBridgeConnectionInfo connectionInfo) {
        connectionInfos.put(connectionInfo.getName(), connectionInfo);
    }

    /**
     * @return the connection of that name, or null when none is known
     */
    public FileBridgeConnectionInfo getConnectionInfo(String name) {
        return name == null ? null : connectionInfos.get(name);
    }

}
