package com.renlavex.sapioutils.shared.utilities.path.ftpfs.io;

import java.io.IOException;

/**
 * Opens logged-in FTP agents; the FTP file systems get their connections here.
 */
public interface FtpAgentFactory
{

	FtpAgent createAgent(String host, int port, String username, String password) throws IOException;

}
