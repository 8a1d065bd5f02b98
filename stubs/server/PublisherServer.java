/*
 * Replacement for the publisher's servers, which can't be had here: the version check
 * (www.publisher.example/smartphone_app_management/ver_check.php) and the push registration
 * (push.service.example/gcm/gcm_add.php and gcm_delete.php), over HTTPS on 127.0.0.1:443.
 * Run as: java stubs/server/PublisherServer.java stubs
 * stubs/hosts points both names here, stubs/keystore.p12 holds the certificate for both, and
 * stubs/server/releases.txt lists the latest release of each package.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PublisherServer {
	private static Path dir;
	/** Registration IDs of each package, kept in memory. */
	private static final Map<String, Set<String>> registrations = new HashMap<>();

	public static void main(String[] args) throws Exception {
		dir = Path.of(args.length > 0 ? args[0] : "stubs");
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(dir.resolve("keystore.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/smartphone_app_management/ver_check.php", PublisherServer::verCheck);
		server.createContext("/gcm/gcm_add.php", exchange -> gcm(exchange, true));
		server.createContext("/gcm/gcm_delete.php", exchange -> gcm(exchange, false));
		server.start();
		System.out.println("publisher server: listening on 127.0.0.1:443");
	}

	/** SAME when the package isn't listed or is up to date, else T or F followed by the download URL. */
	private static void verCheck(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String answer = "SAME";
		int current;
		try {
			current = Integer.parseInt(form.getOrDefault("current_versioncode", ""));
		} catch (NumberFormatException e) {
			current = 0;
		}
		for (String line : Files.readAllLines(dir.resolve("server/releases.txt"))) {
			String[] release = line.trim().split("\\s+");
			if (release.length == 4 && release[0].equals(form.get("package_name"))
					&& current < Integer.parseInt(release[1])) {
				answer = release[2] + release[3];
			}
		}
		reply(exchange, 200, answer);
	}

	/** gcm_add.php keeps current_regid in place of stored_regid; gcm_delete.php drops both. */
	private static void gcm(HttpExchange exchange, boolean add) throws IOException {
		Map<String, String> form = form(exchange);
		String pkg = form.get("package_name");
		if (pkg == null) {
			reply(exchange, 400, "package_name missing");
			return;
		}
		synchronized (registrations) {
			Set<String> ids = registrations.computeIfAbsent(pkg, k -> new LinkedHashSet<>());
			ids.remove(form.get("stored_regid"));
			if (add) {
				ids.add(form.get("current_regid"));
			} else {
				ids.remove(form.get("current_regid"));
			}
			System.out.println("publisher server: " + pkg + " registrations " + ids);
		}
		reply(exchange, 200, "OK");
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("publisher server: " + exchange.getRequestURI() + " <- " + body);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		System.out.println("publisher server: " + exchange.getRequestURI() + " -> " + status + " " + text);
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
