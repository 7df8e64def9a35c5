/*
 * Stand-in for OBS Studio with its websocket server (protocol 5, RPC version 1), for the deck
 * program's OBS integration on this machine. A single-file JDK program: it listens on localhost
 * (default port 4455, the port the program uses by default), does the RFC 6455 handshake and
 * framing itself, greets each client with Hello (op 0, with a salt/challenge when --password is
 * given), accepts Identify (op 1) with Identified (op 2), answers every request (op 6 -> op 7) and
 * batch (op 8 -> op 9) from its own state, and sends the events (op 5) that a change of that state
 * causes. The state (scene collections with scenes, groups, scene items, inputs and filters;
 * profiles; transitions; stream, record, replay buffer and virtual camera outputs; studio mode;
 * mute and volume) starts from a built-in default or from --state (a JSON file, or JSON text).
 *
 *   java stubs/obs/ObsStandIn.java [--port 4455] [--password secret] [--state state.json] [--verbose]
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class ObsStandIn {

	static final String DEFAULT_STATE = """
		{
		  "profiles": ["Untitled", "Streaming"], "currentProfile": "Untitled",
		  "transitions": [{"name": "Fade", "kind": "fade_transition"}, {"name": "Cut", "kind": "cut_transition", "fixed": true}],
		  "currentTransition": "Fade", "transitionDuration": 300,
		  "fps": 60, "bitrateKbps": 6000,
		  "hotkeyBindings": {"OBS_KEY_F9": "OBSBasic.StartRecording", "shift+OBS_KEY_F9": "OBSBasic.StopRecording"},
		  "currentCollection": "Stream",
		  "collections": [
		    {"name": "Stream",
		     "inputs": [
		       {"name": "Desktop Audio", "kind": "wasapi_output_capture"},
		       {"name": "Mic/Aux", "kind": "wasapi_input_capture", "filters": [{"name": "Noise Suppression", "kind": "noise_suppress_filter_v2", "enabled": true}]},
		       {"name": "Game Capture", "kind": "game_capture"},
		       {"name": "Webcam", "kind": "dshow_input", "filters": [{"name": "Color Correction", "kind": "color_filter_v2", "enabled": true}, {"name": "Chroma Key", "kind": "chroma_key_filter_v2", "enabled": false}]},
		       {"name": "Alerts", "kind": "browser_source", "settings": {"url": "about:blank"}},
		       {"name": "Chat", "kind": "browser_source", "settings": {"url": "about:blank"}},
		       {"name": "Background", "kind": "image_source", "settings": {"file": ""}},
		       {"name": "Countdown", "kind": "text_gdiplus_v2", "settings": {"text": "Starting soon"}},
		       {"name": "Intro Video", "kind": "ffmpeg_source", "settings": {"local_file": ""}}
		     ],
		     "special": {"desktop1": "Desktop Audio", "mic1": "Mic/Aux"},
		     "groups": [{"name": "Overlay", "items": ["Alerts", "Chat"]}],
		     "scenes": [
		       {"name": "Starting Soon", "items": ["Background", "Countdown", "Intro Video"]},
		       {"name": "Gameplay", "items": ["Game Capture", "Webcam", "Overlay"], "filters": [{"name": "Sharpen", "kind": "sharpness_filter_v2", "enabled": false}]},
		       {"name": "Be Right Back", "items": ["Background", {"source": "Webcam", "enabled": false}]}
		     ],
		     "program": "Starting Soon"},
		    {"name": "Podcast",
		     "inputs": [
		       {"name": "Desktop Audio", "kind": "wasapi_output_capture"},
		       {"name": "Mic/Aux", "kind": "wasapi_input_capture"},
		       {"name": "Host Cam", "kind": "dshow_input"},
		       {"name": "Guest Cam", "kind": "dshow_input"}
		     ],
		     "special": {"desktop1": "Desktop Audio", "mic1": "Mic/Aux"},
		     "scenes": [{"name": "Two Shot", "items": ["Host Cam", "Guest Cam"]}, {"name": "Host Only", "items": ["Host Cam"]}]}
		  ]
		}
		""";

	static final Set<String> AUDIO_KINDS = Set.of("wasapi_input_capture", "wasapi_output_capture", "wasapi_process_output_capture",
			"dshow_input", "ffmpeg_source", "vlc_source", "browser_source", "pulse_input_capture", "pulse_output_capture",
			"alsa_input_capture", "coreaudio_input_capture", "coreaudio_output_capture");
	static final Set<String> MEDIA_KINDS = Set.of("ffmpeg_source", "vlc_source");
	static final List<String> MEDIA_ACTIONS = List.of("NONE", "PLAY", "PAUSE", "STOP", "RESTART", "NEXT", "PREVIOUS");
	static final List<String> SPECIAL_KEYS = List.of("desktop1", "desktop2", "mic1", "mic2", "mic3", "mic4");
	/** Front-end hotkeys this stand-in carries out, with the request each one runs. */
	static final Map<String, String> HOTKEYS = new LinkedHashMap<>();
	static {
		String[][] h = {{"OBSBasic.StartStreaming", "StartStream"}, {"OBSBasic.StopStreaming", "StopStream"},
				{"OBSBasic.StartRecording", "StartRecord"}, {"OBSBasic.StopRecording", "StopRecord"},
				{"OBSBasic.PauseRecording", "PauseRecord"}, {"OBSBasic.UnpauseRecording", "ResumeRecord"},
				{"OBSBasic.StartReplayBuffer", "StartReplayBuffer"}, {"OBSBasic.StopReplayBuffer", "StopReplayBuffer"},
				{"OBSBasic.SaveReplayBuffer", "SaveReplayBuffer"}, {"OBSBasic.StartVirtualCam", "StartVirtualCam"},
				{"OBSBasic.StopVirtualCam", "StopVirtualCam"}, {"OBSBasic.Transition", "TriggerStudioModeTransition"}};
		for (String[] p : h) HOTKEYS.put(p[0], p[1]);
	}

	// ---- state ----
	static final class Filter { String name, kind; boolean enabled; }
	static final class Input {
		String name, kind; Map<String, Object> settings = new LinkedHashMap<>(); List<Filter> filters = new ArrayList<>();
		double mul = 1.0; boolean muted; String media = "OBS_MEDIA_STATE_STOPPED";
		String unversioned() { return kind.replaceAll("_v\\d+$", ""); }
	}
	static final class Item { int id; String source; boolean enabled; }
	static final class Scene { String name, uuid = UUID.randomUUID().toString(); boolean group; List<Item> items = new ArrayList<>(); List<Filter> filters = new ArrayList<>(); int nextId = 1; }
	static final class Collection { String name, program, preview; Map<String, Input> inputs = new LinkedHashMap<>(); Map<String, Scene> scenes = new LinkedHashMap<>(); Map<String, String> special = new LinkedHashMap<>(); }
	static final class Output {
		boolean active, paused; long start, pauseStart, pausedTotal;
		void begin() { active = true; paused = false; start = System.nanoTime(); pausedTotal = 0; }
		long durationMs() { if (!active) return 0; long end = paused ? pauseStart : System.nanoTime(); return (end - start - pausedTotal) / 1_000_000; }
	}

	static final Object LOCK = new Object();
	static List<String> profiles = new ArrayList<>();
	static String currentProfile;
	static final Map<String, Collection> collections = new LinkedHashMap<>();
	static Collection col;
	static final Map<String, Map<String, Object>> transitions = new LinkedHashMap<>();
	static String currentTransition;
	static int transitionDuration;
	static int fps, bitrateKbps;
	static Map<String, Object> hotkeyBindings;
	static boolean studioMode;
	static final Output stream = new Output(), record = new Output(), replay = new Output(), vcam = new Output();
	static final long startNanos = System.nanoTime();
	static double renderMsTotal; static long renderCount;

	static String password = null;
	static boolean verbose = false;
	static final List<Conn> conns = new CopyOnWriteArrayList<>();
	static final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor();
	static final ThreadLocal<List<Object[]>> pending = ThreadLocal.withInitial(ArrayList::new);

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = 4455;
		String stateArg = null;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--port" -> port = Integer.parseInt(args[++i]);
				case "--password" -> password = args[++i];
				case "--state" -> stateArg = args[++i];
				case "--verbose" -> verbose = true;
				default -> { System.err.println("usage: java ObsStandIn.java [--port N] [--password PW] [--state file|json] [--verbose]"); System.exit(2); }
			}
		}
		Map<String, Object> state = asMap(Json.parse(DEFAULT_STATE));
		if (stateArg != null) {
			String text = stateArg.trim().startsWith("{") ? stateArg : Files.readString(Path.of(stateArg));
			state.putAll(asMap(Json.parse(text)));
		}
		loadState(state);

		List<ServerSocket> servers = new ArrayList<>();
		for (InetAddress a : InetAddress.getAllByName("localhost")) {
			try {
				ServerSocket ss = new ServerSocket();
				ss.setReuseAddress(true);
				ss.bind(new InetSocketAddress(a, port));
				servers.add(ss);
			} catch (IOException e) {
				log("cannot listen on " + a.getHostAddress() + ":" + port + ": " + e.getMessage());
			}
		}
		if (servers.isEmpty()) { System.err.println("no address to listen on"); System.exit(1); }
		for (ServerSocket ss : servers) {
			Thread t = new Thread(() -> {
				while (true) {
					try {
						Socket s = ss.accept();
						Thread c = new Thread(new Conn(s), "obs-conn");
						c.setDaemon(true);
						c.start();
					} catch (IOException e) { return; }
				}
			}, "obs-accept");
			t.start();
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (Conn c : conns) if (c.identified) c.sendJson(Json.obj("op", 5, "d", Json.obj("eventType", "ExitStarted", "eventData", Json.obj())));
			for (Conn c : conns) c.closeQuietly();
		}));
		log("listening on localhost:" + port + (password != null ? " (password required)" : "") + ", scene collection '" + col.name + "', program scene '" + col.program + "'");
	}

	static void log(String s) { System.out.println(LocalTime.now().withNano(0) + " [obs] " + s); System.out.flush(); }

	// ---- loading the start state ----
	@SuppressWarnings("unchecked")
	static void loadState(Map<String, Object> st) {
		profiles = new ArrayList<>((List<String>) (List<?>) st.get("profiles"));
		currentProfile = (String) st.getOrDefault("currentProfile", profiles.get(0));
		for (Object o : (List<Object>) st.get("transitions")) {
			Map<String, Object> t = asMap(o);
			transitions.put((String) t.get("name"), Json.obj("transitionName", t.get("name"), "transitionKind", t.getOrDefault("kind", "fade_transition"),
					"transitionFixed", t.getOrDefault("fixed", false), "transitionConfigurable", !Boolean.TRUE.equals(t.get("fixed"))));
		}
		currentTransition = (String) st.getOrDefault("currentTransition", transitions.keySet().iterator().next());
		transitionDuration = ((Number) st.getOrDefault("transitionDuration", 300)).intValue();
		fps = ((Number) st.getOrDefault("fps", 60)).intValue();
		bitrateKbps = ((Number) st.getOrDefault("bitrateKbps", 6000)).intValue();
		hotkeyBindings = asMap(st.getOrDefault("hotkeyBindings", Json.obj()));
		for (Object o : (List<Object>) st.get("collections")) {
			Map<String, Object> cm = asMap(o);
			Collection c = new Collection();
			c.name = (String) cm.get("name");
			for (Object io : (List<Object>) cm.getOrDefault("inputs", List.of())) {
				Map<String, Object> im = asMap(io);
				Input in = new Input();
				in.name = (String) im.get("name");
				in.kind = (String) im.getOrDefault("kind", "image_source");
				in.settings.putAll(asMap(im.getOrDefault("settings", Json.obj())));
				in.filters = filters(im.get("filters"));
				if (im.containsKey("volumeDb")) in.mul = dbToMul(((Number) im.get("volumeDb")).doubleValue());
				in.muted = Boolean.TRUE.equals(im.get("muted"));
				c.inputs.put(in.name, in);
			}
			for (Map.Entry<String, Object> e : asMap(cm.getOrDefault("special", Json.obj())).entrySet()) c.special.put(e.getKey(), (String) e.getValue());
			for (String kind : List.of("groups", "scenes")) {
				for (Object so : (List<Object>) cm.getOrDefault(kind, List.of())) {
					Map<String, Object> sm = asMap(so);
					Scene sc = new Scene();
					sc.name = (String) sm.get("name");
					sc.group = kind.equals("groups");
					sc.filters = filters(sm.get("filters"));
					for (Object it : (List<Object>) sm.getOrDefault("items", List.of())) {
						Item item = new Item();
						item.id = sc.nextId++;
						if (it instanceof String) { item.source = (String) it; item.enabled = true; }
						else { Map<String, Object> m = asMap(it); item.source = (String) m.get("source"); item.enabled = !Boolean.FALSE.equals(m.get("enabled")); }
						sc.items.add(item);
					}
					c.scenes.put(sc.name, sc);
				}
			}
			c.program = (String) cm.getOrDefault("program", plainScenes(c).get(0).name);
			collections.put(c.name, c);
		}
		col = collections.getOrDefault((String) st.get("currentCollection"), collections.values().iterator().next());
	}

	static List<Filter> filters(Object o) {
		List<Filter> r = new ArrayList<>();
		if (o == null) return r;
		for (Object fo : (List<?>) o) {
			Map<String, Object> fm = asMap(fo);
			Filter f = new Filter();
			f.name = (String) fm.get("name");
			f.kind = (String) fm.getOrDefault("kind", "color_filter_v2");
			f.enabled = !Boolean.FALSE.equals(fm.get("enabled"));
			r.add(f);
		}
		return r;
	}

	static List<Scene> plainScenes(Collection c) {
		List<Scene> r = new ArrayList<>();
		for (Scene s : c.scenes.values()) if (!s.group) r.add(s);
		return r;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> asMap(Object o) { return (Map<String, Object>) o; }

	// ---- request handling ----
	static final class Fail extends RuntimeException {
		final int code;
		Fail(int code, String comment) { super(comment); this.code = code; }
	}

	static void emit(String type, Map<String, Object> data) { emitLater(type, data, 0); }
	static void emitLater(String type, Map<String, Object> data, long delayMs) { pending.get().add(new Object[] {type, data, delayMs}); }

	/** Sends the events a request caused, after its answer went out, in order. */
	static void flushEvents() {
		List<Object[]> list = new ArrayList<>(pending.get());
		pending.get().clear();
		for (Object[] e : list) {
			Map<String, Object> msg = Json.obj("op", 5, "d", Json.obj("eventType", e[0], "eventData", e[1]));
			events.schedule(() -> {
				if (verbose) log("event " + Json.write(msg));
				for (Conn c : conns) if (c.identified) c.sendJson(msg);
			}, (Long) e[2], TimeUnit.MILLISECONDS);
		}
	}

	static Map<String, Object> result(String type, String id, Map<String, Object> data, Conn conn) {
		Map<String, Object> status;
		Map<String, Object> resp = null;
		try {
			if (type == null) throw new Fail(203, "Your request is missing a requestType.");
			synchronized (LOCK) { resp = handle(type, data == null ? Json.obj() : data, conn); }
			status = Json.obj("result", true, "code", 100);
		} catch (Fail f) {
			status = Json.obj("result", false, "code", f.code, "comment", f.getMessage());
			if (!quiet(type)) log(type + " failed (" + f.code + "): " + f.getMessage());
		} catch (ClassCastException e) {
			status = Json.obj("result", false, "code", 401, "comment", "A request field has the wrong type.");
		} catch (RuntimeException e) {
			status = Json.obj("result", false, "code", 702, "comment", "The request could not be processed: " + e);
			log(type + " could not be processed: " + e);
		}
		Map<String, Object> r = Json.obj("requestType", type, "requestId", id, "requestStatus", status);
		if (resp != null) r.put("responseData", resp);
		return r;
	}

	static boolean quiet(String type) {
		return !verbose && type != null && (type.equals("GetStats") || type.equals("GetStreamStatus") || type.equals("GetRecordStatus") || type.equals("GetSourceScreenshot"));
	}

	static String str(Map<String, Object> d, String k) {
		Object v = d.get(k);
		if (v == null) throw new Fail(300, "Your request is missing the `" + k + "` field.");
		if (!(v instanceof String)) throw new Fail(401, "The field `" + k + "` must be a string.");
		if (((String) v).isEmpty()) throw new Fail(403, "The field `" + k + "` may not be empty.");
		return (String) v;
	}

	static boolean bool(Map<String, Object> d, String k) {
		Object v = d.get(k);
		if (v == null) throw new Fail(300, "Your request is missing the `" + k + "` field.");
		if (!(v instanceof Boolean)) throw new Fail(401, "The field `" + k + "` must be a boolean.");
		return (Boolean) v;
	}

	static double num(Map<String, Object> d, String k, double min, double max) {
		Object v = d.get(k);
		if (v == null) throw new Fail(300, "Your request is missing the `" + k + "` field.");
		if (!(v instanceof Number)) throw new Fail(401, "The field `" + k + "` must be a number.");
		double x = ((Number) v).doubleValue();
		if (x < min || x > max) throw new Fail(402, "The field `" + k + "` is out of range (" + min + " to " + max + ").");
		return x;
	}

	static Input input(Map<String, Object> d, String k) {
		Input in = col.inputs.get(str(d, k));
		if (in == null && col.scenes.containsKey(d.get(k))) throw new Fail(602, "The specified source is not an input.");
		if (in == null) throw new Fail(600, "No source was found by the name of `" + d.get(k) + "`.");
		return in;
	}

	static Input audioInput(Map<String, Object> d) {
		Input in = input(d, "inputName");
		if (!AUDIO_KINDS.contains(in.unversioned())) throw new Fail(604, "The specified input does not support audio.");
		return in;
	}

	static Scene scene(Map<String, Object> d, String k, Boolean group) {
		Scene s = col.scenes.get(str(d, k));
		if (s == null) throw new Fail(600, "No scene was found by the name of `" + d.get(k) + "`.");
		if (group != null && s.group != group) throw new Fail(602, group ? "The specified source is not a group." : "The specified source is a group, not a scene.");
		return s;
	}

	static Item item(Scene s, Map<String, Object> d) {
		int id = (int) num(d, "sceneItemId", 0, Integer.MAX_VALUE);
		for (Item it : s.items) if (it.id == id) return it;
		throw new Fail(600, "No scene items were found in the specified scene by that ID.");
	}

	static List<Filter> filterOwner(String name) {
		Scene s = col.scenes.get(name);
		if (s != null) return s.filters;
		Input in = col.inputs.get(name);
		if (in != null) return in.filters;
		throw new Fail(600, "No source was found by the name of `" + name + "`.");
	}

	static Map<String, Object> handle(String type, Map<String, Object> d, Conn conn) {
		if (!quiet(type)) log("request " + type + (d.isEmpty() ? "" : " " + Json.write(d)));
		switch (type) {
			case "GetVersion":
				return Json.obj("obsVersion", "stand-in", "obsWebSocketVersion", "5.1.0", "rpcVersion", 1,
						"availableRequests", REQUESTS, "supportedImageFormats", List.of("bmp", "jpeg", "jpg", "png"),
						"platform", System.getProperty("os.name").toLowerCase(Locale.ROOT), "platformDescription", System.getProperty("os.name") + " " + System.getProperty("os.version"));
			case "GetStats": {
				double cpu = 0;
				if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os) cpu = Math.max(0, os.getProcessCpuLoad() * 100);
				Runtime rt = Runtime.getRuntime();
				long uptimeMs = (System.nanoTime() - startNanos) / 1_000_000;
				return Json.obj("cpuUsage", cpu, "memoryUsage", (rt.totalMemory() - rt.freeMemory()) / 1048576.0,
						"availableDiskSpace", new File(".").getUsableSpace() / 1048576.0, "activeFps", (double) fps,
						"averageFrameRenderTime", renderCount == 0 ? 0.0 : renderMsTotal / renderCount,
						"renderSkippedFrames", 0, "renderTotalFrames", uptimeMs * fps / 1000,
						"outputSkippedFrames", 0, "outputTotalFrames", (stream.durationMs() + record.durationMs()) * fps / 1000,
						"webSocketSessionIncomingMessages", conn.inCount, "webSocketSessionOutgoingMessages", conn.outCount);
			}
			case "GetHotkeyList":
				return Json.obj("hotkeys", new ArrayList<>(HOTKEYS.keySet()));
			case "TriggerHotkeyByKeySequence": {
				String key = d.get("keyId") instanceof String s ? s : "";
				Map<String, Object> mods = d.get("keyModifiers") instanceof Map ? asMap(d.get("keyModifiers")) : Json.obj();
				StringBuilder combo = new StringBuilder();
				for (String m : List.of("shift", "control", "alt", "command")) if (Boolean.TRUE.equals(mods.get(m))) combo.append(m).append('+');
				combo.append(key);
				Object hotkey = hotkeyBindings.get(combo.toString());
				if (hotkey == null || !HOTKEYS.containsKey(hotkey)) { log("key sequence " + combo + " is not bound to a hotkey"); return null; }
				log("key sequence " + combo + " -> " + hotkey);
				try { handle(HOTKEYS.get(hotkey), Json.obj(), conn); } catch (Fail f) { log("hotkey " + hotkey + " did nothing: " + f.getMessage()); }
				return null;
			}
			case "CallVendorRequest":
				str(d, "vendorName"); str(d, "requestType");
				throw new Fail(600, "No vendor was found by that name.");

			// profiles, scene collections
			case "GetProfileList":
				return Json.obj("currentProfileName", currentProfile, "profiles", new ArrayList<>(profiles));
			case "SetCurrentProfile": {
				String p = str(d, "profileName");
				if (!profiles.contains(p)) throw new Fail(600, "No profiles were found by that name.");
				if (!p.equals(currentProfile)) {
					emit("CurrentProfileChanging", Json.obj("profileName", currentProfile));
					currentProfile = p;
					emit("CurrentProfileChanged", Json.obj("profileName", p));
					log("profile is now '" + p + "'");
				}
				return null;
			}
			case "GetSceneCollectionList":
				return Json.obj("currentSceneCollectionName", col.name, "sceneCollections", new ArrayList<>(collections.keySet()));
			case "SetCurrentSceneCollection": {
				String n = str(d, "sceneCollectionName");
				Collection c = collections.get(n);
				if (c == null) throw new Fail(600, "No scene collections were found by that name.");
				if (c != col) {
					emit("CurrentSceneCollectionChanging", Json.obj("sceneCollectionName", col.name));
					col = c;
					col.preview = studioMode ? col.program : null;
					emit("CurrentSceneCollectionChanged", Json.obj("sceneCollectionName", n));
					log("scene collection is now '" + n + "', program scene '" + col.program + "'");
				}
				return null;
			}

			// scenes, studio mode, transitions
			case "GetSceneList": {
				List<Object> list = new ArrayList<>();
				List<Scene> ps = plainScenes(col);
				for (int i = 0; i < ps.size(); i++) list.add(Json.obj("sceneIndex", i, "sceneName", ps.get(i).name, "sceneUuid", ps.get(i).uuid));
				Scene prev = col.preview == null ? null : col.scenes.get(col.preview);
				return Json.obj("currentProgramSceneName", col.program, "currentProgramSceneUuid", col.scenes.get(col.program).uuid,
						"currentPreviewSceneName", col.preview, "currentPreviewSceneUuid", prev == null ? null : prev.uuid, "scenes", list);
			}
			case "SetCurrentProgramScene":
				transitionTo(scene(d, "sceneName", false));
				return null;
			case "SetCurrentPreviewScene": {
				if (!studioMode) throw new Fail(506, "Studio mode is not active.");
				Scene s = scene(d, "sceneName", false);
				if (!s.name.equals(col.preview)) {
					col.preview = s.name;
					emit("CurrentPreviewSceneChanged", Json.obj("sceneName", s.name, "sceneUuid", s.uuid));
					log("preview scene is now '" + s.name + "'");
				}
				return null;
			}
			case "TriggerStudioModeTransition":
				if (!studioMode) throw new Fail(506, "Studio mode is not active.");
				transitionTo(col.scenes.get(col.preview));
				return null;
			case "GetStudioModeEnabled":
				return Json.obj("studioModeEnabled", studioMode);
			case "SetStudioModeEnabled": {
				boolean on = bool(d, "studioModeEnabled");
				if (on != studioMode) {
					studioMode = on;
					col.preview = on ? col.program : null;
					emit("StudioModeStateChanged", Json.obj("studioModeEnabled", on));
					if (on) emit("CurrentPreviewSceneChanged", Json.obj("sceneName", col.preview, "sceneUuid", col.scenes.get(col.preview).uuid));
					log("studio mode " + (on ? "enabled" : "disabled"));
				}
				return null;
			}
			case "GetSceneTransitionList":
				return Json.obj("currentSceneTransitionName", currentTransition, "currentSceneTransitionKind", transitions.get(currentTransition).get("transitionKind"),
						"transitions", new ArrayList<>(transitions.values()));
			case "SetCurrentSceneTransition": {
				String t = str(d, "transitionName");
				if (!transitions.containsKey(t)) throw new Fail(600, "No scene transition was found by that name.");
				if (!t.equals(currentTransition)) {
					currentTransition = t;
					emit("CurrentSceneTransitionChanged", Json.obj("transitionName", t));
					log("transition is now '" + t + "'");
				}
				return null;
			}
			case "SetCurrentSceneTransitionDuration": {
				int ms = (int) num(d, "transitionDuration", 50, 20000);
				if (Boolean.TRUE.equals(transitions.get(currentTransition).get("transitionFixed"))) throw new Fail(606, "The current scene transition does not support a custom duration.");
				transitionDuration = ms;
				log("transition duration is now " + ms + " ms");
				return null;
			}

			// inputs
			case "GetInputList": {
				String kind = d.get("inputKind") instanceof String s ? s : null;
				List<Object> list = new ArrayList<>();
				for (Input in : col.inputs.values()) {
					if (kind == null || kind.equals(in.kind)) list.add(Json.obj("inputName", in.name, "inputKind", in.kind, "unversionedInputKind", in.unversioned()));
				}
				return Json.obj("inputs", list);
			}
			case "GetInputKindList": {
				boolean unversioned = Boolean.TRUE.equals(d.get("unversioned"));
				List<String> kinds = new ArrayList<>();
				for (Collection c : collections.values()) for (Input in : c.inputs.values()) {
					String k = unversioned ? in.unversioned() : in.kind;
					if (!kinds.contains(k)) kinds.add(k);
				}
				return Json.obj("inputKinds", kinds);
			}
			case "GetSpecialInputs": {
				Map<String, Object> r = Json.obj();
				for (String k : SPECIAL_KEYS) r.put(k, col.special.get(k));
				return r;
			}
			case "GetInputSettings": {
				Input in = input(d, "inputName");
				return Json.obj("inputSettings", new LinkedHashMap<>(in.settings), "inputKind", in.kind);
			}
			case "SetInputSettings": {
				Input in = input(d, "inputName");
				Object s = d.get("inputSettings");
				if (s == null) throw new Fail(300, "Your request is missing the `inputSettings` field.");
				if (!(s instanceof Map)) throw new Fail(401, "The field `inputSettings` must be an object.");
				if (Boolean.FALSE.equals(d.get("overlay"))) in.settings.clear();
				in.settings.putAll(asMap(s));
				log("settings of '" + in.name + "' are now " + Json.write(in.settings));
				return null;
			}
			case "PressInputPropertiesButton": {
				Input in = input(d, "inputName");
				String prop = str(d, "propertyName");
				if (!(in.unversioned().equals("browser_source") && prop.equals("refreshnocache"))) throw new Fail(600, "Unable to find a property by that name.");
				log("browser source '" + in.name + "' reloaded " + in.settings.get("url"));
				return null;
			}
			case "GetInputVolume": {
				Input in = audioInput(d);
				return Json.obj("inputVolumeMul", in.mul, "inputVolumeDb", mulToDb(in.mul));
			}
			case "SetInputVolume": {
				Input in = audioInput(d);
				double mul;
				if (d.containsKey("inputVolumeDb")) mul = dbToMul(num(d, "inputVolumeDb", -100, 26));
				else if (d.containsKey("inputVolumeMul")) mul = num(d, "inputVolumeMul", 0, 20);
				else throw new Fail(300, "Your request must contain an `inputVolumeMul` or an `inputVolumeDb` field.");
				if (mul != in.mul) {
					in.mul = mul;
					emit("InputVolumeChanged", Json.obj("inputName", in.name, "inputVolumeMul", mul, "inputVolumeDb", mulToDb(mul)));
					log("volume of '" + in.name + "' is now " + String.format(Locale.ROOT, "%.2f dB", mulToDb(mul)));
				}
				return null;
			}
			case "GetInputMute":
				return Json.obj("inputMuted", audioInput(d).muted);
			case "SetInputMute": {
				Input in = audioInput(d);
				setMuted(in, bool(d, "inputMuted"));
				return null;
			}
			case "ToggleInputMute": {
				Input in = audioInput(d);
				setMuted(in, !in.muted);
				return Json.obj("inputMuted", in.muted);
			}
			case "TriggerMediaInputAction": {
				Input in = input(d, "inputName");
				if (!MEDIA_KINDS.contains(in.unversioned())) throw new Fail(604, "The specified input is not a media input.");
				String action = str(d, "mediaAction");
				String a = action.replace("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_", "");
				if (!action.startsWith("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_") || !MEDIA_ACTIONS.contains(a)) throw new Fail(400, "You have specified an invalid media input action.");
				String before = in.media;
				switch (a) {
					case "PLAY" -> in.media = "OBS_MEDIA_STATE_PLAYING";
					case "PAUSE" -> in.media = "OBS_MEDIA_STATE_PAUSED";
					case "STOP" -> in.media = "OBS_MEDIA_STATE_STOPPED";
					case "RESTART" -> in.media = "OBS_MEDIA_STATE_PLAYING";
					default -> { }
				}
				emit("MediaInputActionTriggered", Json.obj("inputName", in.name, "mediaAction", action));
				if ((a.equals("RESTART") || !before.equals(in.media)) && in.media.equals("OBS_MEDIA_STATE_PLAYING") && !before.equals("OBS_MEDIA_STATE_PAUSED")) emit("MediaInputPlaybackStarted", Json.obj("inputName", in.name));
				if (a.equals("STOP") && !before.equals(in.media)) emit("MediaInputPlaybackEnded", Json.obj("inputName", in.name));
				log("media input '" + in.name + "': " + a + " -> " + in.media);
				return null;
			}

			// filters
			case "GetSourceFilterList": {
				List<Filter> fs = filterOwner(str(d, "sourceName"));
				List<Object> list = new ArrayList<>();
				for (int i = 0; i < fs.size(); i++) list.add(Json.obj("filterEnabled", fs.get(i).enabled, "filterIndex", i, "filterKind", fs.get(i).kind, "filterName", fs.get(i).name, "filterSettings", Json.obj()));
				return Json.obj("filters", list);
			}
			case "SetSourceFilterEnabled": {
				String src = str(d, "sourceName");
				List<Filter> fs = filterOwner(src);
				String fn = str(d, "filterName");
				boolean on = bool(d, "filterEnabled");
				Filter f = fs.stream().filter(x -> x.name.equals(fn)).findFirst().orElseThrow(() -> new Fail(600, "No filter was found in the source `" + src + "` with that name."));
				if (f.enabled != on) {
					f.enabled = on;
					emit("SourceFilterEnableStateChanged", Json.obj("sourceName", src, "filterName", fn, "filterEnabled", on));
					log("filter '" + fn + "' on '" + src + "' is now " + (on ? "enabled" : "disabled"));
				}
				return null;
			}

			// scene items
			case "GetSceneItemList":
				return Json.obj("sceneItems", items(scene(d, "sceneName", false)));
			case "GetGroupSceneItemList":
				return Json.obj("sceneItems", items(scene(d, "sceneName", true)));
			case "GetSceneItemEnabled": {
				Scene s = scene(d, "sceneName", null);
				return Json.obj("sceneItemEnabled", item(s, d).enabled);
			}
			case "SetSceneItemEnabled": {
				Scene s = scene(d, "sceneName", null);
				Item it = item(s, d);
				boolean on = bool(d, "sceneItemEnabled");
				if (it.enabled != on) {
					it.enabled = on;
					emit("SceneItemEnableStateChanged", Json.obj("sceneName", s.name, "sceneUuid", s.uuid, "sceneItemId", it.id, "sceneItemEnabled", on));
					log("scene item " + it.id + " ('" + it.source + "') in '" + s.name + "' is now " + (on ? "shown" : "hidden"));
				}
				return null;
			}

			// screenshots
			case "GetSourceScreenshot": {
				String src = str(d, "sourceName");
				String fmt = imageFormat(d);
				byte[] img = screenshot(src, fmt, d);
				return Json.obj("imageData", "data:image/" + fmt + ";base64," + Base64.getEncoder().encodeToString(img));
			}
			case "SaveSourceScreenshot": {
				String src = str(d, "sourceName");
				String fmt = imageFormat(d);
				Path p = Path.of(str(d, "imageFilePath"));
				if (!p.isAbsolute()) throw new Fail(400, "The `imageFilePath` field must be an absolute path.");
				if (p.getParent() == null || !Files.isDirectory(p.getParent())) throw new Fail(400, "The directory of `imageFilePath` does not exist.");
				byte[] img = screenshot(src, fmt, d);
				try { Files.write(p, img); } catch (IOException e) { throw new Fail(702, "Failed to write the screenshot: " + e.getMessage()); }
				log("screenshot of '" + src + "' saved to " + p + " (" + img.length + " bytes)");
				return null;
			}

			// outputs
			case "GetStreamStatus": {
				long ms = stream.durationMs();
				return Json.obj("outputActive", stream.active, "outputReconnecting", false, "outputTimecode", timecode(ms), "outputDuration", ms,
						"outputCongestion", 0.0, "outputBytes", ms * bitrateKbps / 8, "outputSkippedFrames", 0, "outputTotalFrames", ms * fps / 1000);
			}
			case "StartStream": start(stream, "StreamStateChanged", "stream"); return null;
			case "StopStream": stop(stream, "StreamStateChanged", "stream"); return null;
			case "GetRecordStatus": {
				long ms = record.durationMs();
				return Json.obj("outputActive", record.active, "outputPaused", record.paused, "outputTimecode", timecode(ms), "outputDuration", ms, "outputBytes", ms * bitrateKbps / 8);
			}
			case "StartRecord": start(record, "RecordStateChanged", "recording"); return null;
			case "StopRecord": stop(record, "RecordStateChanged", "recording"); return null;
			case "ToggleRecord":
				if (record.active) stop(record, "RecordStateChanged", "recording"); else start(record, "RecordStateChanged", "recording");
				return Json.obj("outputActive", record.active);
			case "PauseRecord":
				if (!record.active) throw new Fail(501, "Recording is not active.");
				if (record.paused) throw new Fail(502, "Recording is already paused.");
				record.paused = true;
				record.pauseStart = System.nanoTime();
				emit("RecordStateChanged", Json.obj("outputActive", true, "outputState", "OBS_WEBSOCKET_OUTPUT_PAUSED"));
				log("recording paused");
				return null;
			case "ResumeRecord":
				if (!record.paused) throw new Fail(503, "Recording is not paused.");
				record.paused = false;
				record.pausedTotal += System.nanoTime() - record.pauseStart;
				emit("RecordStateChanged", Json.obj("outputActive", true, "outputState", "OBS_WEBSOCKET_OUTPUT_RESUMED"));
				log("recording resumed");
				return null;
			case "StartReplayBuffer": start(replay, "ReplayBufferStateChanged", "replay buffer"); return null;
			case "StopReplayBuffer": stop(replay, "ReplayBufferStateChanged", "replay buffer"); return null;
			case "ToggleReplayBuffer":
				if (replay.active) stop(replay, "ReplayBufferStateChanged", "replay buffer"); else start(replay, "ReplayBufferStateChanged", "replay buffer");
				return Json.obj("outputActive", replay.active);
			case "SaveReplayBuffer":
				if (!replay.active) throw new Fail(501, "Replay buffer is not active.");
				emit("ReplayBufferSaved", Json.obj());
				log("replay buffer saved (" + replay.durationMs() + " ms buffered)");
				return null;
			case "GetVirtualCamStatus":
				return Json.obj("outputActive", vcam.active);
			case "StartVirtualCam": start(vcam, "VirtualcamStateChanged", "virtual camera"); return null;
			case "StopVirtualCam": stop(vcam, "VirtualcamStateChanged", "virtual camera"); return null;
			case "ToggleVirtualCam":
				if (vcam.active) stop(vcam, "VirtualcamStateChanged", "virtual camera"); else start(vcam, "VirtualcamStateChanged", "virtual camera");
				return Json.obj("outputActive", vcam.active);
			default:
				throw new Fail(204, "Your request type is not valid.");
		}
	}

	static final List<String> REQUESTS = List.of("GetVersion", "GetStats", "GetHotkeyList", "TriggerHotkeyByKeySequence", "CallVendorRequest",
			"GetProfileList", "SetCurrentProfile", "GetSceneCollectionList", "SetCurrentSceneCollection", "GetSceneList", "SetCurrentProgramScene",
			"SetCurrentPreviewScene", "TriggerStudioModeTransition", "GetStudioModeEnabled", "SetStudioModeEnabled", "GetSceneTransitionList",
			"SetCurrentSceneTransition", "SetCurrentSceneTransitionDuration", "GetInputList", "GetInputKindList", "GetSpecialInputs", "GetInputSettings",
			"SetInputSettings", "PressInputPropertiesButton", "GetInputVolume", "SetInputVolume", "GetInputMute", "SetInputMute", "ToggleInputMute",
			"TriggerMediaInputAction", "GetSourceFilterList", "SetSourceFilterEnabled", "GetSceneItemList", "GetGroupSceneItemList",
			"GetSceneItemEnabled", "SetSceneItemEnabled", "GetSourceScreenshot", "SaveSourceScreenshot", "GetStreamStatus", "StartStream",
			"StopStream", "GetRecordStatus", "StartRecord", "StopRecord", "ToggleRecord", "PauseRecord", "ResumeRecord", "StartReplayBuffer",
			"StopReplayBuffer", "ToggleReplayBuffer", "SaveReplayBuffer", "GetVirtualCamStatus", "StartVirtualCam", "StopVirtualCam", "ToggleVirtualCam");

	static void transitionTo(Scene s) {
		if (s.name.equals(col.program)) return;
		col.program = s.name;
		emit("SceneTransitionStarted", Json.obj("transitionName", currentTransition));
		emit("CurrentProgramSceneChanged", Json.obj("sceneName", s.name, "sceneUuid", s.uuid));
		boolean fixed = Boolean.TRUE.equals(transitions.get(currentTransition).get("transitionFixed"));
		emitLater("SceneTransitionEnded", Json.obj("transitionName", currentTransition), fixed ? 0 : transitionDuration);
		log("program scene is now '" + s.name + "' (" + currentTransition + ")");
	}

	static void setMuted(Input in, boolean muted) {
		if (in.muted == muted) return;
		in.muted = muted;
		emit("InputMuteStateChanged", Json.obj("inputName", in.name, "inputMuted", muted));
		log("'" + in.name + "' is now " + (muted ? "muted" : "unmuted"));
	}

	static void start(Output o, String event, String what) {
		if (o.active) throw new Fail(500, "The " + what + " output is already active.");
		o.begin();
		emit(event, Json.obj("outputActive", false, "outputState", "OBS_WEBSOCKET_OUTPUT_STARTING"));
		emitLater(event, Json.obj("outputActive", true, "outputState", "OBS_WEBSOCKET_OUTPUT_STARTED"), 150);
		log(what + " started");
	}

	static void stop(Output o, String event, String what) {
		if (!o.active) throw new Fail(501, "The " + what + " output is not active.");
		long ms = o.durationMs();
		o.active = false;
		o.paused = false;
		emit(event, Json.obj("outputActive", true, "outputState", "OBS_WEBSOCKET_OUTPUT_STOPPING"));
		emitLater(event, Json.obj("outputActive", false, "outputState", "OBS_WEBSOCKET_OUTPUT_STOPPED"), 150);
		log(what + " stopped after " + ms + " ms");
	}

	static List<Object> items(Scene s) {
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < s.items.size(); i++) {
			Item it = s.items.get(i);
			Input in = col.inputs.get(it.source);
			Scene nested = col.scenes.get(it.source);
			list.add(Json.obj("inputKind", in == null ? null : in.kind, "isGroup", nested != null && nested.group, "sceneItemEnabled", it.enabled,
					"sceneItemId", it.id, "sceneItemIndex", i, "sceneItemLocked", false, "sourceName", it.source,
					"sourceType", in != null ? "OBS_SOURCE_TYPE_INPUT" : "OBS_SOURCE_TYPE_SCENE"));
		}
		return list;
	}

	static String imageFormat(Map<String, Object> d) {
		String f = str(d, "imageFormat").toLowerCase(Locale.ROOT);
		if (!List.of("bmp", "jpeg", "jpg", "png").contains(f)) throw new Fail(400, "Your specified image format is invalid or not supported by this system.");
		return f;
	}

	/** Draws the source as it stands: its own colour, and for a scene every shown item on top. */
	static byte[] screenshot(String src, String fmt, Map<String, Object> d) {
		Scene s = col.scenes.get(src);
		if (s == null && !col.inputs.containsKey(src)) throw new Fail(600, "No source was found by the name of `" + src + "`.");
		int w = d.containsKey("imageWidth") ? (int) num(d, "imageWidth", 8, 4096) : 0;
		int h = d.containsKey("imageHeight") ? (int) num(d, "imageHeight", 8, 4096) : 0;
		if (w == 0 && h == 0) { w = 1920; h = 1080; } else if (w == 0) w = Math.max(8, h * 16 / 9); else if (h == 0) h = Math.max(8, w * 9 / 16);
		long t0 = System.nanoTime();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(colour(src));
		g.fillRect(0, 0, w, h);
		if (s != null) {
			int k = 0;
			for (Item it : s.items) {
				if (!it.enabled) continue;
				g.setColor(colour(it.source));
				g.fillRect(w / 16 + k * w / 8, h / 16 + k * h / 8, w / 2, h / 2);
				g.setColor(Color.DARK_GRAY);
				g.drawRect(w / 16 + k * w / 8, h / 16 + k * h / 8, w / 2, h / 2);
				k++;
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try { ImageIO.write(img, fmt.equals("jpg") ? "jpeg" : fmt, out); } catch (IOException e) { throw new Fail(702, "Failed to render the screenshot."); }
		renderMsTotal += (System.nanoTime() - t0) / 1e6;
		renderCount++;
		return out.toByteArray();
	}

	static Color colour(String name) { return Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f); }
	static double dbToMul(double db) { return db <= -100 ? 0 : Math.pow(10, db / 20); }
	static double mulToDb(double mul) { return mul <= 0.00001 ? -100 : 20 * Math.log10(mul); }
	static String timecode(long ms) { return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000); }

	static String sha256b64(String s) {
		try { return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))); }
		catch (Exception e) { throw new IllegalStateException(e); }
	}

	// ---- one websocket client ----
	static final class Conn implements Runnable {
		final Socket socket;
		InputStream in;
		OutputStream out;
		volatile boolean identified, closing;
		long inCount, outCount;
		String salt, challenge;

		Conn(Socket s) { socket = s; }

		public void run() {
			try {
				in = new BufferedInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				if (!handshake()) return;
				conns.add(this);
				Map<String, Object> hello = Json.obj("obsWebSocketVersion", "5.1.0", "rpcVersion", 1);
				if (password != null) {
					SecureRandom r = new SecureRandom();
					byte[] a = new byte[32], b = new byte[32];
					r.nextBytes(a); r.nextBytes(b);
					salt = Base64.getEncoder().encodeToString(a);
					challenge = Base64.getEncoder().encodeToString(b);
					hello.put("authentication", Json.obj("challenge", challenge, "salt", salt));
				}
				sendJson(Json.obj("op", 0, "d", hello));
				readLoop();
			} catch (IOException e) {
				// connection gone
			} finally {
				conns.remove(this);
				closeQuietly();
				if (identified) log("client " + socket.getPort() + " disconnected");
			}
		}

		boolean handshake() throws IOException {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int c, matched = 0;
			while (matched < 4 && (c = in.read()) >= 0) {
				head.write(c);
				matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (c == '\r' ? 1 : 0);
				if (head.size() > 16384) return false;
			}
			String key = null;
			boolean upgrade = false;
			for (String line : head.toString(StandardCharsets.ISO_8859_1).split("\r\n")) {
				int i = line.indexOf(':');
				if (i < 0) continue;
				String name = line.substring(0, i).trim().toLowerCase(Locale.ROOT), value = line.substring(i + 1).trim();
				if (name.equals("sec-websocket-key")) key = value;
				if (name.equals("upgrade") && value.equalsIgnoreCase("websocket")) upgrade = true;
			}
			if (key == null || !upgrade) {
				out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				socket.close();
				return false;
			}
			String accept;
			try { accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1))); }
			catch (Exception e) { throw new IOException(e); }
			out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return true;
		}

		void readLoop() throws IOException {
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			while (true) {
				int b0 = in.read();
				if (b0 < 0) return;
				int b1 = read1();
				boolean fin = (b0 & 0x80) != 0;
				int op = b0 & 0x0f;
				long len = b1 & 0x7f;
				if (len == 126) len = (read1() << 8) | read1();
				else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | read1(); }
				if (len > 64L * 1024 * 1024) { close(1009, "Message too big."); return; }
				byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
				byte[] p = in.readNBytes((int) len);
				if (p.length < len) return;
				if (mask != null) for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
				if (op == 0x8) {
					if (!closing) sendFrame(0x8, p.length >= 2 ? Arrays.copyOf(p, 2) : new byte[0]);
					return;
				} else if (op == 0x9) {
					sendFrame(0xA, p);
				} else if (op == 0x1 || op == 0x2 || op == 0x0) {
					if (op != 0x0) message.reset();
					message.write(p);
					if (fin && !closing) onText(message.toString(StandardCharsets.UTF_8));
				}
			}
		}

		int read1() throws IOException {
			int b = in.read();
			if (b < 0) throw new IOException("closed");
			return b;
		}

		void onText(String text) {
			inCount++;
			if (verbose) log("in  " + text);
			Object parsed;
			try { parsed = Json.parse(text); } catch (RuntimeException e) { close(4002, "Unable to decode the message as JSON."); return; }
			if (!(parsed instanceof Map) || !(asMap(parsed).get("op") instanceof Number)) { close(4003, "The message has no `op` field."); return; }
			int op = ((Number) asMap(parsed).get("op")).intValue();
			if (!(asMap(parsed).get("d") instanceof Map)) { close(4003, "The message has no `d` object."); return; }
			Map<String, Object> d = asMap(asMap(parsed).get("d"));
			switch (op) {
				case 1 -> {
					if (identified) { close(4008, "The session is already identified."); return; }
					if (!(d.get("rpcVersion") instanceof Number) || ((Number) d.get("rpcVersion")).intValue() != 1) { close(4010, "Only RPC version 1 is supported."); return; }
					if (password != null) {
						String expected = sha256b64(sha256b64(password + salt) + challenge);
						if (!expected.equals(d.get("authentication"))) { log("client " + socket.getPort() + ": wrong password"); close(4009, "Authentication failed."); return; }
					}
					identified = true;
					sendJson(Json.obj("op", 2, "d", Json.obj("negotiatedRpcVersion", 1)));
					log("client " + socket.getPort() + " identified");
				}
				case 6 -> {
					if (!identified) { close(4007, "The session is not identified."); return; }
					Map<String, Object> data = d.get("requestData") instanceof Map ? asMap(d.get("requestData")) : null;
					Object type = d.get("requestType");
					sendJson(Json.obj("op", 7, "d", result(type instanceof String s ? s : null, String.valueOf(d.get("requestId")), data, this)));
					flushEvents();
				}
				case 8 -> {
					if (!identified) { close(4007, "The session is not identified."); return; }
					boolean halt = Boolean.TRUE.equals(d.get("haltOnFailure"));
					List<Object> results = new ArrayList<>();
					if (d.get("requests") instanceof List<?> reqs) {
						for (Object ro : reqs) {
							Map<String, Object> r = ro instanceof Map ? asMap(ro) : Json.obj();
							Map<String, Object> data = r.get("requestData") instanceof Map ? asMap(r.get("requestData")) : null;
							Map<String, Object> res = result(r.get("requestType") instanceof String s ? s : null, r.containsKey("requestId") ? String.valueOf(r.get("requestId")) : null, data, this);
							if (res.get("requestId") == null) res.remove("requestId");
							results.add(res);
							if (halt && !Boolean.TRUE.equals(asMap(res.get("requestStatus")).get("result"))) break;
						}
					}
					sendJson(Json.obj("op", 9, "d", Json.obj("requestId", String.valueOf(d.get("requestId")), "results", results)));
					flushEvents();
				}
				default -> close(4006, "Unknown op " + op + ".");
			}
		}

		void sendJson(Map<String, Object> msg) {
			String text = Json.write(msg);
			if (verbose && !text.contains("\"imageData\"")) log("out " + text);
			try {
				synchronized (this) { outCount++; }
				sendFrame(0x1, text.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				closeQuietly();
			}
		}

		synchronized void sendFrame(int op, byte[] p) throws IOException {
			if (socket.isClosed()) return;
			ByteArrayOutputStream f = new ByteArrayOutputStream(p.length + 10);
			f.write(0x80 | op);
			if (p.length < 126) f.write(p.length);
			else if (p.length < 65536) { f.write(126); f.write(p.length >> 8); f.write(p.length & 0xff); }
			else { f.write(127); for (int i = 7; i >= 0; i--) f.write((int) ((long) p.length >> (8 * i)) & 0xff); }
			f.write(p);
			out.write(f.toByteArray());
			out.flush();
		}

		/** Sends a close frame and keeps reading until the client answers it (or 3 s pass). */
		void close(int code, String reason) {
			closing = true;
			byte[] r = reason.getBytes(StandardCharsets.UTF_8);
			byte[] p = new byte[2 + Math.min(r.length, 120)];
			p[0] = (byte) (code >> 8);
			p[1] = (byte) code;
			System.arraycopy(r, 0, p, 2, p.length - 2);
			try {
				sendFrame(0x8, p);
				socket.setSoTimeout(3000);
			} catch (IOException e) {
				closeQuietly();
			}
		}

		void closeQuietly() {
			try { socket.close(); } catch (IOException e) { }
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
