/*
 * Removes the Disposition-Notification-To header from a stored message file and rewrites the file
 * only when that header was present. main runs process on the file named by its first argument,
 * with debug on so output goes to standard error instead of the "Spamwars-Plugin" logger, and
 * prints the elapsed time.
 */
package zenvizo.spamwars.plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import zenvizo.spamwars.MailPlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttachmentPolicy implements MailPlugin {

    /**
     * True sends messages and stack traces to standard error; false sends them to the
     * commons-logging logger. Only main sets it.
     */
    boolean debug;
    private static Log log4j = LogFactory.getLog("Spamwars-Plugin");

    public static final void main(String[] args) throws Exception {
	AttachmentPolicy plugin = new AttachmentPolicy();
	plugin.debug = true;
	long t = System.currentTimeMillis();
	try {
	    plugin.process(new File(args[0]),System.getProperties());
	    System.out.println("processed in "+(System.currentTimeMillis()-t)+" ms");
	} catch(SecurityException e) {
	    System.out.println("SecurityException catched  in "+(System.currentTimeMillis()-t)+" ms : ["+e.getMessage()+"]");
	}
    }

    public String getName() {
	return "AttachmentPolicy";
    }

    public void process(File rfc822file, Properties messageProperties) throws SecurityException {
	MimeMessage mm = null;
	try {
	    try (FileInputStream in = new FileInputStream(rfc822file)) {
		mm = new MimeMessage((Session) null, in);
	    }

	    // Disposition-Notification-To : remove it
	    if (mm.getHeader("Disposition-Notification-To") != null) {
		mm.removeHeader("Disposition-Notification-To");
		// The message was fully parsed and the input closed above, so the same file can be
		// truncated and rewritten here.
		try (FileOutputStream out = new FileOutputStream(rfc822file)) {
		    mm.writeTo(out);
		}
		if (debug) System.err.println("Disposition-Notification-To header removed");
		else log4j.debug("Disposition-Notification-To header removed");
	    }
	} catch(Exception e) {
	    // Errors are swallowed, so a caller sees process return normally even when the file could
	    // not be read or written.
	    if (debug) e.printStackTrace();
	    else log4j.error("AttachmentPolicy plugin",e);
	}
    }

}
