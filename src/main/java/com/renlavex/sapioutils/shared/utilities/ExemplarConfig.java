/*
 * Loads the settings of the "ExemplarConfig" and "ClientConfigurations" records once, at
 * construction, and answers later queries from those cached field maps with fixed fallbacks. A
 * record is taken from a query of its data type or, failing that, from records attached to the
 * active task. The email helpers resolve comma-separated user names through the server's user
 * list, or split multi-line fields into addresses. Reading and merging the two records happens
 * only in the constructor, so values changed later in the system are not seen by an existing
 * instance.
 */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.user.UserInfo;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.util.LogWriter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExemplarConfig extends ManagerBase implements ExemplarConfigDefs {

	/**
	 * Null when no ExemplarConfig record was found, so each getter checks it before reading.
	 */
	private Map<String, Object> exemplarConfigFields;
	private DataRecord exemplarConfigRecord;
	private Map<String, Object> clientConfigFields;
	private DataRecord clientConfigRecord;
	/**
	 * Merged view of both records; because client fields are added second, a key present in both
	 * keeps the client value.
	 */
	private Map<String, Object> allConfigFields;

	public ExemplarConfig(ManagerContext managerContext)
			throws RemoteException, NotFound, IoError, ServerException {
		super();
		// Installed first because the record lookups below read inherited members such as user,
		// dataMgmtServer and activeTask.
		setManagerContext(managerContext);

		this.allConfigFields = new HashMap<String, Object>();
		
		// A missing record yields null rather than an exception, leaving the matching field map
		// null.
		exemplarConfigRecord = getConfigRecordNotFromRecId("ExemplarConfig");
		if (exemplarConfigRecord != null) {
			this.exemplarConfigFields = exemplarConfigRecord.getFields(user);
			this.allConfigFields.putAll(exemplarConfigFields);
		}
		
		clientConfigRecord = getConfigRecordNotFromRecId("ClientConfigurations");
		if (clientConfigRecord != null) {
			this.clientConfigFields = clientConfigRecord.getFields(user);
			this.allConfigFields.putAll(clientConfigFields);
		}
	}
	
	/**
	 * Builds a new instance on every call, so both records are queried again; a NotFound from the
	 * constructor falls back to "Request".
	 */
	@Deprecated
	public static String getMainDataType(ManagerContext managerContext) throws RemoteException, IoError, ServerException{

		ExemplarConfig exemplarConfig = null;

		try {
			exemplarConfig = new ExemplarConfig(managerContext);
			return exemplarConfig.getMainDataType();
		} catch (NotFound e) {
			LogWriter logger = new LogWriter("Static Method ExemplarConfig.getMainDataType(managerContext)");
			logger.logError("Sapio Configuration record was not found. Setting Main Datatype to (Request).");
			return "Request";
		}
	}

	/**
	 * Takes the instance from the context instead of constructing one, and any Throwable, not just
	 * NotFound, produces the "_" fallback.
	 */
	@Deprecated
	public static String getSampleDelimiter(ManagerContext managerContext) {

		ExemplarConfig exemplarConfig = null;

		try {
			exemplarConfig = managerContext.getManager(ExemplarConfig.class);
			return exemplarConfig.getSampleDelimiter();
		} catch (Throwable e) {
			LogWriter logger = new LogWriter("Static Method ExemplarConfig.getSampleDelimiter(managerContext)");
			logger.logError("Sapio Configuration record was not found. Setting Delimiter to (_). " + e );
			return "_";
		}
	}

	/**
	 * Returns the first record of the type when more than one exists, or null when the type is
	 * undefined or no record can be found. The query result is used before the active-task
	 * attachments, which are read only when the query comes back empty.
	 */
	private DataRecord getConfigRecordNotFromRecId(String configDataType) throws RemoteException, NotFound, IoError, ServerException{
		
		DataRecord configRecord = null;

		if (dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition(configDataType) != null) {
			List<DataRecord> listConfig = dataRecordManager.queryDataRecords(configDataType, null, user);
			
			if (!listConfig.isEmpty()) {	
					if (listConfig.size() > 1) {
						logInfo("Multiple \"" + configDataType + "\" records found in the system, using '" + listConfig.get(0).getName(user) + "'");
					}					
					
					configRecord = listConfig.get(0);
			}
			// No stored record; fall back to records attached to the active task
			else if (activeTask!=null){		
				List<DataRecord> attachedConfigs = activeTask.getAttachedDataRecords(configDataType, user);
				if (attachedConfigs.size()>1){
					logInfo("Multiple \"" + configDataType + "\" records found in the system, using '" + attachedConfigs.get(0).getName(user) + "'");
					
					configRecord = attachedConfigs.get(0);
				}
				else if (attachedConfigs.size() == 1)
					configRecord = attachedConfigs.get(0);
				else
					logInfo("Failed to retrieve configurations. No records of data type \"" + configDataType + "\" exist in the system.");
			}
			else
				logInfo("Failed to retrieve configurations. No records of data type \"" + configDataType + "\" exist in the system.");
		} else {
			logInfo("Failed to retrieve configurations. Data type \"" + configDataType + "\" is not defined in the system.");
		}
		return configRecord;
	}

	public String getMainDataType() {
		
		// The value is accepted only if it is non-blank after trimming, but it is returned
		// untrimmed: " Sample " is returned as " Sample ", while "   " gives "Request".
		if (exemplarConfigFields != null && exemplarConfigFields.get(MAIN_DATA_TYPE) != null && !exemplarConfigFields.get(MAIN_DATA_TYPE).toString().trim().isEmpty()){
			return (String) exemplarConfigFields.get(MAIN_DATA_TYPE);
		}

		return "Request";
	}

	public String getSampleDelimiter() {

		if (exemplarConfigFields != null && exemplarConfigFields.get(DELIMITER) != null && !exemplarConfigFields.get(DELIMITER).toString().trim().isEmpty()){
			return (String ) exemplarConfigFields.get(DELIMITER);
		}

		return "_";
	}

	public DataRecord getConfigRecord() {
		return exemplarConfigRecord;
	}
	
	public DataRecord getClientConfigRecord(){
		return clientConfigRecord;
	}
	
	/**
	 * Returns a fresh copy, so callers may modify it without affecting the cached fields; with no
	 * client record the copy is empty.
	 */
	public Map<String, Object> getClientConfigValues(){
		HashMap<String, Object> clientConfigMap = new HashMap<String, Object>();
		if (clientConfigFields != null){
			clientConfigMap.putAll(clientConfigFields);
		}
		
		return clientConfigMap;
	}
	
	public Map<String, Object> getExemplarConfigValues(){
		HashMap<String, Object> exemplarConfigMap = new HashMap<String, Object>();
		if (exemplarConfigFields != null){
			exemplarConfigMap.putAll(exemplarConfigFields);
		}
		
		return exemplarConfigMap;
	}
	
	@Deprecated
	public Map<String, Object> getConfigMap(){ 
		HashMap<String, Object> allConfigMap = new HashMap<String, Object>();
		if (allConfigFields != null){
			allConfigMap.putAll(allConfigFields);
		}
		
		return allConfigMap;
	}
	
	/**
	 * SMTPServer and Email must be present and non-empty strings, while AuthenticationRequired
	 * only has to be present, since it is not read as a string. For example, SMTPServer
	 * "smtp.host", Email "" gives false.
	 */
	public boolean isMailServerSetUp(){
		
		if(exemplarConfigFields == null)
			return false;
		
		boolean exists = true;
		
		String[] systemFields = {SERVER_SMTP, SERVER_EMAIL, SERVER_AUTHENTICATION_REQUIRED};
		for (String systemField: systemFields){
			if(exemplarConfigFields.get(systemField)==null){
				exists = false;
				break;
			}
			else if(!systemField.equals(SERVER_AUTHENTICATION_REQUIRED) && 
					 ((String)exemplarConfigFields.get(systemField)).isEmpty()){
				exists = false;
				break;
			}
		}
		
		return exists;
	}

	
	/**
	 * Every one of the nine keys is put in the result, so a missing setting appears as a key
	 * mapped to null rather than as an absent key.
	 */
	public Map<String, Object> getMailServerInfo(){
		
		Map<String, Object> mailServerInfo = new HashMap<String, Object>();
		
		if (exemplarConfigFields==null)
			return mailServerInfo;
		
		String[] systemFields = {
				SERVER_SMTP, 
				SMTP_USERNAME, 
				SERVER_EMAIL, 
				SERVER_SYSTEM_PASSWORD, 
				SERVER_AUTHENTICATION_REQUIRED, 
				SERVER_PORT, 
				SERVER_SSL,
				TLS_ENABLED,
				TLS_REQUIRED};
		for (String systemField: systemFields){
			mailServerInfo.put(systemField, exemplarConfigFields.get(systemField));
		}
		
		return mailServerInfo;
	}
	
	public List<String> getSampleReceivingEmailList() throws ServerException, IOException{
		List<String> emails = getUserEmails(SAMPLE_USERS);
		
		List<String> additionalEmails = getAdditionalEmails(SAMPLE_EMAILS);
		// The user-derived list is extended in place when it has entries; otherwise the additional
		// list replaces it.
		if(additionalEmails!=null && !additionalEmails.isEmpty()){
			if(emails!=null && !emails.isEmpty()){
				emails.addAll(additionalEmails);
			}
			else{
				emails = additionalEmails;
			}
		}
		
		return emails;
	}
	
	public List<String> getUserEmails(String userField) throws RemoteException, ServerException{
		// Read through the copying getter, so a missing ExemplarConfig record gives a null value
		// and an empty result.
		String notificationUsers = (String) getExemplarConfigValues().get(userField);
		List<String> userNames;
		// A value still containing the selection placeholder is treated as no selection.
		if (notificationUsers != null && !notificationUsers.contains("<-- SELECT ONE OR MORE USERS -->")){
			// Names are matched exactly as split, and users without an email address are skipped.
			userNames = Arrays.asList(notificationUsers.split(","));
			
			Set<String> setUserNames = new HashSet<String>(userNames);
			
			List<UserInfo> userInfoList = dataMgmtServer.getVeloxUserManager(user).getUserInfoList(false, false, user);
			List<String> emails = new ArrayList<String>();
			for (UserInfo userInfo : userInfoList) {
				if (setUserNames.contains(userInfo.getUsername())){
					if (userInfo.getEmailAddress() != null && !userInfo.getEmailAddress().isEmpty())
						emails.add(userInfo.getEmailAddress());
				}
			}
			
			return emails;
			
		}
		else
			userNames = Collections.emptyList();
		
		return userNames;
	}
	
	public List<String> getAdditionalEmails(String emailField) throws IOException{
		
		if(exemplarConfigFields == null)
			return Collections.emptyList();
		
		List<String> additionalEmails = new ArrayList<String>();
		
		String emailString = (String)exemplarConfigFields.get(emailField);		
		if(emailString!=null && !emailString.isEmpty()){
			// The trailing newline makes the final entry end like every other line; blank lines
			// are dropped and others are kept untrimmed. For example, "a@x\n\nb@x" gives [a@x,
			// b@x].
			emailString += "\n";
			
			InputStream emailStream = new ByteArrayInputStream(emailString.getBytes());
		    BufferedReader reader = new BufferedReader(new InputStreamReader(emailStream));
			
			String line = null;
			
			while ((line = reader.readLine()) != null){
				if (!line.isEmpty())
					additionalEmails.add(line);
			}
			if(additionalEmails.size()>0)
				return additionalEmails;
			
		}else
			return Collections.emptyList();
		return Collections.emptyList();
		
	}
	
	/**
	 * Same resolution as getUserEmails, but reads the fixed "QCMailingList" field straight from
	 * the cached map; an absent key yields a new mutable list.
	 */
	public List<String> getQCUserEmails() throws RemoteException, ServerException{
		
		if(exemplarConfigFields == null)
			return Collections.emptyList();
		
		if (!exemplarConfigFields.containsKey("QCMailingList")){
			return new ArrayList<String>();
		}
		
		String notificationUsers = (String) exemplarConfigFields.get("QCMailingList");
		List<String> userNames;
		if (notificationUsers != null && !notificationUsers.contains("<-- SELECT ONE OR MORE USERS -->")){
			userNames = Arrays.asList(notificationUsers.split(","));
			
			Set<String> setUserNames = new HashSet<String>(userNames);
			
			List<UserInfo> userInfoList = dataMgmtServer.getVeloxUserManager(user).getUserInfoList(false, false, user);
			List<String> emails = new ArrayList<String>();
			for (UserInfo userInfo : userInfoList) {
				if (setUserNames.contains(userInfo.getUsername())){
					if (userInfo.getEmailAddress() != null && !userInfo.getEmailAddress().isEmpty())
						emails.add(userInfo.getEmailAddress());
				}
			}
			
			return emails;
			
		}
		else
			userNames = Collections.emptyList();
		
		return userNames;
	}

	/**
	 * Splits "AdditionalQCMailingList" one address per line in the same way as
	 * getAdditionalEmails; an absent record, key or empty value gives a new empty list.
	 */
	public List<String> getAdditionalQCEmails() throws IOException {

		if (exemplarConfigFields == null || !exemplarConfigFields.containsKey("AdditionalQCMailingList")) {
			return new ArrayList<>();
		}

		List<String> additionalEmails = new ArrayList<>();

		String emailString = (String) exemplarConfigFields.get("AdditionalQCMailingList");
		if (emailString != null && !emailString.isEmpty()) {
			emailString += "\n";

			InputStream emailStream = new ByteArrayInputStream(emailString.getBytes());
			BufferedReader reader = new BufferedReader(new InputStreamReader(emailStream));

			String line = null;

			while ((line = reader.readLine()) != null) {
				if (!line.isEmpty())
					additionalEmails.add(line);
			}
			if (additionalEmails.size() > 0)
				return additionalEmails;

		} else
			return new ArrayList<>();
		return null;
	}
	
	/**
	 * Falls back to "Received" when the field is absent, null or empty; a whitespace-only value is
	 * returned as it is.
	 */
	public String getCustomReceiveStatus() {
		String defaultStatus = "Received";
		
		if (exemplarConfigFields == null || !exemplarConfigFields.containsKey(CUSTOM_STATUS)) {
			return defaultStatus;
		}
		
		String customStatus = (String) exemplarConfigFields.get(CUSTOM_STATUS);
		if (customStatus != null && !customStatus.isEmpty()) {
			return customStatus;
		} else {
			return defaultStatus;
		}
	}

}
