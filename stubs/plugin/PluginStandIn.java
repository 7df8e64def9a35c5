/*
 * Stand-in for a plug-in program of the control deck: the deck starts it from entry.tp (next to
 * this file) with its folder as working directory. It connects to the plug-in port on this
 * machine (127.0.0.1:12136), pairs with its id, waits for the info reply, creates two states at
 * run time and then answers what the deck sends from its own state: the action "standin.set" sets
 * the declared state standin.text to the action's text and counts the press in the read-only
 * setting Presses (settingUpdate); "standin.level.set" sets its level, reported back as the
 * connector value (connectorUpdate) and the state standin.level; a device moving the connector
 * (connectorChange) sets the level too; the settings message sets the state standin.greeting from
 * the Greeting setting. It prints every line it gets and ends on closePlugin or when the deck
 * closes the socket.
 *
 *   java PluginStandIn.java [--host 127.0.0.1] [--port 12136] [--id standin.plugin]
 */

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginStandIn {

	private final String id;
	private final BufferedWriter out;
	private final Map<String, String> settings = new LinkedHashMap<>();
	private int level = 0;

	private PluginStandIn(String id, BufferedWriter out) {
		this.id = id;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		String host = opts.getOrDefault("host", "127.0.0.1");
		int port = Integer.parseInt(opts.getOrDefault("port", "12136"));
		try (Socket socket = new Socket(host, port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
			PluginStandIn plugin = new PluginStandIn(opts.getOrDefault("id", "standin.plugin"), out);
			plugin.send(obj("type", "pair", "id", plugin.id));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isBlank()) {
					continue;
				}
				System.out.println("<- " + line);
				if (!plugin.handle(Json.parse(line))) {
					break;
				}
			}
		}
		System.out.println("-- plug-in ends");
	}

	/**
	 * Answers one message of the deck; false ends the program.
	 */
	@SuppressWarnings("unchecked")
	private boolean handle(Object parsed) throws Exception {
		if (!(parsed instanceof Map)) {
			return true;
		}
		Map<String, Object> msg = (Map<String, Object>) parsed;
		String type = str(msg.get("type"));
		switch (type) {
		case "info":
			// Paired: the deck only takes other messages from now on.
			readSettings(msg.get("settings"));
			send(obj("type", "createState", "id", "standin.greeting", "desc", "Stand-in greeting", "defaultValue", ""));
			send(obj("type", "createState", "id", "standin.level", "desc", "Stand-in level", "defaultValue", "" + level));
			// the deck handles each line on its own thread, so give the new states a moment to
			// exist before the first update names them
			Thread.sleep(300);
			send(obj("type", "stateUpdate", "id", "standin.greeting", "value", settings.getOrDefault("Greeting", "")));
			break;
		case "settings":
			readSettings(msg.get("values"));
			send(obj("type", "stateUpdate", "id", "standin.greeting", "value", settings.getOrDefault("Greeting", "")));
			break;
		case "action":
			Map<String, String> data = data(msg.get("data"));
			if ("standin.set".equals(msg.get("actionId"))) {
				send(obj("type", "stateUpdate", "id", "standin.text", "value", data.getOrDefault("standin.set.text", "")));
				int presses = parseInt(settings.get("Presses")) + 1;
				settings.put("Presses", "" + presses);
				send(obj("type", "settingUpdate", "name", "Presses", "value", "" + presses));
			} else if ("standin.level.set".equals(msg.get("actionId"))) {
				setLevel(parseInt(data.get("standin.level.set.value")));
				send(obj("type", "connectorUpdate", "connectorId", "pc_" + id + "_standin.level", "value", level));
			}
			break;
		case "connectorChange":
			if ("standin.level".equals(msg.get("connectorId")) && msg.get("value") instanceof Number) {
				setLevel(((Number) msg.get("value")).intValue());
			}
			break;
		case "closePlugin":
			return false;
		default:
			// broadcast (pageChange), shortConnectorIdNotification, ... are only printed
			break;
		}
		return true;
	}

	private void setLevel(int value) throws Exception {
		level = Math.max(0, Math.min(100, value));
		send(obj("type", "stateUpdate", "id", "standin.level", "value", "" + level));
	}

	/**
	 * Settings come as a list of one-entry objects, e.g. [{"Greeting":"hello"},{"Presses":"0"}].
	 */
	@SuppressWarnings("unchecked")
	private void readSettings(Object values) {
		if (values instanceof List) {
			for (Object item : (List<Object>) values) {
				if (item instanceof Map) {
					((Map<String, Object>) item).forEach((k, v) -> settings.put(k, str(v)));
				}
			}
		}
	}

	/**
	 * Action data come as a list of {id, value}.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> data(Object list) {
		Map<String, String> result = new HashMap<>();
		if (list instanceof List) {
			for (Object item : (List<Object>) list) {
				if (item instanceof Map) {
					Map<String, Object> entry = (Map<String, Object>) item;
					result.put(str(entry.get("id")), str(entry.get("value")));
				}
			}
		}
		return result;
	}

	private static int parseInt(String s) {
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String str(Object o) {
		return o == null ? "" : o instanceof Double && ((Double) o) == Math.rint((Double) o) ? "" + ((Double) o).longValue() : o.toString();
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private synchronized void send(Map<String, Object> msg) throws Exception {
		String line = Json.write(msg);
		System.out.println("-> " + line);
		out.write(line);
		out.write("\n");
		out.flush();
	}

	/**
	 * The little JSON the plug-in link needs: objects, arrays, strings, numbers, true/false/null.
	 */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json p = new Json(text);
			Object v = p.value();
			return v;
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					ws();
					String k = string();
					ws();
					i++; // ':'
					m.put(k, value());
					ws();
					if (s.charAt(i++) == '}') {
						return m;
					}
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					ws();
					if (s.charAt(i++) == ']') {
						return l;
					}
				}
			}
			if (c == '"') {
				return string();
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
			return Double.parseDouble(s.substring(start, i));
		}

		private String string() {
			StringBuilder b = new StringBuilder();
			i++; // opening quote
			while (s.charAt(i) != '"') {
				char c = s.charAt(i++);
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(e);
					}
				} else {
					b.append(c);
				}
			}
			i++;
			return b.toString();
		}

		@SuppressWarnings("unchecked")
		static String write(Object v) {
			if (v == null) {
				return "null";
			}
			if (v instanceof Map) {
				StringBuilder b = new StringBuilder("{");
				for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
					b.append(b.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
				}
				return b.append('}').toString();
			}
			if (v instanceof List) {
				StringBuilder b = new StringBuilder("[");
				for (Object o : (List<Object>) v) {
					b.append(b.length() > 1 ? "," : "").append(write(o));
				}
				return b.append(']').toString();
			}
			if (v instanceof Number || v instanceof Boolean) {
				return v.toString();
			}
			StringBuilder b = new StringBuilder("\"");
			for (char c : v.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			return b.append('"').toString();
		}
	}
}
