/*
 * Runs the MailPlugin implementations on small message files in a JUnit temporary directory and
 * checks the files they leave behind. message() always writes message.eml, so each call overwrites
 * the previous message. The tests cover the subject prefix, removal of Disposition-Notification-To
 * while other headers stay, and whether repeated processing raises the count of open file
 * descriptors.
 */
package zenvizo.spamwars.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.management.UnixOperatingSystemMXBean;

import zenvizo.spamwars.MailPlugin;

class MailPluginsTest {

    @TempDir
    File dir;

    File message(String headers) throws Exception {
	File file = new File(dir, "message.eml");
	// The extra headers must end in CRLF themselves; the lone CRLF after them closes the header
	// block before the one-line body.
	Files.writeString(file.toPath(), "From: alice@example.org\r\nTo: bob@example.org\r\n"+headers+"\r\nhello\r\n");
	return file;
    }

    @Test
    void addressCleanerPrefixesTheSubjectThatHoldsCoucou() throws Exception {
	File file = message("Subject: coucou toi\r\n");
	new AddressCleaner().process(file, new Properties());
	assertTrue(Files.readString(file.toPath()).contains("[SpamWars] coucou"));

	file = message("Subject: hello\r\n");
	byte[] before = Files.readAllBytes(file.toPath());
	new AddressCleaner().process(file, new Properties());
	// A subject without coucou must leave the file unchanged byte for byte.
	assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }

    @Test
    void dispositionNotificationToIsRemoved() throws Exception {
	for (MailPlugin plugin : new MailPlugin[] { new DNRemover(), new AttachmentPolicy() }) {
	    File file = message("Disposition-Notification-To: alice@example.org\r\nSubject: read me\r\n");
	    plugin.process(file, new Properties());
	    String text = Files.readString(file.toPath());
	    assertFalse(text.contains("Disposition-Notification-To"), plugin.getName());
	    assertTrue(text.contains("Subject: read me") && text.contains("To: bob@example.org"), plugin.getName());
	}
    }

    @Test
    void processingLeavesNoFileOpen() throws Exception {
	// The cast holds only on JVMs that expose this Unix bean; elsewhere the test fails with
	// ClassCastException.
	UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	for (MailPlugin plugin : new MailPlugin[] { new AddressCleaner(), new DNRemover(), new AttachmentPolicy() }) {
	    String headers = "Disposition-Notification-To: alice@example.org\r\nSubject: coucou\r\n";
	    // A first run before the baseline is read means descriptors opened once on first use do
	    // not count against the twenty measured runs.
	    plugin.process(message(headers), new Properties());
	    long open = os.getOpenFileDescriptorCount();
	    for (int i = 0; i < 20; i++) plugin.process(message(headers), new Properties());
	    assertEquals(open, os.getOpenFileDescriptorCount(), plugin.getName());
	}
    }
}
