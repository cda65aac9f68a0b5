package com.renlavex.sapioutils.shared.utilities.path.ftpfs;

import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpAgent;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A download that holds its agent until it is closed; closing ends the transfer and hands the
 * agent back to the file system's pool.
 */
final class FtpInputStream extends FilterInputStream
{

	private final FtpFileSystem fileSystem;
	private final FtpAgent agent;
	private boolean closed;

	FtpInputStream(FtpFileSystem fileSystem, FtpAgent agent, InputStream transfer)
	{
		super(transfer);
		this.fileSystem = fileSystem;
		this.agent = agent;
	}

	@Override
	public void close() throws IOException
	{
		if (closed)
		{
			return;
		}
		closed = true;
		boolean failed = true;
		try
		{
			super.close();
			failed = false;
		}
		finally
		{
			fileSystem.releaseAgent(agent, failed);
		}
	}
}
