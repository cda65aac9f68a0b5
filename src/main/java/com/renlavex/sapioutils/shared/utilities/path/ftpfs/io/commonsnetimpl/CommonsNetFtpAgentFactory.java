package com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.commonsnetimpl;

import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpAgent;
import com.renlavex.sapioutils.shared.utilities.path.ftpfs.io.FtpAgentFactory;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Opens FTP agents on Apache commons-net: UTF-8 control connection, login, binary transfers,
 * passive data connections.
 */
public class CommonsNetFtpAgentFactory implements FtpAgentFactory
{

	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);

	@Override
	public FtpAgent createAgent(String host, int port, String username, String password) throws IOException
	{
		FTPClient client = new FTPClient();
		client.setControlEncoding("UTF-8");
		client.setConnectTimeout((int) CONNECT_TIMEOUT.toMillis());
		try
		{
			client.connect(host, port);
			if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
			{
				throw new IOException("FTP server " + host + ":" + port + " refused the connection: " + client.getReplyString().trim());
			}
			if (!client.login(username, password))
			{
				throw new AccessDeniedException(host + ":" + port, null, "FTP login refused for " + username + ": " + client.getReplyString().trim());
			}
			if (!client.setFileType(FTP.BINARY_FILE_TYPE))
			{
				throw new IOException("FTP server " + host + ":" + port + " refused binary mode: " + client.getReplyString().trim());
			}
			client.enterLocalPassiveMode();
			return new CommonsNetFtpAgent(client);
		}
		catch (IOException | RuntimeException e)
		{
			if (client.isConnected())
			{
				try
				{
					client.disconnect();
				}
				catch (IOException suppressed)
				{
					e.addSuppressed(suppressed);
				}
			}
			throw e;
		}
	}
}
