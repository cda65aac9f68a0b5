/*
 * Represents one remote bridge connection as a java.nio FileSystem, holding the connection details
 * and a client connection built from them with the account and app token. BridgeByteChannel
 * reaches the remote side through its path's file system's getClientConnection, and getPath hands
 * this instance to each new BridgePath. Separator and provider come from the owning
 * BridgeFileSystemProvider. File stores, attribute views, path matchers, principal lookup and
 * watch services all throw UnsupportedOperationException.
 */
package com.renlavex.sapioutils.shared.utilities.path.filebridge;

import com.google.common.base.Throwables;
import com.renlavex.filebridge.shared.connection.FileBridgeClientConnection;
import com.renlavex.filebridge.shared.connection.FileBridgeConnectionInfo;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

class BridgeFileSystem extends FileSystem {

    private final BridgeFileSystemProvider parentProvider;
    private final FileBridgeConnectionInfo connectionInfo;
    private final FileBridgeClientConnection clientConn;

    public BridgeFileSystem(BridgeFileSystemProvider parentProvider, FileBridgeConnectionInfo connectionInfo, byte[] accountAndAppNameToken) {
        this.parentProvider = parentProvider;
        this.connectionInfo = connectionInfo;
        // Built once and kept in a final field, so every remote operation routed through this
        // instance uses the same client connection.
        clientConn = new FileBridgeClientConnection(connectionInfo, accountAndAppNameToken);
    }

    @Override
    public FileSystemProvider provider() {
        return parentProvider;
    }

    public String getConnectionName() {
        return connectionInfo.getName();
    }

    public FileBridgeClientConnection getClientConnection() {
        return clientConn;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public String getSeparator() {
        // Taking the separator from the provider keeps this file system and its provider in
        // agreement.
        return parentProvider.getSeparator();
    }

    @Override
    public Iterable<Path> getRootDirectories() {
        try {
            // Roots are found by listing the entries of "/" through the provider with a null
            // filter; the checked IOException is rethrown unchecked because this method cannot
            // declare it.
            return provider().newDirectoryStream(getPath("/"), null);
        } catch (IOException t) {
            throw Throwables.propagate(t);
        }
    }

    @Override
    public Iterable<FileStore> getFileStores() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public Set<String> supportedFileAttributeViews() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public BridgePath getPath(String first, String... more) {
        // A single segment is passed as it is; extra segments are joined after first into one
        // array, e.g. ("a", "b", "c") gives {"a", "b", "c"}.
        if (more == null || more.length == 0) {
            return new BridgePath(this, true, first);
        } else {
            return new BridgePath(this, true, ArrayUtils.addAll(new String[]{first}, more));
        }
    }

    @Override
    public PathMatcher getPathMatcher(String syntaxAndPattern) {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public UserPrincipalLookupService getUserPrincipalLookupService() {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public WatchService newWatchService() throws IOException {
        throw new UnsupportedOperationException("Remote filesystem");
    }

}
