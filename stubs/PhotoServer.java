/*
 * Stand-in for the photo service at http://app.photo-service.example, which cannot be had here.
 * It serves only what the app calls: android.php (a name's picture number), ximages/NUMBER.jpg
 * (that picture's bytes, from stubs/photos/) and androidComment.php (keeps a comment in memory).
 * The app reaches it through the JVM's HTTP proxy setting, so requests name the full URL.
 * Run from the project's root: java stubs/PhotoServer.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class PhotoServer {

	private static final Path PHOTOS = Paths.get("stubs", "photos");
	private static final List<String> comments = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/android.php", PhotoServer::number);
		server.createContext("/ximages/", PhotoServer::image);
		server.createContext("/androidComment.php", PhotoServer::comment);
		server.start();
		System.out.println("PhotoServer listening on port " + server.getAddress().getPort());
	}

	/** The picture numbers held: the names of the JPEGs in stubs/photos, in number order. */
	private static List<String> numbers() throws IOException {
		TreeSet<Integer> found = new TreeSet<>();
		try (var files = Files.list(PHOTOS)) {
			files.map(f -> f.getFileName().toString()).filter(f -> f.matches("[0-9]+\\.jpg"))
				.forEach(f -> found.add(Integer.valueOf(f.substring(0, f.length() - 4))));
		}
		List<String> result = new ArrayList<>();
		found.forEach(n -> result.add(n.toString()));
		return result;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> params = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/** The same name always gets the same number; names spread over the pictures held. */
	private static void number(HttpExchange ex) throws IOException {
		String name = query(ex).getOrDefault("name", "");
		List<String> numbers = numbers();
		String answer = name.isEmpty() || numbers.isEmpty() ? "" : numbers.get(Math.floorMod(name.hashCode(), numbers.size()));
		send(ex, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void image(HttpExchange ex) throws IOException {
		String file = ex.getRequestURI().getPath().substring("/ximages/".length());
		if (file.endsWith(".jpg") && numbers().contains(file.substring(0, file.length() - 4))) {
			send(ex, 200, "image/jpeg", Files.readAllBytes(PHOTOS.resolve(file)));
		} else {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Keeps the comment and answers yes; no for an unknown picture or an empty name or text. */
	private static void comment(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String name = q.getOrDefault("name", "");
		String text = q.getOrDefault("comment", "");
		String number = q.getOrDefault("url", "");
		String answer = "no";
		if (!name.isEmpty() && !text.isEmpty() && numbers().contains(number)) {
			synchronized (comments) {
				comments.add(number + " " + name + ": " + text);
			}
			System.out.println("comment kept for picture " + number + " from " + name + ": " + text);
			answer = "yes";
		}
		send(ex, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
