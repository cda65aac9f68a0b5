package com.renlavex.sapioutils.shared.utilities.path.ftpfs;

import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpAgent;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An upload that holds its agent until it is closed; closing ends the transfer (and reports a
 * failed one) and hands the agent back to the file system's pool.
 */
final class FtpOutputStream extends FilterOutputStream
{

	private final FtpFileSystem fileSystem;
	private final FtpAgent agent;
	private boolean closed;

	FtpOutputStream(FtpFileSystem fileSystem, FtpAgent agent, OutputStream transfer)
	{
		super(transfer);
		this.fileSystem = fileSystem;
		this.agent = agent;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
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
