/*
 * Field names that ExemplarConfig looks up in the cached record fields, grouped by purpose: main
 * data type and delimiter, mail server settings, sample-receiving notification, and receive
 * status.
 */
package com.renlavex.sapioutils.shared.utilities;

public interface ExemplarConfigDefs {
	public static final String MAIN_DATA_TYPE = "MainDataTypeSelectionList";
	public static final String DELIMITER = "Delimiter";
	
	public static final String SERVER_SMTP = "SMTPServer";
	public static final String SMTP_USERNAME = "SmtpUsername";
	public static final String SERVER_EMAIL = "Email";
	public static final String SERVER_AUTHENTICATION_REQUIRED = "AuthenticationRequired";
	public static final String SERVER_SYSTEM_PASSWORD = "SystemPassword";
	public static final String SERVER_SSL = "SecureSocketLayer";
	public static final String SERVER_PORT = "Port";
	public static final String TLS_ENABLED = "TLSEnabled";
	public static final String TLS_REQUIRED = "TLSRequired";
	
	/**
	 * The user field holds comma-separated user names that are resolved to addresses, while the
	 * email field holds one address per line.
	 */
	public static final String SAMPLE_USERS = "SampleReceivingUserMenu";
	public static final String SAMPLE_EMAILS = "SampleReceivingEmails";
	
	public static final String CUSTOM_STATUS = "CustomReceiveStatus";
	public final static String TUBE_RACK_STORAGE_TYPE = "TubeRackStorageType";
	
}
