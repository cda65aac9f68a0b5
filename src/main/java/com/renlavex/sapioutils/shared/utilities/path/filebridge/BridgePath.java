package com.renlavex.sapioutils.shared.utilities.path.filebridge;

import com.renlavex.sapioutils.shared.utilities.path.AbstractRemotePath;

import java.util.List;

/**
 * A path on a file bridge connection. Its URI is scheme://connectionName/path, and its raw path
 * (toUri().getPath()) is what the bridge operations carry.
 */
class BridgePath extends AbstractRemotePath<BridgePath> {

    private final BridgeFileSystem fileSystem;

    /**
     * Each part may hold several names separated by '/'. The file system makes absolute paths
     * only, as the bridge has no working directory.
     */
    public BridgePath(BridgeFileSystem fileSystem, boolean absolute, String... parts) {
        super(absolute, parts);
        this.fileSystem = fileSystem;
    }

    private BridgePath(BridgeFileSystem fileSystem, boolean absolute, List<String> names) {
        super(absolute, names);
        this.fileSystem = fileSystem;
    }

    @Override
    protected BridgePath create(boolean absolute, List<String> names) {
        return new BridgePath(fileSystem, absolute, names);
    }

    @Override
    protected String getUriScheme() {
        return fileSystem.provider().getScheme();
    }

    @Override
    protected String getUriAuthority() {
        return fileSystem.getConnectionName();
    }

    @Override
    public BridgeFileSystem getFileSystem() {
        return fileSystem;
    }

}
