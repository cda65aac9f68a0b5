/*
 * Reviews and saves test executions through a local API connection. openTestConn first opens a
 * portal session to find and cache the app GUID. It then opens an app-level connection for the
 * veloxtest users, and that connection backs apiContext. showFormForEach shows a TestExecutionForm
 * for each chosen execution and leaves out those the user cancels. storeExecutions creates or
 * updates the storable executions in batches and adds those without a VeloxTestCase parent under
 * their recorded test case. It commits once and only then marks the changes stored. Because
 * storeExecutions uses apiContext, openTestConn has to succeed before it is called.
 */
package com.renlavex.sapioutils.server.plugin.testing.review;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.portal.VeloxApp;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.client.standalone.VeloxConnection;
import com.renlavex.sapioutils.client.standalone.VeloxConnectionException;
import com.renlavex.sapioutils.client.standalone.VeloxStandaloneManagerContext;
import com.renlavex.sapioutils.server.plugin.testing.TestExecution;
import com.renlavex.sapioutils.server.plugin.testing.VeloxTestingUtils;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Implementation of the required functions of the {@link TestExecutionReviewer} interface
 */
public class TestExecutionReviewerImpl implements TestExecutionReviewer {
	/**
	 * Set by the first successful portal lookup and reused afterwards. It stays null if the portal
	 * connection fails to open, so the next openTestConn tries again.
	 */
	private String appGuidCache = null;
	private Integer rmiPortCache = null;
	
	ManagerContext primaryContext;
	ManagerContext apiContext;
	VeloxConnection apiConnection;
	
	/**
	 * Without a client callback, no dialogs are shown and showFormForEach returns its input
	 * unchanged.
	 */
	boolean hasClientCallback;
	
	public TestExecutionReviewerImpl(ManagerContext mgrCtxt, boolean hasCallback) {
		primaryContext = mgrCtxt;
		hasClientCallback = hasCallback;
	}
	
	private String getAccountName() {
		return ResourceLoader.getAccountDirectory().getName();
	}
	
	private String getAppName() {
		return ResourceLoader.getAppDirectory().getName();
	}
	/**
	 * Reads the "exemplarlims.rmiport" property from VeloxServer.properties in the server
	 * directory once, then returns the cached value. A missing property makes parseInt throw.
	 */
	private int getRmiPort() throws FileNotFoundException, IOException {
		if (rmiPortCache == null) {
			Properties properties = new Properties();
			properties.load(new FileInputStream(new File(ResourceLoader.getServerDirectory(), "VeloxServer.properties")));
			rmiPortCache = Integer.parseInt(properties.getProperty("exemplarlims.rmiport"));
		}
		
		return rmiPortCache;
	}
	
	/**
	 * Matches on both account name and app name among the apps visible to the user; returns null
	 * when none match.
	 */
	private String getAppGuidFromName(DataMgmtServer dataMgmtServer, User user, String accountName, String appName) throws RemoteException, ServerException {
		for (VeloxApp app : dataMgmtServer.getPortalManager().getVeloxAppManager().getVeloxAppListForUser(user)) {
			if (accountName.equals(app.getAccountName()) && appName.equals(app.getAppName())) {
				return app.getGuid();
			}
		}
		
		return null;
	}
	
	/**
	 * Adds every veloxtest user to one connection on the loopback host. A portal session addresses
	 * the account by name, while an app session addresses the app by appGuidCache, which must
	 * already be resolved.
	 */
	private VeloxConnection createApiConn(boolean portalSession) throws Throwable {
		List<String> testingUsernames = VeloxTestingUtils.getVeloxTestUsers(primaryContext);
		if (testingUsernames == null || testingUsernames.size() == 0) {
			throw new UnsupportedOperationException(
					"No veloxtest users are defined. These users are defined by starting with the username with veloxtest and adding any suffix \n"+ 
					"The password for the veloxtest user must be the sha1 hex of the username");
		}
		
		VeloxConnection retConnection = new VeloxConnection();
		
		for (String testingUsername : testingUsernames) {
			if (portalSession) {
				retConnection.addUser("127.0.0.1", getAccountName(), getRmiPort(), testingUsername, 
						VeloxTestingUtils.getTestUserPassword(testingUsername, primaryContext));
			}
			else {
				retConnection.addUser("127.0.0.1", getRmiPort(), appGuidCache, testingUsername, 
					VeloxTestingUtils.getTestUserPassword(testingUsername, primaryContext));
			}
		}
		
		return retConnection;
	}
	
	@Override
	public void openTestConn() throws Throwable {
		if (appGuidCache == null) {
			VeloxConnection veloxConn = null;
			try {
				// The portal connection is used only to look up the GUID and is closed in the
				// finally block whether or not the lookup succeeds.
				veloxConn = createApiConn(true);
				
				if (!veloxConn.open()) {
					return;
				}
				
				appGuidCache = getAppGuidFromName(veloxConn.getDataMgmtServer(), veloxConn.getUser(), getAccountName(), getAppName());
			} finally {
				if (veloxConn != null) {
					veloxConn.close();
				}
			}
		}
	
		apiConnection = createApiConn(false);
		// If opening fails, apiContext is left unset and the method returns without throwing.
		if (!apiConnection.open()) {
			return;
		}
		
		apiContext = new VeloxStandaloneManagerContext(apiConnection.getUser(), apiConnection.getDataMgmtServer());
	}

	@Override
	public void closeTestConn() throws VeloxConnectionException {
		if (apiConnection != null) {
			apiConnection.close();
		}
	}

	@Override
	public <T extends TestExecution> List<T> showFormForEach(List<T> excs, boolean forceShow) throws Throwable {
		// Don't do anything if there isn't a client callback to display on
		if (!hasClientCallback || excs == null || excs.isEmpty()) {
			return excs;
		}
		
		// Keeps the input order; an execution is dropped only when its dialog was cancelled.
		List<T> nonCancelledTestExecutions = new ArrayList<T>();
		
		for (T execution : excs) {
			// Executions that are not shown pass through unchanged.
			if (forceShow || execution.isDisplayable()) {
				// The form runs in the primary context so its dialogs appear on the caller's
				// client callback, not on the API connection.
				TestExecutionForm form = new TestExecutionForm(primaryContext, execution);
				try {
					form.display();
					nonCancelledTestExecutions.add(execution);
				}
				catch (CancelException e) {}
			}
			else {
				nonCancelledTestExecutions.add(execution);
			}
		}
		
		return nonCancelledTestExecutions;
	}

	@Override
	public void storeExecutions(List<? extends TestExecution> executions) throws RemoteException, ServerException, NotFound, IoError, AlreadyExists {
		// An empty list returns before any server call, so nothing is committed.
		if (executions.isEmpty()) {
			return;
		}
		
		List<TestExecution> nonExistingExecutions = new ArrayList<TestExecution>();
		List<TestExecution> executionsToUpdate = new ArrayList<TestExecution>();
		List<TestExecution> executionsWithValidTestCase = new ArrayList<TestExecution>();
		
		// Non-storable executions are skipped. A storable one goes to either the create list or
		// the update list, and also to the link list if it has a parent test case id.
		for (TestExecution execution : executions) {
			if (execution.isStorable()) {
				if (!execution.isStoredOnDataRecord())
					nonExistingExecutions.add(execution);
				else executionsToUpdate.add(execution);
				
				if (execution.getParentTestCaseRecordId() != null) {
					executionsWithValidTestCase.add(execution);
				}
			}
		}
		
		// Changed fields are trimmed to this list so keys that are not VeloxTestExecution fields
		// are not sent to the server.
		List<String> veloxTestExecutionFields = primaryContext.getDataMgmtServer()
				.getDataFieldDefManager(primaryContext.getUser())
				.getDataFieldDefinitions("VeloxTestExecution")
				.getDataFieldNameList();
		
		if (!nonExistingExecutions.isEmpty()) {
			List<Map<String, Object>> executionFieldsToCreate = new ArrayList<Map<String, Object>>();
			for (TestExecution execution : nonExistingExecutions) {
				Map<String, Object> changedFields = execution.getChangedFields();
				changedFields.keySet().retainAll(veloxTestExecutionFields);
				executionFieldsToCreate.add(changedFields);
			}
			
			List<DataRecord> createdRecords = apiContext.getDataRecordManager().addDataRecords("VeloxTestExecution", 
					executionFieldsToCreate, apiContext.getUser());
			// Relies on addDataRecords returning records in the same order as the field maps, so
			// record ii belongs to execution ii.
			for (int ii=0; ii<nonExistingExecutions.size(); ii++) {
				nonExistingExecutions.get(ii).setDataRecord(createdRecords.get(ii));
			}
		}
		
		if (!executionsToUpdate.isEmpty()) {
			List<Map<String, Object>> executionFields = new ArrayList<Map<String, Object>>();
			List<DataRecord> executionRecords = new ArrayList<DataRecord>();
			for (TestExecution execution : executionsToUpdate) {
				executionRecords.add(execution.getDataRecord());
				
				Map<String, Object> changedFields = execution.getChangedFields();
				changedFields.keySet().retainAll(veloxTestExecutionFields);
				executionFields.add(changedFields);
			}
			
			apiContext.getDataRecordManager().setFieldsForRecords(executionRecords, executionFields, apiContext.getUser());
		}
		
		// Runs after creation, so newly created executions already have a data record to look up
		// parents for.
		if (!executionsWithValidTestCase.isEmpty()) {
			List<DataRecord> executionDataRecords = new ArrayList<DataRecord>();
			for (TestExecution execution : executionsWithValidTestCase) {
				executionDataRecords.add(execution.getDataRecord());
			}
			List<List<DataRecord>> parentTestCases = apiContext.getDataRecordManager().getParentsOfType(executionDataRecords, "VeloxTestCase", apiContext.getUser());

			List<TestExecution> executionsNotUnderTestCase = new ArrayList<TestExecution>();
			// The parent lists line up with executionDataRecords, so an empty list at ii means
			// execution ii has no VeloxTestCase parent yet.
			for (int ii=0; ii< executionsWithValidTestCase.size(); ii++) {
				if (parentTestCases.get(ii).isEmpty()) {
					executionsNotUnderTestCase.add(executionsWithValidTestCase.get(ii));
				}
			}
			
			if (!executionsNotUnderTestCase.isEmpty()) {
				// Groups executions by parent test case id so that each test case is queried once
				// and gets all its children in one addChildren entry.
				Multimap<Long, DataRecord> testExecutionsByParentTestCaseId = HashMultimap.create();
				for (TestExecution execution : executionsNotUnderTestCase) {
					testExecutionsByParentTestCaseId.put(execution.getParentTestCaseRecordId(), execution.getDataRecord());	
				}

				Map<Long, DataRecord> testCasesByRecordId = DataRecordUtilManager.mapRecordsByRecordId(
						apiContext.getDataRecordManager().queryDataRecords("VeloxTestCase", "RecordId", new ArrayList<Long>(testExecutionsByParentTestCaseId.keySet()), apiContext.getUser()));
				
				// Parallel lists: entry ii of parentChildTestExecutions is added as children of
				// entry ii of newParentTestCase.
				List<DataRecord> newParentTestCase = new ArrayList<DataRecord>();
				List<List<DataRecord>> parentChildTestExecutions = new ArrayList<List<DataRecord>>();
				
				for (Map.Entry<Long, Collection<DataRecord>> executionsUnderTestCase : testExecutionsByParentTestCaseId.asMap().entrySet()) {
					newParentTestCase.add(testCasesByRecordId.get(executionsUnderTestCase.getKey()));
					parentChildTestExecutions.add(new ArrayList<DataRecord>(executionsUnderTestCase.getValue()));
				}
				
				apiContext.getDataRecordManager().addChildren(newParentTestCase, parentChildTestExecutions, apiContext.getUser());
			}
		}
		
		// One commit covers the creates, updates and parent links made above.
		apiContext.getDataRecordManager().storeAndCommit("Added test execution", apiContext.getUser());
		
		// Changes are marked stored only once the commit has succeeded, so they stay pending otherwise.
		for (TestExecution execution : nonExistingExecutions) {
			execution.markChangedFieldsStored();
		}
		for (TestExecution execution : executionsToUpdate) {
			execution.markChangedFieldsStored();
		}
	}

}
