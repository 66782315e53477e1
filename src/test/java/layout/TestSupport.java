package layout;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Starts the stand-in server (stubs/AcmeServer.java) as a user does, on a copy of the data files in
 * stubs/, points the program's settings at it, and finds and clicks components in the window.
 */
class TestSupport {
	final Path dir;
	final Process server;

	/** versions, when given, replaces the listed versions. */
	TestSupport(Path dir, String versions) throws Exception {
		this.dir = dir;
		// Files.copy throws FileAlreadyExistsException when the file exists, so each instance
		// needs a fresh folder.
		for (String name : new String[] { "versions.txt", "datacenters.json", "locations.txt" })
			Files.copy(Path.of("stubs", name), dir.resolve(name));
		if (versions != null) Files.writeString(dir.resolve("versions.txt"), versions);
		int port = freePort();
		// Runs the server as a separate JVM from a source file. The relative path means tests must
		// run from the project root.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/AcmeServer.java", Integer.toString(port), dir.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
		// The settings below are only set once the port accepts connections.
		waitFor(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } });
		String url = "http://127.0.0.1:" + port + "/";
		System.setProperty("bURL", url);
		System.setProperty("ipChecker0", url + "ip");
		System.setProperty("ipChecker1", url + "ip");
		System.setProperty("geoURL", url + "geo");
	}

	List<String> submissions() throws Exception {
		Path log = dir.resolve("submissions.log");
		return Files.exists(log) ? Files.readAllLines(log) : List.of();
	}

	static int freePort() throws Exception {
		// Port 0 lets the system choose. The socket closes on return, so another process could
		// take the port before it is used.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** Starts the program as a user does and waits for its window. */
	static void open() {
		GlobePing.main(new String[0]);
		waitFor(() -> GlobePing.frame.isShowing());
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 100 ms and fails the test after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** The first component of the given type in the window whose text contains text. */
	static <T extends Component> T find(Class<T> type, String text) {
		return find(GlobePing.frame.getContentPane(), type, text);
	}

	static <T extends Component> T find(Container parent, Class<T> type, String text) {
		for (Component c : parent.getComponents()) {
			// Search is depth-first. String.valueOf turns a missing text into "null", so contains
			// never sees null.
			if (type.isInstance(c) && String.valueOf(textOf(c)).contains(text)) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static String textOf(Component c) {
		if (c instanceof JLabel) return ((JLabel) c).getText();
		if (c instanceof AbstractButton) return ((AbstractButton) c).getText();
		return null;
	}

	/** Clicks a button, or a link label as the mouse does, on the event thread. */
	static void click(Component c) throws Exception {
		// invokeAndWait returns only after the click's handlers have run on the event thread. It
		// throws if called from that thread.
		SwingUtilities.invokeAndWait(() -> {
			if (c instanceof AbstractButton) ((AbstractButton) c).doClick();
			else c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
		});
	}
}
