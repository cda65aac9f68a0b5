/*
 * Base for standalone tasks: execute copies the connection's record manager, user and data
 * management server into protected fields, then returns the result of the subclass's performTask.
 */
package com.renlavex.sapioutils.client.standalone;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;

public abstract class VeloxTask<T> implements VeloxExecutable<T> {
	protected DataRecordManager dataRecordManager;
	protected User user;
	protected DataMgmtServer dataMgmtServer;
	
	@Override
	public T execute(VeloxConnection conn) throws VeloxStandaloneException {
		// This must run before performTask so that its fields hold this connection's values.
		init(conn);
		return performTask();
	}
	
	private void init(VeloxConnection conn) {
		dataRecordManager = conn.getDataRecordManager();
		user = conn.getUser();
		dataMgmtServer = conn.getDataMgmtServer();
	}
	public abstract T performTask() throws VeloxStandaloneException;
}
