/*
 * Checks that mail reaches a real SMTP listener through four paths. MailManager takes its server
 * settings from the pick list or an ExemplarConfig record and writes Email child records.
 * SapioMail is configured by setters and sent directly. MailSender sends javax.mail batches, and
 * ExemplarMailSender sends commons-email messages with credentials read from the config record.
 * Received messages pile up within a test, so each arrived(n) counts a running total. The loggedIn
 * helper shows which credentials, if any, were used.
 */
package com.renlavex.sapioutils.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.HostFixture;
import com.renlavex.sapioutils.shared.managers.mail.ExemplarMailSender;
import com.renlavex.sapioutils.shared.managers.mail.MailCredentials;
import com.renlavex.sapioutils.shared.managers.mail.MailManager;
import com.renlavex.sapioutils.shared.managers.mail.MailSender;
import com.renlavex.sapioutils.shared.managers.mail.SapioMail;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import org.apache.commons.mail.SimpleEmail;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mail sent to a GreenMail SMTP server on 127.0.0.1; a login to it creates a user of that name. */
class MailJobsTest {

	/**
	 * A new server each test, so message counts and logins start empty.
	 */
	private GreenMail smtp;
	/**
	 * Read after start, because port 0 lets the OS choose a free port.
	 */
	private int port;
	@TempDir
	File dir;

	@BeforeEach
	void startSmtp() {
		// With authentication disabled, GreenMail accepts any username and password, and loggedIn
		// can still see them.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		port = smtp.getSmtp().getPort();
	}

	@AfterEach
	void stopSmtp() {
		smtp.stop();
	}

	/** Waits until total copies (one per recipient) arrived; gives a copy of each by subject. */
	private Map<String, MimeMessage> arrived(int total) throws Exception {
		// Sending can finish after send returns. This polls up to 100 times at 100 ms, about 10 s
		// in all, and stops as soon as total copies are in.
		for (int wait = 0; wait < 100 && smtp.getReceivedMessages().length < total; wait++) {
			Thread.sleep(100);
		}
		Map<String, MimeMessage> bySubject = new TreeMap<>();
		for (MimeMessage message : smtp.getReceivedMessages()) {
			// Keyed by subject, the last copy received for a subject replaces earlier copies of
			// it, since each recipient gets its own copy.
			bySubject.put(message.getSubject(), message);
		}
		// Checked after the wait, so a timeout and extra copies both fail.
		assertEquals(total, smtp.getReceivedMessages().length);
		return bySubject;
	}

	/** The parts of a multipart message (read without the mail handlers, which javax.mail also registers). */
	private static MimeMultipart parts(MimeMessage message) throws Exception {
		return new MimeMultipart(new ByteArrayDataSource(message.getInputStream(), message.getContentType()));
	}

	/** File name to text content of each attachment of a message. */
	private static Map<String, String> attachments(MimeMessage message) throws Exception {
		Map<String, String> files = new TreeMap<>();
		MimeMultipart parts = parts(message);
		// Starts at 1 because part 0 is the body. Every later part counts as an attachment, and
		// its bytes are decoded with the default charset.
		for (int i = 1; i < parts.getCount(); i++) {
			files.put(parts.getBodyPart(i).getFileName(), new String(parts.getBodyPart(i).getInputStream().readAllBytes()));
		}
		return files;
	}

	private String loggedIn(String login) {
		var user = smtp.getUserManager().getUser(login);
		// Null means nobody logged in under that name; otherwise this is the password that login
		// used.
		return user == null ? null : user.getPassword();
	}

	private Map<String, Object> config(boolean authentication) {
		// Field values for an ExemplarConfig record. The flag decides whether MailManager logs in
		// as "mailer" with "pw1", as the assertions after each send show.
		return Map.of("SMTPServer", "127.0.0.1", "Port", port, "Email", "lims@lab.test", "SmtpUsername", "mailer",
				"SystemPassword", "pw1", "AuthenticationRequired", authentication);
	}

	@Test
	void mailManagerSendsWithServerSettingsAndKeepsEmailRecords() throws Exception {
		try (HostFixture host = new HostFixture()) {
			// The pick list gives no port, yet the prepared email must report port 25.
			host.server.setPickList("Mail Server Information", List.of("SMTP Server: mail.lab.test",
					"System Email: lims@lab.test", "System Password: pw0", "Authentication Required: TRUE"));
			DataRecord request = host.add("Request", Map.of("RequestId", "R-1")).get(0);
			String legacy = new MailManager(host.managerContext(List.of(request)))
					.prepareEmail("a@lab.test", "", "legacy", "text", null).toString();
			assertTrue(legacy.contains("Auth: true\r\nSMTP Host: mail.lab.test\r\nPort: 25"), legacy);

			// These user details supply the sender address, which the "by path" message must
			// carry.
			host.server.setUserDetails(HostFixture.USERNAME, "Lab", "Tech", "tech@lab.test");
			DataRecord config = host.add("ExemplarConfig", config(false)).get(0);
			File csv = new File(dir, "plate.csv");
			Files.writeString(csv.toPath(), "A1,B1");
			MailManager mail = new MailManager(host.managerContext(List.of(request)));
			// The blank " " recipient must be dropped, so only a and c get copies, which makes
			// two. The newline in the subject arrives as a space, so the message is found under
			// "by path".
			mail.prepareEmail(List.of("a@lab.test", " "), List.of("c@lab.test"), "by\npath", "see file", csv.getPath(), request)
					.send();
			arrived(2);
			// Authentication is off in the config record, so that send logs in under no name.
			assertNull(loggedIn("mailer"));
			// With the html flag, part 0 must be text/html. Credentials passed to send override
			// the configured ones, so the login is "other"/"pw2".
			mail.prepareEmail(List.of("a@lab.test"), null, "by bytes", "<b>hi</b>", true, null,
					Map.of("n.txt", "bytes".getBytes()), request).send("other", "pw2");
			arrived(3);
			assertEquals("pw2", loggedIn("other"));

			// After authentication is turned on and committed, a new MailManager must log in with
			// SmtpUsername and SystemPassword ("mailer"/"pw1").
			config.setDataField("AuthenticationRequired", true, host.user);
			host.records.storeAndCommit("auth", host.user);
			// Both Attachment records carry the same file name, so the second must be sent as
			// "r(1).txt".
			List<DataRecord> files = host.add("Attachment", Map.of("FilePath", "r.txt"), Map.of("FilePath", "r.txt"));
			host.server.getDataManager(host.user).uploadAttachment(host.user, files.get(0), "one".getBytes(), "r.txt", null);
			host.server.getDataManager(host.user).uploadAttachment(host.user, files.get(1), "two".getBytes(), "r.txt", null);
			new MailManager(host.managerContext(List.of(request)))
					.prepareEmail(List.of("a@lab.test"), null, "by records", "two files", files, null).send();
			Map<String, MimeMessage> got = arrived(4);
			assertEquals("pw1", loggedIn("mailer"));

			MimeMessage byPath = got.get("by path"), byBytes = got.get("by bytes"), byRecords = got.get("by records");
			assertEquals("tech@lab.test", byPath.getFrom()[0].toString());
			assertEquals("c@lab.test", byPath.getRecipients(RecipientType.CC)[0].toString());
			assertEquals(Map.of("plate.csv", "A1,B1"), attachments(byPath));
			assertEquals(Map.of("n.txt", "bytes"), attachments(byBytes));
			assertTrue(parts(byBytes).getBodyPart(0).getContentType().startsWith("text/html"));
			assertEquals(Map.of("r.txt", "one", "r(1).txt", "two"), attachments(byRecords));

			// Only the two sends that passed request as the last argument left Email children; the
			// "by records" send passed null.
			DataRecord[] emails = request.getChildrenOfType("Email", host.user);
			assertEquals(2, emails.length);
			assertEquals("by path", emails[0].getValue("Subject", host.user));
			assertEquals("a@lab.test", emails[0].getValue("AddressedTo", host.user));
			assertEquals("c@lab.test", emails[0].getValue("CarbonCopy", host.user));
			assertEquals("<b>hi</b>", emails[1].getValue("Body", host.user));
			// No send path may have shown an error dialog.
			assertEquals(List.of(), host.client.getMessages("displayError"));
		}
	}

	@Test
	void sapioMailSendsDirectlyWithAndWithoutCredentials() throws Exception {
		File csv = new File(dir, "list.csv");
		Files.writeString(csv.toPath(), "x");
		// The arguments are host, authentication flag and port. Authentication is off, so send()
		// without credentials must not log in.
		SapioMail open = new SapioMail("127.0.0.1", false, port);
		// The semicolon-separated string must become two TO addresses.
		open.setFromAndTo("lims@lab.test", "a@lab.test; b@lab.test");
		open.setCcAndBcc("c@lab.test", "d@lab.test");
		open.setSubject("direct");
		open.setBody("<p>rows</p>", true, csv.getPath(), Map.of("m.txt", "mem".getBytes()));
		// a sender for a second server, built later, leaves the first its own server
		GreenMail other = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		other.start();
		try {
			new SapioMail("127.0.0.1", false, other.getSmtp().getPort());
			open.send();
		} finally {
			other.stop();
		}
		// Four copies arrive: a and b (TO), c (CC) and d (BCC). The BCC address must not show in
		// the delivered header.
		MimeMessage first = arrived(4).get("direct");
		assertNull(loggedIn("lims@lab.test"));
		assertEquals("[a@lab.test, b@lab.test]", Arrays.toString(first.getRecipients(RecipientType.TO)));
		assertNull(first.getRecipients(RecipientType.BCC));
		assertEquals(Map.of("list.csv", "x", "m.txt", "mem"), attachments(first));

		// With authentication on, send(user, password) must log in as "mailer" with "pw1".
		SapioMail login = new SapioMail("127.0.0.1", true, port);
		login.setFromAndTo("lims@lab.test", "a@lab.test");
		login.setSubject("with login");
		login.setBody("plain", null);
		login.send("mailer", "pw1");
		// The running total is 5: the four direct copies plus this one.
		assertEquals("plain", GreenMailUtil.getBody(arrived(5).get("with login")).trim());
		assertEquals("pw1", loggedIn("mailer"));
	}

	@Test
	void mailSendersSendBatchesWithGivenAndServerCredentials() throws Exception {
		MailCredentials credentials = new MailCredentials();
		credentials.setSmtpServer("127.0.0.1");
		credentials.setPort(port);
		credentials.setAuthenticationRequired(true);
		credentials.setSmtpUsername("mailer");
		credentials.setPassword("pw1");
		MailSender sender = new MailSender();
		sender.setCredentials(credentials);
		sender.setAsyncSendingEnabled(false);
		List<Message> batch = new ArrayList<>();
		for (String to : List.of("a@lab.test", "b@lab.test")) {
			// Built with javax.mail, unlike the jakarta types used to read messages, because
			// MailSender takes javax.mail Message objects.
			Message message = new javax.mail.internet.MimeMessage(Session.getInstance(System.getProperties()));
			message.setFrom(new InternetAddress("lims@lab.test"));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
			message.setSubject("batch " + to);
			message.setText("hello");
			batch.add(message);
		}
		sender.sendEmails(batch);
		// Credentials come from the MailCredentials object, so "mailer"/"pw1" is the login
		// recorded.
		assertEquals(2, arrived(2).size());
		assertEquals("pw1", loggedIn("mailer"));

		try (HostFixture host = new HostFixture()) {
			host.add("ExemplarConfig", config(false));
			// With an empty record list, the credentials must come from the ExemplarConfig record,
			// which carries SmtpUsername "mailer".
			ExemplarMailSender fromServer = new ExemplarMailSender(host.managerContext(List.of()));
			assertEquals("mailer", fromServer.getCredentials().getSmtpUsername());
			SimpleEmail email = new SimpleEmail();
			email.setFrom("lims@lab.test");
			email.addTo("e@lab.test");
			email.setSubject("apache");
			email.setMsg("from commons-email");
			fromServer.sendApacheEmails(email);
			// This is the third copy in this test, after the two batch messages.
			assertEquals("from commons-email", GreenMailUtil.getBody(arrived(3).get("apache")).trim());
			assertEquals(List.of(), host.client.getMessages("displayError"));
		}
	}
}
