/*
 * Sends javax.mail messages over SMTP or SMTPS, using the MailCredentials held by the sender.
 * sendEmails clones the credentials and copies the message list, then runs MailSenderRunnable
 * either on a new thread or inline, as chosen by asyncSendingEnabled. The runnable builds session
 * properties layered over the system properties, opens one transport and sends every message to
 * all of its recipients. It closes the transport afterwards and restores the thread's class
 * loader. Credentials must be set before any send call, or MailException is thrown.
 */
package com.renlavex.sapioutils.shared.managers.mail;

import com.google.common.base.Throwables;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;

public class MailSender {
	
	private MailCredentials credentials;
	private PluginLogger pluginLogger;
	private ClientCallbackOperations clientCallback;
	
	/**
	 * An inner, non-static class, so it reads the enclosing sender's asyncSendingEnabled at the
	 * moment a failure happens, not when it was constructed.
	 */
	private final class MailSenderRunnable implements Runnable {
		private final PluginLogger log;
		private final ClientCallbackOperations clientCallback;
		private final MailCredentials credentials;
		private final Collection<Message> messagesToSend;
		
		private MailSenderRunnable(PluginLogger log, ClientCallbackOperations clientCallback,
				MailCredentials credentials, Collection<Message> messages) {
			super();
			this.credentials = credentials;
			this.messagesToSend = messages;
			this.log = log;
			this.clientCallback = clientCallback;
		}
		
		@Override
		public void run() {
			ClassLoader oldClassloader = Thread.currentThread().getContextClassLoader();
			try {
				// Mail providers are resolved through the context class loader
				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				
				// This send's own properties over the system ones, so the values written here stay
				// with its session.
				Properties props = new Properties(System.getProperties());
				
				// The SSL flag picks both the property prefix and the transport protocol below,
				// and the two choices must agree.
				if (credentials.isSslEnabled()) {
					props.setProperty("mail.smtps.host", credentials.getSmtpServer());
					props.setProperty("mail.smtps.auth", Boolean.toString(credentials.isAuthenticationRequired()));
					props.setProperty("mail.smtps.port", Integer.toString(credentials.getPort()));
				} else {
					props.setProperty("mail.smtp.host", credentials.getSmtpServer());
					props.setProperty("mail.smtp.auth", Boolean.toString(credentials.isAuthenticationRequired()));
					props.setProperty("mail.smtp.port", Integer.toString(credentials.getPort()));
				}
				// TLS flags are only ever set to true here; unset, the system value applies.
				if (credentials.isTlsEnabled()) {
					props.setProperty("mail.smtp.starttls.enable",Boolean.TRUE.toString());
				}
				if (credentials.isTlsRequired()) {
					props.setProperty("mail.smtp.starttls.required",Boolean.TRUE.toString());
				}
				// A new session for these properties on every send.
				Session session = Session.getInstance(props,null);
				session.setDebug(false);
				
				Transport transport;
				if (Boolean.TRUE.equals(credentials.isSslEnabled())) {
					transport = session.getTransport("smtps");
				} else {
					transport = session.getTransport("smtp");
				}
				try {
					// Without authentication, the transport connects with null user and password.
					if (credentials.isAuthenticationRequired()) {
						transport.connect(credentials.getSmtpServer(), credentials.getPort(), credentials.getSmtpUsername(), credentials.getPassword());
					} else {
						transport.connect(credentials.getSmtpServer(), credentials.getPort(), null ,null);
					}
					
					// Each message goes to all of its own To, Cc and Bcc recipients, over one
					// shared connection.
					for (Message message : messagesToSend) {
						transport.sendMessage(message, message.getAllRecipients());
					}
				} finally {
					// The connection is closed even if a send fails partway; messages already sent
					// stay sent.
					transport.close();
				}
			} catch (Throwable t) {
				// In inline mode, any failure goes straight to the caller of sendEmails, wrapped
				// unchecked by Guava's propagate.
				if (!asyncSendingEnabled) {
					throw Throwables.propagate(t);
				}
				// Records whether the failure reached a logger, which the finally block below
				// uses.
				boolean logged = false;
				try {
					if (log != null) {
						if (credentials != null) {
							log.logInfo("Logging credentials");
							log.logInfo("Creds SMTP Server: " + credentials.getSmtpServer());
							log.logInfo("Creds Port: " + credentials.getPort());
							log.logInfo("Creds Email Account: " + credentials.getEmailAccount());
							log.logInfo("Creds SMTP Username: " + credentials.getSmtpUsername());
							log.logInfo("Creds Auth Required: " + credentials.isAuthenticationRequired());
							log.logInfo("Creds SSL Enabled: " + credentials.isSslEnabled());
							if (StringUtils.isBlank(credentials.getPassword())) {
								log.logInfo("No Creds Password Present");
							} else {
								log.logInfo("Creds Password is Present, not logged for security");
							}
						}
						if (messagesToSend != null) {
							log.logInfo("Sending " + messagesToSend.size() + " messages");
							for (Message msg : messagesToSend) {
								if (msg == null) {
									log.logInfo("null object in messagesToSend");
								} else {
									try {
										log.logInfo("Message From: " + Arrays.toString(msg.getFrom()));
										log.logInfo("Message Recipients: " + Arrays.toString(msg.getAllRecipients()));
										log.logInfo("Message Subject: " + msg.getSubject());
									} catch (Throwable msgLogT) {
										log.logInfo("Failed to log message: " + msg.toString(), msgLogT);
									}
								}
							}
						} else {
							log.logInfo("messagesToSend is null");
						}
						
						log.logError("Failed to send mail", t);
						logged = true;
					}
					// Shows the failure message to the client when a callback is set. A failure to
					// display is itself only logged.
					if (clientCallback != null) {
						try {
							clientCallback.displayError("Failed to send mail, reason: " + t.getMessage());
						} catch (ServerException|RemoteException exception) {
							if (log != null) {
								log.logError("Failed to display error on clientCallback", exception);
							}
						}
					}
				} finally {
					// With no logger, the failure is rethrown as IllegalStateException; on the
					// async thread, this ends that thread.
					if (!logged) {
						throw new IllegalStateException("Failed to send mail", t);
					}
				}
			} finally {
				// Restores the caller's class loader, since the inline mode runs on the caller's
				// own thread.
				Thread.currentThread().setContextClassLoader(oldClassloader);
			}
		}
	}
	
	/**
	 * Sending is asynchronous by default, so send calls return before delivery is attempted and
	 * failures are only logged or shown.
	 */
	private boolean asyncSendingEnabled = true;
	
	public boolean isAsyncSendingEnabled() {
		return asyncSendingEnabled;
	}
	
	public void setAsyncSendingEnabled(boolean asyncSending) {
		this.asyncSendingEnabled = asyncSending;
	}
	
	public PluginLogger getPluginLogger() {
		return pluginLogger;
	}
	
	public void setPluginLogger(PluginLogger logger) {
		this.pluginLogger = logger;
	}
	
	public ClientCallbackOperations getClientCallback()  {
		return clientCallback;
	}
	public void setClientCallback(ClientCallbackOperations clientCallback)  {
		this.clientCallback = clientCallback;
	}

	public MailCredentials getCredentials() {
		return credentials;
	}

	public void setCredentials(MailCredentials credentials) {
		this.credentials = credentials;
	}
	
	public void sendApacheEmails(org.apache.commons.mail.Email... emails) throws MailException, MessagingException, EmailException {
		sendApacheEmails(Arrays.asList(emails));
	}
	
	/**
	 * Builds a MIME message only for emails that do not have one yet, taking host and port from
	 * the credentials; the StartTLS setting follows the SSL flag. Emails that were already built
	 * are sent as they are.
	 */
	public void sendApacheEmails(Collection<org.apache.commons.mail.Email> emails) throws MailException, MessagingException, EmailException {
		if (credentials == null) {
			throw new MailException("No credentials present to send messages with");
		}
		List<Message> messagesToSend = new ArrayList<>(emails.size());
		for (org.apache.commons.mail.Email email : emails) {
			if (email.getMimeMessage() == null) {
				email.setHostName(credentials.getSmtpServer());
				email.setSmtpPort(credentials.getPort());
				email.setStartTLSEnabled(credentials.isSslEnabled());
				email.buildMimeMessage();
			}
			messagesToSend.add(email.getMimeMessage());
		}
		sendEmails(messagesToSend);
	}
	
	public void sendEmails(Message... mailMessages) throws MailException, MessagingException {
		sendEmails(Arrays.asList(mailMessages));
	}
	
	public void sendEmails(Collection<Message> mailMessages) throws MailException, MessagingException {
		if (credentials == null) {
			throw new MailException("No credentials present to send messages with");
		}
		// The credentials are deep-copied by serialization and the messages are copied into a new
		// list, so later changes to this sender or to the caller's collection do not reach a send
		// that is already running.
		if (asyncSendingEnabled) {
			Thread emailThread = new Thread(new MailSenderRunnable(getPluginLogger(), getClientCallback(),
					SerializationUtils.clone(getCredentials()), new ArrayList<>(mailMessages)));
			emailThread.start();
		} else {
			new MailSenderRunnable(getPluginLogger(), getClientCallback(),
					SerializationUtils.clone(getCredentials()), new ArrayList<>(mailMessages)).run();
		}
	}

}
