/*
 * Starts the local server with a versions list that leaves out the running version and expects the
 * obsolete notice, whose link must open the download page; the same server then serves malformed
 * data-centre data and an empty address answer.
 */
package layout;

import static layout.TestSupport.click;
import static layout.TestSupport.find;
import static layout.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The stand-in answers without this version; and the rules of loading data centres and the address. */
class ObsoleteVersionTest {
	@TempDir
	static Path dir;
	static TestSupport acme;

	@BeforeAll
	static void start() throws Exception {
		// Replacing versions.txt is what makes the program treat itself as obsolete.
		acme = new TestSupport(dir, "2.4,2.50,\n");
		TestSupport.open();
	}

	@AfterAll
	static void stop() {
		// Ends the server's separate java process, which would otherwise outlive the tests.
		acme.server.destroy();
	}

	/**
	 * The desktop's browser is a handler that records the address it is asked to open
	 * (XDG_DATA_HOME and XDG_CONFIG_HOME point at target/xdg, see pom.xml).
	 */
	@Test
	void noticeLinkOpensTheDownloadPageInTheBrowser() throws Exception {
		Path xdg = Path.of("target", "xdg").toAbsolutePath(), opened = xdg.resolve("opened");
		Files.createDirectories(xdg.resolve("applications"));
		Files.deleteIfExists(opened);
		// The handler passes the address to echo as its argument, so the recorded file ends with a
		// newline.
		Files.writeString(xdg.resolve("applications/recorder.desktop"), "[Desktop Entry]\nType=Application\nName=Recorder\n"
				+ "Exec=sh -c 'echo \"$1\" > " + opened + "' sh %u\nMimeType=x-scheme-handler/http;\n");
		Files.writeString(xdg.resolve("mimeapps.list"), "[Default Applications]\nx-scheme-handler/http=recorder.desktop\n");

		assertNull(GlobePing.form);
		click(find(JLabel.class, "This is an obsolete version"));
		// Waiting for that trailing newline keeps the check from reading the file before echo has
		// finished writing it.
		waitFor(() -> { try { return Files.readString(opened).endsWith("\n"); } catch (Exception e) { return false; } });
		assertEquals(GlobePing.bURL + "connectivity-test-download\n", Files.readString(opened));
	}

	@Test
	void malformedDataCentreIsSkipped() throws Exception {
		// The server reads this file again on each request, so getDCData sees the new list; the
		// middle item is a bare string, not an entry.
		Files.writeString(dir.resolve("datacenters.json"), "[{\"City\":\"A\",\"Country\":\"X\",\"IP\":\"127.0.0.5\",\"Xpos\":1,\"Ypos\":2},"
				+ "\"not an entry\","
				+ "{\"City\":\"C\",\"Country\":\"Z\",\"IP\":\"127.0.0.7\",\"Xpos\":3,\"Ypos\":4}]\n");
		Utils.getDCData();
		assertEquals(List.of("127.0.0.5", "127.0.0.7"), GlobePing.ips);
		assertEquals(List.of("A", "C"), GlobePing.cities);
		assertEquals(List.of(1, 3), GlobePing.xpos);
	}

	@Test
	void externalAddressComesFromTheSecondCheckerWhenTheFirstAnswersEmpty() throws Exception {
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", ex -> { ex.sendResponseHeaders(200, 1); ex.getResponseBody().write('\n'); ex.close(); });
		empty.start();
		try {
			// An answer of only a newline counts as empty, so getExternalIP must fall back to
			// ipChecker1, which still points at the local server's /ip and returns the caller's
			// address.
			System.setProperty("ipChecker0", "http://127.0.0.1:" + empty.getAddress().getPort() + "/");
			assertEquals("127.0.0.1", Utils.getExternalIP());
		} finally {
			empty.stop(0);
		}
	}
}
