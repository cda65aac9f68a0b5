/*
 * Holds a list of server login candidates and, on open, builds one RMI session to the data
 * management server for the current candidate. It then keeps the server, session, user, root
 * record and record manager for callers. Candidates come from the constructors, from addUser, or
 * from a file parsed in the constructor, and the first one added becomes current. open(true) walks
 * the list until one login succeeds, while close ends the session and clears the connected flag
 * that gates every getter. The class also listens for session callbacks and closes itself when the
 * session is killed or the password expires.
 */
package com.renlavex.sapioutils.client.standalone;

import com.renlavex.api.connection.VeloxServerLocator;
import com.renlavex.api.conversation.VeloxConversationMessage;
import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.datarecord.DataRecordUpdate;
import com.renlavex.api.eln.notebookexperiment.NotebookExperimentEvent;
import com.renlavex.api.session.Session;
import com.renlavex.api.session.SessionBuilder;
import com.renlavex.api.session.SessionCallbackHandler;
import com.renlavex.api.session.SessionClientListener;
import com.renlavex.api.session.SessionManager;
import com.renlavex.api.session.VeloxMessage;
import com.renlavex.api.user.User;
import com.renlavex.util.LogWriter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VeloxConnection implements SessionClientListener {

    private UserHolder currentUser = null;
    /**
     * Kept in insertion order, which is the order open(true) tries them in.
     */
    private List<UserHolder> availableUsers = new ArrayList<VeloxConnection.UserHolder>();

    private DataMgmtServer dataMgmtServer;
    private SessionCallbackHandler sessionCallbackHandler;
    private Session session;
    private LogWriter logger = new LogWriter("Velox Connection");
    private User user;
    private DataRecord rootDataRecord;
    private DataRecordManager dataRecordManager;

    /**
     * Only open sets this true, and close always resets it. The getters return null while it is
     * false, even if stale objects from an earlier session remain in the fields.
     */
    private boolean connected = false;

    public VeloxConnection() {
        super();
    }

    public VeloxConnection(String host, String username, String password) {
        // 1099 is the default RMI registry port.
        this(host, 1099, username, password);
    }

    public VeloxConnection(String host, int rmiPort, String username, String password) {
        // Passing null as the GUID makes open use a portal login for this user.
        this(host, rmiPort, null, username, password);
    }

    /**
     * This holder has no GUID, so open logs in through the portal and leaves the root record and
     * record manager unset.
     */
    public VeloxConnection(String host, String accountName, int rmiPort, String username, String password) {
        super();
        currentUser = new UserHolder(host, accountName, rmiPort, username, password);
        addUser(currentUser);
    }

    public VeloxConnection(String host, int rmiPort, String guid, String username, String password) {
        super();
        currentUser = new UserHolder(host, rmiPort, guid, username, password);
        addUser(currentUser);
    }

    /**
     * Each line of the file describes one user as comma-separated Key:Value pairs. Keys match
     * case-insensitively and unknown keys are ignored. Host, User, Password and Port are required,
     * while GUID is optional. For example, "Host: srv, Port: 1099, User: ann, Password: pw" adds a
     * portal user on srv at port 1099.
     */
    public VeloxConnection(String filePath) {
        try {
            if (filePath == null || (filePath = filePath.trim()).isEmpty())
                throw new Exception("File path is empty.");

            BufferedReader reader = new BufferedReader(new FileReader(filePath));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String inputHost = null;
                    String inputUser = null;
                    String inputPassword = null;
                    Integer inputPort = null;
                    String inputGuid = null;
                    String[] splitLine = line.split(",");

                    for (String s : splitLine) {
                        // The value is all the text after the first colon, so it may itself
                        // contain colons or be empty.
                        String[] splitPair = s.split(":", 2);
                        // A non-numeric Port value throws NumberFormatException, which the outer
                        // catch logs like any other failure.
                        if (splitPair[0].trim().equalsIgnoreCase("Host"))
                            inputHost = splitPair[1].trim();
                        else if (splitPair[0].trim().equalsIgnoreCase("User"))
                            inputUser = splitPair[1].trim();
                        else if (splitPair[0].trim().equalsIgnoreCase("Password"))
                            inputPassword = splitPair[1].trim();
                        else if (splitPair[0].trim().equalsIgnoreCase("Port"))
                            inputPort = Integer.parseInt(splitPair[1].trim());
                        else if (splitPair[0].trim().equalsIgnoreCase("GUID"))
                            inputGuid = splitPair[1].trim();
                    }

                    // A line missing a required key stops reading, but users added from earlier
                    // lines stay in the list.
                    if (inputHost == null || inputUser == null || inputPassword == null || inputPort == null)
                        throw new Exception("Input file has an incorrect format.");
                    else
                        addUser(inputHost, inputPort, inputGuid, inputUser, inputPassword);
                }
            } finally {
                // Closed in finally so the file handle is released even when a line is rejected.
                reader.close();
            }
        } catch (Exception e) {
            // Failures are only logged and not rethrown, so the object can end up holding no
            // users.
            logger.logError(e);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public User getUser() {
        return connected ? user : null;
    }

    public DataRecordManager getDataRecordManager() {
        return connected ? dataRecordManager : null;
    }

    public DataMgmtServer getDataMgmtServer() {
        return connected ? dataMgmtServer : null;
    }

    public DataRecord getRootDataRecord() {
        return connected ? rootDataRecord : null;
    }

    public boolean openFromFile() throws VeloxConnectionException {
        return open(true);
    }

    /**
     * If already connected, the loop does not run and true is returned. Each failed attempt is
     * logged and skipped, and because open() closes on failure, the next candidate starts with the
     * connected flag cleared. An empty list throws at once. currentUser is left pointing at the
     * last candidate tried, whether it succeeded or not.
     */
    public boolean open(boolean useAnyUser) throws VeloxConnectionException {
        if (useAnyUser) {
            int index = 0;
            while (!connected && index < availableUsers.size()) {
                currentUser = availableUsers.get(index);
                // Logs host, port, user name and GUID, but not the password.
                logger.logInfo("Connecting to: \nUserName: " + currentUser.username
                        + "\nRmiPort: " + currentUser.rmiPort + "\nServerHost: "
                        + currentUser.serverHost + "\nAppGUID: " + currentUser.guid);

                try {
                    open();
                } catch (VeloxConnectionException e) {
                    logger.logError(e);
                }
                index++;
            }

            if (!connected)
                throw new VeloxConnectionException("Connection refused for all users.");
            else
                return connected;
        } else
            return open();
    }

    /**
     * Does nothing when already connected. Otherwise it logs in as currentUser: a blank GUID
     * selects a portal session, and any other value an app session under that GUID. With no user
     * added, currentUser is null, and the resulting NullPointerException is wrapped like any other
     * failure.
     */
    public boolean open() throws VeloxConnectionException {
        try {
            if (!connected) {
                dataMgmtServer = VeloxServerLocator.getInstance().getDataMgmtServer(currentUser.serverHost,
                        currentUser.rmiPort);

                SessionManager sessionManager = dataMgmtServer.getSessionManager();
                sessionCallbackHandler = new SessionCallbackHandler();
                // The connection registers itself so session events reach the listener methods
                // below.
                sessionCallbackHandler.addSessionClientListener(this);

                SessionBuilder sessionBuilder;
                boolean isPortalConnection = false;

                if (StringUtils.isBlank(currentUser.guid)) {
                    isPortalConnection = true;
                    sessionBuilder = sessionManager.sessionBuilder(sessionCallbackHandler).portal()
                            .username(currentUser.username).password(currentUser.password);
                } else {
                    sessionBuilder = sessionManager.sessionBuilder(sessionCallbackHandler)
                            .appGuid(currentUser.guid)
                            .username(currentUser.username).password(currentUser.password);

                }
                session = sessionManager.buildSession(sessionBuilder);
                user = session.getUser();
                // Portal sessions skip these lookups, so the root record and record manager keep
                // whatever they held before, which is null on a first connect.
                if (!isPortalConnection) {
                    rootDataRecord = user.getRootDirectory();
                    dataRecordManager = dataMgmtServer.getDataRecordManager(user);
                }
                connected = true;
            }

            return connected;
        } catch (Throwable t) {
            // Any failure, checked or not, first releases whatever was set up and is then rethrown
            // wrapped in VeloxConnectionException.
            close();
            throw new VeloxConnectionException(t);
        }
    }

    /**
     * Logs out, ends the session and disconnects the callback handler, in that order. The first
     * step that throws skips the rest, and its error is wrapped. The fields are not cleared, so a
     * later close tries these steps again.
     */
    public void close() throws VeloxConnectionException {
        try {
            if (user != null)
                user.logout();

            if (session != null)
                session.endSession();

            if (sessionCallbackHandler != null)
                sessionCallbackHandler.disconnect();
        } catch (Throwable t) {
            throw new VeloxConnectionException(t);
        } finally {
            // Runs even on failure, so the connection always reads as closed afterwards.
            connected = false;
        }
    }

    public void displayMessageReceived(EventObject event) {
        // The event object is unused; the text comes from the handler's last received message.
        String message = sessionCallbackHandler.getLastMessage();
        System.out.println(message);
    }

    /**
     * Record updates are ignored, as are the messages, definition changes and notebook events
     * handled by the empty methods further down.
     */
    public void processUpdateEvents(List<DataRecordUpdate> updates) {
    }

    public void sessionKilled() {
        try {
            System.out.println("Session killed.");
            // Errors from close are caught and dropped here so the callback returns normally.
            close();
        } catch (Exception e) {

        }
    }

    public void userPasswordExpired(EventObject event) {
        try {
            System.out.println("Password expired.");
            close();
        } catch (Exception e) {

        }
    }

    private void addUser(UserHolder user) {
        availableUsers.add(user);
        // Only the first user added becomes current automatically; later ones are just candidates
        // for open(true).
        if (availableUsers.size() == 1)
            currentUser = user;
    }

    public void addUser(final String serverHost, final String accountName, final int rmiPort, final String username,
            final String password) {
        addUser(new UserHolder(serverHost, accountName, rmiPort, username, password));
    }

    public void addUser(final String serverHost, final int rmiPort, final String guid, final String username,
            final String password) {
        addUser(new UserHolder(serverHost, rmiPort, guid, username, password));
    }

    /**
     * A plain credential record. The constructor that built it decides the login path, since only
     * the GUID form sets guid. accountName is stored but open never reads it.
     */
    private class UserHolder {

        String serverHost;
        String accountName;
        int rmiPort;
        String guid;
        String username;
        String password;

        public UserHolder(String host, String accountName, int port, String user, String password) {
            this.serverHost = host;
            this.accountName = accountName;
            this.rmiPort = port;
            this.username = user;
            this.password = password;
        }

        public UserHolder(String host, int port, String appGuid, String user, String password) {
            this.serverHost = host;
            this.rmiPort = port;
            this.guid = appGuid;
            this.username = user;
            this.password = password;
        }
    }

    public void processVeloxMessages(List<VeloxMessage> veloxMessages) {
    }

    public void processConversationMessage(VeloxConversationMessage veloxConversationMessage) {
    }

    public void dataDefinitionsChanged() {
    }

    public void processENotebookEvents(List<NotebookExperimentEvent> events) {
    }
}
