/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.context.standalone;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.user.User;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import org.slf4j.LoggerFactory;

/**
 * The root context of a standalone client: a user logged in to a server, with no plug-in run and
 * no client callback (unless one is set).
 */
public class ExemplarStandaloneContextRoot extends ExemplarContext {

	public ExemplarStandaloneContextRoot(DataMgmtServer dataMgmtServer, User user) {
		super(dataMgmtServer, user, LoggerFactory.getLogger(ExemplarStandaloneContextRoot.class));
	}
}
