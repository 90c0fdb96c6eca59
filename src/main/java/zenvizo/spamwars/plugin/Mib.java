/*
 * Accepts a message as a registration mail only when its headers pass four checks in order. There
 * must be a single x-mibto header and a To header with exactly the same text. A Received header
 * must contain a fixed domain string, and any Message-Id present must contain a fixed marker. The
 * result is 1 when all checks pass and 0 at the first failure or on any exception, so 2 is never
 * returned. main reads the message file named by its first argument, builds the envelope with
 * MailMessage.readEnveloppe and prints the status.
 */
package zenvizo.spamwars.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import zenvizo.jms.MailMessage;
import zenvizo.spamwars.RulesPlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Mib implements RulesPlugin {

    private static Log log4j = LogFactory.getLog("Spamwars-Plugin");
    boolean debug;

    public static final void main(String[] args) throws Exception {
	Mib plugin = new Mib();
	plugin.debug = true;
	MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()),
						new FileInputStream(new File(args[0])));

	MailMessage mail = MailMessage.readEnveloppe(msg);
	long t = System.currentTimeMillis();
	int status = plugin.getMailStatus(mail);
	System.out.println("status="+RulesPlugin.statusText[status]+" in "+(System.currentTimeMillis()-t)+" ms");
    }

    public String getName() {
	return "MIB-plugin";
    }

    public String getDescription() {
	return "accepts MailInBlack registration mail";
    }

    public String getConfigPage() {
	return null;
    }

    public int getMailStatus(MailMessage mail) {
	try {
	    // The lookups below use lowercase header names with this map.
	    HashMap<String, ArrayList<String>> map = mail.getAllHeadersIgnoreCase();
	    ArrayList<String> xMibTo = map.get("x-mibto");
	    // Two or more x-mibto headers are rejected just like none, and both cases log the same
	    // "not found" message.
	    if (xMibTo == null || xMibTo.size() > 1) {
		if (debug) System.err.println("x-mibto: header not found");
		else log4j.debug("x-mibto: header not found");
		return 0;
	    }

	    ArrayList<String> to = map.get("to");
	    if (to == null) {
		if (debug) System.err.println("to: header not found");
		else log4j.debug("to: header not found");
		return 0;
	    }
	    boolean found = false;
	    for (int i = 0; i < to.size(); i++) {
		// Whole values are compared exactly and case-sensitively, so a difference in spacing or
		// display name fails the check.
		if (to.get(i).equals(xMibTo.get(0))) {
		    found = true;
		    break;
		}
	    }
	    if (!found) {
		if (debug) System.err.println("no to: header equals to x-mibto found");
		else log4j.debug("no to: header equals to x-mibto found");
		return 0;
	    }

	    // check if not forged
	    ArrayList<String> received = map.get("received");
	    // With no Received header, received is null and the loop throws; the catch below then
	    // returns 0.
	    found = false;
	    for (int i = 0; i < received.size(); i++) {
		// Each value is lowercased before the search, so the domain match ignores case.
		if (received.get(i).toLowerCase().indexOf("mailinblack.com") != -1) {
		    found = true;
		    break;
		}
	    }
	    if (!found) {
		if (debug) System.err.println("no received: header found that contains 'mailinblack.com'");
		else log4j.debug("no received: header found that contains 'mailinblack.com'");
		return 0;
	    }

	    // message-id
	    if (mail.getHeader("Message-Id") != null && mail.getHeader("Message-Id").indexOf("mailinblack") == -1) {
		// Reached only when a Message-Id exists without the marker. This search does not lowercase
		// first, and a missing Message-Id skips this branch.
		if (debug) System.err.println("no message-id: header found that contains 'mailinblack'");
		else log4j.debug("no message-id: header found that contains 'mailinblack'");
		return 0;
	    }
	    // All four checks passed.
	    return 1;
	} catch(Exception e) {
	    if (debug) e.printStackTrace();
	    else log4j.error("Mib rules plugin",e);
	    return 0;
	}
    }
}
