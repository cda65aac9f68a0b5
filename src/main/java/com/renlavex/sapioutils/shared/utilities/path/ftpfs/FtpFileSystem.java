package com.renlavex.sapioutils.shared.utilities.path.ftpfs;

import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpAgent;
import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpAgentFactory;
import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpFileEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * One FTP server account (user, password, host, port). Each operation logs in an agent of its own
 * and logs it out afterwards; an open stream keeps its agent until it is closed, so several
 * streams can be open at once, each on its own connection.
 */
final class FtpFileSystem extends FileSystem
{

	/** One operation run on an agent. */
	interface AgentCall<T>
	{
		T call(FtpAgent agent) throws IOException;
	}

	private final FtpFileSystemProvider provider;
	private final FtpAgentFactory agentFactory;
	private final String authority;
	private final String host;
	private final int port;
	private final String username;
	private final String password;

	FtpFileSystem(FtpFileSystemProvider provider, FtpAgentFactory agentFactory, String authority, String host, int port, String username, String password)
	{
		this.provider = provider;
		this.agentFactory = agentFactory;
		this.authority = authority;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	/** The (decoded) URI authority this file system was made for, the key of the provider's map. */
	String getAuthority()
	{
		return authority;
	}

	<T> T withAgent(AgentCall<T> call) throws IOException
	{
		try (FtpAgent agent = agentFactory.createAgent(host, port, username, password))
		{
			return call.call(agent);
		}
	}

	/**
	 * Opens a transfer on an agent of its own, which closing the transfer's stream logs out.
	 */
	private <T> T openTransfer(AgentCall<T> call) throws IOException
	{
		FtpAgent agent = agentFactory.createAgent(host, port, username, password);
		try
		{
			return call.call(agent);
		}
		catch (IOException | RuntimeException e)
		{
			agent.close();
			throw e;
		}
	}

	/**
	 * @return the entry of that path, or null when there is none
	 */
	FtpFileEntry stat(FtpPath path) throws IOException
	{
		String remotePath = path.toAbsolutePath().normalize().toString();
		return withAgent(agent -> agent.stat(remotePath));
	}

	List<FtpFileEntry> list(FtpPath directory) throws IOException
	{
		String remotePath = directory.toAbsolutePath().normalize().toString();
		return withAgent(agent -> agent.list(remotePath));
	}

	InputStream newInputStream(FtpPath path, long offset) throws IOException
	{
		String remotePath = path.toAbsolutePath().normalize().toString();
		return openTransfer(agent -> agent.retrieve(remotePath, offset));
	}

	OutputStream newOutputStream(FtpPath path, boolean append) throws IOException
	{
		String remotePath = path.toAbsolutePath().normalize().toString();
		return openTransfer(agent -> agent.store(remotePath, append));
	}

	@Override
	public FtpFileSystemProvider provider()
	{
		return provider;
	}

	/**
	 * Does nothing: this file system holds no connections between operations.
	 */
	@Override
	public void close() throws IOException
	{
	}

	@Override
	public boolean isOpen()
	{
		return true;
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

	@Override
	public String getSeparator()
	{
		return FtpPath.SEPARATOR;
	}

	@Override
	public Iterable<Path> getRootDirectories()
	{
		return Collections.singletonList(getPath(FtpPath.SEPARATOR));
	}

	@Override
	public Iterable<FileStore> getFileStores()
	{
		throw new UnsupportedOperationException("Not supported by the FTP file system: getFileStores");
	}

	@Override
	public Set<String> supportedFileAttributeViews()
	{
		throw new UnsupportedOperationException("Not supported by the FTP file system: supportedFileAttributeViews");
	}

	@Override
	public FtpPath getPath(String first, String... more)
	{
		String[] parts = new String[1 + more.length];
		parts[0] = first;
		System.arraycopy(more, 0, parts, 1, more.length);
		return new FtpPath(this, parts);
	}

	@Override
	public PathMatcher getPathMatcher(String syntaxAndPattern)
	{
		throw new UnsupportedOperationException("Not supported by the FTP file system: getPathMatcher");
	}

	@Override
	public UserPrincipalLookupService getUserPrincipalLookupService()
	{
		throw new UnsupportedOperationException("Not supported by the FTP file system: getUserPrincipalLookupService");
	}

	@Override
	public WatchService newWatchService() throws IOException
	{
		throw new UnsupportedOperationException("Remote filesystem");
	}
}
