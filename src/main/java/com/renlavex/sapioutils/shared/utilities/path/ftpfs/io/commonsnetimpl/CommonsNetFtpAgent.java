package com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.commonsnetimpl;

import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpAgent;
import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpFileEntry;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * An FtpAgent on one logged-in commons-net FTPClient. Entries come from LIST output, parsed by
 * commons-net; a path's entry is found by listing its parent directory.
 */
final class CommonsNetFtpAgent implements FtpAgent
{

	private final FTPClient client;

	CommonsNetFtpAgent(FTPClient client)
	{
		this.client = client;
	}

	private FileSystemException failure(String action, String path)
	{
		return new FileSystemException(path, null, action + " failed: " + client.getReplyString().trim());
	}

	/**
	 * @return the listed files, or null when the server answered that there is no such directory
	 *         (550, or 450 as Apache FtpServer answers)
	 */
	private FTPFile[] listOrNull(String directory) throws IOException
	{
		FTPFile[] files = client.listFiles(directory);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
		{
			if (client.getReplyCode() == FTPReply.FILE_UNAVAILABLE || client.getReplyCode() == FTPReply.FILE_ACTION_NOT_TAKEN)
			{
				return null;
			}
			throw failure("LIST", directory);
		}
		return files;
	}

	@Override
	public FtpFileEntry stat(String path) throws IOException
	{
		if ("/".equals(path))
		{
			return new FtpFileEntry("/", FtpFileEntry.Type.DIRECTORY, 0, -1, null);
		}
		int slash = path.lastIndexOf('/');
		String parent = slash <= 0 ? "/" : path.substring(0, slash);
		String name = path.substring(slash + 1);
		FTPFile[] files = listOrNull(parent);
		if (files == null)
		{
			return null;
		}
		for (FTPFile file : files)
		{
			if (file != null && name.equals(file.getName()))
			{
				return toEntry(file);
			}
		}
		return null;
	}

	@Override
	public List<FtpFileEntry> list(String directory) throws IOException
	{
		FTPFile[] files = listOrNull(directory);
		if (files == null)
		{
			throw new NoSuchFileException(directory, null, client.getReplyString().trim());
		}
		List<FtpFileEntry> entries = new ArrayList<>();
		for (FTPFile file : files)
		{
			if (file != null && !".".equals(file.getName()) && !"..".equals(file.getName()))
			{
				entries.add(toEntry(file));
			}
		}
		return entries;
	}

	private static FtpFileEntry toEntry(FTPFile file)
	{
		FtpFileEntry.Type type;
		if (file.isDirectory())
		{
			type = FtpFileEntry.Type.DIRECTORY;
		}
		else if (file.isSymbolicLink())
		{
			type = FtpFileEntry.Type.SYMBOLIC_LINK;
		}
		else if (file.isFile())
		{
			type = FtpFileEntry.Type.FILE;
		}
		else
		{
			type = FtpFileEntry.Type.OTHER;
		}
		long lastModified = file.getTimestamp() == null ? -1 : file.getTimestamp().getTimeInMillis();
		return new FtpFileEntry(file.getName(), type, file.getSize(), lastModified, file.isValid() ? permissions(file) : null);
	}

	private static Set<PosixFilePermission> permissions(FTPFile file)
	{
		Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
		int[] accesses = {FTPFile.USER_ACCESS, FTPFile.GROUP_ACCESS, FTPFile.WORLD_ACCESS};
		int[] kinds = {FTPFile.READ_PERMISSION, FTPFile.WRITE_PERMISSION, FTPFile.EXECUTE_PERMISSION};
		PosixFilePermission[] all = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
		for (int a = 0; a < accesses.length; a++)
		{
			for (int k = 0; k < kinds.length; k++)
			{
				if (file.hasPermission(accesses[a], kinds[k]))
				{
					permissions.add(all[a * 3 + k]);
				}
			}
		}
		return permissions;
	}

	@Override
	public InputStream retrieve(String path, long offset) throws IOException
	{
		client.setRestartOffset(offset);
		InputStream in = client.retrieveFileStream(path);
		if (in == null)
		{
			throw failure("RETR", path);
		}
		return new FilterInputStream(in)
		{
			private boolean endReached;

			@Override
			public int read() throws IOException
			{
				int b = super.read();
				endReached |= b < 0;
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				int n = super.read(b, off, len);
				endReached |= n < 0;
				return n;
			}

			@Override
			public void close() throws IOException
			{
				try
				{
					super.close();
					// A transfer cut short by an early close is answered with an error reply; only a
					// transfer read to its end must complete.
					if (!client.completePendingCommand() && endReached)
					{
						throw failure("RETR", path);
					}
				}
				finally
				{
					CommonsNetFtpAgent.this.close();
				}
			}
		};
	}

	@Override
	public OutputStream store(String path, boolean append) throws IOException
	{
		OutputStream out = append ? client.appendFileStream(path) : client.storeFileStream(path);
		if (out == null)
		{
			throw failure(append ? "APPE" : "STOR", path);
		}
		return new FilterOutputStream(out)
		{
			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException
			{
				try
				{
					super.close();
					if (!client.completePendingCommand())
					{
						throw failure(append ? "APPE" : "STOR", path);
					}
				}
				finally
				{
					CommonsNetFtpAgent.this.close();
				}
			}
		};
	}

	@Override
	public void deleteFile(String path) throws IOException
	{
		if (!client.deleteFile(path))
		{
			throw failure("DELE", path);
		}
	}

	@Override
	public void makeDirectory(String path) throws IOException
	{
		if (!client.makeDirectory(path))
		{
			throw failure("MKD", path);
		}
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			client.logout();
		}
		catch (IOException e)
		{
			// the connection is dropped below either way
		}
		finally
		{
			client.disconnect();
		}
	}
}
