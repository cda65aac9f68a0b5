package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.servermanager.PickListConfig;
import com.renlavex.api.util.ServerException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.rmi.RemoteException;
import java.util.List;

/**
 * <p>
 * A helper subclass of manager that allows the interaction with file attachments in the file system.
 * </p>
 */
public abstract class AttachmentManager extends ManagerBase
{

	/**
	 * Commonly used image extensions.
	 */
	public static final String[] IMAGE_EXTENSIONS = new String[]
	{ ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tif", ".tiff", ".raw", ".svg", ".img", ".pdf" };

	/**
	 * AttachmentManager constructor
	 *
	 * @param managerContext
	 */
	public AttachmentManager(final ManagerContext managerContext)
	{
		this.setManagerContext(managerContext);
	}

	/**
	 * <p>
	 * Retrieves the root file attachment path from the given {@link PickListConfig} item.
	 * </p>
	 *
	 * @param listName
	 *            String of list name in the DB.
	 * @param prefix
	 *            Prefix string of the specific item to find.
	 * @return Returns string of the location of the root location for file attachments.
	 * @throws ServerException
	 *             If the entry specified does not exist in the {@link PickListConfig}.
	 * @throws RemoteException
	 *             If a remote call fails.
	 * @see #getFolderPath(String)
	 */
	protected String getFolderPath(final String listName, final String prefix)
		throws ServerException, RemoteException
	{
		final PickListConfig printersList = this.dataMgmtServer.getPickListManager(this.user).getPickListConfig(listName);
		// A missing selection list is reported as a ServerException rather than returned as null.
		if (printersList == null)
		{
			throw new ServerException("'" + listName + "' selection list does not exist.");
		}
		final List<String> printers = printersList.getEntryList();
		for (final String printer : printers)
		{
			// With no prefix the first entry in the list is returned as the path, whatever it
			// holds.
			if (prefix == null)
			{
				return printer;
			}

			if (printer.startsWith(prefix + ": "))
			{
				// The entry is stored as "prefix: path", so only the text after the prefix and its
				// colon-space separator is returned; for prefix "Root" the entry "Root: /data"
				// yields "/data".
				return printer.substring((prefix + ": ").length());
			}
		}
		// Reached when the list is empty or no entry starts with the prefix followed by ": ".
		final StringBuilder error = new StringBuilder(
				"Can not locate path because there is not an entry in the '" + listName + "' selection list");
		if (prefix == null)
		{
			error.append('.');
		}
		else
		{
			error.append(" prefixed with '" + prefix + "'.");
		}
		throw new ServerException(error.toString());
	}

	/**
	 * <p>
	 * Retrieves the file attachment path from the given {@link PickListConfig} item.
	 * </p>
	 *
	 * @param listName
	 *            String of list name in the DB.
	 * @return Returns string of the location of the root location for file attachments.
	 * @throws RemoteException
	 *             If a remote call fails.
	 * @see #getFolderPath(String, String)
	 */
	protected String getFolderPath(final String listName)
		throws RemoteException, ServerException
	{
		// A null prefix makes the two-argument overload return the first entry in the list.
		return this.getFolderPath(listName, null);
	}

	/**
	 * Creates byte array from file located at filePath.
	 *
	 * @param filePath
	 * @return A byte array containing the file.
	 * @throws IOException
	 */
	public static byte[] getBytesFromFile(final String filePath)
		throws IOException
	{
		byte[] bytes = null;
		final RandomAccessFile file = new RandomAccessFile(filePath, "r");
		try
		{
			final long fileLength = file.length();
			// Java arrays are indexed by int, so a file longer than Integer.MAX_VALUE bytes cannot
			// fit in one byte array.
			if (fileLength > Integer.MAX_VALUE) // If file is bigger than a 2 GB, we can't read the bytes with a byte array
			{
				throw new ArrayIndexOutOfBoundsException(
						"File at '" + filePath + "' is too large to create a byte array from. (Max size ~2GB)");
			}
			bytes = new byte[(int) fileLength];
			// A single read call fills the array from the start of the file; its return count is
			// not checked.
			file.read(bytes);
		}
		finally
		{
			// The file handle is closed even when the size check throws.
			file.close();
		}
		return bytes;
	}

}
