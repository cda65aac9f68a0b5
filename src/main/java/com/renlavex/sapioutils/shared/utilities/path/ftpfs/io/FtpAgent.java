package com.renlavex.sapioutils.shared.utilities.path.ftpfs.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * One logged-in FTP control connection. Paths are absolute, '/'-separated server paths. An agent
 * runs one command at a time: while a stream it handed out is open, it must not be used.
 */
public interface FtpAgent extends Closeable
{

	/**
	 * @return the entry of that path, or null when there is none
	 */
	FtpFileEntry stat(String path) throws IOException;

	/**
	 * @return the entries of a directory, without "." and ".."
	 */
	List<FtpFileEntry> list(String directory) throws IOException;

	/**
	 * Starts a download from the given byte offset; closing the stream once ends the transfer and
	 * closes this agent.
	 */
	InputStream retrieve(String path, long offset) throws IOException;

	/**
	 * Starts an upload that replaces the file, or adds to its end when append is set; closing the
	 * stream once ends the transfer and closes this agent.
	 */
	OutputStream store(String path, boolean append) throws IOException;

	void deleteFile(String path) throws IOException;

	void makeDirectory(String path) throws IOException;

}
