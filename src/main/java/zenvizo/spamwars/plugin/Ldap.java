/*
 * Accepts a sender when an LDAP directory holds an entry whose mail attribute equals the sender's
 * address. The constructor loads the host, port, search bases and not-found status from
 * conf/ldap.conf under the zenvizo.base directory. For each message, getMailStatus opens a new
 * JNDI connection, searches the configured bases in order and returns 1 on the first entry with a
 * cn value. With no match, or when the connection fails, it returns the configured not-found
 * status. main checks the sender address given as the first argument and prints the status text.
 */
package zenvizo.spamwars.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import zenvizo.jms.MailMessage;
import zenvizo.spamwars.AntispamUtil;
import zenvizo.spamwars.RulesPlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Ldap implements RulesPlugin {

    boolean debug;
    private static Log log4j = LogFactory.getLog("Spamwars-Plugin");

    /**
     * Defaults that stay in force when ldap.conf is absent or does not set the key.
     */
    String host = "localhost";
    int port = 389;
    /**
     * Search bases in file order. If the list is empty, no search runs and getMailStatus returns
     * notFoundStatus.
     */
    ArrayList<String> ou = new ArrayList<String>();
    /**
     * Stays 0 unless ldap.conf says not-found=black (in any case), which makes it 2.
     */
    int notFoundStatus = 0;

    public static final void main(String[] args) throws Exception {
	Ldap plugin = new Ldap();
	plugin.debug = true;
	MailMessage mail = new MailMessage();
	mail.setFromAddress(args[0]);
	long t = System.currentTimeMillis();
	int status = plugin.getMailStatus(mail);
	System.out.println("status="+RulesPlugin.statusText[status]+" in "+(System.currentTimeMillis()-t)+" ms");
    }

    public Ldap() {
	BufferedReader in = null;
	try {
	    // If zenvizo.base is unset, the builder throws here; the catch logs the error and the
	    // defaults above remain.
	    StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
	    sb.append(File.separatorChar).append("conf");
	    sb.append(File.separatorChar).append("ldap.conf");
	    File conf = new File(sb.toString());
	    if (conf.exists()) {
		in = new BufferedReader(new FileReader(conf));
		String line;
		while ((line = in.readLine()) != null) {
		    line = line.trim();
		    // A key must start the trimmed line, and lines with no known key are ignored. For
		    // repeated host or port lines the last value wins. A non-numeric port throws and stops
		    // reading, but the values read before it are kept.
		    if (line.startsWith("host=")) host = line.substring(5).trim();
		    else if (line.startsWith("port=")) port = Integer.parseInt(line.substring(5).trim());
		    else if (line.startsWith("ou=")) ou.add(line.substring(3).trim());
		    else if (line.startsWith("not-found=")) {
			String s = line.substring(10).trim();
			if (s.equalsIgnoreCase("black")) notFoundStatus = 2;
			else notFoundStatus = 0;
		    }
		}
		in.close();
	    }
	} catch(Exception e) { 
	    e.printStackTrace();
	    log4j.error("loading Ldap rules plugin",e);
	} finally {
	    try { if (in != null) in.close(); } catch(Exception e) { }
	}
    }

    public String getName() {
	return "LDAP-Plugin";
    }

    public String getDescription() {
	return "accepts sender's email addresses found in a LDAP server";
    }

    public String getConfigPage() {
	return "ldapPlugin.jsp";
    }

    // escapes the LDAP filter special characters of a value
    private static String escapeFilterValue(String value) {
	// Replaces each filter metacharacter with a backslash and two hex digits, so "a*b" becomes
	// "a\2ab" and the star cannot act as a wildcard. A null value is returned as null.
	if (value == null) return null;
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < value.length(); i++) {
	    char c = value.charAt(i);
	    switch (c) {
		case '\\': sb.append("\\5c"); break;
		case '*': sb.append("\\2a"); break;
		case '(': sb.append("\\28"); break;
		case ')': sb.append("\\29"); break;
		case '\0': sb.append("\\00"); break;
		default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    public int getMailStatus(MailMessage mail) {
	DirContext ctx = null;
	try {
	    Hashtable env = new Hashtable();
	    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	    env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + port);
	    ctx = new InitialDirContext(env);
	    // Escaping the sender keeps characters such as '(' or '*' in the address from changing the
	    // structure of the filter.
	    String filter = "(mail="+escapeFilterValue(AntispamUtil.getEmailAddress(mail.getFromAddress()))+")";
	    SearchControls controls = new SearchControls();
	    // One-level scope searches only the direct children of each base, and only cn is requested
	    // for each hit.
	    controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
	    controls.setReturningAttributes(new String[]{ "cn"});
	    // Bases are tried in order and the first hit wins. An error in one base is logged at debug
	    // level, and the remaining bases are still searched.
	    for (int i = 0; i < ou.size(); i++) {
		try {
		    NamingEnumeration ne = ctx.search(ou.get(i), filter, controls);
		    while (ne.hasMore()) {
			SearchResult sr = (SearchResult) ne.next();
			Attributes answer = sr.getAttributes();
			NamingEnumeration ae = answer.getAll();
			while (ae.hasMore()) {
			    Attribute attr = (Attribute) ae.next();
			    NamingEnumeration en = attr.getAll();
			    while (en.hasMore()) {
				Object o = en.next();
				if (o != null) {
				    if (debug) System.err.println("found ["+o+"] in ldap ou '"+ou.get(i)+"'");
				    else log4j.debug("found ["+o+"] in ldap ou '"+ou.get(i)+"'");
				    // The search enumeration is closed before the early return; the context itself
				    // is closed in finally.
				    ne.close();
				    return 1;
				}
			    }
			}
		    }
		} catch(NameNotFoundException e) {
		    if (debug) System.err.println("error in ldap ou '"+ou.get(i)+"' : "+e.getMessage());
		    else log4j.debug("error in ldap ou '"+ou.get(i)+"' : "+e.getMessage());
		} catch(Exception e) {
		    if (debug) System.err.println("error in ldap ou '"+ou.get(i)+"' : "+e.toString());
		    else log4j.debug("error in ldap ou '"+ou.get(i)+"' : "+e.toString());
		}
	    }
	} catch(Exception e) {
	    if (debug) e.printStackTrace();
	    else log4j.error("Ldap rules plugin",e);
	} finally {
	    try { if (ctx != null) ctx.close(); } catch(Exception e) { }
	}
	// Reached when no base produced a cn value, or when the context could not be created.
	return notFoundStatus;
    }
}
