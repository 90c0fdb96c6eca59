/*
 * Feeds messages parsed from header text to the rules plugins and asserts the status each one
 * returns. mail() appends a blank line and a body, builds a MimeMessage and passes it through
 * MailMessage.readEnveloppe, the same path the host takes. Before any test runs, DNS queries are
 * sent to a loopback port where nothing answers, and example.org gets a cached MX record, so the
 * domain test needs no network.
 */
package zenvizo.spamwars.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.Credibility;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.SimpleResolver;

import zenvizo.jms.MailMessage;

class RulesPluginsTest {

    static MailMessage mail(String headers) throws Exception {
	MimeMessage msg = new MimeMessage(Session.getInstance(System.getProperties()),
					new ByteArrayInputStream((headers+"\r\nhello\r\n").getBytes()));
	return MailMessage.readEnveloppe(msg);
    }

    @BeforeAll
    static void dnsOnLoopbackOnly() throws Exception {
	int silentPort;
	// Binding port 0 gives a free loopback UDP port; closing the socket at once leaves nothing
	// listening there, so queries to it time out.
	try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
	    silentPort = socket.getLocalPort();
	}
	SimpleResolver resolver = new SimpleResolver(new InetSocketAddress(InetAddress.getLoopbackAddress(), silentPort));
	// Keeps each lookup that misses the cache down to half a second.
	resolver.setTimeout(Duration.ofMillis(500));
	Lookup.setDefaultResolver(resolver);
	// An empty search path stops names from being retried with local domain suffixes.
	Lookup.setDefaultSearchPath(new Name[0]);
	Lookup.getDefaultCache(DClass.IN).addRecord(new MXRecord(Name.fromString("example.org."), DClass.IN, 3600, 10,
						Name.fromString("mail.example.org.")), Credibility.NORMAL);
    }

    @Test
    void mibAcceptsOnlyAGenuineRegistration() throws Exception {
	String registration = "From: noreply@mailinblack.com\r\nTo: bob@example.org\r\nX-MibTo: bob@example.org\r\n"
	    + "Message-ID: <42@mailinblack.com>\r\nSubject: registration\r\n";
	assertEquals(1, new Mib().getMailStatus(mail("Received: from mx.mailinblack.com by mx.example.org\r\n"+registration)));
	// The same registration, received through a relay host other than the genuine one, gets 0 (no
	// decision) rather than a refusal.
	assertEquals(0, new Mib().getMailStatus(mail("Received: from mx.forged.example by mx.example.org\r\n"+registration)));
    }

    @Test
    void spamArrestAcceptsOnlyAGenuineRegistration() throws Exception {
	String registration = "From: nobody@spamarrest.com\r\nTo: bob@example.org\r\nErrors-To: nobody@spamarrest.com\r\n"
	    + "Received: from mail.spamarrest.com by mx.example.org\r\nX-SpamArrest-noauth: 1\r\n";
	assertEquals(1, new SpamArrest().getMailStatus(mail(registration)));
	// With the noauth header present twice, the result drops from 1 to 0.
	assertEquals(0, new SpamArrest().getMailStatus(mail(registration+"X-SpamArrest-noauth: 1\r\n")));
    }

    @Test
    void regexRefusesBySubjectThenByRecipientOnceConfigured(@TempDir File base) throws Exception {
	System.setProperty("zenvizo.base", base.getPath());
	Regex plugin = new Regex();
	// With no conf/regex-plugin.txt under the base, a subject containing V1AGRA is refused and an
	// ordinary subject stays undecided.
	assertEquals(2, plugin.getMailStatus(mail("From: alice@example.org\r\nSubject: Cheap V1AGRA now\r\n")));
	assertEquals(0, plugin.getMailStatus(mail("From: alice@example.org\r\nTo: bob@example.org\r\nSubject: lunch\r\n")));

	new File(base, "conf").mkdir();
	Files.writeString(new File(base, "conf/regex-plugin.txt").toPath(), "to=bob@.*\n");
	// The new instance is built after the file is written, so the next two checks see the to=
	// rule.
	plugin = new Regex();
	assertEquals(2, plugin.getMailStatus(mail("From: alice@example.org\r\nTo: Bob <bob@example.org>\r\nSubject: lunch\r\n")));
	// Once the file is configured, a viagra subject to carol gets 0, while bob's address with a
	// display name matched bob@.* above.
	assertEquals(0, plugin.getMailStatus(mail("From: alice@example.org\r\nTo: carol@example.org\r\nSubject: viagra\r\n")));
    }

    @Test
    void domainLookupRefusesASenderDomainWithoutMx() throws Exception {
	DomainLookup plugin = new DomainLookup();
	assertEquals(0, plugin.getMailStatus(mail("From: Alice <alice@example.org>\r\n")));
	// A domain with no cached MX, which the silent resolver cannot supply, is refused, and so is a
	// From with no domain at all.
	assertEquals(2, plugin.getMailStatus(mail("From: mallory@nomx.example.net\r\n")));
	assertEquals(2, plugin.getMailStatus(mail("From: mallory\r\n")));
    }
}
