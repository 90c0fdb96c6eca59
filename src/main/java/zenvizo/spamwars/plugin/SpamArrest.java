/*
 * Decides whether a parsed mail is a registration message sent by SpamArrest, by checking three
 * header groups in sequence: x-spamarrest-noauth, errors-to and received. getMailStatus returns 1
 * only when all checks pass and 0 in every other case, including when an exception is thrown. The
 * debug flag sends diagnostics and stack traces to stderr instead of the commons-logging log. main
 * runs the check once on a message file and prints the result.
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

public class SpamArrest implements RulesPlugin {
	
	private static Log log4j=LogFactory.getLog("Spamwars-Plugin");
	boolean debug;
 
	/***************************************************************** main */
	
	public static final void main(String []args) throws Exception
	{
		// Debug is switched on so every rejection reason is printed to stderr while testing.
		SpamArrest plugin=new SpamArrest();
		plugin.debug=true;
		// args[0] is the path of a raw MIME message file, parsed with a session built from the
		// system properties.
		MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()),new FileInputStream(new File(args[0])));
		MailMessage mail=MailMessage.readEnveloppe(msg);
		long t=System.currentTimeMillis();
		int status=plugin.getMailStatus(mail);
		// The status code indexes RulesPlugin.statusText, and the elapsed time covers only
		// getMailStatus.
		System.out.println("status="+RulesPlugin.statusText[status]+" in "+(System.currentTimeMillis()-t)+" ms");
	}

 /**
	 * return the XHTML code to be used to configure this plugin
	 * @return null
	 */
	public String getConfigPage() {return null;}

 /**
	 * get the plugin name
	 */
	public String getName() {return "SA-plugin";}

 /**
	 * get a plugin description string
	 */
	public String getDescription() {return "accepts SpamArrest registration mail";}

 /**
	 * it's our judgement ! pronounce the MailMessage sentence.
	 * @param mail the MailMessage
	 * @return a status code defined in RulesPlugin
	 * @see zenvizo.spamwars.RulesPlugin#getMailStatus
	 * @see RulesPlugin
	 */
	public int getMailStatus(MailMessage mail) {
		try {
			// spamarrest simply sends registration mail.
			HashMap <String,ArrayList<String>> map=mail.getAllHeadersIgnoreCase();
			ArrayList <String> noAuth=map.get("x-spamarrest-noauth");
			// Passes when the header appears once, or maps to an empty list; two or more
			// occurrences fall through to the rejection branch.
			if (noAuth!=null && noAuth.size() <=1) {
				ArrayList <String> errorsTo=map.get("errors-to");
				if (errorsTo==null) {
					if (debug) {
						System.err.println("errors-to: header not found" );
					} else {
						log4j.debug("errors-to: header not found");
					}
					return 0;
				}
				boolean found=false;
				for (int i=0;i<errorsTo.size();i++) {
					// The whole value must equal the address exactly, case included, so a value
					// with a display name or angle brackets does not match.
					if ("nobody@spamarrest.com".equals(errorsTo.get(i))) {
						found=true;
						break;
					}
				}
				if (!found){
					if (debug) {
						System.err.println("no errors-to: header equals to nobody@spamarrest.com found" );
					} else {
						log4j.debug("no errors-to: header equals to nobody@spamarrest.com found");
					}
					return 0;
				}
				// If the mail has no received header, the loop below throws and the catch block
				// turns that into 0.
				ArrayList <String> received=map.get("received");
				found=false;
				for (int i=0;i<received.size();i++) {
					// Matching is a case-insensitive substring test, so any hop mentioning the
					// domain is enough.
					if (received.get(i).toLowerCase().indexOf("spamarrest.com")!=-1) {
						found=true;
						break;
					}
				}
				if (!found) {
					if (debug) {
						System.err.println("no received: header found that contains 'spamarrest.com'" );
					} else {
						log4j.debug("no received: header found that contains 'spamarrest.com'");
					}
					return 0;					
				}
				return 1;

			} else {
				if (debug) {
					System.err.println("x-spamarrest-noauth: header not found" );
				} else {
					log4j.debug("x-spamarrest-noauth: header not found");
				}
				return 0;
			}
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			} else {
				log4j.error("SpamArrest rules plugin",e);
			}
			return 0;
		}
	}

}
