/*
 * Checks that ExemplarConfig reads its values from an ExemplarConfig record. Some come through the
 * manager instance and some through the static accessors that take the context. It covers the main
 * data type, the sample delimiter, the mail server map, and email lists. Those lists mix user
 * names, resolved to the users' addresses, with literal addresses.
 */
package com.renlavex.sapioutils.records;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** ExemplarConfig read from the configuration record of the stand-in host. */
class ConfigurationJobsTest {

	@Test
	void readsMainTypeDelimiterMailServerAndEmailListsFromTheConfigRecord() throws Exception {
		try (HostFixture host = new HostFixture()) {
			// Creates real users so that names in the config can resolve to their email addresses.
			host.server.addUser("amy", "pw");
			host.server.setUserDetails("amy", "Amy", "A", "amy@lab.test");
			host.server.addUser("bob", "pw");
			host.server.setUserDetails("bob", "Bob", "B", "bob@lab.test");
			// Map.of takes at most ten pairs, so the eleven fields are built as two maps merged
			// into one HashMap.
			Map<String, Object> config = new HashMap<>(Map.of("MainDataTypeSelectionList", "Sample", "Delimiter", "-",
					"SMTPServer", "127.0.0.1", "Email", "lims@lab.test", "AuthenticationRequired", false, "Port", 2525));
			// "carl" is not a user and adds nothing, so only amy's address comes from the user
			// menu. The blank line between the two receiving emails is skipped.
			config.putAll(Map.of("SampleReceivingUserMenu", "amy,carl", "SampleReceivingEmails", "desk@lab.test\n\nqa@lab.test",
					"QCMailingList", "bob", "AdditionalQCMailingList", "qc@lab.test", "TLSEnabled", true));
			host.add("ExemplarConfig", config);
			ManagerContext context = host.managerContext(List.of());
			ExemplarConfig exemplarConfig = context.getManager(ExemplarConfig.class);

			assertEquals("Sample", exemplarConfig.getMainDataType());
			assertEquals("Sample", ExemplarConfig.getMainDataType(context));
			assertEquals("-", ExemplarConfig.getSampleDelimiter(context));
			assertTrue(exemplarConfig.isMailServerSetUp());
			Map<String, Object> mail = exemplarConfig.getMailServerInfo();
			assertEquals(List.of("127.0.0.1", "lims@lab.test", false, 2525, true), List.of(mail.get("SMTPServer"), mail.get("Email"),
					mail.get("AuthenticationRequired"), mail.get("Port"), mail.get("TLSEnabled")));
			// User-derived addresses come first, then the literal ones, in their given order.
			assertEquals(List.of("amy@lab.test", "desk@lab.test", "qa@lab.test"), exemplarConfig.getSampleReceivingEmailList());
			assertEquals(List.of("bob@lab.test"), exemplarConfig.getQCUserEmails());
			assertEquals(List.of("qc@lab.test"), exemplarConfig.getAdditionalQCEmails());
			// No receive status field is set, so the expected "Received" is the value returned
			// when none is configured.
			assertEquals("Received", exemplarConfig.getCustomReceiveStatus());
		}
	}
}
