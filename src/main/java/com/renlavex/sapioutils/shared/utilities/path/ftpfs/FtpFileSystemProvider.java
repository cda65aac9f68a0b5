package com.renlavex.sapioutils.shared.utilities.path.ftpfs;

import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpAgentFactory;
import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpFileEntry;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.ProviderMismatchException;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provider for ftp://user:password@host:port/path URIs, one file system per URI authority. User
 * name and password are form-encoded as SapioPaths.encodeUsernameOrPassword makes them; without
 * them the login is anonymous. Paths are absolute paths on the server.
 *
 * Supported: newByteChannel (read-only or write-only), newDirectoryStream, createDirectory,
 * delete of a file, checkAccess and readAttributes as BasicFileAttributes or PosixFileAttributes,
 * so Files.newInputStream, newOutputStream, readAllBytes, write, exists, size, list, isDirectory,
 * createDirectories and the like work. The rest throws UnsupportedOperationException. An upload
 * always replaces the whole file (or appends with APPEND).
 */
public class FtpFileSystemProvider extends FileSystemProvider
{

	public static final String SCHEME = "ftp";
	public static final int DEFAULT_PORT = 21;

	private final FtpAgentFactory agentFactory;
	private final Map<String, FtpFileSystem> fileSystems = new ConcurrentHashMap<>();

	public FtpFileSystemProvider(FtpAgentFactory agentFactory)
	{
		this.agentFactory = agentFactory;
	}

	@Override
	public String getScheme()
	{
		return SCHEME;
	}

	private static String authority(URI uri)
	{
		if (!SCHEME.equalsIgnoreCase(uri.getScheme()))
		{
			throw new IllegalArgumentException("Not an " + SCHEME + " URI: " + uri);
		}
		if (uri.getHost() == null)
		{
			throw new IllegalArgumentException("No host in " + uri);
		}
		return uri.getAuthority();
	}

	private FtpFileSystem createFileSystem(URI uri)
	{
		String username = "anonymous";
		String password = "anonymous@";
		// SapioPaths.get(String) builds its URI with the multi-argument constructor, which quotes
		// the '%' of the form-encoded credentials once more; getUserInfo undoes that quoting.
		String userInfo = uri.getUserInfo();
		if (userInfo != null)
		{
			int colon = userInfo.indexOf(':');
			username = decode(colon < 0 ? userInfo : userInfo.substring(0, colon));
			password = colon < 0 ? "" : decode(userInfo.substring(colon + 1));
		}
		int port = uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort();
		return new FtpFileSystem(this, agentFactory, uri.getAuthority(), uri.getHost(), port, username, password);
	}

	/** The reverse of SapioPaths.encodeUsernameOrPassword. */
	private static String decode(String encoded)
	{
		return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
	}

	@Override
	public FileSystem newFileSystem(URI uri, Map<String, ?> env) throws IOException
	{
		String authority = authority(uri);
		synchronized (fileSystems)
		{
			if (fileSystems.containsKey(authority))
			{
				throw new FileSystemAlreadyExistsException(uri.toString());
			}
			FtpFileSystem fileSystem = createFileSystem(uri);
			fileSystems.put(authority, fileSystem);
			return fileSystem;
		}
	}

	@Override
	public FileSystem getFileSystem(URI uri)
	{
		FtpFileSystem fileSystem = fileSystems.get(authority(uri));
		if (fileSystem == null)
		{
			throw new FileSystemNotFoundException(uri.toString());
		}
		return fileSystem;
	}

	/**
	 * Makes the file system of the URI's authority on first use.
	 */
	@Override
	public Path getPath(URI uri)
	{
		String authority = authority(uri);
		FtpFileSystem fileSystem;
		synchronized (fileSystems)
		{
			fileSystem = fileSystems.computeIfAbsent(authority, a -> createFileSystem(uri));
		}
		String path = uri.getPath();
		return fileSystem.getPath(path == null || path.isEmpty() ? FtpPath.SEPARATOR : path);
	}

	private static FtpPath toFtpPath(Path path)
	{
		if (!(path instanceof FtpPath))
		{
			throw new ProviderMismatchException();
		}
		return (FtpPath) path;
	}

	private static FtpFileEntry stat(FtpPath path) throws IOException
	{
		return path.getFileSystem().stat(path);
	}

	private static FtpFileEntry existing(FtpPath path) throws IOException
	{
		FtpFileEntry entry = stat(path);
		if (entry == null)
		{
			throw new NoSuchFileException(path.toString());
		}
		return entry;
	}

	/**
	 * Turns a refused transfer into the exception java.nio callers expect when the file (or its
	 * directory) is missing or is a directory.
	 */
	private static IOException explain(FtpPath path, IOException failure)
	{
		try
		{
			FtpFileEntry entry = stat(path);
			IOException explained = null;
			if (entry == null)
			{
				explained = new NoSuchFileException(path.toString(), null, failure.getMessage());
			}
			else if (entry.isDirectory())
			{
				explained = new FileSystemException(path.toString(), null, "Is a directory");
			}
			if (explained != null)
			{
				explained.initCause(failure);
				return explained;
			}
		}
		catch (IOException e)
		{
			failure.addSuppressed(e);
		}
		return failure;
	}

	/**
	 * Checks the options of an upload against the file.
	 *
	 * @return the entry of the file, or null when it does not exist yet
	 */
	private static FtpFileEntry checkUpload(FtpPath path, Set<? extends OpenOption> options) throws IOException
	{
		if (options.contains(StandardOpenOption.APPEND) && options.contains(StandardOpenOption.TRUNCATE_EXISTING))
		{
			throw new IllegalArgumentException("APPEND and TRUNCATE_EXISTING not allowed together");
		}
		if (options.contains(StandardOpenOption.DELETE_ON_CLOSE))
		{
			throw new UnsupportedOperationException("'" + StandardOpenOption.DELETE_ON_CLOSE + "' not supported");
		}
		FtpFileEntry entry = stat(path);
		if (entry != null && entry.isDirectory())
		{
			throw new FileSystemException(path.toString(), null, "Is a directory");
		}
		if (entry != null && options.contains(StandardOpenOption.CREATE_NEW))
		{
			throw new FileAlreadyExistsException(path.toString());
		}
		if (entry == null && !options.contains(StandardOpenOption.CREATE) && !options.contains(StandardOpenOption.CREATE_NEW))
		{
			throw new NoSuchFileException(path.toString());
		}
		if (entry == null)
		{
			// Some servers accept an upload into a missing directory and fail it only at its end.
			FtpPath parent = path.toAbsolutePath().normalize().getParent();
			FtpFileEntry parentEntry = parent == null ? null : stat(parent);
			if (parent != null && (parentEntry == null || !parentEntry.isDirectory()))
			{
				throw new NoSuchFileException(path.toString(), null, "No directory " + parent);
			}
		}
		return entry;
	}

	/**
	 * A read-only channel, or a write-only one when WRITE or APPEND is given.
	 */
	@Override
	public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException
	{
		if (attrs.length > 0)
		{
			throw new UnsupportedOperationException("File attributes are not supported on creation");
		}
		FtpPath ftpPath = toFtpPath(path);
		boolean append = options.contains(StandardOpenOption.APPEND);
		if (options.contains(StandardOpenOption.WRITE) || append)
		{
			if (options.contains(StandardOpenOption.READ))
			{
				throw new UnsupportedOperationException("An FTP channel can not both read and write");
			}
			FtpFileEntry entry = checkUpload(ftpPath, options);
			return new FtpWriteChannel(ftpPath.getFileSystem().newOutputStream(ftpPath, append), append && entry != null ? entry.getSize() : 0);
		}
		try
		{
			return new FtpReadChannel(ftpPath);
		}
		catch (IOException e)
		{
			throw explain(ftpPath, e);
		}
	}

	@Override
	public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException
	{
		FtpPath ftpDir = toFtpPath(dir);
		if (!existing(ftpDir).isDirectory())
		{
			throw new NotDirectoryException(ftpDir.toString());
		}
		List<Path> children = new ArrayList<>();
		for (FtpFileEntry entry : ftpDir.getFileSystem().list(ftpDir))
		{
			Path child = ftpDir.resolve(entry.getName());
			if (filter == null || filter.accept(child))
			{
				children.add(child);
			}
		}
		return new DirectoryStream<Path>()
		{
			private boolean iterated;
			private boolean closed;

			@Override
			public Iterator<Path> iterator()
			{
				if (closed || iterated)
				{
					throw new IllegalStateException(closed ? "Directory stream is closed" : "Iterator already obtained");
				}
				iterated = true;
				return Collections.unmodifiableList(children).iterator();
			}

			@Override
			public void close()
			{
				closed = true;
			}
		};
	}

	@Override
	public void createDirectory(Path dir, FileAttribute<?>... attrs) throws IOException
	{
		if (attrs.length > 0)
		{
			throw new UnsupportedOperationException("File attributes are not supported on creation");
		}
		FtpPath ftpDir = toFtpPath(dir).toAbsolutePath().normalize();
		if (stat(ftpDir) != null)
		{
			throw new FileAlreadyExistsException(ftpDir.toString());
		}
		FtpPath parent = ftpDir.getParent();
		if (parent != null && stat(parent) == null)
		{
			throw new NoSuchFileException(parent.toString());
		}
		String remotePath = ftpDir.toString();
		ftpDir.getFileSystem().withAgent(agent -> {
			agent.makeDirectory(remotePath);
			return null;
		});
	}

	@Override
	public void delete(Path path) throws IOException
	{
		FtpPath ftpPath = toFtpPath(path).toAbsolutePath().normalize();
		existing(ftpPath);
		String remotePath = ftpPath.toString();
		ftpPath.getFileSystem().withAgent(agent -> {
			agent.deleteFile(remotePath);
			return null;
		});
	}

	@Override
	public void copy(Path source, Path target, CopyOption... options) throws IOException
	{
		throw new UnsupportedOperationException("Not supported by the FTP file system: copy");
	}

	@Override
	public void move(Path source, Path target, CopyOption... options) throws IOException
	{
		throw new UnsupportedOperationException("Not supported by the FTP file system: move");
	}

	@Override
	public boolean isSameFile(Path path, Path path2) throws IOException
	{
		throw new UnsupportedOperationException("Not supported by the FTP file system: isSameFile");
	}

	@Override
	public boolean isHidden(Path path) throws IOException
	{
		throw new UnsupportedOperationException("Not supported by the FTP file system: isHidden");
	}

	@Override
	public FileStore getFileStore(Path path) throws IOException
	{
		throw new UnsupportedOperationException("Not supported by the FTP file system: getFileStore");
	}

	/**
	 * Checks that the file exists and, for each mode, that the owner permission the server lists
	 * for it is set (a server that lists no permissions passes every mode).
	 */
	@Override
	public void checkAccess(Path path, AccessMode... modes) throws IOException
	{
		FtpPath ftpPath = toFtpPath(path);
		FtpFileEntry entry = existing(ftpPath);
		Set<PosixFilePermission> permissions = entry.getPermissions();
		if (permissions == null)
		{
			return;
		}
		for (AccessMode mode : modes)
		{
			PosixFilePermission needed;
			switch (mode)
			{
				case READ:
					needed = PosixFilePermission.OWNER_READ;
					break;
				case WRITE:
					needed = PosixFilePermission.OWNER_WRITE;
					break;
				default:
					needed = PosixFilePermission.OWNER_EXECUTE;
					break;
			}
			if (!permissions.contains(needed))
			{
				throw new AccessDeniedException(ftpPath.toString(), null, mode + " not permitted");
			}
		}
	}

	@Override
	public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options)
	{
		throw new UnsupportedOperationException("Not supported by the FTP file system: getFileAttributeView");
	}

	/**
	 * BasicFileAttributes and PosixFileAttributes, read from the listing of the parent directory.
	 */
	@Override
	public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options) throws IOException
	{
		if (!type.isAssignableFrom(FtpFileAttributes.class))
		{
			throw new UnsupportedOperationException("Not supported by the FTP file system: " + type.getSimpleName());
		}
		return type.cast(new FtpFileAttributes(existing(toFtpPath(path))));
	}

	@Override
	public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException
	{
		throw new UnsupportedOperationException("Not supported by the FTP file system: readAttributes(String)");
	}

	@Override
	public void setAttribute(Path path, String attribute, Object value, LinkOption... options) throws IOException
	{
		throw new UnsupportedOperationException("Not supported by the FTP file system: setAttribute");
	}
}
