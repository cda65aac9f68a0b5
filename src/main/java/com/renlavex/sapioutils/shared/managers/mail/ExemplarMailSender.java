/*
 * Builds a MailSender whose system mail credentials, logger and client callback come from a
 * manager context. Credentials are taken from the configuration's mail server info when it reports
 * that a mail server is set up. Otherwise they are parsed from a four-entry "Mail Server
 * Information" pick list. Any failure along the way is logged, and null credentials are passed to
 * setCredentials.
 */
package com.renlavex.sapioutils.shared.managers.mail;

import com.renlavex.api.servermanager.PickListConfig;
import com.renlavex.api.user.User;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ExemplarMailSender extends MailSender {

	public ExemplarMailSender(ManagerContext managerContext) {		
		this.setCredentials(retrieveSystemCredentials(managerContext));	
		this.setPluginLogger(managerContext.getPluginLogger());
		this.setClientCallback(managerContext.getClientCallback());
	}

	private MailCredentials retrieveSystemCredentials(ManagerContext managerContext) {

		User user = managerContext.getUser();		

		try {
			ExemplarConfig exemplarConfig = new ExemplarConfig(managerContext);
			if (exemplarConfig != null && exemplarConfig.isMailServerSetUp()) {
				MailCredentials credentials = new MailCredentials();
				Map<String, Object> mailServerInfo = exemplarConfig.getMailServerInfo();
				
				// Each map value is cast directly; a value of the wrong type throws
				// ClassCastException, which the catch below turns into null credentials.
				credentials.setSmtpServer((String) mailServerInfo.get("SMTPServer"));
				credentials.setEmailAccount((String) mailServerInfo.get("Email"));
				// A non-blank String "SmtpUsername" is used as given; otherwise the login name
				// falls back to the email account.
				if ((mailServerInfo.get("SmtpUsername") instanceof String) && 
						!StringUtils.isBlank((String) mailServerInfo.get("SmtpUsername"))) {				
					credentials.setSmtpUsername((String) mailServerInfo.get("SmtpUsername"));
				} else {
					credentials.setSmtpUsername(credentials.getEmailAccount());
				}
				credentials.setPassword((String) mailServerInfo.get("SystemPassword"));
				// A missing key gives null here, because the casts do not convert null.
				credentials.setAuthenticationRequired((Boolean) mailServerInfo.get("AuthenticationRequired"));
				credentials.setPort((Integer) mailServerInfo.get("Port"));
				// Boolean.TRUE.equals treats a missing or non-Boolean value as false.
				credentials.setSslEnabled(Boolean.TRUE.equals(mailServerInfo.get("SecureSocketLayer")));
				boolean tlsRequired = Boolean.TRUE.equals(mailServerInfo.get("TLSRequired"));
				boolean tlsEnabled =  Boolean.TRUE.equals(mailServerInfo.get("TLSEnabled"));
				// The TLS flags are set only when true; otherwise they keep the MailCredentials
				// defaults.
				if (tlsRequired) {
					credentials.setTlsRequired(true);
				}
				if (tlsEnabled) {
					credentials.setTlsEnabled(true);
				}
				return credentials;
			} else {				
				// Handles the No Config version (old)
				PickListConfig mailServerInfo = managerContext.getDataMgmtServer().getPickListManager(user).getPickListConfig("Mail Server Information");
				// A missing pick list yields null credentials rather than an error.
				if (mailServerInfo == null) {
					return null;
				}
				List<String> mailInfoList = mailServerInfo.getEntryList();
				return extractInfoNoConfig(mailInfoList);
			}						
		} catch (Throwable t) {
			managerContext.getPluginLogger().logError("Failed to determine system credentials. Error: ", t);

		}		
		return null;
	}

	private MailCredentials extractInfoNoConfig(List<String> mailInfoList) throws MailException {

		// The entries must appear in exactly this order, and each is matched by its prefix.
		if (mailInfoList.size() == 4) {
			if (mailInfoList.get(0).startsWith("SMTP Server:") && 
					mailInfoList.get(1).startsWith("System Email:") && 
					mailInfoList.get(2).startsWith("System Password:") &&
					mailInfoList.get(3).startsWith("Authentication Required:")) {
				MailCredentials credentails = new MailCredentials();
				// The prefix is cut off and the rest is trimmed, so "SMTP Server:  host " gives
				// "host".
				credentails.setSmtpServer(mailInfoList.get(0).substring("SMTP Server:".length()).trim());
				credentails.setEmailAccount(mailInfoList.get(1).substring("System Email:".length()).trim());
				credentails.setSmtpUsername(credentails.getEmailAccount());
				credentails.setPassword(mailInfoList.get(2).substring("System Password:".length()).trim());
				// Only a case-insensitive "true" enables authentication; for example, "yes" gives
				// false.
				credentails.setAuthenticationRequired(mailInfoList.get(3).substring("Authentication Required:".length()).trim().equalsIgnoreCase("true"));
				return credentails;
			}			
		}		
		// This is thrown for any other count or order, and retrieveSystemCredentials catches it,
		// logs it and returns null.
		throw new MailException("There must be exactly four lines of information in the 'Mail Server Information' selection list as follows: " + 
				"'SMTP Server:', 'System Email:', 'System Password:', and 'Authentication Required:'");		
	}	
}
