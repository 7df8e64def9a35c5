/*
 * Stand-in for the deck program vendor's website as the program uses it for updates and the asset
 * gallery: plain HTTP on 127.0.0.1, answering from a folder it is pointed at (read again on every
 * request) and from the download counts it keeps.
 *  - GET /request_update_info.php?...&build=release|beta|alpha|open: the version check. Text lines
 *    from <folder>/updates/v2/data/<build>/versions.properties: key main (the newest version, e.g.
 *    4.7.0.0.0), then key changelog (a "what's new" address, may be empty), then the lines of key
 *    message. 404 when that track has no main version.
 *  - POST /updates/v2/request_available_updates.php: the update list. It reads the versions the
 *    program sends (main application, services, Lightroom plug-in) and answers "update":"yes" for
 *    each one that is older than key main / services / lightroom of the sender's track, with
 *    download endpoints in the same track folder (services_<os>_update.zip, lightroom_update.zip);
 *    versionButtons is the "version" of that track's controls.json (0 when there is none) and
 *    versionSliders is 0 (no sliders catalogue is served).
 *  - GET /showImage.php?path=<file>: an asset's promo image, by file name, from the asset folders.
 *  - GET /assetsdb/api/pages.php, iconpacks.php, plugins.php: the asset lists, one entry per file
 *    in <folder>/assetsdb/pages, iconpacks, plugins. Optional <file>.properties beside a file gives
 *    name, author, description, supportsOS and supportLink; an image with the same base name is its
 *    picture. Entries get an id when first listed.
 *  - GET /assetsdb/api/update_download_counter.php?id=<id>: counts a download of that asset and
 *    answers the new count, which later lists report.
 *  - GET of any other path: the file at that path under <folder> (controls.json, update zips,
 *    premade-control icons under images/pmc/, asset files), else 404.
 * Anything else, the purchase validation included, gets 404.
 *
 * Start: java stubs/update-server/UpdateServer.java <port> <folder>   (port 0 picks a free port)
 * It prints "listening on http://127.0.0.1:<port>" once it serves. The program reaches it through
 * the config.properties key websiteUrl = http://127.0.0.1:<port>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer {

	private static final String[] ASSET_TYPES = { "pages", "iconpacks", "plugins" };
	private static final List<String> IMAGE_TYPES = Arrays.asList("png", "jpg", "jpeg", "gif", "webp");

	private final File root;
	/** Asset id by "<type>/<file>", given when an asset is first listed. */
	private final Map<String, Integer> ids = new ConcurrentHashMap<>();
	private final Map<Integer, Integer> downloads = new ConcurrentHashMap<>();

	UpdateServer(File root) {
		this.root = root;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java UpdateServer.java <port> <folder>");
			System.exit(2);
		}
		File root = new File(args[1]).getCanonicalFile();
		UpdateServer state = new UpdateServer(root);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				state.handle(exchange);
			} catch (Exception e) {
				System.out.println("error: " + e);
				state.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + root);
		System.out.flush();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		System.out.println(method + " " + exchange.getRequestURI());

		if (method.equals("POST") && path.equals("/updates/v2/request_available_updates.php")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			sendText(exchange, 200, "application/json", availableUpdates(exchange, body));
		} else if (!method.equals("GET")) {
			sendText(exchange, 404, "text/plain", "not found");
		} else if (path.equals("/request_update_info.php")) {
			Properties versions = versions(query.getOrDefault("build", "release"));
			String main = versions.getProperty("main", "").trim();
			if (main.isEmpty()) {
				sendText(exchange, 404, "text/plain", "no version for this build");
				return;
			}
			String text = main + "\n" + versions.getProperty("changelog", "").trim() + "\n";
			String message = versions.getProperty("message", "");
			if (!message.isBlank()) {
				text += message.trim() + "\n";
			}
			sendText(exchange, 200, "text/plain", text);
		} else if (path.startsWith("/assetsdb/api/") && path.endsWith(".php")) {
			String name = path.substring("/assetsdb/api/".length(), path.length() - ".php".length());
			if (name.equals("update_download_counter")) {
				countDownload(exchange, query.getOrDefault("id", ""));
			} else if (Arrays.asList(ASSET_TYPES).contains(name)) {
				sendText(exchange, 200, "application/json", assetList(exchange, name));
			} else {
				sendText(exchange, 404, "text/plain", "not found");
			}
		} else if (path.equals("/showImage.php")) {
			String file = query.getOrDefault("path", "");
			for (String type : ASSET_TYPES) {
				File image = new File(new File(new File(root, "assetsdb"), type), file);
				if (!file.contains("/") && !file.contains("\\") && isImage(image.getName()) && image.isFile()) {
					sendFile(exchange, image);
					return;
				}
			}
			sendText(exchange, 404, "text/plain", "no such image");
		} else {
			File file = new File(root, URLDecoder.decode(path, StandardCharsets.UTF_8)).getCanonicalFile();
			if (file.toPath().startsWith(root.toPath()) && file.isFile()) {
				sendFile(exchange, file);
			} else {
				sendText(exchange, 404, "text/plain", "not found");
			}
		}
	}

	/* ---- updates ---- */

	private Properties versions(String trackFolder) throws IOException {
		Properties props = new Properties();
		File file = new File(root, "updates/v2/data/" + trackFolder.replaceAll("[^a-z]", "") + "/versions.properties");
		if (file.isFile()) {
			try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
				props.load(reader);
			}
		}
		return props;
	}

	private String availableUpdates(HttpExchange exchange, String body) throws IOException {
		Map<?, ?> request = (Map<?, ?>) new Json(body).value();
		Map<?, ?> payload = (Map<?, ?>) request.get("payload");
		String mainVersion = string(path(payload, "mainApplication", "version"));
		int track = part(mainVersion, 3);
		// The version check names the tracks release, beta, alpha and open.
		String trackFolder = track == 1 ? "beta" : track == 2 ? "alpha" : track == 3 ? "open" : "release";
		// The premade-controls download asks the release folder for the open beta track.
		String controlsFolder = track == 1 ? "beta" : track == 2 ? "alpha" : "release";
		Properties versions = versions(trackFolder);
		String os = string(request.get("os"));
		String os3 = os.equals("Windows") ? "win" : os.equals("MacOS") ? "mac" : "lin";
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/updates/v2/data/" + trackFolder + "/";

		StringBuilder out = new StringBuilder("{");
		out.append("\"mainUpdate\":").append(update(versions, "main", mainVersion, null));
		out.append(",\"servicesUpdate\":").append(update(versions, "services",
				string(path(payload, "services", "version")), base + "services_" + os3 + "_update.zip"));
		out.append(",\"pluginsUpdate\":{");
		String lightroom = update(versions, "lightroom", string(path(payload, "plugins", "versionLightroom")),
				base + "lightroom_update.zip");
		if (lightroom.contains("\"yes\"")) {
			out.append("\"lightroom\":").append(lightroom);
		}
		out.append("}");
		out.append(",\"versionButtons\":").append(controlsVersion(controlsFolder));
		out.append(",\"versionSliders\":0}");
		return out.toString();
	}

	private String update(Properties versions, String key, String sentVersion, String endpoint) {
		String newest = versions.getProperty(key, "").trim();
		if (newest.isEmpty() || !isNewer(newest, sentVersion)) {
			return "{\"update\":\"no\"}";
		}
		StringBuilder out = new StringBuilder("{\"update\":\"yes\",\"newVersion\":").append(quote(newest));
		if (key.equals("main") || key.equals("services")) {
			out.append(",\"changelog\":").append(quote(versions.getProperty("changelog", "").trim()));
			out.append(",\"message\":").append(quote(versions.getProperty("message", "").trim()));
		}
		if (endpoint != null) {
			out.append(",\"endpoint\":").append(quote(endpoint));
		}
		return out.append("}").toString();
	}

	/** Newer within the same track: major, minor, bug fix, then the track's build number. */
	private static boolean isNewer(String version, String than) {
		if (part(version, 3) != part(than, 3)) {
			return false;
		}
		for (int i : new int[] { 0, 1, 2, 4 }) {
			if (part(version, i) != part(than, i)) {
				return part(version, i) > part(than, i);
			}
		}
		return false;
	}

	private static int part(String version, int index) {
		String[] parts = version.split("\\.");
		try {
			return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private int controlsVersion(String trackFolder) throws IOException {
		File file = new File(root, "updates/v2/data/" + trackFolder + "/controls.json");
		if (!file.isFile()) {
			return 0;
		}
		Object json = new Json(Files.readString(file.toPath())).value();
		Object version = json instanceof Map ? ((Map<?, ?>) json).get("version") : null;
		return version instanceof Number ? ((Number) version).intValue() : 1;
	}

	/* ---- assets ---- */

	private synchronized String assetList(HttpExchange exchange, String type) throws IOException {
		File folder = new File(new File(root, "assetsdb"), type);
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/assetsdb/" + type + "/";
		File[] files = folder.listFiles();
		StringBuilder out = new StringBuilder("{\"statusCode\":0,\"data\":[");
		if (files != null) {
			Arrays.sort(files);
			boolean first = true;
			for (File file : files) {
				String name = file.getName();
				if (!file.isFile() || isImage(name) || name.endsWith(".properties")) {
					continue;
				}
				String baseName = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
				Properties info = new Properties();
				File infoFile = new File(folder, name + ".properties");
				if (infoFile.isFile()) {
					try (Reader reader = new FileReader(infoFile, StandardCharsets.UTF_8)) {
						info.load(reader);
					}
				}
				String image = "";
				for (String ext : IMAGE_TYPES) {
					if (new File(folder, baseName + "." + ext).isFile()) {
						image = base + encode(baseName + "." + ext);
						break;
					}
				}
				int id = ids.computeIfAbsent(type + "/" + name, k -> ids.size() + 1);
				out.append(first ? "" : ",").append("{");
				out.append("\"id\":").append(quote(String.valueOf(id)));
				out.append(",\"name\":").append(quote(info.getProperty("name", baseName)));
				out.append(",\"author\":").append(quote(info.getProperty("author", "")));
				out.append(",\"description\":").append(quote(info.getProperty("description", "")));
				out.append(",\"fileUrl\":").append(quote(base + encode(name)));
				out.append(",\"fileSize\":").append(file.length());
				out.append(",\"imageUrl\":").append(quote(image));
				out.append(",\"promoImageUrl\":").append(quote(image));
				out.append(",\"supportLink\":").append(quote(info.getProperty("supportLink", "")));
				out.append(",\"supportsOS\":").append(quote(info.getProperty("supportsOS", "")));
				out.append(",\"downloads\":").append(downloads.getOrDefault(id, 0));
				out.append("}");
				first = false;
			}
		}
		return out.append("]}").toString();
	}

	private void countDownload(HttpExchange exchange, String id) throws IOException {
		int number;
		try {
			number = Integer.parseInt(id.trim());
		} catch (NumberFormatException e) {
			number = -1;
		}
		if (!ids.containsValue(number)) {
			sendText(exchange, 404, "text/plain", "unknown asset");
			return;
		}
		sendText(exchange, 200, "text/plain", downloads.merge(number, 1, Integer::sum) + "\n");
	}

	private static String encode(String fileName) {
		return URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static boolean isImage(String name) {
		return name.contains(".") && IMAGE_TYPES.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
	}

	/* ---- HTTP ---- */

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	private void sendFile(HttpExchange exchange, File file) throws IOException {
		String name = file.getName().toLowerCase();
		String type = name.endsWith(".json") ? "application/json"
				: name.endsWith(".png") ? "image/png"
				: name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
				: "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private void sendText(HttpExchange exchange, int status, String type, String text) throws IOException {
		send(exchange, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		System.out.println("  -> " + status + " (" + body.length + " bytes)");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/* ---- JSON ---- */

	private static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
			}
		}
		return out.append('"').toString();
	}

	private static Object path(Map<?, ?> json, String... keys) {
		Object value = json;
		for (String key : keys) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value;
	}

	private static String string(Object value) {
		return value == null ? "" : value.toString();
	}

	/** A small JSON reader: objects to maps, arrays to lists, numbers to Long or Double. */
	private static final class Json {
		private final String s;
		private int i = 0;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			if (i >= s.length()) {
				throw new IllegalArgumentException("unexpected end of JSON");
			}
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') {
					i++;
					return map;
				}
				while (true) {
					skip();
					String key = text();
					skip();
					expect(':');
					map.put(key, value());
					skip();
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect('}');
						return map;
					}
				}
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') {
					i++;
					return list;
				}
				while (true) {
					list.add(value());
					skip();
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect(']');
						return list;
					}
				}
			}
			if (c == '"') {
				return text();
			}
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String number = s.substring(start, i);
			if (number.isEmpty()) {
				throw new IllegalArgumentException("bad JSON at " + start);
			}
			return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		}

		private String text() {
			expect('"');
			StringBuilder out = new StringBuilder();
			while (s.charAt(i) != '"') {
				char c = s.charAt(i++);
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
						case 'n': out.append('\n'); break;
						case 'r': out.append('\r'); break;
						case 't': out.append('\t'); break;
						case 'b': out.append('\b'); break;
						case 'f': out.append('\f'); break;
						case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
						default: out.append(e);
					}
				} else {
					out.append(c);
				}
			}
			i++;
			return out.toString();
		}

		private void expect(char c) {
			if (i >= s.length() || s.charAt(i) != c) {
				throw new IllegalArgumentException("expected '" + c + "' at " + i);
			}
			i++;
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}
	}
}
