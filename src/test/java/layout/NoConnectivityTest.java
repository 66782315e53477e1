/*
 * Starts the program with bURL pointing at a port where nothing listens and expects the
 * no-connectivity notice, then checks echo-count validation, query escaping and one ping, which
 * need no server.
 */
package layout;

import static layout.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Acme's server at a closed port; and the rules a test run rests on, which need no server. */
class NoConnectivityTest {

	@BeforeAll
	static void start() throws Exception {
		// freePort binds a loopback port and releases it, so nothing is listening there when the
		// program calls bURL.
		System.setProperty("bURL", "http://127.0.0.1:" + TestSupport.freePort() + "/");
		TestSupport.open();
	}

	@Test
	void noAnswerShowsTheNoConnectivityNotice() {
		assertNotNull(find(JLabel.class, "Could not contact Acme's servers"));
		assertNull(GlobePing.form);
	}

	@Test
	void echoCountIsCheckedBeforeEachRun() {
		GlobePing.fNumPings.setText("7");
		Utils.validatePings();
		assertEquals(7, GlobePing.numPings);

		GlobePing.fNumPings.setText("101");
		Utils.validatePings();
		assertEquals(7, GlobePing.numPings);
		assertEquals("101", GlobePing.fNumPings.getText());

		GlobePing.fNumPings.setText("seven");
		Utils.validatePings();
		// Text that is not a number is replaced by the last accepted count, while 101 left
		// numPings unchanged and kept its text.
		assertEquals(7, GlobePing.numPings);
		assertEquals("7", GlobePing.fNumPings.getText());
	}

	@Test
	void cleanStringEscapesWhatBreaksTheQuery() {
		// Worked case: the outer spaces are trimmed, the inner space and %, &, # and + become
		// escapes, and / is dropped.
		assertEquals("a%20b%25%26%23%2Bc", Utils.cleanString(" a b%&#+/c "));
	}

	@Test
	void doCommandPingsADataCentreWithTheEchoCountAsked() throws Exception {
		GlobePing.ips.add("127.0.0.2");
		GlobePing.numPings = 3;
		Utils.doCommand(GlobePing.ips.size() - 1);
		assertEquals(1, GlobePing.packetData.size());
		assertTrue(GlobePing.packetData.get(0).startsWith("Packets: Sent = 3, Received = 3, Lost = 0"));
		assertEquals(1, GlobePing.responseTimes.size());
		assertTrue(GlobePing.responseTimes.get(0).contains("Average = "));
	}
}
