/*
 * Stand-in for Streamlabs Desktop's remote-control API, for the deck program's Streamlabs
 * integration on this machine. A single-file JDK program: it listens on 127.0.0.1 port 28194 (the
 * address the program dials) for plain TCP JSON-RPC 2.0, one JSON object per line, and answers the
 * requests the program sends from its own state: event subscriptions, ScenesService getScenes /
 * activeScene / makeSceneActive, StreamingService getModel / toggleStreaming / toggleRecording /
 * replay buffer, TransitionsService studio mode, AudioService getSources, AudioSource setMuted,
 * SceneItem setVisibility, SceneCollectionsService collections / load. Changes are pushed as EVENT
 * results to the connections that subscribed to them. The state (scene collections with scenes,
 * scene items and sources; stream, recording and replay buffer status; studio mode; mute) starts
 * from a built-in default or from --state (a JSON file, or JSON text).
 *
 *   java stubs/slobs/SlobsStandIn.java [--port 28194] [--state state.json] [--verbose]
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SlobsStandIn {

	static final String DEFAULT_STATE = """
		{
		  "currentCollection": "Stream",
		  "collections": [
		    {"name": "Stream",
		     "sources": [
		       {"name": "Game Capture", "type": "game_capture"},
		       {"name": "Webcam", "type": "dshow_input"},
		       {"name": "Alert Box", "type": "browser_source", "audio": true},
		       {"name": "Desktop Audio", "type": "wasapi_output_capture", "audio": true},
		       {"name": "Mic/Aux", "type": "wasapi_input_capture", "audio": true}
		     ],
		     "scenes": [
		       {"name": "Live", "items": ["Game Capture", "Webcam", "Alert Box"]},
		       {"name": "Just Chatting", "items": ["Webcam", "Alert Box"]},
		       {"name": "Be Right Back", "items": [{"source": "Webcam", "visible": false}]}
		     ],
		     "active": "Live"},
		    {"name": "Podcast",
		     "sources": [
		       {"name": "Host Cam", "type": "dshow_input"},
		       {"name": "Guest Cam", "type": "dshow_input"},
		       {"name": "Mic/Aux", "type": "wasapi_input_capture", "audio": true}
		     ],
		     "scenes": [{"name": "Two Shot", "items": ["Host Cam", "Guest Cam"]}, {"name": "Host", "items": ["Host Cam"]}]}
		  ]
		}
		""";

	// ---- state ----
	static final class Source { String id, name, type; boolean audio, muted; }
	static final class Node { String id, sourceId; boolean visible; }
	static final class Scene { String id = "scene_" + UUID.randomUUID(), name; List<Node> nodes = new ArrayList<>(); }
	static final class Collection { String id = UUID.randomUUID().toString(), name, active, studioScene; Map<String, Source> sources = new LinkedHashMap<>(); Map<String, Scene> scenes = new LinkedHashMap<>(); }

	static final Object LOCK = new Object();
	static final Map<String, Collection> collections = new LinkedHashMap<>();
	static Collection col;
	static String streaming = "offline", recording = "offline", replayBuffer = "offline";
	static String streamingTime = now(), recordingTime = now(), replayBufferTime = now();
	static boolean studioMode;
	static boolean verbose;
	static final List<Conn> conns = new CopyOnWriteArrayList<>();
	static final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor();
	static final Set<String> SUBSCRIBABLE = Set.of("ScenesService.sceneSwitched", "ScenesService.sceneAdded", "ScenesService.sceneRemoved",
			"ScenesService.itemAdded", "ScenesService.itemRemoved", "ScenesService.itemUpdated", "StreamingService.streamingStatusChange",
			"StreamingService.recordingStatusChange", "SceneCollectionsService.collectionSwitched", "SceneCollectionsService.collectionUpdated",
			"SceneCollectionsService.collectionAdded", "SceneCollectionsService.collectionRemoved");
	static final Pattern RESOURCE = Pattern.compile("(\\w+)\\[(.*)\\]");

	public static void main(String[] args) throws Exception {
		int port = 28194;
		String stateArg = null;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--port" -> port = Integer.parseInt(args[++i]);
				case "--state" -> stateArg = args[++i];
				case "--verbose" -> verbose = true;
				default -> { System.err.println("usage: java SlobsStandIn.java [--port N] [--state file|json] [--verbose]"); System.exit(2); }
			}
		}
		Map<String, Object> state = asMap(Json.parse(DEFAULT_STATE));
		if (stateArg != null) state.putAll(asMap(Json.parse(stateArg.trim().startsWith("{") ? stateArg : Files.readString(Path.of(stateArg)))));
		loadState(state);

		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		log("listening on 127.0.0.1:" + port + ", scene collection '" + col.name + "', active scene '" + col.scenes.get(col.active).name + "'");
		while (true) {
			Socket s = ss.accept();
			Thread t = new Thread(new Conn(s), "slobs-conn");
			t.setDaemon(true);
			t.start();
		}
	}

	static void log(String s) { System.out.println(LocalTime.now().withNano(0) + " [slobs] " + s); System.out.flush(); }
	static String now() { return java.time.Instant.now().toString(); }

	@SuppressWarnings("unchecked")
	static Map<String, Object> asMap(Object o) { return (Map<String, Object>) o; }

	@SuppressWarnings("unchecked")
	static void loadState(Map<String, Object> st) {
		for (Object co : (List<Object>) st.get("collections")) {
			Map<String, Object> cm = asMap(co);
			Collection c = new Collection();
			c.name = (String) cm.get("name");
			for (Object so : (List<Object>) cm.getOrDefault("sources", List.of())) {
				Map<String, Object> sm = asMap(so);
				Source src = new Source();
				src.name = (String) sm.get("name");
				src.type = (String) sm.getOrDefault("type", "image_source");
				src.id = src.type + "_" + UUID.randomUUID();
				src.audio = Boolean.TRUE.equals(sm.get("audio"));
				src.muted = Boolean.TRUE.equals(sm.get("muted"));
				c.sources.put(src.id, src);
			}
			for (Object so : (List<Object>) cm.getOrDefault("scenes", List.of())) {
				Map<String, Object> sm = asMap(so);
				Scene sc = new Scene();
				sc.name = (String) sm.get("name");
				for (Object it : (List<Object>) sm.getOrDefault("items", List.of())) {
					Map<String, Object> im = it instanceof String ? Json.obj("source", it) : asMap(it);
					Node n = new Node();
					n.id = UUID.randomUUID().toString();
					n.visible = !Boolean.FALSE.equals(im.get("visible"));
					for (Source src : c.sources.values()) if (src.name.equals(im.get("source"))) n.sourceId = src.id;
					if (n.sourceId == null) throw new IllegalArgumentException("scene '" + sc.name + "' names an unknown source '" + im.get("source") + "'");
					sc.nodes.add(n);
				}
				c.scenes.put(sc.id, sc);
			}
			String active = (String) cm.get("active");
			for (Scene sc : c.scenes.values()) if (c.active == null && sc.name.equals(active)) c.active = sc.id;
			if (c.active == null) c.active = c.scenes.keySet().iterator().next();
			collections.put(c.id, c);
		}
		String current = (String) st.get("currentCollection");
		for (Collection c : collections.values()) if (col == null && c.name.equals(current)) col = c;
		if (col == null) col = collections.values().iterator().next();
	}

	// ---- models as the API shows them ----
	static String rid(String type, String... ids) {
		StringBuilder b = new StringBuilder(type).append('[');
		for (int i = 0; i < ids.length; i++) b.append(i > 0 ? "," : "").append('"').append(ids[i]).append('"');
		return b.append(']').toString();
	}

	static Map<String, Object> nodeModel(Scene sc, Node n) {
		Source src = col.sources.get(n.sourceId);
		return Json.obj("_type", "HELPER", "resourceId", rid("SceneItem", sc.id, n.id, n.sourceId), "id", n.id, "sceneItemId", n.id,
				"sourceId", n.sourceId, "sceneId", sc.id, "name", src.name, "sceneNodeType", "item", "visible", n.visible, "display", "horizontal");
	}

	static Map<String, Object> sceneModel(Scene sc) {
		List<Object> nodes = new ArrayList<>();
		for (Node n : sc.nodes) nodes.add(nodeModel(sc, n));
		return Json.obj("_type", "HELPER", "resourceId", rid("Scene", sc.id), "id", sc.id, "name", sc.name, "nodes", nodes);
	}

	static Map<String, Object> audioModel(Source s) {
		return Json.obj("_type", "HELPER", "resourceId", rid("AudioSource", s.id), "sourceId", s.id, "name", s.name, "muted", s.muted);
	}

	// ---- requests ----
	static final class RpcError extends RuntimeException {
		final int code;
		RpcError(int code, String msg) { super(msg); this.code = code; }
	}

	/** Events raised while handling a request; sent after its answer. */
	static final ThreadLocal<List<Object[]>> pending = ThreadLocal.withInitial(ArrayList::new);

	static void emit(String resourceId, Object data, long delayMs) { pending.get().add(new Object[] {resourceId, data, delayMs}); }

	static void flushEvents() {
		List<Object[]> list = new ArrayList<>(pending.get());
		pending.get().clear();
		for (Object[] e : list) {
			String line = Json.write(Json.obj("jsonrpc", "2.0", "id", null, "result", Json.obj("_type", "EVENT", "resourceId", e[0], "emitter", "STREAM", "data", e[1])));
			events.schedule(() -> {
				for (Conn c : conns) if (c.subscriptions.contains((String) e[0])) c.send(line);
			}, (Long) e[2], TimeUnit.MILLISECONDS);
		}
	}

	static Object handle(String method, String resource, List<Object> args, Conn conn) {
		if (SUBSCRIBABLE.contains(resource + "." + method)) {
			conn.subscriptions.add(resource + "." + method);
			return Json.obj("_type", "SUBSCRIPTION", "resourceId", resource + "." + method, "emitter", "STREAM");
		}
		switch (resource + "." + method) {
			case "ScenesService.getScenes": {
				List<Object> list = new ArrayList<>();
				for (Scene sc : col.scenes.values()) list.add(sceneModel(sc));
				return list;
			}
			case "ScenesService.activeScene":
				return sceneModel(col.scenes.get(col.active));
			case "ScenesService.makeSceneActive": {
				Scene sc = col.scenes.get(arg(args, 0));
				if (sc == null) return false;
				if (!sc.id.equals(col.active)) {
					col.active = sc.id;
					emit("ScenesService.sceneSwitched", sceneModel(sc), 0);
					log("active scene is now '" + sc.name + "'" + (studioMode ? " (studio mode: program stays '" + col.scenes.get(col.studioScene).name + "')" : ""));
				}
				return true;
			}
			case "StreamingService.getModel":
				return Json.obj("streamingStatus", streaming, "streamingStatusTime", streamingTime, "recordingStatus", recording,
						"recordingStatusTime", recordingTime, "replayBufferStatus", replayBuffer, "replayBufferStatusTime", replayBufferTime);
			case "StreamingService.toggleStreaming":
				if (streaming.equals("offline")) { setStreaming("starting", 0); setStreaming("live", 300); }
				else if (streaming.equals("live") || streaming.equals("reconnecting")) { setStreaming("ending", 0); setStreaming("offline", 300); }
				else throw new RpcError(-32000, "The stream is " + streaming + ".");
				return null;
			case "StreamingService.toggleRecording":
				if (recording.equals("offline")) { setRecording("starting", 0); setRecording("recording", 300); }
				else if (recording.equals("recording")) { setRecording("stopping", 0); setRecording("offline", 300); }
				else throw new RpcError(-32000, "The recording is " + recording + ".");
				return null;
			case "StreamingService.startReplayBuffer":
				if (!replayBuffer.equals("offline")) throw new RpcError(-32000, "The replay buffer is " + replayBuffer + ".");
				setReplayBuffer("running");
				return null;
			case "StreamingService.stopReplayBuffer":
				if (!replayBuffer.equals("running")) throw new RpcError(-32000, "The replay buffer is " + replayBuffer + ".");
				setReplayBuffer("offline");
				return null;
			case "StreamingService.saveReplay":
				if (!replayBuffer.equals("running")) throw new RpcError(-32000, "The replay buffer is " + replayBuffer + ".");
				log("replay saved");
				return null;
			case "TransitionsService.enableStudioMode":
				if (!studioMode) { studioMode = true; col.studioScene = col.active; log("studio mode enabled, program scene '" + col.scenes.get(col.studioScene).name + "'"); }
				return null;
			case "TransitionsService.disableStudioMode":
				if (studioMode) { studioMode = false; col.studioScene = null; log("studio mode disabled"); }
				return null;
			case "TransitionsService.executeStudioModeTransition":
				if (!studioMode) throw new RpcError(-32000, "Studio mode is not enabled.");
				col.studioScene = col.active;
				log("studio transition: program scene is now '" + col.scenes.get(col.studioScene).name + "'");
				return null;
			case "AudioService.getSources": {
				List<Object> list = new ArrayList<>();
				for (Source s : col.sources.values()) if (s.audio) list.add(audioModel(s));
				return list;
			}
			case "SceneCollectionsService.collections": {
				List<Object> list = new ArrayList<>();
				for (Collection c : collections.values()) list.add(Json.obj("id", c.id, "name", c.name));
				return list;
			}
			case "SceneCollectionsService.load": {
				Collection c = collections.get(arg(args, 0));
				if (c == null) throw new RpcError(-32000, "No scene collection with id " + arg(args, 0) + ".");
				if (c != col) {
					col = c;
					if (studioMode) col.studioScene = col.active;
					emit("SceneCollectionsService.collectionSwitched", Json.obj("id", c.id, "name", c.name), 0);
					log("scene collection is now '" + c.name + "', active scene '" + col.scenes.get(col.active).name + "'");
				}
				return null;
			}
		}
		Matcher m = RESOURCE.matcher(resource == null ? "" : resource);
		if (m.matches()) {
			List<String> ids = new ArrayList<>();
			for (String part : m.group(2).split(",")) ids.add(part.trim().replace("\"", ""));
			if (m.group(1).equals("AudioSource") && method.equals("setMuted")) {
				Source s = col.sources.get(ids.get(0));
				if (s == null || !s.audio) throw new RpcError(-32000, "Resource not found: " + resource);
				s.muted = Boolean.TRUE.equals(args.isEmpty() ? null : args.get(0));
				log("'" + s.name + "' is now " + (s.muted ? "muted" : "unmuted"));
				return null;
			}
			if (m.group(1).equals("SceneItem") && method.equals("setVisibility") && ids.size() == 3) {
				Scene sc = col.scenes.get(ids.get(0));
				Node n = sc == null ? null : sc.nodes.stream().filter(x -> x.id.equals(ids.get(1))).findFirst().orElse(null);
				if (n == null) throw new RpcError(-32000, "Resource not found: " + resource);
				n.visible = Boolean.TRUE.equals(args.isEmpty() ? null : args.get(0));
				emit("ScenesService.itemUpdated", nodeModel(sc, n), 0);
				log("'" + col.sources.get(n.sourceId).name + "' in '" + sc.name + "' is now " + (n.visible ? "shown" : "hidden"));
				return null;
			}
		}
		throw new RpcError(-32601, "Method not found: " + resource + "." + method);
	}

	static String arg(List<Object> args, int i) {
		if (args.size() <= i || !(args.get(i) instanceof String)) throw new RpcError(-32602, "Invalid params: a string argument is needed.");
		return (String) args.get(i);
	}

	static void setStreaming(String status, long delay) {
		if (delay == 0) { streaming = status; streamingTime = now(); }
		else events.schedule(() -> { synchronized (LOCK) { streaming = status; streamingTime = now(); } }, delay, TimeUnit.MILLISECONDS);
		emit("StreamingService.streamingStatusChange", status, delay);
		log("streaming: " + status);
	}

	static void setRecording(String status, long delay) {
		if (delay == 0) { recording = status; recordingTime = now(); }
		else events.schedule(() -> { synchronized (LOCK) { recording = status; recordingTime = now(); } }, delay, TimeUnit.MILLISECONDS);
		emit("StreamingService.recordingStatusChange", status, delay);
		log("recording: " + status);
	}

	static void setReplayBuffer(String status) {
		replayBuffer = status;
		replayBufferTime = now();
		log("replay buffer: " + status);
	}

	// ---- one client connection ----
	static final class Conn implements Runnable {
		final Socket socket;
		OutputStream out;
		final Set<String> subscriptions = new HashSet<>();

		Conn(Socket s) { socket = s; }

		public void run() {
			conns.add(this);
			log("client " + socket.getPort() + " connected");
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				out = socket.getOutputStream();
				String line;
				while ((line = in.readLine()) != null) {
					if (!line.isBlank()) onLine(line);
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				conns.remove(this);
				try { socket.close(); } catch (IOException e) { }
				log("client " + socket.getPort() + " disconnected");
			}
		}

		void onLine(String line) {
			if (verbose) log("in  " + line);
			Object id = null;
			Map<String, Object> reply;
			try {
				Object parsed = Json.parse(line);
				if (!(parsed instanceof Map)) throw new RpcError(-32600, "Invalid request.");
				Map<String, Object> req = asMap(parsed);
				id = req.get("id");
				Map<String, Object> params = req.get("params") instanceof Map ? asMap(req.get("params")) : Json.obj();
				List<Object> args = params.get("args") instanceof List ? new ArrayList<>((List<?>) params.get("args")) : new ArrayList<>();
				String method = req.get("method") instanceof String s ? s : null;
				if (method == null) throw new RpcError(-32600, "Invalid request: no method.");
				String resource = params.get("resource") instanceof String s ? s : null;
				if (!method.equals("getModel") || verbose) log("request " + resource + "." + method + (args.isEmpty() ? "" : " " + Json.write(args)));
				Object result;
				synchronized (LOCK) { result = handle(method, resource, args, this); }
				reply = Json.obj("jsonrpc", "2.0", "id", id, "result", result);
			} catch (RpcError e) {
				reply = Json.obj("jsonrpc", "2.0", "id", id, "error", Json.obj("code", e.code, "message", e.getMessage()));
				log("error " + e.code + ": " + e.getMessage());
			} catch (RuntimeException e) {
				reply = Json.obj("jsonrpc", "2.0", "id", id, "error", Json.obj("code", -32700, "message", "Parse error: " + e.getMessage()));
			}
			send(Json.write(reply));
			flushEvents();
		}

		synchronized void send(String line) {
			if (verbose) log("out " + line);
			try {
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				try { socket.close(); } catch (IOException x) { }
			}
		}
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
