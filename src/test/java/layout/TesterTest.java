/*
 * Takes one window through a user's session against the local server and its stock data files:
 * form shown, empty name refused, submit, test again with fewer echoes, failed upload, cancel.
 * Each test starts from the state the one before it left, so the Order values must keep this
 * sequence.
 */
package layout;

import static layout.TestSupport.click;
import static layout.TestSupport.find;
import static layout.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** One window, as a user goes through it with this version listed: form, submit, test again, cancel. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TesterTest {
	@TempDir
	static Path dir;
	static TestSupport acme;

	@BeforeAll
	static void start() throws Exception {
		acme = new TestSupport(dir, null);
		TestSupport.open();
	}

	@AfterAll
	static void stop() {
		acme.server.destroy();
	}

	@Test
	@Order(1)
	void listedVersionShowsTheFormWithDataCentresAndPrefilledLocation() {
		assertTrue(GlobePing.form.isShowing());
		assertEquals(List.of("127.0.0.2", "127.0.0.3", "127.0.0.4"), GlobePing.ips);
		assertEquals(List.of("London", "New York", "Singapore"), GlobePing.cities);
		assertEquals("United Kingdom", GlobePing.fCountry.getText());
		assertEquals("England", GlobePing.fRegion.getText());
		assertEquals("London", GlobePing.fCity.getText());
		assertEquals("EC1A 1BB", GlobePing.fZIP.getText());
		assertEquals("4", GlobePing.fNumPings.getText());
		assertTrue(GlobePing.fEmailMe.isSelected());
	}

	@Test
	@Order(2)
	void emptyNameIsRequiredAndPingsNothing() throws Exception {
		click(find(JButton.class, "Submit"));
		waitFor(() -> GlobePing.eName.getText().equals("Required field"));
		assertTrue(GlobePing.form.isShowing());
		assertTrue(GlobePing.packetData.isEmpty());
		// submissions() returns an empty list while submissions.log does not exist, so this shows
		// that nothing reached addTest.
		assertEquals(List.of(), acme.submissions());
	}

	@Test
	@Order(3)
	void submitPingsEveryDataCentreAndSendsTheFieldsAsTyped() throws Exception {
		GlobePing.fName.setText("John Smith");
		GlobePing.fCity.setText("New Town");
		click(find(JButton.class, "Submit"));
		// The retest label appearing is taken as the end of pinging and upload.
		waitFor(() -> GlobePing.retest.isShowing());
		String table = GlobePing.statusLabel.getText();
		for (String city : GlobePing.cities) assertTrue(table.contains(city), table);
		assertTrue(table.contains("Packets: Sent = 4, Received = 4"), table);
		assertTrue(table.contains("Average = "), table);

		String sent = acme.submissions().get(0);
		assertTrue(sent.contains("\tname=John Smith\t"), sent);
		assertTrue(sent.contains("\tcity=New Town\t"), sent);
		// The server logs the query pairs tab-joined in the order received, so each field is
		// checked together with its neighbours; fields are numbered per data centre from 0, and
		// there is no city3 because only three centres are loaded.
		assertTrue(sent.contains("\tcity2=Singapore\tcountry2=Singapore\tip2=127.0.0.4\tpacket2=Packets: Sent = 4"), sent);
		assertFalse(sent.contains("city3="), sent);
	}

	@Test
	@Order(4)
	void testAgainShowsAndSendsItsOwnResults() throws Exception {
		click(find(JLabel.class, "Test again"));
		assertTrue(GlobePing.form.isShowing());
		GlobePing.fNumPings.setText("2");
		click(find(JButton.class, "Submit"));
		waitFor(() -> GlobePing.retest.isShowing());
		String table = GlobePing.statusLabel.getText();
		// Only the new count may appear, so results from the first run must not carry over into
		// the second.
		assertTrue(table.contains("Sent = 2") && !table.contains("Sent = 4"), table);
		String sent = acme.submissions().get(1);
		assertTrue(sent.contains("packet0=Packets: Sent = 2") && !sent.contains("Sent = 4"), sent);
	}

	@Test
	@Order(5)
	void failedUploadShowsTheFailureMessage() throws Exception {
		acme.server.destroy();
		// Waiting for the process to exit makes sure the port is closed before Submit is clicked.
		acme.server.waitFor();
		click(find(JLabel.class, "Test again"));
		click(find(JButton.class, "Submit"));
		// Waiting for either outcome lets a wrong success fail the assertion below instead of
		// running on to the timeout.
		waitFor(() -> GlobePing.retest.isShowing() || GlobePing.statusLabel.getText().contains("could not be completed"));
		assertFalse(GlobePing.retest.isShowing());
	}

	@Test
	@Order(6)
	void cancelClosesTheWindow() throws Exception {
		click(find(JLabel.class, "Test again"));
		click(find(JButton.class, "Cancel"));
		// The check runs as soon as click returns from the event thread, so the window must be
		// disposed while the click is handled.
		assertFalse(GlobePing.frame.isDisplayable());
	}
}
