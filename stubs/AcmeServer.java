// Stand-in for the outside services that these machines can't reach: Acme's server (getVersion,
// getDataCenters, addTest), the two IP checkers and the geolocation service. It is not the real
// server: it answers from the small data files in its folder and records what is submitted.
// Start: java stubs/AcmeServer.java PORT [DIR]  (DIR holds the data files; default: stubs)
// The program reaches it through -DbURL=http://127.0.0.1:PORT/ -DipChecker0=http://127.0.0.1:PORT/ip
// -DipChecker1=http://127.0.0.1:PORT/ip -DgeoURL=http://127.0.0.1:PORT/geo
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AcmeServer {
	static Path dir;

	public static void main(String[] args) throws IOException {
		dir = Path.of(args.length > 1 ? args[1] : "stubs");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", AcmeServer::handle);
		server.start();
		System.out.println("Acme stand-in listening on 127.0.0.1:" + args[0] + ", data in " + dir);
	}

	static void handle(HttpExchange ex) throws IOException {
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = decode(ex.getRequestURI().getRawQuery());
		String caller = ex.getRemoteAddress().getAddress().getHostAddress();
		String body = null;
		if (path.equals("/pingtest") && "getVersion".equals(query.get("CMD"))) body = data("versions.txt");
		else if (path.equals("/pingtest") && "getDataCenters".equals(query.get("CMD"))) body = data("datacenters.json");
		else if (path.startsWith("/pingtest/-/pingTest/addTest")) body = record(query);
		else if (path.equals("/ip")) body = caller;
		else if (path.equals("/geo")) body = locate(caller);
		byte[] bytes = ((body == null ? "Not found" : body) + "\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The file's lines, less those starting with "#", as one line. */
	static String data(String name) throws IOException {
		return lines(name).stream().collect(Collectors.joining());
	}

	static List<String> lines(String name) throws IOException {
		return Files.readAllLines(dir.resolve(name)).stream()
				.filter(l -> !l.startsWith("#")).collect(Collectors.toList());
	}

	static Map<String, String> decode(String rawQuery) {
		Map<String, String> pairs = new LinkedHashMap<>();
		if (rawQuery == null) return pairs;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) pairs.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
			else pairs.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return pairs;
	}

	/** Prints the submitted test as one line of tab-separated name=value pairs and appends it to submissions.log. */
	static String record(Map<String, String> query) throws IOException {
		String line = query.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
				.collect(Collectors.joining("\t"));
		System.out.println("Test submitted: " + line);
		Files.writeString(dir.resolve("submissions.log"), line + "\n", StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "OK";
	}

	/** The caller's location from locations.txt (address, country, region, city, ZIP; tab-separated). */
	static String locate(String address) throws IOException {
		String[] found = { address, "", "", "", "" };
		for (String line : lines("locations.txt")) {
			String[] cells = line.split("\t");
			if (cells[0].equals(address)) found = cells;
		}
		return String.format("{\"ip\":\"%s\",\"country_name\":\"%s\",\"region_name\":\"%s\",\"city\":\"%s\",\"zipcode\":\"%s\"}",
				(Object[]) found);
	}
}
