/*
 * Holds one JavaMail session and one MIME message per instance, both built in the constructor from
 * the host, port, auth, SSL and TLS settings. Setters fill the message's sender, recipients,
 * subject and body. The body setters each replace the content, building a multipart when there are
 * attachments from files or from named byte arrays wrapped in BufferedDataSource. A send call
 * stamps a header and date, opens an smtp or smtps transport chosen by the ssl flag, sends to all
 * recipients and closes the transport. The message is reused, so whatever was set stays for later
 * sends.
 */
package com.renlavex.sapioutils.shared.managers.mail;

import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Sender {

  /**
   * Serves an in-memory attachment to JavaMail; the content type is application/octet-stream
   * whatever the name.
   */
  private class BufferedDataSource implements DataSource {
    private byte[] data;
    private String name;

    public BufferedDataSource(byte[] data, String name) {
      this.data = data;
      this.name = name;
    }

    @Override
    public String getContentType() {
      return "application/octet-stream";
    }

    // Supplies a fresh stream over the attachment bytes on every call.
    @Override
    public InputStream getInputStream() throws IOException {
      return new ByteArrayInputStream(data);
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
      // Writes to the returned stream go into a new buffer preloaded with the bytes and never
      // change data.
      OutputStream out = new ByteArrayOutputStream();
      out.write(data);
      return out;
    }
  }

  private String smtphost;
  private boolean auth;
  /**
   * Single message shared by every setter and both send methods; setters change it in place.
   */
  private Message message;
  private Session session;
  /**
   * Primitive port with any default already filled in, used by toString and by the explicit
   * connect in send(user, password).
   */
  private int port;
  private boolean ssl;
  private boolean tlsEnabled;
  private boolean tlsRequired;

  public Sender(String smtphost, boolean auth) {
    this(smtphost, auth, null, null);
  }

  public Sender(String smtphost, boolean auth, Integer port) {
    this(smtphost, auth, port, null);
  }

  public Sender(String smtphost, boolean auth, Integer port, Boolean ssl) {
    this(smtphost, auth, port, ssl, false, false);
  }

  /**
   * @param tlsEnabled Should TLS be enabled if the server supports it? If false and the server requires it, initial
   *        connections will still fail.
   * @param tlsRequired Should TLS be enabled, and should the login fail if the connection fails?
   */
  public Sender(String smtphost, boolean auth, Integer port, Boolean ssl, Boolean tlsEnabled, Boolean tlsRequired) {
    this.smtphost = smtphost;
    this.auth = auth;
    // The assignment inside the conditional also fills the port parameter with
    // MailCredentials.DEFAULT_PORT, which the port.intValue() calls below rely on; without it a
    // null port would throw a NullPointerException there.
    this.port = port != null ? port.intValue() : (port = MailCredentials.DEFAULT_PORT);
    // Boolean.TRUE.equals treats null as false, so the shorter constructors can pass null or false
    // for these flags.
    this.ssl = Boolean.TRUE.equals(ssl);
    this.tlsEnabled = Boolean.TRUE.equals(tlsEnabled);
    this.tlsRequired = Boolean.TRUE.equals(tlsRequired);

    // These settings go into this sender's own properties over the system ones, so other senders'
    // settings never reach its session.
    Properties props = new Properties(System.getProperties());
    if (this.tlsEnabled) props.setProperty("mail.smtp.starttls.enable", Boolean.TRUE.toString());
    if (this.tlsRequired) props.setProperty("mail.smtp.starttls.required", Boolean.TRUE.toString());
    // Host, auth and port go under the smtps keys when ssl is set, matching the smtps transport
    // chosen in send, and under the smtp keys otherwise; the no-argument send depends on them
    // because its connect names no host or port.
    if (this.ssl) {
      props.setProperty("mail.smtps.host", smtphost);
      props.setProperty("mail.smtps.auth", Boolean.toString(auth));
      props.setProperty("mail.smtps.port", Integer.toString(port.intValue()));
    } else {
      props.setProperty("mail.smtp.host", smtphost);
      props.setProperty("mail.smtp.auth", Boolean.toString(auth));
      props.setProperty("mail.smtp.port", Integer.toString(port.intValue()));
    }

    // A fresh, unshared session is created from this sender's own properties, without an
    // authenticator.
    session = Session.getInstance(props, null);
    session.setDebug(false);
    
    message = new MimeMessage(session);
  }
  
  @Override
  public String toString() {
    StringBuilder retString = new StringBuilder();
    retString.append("Auth: ").append(auth).append("\r\n");
    retString.append("SMTP Host: ").append(smtphost).append("\r\n");
    retString.append("Port: ").append(port).append("\r\n");
    retString.append("SSL: ").append(ssl).append("\r\n");
    retString.append("TLS Enabled: ").append(tlsEnabled).append("\r\n");
    retString.append("TLS Required: ").append(tlsRequired).append("\r\n");
    if (message != null) {
      try {
        retString.append("Message From: ").append(Arrays.toString(message.getFrom())).append("\r\n");
        retString.append("Message Recipients: ").append(Arrays.toString(message.getAllRecipients())).append("\r\n");
        retString.append("Message Subject: ").append(message.getSubject()).append("\r\n");
      } catch (Throwable t) {
        retString.append("Failed to log message details: " + Throwables.getStackTraceAsString(t)).append("\r\n");
      }
    } else {
      retString.append("Message: null\r\n");
    }
    
    return retString.toString();
  }

  /** Turns logging in with the credentials given to send on or off. */
  void setAuth(boolean auth) {
    this.auth = auth;
  }

  public Address[] getFrom() throws MessagingException {
    return message.getFrom();
  }

  public void setFrom(String from) throws MessagingException {
    message.setFrom(new InternetAddress(from));
  }

  public void setTo(String[] to) throws MessagingException {
    InternetAddress[] addresses = getInternetAddress(to);
    message.setRecipients(Message.RecipientType.TO, addresses);
  }

  public void setCC(String[] cc) throws MessagingException {
    InternetAddress[] addresses = getInternetAddress(cc);
    message.setRecipients(Message.RecipientType.CC, addresses);
  }

  public void setBCC(String[] bcc) throws MessagingException {
    InternetAddress[] addresses = getInternetAddress(bcc);
    message.setRecipients(Message.RecipientType.BCC, addresses);
  }

  public void setSubject(String subject) throws MessagingException {
    message.setSubject(subject);
  }

  public void setTextBody(String textbody) throws MessagingException {
    message.setText(textbody);
  }

  /**
   * The HTML is wrapped in a one-part multipart with a UTF-8 charset, replacing any earlier body.
   */
  public void setBodyContent(String bodyContent) throws MessagingException {
    MimeMultipart mimeMultiPart = new MimeMultipart();
    MimeBodyPart htmlPart = new MimeBodyPart();
    // html part
    htmlPart.setContent(bodyContent, "text/html; charset=utf-8");
    mimeMultiPart.addBodyPart(htmlPart);
    message.setContent(mimeMultiPart);
  }

  /**
   * Null files gives a plain text body. Otherwise the text is the first part and the files follow
   * in array order; every file is attached to its part before the message content is touched, so
   * an IOException leaves the previous body in place. An empty array gives a multipart holding
   * only the text.
   */
  public void setTextBodyWithAttachment(String textBody, File[] files) throws MessagingException, IOException {
    if (files == null) {
      setTextBody(textBody);
      return;
    }
    MimeBodyPart textMimeBodyPart = new MimeBodyPart();
    textMimeBodyPart.setText(textBody);
    int fileNumber = files.length;
    MimeBodyPart[] attachMimeBodyParts = new MimeBodyPart[fileNumber];
    for (int i = 0; i < fileNumber; i++) {
      attachMimeBodyParts[i] = new MimeBodyPart();
      attachMimeBodyParts[i].attachFile(files[i]);
    }
    // multipart
    MimeMultipart mp = new MimeMultipart();
    mp.addBodyPart(textMimeBodyPart);
    for (int i = 0; i < fileNumber; i++) {
      mp.addBodyPart(attachMimeBodyParts[i]);
    }
    // add to message
    message.setContent(mp);
  }

  public void setTextBodyWithAttachment(String textBody, boolean htmlBodyContent, File[] files,
      Map<String, byte[]> attachmentMap) throws MessagingException, IOException {
    // A single-part body is set only when both sources are null; an empty map or array still leads
    // to a multipart.
    if (files == null && attachmentMap == null) {
      if (htmlBodyContent) {
        setBodyContent(textBody);
      } else {
        setTextBody(textBody);
      }
      return;
    }

    // multipart
    MimeMultipart mp = new MimeMultipart();

    MimeBodyPart textMimeBodyPart = new MimeBodyPart();
    if (htmlBodyContent) {
      // html part
      textMimeBodyPart.setContent(textBody, "text/html; charset=utf-8");
    } else {
      textMimeBodyPart.setText(textBody);
    }
    mp.addBodyPart(textMimeBodyPart);

    // Map attachments go in before files, in the map's key order; an entry with a null value is
    // skipped, and each key becomes the attachment's file name.
    if (attachmentMap != null) {
      // send em all
      for (String attachmentName : attachmentMap.keySet()) {
        byte[] attachment = attachmentMap.get(attachmentName);
        if (attachment == null) {
          continue;
        }
        MimeBodyPart attachmentBodyPart = new MimeBodyPart();
        BufferedDataSource buffDataSource = new BufferedDataSource(attachment, attachmentName);
        attachmentBodyPart.setDataHandler(new DataHandler(buffDataSource));
        attachmentBodyPart.setFileName(buffDataSource.getName());
        mp.addBodyPart(attachmentBodyPart);
      }
    }

    if (files != null) {
      int fileNumber = files.length;
      MimeBodyPart[] attachMimeBodyParts = new MimeBodyPart[fileNumber];
      for (int i = 0; i < fileNumber; i++) {
        attachMimeBodyParts[i] = new MimeBodyPart();
        attachMimeBodyParts[i].attachFile(files[i]);
      }
      // add to multipart
      for (int i = 0; i < fileNumber; i++) {
        mp.addBodyPart(attachMimeBodyParts[i]);
      }
    }

    // add to message
    message.setContent(mp);
  }

  public void setTextBodyWithAttachment(String textBody, File[] files, Map<String, byte[]> attachmentMap)
      throws MessagingException, IOException {
    setTextBodyWithAttachment(textBody, false, files, attachmentMap);
  }

  public void send(String user, String password) throws MessagingException {

    Transport transport;
    // Header and sent date are set on every call, overwriting those from an earlier send of the
    // same message.
    message.setHeader("X-Mailer", "msgsend");
    message.setSentDate(new Date());
    if (Boolean.TRUE.equals(ssl)) {
      transport = session.getTransport("smtps");
    } else {
      transport = session.getTransport("smtp");
    }

    try {
      if (auth) {
        transport.connect(smtphost, port, user, password);
      } else {
        transport.connect(smtphost, port, null, null);
      }
      // TO, CC and BCC recipients all receive the message; the finally block closes the transport
      // even when connecting or sending fails.
      transport.sendMessage(message, message.getAllRecipients());
    } finally {
      transport.close();
    }
  }

  /**
   * Refuses to run when auth is on, before the message is touched; the connect call takes host and
   * port from the session properties set in the constructor.
   */
  public void send() throws MessagingException, MailException {
    Transport transport;
    if (auth) {
      throw new MailException("username/password are required to send email");
    }

    message.setHeader("X-Mailer", "msgsend");
    message.setSentDate(new Date());
    if (Boolean.TRUE.equals(ssl)) {
      transport = session.getTransport("smtps");
    } else {
      transport = session.getTransport("smtp");
    }

    try {
      transport.connect();
      transport.sendMessage(message, message.getAllRecipients());
    } finally {
      transport.close();
    }
  }

  /**
   * Builds one InternetAddress per input string, in the same order; the first string that fails to
   * parse stops the loop.
   */
  private InternetAddress[] getInternetAddress(String[] emails) throws AddressException {
    int num = emails.length;
    InternetAddress addresses[] = new InternetAddress[num];
    for (int i = 0; i < num; i++) {
      try {
        // An address that does not parse is printed and its parse error is passed on to the caller.
        addresses[i] = new InternetAddress(emails[i]);
      } catch (AddressException ae) {
        System.out.println("Email address error: " + emails[i]);
        throw ae;
      }
    }
    return addresses;
  }
}
