/*
 * Rates a message by whether its sender's domain has MX records in DNS, using dnsjava's Lookup. It
 * returns 2 when the sender address is missing, has no '@', or its domain yields no MX records. It
 * returns 0 when records are found and also when any exception occurs. main builds a message from
 * the sender address given as the first argument and prints the status and elapsed time.
 */
package zenvizo.spamwars.plugin;

import zenvizo.jms.MailMessage;
import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.RulesPlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

public class DomainLookup implements RulesPlugin {

    /**
     * Chooses standard error (true) or the logger (false) for diagnostics; only main sets it.
     */
    boolean debug;
    private static Log log4j = LogFactory.getLog("Spamwars-Plugin");

    public static final void main(String[] args) throws Exception {
	DomainLookup plugin = new DomainLookup();
	plugin.debug = true;
	MailMessage mail = new MailMessage();
	mail.setFromAddress(args[0]);
	long t = System.currentTimeMillis();
	int status = plugin.getMailStatus(mail);
	System.out.println("status="+status+" in "+(System.currentTimeMillis()-t)+" ms");
    }

    public String getName() {
	return "DNSPlugin";
    }

    public String getDescription() {
	return "search from domain in DNS - don't use : test purpose !!!";
    }

    public String getConfigPage() {
	return null;
    }

    public int getMailStatus(MailMessage mail) {
        try {
            String from = AntispamUtil.getEmailAddress(mail.getFromAddress());
            if (from == null) { // no from ???
                if (debug) System.err.println("no from header");
		else log4j.debug("no from header");
                return 2;
            }
            int at = from.indexOf('@');
            if (at == -1) { // bad from field ???
                if (debug) System.err.println("bad from address: '"+from+"'");
		else log4j.debug("bad from address: '"+from+"'");
                return 2;
            }
            String domain = from.substring(at+1);
            Lookup lookup = new Lookup(domain, Type.MX);
            // run() returns null when the lookup does not succeed, so both null and an empty array
            // count as no MX record.
            Record[] records = lookup.run();
            if (records == null || records.length == 0) {
                if (debug) System.err.println("mx domain not found: '"+domain+"'");
		else log4j.debug("mx domain not found: '"+domain+"'");
                return 2;
            }
            return 0;
        } catch (Exception e) {
	    if (debug) e.printStackTrace();
	    else log4j.error("MxDns rules plugin",e);
	    // A failure of the check itself lets the message through with 0 rather than marking it 2.
	    return 0;
        }
    }
}
