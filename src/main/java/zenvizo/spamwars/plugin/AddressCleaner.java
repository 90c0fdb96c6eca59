/*
 * Reads a stored RFC 822 message, prints its From, To and Cc addresses and its decoded subject to
 * standard error, and rewrites the file only when the subject contains "coucou", giving it the
 * prefix "[SpamWars] ". Each address is parsed again on its own, so one bad entry is skipped and
 * the rest are still printed. When the strict recipient parser rejects a To or Cc header,
 * MailMessage.getAddresses splits the raw header text instead. Any other failure, including
 * reading or writing the file, is printed and swallowed, so process never throws.
 */
package zenvizo.spamwars.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import zenvizo.jms.MailMessage;
import zenvizo.spamwars.MailPlugin;
import zenvizo.util.MimeCodec;

public class AddressCleaner implements MailPlugin {

    public String getName() {
	return "AddressCleaner";
    }

    /**
     * Filtre : accepte TOUT !!! voir l'exemple avec modification
     */
    public void process(File rfc822file, Properties messageProperties) {
	try {
	    MimeMessage msg;
	    // The constructor reads the whole message into memory, so this stream can be closed and
	    // the same file truncated and rewritten further down.
	    try (FileInputStream in = new FileInputStream(rfc822file)) {
		msg = new MimeMessage((Session) null, in);
	    }

	    // found decides whether the file is written back; only the subject check sets it.
	    boolean found = false;
	    InternetAddress ia = null;
	    // getFrom returns null when the message has no From header, and the loop condition covers
	    // that case.
	    Address[] from = msg.getFrom();
	    for (int i = 0; from != null && i < from.length; i++) {
		try {
			ia = new InternetAddress(from[i].toString());
			System.err.println(">>> FROM "+i+" = ["+ia.toUnicodeString()+"]");
		} catch(Exception ignore) { }
	    }
	    // getRecipients throws AddressException when the To header cannot be parsed strictly; the
	    // catch then splits the raw header text instead.
	    try {
	    	Address[] to = msg.getRecipients(Message.RecipientType.TO);
		if (to != null && to.length > 0) {
		    for (int i = 0; i < to.length; i++) {
			try {
			    ia = new InternetAddress(to[i].toString());
			    System.err.println(">>> TO "+i+" = ["+ia.toUnicodeString()+"]");
			} catch(Exception e) { }
	   	    }
		}
	    } catch(AddressException ea) {
	    	String[] to = MailMessage.getAddresses(msg.getHeader("To"));
		if (to != null && to.length > 0) {
		    for (int i = 0; i < to.length; i++) {
			try {
			    ia = new InternetAddress(to[i]);
			    System.err.println(">>> TO "+i+" = ["+ia.toUnicodeString()+"]");
			} catch(Exception e) { }
	   	    }
		}
	    }
	    try {
	    	Address[] cc = msg.getRecipients(Message.RecipientType.CC);
		if (cc != null && cc.length > 0) {
		    for (int i = 0; i < cc.length; i++) {
			try {
			    ia = new InternetAddress(cc[i].toString());
			    System.err.println(">>> CC "+i+" = ["+ia.toUnicodeString()+"]");
			} catch(Exception e) { }
	   	    }
		}
	    } catch(AddressException ea) {
	    	String[] cc = MailMessage.getAddresses(msg.getHeader("Cc"));
		if (cc != null && cc.length > 0) {
		    for (int i = 0; i < cc.length; i++) {
			try {
			    ia = new InternetAddress(cc[i]);
			    System.err.println(">>> CC "+i+" = ["+ia.toUnicodeString()+"]");
			} catch(Exception e) { }
	   	    }
		}
	    }
	    String subject = MimeCodec.decode(msg.getSubject());
	    System.err.println(">>> SUBJECT: ["+subject+"]");
	    // The match is case-sensitive, so "Coucou" leaves the file untouched, and a null decoded
	    // subject skips the check.
	    if (subject != null && (subject.indexOf("coucou") != -1)) {
		msg.setSubject("[SpamWars] "+subject);
		found = true;
	    }

	    // modification
	    if (found) {
		// FileOutputStream truncates the file, so the whole message, with its new subject, is
		// written back in place.
		try (FileOutputStream out = new FileOutputStream(rfc822file)) {
		    msg.writeTo(out);
		}
	    }
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }
}
