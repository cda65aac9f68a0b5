package com.renlavex.sapioutils.shared.utilities.path.ftpfs;

import com.renlavex.sapioutils.shared.utilities.path.AbstractRemotePath;

import java.util.List;

/**
 * A path on an FTP server: ftp://user:password@host:port/path. A relative path is taken from the
 * server's root '/'.
 */
final class FtpPath extends AbstractRemotePath<FtpPath>
{

	private final FtpFileSystem fileSystem;

	FtpPath(FtpFileSystem fileSystem, String... parts)
	{
		super(false, parts);
		this.fileSystem = fileSystem;
	}

	private FtpPath(FtpFileSystem fileSystem, boolean absolute, List<String> names)
	{
		super(absolute, names);
		this.fileSystem = fileSystem;
	}

	@Override
	protected FtpPath create(boolean absolute, List<String> names)
	{
		return new FtpPath(fileSystem, absolute, names);
	}

	@Override
	protected String getUriScheme()
	{
		return FtpFileSystemProvider.SCHEME;
	}

	@Override
	protected String getUriAuthority()
	{
		return fileSystem.getAuthority();
	}

	@Override
	public FtpFileSystem getFileSystem()
	{
		return fileSystem;
	}
}
