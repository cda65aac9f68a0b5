/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.session;

import com.renlavex.api.conversation.VeloxConversationMessage;
import com.renlavex.api.datarecord.DataRecordUpdate;
import com.renlavex.api.eln.notebookexperiment.NotebookExperimentEvent;

import java.util.EventObject;
import java.util.List;

/** Receives what the server pushes to a client session. */
public interface SessionClientListener {
	void displayMessageReceived(EventObject event);

	void processUpdateEvents(List<DataRecordUpdate> updates);

	void sessionKilled();

	void userPasswordExpired(EventObject event);

	void processVeloxMessages(List<VeloxMessage> veloxMessages);

	void processConversationMessage(VeloxConversationMessage veloxConversationMessage);

	void dataDefinitionsChanged();

	void processENotebookEvents(List<NotebookExperimentEvent> events);
}
