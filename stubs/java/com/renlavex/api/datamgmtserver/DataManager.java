/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datamgmtserver;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;
import java.rmi.RemoteException;

/** Attachment contents of records, for one user. Contents are kept by the server by record id. */
public class DataManager {
	private final DataMgmtServer server;

	public DataManager(DataMgmtServer server, User user) {
		this.server = server;
	}

	/**
	 * Stores the content for the attachment record (at once, not staged).
	 *
	 * @param fileName only kept for the record's own fields, which the caller sets
	 * @param listener not used by the stand-in (callers pass null)
	 */
	public void uploadAttachment(User user, DataRecord attachment, byte[] content, String fileName, Object listener)
			throws RemoteException, ServerException {
		if (content == null) {
			throw new ServerException("No content to upload for " + attachment);
		}
		server.getRecordStore().putAttachment(attachment.getRecordId(), content);
	}

	/**
	 * The stored content of the attachment record, also written to out when that is not null.
	 * A record with no uploaded content fails.
	 */
	public byte[] extractAttachment(User user, DataRecord attachment, OutputStream out) throws RemoteException, ServerException {
		byte[] content = server.getRecordStore().getAttachment(attachment.getRecordId());
		if (content == null) {
			throw new ServerException("No content was uploaded for " + attachment);
		}
		if (out != null) {
			try {
				out.write(content);
			} catch (IOException e) {
				throw new ServerException("Cannot write the content of " + attachment, e);
			}
		}
		return content;
	}
}
