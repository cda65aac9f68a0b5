/*
 * Sends one mail message on a background thread, using the SMTP settings and message handling
 * inherited from SapioMail. Every constructor chains down to one of two full constructors, which
 * pass the server, port, SSL and TLS flags to the superclass and take the logger, client callback
 * and configuration from the manager context. Callers set the body and attachments and then call a
 * send method, which starts a new Thread running run(). run applies the stored body and
 * attachments, sends with or without credentials, and on failure retries once with the configured
 * system email as From before reporting the error.
 */
package com.renlavex.sapioutils.shared.managers.mail;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.util.LogWriter;

import java.rmi.RemoteException;
import java.util.Map;

import javax.mail.Address;

import org.apache.commons.lang3.StringUtils;

/**
 * A generic class for sending emails in sapio.  A <code>DataRecord</code> may be passed in.  If there are any attachments to the email,
 * it is the responsibility of the caller to save out the attachments to disk and pass the local FILE PATH to this class using
 * the <code>setAttachmentPath</code> method.
 * 
 * @see <code>SapioMail</code>
 */
public class Email extends SapioMail implements Runnable {

	private boolean authentication;
	private String smtpUsername;
	private String systemPassword;	
	private DataRecord emailRecord;
	private String attachmentPath;
	private Map<String, byte[]> attachmentMap;	
	private String body;
	private boolean htmlBodyContent;	
	private ManagerContext managerContext;	

	private ExemplarConfig exemplarConfig;
	private PluginLogger pluginLogger;
	private ClientCallbackOperations clientCallback;

	/**
	 * Instantiates a new email with only the provided arguments.
	 * 
	 * @param smtpServer - must not be null
	 * @param managerContext
	 */
	public Email(String smtpServer, ManagerContext managerContext) {		
		// The casts pick the overload when null is passed for an omitted setting; the same pattern
		// is used in the other short constructors.
		this(smtpServer, (Integer) null, (Boolean) null, (DataRecord) null, managerContext);
	}

	public Email(String smtpServer, Integer port, ManagerContext managerContext) {		
		this(smtpServer, port, (Boolean) null, (DataRecord) null, managerContext);
	}

	public Email(String smtpServer, Integer port, Boolean ssl, ManagerContext managerContext) {		
		this(smtpServer, port, ssl, (DataRecord) null, managerContext);
	}

	public Email(String smtpServer, DataRecord emailRecord, ManagerContext managerContext) {		
		// Without a port, delegates with authentication off and no username or password.
		this(smtpServer, false, (String) null, (String) null, emailRecord, managerContext);
	}

	public Email(String smtpServer, Integer port, DataRecord emailRecord, ManagerContext managerContext) {		
		this(smtpServer, port, false, (String)  null, (String) null,  emailRecord, managerContext);
	}

	public Email(String smtpServer, Integer port, Boolean ssl, DataRecord emailRecord, ManagerContext managerContext) {		
		this(smtpServer, port, ssl, false, (String)  null, (String) null,  emailRecord, managerContext);
	}

	public Email(String smtpServer, 
			boolean authentication,
			String systemEmail,
			String systemPassword,
			DataRecord emailRecord,
			ManagerContext managerContext) {

		this(smtpServer, (Integer) null, authentication, systemEmail, systemPassword, emailRecord,managerContext);
	}

	public Email(String smtpServer, 
			Integer port,
			boolean authentication,
			String systemEmail,
			String systemPassword,
			DataRecord emailRecord,
			ManagerContext managerContext) {

		this(smtpServer, port, (Boolean) null, authentication, systemEmail, systemPassword, emailRecord,managerContext);
	}
	
	public Email(String smtpServer, 
			Integer port,
			Boolean ssl,
			boolean authentication,
			String smtpUsername,
			String systemPassword,
			DataRecord emailRecord,
			ManagerContext managerContext) {

		// This constructor passes false for both TLS flags; use the ten-argument constructor to
		// turn TLS on.
		super(smtpServer, authentication, port, ssl, false, false);
		this.authentication = authentication;
		this.smtpUsername = smtpUsername;
		this.systemPassword = systemPassword;
		this.emailRecord = emailRecord;
		this.htmlBodyContent = false; 		// For plain text as body
		this.managerContext = managerContext;		
		// managerContext is dereferenced here, so it must not be null.
		this.pluginLogger = managerContext.getPluginLogger();
		this.clientCallback = managerContext.getClientCallback();
		
		try {			
			// If this fails, only the stack trace is printed and exemplarConfig stays null; the
			// From fallback in run() then ends in its own catch block.
			this.exemplarConfig = new ExemplarConfig(managerContext);
		} catch (RemoteException | NotFound | IoError | ServerException e) {
			e.printStackTrace();
		}
	}
	
	public Email(String smtpServer, 
			Integer port,
			Boolean ssl,
			Boolean tlsEnabled,
			Boolean tlsRequired,
			boolean authentication,
			String smtpUsername,
			String systemPassword,
			DataRecord emailRecord,
			ManagerContext managerContext) {

		super(smtpServer, authentication, port, ssl, tlsEnabled, tlsRequired);
		this.authentication = authentication;
		this.smtpUsername = smtpUsername;
		this.systemPassword = systemPassword;
		this.emailRecord = emailRecord;
		this.htmlBodyContent = false; 		// For plain text as body
		this.managerContext = managerContext;		
		this.pluginLogger = managerContext.getPluginLogger();
		this.clientCallback = managerContext.getClientCallback();
		
		try {			
			this.exemplarConfig = new ExemplarConfig(managerContext);
		} catch (RemoteException | NotFound | IoError | ServerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls the superclass send methods directly, because this class overrides both to start a new
	 * thread, and calling them here would start another thread instead of sending.
	 */
	private void runImpl() throws MailException {
		if (authentication) {
			super.send(smtpUsername, systemPassword);
		} else {
			super.send();
		}
	}
	
	// Sends the email; runs in the background thread started by send().
	@Override
	public void run() {	
				
		// The context class loader is switched to this class's loader for the whole send and
		// restored in the finally block, so lookups made through the thread context loader resolve
		// against this class's loader.
		ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
		// This starts true only if a callback exists, and it is cleared when the fallback send
		// succeeds, so the user sees no error dialog in that case.
		boolean logClientCallback = clientCallback != null;
		try {
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			// The body and attachments are applied here, on the sending thread, so setters take
			// effect only if they are called before send().
			setBody(body, htmlBodyContent, attachmentPath, attachmentMap);						
			try {
				runImpl();
			} catch (Throwable runT) {
				try {
					pluginLogger.logInfo("Attempting to set From as System email as fallback ");
					// OK the main send failed and we need to set the from as System Email
					String systemEmail = (String) exemplarConfig.getExemplarConfigValues().get("Email");
					if (!StringUtils.isBlank(systemEmail)) {
						boolean fromSystemEmail = false;
						for (Address from : this.getFrom()) {
							pluginLogger.logInfo("Original From: " + from);
							// A case-insensitive substring match, so a From that carries a display
							// name around the system address still counts as already being the
							// system email, and no retry is made.
							if (String.valueOf(from).trim().toLowerCase().contains(systemEmail.trim().toLowerCase())) {
								fromSystemEmail = true;
								break;
							}
						}
						if (!fromSystemEmail) {
							this.setFrom(systemEmail);
							runImpl();
							// This is reached only if the retry returned normally.
							logClientCallback = false;
						}
					}
				} catch (Throwable systemEmailT) {		
					if (pluginLogger != null) {						
						pluginLogger.logError(systemEmailT,  "Error sending system email");
					}
				}
				// The original failure is rethrown even when the retry succeeded, so it is still
				// logged below.
				throw runT;
			}
		} 
		catch (MailException me) {			
			if (pluginLogger != null) {				
				pluginLogger.logError(me,  "Error sending email");
				pluginLogger.logInfo("Super Details: \r\n" + super.toString());
				pluginLogger.logInfo("Authentication: " + authentication);
				pluginLogger.logInfo("SMTP Username: " + smtpUsername);
				// The password itself is never logged, only whether it is blank.
				if (StringUtils.isBlank(systemPassword)) {
					pluginLogger.logInfo("System Password: Blank");
				} else {
					pluginLogger.logInfo("System Password: Not Blank, Hidden for Security");
				}
			} else {
				new LogWriter(this.getClass()).logError(me,  "Error sending email");
			}
			if (logClientCallback) {
				try {
					this.clientCallback.displayError("Error sending email:" + me);
				} catch (ServerException | RemoteException ex) {
					// Ignore
				}
			}
		} finally {
			Thread.currentThread().setContextClassLoader(oldClassLoader);
		}

	}

	// Gets the Sapio data record
	public DataRecord getDataRecord() {		
		return emailRecord;
	}

	// Sets the body of the email
	public void setBody(String body) {
		this.body = body;
	}

	// Sets the body of the email
	public void setBody(String body, boolean htmlBodyContent) {
		this.body = body;
		this.htmlBodyContent = htmlBodyContent;
	}
	
	// Sets the file path for the attachment (if any)
	public void setAttachmentPath(String attachmentPath) {		
		this.attachmentPath = attachmentPath;		
	}		

	// Sets the in-memory attachments (if any)
	public void setAttachmentMap(Map<String, byte[]> attachmentMap) {		
		this.attachmentMap = attachmentMap;		
	}		

	/**
	 * Send as a separate thread.
	 */
	@Override
	public void send() {		
		(new Thread(this)).start();
	}

	@Override
	public void send(String smtpUsername, String systemPassword) {
		// Turns on authentication both in the local flag read by runImpl and in the superclass,
		// then stores the credentials before the thread starts.
		this.authentication = true;
		setAuth(true);
		this.smtpUsername = smtpUsername;
		this.systemPassword = systemPassword;
		send();
	}
}
