/*
 * Rejects a message when its sender, its subject or any of its To addresses fully matches one of
 * the configured regular expressions. The constructor fills three pattern lists, one per field,
 * from conf/regex-plugin.txt under zenvizo.base, or from the built-in array when that file does
 * not exist. getMailStatus checks the sender first, then the subject, then each recipient, and
 * returns 2 at the first match or 0 when nothing matches. main tests a subject given as the first
 * argument.
 */
package zenvizo.spamwars.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import zenvizo.jms.MailMessage;
import zenvizo.spamwars.RulesPlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Regex implements RulesPlugin {

    boolean debug;
    private static Log log4j = LogFactory.getLog("Spamwars-Plugin");

    /**
     * Built-in patterns, each wrapped in .* because matches() requires the whole string to match;
     * a dot between letters matches any single character.
     */
    String[] regex = { ".*viagra.*", ".*via-gra.*", ".*v1agra.*", ".*vlagra.*", ".*viagara.*", ".*vlagara.*", ".*v1agara.*", ".*v.i.a.g.r.a.*", ".*v.1.@.g.r.a.*", ".*v.1.4.g.r.a.*", ".*v.1.a.g.r.4.*", ".*v.1.4.g.r.4.*", ".*cialis.*", ".*clalis.*", ".*c1alis.*", ".*ci4lis.*", ".*c.i.a.l.i.s.*", ".*orgies.*" };
    /**
     * Per-field pattern lists, filled only by the constructor; when a list is empty, that field is
     * not checked.
     */
    ArrayList<String> subjects = new ArrayList<String>();
    ArrayList<String> froms = new ArrayList<String>();
    ArrayList<String> tos = new ArrayList<String>();

    public static final void main(String[] args) throws Exception {
	Regex plugin = new Regex();
	plugin.debug = true;
	MailMessage mail = new MailMessage();
	mail.setSubject(args[0]);
	long t = System.currentTimeMillis();
	int status = plugin.getMailStatus(mail);
	System.out.println("status="+RulesPlugin.statusText[status]+" in "+(System.currentTimeMillis()-t)+" ms");
    }

    public Regex() {
	try {
	    StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
	    sb.append(File.separatorChar).append("conf");
	    sb.append(File.separatorChar).append("regex-plugin.txt");
	    File conf = new File(sb.toString());
	    if (conf.exists()) {
		BufferedReader in = new BufferedReader(new FileReader(conf));
		String line;
		while ((line = in.readLine()) != null) {
		    // The text after the key is kept untrimmed, and "*=" adds the same pattern to all
		    // three lists. Lines without a known key are ignored.
		    if (line.startsWith("subject=")) subjects.add(line.substring(8));
		    else if (line.startsWith("from=")) froms.add(line.substring(5));
		    else if (line.startsWith("to=")) tos.add(line.substring(3));
		    else if (line.startsWith("*=")) {
			subjects.add(line.substring(2));
			froms.add(line.substring(2));
			tos.add(line.substring(2));
		    }
		}
		in.close();
	    } else {
		// The built-in patterns are used only when the file is missing; an existing file replaces
		// them, even when it is empty.
		for (int i = 0; i < regex.length; i++) {
		    subjects.add(regex[i]);
		    froms.add(regex[i]);
		    tos.add(regex[i]);
		}
	    }
	} catch(Exception e) { 
	    // debug is still false while the constructor runs, so load errors always go to the logger.
	    if (debug) e.printStackTrace();
	    else log4j.error("loading Regex rules plugin",e);
	}
    }

    public String getConfigPage() {
	return "regex.jsp";
    }

    public String getName() {
	return "Regex-plugin";
    }

    public String getDescription() {
	return "uses regex in 'from', 'to' and/or 'subject' fields in order to refuse email";
    }

    public int getMailStatus(MailMessage mail) {
	// Each field is lowercased before matching, on top of the case-insensitive flags. Example: the
	// subject "Buy VIAGRA" becomes "buy viagra", which matches ".*viagra.*", so the result is 2.
	if (froms.size() > 0 && mail.getFromAddress() != null && mail.getFromAddress().length() > 0) {
	    if (getMailStatus(mail.getFromAddress().toLowerCase(),"from") != 0) {
		return 2;
	    }
	}
	if (subjects.size() > 0 && mail.getSubject() != null && mail.getSubject().length() > 0) {
	    if (getMailStatus(mail.getSubject().toLowerCase(),"subject") != 0) {
		return 2;
	    }
	}
	if (tos.size() > 0 && mail.getTo() != null) {
	    // Null recipients are skipped, and the first matching recipient ends the check.
	    for (int i = 0; i < mail.getTo().length; i++) {
		if (mail.getTo()[i] != null) {
		    if (getMailStatus(mail.getTo()[i].toLowerCase(),"to") != 0) {
			return 2;
		    }
		}
	    }
	}
	return 0;
    }

    private int getMailStatus(String what, String type) {
	ArrayList<String> regex = null;
	// Any type other than "from" or "to" selects the subject list.
	if ("from".equals(type)) regex = froms;
	else if ("to".equals(type)) regex = tos;
	else regex = subjects;
	try {
	    for (int i = 0; i < regex.size(); i++) {
		// Each pattern is compiled again on every call. An invalid pattern throws
		// PatternSyntaxException, and the catch returns 0, so later patterns in that list are
		// never tried.
		if (Pattern.compile(regex.get(i), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(what).matches()) {
		    if (debug) System.err.println("found pattern '"+regex.get(i)+"' in "+type+" '"+what+"'");
		    else log4j.debug("found pattern '"+regex.get(i)+"' in "+type+" '"+what+"'");
		    return 2;
		}
	    }
	    return 0;
	} catch(Exception e) {
	    if (debug) e.printStackTrace();
	    else log4j.error("Regex rules plugin",e);
	    return 0;
	}
    }

    public String[] getDefaultRegex() {
	// Returns the array field itself, not a copy.
	return regex;
    }
}
