/*
 * Runs an in-memory LDAP directory on a loopback port, loaded from an LDIF stub, and points the
 * Ldap plugin at it through conf/ldap.conf under a temporary base directory. With not-found=black
 * in that file, the test expects status 1 for one sender and 2 for another. It then counts
 * DISCONNECT lines in the server's access log, to check that each lookup closes its connection.
 */
package zenvizo.spamwars.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import zenvizo.jms.MailMessage;

class LdapTest {

    @Test
    void acceptsAKnownSenderAndRefusesAnUnknownOne(@TempDir File base) throws Exception {
	InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
	AtomicInteger disconnects = new AtomicInteger();
	config.setAccessLogHandler(new Handler() {
	    public void publish(LogRecord record) { if (record.getMessage().contains("DISCONNECT")) disconnects.incrementAndGet(); }
	    public void flush() { }
	    public void close() { }
	});
	// Port 0 lets the system choose a free port, and getListenPort reads it back for the
	// configuration file.
	config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
	InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
	server.importFromLDIF(true, "stubs/people.ldif");
	server.startListening();
	try {
	    new File(base, "conf").mkdir();
	    Files.writeString(new File(base, "conf/ldap.conf").toPath(), "host=127.0.0.1\nport="+server.getListenPort()
			      +"\nou=ou=people,dc=example,dc=com\nnot-found=black\n");
	    // Set before the plugin is constructed, so it can find conf/ldap.conf under the temporary
	    // directory.
	    System.setProperty("zenvizo.base", base.getPath());
	    Ldap plugin = new Ldap();
	    MailMessage mail = new MailMessage();
	    mail.setFromAddress("Alice <alice@example.com>");
	    assertEquals(1, plugin.getMailStatus(mail));
	    mail.setFromAddress("mallory@example.com");
	    assertEquals(2, plugin.getMailStatus(mail));
	    // both calls close their connection, the one that found the sender too
	    for (int i = 0; i < 50 && disconnects.get() < 2; i++) Thread.sleep(100);
	    // The loop above waits at most 50 × 100 ms = 5 s. Exactly two disconnects are required,
	    // not merely at least two.
	    assertEquals(2, disconnects.get());
	} finally {
	    // true also closes client connections that are still open, and the finally block runs it
	    // even after a failed assertion.
	    server.shutDown(true);
	}
    }
}
