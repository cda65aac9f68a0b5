/*
 * Builds outgoing Email objects from mail server settings that are loaded once, when the manager
 * is constructed. extractInfo first reads the settings from ExemplarConfig. If that config is
 * absent or incomplete, it falls back to a four-line pick list, and it throws MailException if
 * neither source yields settings. The full prepareEmail overloads merge blank-free address lists
 * and a one-line subject, optionally store an "Email" child record under the given parent, and
 * then set up the Email object. The other overloads only adapt their arguments (single strings,
 * attachment records or byte maps) and delegate, so every path ends in one of those two methods.
 */
package com.renlavex.sapioutils.shared.managers.mail;

import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.servermanager.PickListConfig;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.util.LogWriter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MailManager extends ManagerBase {

	/**
	 * Stays null until extractInfo assigns it; every field below is filled only by extractInfo or
	 * extractInfoNoConfig.
	 */
	private String smtpServer;

	/**
	 * Set to systemEmail whenever no non-blank SmtpUsername string is configured, so the login
	 * name falls back to the sender account.
	 */
	private String smtpUsername;

	private String systemEmail;

	private String systemPassword;

	private boolean authentication;

	/**
	 * Port, ssl and both TLS flags are boxed and are set only on the ExemplarConfig path; after
	 * the pick-list fallback they remain null when passed into Email.
	 */
	private Integer port;

	private Boolean ssl;

	private Boolean tlsEnabled;

	private Boolean tlsRequired;

	/**
	 * Used for log output only when the inherited pluginLogger is null.
	 */
	LogWriter logger;

	/**
	 * extractInfo reads managerContext, so the context must be set before it runs; construction
	 * fails with MailException when no settings can be found.
	 */
	public MailManager(ManagerContext managerContext) throws RemoteException, MailException, ServerException, IoError {
		setManagerContext(managerContext);
		this.logger = new LogWriter("Mail Manager");
		extractInfo();
	}

	/**
	 * Tries the sources in order: ExemplarConfig, then the pick list. configExists is cleared on a
	 * NotFound or on an incomplete mail section, and that is what triggers the fallback.
	 */
	private void extractInfo() throws RemoteException, IoError, MailException, ServerException {
		boolean configExists = false;
		ExemplarConfig exemplarConfig = null;
		try {
			exemplarConfig = new ExemplarConfig(managerContext);
			configExists = true;
		} catch (NotFound e) {
			if (pluginLogger != null) {
				pluginLogger.logError("Failed to extract configurations. Error: ", e);
			} else {
				logger.logError("Failed to extract configurations. Error: ", e);
			}
			configExists = false;
		}

		if (configExists) {
			if (exemplarConfig.isMailServerSetUp()) {
				Map<String, Object> mailServerInfo = exemplarConfig.getMailServerInfo();

				this.smtpServer = (String) mailServerInfo.get("SMTPServer");
				this.systemEmail = (String) mailServerInfo.get("Email");
				// The instanceof check also rejects null, so an absent key, a non-string value or
				// a blank value all lead to the systemEmail fallback.
				if ((mailServerInfo.get("SmtpUsername") instanceof String)
						&& !StringUtils.isBlank((String) mailServerInfo.get("SmtpUsername"))) {
					this.smtpUsername = (String) mailServerInfo.get("SmtpUsername");

				} else
					this.smtpUsername = systemEmail;
				this.systemPassword = (String) mailServerInfo.get("SystemPassword");
				// This is a primitive unboxing cast, so the config map must hold a Boolean under
				// AuthenticationRequired.
				this.authentication = (boolean) mailServerInfo.get("AuthenticationRequired");
				this.port = (Integer) mailServerInfo.get("Port");
				this.ssl = (Boolean) mailServerInfo.get("SecureSocketLayer");
				this.tlsEnabled = (Boolean) mailServerInfo.get("TLSEnabled");
				this.tlsRequired = (Boolean) mailServerInfo.get("TLSRequired");
			} else {
				if (pluginLogger != null) {
					pluginLogger.logError(
							"All fields in the configuration section Mail Server Information must be filled in.");
				} else {
					logger.logError("All fields in the configuration section Mail Server Information must be filled in.");
				}
				configExists = false;
			}
		}

		// Fall back to the legacy selection list when the configuration section is unavailable
		if (!configExists) {
			// This branch is reached when the config is missing (NotFound) or present but not set
			// up.
			PickListConfig mailServerInfo = dataMgmtServer.getPickListManager(user)
					.getPickListConfig("Mail Server Information");
			if (mailServerInfo == null)
				throw new MailException("Missing 'Mail Server Information' from Sapio Configurations");
			List<String> mailInfoList = mailServerInfo.getEntryList();
			configExists = extractInfoNoConfig(mailInfoList);
		}

		if (!configExists) {
			throw new MailException("Failed to obtain Mail Server information.");
		}
	}

	/**
	 * Accepts only exactly four entries, in fixed order, each starting with its label. Any other
	 * shape throws, so the method returns true or throws. For example, "Authentication Required:
	 * TRUE " is trimmed to "TRUE", and equalsIgnoreCase makes it true; any other text gives false.
	 */
	private boolean extractInfoNoConfig(List<String> mailInfoList) throws MailException {
		if (mailInfoList.size() == 4) {
			if (mailInfoList.get(0).startsWith("SMTP Server:") && mailInfoList.get(1).startsWith("System Email:")
					&& mailInfoList.get(2).startsWith("System Password:")
					&& mailInfoList.get(3).startsWith("Authentication Required:")) {
				this.smtpServer = mailInfoList.get(0).substring("SMTP Server:".length()).trim();
				this.systemEmail = mailInfoList.get(1).substring("System Email:".length()).trim();
				// The pick list has no username line, so the sender address doubles as the SMTP
				// login.
				this.smtpUsername = this.systemEmail;
				this.systemPassword = mailInfoList.get(2).substring("System Password:".length()).trim();
				this.authentication = mailInfoList.get(3).substring("Authentication Required:".length())
						.trim().equalsIgnoreCase("true");
				return true;
			}
		}
		throw new MailException(
				"There must be exactly four lines of information in the 'Mail Server Information' "
				                + "selection list as follows: 'SMTP Server:', 'System Email:', 'System Password:', and "
				                + "'Authentication Required:'");
	}

	/**
	 * This is the core builder without attachment bytes; the map-based overload below repeats the
	 * same steps and adds setAttachmentMap. The sender is the current user's address if it is
	 * non-blank, otherwise the configured system email. The record fields and the Email object get
	 * the same address strings and subject.
	 */
	public Email prepareEmail(List<String> addressedTo, List<String> copyTo, String subject, String body,
			boolean htmlBodyContent, String attachmentPath, DataRecord request) throws RemoteException, NotFound,
			IoError, ServerException, MailException, AlreadyExists {
		String userEmail = user.getEmailAddress();
		Map<String, Object> emailFields = new HashMap<String, Object>();
		emailFields.put("SentDate", System.currentTimeMillis());
		String addressedField = getAddressField(addressedTo);
		// Blank entries were already dropped, so a list such as [null, " "] yields "" and is
		// rejected here.
		if (StringUtils.isBlank(addressedField)) {
			throw new MailException("No addresses specified to send email to");
		}
		// Returns "" for a null list, so copiedField is never null, and the isEmpty check further
		// down is safe.
		String copiedField = getAddressField(copyTo);
		emailFields.put("AddressedTo", addressedField);
		String sentFrom = systemEmail;
		if (!StringUtils.isBlank(userEmail)) {
			sentFrom = userEmail;
		}
		String sanitizedSubject = subject;
		// Turns CR and LF each into a space so the subject stays on one line; for example, "Run
		// 5\r\ndone" becomes "Run 5  done", with two spaces.
		if(sanitizedSubject != null)
		{
			sanitizedSubject = sanitizedSubject.replace("\n", " ");
			sanitizedSubject = sanitizedSubject.replace("\r", " ");
		}
		emailFields.put("SentFrom", sentFrom);
		emailFields.put("CarbonCopy", copiedField);
		emailFields.put("Subject", sanitizedSubject);
		emailFields.put("Body", body);

		DataRecord emailRecord = null;
		// Without a parent record, no Email record is stored and null is passed to Email. With
		// one, the child record is created before any Email setter runs, so it still exists if a
		// setter later throws.
		if (request != null) {
			emailRecord = request.addChild("Email", emailFields, user);
		}

		Email sapioMail = new Email(this.smtpServer, this.port, this.ssl, this.tlsEnabled, this.tlsRequired,
				this.authentication, this.smtpUsername, this.systemPassword, emailRecord, managerContext);
		try {
			sapioMail.setFromAndTo(sentFrom, addressedField);
			if (!copiedField.isEmpty()) {
				sapioMail.setCcAndBcc(copiedField, null);
			}
			sapioMail.setSubject(sanitizedSubject);
		} catch (MailException e) {
			throw new MailException(e);
		}
		sapioMail.setBody(body, htmlBodyContent);
		sapioMail.setAttachmentPath(attachmentPath);
		return sapioMail;
	}

	public Email prepareEmail(List<String> addressedTo, List<String> copyTo, String subject, String body,
			String attachmentPath, DataRecord request) throws RemoteException, NotFound, IoError, ServerException,
			MailException, AlreadyExists {
		return prepareEmail(addressedTo, copyTo, subject, body, false, attachmentPath, request);
	}

	/**
	 * Same steps as the core builder above, plus the in-memory attachments, which are keyed by
	 * file name.
	 */
	public Email prepareEmail(List<String> addressedTo, List<String> copyTo, String subject, String body,
			boolean htmlBodyContent, String attachmentPath, Map<String, byte[]> attachmentMap, DataRecord request)
	        throws RemoteException, NotFound, IoError, ServerException, MailException, AlreadyExists {
		String userEmail = user.getEmailAddress();
		Map<String, Object> emailFields = new HashMap<String, Object>();
		emailFields.put("SentDate", System.currentTimeMillis());
		String addressedField = getAddressField(addressedTo);
		if (StringUtils.isBlank(addressedField)) {
			throw new MailException("No addresses specified to send email to");
		}
		String copiedField = getAddressField(copyTo);
		emailFields.put("AddressedTo", addressedField);
		String sentFrom = systemEmail;
		if (!StringUtils.isBlank(userEmail)) {
			sentFrom = userEmail;
		}
		String sanitizedSubject = subject;
		if(sanitizedSubject != null)
		{
			sanitizedSubject = sanitizedSubject.replace("\n", " ");
			sanitizedSubject = sanitizedSubject.replace("\r", " ");
		}
		emailFields.put("SentFrom", sentFrom);
		emailFields.put("CarbonCopy", copiedField);
		emailFields.put("Subject", sanitizedSubject);
		emailFields.put("Body", body);

		DataRecord emailRecord = null;
		if (request != null) {
			emailRecord = request.addChild("Email", emailFields, user);
		}

		Email sapioMail = new Email(this.smtpServer, this.port, this.ssl, this.tlsEnabled, this.tlsRequired,
				this.authentication, this.smtpUsername, this.systemPassword, emailRecord, managerContext);
		try {
			sapioMail.setFromAndTo(sentFrom, addressedField);
			if (!copiedField.isEmpty()) {
				sapioMail.setCcAndBcc(copiedField, null);
			}
			sapioMail.setSubject(sanitizedSubject);
		} catch (MailException e) {
			throw new MailException(e);
		}
		sapioMail.setBody(body, htmlBodyContent);
		sapioMail.setAttachmentPath(attachmentPath);
		sapioMail.setAttachmentMap(attachmentMap);
		return sapioMail;
	}

	public Email prepareEmail(List<String> addressedTo, List<String> copyTo, String subject, String body,
	        String attachmentPath, Map<String, byte[]> attachmentMap, DataRecord request)
	        throws RemoteException, NotFound, IoError, ServerException, MailException, AlreadyExists {
		return prepareEmail(addressedTo, copyTo, subject, body, false, attachmentPath, attachmentMap, request);
	}

	/**
	 * Passes a null attachment path, so only the map supplies attachments.
	 */
	public Email prepareEmail(List<String> addressedTo, List<String> copyTo, String subject, String body,
			Map<String, byte[]> attachmentMap, DataRecord parentRecord)
			throws RemoteException, NotFound, IoError, ServerException, MailException, AlreadyExists {
		return prepareEmail(addressedTo, copyTo, subject, body, null, attachmentMap, parentRecord);
	}

	/**
	 * Turns Attachment records into a name-to-bytes map. Only the first record's data type is
	 * checked. Each record is paired with the field map at the same list index. Records with no
	 * FilePath are named "UNKNOWN_1", "UNKNOWN_2" and so on, using a counter shared across the
	 * loop.
	 */
	public Email prepareEmail(List<String> addressedTo, List<String> copyTo, String subject,
													String body, List<DataRecord> attachmentRecordList, DataRecord parentRecord)
			throws RemoteException, NotFound, IoError, ServerException, MailException, AlreadyExists,
			WorkflowException {
		if (!(attachmentRecordList == null || attachmentRecordList.isEmpty())) {
			if (!"Attachment".equals(attachmentRecordList.get(0).getDataTypeName())) {
				throw new WorkflowException("Must pass DataRecords of type attachment!");
			}

			List<Map<String, Object>> attachmentMapList = dataRecordManager.getFieldsForRecords(attachmentRecordList, user);
			Map<String, byte[]> mailAttachments = new HashMap<>();
			Map<String, Integer> fileNameToCounter = new HashMap<>();
			int counter = 1;
			Map<String, Object> attachmentMap;
			DataRecord attachmentRecord;
			for (int index = 0; index < attachmentRecordList.size(); index++) {
				attachmentRecord = attachmentRecordList.get(index);
				attachmentMap = attachmentMapList.get(index);
				byte[] extractedAttachment = dataMgmtServer.getDataManager(user).extractAttachment(user, attachmentRecord, null);
				String fileName = (String) attachmentMap.get("FilePath");
				if (fileName == null || fileName.isEmpty()) {
					mailAttachments.put("UNKNOWN_" + counter++, extractedAttachment);
				} else {
					// Duplicate file names get a "(n)" suffix before the extension
					if (mailAttachments.containsKey(fileName)) {
						// The counter per name starts at 1 and is stored incremented. For example,
						// a second "report.pdf" becomes "report(1).pdf", a third becomes
						// "report(2).pdf", and a repeated "notes" with no dot becomes "notes(1)".
						int nonUniqueCounter = fileNameToCounter.containsKey(fileName) ?
								fileNameToCounter.get(fileName) : 1;
						fileNameToCounter.put(fileName, nonUniqueCounter+1);
						String[] fileNameSplit = fileName.split("\\.");
						if (fileNameSplit.length > 1) {
							fileName = fileName.replace("."+fileNameSplit[fileNameSplit.length-1],
									"(" + nonUniqueCounter + ")." + fileNameSplit[fileNameSplit.length-1]);
						} else {
							fileName += "(" + nonUniqueCounter + ")";
						}
					}
					mailAttachments.put(fileName, extractedAttachment);
				}
			}
			return prepareEmail(addressedTo, copyTo, subject, body, mailAttachments, parentRecord);
		} else {
			logInfo("The attachment list is empty.");
			// A null or empty list still builds the email, with an empty attachment map.
			return prepareEmail(addressedTo, copyTo, subject, body, new HashMap<>(), parentRecord);
		}
	}

	public Email prepareEmail(String addressedTo, List<String> copyTo, String subject, String body,
			String attachmentPath, DataRecord request) throws RemoteException, NotFound, IoError, ServerException,
			MailException, AlreadyExists {
		// Arrays.asList of a null string gives [null], which getAddressField drops as blank. A
		// null recipient therefore ends in the "No addresses" MailException, and a null copy
		// address gives an empty CC.
		return prepareEmail(Arrays.asList(addressedTo), copyTo, subject, body, attachmentPath, request);
	}

	public Email prepareEmail(List<String> addressedTo, String copyTo, String subject, String body,
			String attachmentPath, DataRecord request) throws RemoteException, NotFound, IoError, ServerException,
			MailException, AlreadyExists {
		return prepareEmail(addressedTo, Arrays.asList(copyTo), subject, body, attachmentPath, request);
	}

	public Email prepareEmail(String addressedTo, String copyTo, String subject, String body, String attachmentPath,
			DataRecord request)
			throws RemoteException, NotFound, IoError, ServerException, MailException, AlreadyExists {
		return prepareEmail(Arrays.asList(addressedTo), Arrays.asList(copyTo), subject, body, attachmentPath, request);
	}

	/**
	 * These overloads pass a null parent record, so no Email record is stored.
	 */
	public Email prepareEmail(List<String> addressedTo, List<String> copyTo, String subject, String body,
			String attachmentPath)
			throws RemoteException, NotFound, IoError, ServerException, MailException, AlreadyExists {
		return prepareEmail(addressedTo, copyTo, subject, body, attachmentPath, null);
	}

	public Email prepareEmail(String addressedTo, List<String> copyTo, String subject, String body,
			String attachmentPath)
			throws RemoteException, NotFound, IoError, ServerException, MailException, AlreadyExists {
		return prepareEmail(Arrays.asList(addressedTo), copyTo, subject, body, attachmentPath, null);
	}

	public Email prepareEmail(List<String> addressedTo, String copyTo, String subject, String body,
			String attachmentPath)
			throws RemoteException, NotFound, IoError, ServerException, MailException, AlreadyExists {
		return prepareEmail(addressedTo, Arrays.asList(copyTo), subject, body, attachmentPath, null);
	}

	public Email prepareEmail(String addressedTo, String copyTo, String subject, String body, String attachmentPath)
			throws RemoteException, NotFound, IoError, ServerException, MailException, AlreadyExists {
		return prepareEmail(Arrays.asList(addressedTo), Arrays.asList(copyTo), subject, body, attachmentPath, null);
	}

	/**
	 * Keeps only non-blank entries, in their original order, and joins them with ';'. For example,
	 * ["a@x", null, " ", "b@x"] gives "a@x;b@x", and an empty or null list gives "".
	 */
	private String getAddressField(List<String> addresses) {
		if (addresses == null) {
			return "";
		}

		List<String> addressesWithoutBlanks = new ArrayList<>();
		for (String address : addresses) {
			if (!StringUtils.isBlank(address)) {
				addressesWithoutBlanks.add(address);
			}
		}

		return StringUtils.join(addressesWithoutBlanks, ';');
	}

	@Override
	public String toString() {
		String values = new String();
		values = new String("Server: " + smtpServer + " Email: " + systemEmail + " Username: " + smtpUsername
				+ " Password: " + (systemPassword == null ? null : "****") + " Authentication: " + authentication);
		return values;
	}

}
