package com.renlavex.sapioutils.shared.utilities.path.ftpfs;

import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpAgent;
import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpAgentFactory;
import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpFileEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.ClosedFileSystemException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * One FTP server account (user, password, host, port). Each operation borrows a logged-in agent
 * from a pool and hands it back afterwards; an open stream keeps its agent until it is closed, so
 * several streams can be open at once, each on its own connection.
 */
final class FtpFileSystem extends FileSystem
{

	/** One operation run on a borrowed agent. */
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
	private final Deque<FtpAgent> idleAgents = new ArrayDeque<>();
	private volatile boolean open = true;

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

	private void checkOpen()
	{
		if (!open)
		{
			throw new ClosedFileSystemException();
		}
	}

	FtpAgent borrowAgent() throws IOException
	{
		checkOpen();
		while (true)
		{
			FtpAgent agent;
			synchronized (idleAgents)
			{
				agent = idleAgents.poll();
			}
			if (agent == null)
			{
				return agentFactory.createAgent(host, port, username, password);
			}
			if (agent.isAlive())
			{
				return agent;
			}
			closeQuietly(agent);
		}
	}

	/**
	 * Hands an agent back to the pool; after a failure it is kept only if it still answers.
	 */
	void releaseAgent(FtpAgent agent, boolean failed)
	{
		if (open && (!failed || agent.isAlive()))
		{
			synchronized (idleAgents)
			{
				idleAgents.push(agent);
			}
		}
		else
		{
			closeQuietly(agent);
		}
	}

	private static void closeQuietly(FtpAgent agent)
	{
		try
		{
			agent.close();
		}
		catch (IOException e)
		{
			// the agent is dropped either way
		}
	}

	<T> T withAgent(AgentCall<T> call) throws IOException
	{
		FtpAgent agent = borrowAgent();
		boolean failed = true;
		try
		{
			T result = call.call(agent);
			failed = false;
			return result;
		}
		finally
		{
			releaseAgent(agent, failed);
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
		FtpAgent agent = borrowAgent();
		try
		{
			return new FtpInputStream(this, agent, agent.retrieve(remotePath, offset));
		}
		catch (IOException | RuntimeException e)
		{
			releaseAgent(agent, true);
			throw e;
		}
	}

	OutputStream newOutputStream(FtpPath path, boolean append) throws IOException
	{
		String remotePath = path.toAbsolutePath().normalize().toString();
		FtpAgent agent = borrowAgent();
		try
		{
			return new FtpOutputStream(this, agent, agent.store(remotePath, append));
		}
		catch (IOException | RuntimeException e)
		{
			releaseAgent(agent, true);
			throw e;
		}
	}

	@Override
	public FtpFileSystemProvider provider()
	{
		return provider;
	}

	/**
	 * Logs out the idle connections and forgets this file system; streams still open keep their
	 * connections until they are closed.
	 */
	@Override
	public void close() throws IOException
	{
		if (!open)
		{
			return;
		}
		open = false;
		provider.removeFileSystem(authority);
		synchronized (idleAgents)
		{
			while (!idleAgents.isEmpty())
			{
				closeQuietly(idleAgents.poll());
			}
		}
	}

	@Override
	public boolean isOpen()
	{
		return open;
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
