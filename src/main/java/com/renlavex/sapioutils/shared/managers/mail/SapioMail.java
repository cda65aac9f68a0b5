/*
 * Wraps a Sender, which holds one outgoing message, behind setters that check their string input
 * and turn messaging failures into MailException. Address and file lists arrive as one
 * semicolon-separated string that parseAddress splits and trims before Sender sees it. Callers
 * fill the message in steps (from and to, cc and bcc, subject, body) and then call a send method.
 * Each body setter replaces the body set before it, so the last one wins.
 */
package com.renlavex.sapioutils.shared.managers.mail;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.MessagingException;

public class SapioMail {

  /**
   * Created once by whichever constructor runs, so host, port, SSL and TLS settings stay fixed for
   * this object's life; every setter and send call builds up the same message through it.
   */
  private Sender sender;

  public SapioMail(String smtphostname, boolean auth) {
    sender = new Sender(smtphostname, auth);
  }

  public SapioMail(String smtphostname, boolean auth, Integer port) {
    sender = new Sender(smtphostname, auth, port);
  }

  public SapioMail(String smtphostname, boolean auth, Integer port, Boolean ssl) {
    sender = new Sender(smtphostname, auth, port, ssl);
  }

  public SapioMail(String smtphostname, boolean auth, Integer port, Boolean ssl, Boolean tlsEnabled,
      Boolean tlsRequired) {
    sender = new Sender(smtphostname, auth, port, ssl, tlsEnabled, tlsRequired);
  }

  @Override
  public String toString() {
    if (sender != null) {
      return sender.toString();
    }
    return "Sender: null";
  }

  public void setFromAndTo(String from, String to) throws MailException {
    try {
      sender.setFrom(from);
      if (to == null) {
        throw new MailException("must set email TO address.");
      } else if (to.indexOf("@") <= 0) {
        throw new MailException("receiver address is not correct.");
      }
      String[] tos = parseAddress(to);
      sender.setTo(tos);
    } catch (MessagingException me) {
      throw new MailException("Exception when set from and to: " + me.toString());
    }
  }

  /**
   * Package-private; once auth is on, the no-argument send fails with a MailException, so only
   * send(username, password) can deliver.
   */
  void setAuth(boolean auth) {
    sender.setAuth(auth);
  }

  public Address[] getFrom() throws MessagingException {
    return sender.getFrom();
  }

  public void setFrom(String from) throws MessagingException {
    sender.setFrom(from);
  }

  /**
   * A null cc or bcc leaves that recipient list as it was; a non-null value gets the same '@'
   * check as the to address and replaces the list.
   */
  public void setCcAndBcc(String cc, String bcc) throws MailException {

    try {
      if (cc != null) {
        if (cc.indexOf("@") <= 0) {
          throw new MailException("cc address is not correct.");
        }
        String[] ccs = parseAddress(cc);
        sender.setCC(ccs);
      }
      if (bcc != null) {
        if (bcc.indexOf("@") <= 0) {
          throw new MailException("bcc address is not correct.");
        }
        String[] bccs = parseAddress(bcc);
        sender.setBCC(bccs);
      }
    } catch (MessagingException me) {
      throw new MailException("Exception when set cc and bcc: " + me.toString());
    }
  }

  public void setSubject(String subject) throws MailException {
    try {
      sender.setSubject(subject);
    } catch (MessagingException me) {
      throw new MailException("Exception when set subject " + me.toString());
    }
  }

  /**
   * Unlike the other setters, this passes MessagingException through instead of wrapping it.
   */
  public void setBodyContent(String htmlTextBody) throws MessagingException {
    sender.setBodyContent(htmlTextBody);
  }

  /**
   * A null body becomes empty text. Every attachment path is checked for existence and readability
   * before anything is attached, so for 'a.txt; b.pdf' a missing 'b.pdf' ends the call before any
   * part is built.
   */
  public void setBody(String textBody, String attachedFiles) throws MailException {
    try {
      if (textBody == null) {
        textBody = "";
      }
      if (attachedFiles == null) {
        sender.setTextBody(textBody);
      } else {
        // multi part
        String fileNames[] = parseAddress(attachedFiles);
        File files[] = new File[fileNames.length];

        for (int i = 0; i < fileNames.length; i++) {
          files[i] = new File(fileNames[i]);
          if (!files[i].exists()) {
            throw new MailException("The attached file: " + fileNames[i] + " does not exist");
          } else if (!files[i].canRead()) {
            throw new MailException("unable to read the attached file: " + fileNames[i]);
          }
        }
        sender.setTextBodyWithAttachment(textBody, files);
      }
    } catch (MessagingException me) {
      throw new MailException("Exception when set body: " + me.toString());
    } catch (IOException ioe) {
      throw new MailException("IO Exception when attach file: " + ioe.toString());
    }

  }

  public void setBody(String textBody, boolean htmlBody, String attachedFiles, Map<String, byte[]> attachmentMap)
      throws MailException {
    try {
      File files[] = null;
      if (textBody == null) {
        textBody = "";
      }
      // A blank list such as '  ' counts as no files, leaving files null so that Sender can set a
      // single-part body when attachmentMap is null too.
      if (attachedFiles != null && !attachedFiles.trim().isEmpty()) {
        // multi part
        String fileNames[] = parseAddress(attachedFiles);
        files = new File[fileNames.length];

        for (int i = 0; i < fileNames.length; i++) {
          files[i] = new File(fileNames[i]);
          if (!files[i].exists()) {
            throw new MailException("The attached file: " + fileNames[i] + " does not exist");
          } else if (!files[i].canRead()) {
            throw new MailException("unable to read the attached file: " + fileNames[i]);
          }
        }
      }
      sender.setTextBodyWithAttachment(textBody, htmlBody, files, attachmentMap);
    } catch (MessagingException me) {
      throw new MailException("Exception when set body: " + me.toString());
    } catch (IOException e) {
      throw new MailException("IO Exception when attach file: " + e.toString());
    }

  }

  public void setBody(String textBody, String attachedFiles, Map<String, byte[]> attachmentMap) throws MailException {
    setBody(textBody, false, attachedFiles, attachmentMap);
  }

  public void send(String username, String password) throws MailException {
    try {
      sender.send(username, password);
    } catch (MessagingException me) {
      throw new MailException(me);
    }
  }

  public void send() throws MailException {
    try {
      sender.send();
    } catch (MessagingException me) {
      throw new MailException(me);
    }
  }

  /**
   * StringTokenizer skips empty tokens, so 'a@x;;b@y;' yields exactly two entries, 'a@x' and
   * 'b@y', matching countTokens; a part of only spaces, as in 'a@x; ;b@y', becomes an empty
   * string.
   */
  private String[] parseAddress(String address) {
    // separated by ';'
    StringTokenizer st = new StringTokenizer(address, ";");
    int num = st.countTokens();
    String addresses[] = new String[num];
    for (int i = 0; st.hasMoreTokens(); i++) {
      addresses[i] = st.nextToken().trim();
    }
    return addresses;

  }

}
