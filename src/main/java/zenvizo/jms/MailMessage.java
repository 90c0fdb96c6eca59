package zenvizo.jms;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A message as the rules plugins see it.
 */
public class MailMessage {

    String fromAddress;
    String subject;
    String[] to;
    // every header keyed by its lower-case name, values in message order
    HashMap<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>();

    /**
     * reads the From value as written, the To recipients, the subject and all headers of a message
     */
    public static MailMessage readEnveloppe(MimeMessage msg) throws MessagingException {
	MailMessage mail = new MailMessage();
	// All From headers joined by commas, left unparsed. Null when there is none.
	mail.fromAddress = msg.getHeader("From", ",");
	mail.subject = msg.getSubject();
	try {
	    // Strict parsing throws AddressException on a malformed To, and the raw values are then
	    // split by getAddresses. to stays null when there are no recipients.
	    Address[] to = msg.getRecipients(Message.RecipientType.TO);
	    if (to != null && to.length > 0) {
		mail.to = new String[to.length];
		for (int i = 0; i < to.length; i++) mail.to[i] = ((InternetAddress) to[i]).getAddress();
	    }
	} catch(AddressException e) {
	    mail.to = getAddresses(msg.getHeader("To"));
	}
	Enumeration<Header> en = msg.getAllHeaders();
	while (en.hasMoreElements()) {
	    Header h = en.nextElement();
	    // Lower-casing lets getHeader find a header however it was spelled.
	    String name = h.getName().toLowerCase();
	    ArrayList<String> values = mail.headers.get(name);
	    if (values == null) {
		values = new ArrayList<String>();
		mail.headers.put(name, values);
	    }
	    // A list is only created when a value is added, so getHeader can always take element 0.
	    values.add(h.getValue());
	}
	return mail;
    }

    /**
     * splits raw header values into single addresses at the commas that stand
     * outside double quotes and angle brackets
     * @return null for null
     */
    public static String[] getAddresses(String[] headerValues) {
	if (headerValues == null) return null;
	ArrayList<String> list = new ArrayList<String>();
	for (int i = 0; i < headerValues.length; i++) {
	    String value = headerValues[i];
	    boolean quoted = false;
	    int angle = 0;
	    int start = 0;
	    for (int j = 0; j < value.length(); j++) {
		char c = value.charAt(j);
		// Inside quotes a backslash skips the next character, so an escaped quote does not end the
		// quoted part.
		if (quoted && c == '\\') j++;
		else if (c == '"') quoted = !quoted;
		else if (!quoted && c == '<') angle++;
		else if (!quoted && c == '>' && angle > 0) angle--;
		else if (!quoted && angle == 0 && c == ',') {
		    addAddress(list, value.substring(start, j));
		    start = j+1;
		}
	    }
	    // This is the piece after the last comma. A trailing comma leaves an empty piece, which
	    // addAddress drops.
	    addAddress(list, value.substring(start));
	}
	return list.toArray(new String[list.size()]);
    }

    private static void addAddress(ArrayList<String> list, String address) {
	address = address.trim();
	if (address.length() > 0) list.add(address);
    }

    public String getFromAddress() {
	return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
	this.fromAddress = fromAddress;
    }

    public String getSubject() {
	return subject;
    }

    public void setSubject(String subject) {
	this.subject = subject;
    }

    /**
     * @return the recipients, null when none
     */
    public String[] getTo() {
	return to;
    }

    /**
     * This is the map itself, so changes to it show in this message.
     */
    public HashMap<String, ArrayList<String>> getAllHeadersIgnoreCase() {
	return headers;
    }

    /**
     * @return the first value of a header, its name matched without regard to case, null when absent
     */
    public String getHeader(String name) {
	ArrayList<String> values = headers.get(name.toLowerCase());
	return values == null ? null : values.get(0);
    }
}
