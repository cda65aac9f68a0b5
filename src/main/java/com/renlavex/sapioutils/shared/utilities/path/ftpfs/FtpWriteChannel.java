package com.renlavex.sapioutils.shared.utilities.path.ftpfs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * A write-only channel on an upload. An FTP upload only goes forward, so the position can not be
 * moved and the file can not be truncated below what was written.
 */
final class FtpWriteChannel implements SeekableByteChannel
{

	private final OutputStream out;
	private long position;
	private boolean open = true;

	/**
	 * @param startPosition the size of the file the upload adds to (0 unless appending)
	 */
	FtpWriteChannel(OutputStream out, long startPosition)
	{
		this.out = out;
		this.position = startPosition;
	}

	private void checkOpen() throws ClosedChannelException
	{
		if (!open)
		{
			throw new ClosedChannelException();
		}
	}

	@Override
	public int read(ByteBuffer dst) throws IOException
	{
		throw new NonReadableChannelException();
	}

	@Override
	public int write(ByteBuffer src) throws IOException
	{
		checkOpen();
		int count = src.remaining();
		byte[] bytes = new byte[count];
		src.get(bytes);
		out.write(bytes);
		position += count;
		return count;
	}

	@Override
	public long position() throws IOException
	{
		checkOpen();
		return position;
	}

	@Override
	public SeekableByteChannel position(long newPosition) throws IOException
	{
		checkOpen();
		if (newPosition != position)
		{
			throw new UnsupportedOperationException("An FTP upload can not change its position");
		}
		return this;
	}

	/** The size of the file as written so far. */
	@Override
	public long size() throws IOException
	{
		checkOpen();
		return position;
	}

	@Override
	public SeekableByteChannel truncate(long size) throws IOException
	{
		checkOpen();
		if (size < 0)
		{
			throw new IllegalArgumentException("Negative size");
		}
		if (size < position)
		{
			throw new UnsupportedOperationException("An FTP upload can not truncate what it wrote");
		}
		return this;
	}

	@Override
	public boolean isOpen()
	{
		return open;
	}

	@Override
	public void close() throws IOException
	{
		if (open)
		{
			open = false;
			out.close();
		}
	}
}
