/*
 * Stand-in for the remote PhoneGap Build service (REST API v1 at https://build.phonegap.com/api/v1),
 * which can't be had here. It serves the calls that com.cyderex.commons.phonegap.build.PhoneGapBuildClient
 * makes: the user (/me), the signing keys, the apps (list, read, create from a file or a remote repository,
 * update the file, delete), builds and the download of the built packages and of the icon, as 302 redirects
 * to file links. Accounts are looked up by the auth_token query parameter; everything is kept in memory.
 * A build packs the app's sources (the uploaded zip, or the bytes fetched from the repository URL) as the
 * package of each platform; a source that can't be had gives the platform the status "error".
 * Keys are uploaded on the service's web site, not through the client: addKey stands for that.
 */
package com.cyderex.stubs.phonegap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PhoneGapBuildServer implements AutoCloseable {

	/** The platform codes the service builds for. */
	public static final List<String> PLATFORMS = Arrays.asList("android", "ios", "blackberry", "symbian", "webos", "winphone");

	private static final List<String> KEY_PLATFORMS = Arrays.asList("ios", "android", "blackberry");

	private static final Pattern API = Pattern.compile("/api/v1/(me|keys|apps)(?:/([^/]+))?(?:/([^/]+))?(?:/([^/]+))?/?");

	private static final Pattern FILE = Pattern.compile("/files/(\\d+)/([^/]+)");

	private final ObjectMapper json = new ObjectMapper();
	private final HttpServer server;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<Integer, App> apps = new LinkedHashMap<>();
	private int lastId;

	private static final class Account {
		int id;
		String username;
		String email;
		final Map<String, List<Map<String, Object>>> keys = new HashMap<>();
	}

	private static final class App {
		final Map<String, Object> fields = new LinkedHashMap<>();
		Account owner;
		byte[] source;
		final Map<String, String> status = new LinkedHashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
	}

	/** Starts the service on 127.0.0.1 and a free port. */
	public PhoneGapBuildServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				synchronized (this) {
					handle(exchange);
				}
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
		});
		server.start();
	}

	/** The address that stands for https://build.phonegap.com. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Opens an account that the given authentication token identifies. */
	public synchronized void addUser(String token, String username, String email) {
		Account account = new Account();
		account.id = ++lastId;
		account.username = username;
		account.email = email;
		for (String platform: KEY_PLATFORMS) {
			account.keys.put(platform, new ArrayList<>());
		}
		accounts.put(token, account);
	}

	/** Uploads a signing key for the given platform to the account of the token; returns its id. */
	public synchronized int addKey(String token, String platform, String title) {
		List<Map<String, Object>> keys = accounts.get(token).keys.get(platform);
		Map<String, Object> key = new LinkedHashMap<>();
		key.put("id", ++lastId);
		key.put("title", title);
		key.put("default", keys.isEmpty());
		key.put("locked", true);
		key.put("link", "/api/v1/keys/" + platform + "/" + lastId);
		keys.add(key);
		return lastId;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Matcher file = FILE.matcher(path);
		if (file.matches() && method.equals("GET")) {
			App app = apps.get(Integer.valueOf(file.group(1)));
			byte[] content = app == null? null: app.files.get(file.group(2));
			if (content == null) {
				error(exchange, 404, "Not found");
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, content.length);
			exchange.getResponseBody().write(content);
			return;
		}
		Matcher api = API.matcher(path);
		if (!api.matches()) {
			error(exchange, 404, "Not found");
			return;
		}
		Account account = accounts.get(query(exchange, "auth_token"));
		if (account == null) {
			error(exchange, 401, "Invalid authentication token.");
			return;
		}
		String what = api.group(1), a = api.group(2), b = api.group(3), c = api.group(4);
		if (what.equals("me") && a == null && method.equals("GET")) {
			Map<String, Object> user = new LinkedHashMap<>();
			user.put("id", account.id);
			user.put("username", account.username);
			user.put("email", account.email);
			user.put("apps", Map.of("all", appsOf(account), "link", "/api/v1/apps"));
			user.put("keys", keysOf(account));
			send(exchange, 200, user);
		}
		else if (what.equals("keys") && c == null && method.equals("GET")) {
			if (a == null) {
				send(exchange, 200, Map.of("keys", keysOf(account), "link", "/api/v1/keys"));
				return;
			}
			List<Map<String, Object>> keys = account.keys.get(a);
			Map<String, Object> key = null;
			for (int i = 0; keys != null && b != null && i < keys.size(); i++) {
				if (String.valueOf(keys.get(i).get("id")).equals(b)) {
					key = keys.get(i);
				}
			}
			if (keys == null || (b != null && key == null)) {
				error(exchange, 404, "Key not found");
			}
			else {
				send(exchange, 200, b == null? Map.of("keys", keys, "link", "/api/v1/keys/" + a): key);
			}
		}
		else if (what.equals("apps") && a == null) {
			if (method.equals("GET")) {
				send(exchange, 200, Map.of("apps", appsOf(account), "link", "/api/v1/apps"));
			}
			else if (method.equals("POST")) {
				createApp(exchange, account);
			}
			else {
				error(exchange, 405, "Method not allowed");
			}
		}
		else if (what.equals("apps")) {
			App app = a.matches("\\d+")? apps.get(Integer.valueOf(a)): null;
			if (app == null || app.owner != account) {
				error(exchange, 404, "App not found");
			}
			else if (b == null) {
				changeApp(exchange, app);
			}
			else if (b.equals("build") && method.equals("POST")) {
				build(exchange, app, c);
			}
			else if (c == null && method.equals("GET")) {
				String name = b.equals("icon")? "icon.png": b;
				if (!app.files.containsKey(name)) {
					error(exchange, 404, b.equals("icon")? "No icon": "No " + b + " package built");
					return;
				}
				exchange.getResponseHeaders().set("Location", getBaseUrl() + "/files/" + a + "/" + name);
				exchange.sendResponseHeaders(302, -1);
			}
			else {
				error(exchange, 404, "Not found");
			}
		}
		else {
			error(exchange, 404, "Not found");
		}
	}

	private void createApp(HttpExchange exchange, Account account) throws IOException {
		Map<String, byte[]> parts = parts(exchange);
		JsonNode data = parts.containsKey("data")? json.readTree(parts.get("data")): null;
		String method = data == null? null: data.path("create_method").asText(null);
		String title = data == null? null: data.path("title").asText(null);
		App app = new App();
		if ("file".equals(method) && parts.containsKey("file")) {
			app.source = parts.get("file");
		}
		else if ("remote_repo".equals(method) && data.hasNonNull("repo")) {
			app.fields.put("repo", data.get("repo").asText());
		}
		else {
			error(exchange, 400, "create_method must be file (with a file part) or remote_repo (with a repo)");
			return;
		}
		app.owner = account;
		app.fields.put("id", ++lastId);
		app.fields.put("title", title);
		app.fields.put("private", true);
		app.fields.put("debug", false);
		app.fields.put("build_count", 0);
		apps.put(lastId, app);
		send(exchange, 201, appJson(app));
	}

	private void changeApp(HttpExchange exchange, App app) throws IOException {
		String method = exchange.getRequestMethod();
		if (method.equals("GET")) {
			send(exchange, 200, appJson(app));
		}
		else if (method.equals("PUT")) {
			Map<String, byte[]> parts = parts(exchange);
			if (parts.containsKey("file")) {
				app.source = parts.get("file");
				app.fields.remove("repo");
			}
			if (parts.containsKey("data") && json.readTree(parts.get("data")).hasNonNull("title")) {
				app.fields.put("title", json.readTree(parts.get("data")).get("title").asText());
			}
			send(exchange, 200, appJson(app));
		}
		else if (method.equals("DELETE")) {
			apps.values().remove(app);
			send(exchange, 202, Map.of("success", "App " + app.fields.get("id") + " deleted"));
		}
		else {
			error(exchange, 405, "Method not allowed");
		}
	}

	private void build(HttpExchange exchange, App app, String platform) throws IOException {
		List<String> platforms = new ArrayList<>();
		if (platform != null) {
			platforms.add(platform);
		}
		else {
			Map<String, byte[]> parts = parts(exchange);
			JsonNode requested = parts.containsKey("data")? json.readTree(parts.get("data")).get("platforms"): null;
			if (requested == null) {
				platforms.addAll(PLATFORMS);
			}
			for (int i = 0; requested != null && i < requested.size(); i++) {
				platforms.add(requested.get(i).asText());
			}
		}
		if (!PLATFORMS.containsAll(platforms)) {
			error(exchange, 400, "Unknown platform in " + platforms);
			return;
		}
		byte[] source = app.source;
		if (source == null) {
			try (InputStream in = new URL((String) app.fields.get("repo")).openStream()) {
				source = in.readAllBytes();
			}
			catch (IOException e) {
				source = null;
			}
		}
		// Unlike the PhoneGap Build service, which queues a build and reports "pending" until it
		// ends, this stub finishes the build before it answers: each requested platform is already
		// "complete" or "error" in the 202 reply.
		for (String code: platforms) {
			app.files.remove(code);
			app.status.put(code, source == null? "error": "complete");
			if (source != null) {
				app.files.put(code, source);
			}
		}
		byte[] icon = source == null? null: icon(source);
		if (icon != null) {
			app.files.put("icon.png", icon);
		}
		app.fields.put("build_count", (Integer) app.fields.get("build_count") + 1);
		send(exchange, 202, appJson(app));
	}

	/** The icon.png at the top of the zipped sources, or null. */
	private static byte[] icon(byte[] source) {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(source))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (entry.getName().equals("icon.png")) {
					return zip.readAllBytes();
				}
			}
		}
		catch (IOException e) {
			// not a zip: no icon
		}
		return null;
	}

	private Map<String, Object> appJson(App app) {
		Map<String, Object> result = new LinkedHashMap<>(app.fields);
		Map<String, Object> status = new LinkedHashMap<>(), download = new LinkedHashMap<>();
		for (String code: PLATFORMS) {
			status.put(code, app.status.get(code));
			if (app.files.containsKey(code)) {
				download.put(code, "/api/v1/apps/" + app.fields.get("id") + "/" + code);
			}
		}
		result.put("status", status);
		result.put("download", download);
		result.put("link", "/api/v1/apps/" + app.fields.get("id"));
		return result;
	}

	private List<Map<String, Object>> appsOf(Account account) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (App app: apps.values()) {
			if (app.owner == account) {
				result.add(appJson(app));
			}
		}
		return result;
	}

	private static Map<String, Object> keysOf(Account account) {
		Map<String, Object> result = new LinkedHashMap<>();
		for (String platform: KEY_PLATFORMS) {
			result.put(platform, Map.of("all", account.keys.get(platform), "link", "/api/v1/keys/" + platform));
		}
		return result;
	}

	/** The parts of a multipart/form-data body by their form names. */
	private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
		Map<String, byte[]> result = new HashMap<>();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!type.startsWith("multipart/form-data") || !boundary.find()) {
			return result;
		}
		MIMEMessage message = new MIMEMessage(exchange.getRequestBody(), boundary.group(1));
		for (MIMEPart part: message.getAttachments()) {
			List<String> disposition = part.getHeader("Content-Disposition");
			Matcher name = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"").matcher(disposition == null? "": disposition.get(0));
			try (InputStream in = part.readOnce()) {
				byte[] content = in.readAllBytes();
				if (name.find()) {
					result.put(name.group(1), content);
				}
			}
		}
		return result;
	}

	private static String query(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair: query == null? new String[0]: query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private void error(HttpExchange exchange, int status, String message) throws IOException {
		send(exchange, status, Map.of("error", message));
	}

	private void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = json.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
