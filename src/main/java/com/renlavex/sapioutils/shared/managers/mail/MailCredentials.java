package com.renlavex.sapioutils.shared.managers.mail;

import java.io.Serializable;

/**
 * The SMTP server and account that mail is sent through. Serializable so that a sender can hand a
 * copy of it to the thread that sends.
 */
public class MailCredentials implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Port used while none is set, the plain SMTP port.
	 */
	public static final int DEFAULT_PORT = 25;

	private String smtpServer;
	private String emailAccount;
	private String smtpUsername;
	private String password;
	private int port = DEFAULT_PORT;
	private boolean authenticationRequired;
	private boolean sslEnabled;
	private boolean tlsEnabled;
	private boolean tlsRequired;

	public String getSmtpServer() {
		return smtpServer;
	}

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public String getEmailAccount() {
		return emailAccount;
	}

	public void setEmailAccount(String emailAccount) {
		this.emailAccount = emailAccount;
	}

	public String getSmtpUsername() {
		return smtpUsername;
	}

	public void setSmtpUsername(String smtpUsername) {
		this.smtpUsername = smtpUsername;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return port;
	}

	/**
	 * A null port sets {@link #DEFAULT_PORT}.
	 */
	public void setPort(Integer port) {
		this.port = port == null ? DEFAULT_PORT : port;
	}

	public boolean isAuthenticationRequired() {
		return authenticationRequired;
	}

	/**
	 * A null value means no authentication.
	 */
	public void setAuthenticationRequired(Boolean authenticationRequired) {
		this.authenticationRequired = Boolean.TRUE.equals(authenticationRequired);
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public boolean isTlsEnabled() {
		return tlsEnabled;
	}

	public void setTlsEnabled(boolean tlsEnabled) {
		this.tlsEnabled = tlsEnabled;
	}

	public boolean isTlsRequired() {
		return tlsRequired;
	}

	public void setTlsRequired(boolean tlsRequired) {
		this.tlsRequired = tlsRequired;
	}
}
