/*
 * Checks that getAddresses splits only at top-level commas, trims each piece, and drops the empty
 * piece that a trailing comma leaves.
 */
package zenvizo.jms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class MailMessageTest {

    @Test
    void getAddressesSplitsOnlyAtTopLevelCommas() {
	assertArrayEquals(new String[] { "\"Doe, John\" <john@example.org>", "<a,b@example.org>", "carol@example.org" },
			  MailMessage.getAddresses(new String[] { "\"Doe, John\" <john@example.org>, <a,b@example.org>,", " carol@example.org" }));
    }
}
