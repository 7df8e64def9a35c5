/*
 * Stand-in for a Philips Hue bridge, for the control-deck program's Hue integration. It serves the
 * CLIP v2 API over HTTPS on 127.0.0.1 with a self-signed certificate made by the JDK's keytool at
 * start, and keeps a small home in memory: three lights, two rooms, one zone, a grouped light per
 * room and zone, three scenes, a dimmer switch with four buttons and a motion sensor with light
 * level and temperature. It answers GET /clip/v2/resource[/<type>[/<id>]] from that state, changes
 * it on PUT to lights, grouped lights and scenes, and pushes every change it makes as an "update"
 * on the server-sent event stream GET /eventstream/clip/v2. POST /api pairs a new application key
 * while the link button is pressed; other requests without a known hue-application-key header are
 * refused with 403.
 *
 * Start: java stubs/hue/HueBridge.java [port] [application key ...]   (port 8443 by default)
 * The program reaches it through the Pref Philips_Hue_Connected_Bridges = 127.0.0.1:<port>*<key>.
 * Console commands (one a line on stdin) stand for what a person does at the bridge and sensors:
 *   link                         press the link button (pairing is accepted for 30 seconds)
 *   button <1-4> <event>         a dimmer switch button event, e.g. button 1 initial_press
 *   motion <true|false>          the motion sensor sees motion or none
 *   lightlevel <value>           the light sensor reports a level (10000 * log10(lux) + 1)
 *   temperature <celsius>        the temperature sensor reports a temperature
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HueBridge {

	private static final Object LOCK = new Object();
	/** Every resource by v2 id, in the JSON form the API returns. */
	private static final Map<String, Map<String, Object>> resources = new LinkedHashMap<>();
	private static final Set<String> appKeys = ConcurrentHashMap.newKeySet();
	private static final List<BlockingQueue<String>> streams = new CopyOnWriteArrayList<>();
	private static volatile long linkButtonUntil = 0;

	private static final List<String> EFFECTS = List.of("no_effect", "candle", "fire", "prism", "sparkle", "opal", "glisten", "underwater", "cosmos", "sunbeam", "enchant");

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		for (int i = 1; i < args.length; i++) {
			appKeys.add(args[i]);
		}
		buildHome();

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", HueBridge::handle);
		server.start();
		log("listening on https://127.0.0.1:" + port + (appKeys.isEmpty() ? ", no application key yet (type 'link' and pair)" : ", keys " + appKeys));

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = console.readLine()) != null) {
			try {
				command(line.trim().split("\\s+"));
			} catch (Exception e) {
				log("bad command '" + line + "': " + e);
			}
		}
		// Without a console (stdin closed) the bridge keeps serving until it is stopped
		Thread.currentThread().join();
	}

	/* ------------------------------------------------------------------ home */

	private static String id(String name) {
		return UUID.nameUUIDFromBytes(("hue-standin-" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> ref(String rid, String rtype) {
		return obj("rid", rid, "rtype", rtype);
	}

	private static void add(Map<String, Object> resource) {
		resources.put((String) resource.get("id"), resource);
	}

	private static void buildHome() {
		String[][] lights = { { "1", "Sofa lamp", "floor_shade" }, { "2", "Ceiling", "ceiling_round" }, { "3", "Desk lamp", "desk_lamp" } };
		for (String[] l : lights) {
			add(obj("id", id("device-light-" + l[0]), "id_v1", "/lights/" + l[0], "type", "device",
					"metadata", obj("name", l[1], "archetype", l[2]),
					"services", new ArrayList<>(List.of(ref(id("light-" + l[0]), "light")))));
			add(obj("id", id("light-" + l[0]), "id_v1", "/lights/" + l[0], "type", "light",
					"owner", ref(id("device-light-" + l[0]), "device"),
					"metadata", obj("name", l[1], "archetype", l[2]),
					"on", obj("on", false),
					"dimming", obj("brightness", 100.0),
					"color_temperature", obj("mirek", 366L, "mirek_valid", true),
					"color", obj("xy", obj("x", 0.4573, "y", 0.41)),
					"effects", obj("status", "no_effect", "status_values", new ArrayList<>(EFFECTS), "effect_values", new ArrayList<>(EFFECTS)),
					"effects_v2", obj("action", obj("effect_values", new ArrayList<>(EFFECTS)), "status", obj("effect", "no_effect", "effect_values", new ArrayList<>(EFFECTS))),
					"alert", obj("action_values", new ArrayList<>(List.of("breathe")))));
		}

		// Dimmer switch with four buttons, and a motion sensor with light level and temperature
		List<Object> buttons = new ArrayList<>();
		for (int b = 1; b <= 4; b++) {
			buttons.add(ref(id("button-" + b), "button"));
			add(obj("id", id("button-" + b), "id_v1", "/sensors/2", "type", "button", "owner", ref(id("device-dimmer"), "device"), "metadata", obj("control_id", (long) b)));
		}
		add(obj("id", id("device-dimmer"), "id_v1", "/sensors/2", "type", "device", "metadata", obj("name", "Dimmer switch", "archetype", "unknown_archetype"), "services", buttons));
		String now = Instant.now().toString();
		add(obj("id", id("motion"), "id_v1", "/sensors/5", "type", "motion", "owner", ref(id("device-sensor"), "device"), "enabled", true,
				"motion", obj("motion_report", obj("changed", now, "motion", false))));
		add(obj("id", id("light_level"), "id_v1", "/sensors/6", "type", "light_level", "owner", ref(id("device-sensor"), "device"), "enabled", true,
				"light", obj("light_level_report", obj("changed", now, "light_level", 20001L))));
		add(obj("id", id("temperature"), "id_v1", "/sensors/7", "type", "temperature", "owner", ref(id("device-sensor"), "device"), "enabled", true,
				"temperature", obj("temperature_report", obj("changed", now, "temperature", 21.5))));
		add(obj("id", id("device-sensor"), "id_v1", "/sensors/5", "type", "device", "metadata", obj("name", "Hallway sensor", "archetype", "unknown_archetype"),
				"services", new ArrayList<>(List.of(ref(id("motion"), "motion"), ref(id("light_level"), "light_level"), ref(id("temperature"), "temperature")))));

		// Rooms hold devices, the zone holds lights; each has its grouped light
		addGroup("room", "1", "Living room", "living_room", List.of(ref(id("device-light-1"), "device"), ref(id("device-light-2"), "device"), ref(id("device-sensor"), "device")));
		addGroup("room", "2", "Office", "office", List.of(ref(id("device-light-3"), "device")));
		addGroup("zone", "3", "Reading corner", "reading", List.of(ref(id("light-1"), "light"), ref(id("light-3"), "light")));
		// The sensor's room sums up its motion and light level
		Map<String, Object> livingRoom = resources.get(id("room-1"));
		add(obj("id", id("grouped_motion-1"), "type", "grouped_motion", "owner", ref(id("room-1"), "room"), "enabled", true,
				"motion", obj("motion_report", obj("changed", now, "motion", false))));
		add(obj("id", id("grouped_light_level-1"), "type", "grouped_light_level", "owner", ref(id("room-1"), "room"), "enabled", true,
				"light", obj("light_level_report", obj("changed", now, "light_level", 20001L))));
		services(livingRoom).add(ref(id("grouped_motion-1"), "grouped_motion"));
		services(livingRoom).add(ref(id("grouped_light_level-1"), "grouped_light_level"));

		addScene("1", "Relax", "room", "1", 40.0, 447L, "1", "2");
		addScene("2", "Concentrate", "room", "1", 100.0, 233L, "1", "2");
		addScene("3", "Read", "room", "2", 80.0, 346L, "3");
		synchronized (LOCK) {
			refreshGroups(new ArrayList<>());
		}
	}

	private static void addGroup(String type, String v1, String name, String archetype, List<Map<String, Object>> children) {
		add(obj("id", id("grouped_light-" + v1), "id_v1", "/groups/" + v1, "type", "grouped_light", "owner", ref(id(type + "-" + v1), type),
				"on", obj("on", false), "dimming", obj("brightness", 0.0), "alert", obj("action_values", new ArrayList<>(List.of("breathe")))));
		add(obj("id", id(type + "-" + v1), "id_v1", "/groups/" + v1, "type", type, "metadata", obj("name", name, "archetype", archetype),
				"children", new ArrayList<>(children), "services", new ArrayList<>(List.of(ref(id("grouped_light-" + v1), "grouped_light")))));
	}

	private static void addScene(String v1, String name, String groupType, String group, double brightness, long mirek, String... lights) {
		List<Object> actions = new ArrayList<>();
		for (String l : lights) {
			actions.add(obj("target", ref(id("light-" + l), "light"),
					"action", obj("on", obj("on", true), "dimming", obj("brightness", brightness), "color_temperature", obj("mirek", mirek))));
		}
		add(obj("id", id("scene-" + v1), "id_v1", "/scenes/" + v1, "type", "scene", "metadata", obj("name", name),
				"group", ref(id(groupType + "-" + group), groupType), "actions", actions, "status", obj("active", "inactive")));
	}

	/* ------------------------------------------------------------------ HTTP */

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

			if (method.equals("POST") && (path.equals("/api") || path.equals("/api/"))) {
				pair(ex, body);
				return;
			}
			String key = ex.getRequestHeaders().getFirst("hue-application-key");
			if (key == null || !appKeys.contains(key)) {
				log(method + " " + path + " refused: unknown application key");
				send(ex, 403, obj("errors", List.of(obj("description", "unauthorized user"))));
				return;
			}
			if (method.equals("GET") && path.equals("/eventstream/clip/v2")) {
				eventStream(ex);
				return;
			}
			if (!path.startsWith("/clip/v2/resource")) {
				send(ex, 404, error("resource not found: " + path));
				return;
			}
			String[] parts = path.substring("/clip/v2/resource".length()).split("/");
			String type = parts.length > 1 ? parts[1] : "";
			String rid = parts.length > 2 ? parts[2] : "";

			if (method.equals("GET")) {
				List<Object> data = new ArrayList<>();
				synchronized (LOCK) {
					for (Map<String, Object> r : resources.values()) {
						if ((type.isEmpty() || type.equals(r.get("type"))) && (rid.isEmpty() || rid.equals(r.get("id")))) {
							data.add(r);
						}
					}
					if (!rid.isEmpty() && data.isEmpty()) {
						send(ex, 404, error("resource " + type + "/" + rid + " not found"));
						return;
					}
					send(ex, 200, obj("errors", List.of(), "data", data));
				}
			} else if (method.equals("PUT") && !rid.isEmpty()) {
				Object parsed;
				try {
					parsed = Json.parse(body);
				} catch (Exception e) {
					send(ex, 400, error("invalid body: " + e.getMessage()));
					return;
				}
				if (!(parsed instanceof Map)) {
					send(ex, 400, error("body is not an object"));
					return;
				}
				put(ex, type, rid, map(parsed));
			} else {
				send(ex, 405, error("method " + method + " not available for " + path));
			}
		} catch (Exception e) {
			log("request failed: " + e);
			send(ex, 500, error("internal error"));
		}
	}

	private static void pair(HttpExchange ex, String body) throws IOException {
		if (System.currentTimeMillis() > linkButtonUntil) {
			send(ex, 200, List.of(obj("error", obj("type", 101L, "address", "", "description", "link button not pressed"))));
			return;
		}
		String devicetype = "";
		try {
			devicetype = String.valueOf(map(Json.parse(body)).get("devicetype"));
		} catch (Exception e) {
			// a pairing without a device type is accepted as well
		}
		byte[] random = new byte[20];
		new SecureRandom().nextBytes(random);
		StringBuilder key = new StringBuilder();
		for (byte b : random) {
			key.append(String.format("%02x", b));
		}
		appKeys.add(key.toString());
		log("paired '" + devicetype + "', application key " + key);
		send(ex, 200, List.of(obj("success", obj("username", key.toString()))));
	}

	private static void put(HttpExchange ex, String type, String rid, Map<String, Object> body) throws IOException {
		List<Map<String, Object>> events = new ArrayList<>();
		synchronized (LOCK) {
			Map<String, Object> target = resources.get(rid);
			if (target == null || !type.equals(target.get("type"))) {
				send(ex, 404, error("resource " + type + "/" + rid + " not found"));
				return;
			}
			String problem;
			switch (type) {
				case "light" -> problem = applyToLight(target, body, events);
				case "grouped_light" -> {
					problem = null;
					for (Map<String, Object> light : membersOf(map(target.get("owner")))) {
						String p = applyToLight(light, body, events);
						problem = problem == null ? p : problem;
					}
				}
				case "scene" -> problem = recall(target, body, events);
				default -> problem = "resource type " + type + " cannot be changed";
			}
			if (problem != null) {
				send(ex, 400, error(problem));
				return;
			}
			refreshGroups(events);
			log("PUT " + type + "/" + rid + " " + Json.write(body) + " -> " + events.size() + " change(s)");
			send(ex, 200, obj("errors", List.of(), "data", List.of(ref(rid, type))));
		}
		publish(events);
	}

	/* ------------------------------------------------------------------ state changes */

	/**
	 * Applies a light body to one light. Each changed property becomes its own sub-event, because a
	 * reader of the stream takes one property per sub-event. Returns an error text or null.
	 */
	private static String applyToLight(Map<String, Object> light, Map<String, Object> body, List<Map<String, Object>> events) {
		for (String key : body.keySet()) {
			if (!List.of("on", "dimming", "dimming_delta", "color", "color_temperature", "color_temperature_delta", "alert", "effects", "effects_v2", "dynamics").contains(key)) {
				return "property '" + key + "' is not available for lights";
			}
		}
		Map<String, Object> on = map(light.get("on"));
		Map<String, Object> dimming = map(light.get("dimming"));
		Map<String, Object> ct = map(light.get("color_temperature"));
		Map<String, Object> xy = map(map(light.get("color")).get("xy"));

		if (body.get("on") instanceof Map && map(body.get("on")).get("on") instanceof Boolean value && !value.equals(on.get("on"))) {
			on.put("on", value);
			events.add(change(light, "on", obj("on", value)));
		}
		Double brightness = null;
		if (body.get("dimming") instanceof Map && map(body.get("dimming")).get("brightness") instanceof Number n) {
			brightness = clamp(n.doubleValue(), 0, 100);
		}
		if (body.get("dimming_delta") instanceof Map && map(body.get("dimming_delta")).get("brightness_delta") instanceof Number n) {
			String action = String.valueOf(map(body.get("dimming_delta")).get("action"));
			double current = ((Number) dimming.get("brightness")).doubleValue();
			brightness = clamp(current + ("down".equals(action) ? -1 : "up".equals(action) ? 1 : 0) * n.doubleValue(), 0, 100);
		}
		if (brightness != null && brightness != ((Number) dimming.get("brightness")).doubleValue()) {
			dimming.put("brightness", brightness);
			events.add(change(light, "dimming", obj("brightness", brightness)));
		}
		if (body.get("color") instanceof Map && map(map(body.get("color")).get("xy")) != null) {
			Map<String, Object> newXy = map(map(body.get("color")).get("xy"));
			if (newXy.get("x") instanceof Number x && newXy.get("y") instanceof Number y) {
				xy.put("x", clamp(x.doubleValue(), 0, 1));
				xy.put("y", clamp(y.doubleValue(), 0, 1));
				events.add(change(light, "color", obj("xy", obj("x", xy.get("x"), "y", xy.get("y")))));
				if (ct.get("mirek") != null) {
					ct.put("mirek", null);
					ct.put("mirek_valid", false);
					events.add(change(light, "color_temperature", obj("mirek", null, "mirek_valid", false)));
				}
			}
		}
		Long mirek = null;
		if (body.get("color_temperature") instanceof Map && map(body.get("color_temperature")).get("mirek") instanceof Number n) {
			mirek = Math.round(clamp(n.doubleValue(), 153, 500));
		}
		if (body.get("color_temperature_delta") instanceof Map && map(body.get("color_temperature_delta")).get("mirek_delta") instanceof Number n) {
			String action = String.valueOf(map(body.get("color_temperature_delta")).get("action"));
			long current = ct.get("mirek") instanceof Number m ? m.longValue() : 366;
			mirek = Math.round(clamp(current + ("down".equals(action) ? -1 : "up".equals(action) ? 1 : 0) * n.doubleValue(), 153, 500));
		}
		if (mirek != null && !mirek.equals(ct.get("mirek"))) {
			ct.put("mirek", mirek);
			ct.put("mirek_valid", true);
			events.add(change(light, "color_temperature", obj("mirek", mirek, "mirek_valid", true)));
		}
		if (body.get("alert") instanceof Map) {
			Object action = map(body.get("alert")).get("action");
			if (!"breathe".equals(action)) {
				return "alert action '" + action + "' is not available";
			}
			log("light '" + name(light) + "' breathes");
		}
		Object effect = null;
		if (body.get("effects") instanceof Map) {
			effect = map(body.get("effects")).get("effect");
		}
		if (body.get("effects_v2") instanceof Map && map(body.get("effects_v2")).get("action") instanceof Map) {
			effect = map(map(body.get("effects_v2")).get("action")).get("effect");
		}
		if (effect != null) {
			if (!EFFECTS.contains(effect)) {
				return "effect '" + effect + "' is not available";
			}
			if (!effect.equals(map(light.get("effects")).get("status"))) {
				map(light.get("effects")).put("status", effect);
				map(map(light.get("effects_v2")).get("status")).put("effect", effect);
				events.add(change(light, "effects", obj("status", effect)));
			}
		}
		return null;
	}

	private static String recall(Map<String, Object> scene, Map<String, Object> body, List<Map<String, Object>> events) {
		if (!(body.get("recall") instanceof Map) || map(body.get("recall")).get("action") == null) {
			return "only a recall can be sent to a scene";
		}
		for (Object a : (List<?>) scene.get("actions")) {
			Map<String, Object> light = resources.get(map(map(a).get("target")).get("rid"));
			if (light != null) {
				applyToLight(light, map(map(a).get("action")), events);
			}
		}
		Object group = map(scene.get("group")).get("rid");
		for (Map<String, Object> other : resources.values()) {
			if ("scene".equals(other.get("type")) && group.equals(map(other.get("group")).get("rid"))) {
				String active = other == scene ? "static" : "inactive";
				if (!active.equals(map(other.get("status")).get("active"))) {
					map(other.get("status")).put("active", active);
					events.add(change(other, "status", obj("active", active)));
				}
			}
		}
		return null;
	}

	/** The lights of a room (through its devices) or of a zone (directly). */
	private static List<Map<String, Object>> membersOf(Map<String, Object> owner) {
		List<Map<String, Object>> lights = new ArrayList<>();
		Map<String, Object> group = resources.get(owner.get("rid"));
		for (Object c : (List<?>) group.get("children")) {
			Map<String, Object> child = resources.get(map(c).get("rid"));
			if (child == null) {
				continue;
			}
			if ("light".equals(child.get("type"))) {
				lights.add(child);
			} else {
				for (Object s : services(child)) {
					if ("light".equals(map(s).get("rtype"))) {
						lights.add(resources.get(map(s).get("rid")));
					}
				}
			}
		}
		return lights;
	}

	/** A grouped light is on when any of its lights is on; its brightness is the mean of those. */
	private static void refreshGroups(List<Map<String, Object>> events) {
		for (Map<String, Object> g : resources.values()) {
			if (!"grouped_light".equals(g.get("type"))) {
				continue;
			}
			boolean anyOn = false;
			double sum = 0;
			int count = 0;
			for (Map<String, Object> light : membersOf(map(g.get("owner")))) {
				if (Boolean.TRUE.equals(map(light.get("on")).get("on"))) {
					anyOn = true;
					sum += ((Number) map(light.get("dimming")).get("brightness")).doubleValue();
					count++;
				}
			}
			double brightness = count == 0 ? 0.0 : Math.round(sum / count * 100) / 100.0;
			if (!Boolean.valueOf(anyOn).equals(map(g.get("on")).get("on"))) {
				map(g.get("on")).put("on", anyOn);
				events.add(change(g, "on", obj("on", anyOn)));
			}
			if (brightness != ((Number) map(g.get("dimming")).get("brightness")).doubleValue()) {
				map(g.get("dimming")).put("brightness", brightness);
				events.add(change(g, "dimming", obj("brightness", brightness)));
			}
		}
	}

	/** Sub-event naming the resource and one changed property. */
	private static Map<String, Object> change(Map<String, Object> resource, String key, Object value) {
		Map<String, Object> e = obj("id", resource.get("id"));
		if (resource.get("id_v1") != null) {
			e.put("id_v1", resource.get("id_v1"));
		}
		if (resource.get("owner") != null) {
			e.put("owner", resource.get("owner"));
		}
		e.put(key, value);
		e.put("type", resource.get("type"));
		return e;
	}

	private static void publish(List<Map<String, Object>> events) {
		if (events.isEmpty()) {
			return;
		}
		String message = Json.write(List.of(obj("creationtime", Instant.now().toString(), "data", events, "id", UUID.randomUUID().toString(), "type", "update")));
		String frame = "id: " + Instant.now().getEpochSecond() + ":0\ndata: " + message + "\n\n";
		for (BlockingQueue<String> q : streams) {
			q.offer(frame);
		}
	}

	private static void eventStream(HttpExchange ex) throws IOException {
		BlockingQueue<String> queue = new LinkedBlockingQueue<>();
		streams.add(queue);
		log("event stream opened (" + streams.size() + " open)");
		ex.getResponseHeaders().set("Content-Type", "text/event-stream");
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(": hi\n\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
			while (true) {
				String frame = queue.poll(30, TimeUnit.SECONDS);
				// A comment line now and then shows whether the reader is still there
				out.write((frame != null ? frame : ": keep-alive\n\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			// the reader went away
		} finally {
			streams.remove(queue);
			log("event stream closed (" + streams.size() + " open)");
		}
	}

	/* ------------------------------------------------------------------ console */

	private static void command(String[] c) {
		List<Map<String, Object>> events = new ArrayList<>();
		String now = Instant.now().toString();
		synchronized (LOCK) {
			switch (c[0]) {
				case "link" -> {
					linkButtonUntil = System.currentTimeMillis() + 30000;
					log("link button pressed, pairing is open for 30 seconds");
				}
				case "button" -> {
					Map<String, Object> button = resources.get(id("button-" + Integer.parseInt(c[1])));
					Map<String, Object> report = obj("button_report", obj("updated", now, "event", c[2]), "last_event", c[2]);
					button.put("button", report);
					events.add(change(button, "button", report));
				}
				case "motion" -> {
					boolean motion = Boolean.parseBoolean(c[1]);
					for (String r : List.of("motion", "grouped_motion-1")) {
						Map<String, Object> m = map(map(resources.get(id(r)).get("motion")).get("motion_report"));
						m.put("motion", motion);
						m.put("changed", now);
						events.add(change(resources.get(id(r)), "motion", obj("motion_report", obj("changed", now, "motion", motion))));
					}
				}
				case "lightlevel" -> {
					long level = Long.parseLong(c[1]);
					for (String r : List.of("light_level", "grouped_light_level-1")) {
						Map<String, Object> l = map(map(resources.get(id(r)).get("light")).get("light_level_report"));
						l.put("light_level", level);
						l.put("changed", now);
						events.add(change(resources.get(id(r)), "light", obj("light_level_report", obj("changed", now, "light_level", level))));
					}
				}
				case "temperature" -> {
					double t = Double.parseDouble(c[1]);
					Map<String, Object> r = resources.get(id("temperature"));
					map(map(r.get("temperature")).get("temperature_report")).put("temperature", t);
					events.add(change(r, "temperature", obj("temperature_report", obj("changed", now, "temperature", t))));
				}
				default -> log("commands: link | button <1-4> <event> | motion <true|false> | lightlevel <n> | temperature <c>");
			}
		}
		publish(events);
	}

	/* ------------------------------------------------------------------ helpers */

	/** A key store with a fresh self-signed certificate, made by the JDK's keytool. */
	private static SSLContext selfSignedContext() throws Exception {
		File dir = Files.createTempDirectory("hue-standin").toFile();
		File store = new File(dir, "bridge.p12");
		char[] pass = UUID.randomUUID().toString().toCharArray();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "bridge", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		store.delete();
		dir.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void send(HttpExchange ex, int status, Object body) throws IOException {
		byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, Object> error(String description) {
		return obj("errors", List.of(obj("description", description)), "data", List.of());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : null;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> services(Map<String, Object> r) {
		return (List<Object>) r.get("services");
	}

	private static String name(Map<String, Object> r) {
		return String.valueOf(map(r.get("metadata")).get("name"));
	}

	private static double clamp(double v, double low, double high) {
		return Math.max(low, Math.min(high, v));
	}

	private static void log(String text) {
		System.out.println("[hue bridge] " + text);
	}

	/** Just enough JSON: objects, arrays, strings, numbers, booleans and null. */
	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			if (j.i != j.s.length()) {
				throw new IllegalArgumentException("trailing text at " + j.i);
			}
			return v;
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object value() {
			ws();
			if (i >= s.length()) {
				throw new IllegalArgumentException("unexpected end");
			}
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
					expect(':');
					m.put(k, value());
					ws();
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect('}');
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
					if (s.charAt(i) == ',') {
						i++;
					} else {
						expect(']');
						return l;
					}
				}
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] { "true", "false", "null" }) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String n = s.substring(start, i);
			if (n.isEmpty()) {
				throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
			}
			return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (s.charAt(i) != '"') {
				char c = s.charAt(i++);
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
						case 'n' -> b.append('\n');
						case 't' -> b.append('\t');
						case 'r' -> b.append('\r');
						case 'b' -> b.append('\b');
						case 'f' -> b.append('\f');
						case 'u' -> {
							b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
							i += 4;
						}
						default -> b.append(e);
					}
				} else {
					b.append(c);
				}
			}
			i++;
			return b.toString();
		}

		private void expect(char c) {
			if (i >= s.length() || s.charAt(i) != c) {
				throw new IllegalArgumentException("expected '" + c + "' at " + i);
			}
			i++;
		}

		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(o, b);
			return b.toString();
		}

		private static void write(Object o, StringBuilder b) {
			if (o == null) {
				b.append("null");
			} else if (o instanceof Map<?, ?> m) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : m.entrySet()) {
					b.append(first ? "" : ",");
					first = false;
					write(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
				}
				b.append('}');
			} else if (o instanceof List<?> l) {
				b.append('[');
				for (int k = 0; k < l.size(); k++) {
					b.append(k == 0 ? "" : ",");
					write(l.get(k), b);
				}
				b.append(']');
			} else if (o instanceof String str) {
				b.append('"');
				for (char c : str.toCharArray()) {
					switch (c) {
						case '"' -> b.append("\\\"");
						case '\\' -> b.append("\\\\");
						case '\n' -> b.append("\\n");
						case '\r' -> b.append("\\r");
						case '\t' -> b.append("\\t");
						default -> b.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
					}
				}
				b.append('"');
			} else {
				b.append(o);
			}
		}
	}
}
