package com.renlavex.sapioutils.shared.utilities.path.filebridge;

import com.renlavex.filebridge.shared.connection.FileBridgeConnectionInfo;
import com.renlavex.filebridge.shared.objects.operations.bytechannel.ByteChannelSizeOp;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.spi.FileSystemProvider;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provider for the file bridge URI scheme, {@value #SCHEME}://connectionName/path. The connection
 * name is looked up in the connection info manager; one BridgeFileSystem is made per connection.
 * Byte channels (and so Files.newInputStream, newOutputStream, readAllBytes, write) and existence
 * checks run through the bridge; the bridge has no operations for directories, attributes, copy,
 * move or delete, so those throw UnsupportedOperationException.
 */
public class BridgeFileSystemProvider extends FileSystemProvider {

    public static final String SCHEME = "filebridge";

    private final FileBridgeConnectionInfoManager connectionInfoManager;
    private final byte[] accountAndAppNameToken;
    private final Map<String, BridgeFileSystem> fileSystems = new ConcurrentHashMap<>();

    public BridgeFileSystemProvider(FileBridgeConnectionInfoManager connectionInfoManager, byte[] accountAndAppNameToken) {
        this.connectionInfoManager = connectionInfoManager;
        this.accountAndAppNameToken = accountAndAppNameToken;
    }

    @Override
    public String getScheme() {
        return SCHEME;
    }

    public String getSeparator() {
        return BridgePath.SEPARATOR;
    }

    private String connectionName(URI uri) {
        if (!SCHEME.equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("Not a " + SCHEME + " URI: " + uri);
        }
        if (uri.getAuthority() == null) {
            throw new IllegalArgumentException("No connection name in " + uri);
        }
        return uri.getAuthority();
    }

    private BridgeFileSystem createFileSystem(String connectionName) {
        FileBridgeConnectionInfo connectionInfo = connectionInfoManager.getConnectionInfo(connectionName);
        if (connectionInfo == null) {
            throw new FileSystemNotFoundException("No file bridge connection named " + connectionName);
        }
        return new BridgeFileSystem(this, connectionInfo, accountAndAppNameToken);
    }

    @Override
    public FileSystem newFileSystem(URI uri, Map<String, ?> env) throws IOException {
        String connectionName = connectionName(uri);
        synchronized (fileSystems) {
            if (fileSystems.containsKey(connectionName)) {
                throw new FileSystemAlreadyExistsException(connectionName);
            }
            BridgeFileSystem fileSystem = createFileSystem(connectionName);
            fileSystems.put(connectionName, fileSystem);
            return fileSystem;
        }
    }

    @Override
    public FileSystem getFileSystem(URI uri) {
        BridgeFileSystem fileSystem = fileSystems.get(connectionName(uri));
        if (fileSystem == null) {
            throw new FileSystemNotFoundException(uri.toString());
        }
        return fileSystem;
    }

    /**
     * Makes the connection's file system on first use.
     */
    @Override
    public Path getPath(URI uri) {
        String connectionName = connectionName(uri);
        BridgeFileSystem fileSystem;
        synchronized (fileSystems) {
            fileSystem = fileSystems.computeIfAbsent(connectionName, this::createFileSystem);
        }
        String path = uri.getPath();
        return fileSystem.getPath(path == null || path.isEmpty() ? BridgePath.SEPARATOR : path);
    }

    private static BridgePath toBridgePath(Path path) {
        if (!(path instanceof BridgePath)) {
            throw new ProviderMismatchException();
        }
        return (BridgePath) path;
    }

    @Override
    public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
        try {
            return new BridgeByteChannel(toBridgePath(path), options, attrs);
        } catch (IOException | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /**
     * Checks that the file exists, by asking the bridge for its size. The bridge reports no access
     * rights, so checking an access mode is not supported.
     */
    @Override
    public void checkAccess(Path path, AccessMode... modes) throws IOException {
        if (modes.length > 0) {
            throw new UnsupportedOperationException("The file bridge does not report access rights");
        }
        BridgePath bridgePath = toBridgePath(path);
        ByteChannelSizeOp op = new ByteChannelSizeOp();
        op.setRawPath(bridgePath.toUri().getPath());
        bridgePath.getFileSystem().getClientConnection().executeOnRemote(op);
    }

    @Override
    public boolean isSameFile(Path path, Path path2) throws IOException {
        if (!(path2 instanceof BridgePath)) {
            return false;
        }
        return toBridgePath(path).toAbsolutePath().normalize().equals(((BridgePath) path2).toAbsolutePath().normalize());
    }

    @Override
    public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
        throw new UnsupportedOperationException("Not supported by the file bridge: newDirectoryStream");
    }

    @Override
    public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException {
        throw new UnsupportedOperationException("Not supported by the file bridge: createDirectory");
    }

    @Override
    public void delete(Path path) throws IOException {
        throw new UnsupportedOperationException("Not supported by the file bridge: delete");
    }

    @Override
    public void copy(Path source, Path target, CopyOption... options) throws IOException {
        throw new UnsupportedOperationException("Not supported by the file bridge: copy");
    }

    @Override
    public void move(Path source, Path target, CopyOption... options) throws IOException {
        throw new UnsupportedOperationException("Not supported by the file bridge: move");
    }

    @Override
    public boolean isHidden(Path path) throws IOException {
        throw new UnsupportedOperationException("Not supported by the file bridge: isHidden");
    }

    @Override
    public FileStore getFileStore(Path path) throws IOException {
        throw new UnsupportedOperationException("Not supported by the file bridge: getFileStore");
    }

    @Override
    public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
        throw new UnsupportedOperationException("Not supported by the file bridge: getFileAttributeView");
    }

    @Override
    public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException {
        throw new UnsupportedOperationException("Not supported by the file bridge: readAttributes");
    }

    @Override
    public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
        throw new UnsupportedOperationException("Not supported by the file bridge: readAttributes");
    }

    @Override
    public void setAttribute(Path path, String attribute, Object value, LinkOption... options) throws IOException {
        throw new UnsupportedOperationException("Not supported by the file bridge: setAttribute");
    }

}
