/*
 * Stand-in for the XSplit Broadcaster extension that talks to the deck program's XSplit
 * integration. In this pairing the program is the websocket server (port 8889 by default) and the
 * extension is the client, so this single-file JDK program dials ws://localhost:<port>/ with the
 * JDK websocket client and keeps redialling while the program is not there. It answers the
 * program's TP001 (scene list) with TP950 and TP003 (current scene) with TP910 plus one TP900 /
 * TP901 per output, and carries out the TPxxx commands on its own state: scene change (TP020),
 * source toggle (TP040), mic / speaker mute (TP100 / TP101), speaker / mic volume (TP102 /
 * TP103), broadcast start / stop per output (TP200 / TP201), local recording (TP300 1|2), push to
 * live (TP400), silence detection (TP450) and noise suppression (TP451). A change the program
 * reads is reported back: TP910 for the scene, TP900 / TP901 with the output's channel name.
 * Messages go out one frame at a time with a short pause, because the program reads one frame per
 * socket read. The state (scenes with sources, outputs) starts from a built-in default or --state.
 *
 *   java stubs/xsplit/XSplitStandIn.java [--port 8889] [--state state.json] [--verbose]
 */

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class XSplitStandIn {

	static final String DEFAULT_STATE = """
		{
		  "outputs": ["Twitch", "YouTube", "Custom RTMP"],
		  "scenes": [
		    {"name": "Live", "sources": ["Game", "Webcam", "Alerts"]},
		    {"name": "Intermission", "sources": ["Background", "Music"]},
		    {"name": "Webcam Only", "sources": ["Webcam", {"name": "Chat", "visible": false}]}
		  ],
		  "current": "Live", "preview": "Intermission"
		}
		""";
	/** The channel name the program reads as the recording state. */
	static final String LOCAL_RECORDING = "Local Recording";
	/** Pause between two frames, so the program reads each on its own. */
	static final long PACE_MS = 150;

	// ---- state ----
	static final class Source { String id, name; boolean visible; }
	static final class Scene { String id, name; List<Source> sources = new ArrayList<>(); }

	static final Object LOCK = new Object();
	static final List<Scene> scenes = new ArrayList<>();
	/** Output name -> live; "Local Recording" is the recording. */
	static final Map<String, Boolean> outputs = new LinkedHashMap<>();
	static Scene current, preview;
	static boolean micMuted, speakerMuted, silenceDetection, noiseSuppression;
	static int micVolume = 100, speakerVolume = 100;
	static boolean verbose;
	static final LinkedBlockingQueue<String> outbox = new LinkedBlockingQueue<>();

	public static void main(String[] args) throws Exception {
		int port = 8889;
		String stateArg = null;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--port" -> port = Integer.parseInt(args[++i]);
				case "--state" -> stateArg = args[++i];
				case "--verbose" -> verbose = true;
				default -> { System.err.println("usage: java XSplitStandIn.java [--port N] [--state file|json] [--verbose]"); System.exit(2); }
			}
		}
		Map<String, Object> state = asMap(Json.parse(DEFAULT_STATE));
		if (stateArg != null) state.putAll(asMap(Json.parse(stateArg.trim().startsWith("{") ? stateArg : Files.readString(Path.of(stateArg)))));
		loadState(state);
		log("scenes " + names() + ", current '" + current.name + "', outputs " + outputs.keySet());

		HttpClient http = HttpClient.newHttpClient();
		URI uri = URI.create("ws://localhost:" + port + "/");
		boolean waitingLogged = false;
		while (true) {
			CountDownLatch closed = new CountDownLatch(1);
			outbox.clear();
			WebSocket ws;
			try {
				ws = http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(5)).buildAsync(uri, new Listener(closed)).get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				if (!waitingLogged) log("waiting for the program on " + uri + " (" + rootMessage(e) + ")");
				waitingLogged = true;
				Thread.sleep(3000);
				continue;
			}
			waitingLogged = false;
			log("connected to " + uri);
			Thread sender = new Thread(() -> sendLoop(ws, closed), "xsplit-send");
			sender.setDaemon(true);
			sender.start();
			closed.await();
			sender.interrupt();
			log("connection closed, redialling");
			Thread.sleep(3000);
		}
	}

	static void log(String s) { System.out.println(LocalTime.now().withNano(0) + " [xsplit] " + s); System.out.flush(); }

	static String rootMessage(Throwable e) {
		while (e.getCause() != null) e = e.getCause();
		return e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> asMap(Object o) { return (Map<String, Object>) o; }

	@SuppressWarnings("unchecked")
	static void loadState(Map<String, Object> st) {
		int nextId = 1;
		for (Object so : (List<Object>) st.get("scenes")) {
			Map<String, Object> sm = asMap(so);
			Scene sc = new Scene();
			sc.name = (String) sm.get("name");
			sc.id = String.valueOf(scenes.size());
			for (Object o : (List<Object>) sm.getOrDefault("sources", List.of())) {
				Map<String, Object> m = o instanceof String ? Json.obj("name", o) : asMap(o);
				Source src = new Source();
				src.name = (String) m.get("name");
				src.id = "{" + String.format("%08X", nextId++) + "-0000-0000-0000-000000000000}";
				src.visible = !Boolean.FALSE.equals(m.get("visible"));
				sc.sources.add(src);
			}
			scenes.add(sc);
		}
		outputs.put(LOCAL_RECORDING, false);
		for (Object o : (List<Object>) st.getOrDefault("outputs", List.of())) outputs.put((String) o, false);
		current = sceneByIdOrName((String) st.get("current"));
		if (current == null) current = scenes.get(0);
		preview = sceneByIdOrName((String) st.get("preview"));
	}

	static List<String> names() {
		List<String> r = new ArrayList<>();
		for (Scene s : scenes) r.add(s.name);
		return r;
	}

	static Scene sceneByIdOrName(String v) {
		if (v == null) return null;
		for (Scene s : scenes) if (s.id.equals(v)) return s;
		for (Scene s : scenes) if (s.name.equalsIgnoreCase(v)) return s;
		return null;
	}

	// ---- messages to the program ----
	static void send(Map<String, Object> msg) { outbox.add(Json.write(msg)); }

	static void sendScenes() {
		List<Object> list = new ArrayList<>();
		for (Scene s : scenes) {
			List<Object> srcs = new ArrayList<>();
			for (Source src : s.sources) srcs.add(Json.obj("id", src.id, "name", src.name));
			list.add(Json.obj("id", s.id, "name", s.name, "sources", srcs));
		}
		send(Json.obj("type", "TP950", "scenes", list));
	}

	static void sendOutput(String name) { send(Json.obj("type", outputs.get(name) ? "TP900" : "TP901", "channel", name)); }

	static void sendLoop(WebSocket ws, CountDownLatch closed) {
		try {
			while (closed.getCount() > 0) {
				String text = outbox.take();
				if (verbose) log("out " + text);
				ws.sendText(text, true).get(5, TimeUnit.SECONDS);
				Thread.sleep(PACE_MS);
			}
		} catch (Exception e) {
			// connection gone or closing
		}
	}

	// ---- commands from the program ----
	static void onCommand(String text) {
		String[] parts = text.split("\\(TP\\)", 2);
		String code = parts[0].trim(), value = parts.length > 1 ? parts[1] : null;
		log("command " + text);
		switch (code) {
			case "TP001" -> sendScenes();
			case "TP003" -> {
				send(Json.obj("type", "TP910", "scene", current.name));
				for (String o : outputs.keySet()) sendOutput(o);
			}
			case "TP020" -> {
				Scene s = sceneByIdOrName(value);
				if (s == null) { log("no scene with id or name '" + value + "'"); return; }
				if (s != current) {
					current = s;
					log("current scene is now '" + s.name + "'");
					send(Json.obj("type", "TP910", "scene", s.name));
				}
			}
			case "TP040" -> {
				Source found = null;
				for (Scene s : scenes) for (Source src : s.sources) if (src.id.equals(value)) found = src;
				if (found == null) { log("no source with id '" + value + "'"); return; }
				found.visible = !found.visible;
				log("source '" + found.name + "' is now " + (found.visible ? "visible" : "hidden"));
			}
			case "TP100" -> { micMuted = !micMuted; log("microphone " + (micMuted ? "muted" : "unmuted")); }
			case "TP101" -> { speakerMuted = !speakerMuted; log("speaker " + (speakerMuted ? "muted" : "unmuted")); }
			case "TP102" -> { Integer v = percent(value); if (v != null) { speakerVolume = v; log("speaker volume is now " + v); } }
			case "TP103" -> { Integer v = percent(value); if (v != null) { micVolume = v; log("microphone volume is now " + v); } }
			case "TP200", "TP201" -> {
				String out = outputName(value);
				if (out == null) { log("no output named '" + value + "'"); return; }
				setOutput(out, code.equals("TP200"));
			}
			case "TP300" -> {
				if ("1".equals(value)) setOutput(LOCAL_RECORDING, true);
				else if ("2".equals(value)) setOutput(LOCAL_RECORDING, false);
				else log("unknown recording action '" + value + "'");
			}
			case "TP400" -> {
				if (preview == null || preview == current) { log("nothing in the preview to push live"); return; }
				Scene live = current;
				current = preview;
				preview = live;
				log("pushed '" + current.name + "' to live, preview is now '" + preview.name + "'");
				send(Json.obj("type", "TP910", "scene", current.name));
			}
			case "TP450" -> { silenceDetection = "1".equals(value); log("silence detection " + (silenceDetection ? "on" : "off")); }
			case "TP451" -> { noiseSuppression = "1".equals(value); log("noise suppression " + (noiseSuppression ? "on" : "off")); }
			default -> log("unknown command '" + code + "'");
		}
	}

	static Integer percent(String v) {
		try {
			int x = Integer.parseInt(v.trim());
			if (x >= 0 && x <= 100) return x;
		} catch (RuntimeException e) {
			// not a number
		}
		log("volume '" + v + "' is not a number from 0 to 100");
		return null;
	}

	static String outputName(String v) {
		if (v == null) return null;
		for (String o : outputs.keySet()) if (o.equalsIgnoreCase(v.trim())) return o;
		return null;
	}

	static void setOutput(String name, boolean live) {
		if (outputs.get(name) == live) { log("'" + name + "' is already " + (live ? "live" : "stopped")); return; }
		outputs.put(name, live);
		log("'" + name + "' " + (live ? "started" : "stopped"));
		sendOutput(name);
	}

	static final class Listener implements WebSocket.Listener {
		final CountDownLatch closed;
		final StringBuilder text = new StringBuilder();

		Listener(CountDownLatch closed) { this.closed = closed; }

		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				String t = text.toString();
				text.setLength(0);
				synchronized (LOCK) { onCommand(t); }
			}
			ws.request(1);
			return CompletableFuture.completedFuture(null);
		}

		public CompletionStage<?> onClose(WebSocket ws, int code, String reason) { closed.countDown(); return null; }

		public void onError(WebSocket ws, Throwable error) { closed.countDown(); }
	}

	// ---- a small JSON reader and writer ----
	static final class Json {
		static Map<String, Object> obj(Object... kv) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
			return m;
		}

		static Object parse(String s) {
			Parser p = new Parser(s);
			Object v = p.value();
			p.ws();
			if (p.i != s.length()) throw new IllegalArgumentException("trailing characters at " + p.i);
			return v;
		}

		static final class Parser {
			final String s;
			int i;
			Parser(String s) { this.s = s; }
			void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
			char peek() { if (i >= s.length()) throw new IllegalArgumentException("unexpected end"); return s.charAt(i); }
			void expect(char c) { if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i); i++; }
			Object value() {
				ws();
				char c = peek();
				if (c == '{') {
					Map<String, Object> m = new LinkedHashMap<>();
					i++; ws();
					if (peek() == '}') { i++; return m; }
					while (true) {
						ws(); String k = string(); ws(); expect(':');
						m.put(k, value()); ws();
						if (peek() == ',') { i++; continue; }
						expect('}'); return m;
					}
				}
				if (c == '[') {
					List<Object> l = new ArrayList<>();
					i++; ws();
					if (peek() == ']') { i++; return l; }
					while (true) {
						l.add(value()); ws();
						if (peek() == ',') { i++; continue; }
						expect(']'); return l;
					}
				}
				if (c == '"') return string();
				if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
				if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
				if (s.startsWith("null", i)) { i += 4; return null; }
				int st = i;
				while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
				String n = s.substring(st, i);
				if (n.isEmpty()) throw new IllegalArgumentException("unexpected character at " + st);
				if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.parseDouble(n);
				return Long.parseLong(n);
			}
			String string() {
				expect('"');
				StringBuilder b = new StringBuilder();
				while (true) {
					char c = s.charAt(i++);
					if (c == '"') return b.toString();
					if (c != '\\') { b.append(c); continue; }
					char e = s.charAt(i++);
					switch (e) {
						case 'n' -> b.append('\n');
						case 't' -> b.append('\t');
						case 'r' -> b.append('\r');
						case 'b' -> b.append('\b');
						case 'f' -> b.append('\f');
						case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
						default -> b.append(e);
					}
				}
			}
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(v, b);
			return b.toString();
		}

		static void write(Object v, StringBuilder b) {
			if (v == null) b.append("null");
			else if (v instanceof String s) quote(s, b);
			else if (v instanceof Double || v instanceof Float) { double x = ((Number) v).doubleValue(); b.append(Double.isFinite(x) ? Double.toString(x) : "null"); }
			else if (v instanceof Number || v instanceof Boolean) b.append(v);
			else if (v instanceof Map<?, ?> m) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : m.entrySet()) {
					if (!first) b.append(',');
					first = false;
					quote(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
				}
				b.append('}');
			} else if (v instanceof List<?> l) {
				b.append('[');
				for (int i = 0; i < l.size(); i++) { if (i > 0) b.append(','); write(l.get(i), b); }
				b.append(']');
			} else quote(v.toString(), b);
		}

		static void quote(String s, StringBuilder b) {
			b.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
					case '"' -> b.append("\\\"");
					case '\\' -> b.append("\\\\");
					case '\n' -> b.append("\\n");
					case '\r' -> b.append("\\r");
					case '\t' -> b.append("\\t");
					default -> { if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c); }
				}
			}
			b.append('"');
		}
	}
}
