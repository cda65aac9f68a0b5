/*
 * Static helpers for test execution. They decide whether testing applies for the context user,
 * list test accounts, derive their passwords, query enabled test cases with a custom report, and
 * build the name used for assignment matching. Whether the VeloxTestCase data type exists is
 * looked up once and cached in a static field shared by all callers. Each user's opt-out
 * preference is read on every call.
 */
package com.renlavex.sapioutils.server.plugin.testing;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.system.SystemManager;
import com.renlavex.api.user.User;
import com.renlavex.api.user.UserInfo;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.CustomReportManagerExtender;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class VeloxTestingUtils {
    /**
     * Null until the first isTestingEnabled call; after that, the cached answer is reused for the
     * life of the loaded class, so a data type added later is not seen.
     */
    private static Boolean TESTING_ENABLED = null;
    private static String TEST_USER_PREFIX = "veloxtest";
    private static String TEST_OPT_OUT_KEY = "EMB_TESTING_OPT_OUT";

    private VeloxTestingUtils() {
    }

    public static boolean isTestingEnabled(ManagerContext managerContext) throws RemoteException, ServerException {
        if (TESTING_ENABLED == null) {
            // Only check testing in the LIMS if it hasn't been checked yet
            TESTING_ENABLED =
                    managerContext
                            .getDataMgmtServer()
                            .getDataTypeManager(managerContext.getUser())
                            .getDataTypeDefinition("VeloxTestCase")
                            != null;
        }

        // The opt-out applies only when the type exists. A preference value of 'true' in any
        // letter case returns false for this user without touching the cache; any other or missing
        // value leaves testing on.
        if (TESTING_ENABLED) {
            DataMgmtServer dataMgmtServer = managerContext.getDataMgmtServer();
            User user = managerContext.getUser();
            SystemManager sysMan = dataMgmtServer.getSystemManager(user);
            Map<String, String> userPrefs = sysMan.getPreferences(0, user.getUsername());

            if (userPrefs != null && "true".equalsIgnoreCase(userPrefs.get(TEST_OPT_OUT_KEY)))
                return false;
        }

        return TESTING_ENABLED;
    }

    public static List<String> getVeloxTestUsers(ManagerContext managerContext) throws RemoteException, ServerException {
        List<String> testUsers = new ArrayList<String>();
        List<UserInfo> usersOnServer = managerContext.getDataMgmtServer().getUserManager().getUserInfoList(managerContext.getUser());

        for (UserInfo user : usersOnServer) {
            // startsWith is case-sensitive, so only usernames beginning with lowercase veloxtest
            // are returned.
            if (user.getUsername().startsWith(TEST_USER_PREFIX))
                testUsers.add(user.getUsername());
        }

        return testUsers;
    }

    public static String getTestUserPassword(String username, ManagerContext managerContext) throws Throwable {
        // The password depends on the username alone: it is the SHA-1 digest of the username in
        // hex.
        return DigestUtils.shaHex(username);
    }

    public static List<Map<String, Object>> getValidTestCasesFields(ManagerContext managerContext, final String assignedToValue, String... testCaseFieldNames) throws RemoteException, ServerException {
        CustomReport testCaseReport = new CustomReport();

        // The report filters on VeloxTestCase, and assignedToValue is placed between percent signs
        // in the AssignedTo term. The result is one field map per matching test case, holding the
        // requested columns.
        ReportTerm enabledTerm = testCaseReport.addTerm("VeloxTestCase", "Enabled", 2, "true");
        ReportTerm nonRestrictedTerm = testCaseReport.addTerm("VeloxTestCase", "RestrictToAssigned", 2, "false");
        ReportTerm restrctedTerm = testCaseReport.addTerm("VeloxTestCase", "RestrictToAssigned", 2, "true");
        ReportTerm assignedToTerm = testCaseReport.addTerm("VeloxTestCase", "AssignedTo", 2, "%" + assignedToValue + "%");

        //Restricted test cases must be assigned to the given value, unrestricted ones are always included
        ReportTerm restrictionTerm = testCaseReport.combineTerms(restrctedTerm, 4, assignedToTerm);
        ReportTerm restictionAndNonRestrictionTerm = testCaseReport.combineTerms(restrictionTerm, 5, nonRestrictedTerm);

        //Ensure enabled field is set
        testCaseReport.combineTerms(restictionAndNonRestrictionTerm, 4, enabledTerm);
        testCaseReport.addColumns("VeloxTestCase", testCaseFieldNames);

        User contextUser = managerContext.getUser();
        CustomReportManager customReportMan = managerContext.getDataMgmtServer().getCustomReportManager(contextUser);

        return CustomReportManagerExtender.getListOfFieldsFromReportResult(
                customReportMan.runCustomReport(contextUser,
                        testCaseReport));
    }

    /**
     * Combine user first name and last name, separated by a space.
     */
    public static String getUserAssignmentValue(User user) throws RemoteException {
        return combineName(user.getFirstName(), user.getLastName());
    }

    public static String getUserAssignmentValue(UserInfo user) {
        return combineName(user.getFirstName(), user.getLastName());
    }

    /**
     * Blank parts are skipped, and a space is added only between two present parts. (Ann, Lee)
     * gives 'Ann Lee', (blank, Lee) gives 'Lee', and two nulls give an empty string; non-blank
     * parts are kept untrimmed.
     */
    private static String combineName(String firstName, String lastName) {
        String combName = "";

        if (!StringUtils.isBlank(firstName))
            combName += firstName;

        if (!StringUtils.isBlank(lastName)) {
            if (combName.length() > 0)
                combName += " ";

            combName += lastName;
        }

        return combName;
    }
}
