package com.renlavex.sapioutils.shared.utilities.path.ftpfs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * A read-only channel on a download. Moving the position ends the current transfer; the next read
 * starts a new one at that offset (FTP REST).
 */
final class FtpReadChannel implements SeekableByteChannel
{

	private final FtpPath path;
	private InputStream in;
	private long position;
	private boolean open = true;

	/** Starts the download at once, so a missing file fails here. */
	FtpReadChannel(FtpPath path) throws IOException
	{
		this.path = path;
		this.in = path.getFileSystem().newInputStream(path, 0);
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
		checkOpen();
		if (!dst.hasRemaining())
		{
			return 0;
		}
		if (in == null)
		{
			in = path.getFileSystem().newInputStream(path, position);
		}
		byte[] bytes = new byte[Math.min(dst.remaining(), 64 * 1024)];
		int count = in.read(bytes);
		if (count > 0)
		{
			dst.put(bytes, 0, count);
			position += count;
		}
		return count;
	}

	@Override
	public int write(ByteBuffer src) throws IOException
	{
		throw new NonWritableChannelException();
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
		if (newPosition < 0)
		{
			throw new IllegalArgumentException("Negative position");
		}
		if (newPosition != position)
		{
			closeTransfer();
			position = newPosition;
		}
		return this;
	}

	/** Asks the server on another connection. */
	@Override
	public long size() throws IOException
	{
		checkOpen();
		return path.getFileSystem().provider().readAttributes(path, BasicFileAttributes.class).size();
	}

	@Override
	public SeekableByteChannel truncate(long size) throws IOException
	{
		throw new NonWritableChannelException();
	}

	@Override
	public boolean isOpen()
	{
		return open;
	}

	private void closeTransfer() throws IOException
	{
		if (in != null)
		{
			InputStream transfer = in;
			in = null;
			transfer.close();
		}
	}

	@Override
	public void close() throws IOException
	{
		if (open)
		{
			open = false;
			closeTransfer();
		}
	}
}
