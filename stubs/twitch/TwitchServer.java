/*
 * Stand-in for Twitch, for the control-deck program's Twitch integration. One plain HTTP port on
 * 127.0.0.1 serves what the program otherwise reaches at Twitch's hosts:
 *  - the Helix REST API under /helix/ (users, channels, games, streams, markers, clips, commercials,
 *    ad snooze, chat settings, chatters, announcements, chat messages and pins, whispers, VIPs,
 *    moderators, bans, raids, shoutouts, shield mode, followers, subscriptions, channel-point
 *    rewards and redemptions, EventSub subscriptions), answered from the state it holds. Every
 *    request must carry "Authorization: Bearer <token>" and a Client-ID header;
 *  - the EventSub websocket (a path ending in /ws): a session_welcome with a session id, then
 *    keepalives and notifications for the subscriptions made for that session through Helix;
 *  - the chat websocket (any other websocket path): PASS/NICK, CAP REQ, JOIN, PING/PONG and PRIVMSG
 *    in the IRC form of the chat service.
 * Changes the program makes through Helix raise the notifications Twitch would send (chat settings,
 * channel update, ban, unban, ad break, shoutout, shield mode, reward add/update/remove).
 *
 * Start: java stubs/twitch/TwitchServer.java [port] [access token] [login] [user id] [client id]
 *        (defaults: 8095 localtoken streamer 1000, and any non-blank client id)
 * The program reaches it with twitch_base_url=http://127.0.0.1:<port> in <data dir>/config.properties
 * and the access token (Pref or config.properties key TWITCH_ACCESSTOKEN) set to the same token.
 * Commands, one a line on stdin or as the body of POST /control, stand for what others do:
 *   say <login> <text>            a viewer writes in the broadcaster's chat
 *   follow <login>                a viewer follows the channel
 *   sub <login> [1000|2000|3000]  a viewer subscribes
 *   cheer <login> <bits> [text]   a viewer cheers
 *   redeem <login> <reward id or title> [input]   a viewer redeems a channel-point reward
 *   reward <cost> <title>         the broadcaster adds a reward on the dashboard (not manageable)
 *   raid <login> <viewers>        another channel raids this one
 *   whisper <login> <text>        a user whispers to the broadcaster
 *   online | offline              the stream starts or ends
 *   viewers <n>                   the live stream's viewer count
 *   game <name>                   a category Twitch knows
 *   user <login>                  a user Twitch knows
 *   mod <channel> <login>         the channel's owner makes a user moderator there
 *   join <channel> <login>        a user has the channel's chat open elsewhere (a chatter there)
 *   state                         print the state as JSON
 */

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class TwitchServer {

	static final Object LOCK = new Object();
	static int port = 8095;
	static String token = "localtoken";
	static String clientId = "";
	/** The user the access token belongs to: the broadcaster. */
	static User me;
	static final Map<String, User> usersByLogin = new LinkedHashMap<>();
	static final Map<String, User> usersById = new LinkedHashMap<>();
	/** Categories by id. */
	static final Map<String, String> games = new LinkedHashMap<>();
	static int nextUserId = 2000, nextGameId = 500;
	static final List<Irc> ircClients = new CopyOnWriteArrayList<>();
	static final List<Session> sessions = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		if (args.length > 0) port = Integer.parseInt(args[0]);
		if (args.length > 1) token = args[1];
		me = user(args.length > 2 ? args[2] : "streamer", args.length > 3 ? args[3] : "1000");
		if (args.length > 4) clientId = args[4];
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		log("listening on http://127.0.0.1:" + port + " (token owner " + me.login + ", id " + me.id + ")");
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					log("accept failed: " + e.getMessage());
				}
			}
		});
		acceptor.start();
		Thread keepalive = new Thread(TwitchServer::keepalives);
		keepalive.setDaemon(true);
		keepalive.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (!line.isBlank()) System.out.println(command(line.trim()));
		}
		acceptor.join();
	}

	static void log(String text) {
		System.out.println("[twitch] " + text);
	}

	static String now() {
		return Instant.now().toString();
	}

	// ---[ USERS ]---

	static final class User {
		final String id, login, name, createdAt = now();
		String title = "", gameId = "", gameName = "", language = "en";
		List<Object> tags = new ArrayList<>();
		boolean live;
		String streamId = "", startedAt = "";
		long viewers, nextAdAt;
		int snoozes = 3;
		final Map<String, Object> chat = obj("slow_mode", false, "slow_mode_wait_time", null, "follower_mode", false,
				"follower_mode_duration", null, "subscriber_mode", false, "emote_mode", false, "unique_chat_mode", false);
		boolean shield;
		String shieldBy = "", shieldAt = "";
		/** User ids; elsewhere holds the chatters present through another chat client (command join). */
		final Set<String> mods = new LinkedHashSet<>(), vips = new LinkedHashSet<>(), chatters = new LinkedHashSet<>(), elsewhere = new LinkedHashSet<>();
		final Map<String, Map<String, Object>> bans = new LinkedHashMap<>(), subs = new LinkedHashMap<>(), rewards = new LinkedHashMap<>();
		final List<Map<String, Object>> followers = new ArrayList<>(), redemptions = new ArrayList<>(), chatLog = new ArrayList<>(),
				markers = new ArrayList<>(), clips = new ArrayList<>(), ads = new ArrayList<>(), announcements = new ArrayList<>(),
				whispers = new ArrayList<>(), shoutouts = new ArrayList<>();
		Map<String, Object> pinned, raid;

		User(String id, String login) {
			this.id = id;
			this.login = login.toLowerCase();
			this.name = login;
		}

		boolean isMod(User u) {
			return u == this || mods.contains(u.id);
		}

		Map<String, Object> json() {
			return obj("id", id, "login", login, "display_name", name, "type", "", "broadcaster_type", "affiliate",
					"description", "", "profile_image_url", "http://127.0.0.1:" + port + "/images/" + login + "-profile.png",
					"offline_image_url", "http://127.0.0.1:" + port + "/images/" + login + "-offline.png", "created_at", createdAt);
		}
	}

	/** Finds a user by login, making one (as a new account would be) when it is not known yet. */
	static User user(String login, String id) {
		synchronized (LOCK) {
			User u = usersByLogin.get(login.toLowerCase());
			if (u == null) {
				u = new User(id != null ? id : "" + nextUserId++, login);
				usersByLogin.put(u.login, u);
				usersById.put(u.id, u);
			}
			return u;
		}
	}

	/** Puts <prefix>_id, _login and _name of a user into an event, as EventSub names them. */
	static Map<String, Object> who(Map<String, Object> m, String prefix, User u) {
		m.put(prefix + "_id", u.id);
		m.put(prefix + "_login", u.login);
		m.put(prefix + "_name", u.name);
		return m;
	}

	// ---[ HTTP ]---

	static final class Reply {
		final int status;
		final String body;

		Reply(int status, Object body) {
			this.status = status;
			this.body = body == null ? "" : json(body);
		}
	}

	static Reply ok(Object... data) {
		return new Reply(200, obj("data", new ArrayList<>(List.of(data))));
	}

	static Reply err(int status, String message) {
		String error = switch (status) {
			case 400 -> "Bad Request";
			case 401 -> "Unauthorized";
			case 403 -> "Forbidden";
			case 404 -> "Not Found";
			case 409 -> "Conflict";
			case 422 -> "Unprocessable Entity";
			case 429 -> "Too Many Requests";
			default -> "Error";
		};
		return new Reply(status, obj("error", error, "status", status, "message", message));
	}

	static void serve(Socket socket) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) return;
			Map<String, String> headers = new LinkedHashMap<>();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			String[] parts = requestLine.split(" ");
			String method = parts[0], target = parts.length > 1 ? parts[1] : "/";
			String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
			String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";

			if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
				String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
						(headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
				out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
						+ accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Ws ws = new Ws(in, out);
				if (path.endsWith("/ws")) eventSub(ws);
				else chat(ws);
				return;
			}

			byte[] body = readBody(in, headers);
			Reply reply;
			if (path.endsWith("/control") && method.equals("POST")) {
				StringBuilder sb = new StringBuilder();
				for (String cmd : new String(body, StandardCharsets.UTF_8).split("\r?\n")) {
					if (!cmd.isBlank()) sb.append(command(cmd.trim())).append('\n');
				}
				byte[] text = sb.toString().getBytes(StandardCharsets.UTF_8);
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + text.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(text);
				out.flush();
				return;
			} else if (path.contains("/helix/")) {
				reply = helixAuthorized(method, path.substring(path.indexOf("/helix/") + 7), parseQuery(query), body, headers);
			} else {
				reply = err(404, "No such endpoint: " + path);
			}
			log(method + " " + target + " -> " + reply.status);
			byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
			String head = "HTTP/1.1 " + reply.status + " " + (reply.status < 300 ? "OK" : "Error") + "\r\nConnection: close\r\n";
			if (reply.status != 204) head += "Content-Type: application/json\r\nContent-Length: " + bytes.length + "\r\n";
			out.write((head + "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
			log("connection error: " + e);
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') b.write(c);
		}
		return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
	}

	static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int size;
			while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				b.write(in.readNBytes(size));
				readLine(in);
			}
			readLine(in);
			return b.toByteArray();
		}
		return in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
	}

	static Map<String, List<String>> parseQuery(String query) {
		Map<String, List<String>> q = new LinkedHashMap<>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
			q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
		return q;
	}

	static String q1(Map<String, List<String>> q, String key) {
		List<String> v = q.get(key);
		return v == null || v.isEmpty() ? "" : v.get(0);
	}

	// ---[ HELIX ]---

	static Reply helixAuthorized(String method, String route, Map<String, List<String>> q, byte[] raw, Map<String, String> headers) {
		String auth = headers.getOrDefault("authorization", "");
		if (!auth.equals("Bearer " + token)) return err(401, "Invalid OAuth token");
		String client = headers.getOrDefault("client-id", "");
		if (client.isBlank() || (!clientId.isEmpty() && !clientId.equals(client))) return err(401, "Client ID and OAuth token do not match");
		Map<String, Object> body = new LinkedHashMap<>();
		try {
			String text = new String(raw, StandardCharsets.UTF_8);
			if (!text.isBlank() && parse(text) instanceof Map<?, ?> m) body = cast(m);
		} catch (RuntimeException e) {
			return err(400, "The request body is not valid JSON");
		}
		synchronized (LOCK) {
			return helix(method, route, q, body, client);
		}
	}

	/** Returns an error when the token's user may not moderate the channel of broadcaster_id. */
	static Reply asModerator(User b, Map<String, List<String>> q) {
		if (b == null) return err(400, "The broadcaster_id query parameter is required or not valid.");
		if (q.containsKey("moderator_id") && !q1(q, "moderator_id").equals(me.id))
			return err(403, "The ID in moderator_id must match the user ID in the access token.");
		if (!b.isMod(me)) return err(403, "The user in moderator_id is not one of the broadcaster's moderators.");
		return null;
	}

	static Reply asBroadcaster(User b) {
		if (b != me) return err(403, "The ID in broadcaster_id must match the user ID found in the request's OAuth token.");
		return null;
	}

	static Reply helix(String method, String route, Map<String, List<String>> q, Map<String, Object> body, String client) {
		User b = usersById.get(q1(q, "broadcaster_id"));
		Reply denied;
		switch (method + " " + route) {
			case "GET users": {
				if (!q.containsKey("login") && !q.containsKey("id")) return ok(me.json());
				List<Object> found = new ArrayList<>();
				for (String login : q.getOrDefault("login", List.of())) {
					User u = usersByLogin.get(login.toLowerCase());
					if (u != null) found.add(u.json());
				}
				for (String id : q.getOrDefault("id", List.of())) {
					User u = usersById.get(id);
					if (u != null) found.add(u.json());
				}
				return new Reply(200, obj("data", found));
			}
			case "GET channels": {
				List<Object> found = new ArrayList<>();
				for (String id : q.getOrDefault("broadcaster_id", List.of())) {
					User u = usersById.get(id);
					if (u != null) found.add(obj("broadcaster_id", u.id, "broadcaster_login", u.login, "broadcaster_name", u.name,
							"broadcaster_language", u.language, "game_id", u.gameId, "game_name", u.gameName, "title", u.title,
							"delay", 0, "tags", u.tags, "content_classification_labels", List.of(), "is_branded_content", false));
				}
				return new Reply(200, obj("data", found));
			}
			case "PATCH channels": {
				if ((denied = asBroadcaster(b)) != null) return denied;
				if (body.containsKey("game_id")) {
					String id = str(body.get("game_id"));
					if (!id.isEmpty() && !id.equals("0") && !games.containsKey(id)) return err(400, "The ID in game_id is not valid.");
					b.gameId = id.equals("0") ? "" : id;
					b.gameName = games.getOrDefault(b.gameId, "");
				}
				if (body.containsKey("title")) {
					if (str(body.get("title")).isBlank()) return err(400, "The title field may not contain an empty string.");
					b.title = str(body.get("title"));
				}
				if (body.containsKey("broadcaster_language")) b.language = str(body.get("broadcaster_language"));
				if (body.get("tags") instanceof List<?> tags) {
					if (tags.size() > 10) return err(400, "The tags field may contain a maximum of 10 tags.");
					b.tags = new ArrayList<>(tags);
				}
				log("channel now: title \"" + b.title + "\", category \"" + b.gameName + "\", tags " + b.tags);
				notify("channel.update", obj("broadcaster_user_id", b.id), who(obj("title", b.title, "language", b.language,
						"category_id", b.gameId, "category_name", b.gameName, "content_classification_labels", List.of()),
						"broadcaster_user", b));
				return new Reply(204, null);
			}
			case "GET games": {
				List<Object> found = new ArrayList<>();
				for (Map.Entry<String, String> g : games.entrySet()) {
					if (q.getOrDefault("name", List.of()).stream().anyMatch(n -> n.equalsIgnoreCase(g.getValue()))
							|| q.getOrDefault("id", List.of()).contains(g.getKey()))
						found.add(obj("id", g.getKey(), "name", g.getValue(), "box_art_url", "", "igdb_id", ""));
				}
				return new Reply(200, obj("data", found));
			}
			case "GET streams": {
				List<Object> found = new ArrayList<>();
				for (String id : q.getOrDefault("user_id", List.of())) {
					User u = usersById.get(id);
					if (u != null && u.live) found.add(obj("id", u.streamId, "user_id", u.id, "user_login", u.login, "user_name", u.name,
							"game_id", u.gameId, "game_name", u.gameName, "type", "live", "title", u.title, "tags", u.tags,
							"viewer_count", u.viewers, "started_at", u.startedAt, "language", u.language, "is_mature", false));
				}
				return new Reply(200, obj("data", found, "pagination", obj()));
			}
			case "POST streams/markers": {
				User u = usersById.get(str(body.get("user_id")));
				if (u == null) return err(400, "The user_id field is required.");
				if ((denied = asModerator(u, q)) != null) return denied;
				if (!u.live) return err(404, "The user is not streaming live.");
				String description = str(body.get("description"));
				if (description.length() > 140) return err(400, "The description may contain a maximum of 140 characters.");
				Map<String, Object> marker = obj("id", UUID.randomUUID().toString(), "created_at", now(), "description", description,
						"position_seconds", (Instant.now().toEpochMilli() - Instant.parse(u.startedAt).toEpochMilli()) / 1000);
				u.markers.add(marker);
				log("marker set: " + json(marker));
				return ok(marker);
			}
			case "POST clips": {
				User u = usersById.get(!q1(q, "broadcaster_id").isEmpty() ? q1(q, "broadcaster_id") : str(body.get("broadcaster_id")));
				if (u == null) return err(400, "The broadcaster_id query parameter is required.");
				if (!u.live) return err(404, "The broadcaster is not live, so no clip can be made.");
				String id = "Clip" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
				Map<String, Object> clip = obj("id", id, "edit_url", "http://127.0.0.1:" + port + "/clips/" + id + "/edit", "created_at", now());
				u.clips.add(clip);
				log("clip made: " + id);
				return new Reply(202, obj("data", List.of(clip)));
			}
			case "POST channels/commercial": {
				User u = usersById.get(str(body.get("broadcaster_id")));
				if ((denied = asBroadcaster(u)) != null) return denied;
				if (!u.live) return err(400, "To start a commercial, the broadcaster must be streaming live.");
				long length = num(body.get("length"));
				if (length < 1) return err(400, "The length field is required.");
				length = Math.min(length, 180);
				Map<String, Object> ad = obj("length", length, "started_at", now());
				if (!u.ads.isEmpty() && Instant.parse(str(u.ads.get(u.ads.size() - 1).get("started_at"))).plusSeconds(480).isAfter(Instant.now()))
					return err(429, "A commercial can be run again in a few minutes.");
				u.ads.add(ad);
				log("commercial started: " + length + " s");
				notify("channel.ad_break.begin", obj("broadcaster_user_id", u.id), who(who(obj("duration_seconds", length,
						"timestamp", ad.get("started_at"), "is_automatic", false), "broadcaster_user", u), "requester_user", me));
				return ok(obj("length", length, "message", "", "retry_after", 480));
			}
			case "POST channels/ads/schedule/snooze": {
				if ((denied = asBroadcaster(b)) != null) return denied;
				if (b.snoozes < 1) return err(429, "No snoozes left.");
				b.snoozes--;
				b.nextAdAt = Math.max(b.nextAdAt, Instant.now().getEpochSecond()) + 300;
				log("next ad snoozed, snoozes left: " + b.snoozes);
				return ok(obj("snooze_count", b.snoozes, "snooze_refresh_at", Instant.now().plusSeconds(3600).toString(),
						"next_ad_at", Instant.ofEpochSecond(b.nextAdAt).toString()));
			}
			case "GET chat/settings": {
				if (b == null) return err(400, "The broadcaster_id query parameter is required.");
				Map<String, Object> s = new LinkedHashMap<>(b.chat);
				s.put("broadcaster_id", b.id);
				return ok(s);
			}
			case "PATCH chat/settings": {
				if ((denied = asModerator(b, q)) != null) return denied;
				for (String k : List.of("emote_mode", "subscriber_mode", "unique_chat_mode", "slow_mode", "follower_mode")) {
					if (body.containsKey(k)) b.chat.put(k, Boolean.TRUE.equals(body.get(k)));
				}
				if (body.containsKey("slow_mode")) b.chat.put("slow_mode_wait_time", Boolean.TRUE.equals(body.get("slow_mode"))
						? (Object) num(body.getOrDefault("slow_mode_wait_time", 30L)) : null);
				if (body.containsKey("follower_mode")) b.chat.put("follower_mode_duration", Boolean.TRUE.equals(body.get("follower_mode"))
						? (Object) num(body.getOrDefault("follower_mode_duration", 0L)) : null);
				log("chat settings now: " + json(b.chat));
				notify("channel.chat_settings.update", obj("broadcaster_user_id", b.id), who(obj("emote_mode", b.chat.get("emote_mode"),
						"follower_mode", b.chat.get("follower_mode"), "follower_mode_duration_minutes", b.chat.get("follower_mode_duration"),
						"slow_mode", b.chat.get("slow_mode"), "slow_mode_wait_time_seconds", b.chat.get("slow_mode_wait_time"),
						"subscriber_mode", b.chat.get("subscriber_mode"), "unique_chat_mode", b.chat.get("unique_chat_mode")), "broadcaster_user", b));
				Map<String, Object> s = new LinkedHashMap<>(b.chat);
				s.put("broadcaster_id", b.id);
				return ok(s);
			}
			case "GET chat/chatters": {
				if ((denied = asModerator(b, q)) != null) return denied;
				List<Object> found = new ArrayList<>();
				long first = q.containsKey("first") ? Long.parseLong(q1(q, "first")) : 100;
				for (String id : b.chatters) {
					User u = usersById.get(id);
					if (found.size() < first) found.add(who(obj(), "user", u));
				}
				return new Reply(200, obj("data", found, "pagination", obj(), "total", b.chatters.size()));
			}
			case "POST chat/announcements": {
				if ((denied = asModerator(b, q)) != null) return denied;
				if (str(body.get("message")).isBlank()) return err(400, "The message field is required.");
				b.announcements.add(obj("message", body.get("message"), "color", body.getOrDefault("color", "primary"), "at", now()));
				log("announcement (" + body.getOrDefault("color", "primary") + "): " + body.get("message"));
				return new Reply(204, null);
			}
			case "DELETE moderation/chat": {
				if ((denied = asModerator(b, q)) != null) return denied;
				String id = q1(q, "message_id");
				int removed = 0;
				for (Map<String, Object> m : b.chatLog) {
					if ((id.isEmpty() || id.equals(m.get("id"))) && !Boolean.TRUE.equals(m.get("deleted"))) {
						m.put("deleted", true);
						removed++;
					}
				}
				if (!id.isEmpty() && removed == 0) return err(404, "The ID in message_id was not found.");
				log("chat messages deleted: " + removed);
				return new Reply(204, null);
			}
			case "POST chat/messages": {
				User to = usersById.get(str(body.get("broadcaster_id")));
				if (to == null) return err(400, "The broadcaster_id field is required.");
				if (!str(body.get("sender_id")).equals(me.id)) return err(403, "The sender must be the user in the access token.");
				String text = str(body.get("message"));
				if (text.isBlank()) return err(400, "The message field is required.");
				if (to.bans.containsKey(me.id))
					return ok(obj("message_id", "", "is_sent", false, "drop_reason", obj("code", "msg_banned", "message", "You are banned.")));
				Map<String, Object> m = chatMessage(to, me, text, "api", null);
				return ok(obj("message_id", m.get("id"), "is_sent", true, "drop_reason", null));
			}
			case "PUT chat/pins":
			case "PATCH chat/pins":
			case "DELETE chat/pins": {
				if ((denied = asModerator(b, q)) != null) return denied;
				String id = q1(q, "message_id");
				boolean known = b.chatLog.stream().anyMatch(m -> id.equals(m.get("id")) && !Boolean.TRUE.equals(m.get("deleted")));
				if (!known) return err(404, "The message in message_id was not found.");
				if (!method.equals("PUT") && (b.pinned == null || !id.equals(b.pinned.get("message_id"))))
					return err(404, "The message in message_id is not pinned.");
				if (method.equals("DELETE")) b.pinned = null;
				else b.pinned = obj("message_id", id, "duration_seconds", q.containsKey("duration_seconds") ? Long.parseLong(q1(q, "duration_seconds")) : null,
						"pinned_at", method.equals("PUT") ? now() : b.pinned.get("pinned_at"));
				log("pinned message now: " + json(b.pinned));
				return new Reply(204, null);
			}
			case "POST whispers": {
				if (!q1(q, "from_user_id").equals(me.id)) return err(403, "The ID in from_user_id must match the user ID in the access token.");
				User to = usersById.get(q1(q, "to_user_id"));
				if (to == null) return err(404, "The ID in to_user_id was not found.");
				if (str(body.get("message")).isBlank()) return err(400, "The message field is required.");
				me.whispers.add(obj("to", to.login, "text", body.get("message"), "at", now()));
				log("whisper to " + to.login + ": " + body.get("message"));
				return new Reply(204, null);
			}
			case "POST channels/vips":
			case "DELETE channels/vips": {
				if ((denied = asBroadcaster(b)) != null) return denied;
				User u = usersById.get(q1(q, "user_id"));
				if (u == null) return err(400, "The ID in user_id was not found.");
				if (method.equals("POST")) {
					if (b.mods.contains(u.id)) return err(422, "The user is a moderator; remove that role first.");
					if (!b.vips.add(u.id)) return err(422, "The user is already a VIP.");
				} else if (!b.vips.remove(u.id)) return err(422, "The user is not a VIP.");
				log("VIPs now: " + logins(b.vips));
				return new Reply(204, null);
			}
			case "POST moderation/moderators":
			case "DELETE moderation/moderators": {
				if ((denied = asBroadcaster(b)) != null) return denied;
				User u = usersById.get(q1(q, "user_id"));
				if (u == null) return err(400, "The ID in user_id was not found.");
				if (method.equals("POST")) {
					if (b.bans.containsKey(u.id)) return err(400, "The user is banned from the channel.");
					if (!b.mods.add(u.id)) return err(400, "The user is already a moderator.");
					b.vips.remove(u.id);
				} else if (!b.mods.remove(u.id)) return err(400, "The user is not a moderator.");
				log("moderators now: " + logins(b.mods));
				return new Reply(204, null);
			}
			case "POST moderation/bans": {
				if ((denied = asModerator(b, q)) != null) return denied;
				Map<String, Object> data = body.get("data") instanceof Map<?, ?> d ? cast(d) : Map.of();
				User u = usersById.get(str(data.get("user_id")));
				if (u == null) return err(400, "The user_id field is required.");
				if (u == b) return err(400, "The user specified in the user_id field may not be banned.");
				Map<String, Object> old = b.bans.get(u.id);
				if (old != null && old.get("end_time") == null) return err(400, "The user specified in the user_id field is already banned.");
				Long duration = data.containsKey("duration") ? num(data.get("duration")) : null;
				Map<String, Object> ban = obj("broadcaster_id", b.id, "moderator_id", me.id, "user_id", u.id, "created_at", now(),
						"end_time", duration == null ? null : Instant.now().plusSeconds(duration).toString(), "reason", str(data.get("reason")));
				b.bans.put(u.id, ban);
				log((duration == null ? "banned " : "timed out (" + duration + " s) ") + u.login);
				notify("channel.ban", obj("broadcaster_user_id", b.id), who(who(who(obj("reason", ban.get("reason"), "banned_at",
						ban.get("created_at"), "ends_at", ban.get("end_time"), "is_permanent", duration == null), "user", u), "broadcaster_user", b),
						"moderator_user", me));
				return ok(ban);
			}
			case "DELETE moderation/bans": {
				if ((denied = asModerator(b, q)) != null) return denied;
				User u = usersById.get(q1(q, "user_id"));
				if (u == null || b.bans.remove(u.id) == null) return err(400, "The user specified in the user_id field is not banned.");
				log("unbanned " + u.login);
				notify("channel.unban", obj("broadcaster_user_id", b.id), who(who(who(obj(), "user", u), "broadcaster_user", b), "moderator_user", me));
				return new Reply(204, null);
			}
			case "POST raids": {
				User from = usersById.get(q1(q, "from_broadcaster_id")), to = usersById.get(q1(q, "to_broadcaster_id"));
				if ((denied = asBroadcaster(from)) != null) return denied;
				if (to == null) return err(400, "The ID in to_broadcaster_id was not found.");
				if (to == from) return err(400, "The broadcaster may not raid themselves.");
				if (from.raid != null) return err(409, "The broadcaster is already raiding another channel.");
				from.raid = obj("to", to.login, "created_at", now(), "is_mature", false);
				log("raid pending to " + to.login);
				return ok(obj("created_at", from.raid.get("created_at"), "is_mature", false));
			}
			case "DELETE raids": {
				if ((denied = asBroadcaster(b)) != null) return denied;
				if (b.raid == null) return err(404, "The broadcaster doesn't have a pending raid to cancel.");
				log("raid to " + b.raid.get("to") + " cancelled");
				b.raid = null;
				return new Reply(204, null);
			}
			case "POST chat/shoutouts": {
				User from = usersById.get(q1(q, "from_broadcaster_id")), to = usersById.get(q1(q, "to_broadcaster_id"));
				if ((denied = asModerator(from, q)) != null) return denied;
				if (to == null) return err(400, "The ID in to_broadcaster_id was not found.");
				if (to == from) return err(400, "The broadcaster may not give themselves a Shoutout.");
				if (!from.live) return err(400, "The broadcaster is not streaming live.");
				from.shoutouts.add(obj("to", to.login, "at", now()));
				log("shoutout to " + to.login);
				notify("channel.shoutout.create", obj("broadcaster_user_id", from.id), who(who(who(obj("viewer_count", from.viewers,
						"started_at", now(), "cooldown_ends_at", Instant.now().plusSeconds(120).toString(), "target_cooldown_ends_at",
						Instant.now().plusSeconds(3600).toString()), "broadcaster_user", from), "to_broadcaster_user", to), "moderator_user", me));
				return new Reply(204, null);
			}
			case "GET moderation/shield_mode":
			case "PUT moderation/shield_mode": {
				if ((denied = asModerator(b, q)) != null) return denied;
				if (method.equals("PUT")) {
					if (!(body.get("is_active") instanceof Boolean active)) return err(400, "The is_active field is required.");
					if (active != b.shield) {
						b.shield = active;
						b.shieldBy = me.id;
						if (active) b.shieldAt = now();
						log("shield mode " + (active ? "on" : "off"));
						notify(active ? "channel.shield_mode.begin" : "channel.shield_mode.end", obj("broadcaster_user_id", b.id),
								who(who(obj(active ? "started_at" : "ended_at", now()), "broadcaster_user", b), "moderator_user", me));
					}
				}
				User by = usersById.getOrDefault(b.shieldBy, null);
				return ok(obj("is_active", b.shield, "moderator_id", by == null ? "" : by.id, "moderator_login", by == null ? "" : by.login,
						"moderator_name", by == null ? "" : by.name, "last_activated_at", b.shieldAt));
			}
			case "GET channels/followers": {
				if (b == null) return err(400, "The broadcaster_id query parameter is required.");
				return new Reply(200, obj("total", b.followers.size(), "data", b.followers, "pagination", obj()));
			}
			case "GET subscriptions": {
				if ((denied = asBroadcaster(b)) != null) return denied;
				long points = b.subs.values().stream().mapToLong(s -> switch (str(s.get("tier"))) {
					case "2000" -> 2;
					case "3000" -> 6;
					default -> 1;
				}).sum();
				return new Reply(200, obj("data", new ArrayList<>(b.subs.values()), "total", b.subs.size(), "points", points, "pagination", obj()));
			}
			case "GET channel_points/custom_rewards": {
				if ((denied = asBroadcaster(b)) != null) return denied;
				boolean onlyOurs = q1(q, "only_manageable_rewards").equals("true");
				List<Object> found = new ArrayList<>();
				for (Map<String, Object> r : b.rewards.values()) {
					if ((!onlyOurs || client.equals(r.get("client"))) && (!q.containsKey("id") || q.get("id").contains(r.get("id"))))
						found.add(rewardJson(r));
				}
				return new Reply(200, obj("data", found));
			}
			case "POST channel_points/custom_rewards": {
				if ((denied = asBroadcaster(b)) != null) return denied;
				String title = str(body.get("title"));
				if (title.isBlank() || num(body.get("cost")) < 1) return err(400, "The title and cost fields are required.");
				if (b.rewards.values().stream().anyMatch(r -> title.equalsIgnoreCase(str(r.get("title")))))
					return err(400, "CREATE_CUSTOM_REWARD_DUPLICATE_REWARD");
				Map<String, Object> r = newReward(b, title, num(body.get("cost")), client);
				applyReward(r, body);
				log("reward added: " + title);
				notify("channel.channel_points_custom_reward.add", obj("broadcaster_user_id", b.id), who(rewardJson(r), "broadcaster_user", b));
				return ok(rewardJson(r));
			}
			case "PATCH channel_points/custom_rewards":
			case "DELETE channel_points/custom_rewards": {
				if ((denied = asBroadcaster(b)) != null) return denied;
				Map<String, Object> r = b.rewards.get(q1(q, "id"));
				if (r == null) return err(404, "The custom reward specified in the id query parameter was not found.");
				if (!client.equals(r.get("client"))) return err(403, "The ID in the Client-Id header must match the client ID used to create the custom reward.");
				if (method.equals("DELETE")) {
					b.rewards.remove(r.get("id"));
					log("reward removed: " + r.get("title"));
					notify("channel.channel_points_custom_reward.remove", obj("broadcaster_user_id", b.id), who(rewardJson(r), "broadcaster_user", b));
					return new Reply(204, null);
				}
				applyReward(r, body);
				log("reward updated: " + json(rewardJson(r)));
				notify("channel.channel_points_custom_reward.update", obj("broadcaster_user_id", b.id), who(rewardJson(r), "broadcaster_user", b));
				return ok(rewardJson(r));
			}
			case "GET channel_points/custom_rewards/redemptions":
			case "PATCH channel_points/custom_rewards/redemptions": {
				if ((denied = asBroadcaster(b)) != null) return denied;
				Map<String, Object> r = b.rewards.get(q1(q, "reward_id"));
				if (r == null) return err(404, "The custom reward specified in the reward_id query parameter was not found.");
				if (!client.equals(r.get("client"))) return err(403, "The ID in the Client-Id header must match the client ID used to create the custom reward.");
				if (method.equals("PATCH")) {
					String status = str(body.get("status"));
					if (!status.equals("FULFILLED") && !status.equals("CANCELED")) return err(400, "The status field must be FULFILLED or CANCELED.");
					List<Object> changed = new ArrayList<>();
					for (Map<String, Object> x : b.redemptions) {
						if (q.getOrDefault("id", List.of()).contains(x.get("id")) && r.get("id").equals(((Map<?, ?>) x.get("reward")).get("id"))
								&& "UNFULFILLED".equals(x.get("status"))) {
							x.put("status", status);
							changed.add(x);
						}
					}
					if (changed.isEmpty()) return err(404, "No unfulfilled redemption with that id was found for this reward.");
					log("redemptions now " + status + ": " + q.get("id"));
					return new Reply(200, obj("data", changed));
				}
				String status = q.containsKey("status") ? q1(q, "status") : null;
				List<Map<String, Object>> found = new ArrayList<>();
				for (Map<String, Object> x : b.redemptions) {
					if (r.get("id").equals(((Map<?, ?>) x.get("reward")).get("id")) && (status == null || status.equals(x.get("status")))
							&& (!q.containsKey("id") || q.get("id").contains(x.get("id"))))
						found.add(x);
				}
				found.sort(Comparator.comparing(x -> str(x.get("redeemed_at"))));
				if (!q1(q, "sort").equals("OLDEST")) java.util.Collections.reverse(found);
				long first = q.containsKey("first") ? Long.parseLong(q1(q, "first")) : 20;
				return new Reply(200, obj("data", new ArrayList<>(found.subList(0, (int) Math.min(first, found.size()))), "pagination", obj()));
			}
			case "POST eventsub/subscriptions": {
				Map<String, Object> transport = body.get("transport") instanceof Map<?, ?> t ? cast(t) : Map.of();
				if (!"websocket".equals(transport.get("method"))) return err(400, "Only the websocket transport is served here.");
				Session session = sessions.stream().filter(s -> s.id.equals(transport.get("session_id"))).findFirst().orElse(null);
				if (session == null) return err(400, "websocket transport session does not exist or has already disconnected");
				if (str(body.get("type")).isEmpty() || str(body.get("version")).isEmpty() || !(body.get("condition") instanceof Map))
					return err(400, "The type, version and condition fields are required.");
				for (Map<String, Object> s : session.subs) {
					if (s.get("type").equals(body.get("type")) && s.get("version").equals(body.get("version")) && s.get("condition").equals(body.get("condition")))
						return err(409, "subscription already exists");
				}
				Map<String, Object> sub = obj("id", UUID.randomUUID().toString(), "status", "enabled", "type", body.get("type"),
						"version", body.get("version"), "condition", body.get("condition"), "created_at", now(), "cost", 0,
						"transport", obj("method", "websocket", "session_id", session.id, "connected_at", session.connectedAt));
				session.subs.add(sub);
				return new Reply(202, obj("data", List.of(sub), "total", session.subs.size(), "total_cost", 0, "max_total_cost", 10));
			}
			default:
				return err(404, "No such endpoint: " + method + " /helix/" + route);
		}
	}

	static List<String> logins(Set<String> ids) {
		List<String> names = new ArrayList<>();
		for (String id : ids) names.add(usersById.get(id).login);
		return names;
	}

	static Map<String, Object> newReward(User b, String title, long cost, String client) {
		Map<String, Object> r = obj("id", UUID.randomUUID().toString(), "title", title, "prompt", "", "cost", cost,
				"background_color", "#9147FF", "is_enabled", true, "is_paused", false, "is_in_stock", true,
				"is_user_input_required", false, "should_redemptions_skip_request_queue", false, "is_max_per_stream_enabled", false,
				"max_per_stream", 0L, "is_max_per_user_per_stream_enabled", false, "max_per_user_per_stream", 0L,
				"is_global_cooldown_enabled", false, "global_cooldown_seconds", 0L, "cooldown_expires_at", null,
				"redemptions_redeemed_current_stream", null, "client", client);
		b.rewards.put(str(r.get("id")), r);
		return r;
	}

	static void applyReward(Map<String, Object> r, Map<String, Object> body) {
		for (Map.Entry<String, Object> e : body.entrySet()) {
			if (r.containsKey(e.getKey()) && !e.getKey().equals("id") && !e.getKey().equals("client")) r.put(e.getKey(), e.getValue());
		}
	}

	/** A reward as Helix shows it: the settings grouped, the creating client left out. */
	static Map<String, Object> rewardJson(Map<String, Object> r) {
		return obj("id", r.get("id"), "title", r.get("title"), "prompt", r.get("prompt"), "cost", r.get("cost"),
				"background_color", r.get("background_color"), "is_enabled", r.get("is_enabled"), "is_paused", r.get("is_paused"),
				"is_in_stock", r.get("is_in_stock"), "is_user_input_required", r.get("is_user_input_required"),
				"should_redemptions_skip_request_queue", r.get("should_redemptions_skip_request_queue"),
				"max_per_stream_setting", obj("is_enabled", r.get("is_max_per_stream_enabled"), "max_per_stream", r.get("max_per_stream")),
				"max_per_user_per_stream_setting", obj("is_enabled", r.get("is_max_per_user_per_stream_enabled"),
						"max_per_user_per_stream", r.get("max_per_user_per_stream")),
				"global_cooldown_setting", obj("is_enabled", r.get("is_global_cooldown_enabled"), "global_cooldown_seconds", r.get("global_cooldown_seconds")),
				"cooldown_expires_at", r.get("cooldown_expires_at"), "redemptions_redeemed_current_stream", r.get("redemptions_redeemed_current_stream"));
	}

	// ---[ EVENTSUB ]---

	static final class Session {
		final String id = UUID.randomUUID().toString().replace("-", "");
		final String connectedAt = now();
		final List<Map<String, Object>> subs = new CopyOnWriteArrayList<>();
		final Ws ws;
		volatile long lastSent = System.currentTimeMillis();

		Session(Ws ws) {
			this.ws = ws;
		}

		void send(String type, Map<String, Object> metadataExtra, Map<String, Object> payload) {
			Map<String, Object> metadata = obj("message_id", UUID.randomUUID().toString(), "message_type", type, "message_timestamp", now());
			metadata.putAll(metadataExtra);
			lastSent = System.currentTimeMillis();
			ws.send(json(obj("metadata", metadata, "payload", payload)));
		}
	}

	static void eventSub(Ws ws) throws IOException {
		Session session = new Session(ws);
		sessions.add(session);
		log("EventSub session " + session.id + " opened");
		session.send("session_welcome", obj(), obj("session", obj("id", session.id, "status", "connected",
				"connected_at", session.connectedAt, "keepalive_timeout_seconds", 10, "reconnect_url", null, "recovery_url", null)));
		try {
			while (ws.read() != null) {
				// Clients send nothing on this socket; frames are read only to see the close.
			}
		} finally {
			sessions.remove(session);
			log("EventSub session " + session.id + " closed, " + session.subs.size() + " subscriptions dropped");
		}
	}

	static void keepalives() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			for (Session s : sessions) {
				if (System.currentTimeMillis() - s.lastSent >= 10000) s.send("session_keepalive", obj(), obj());
			}
		}
	}

	/**
	 * Sends a notification to every session holding a subscription of that type whose condition
	 * has each key of match with the same value (an incoming raid matches to_broadcaster_user_id,
	 * not a subscription on from_broadcaster_user_id).
	 */
	static void notify(String type, Map<String, Object> match, Map<String, Object> event) {
		int sent = 0;
		for (Session s : sessions) {
			for (Map<String, Object> sub : s.subs) {
				if (!type.equals(sub.get("type"))) continue;
				Map<?, ?> condition = (Map<?, ?>) sub.get("condition");
				if (match.entrySet().stream().allMatch(e -> e.getValue().equals(condition.get(e.getKey())))) {
					s.send("notification", obj("subscription_type", type, "subscription_version", sub.get("version")),
							obj("subscription", sub, "event", event));
					sent++;
				}
			}
		}
		log("EventSub " + type + " -> " + sent + " subscription(s)");
	}

	// ---[ CHAT ]---

	static final class Irc {
		final Ws ws;
		String pass = "", nick = "";
		User user;
		boolean tags;
		final Set<String> channels = new LinkedHashSet<>();

		Irc(Ws ws) {
			this.ws = ws;
		}

		void send(String line) {
			ws.send(line);
		}
	}

	static void chat(Ws ws) throws IOException {
		Irc irc = new Irc(ws);
		ircClients.add(irc);
		log("chat connection opened");
		try {
			String frame;
			while ((frame = ws.read()) != null) {
				for (String line : frame.split("\r?\n")) {
					if (!line.isBlank()) synchronized (LOCK) {
						ircLine(irc, line.trim());
					}
				}
			}
		} finally {
			ircClients.remove(irc);
			synchronized (LOCK) {
				for (String c : irc.channels) {
					User owner = usersByLogin.get(c);
					if (owner != null && irc.user != null && !owner.elsewhere.contains(irc.user.id)
							&& ircClients.stream().noneMatch(o -> o.user == irc.user && o.channels.contains(c)))
						owner.chatters.remove(irc.user.id);
				}
			}
			log("chat connection of " + irc.nick + " closed");
		}
	}

	static void ircLine(Irc irc, String line) {
		String cmd = line.split(" ")[0].toUpperCase();
		String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
		if (!cmd.equals("PASS")) log("chat < " + line);
		switch (cmd) {
			case "PASS" -> irc.pass = arg.startsWith("oauth:") ? arg.substring(6) : arg;
			case "NICK" -> {
				irc.nick = arg.trim().toLowerCase();
				if (irc.pass.equals(token) && irc.nick.equals(me.login)) {
					irc.user = me;
					for (String reply : new String[] {"001 " + irc.nick + " :Welcome, GLHF!", "002 " + irc.nick + " :Your host is tmi.twitch.tv",
							"003 " + irc.nick + " :This server is rather new", "004 " + irc.nick + " :-", "375 " + irc.nick + " :-",
							"372 " + irc.nick + " :You are in the chat stand-in.", "376 " + irc.nick + " :>"})
						irc.send(":tmi.twitch.tv " + reply);
				} else {
					irc.send(":tmi.twitch.tv NOTICE * :Login authentication failed");
					irc.ws.close(1000);
				}
			}
			case "CAP" -> {
				String caps = arg.contains(":") ? arg.substring(arg.indexOf(':') + 1) : "";
				if (caps.contains("twitch.tv/tags")) irc.tags = true;
				irc.send(":tmi.twitch.tv CAP * ACK :" + caps);
			}
			case "PING" -> irc.send(":tmi.twitch.tv PONG tmi.twitch.tv " + (arg.startsWith(":") ? arg : ":" + arg));
			case "PONG" -> { }
			case "JOIN" -> {
				if (irc.user == null) return;
				for (String c : arg.split(",")) {
					String channel = c.trim().replaceFirst("^#", "").toLowerCase();
					User owner = usersByLogin.get(channel);
					if (owner == null) continue;
					irc.channels.add(channel);
					owner.chatters.add(irc.user.id);
					String prefix = ":" + irc.nick + "!" + irc.nick + "@" + irc.nick + ".tmi.twitch.tv";
					irc.send(prefix + " JOIN #" + channel);
					irc.send(":" + irc.nick + ".tmi.twitch.tv 353 " + irc.nick + " = #" + channel + " :" + irc.nick);
					irc.send(":" + irc.nick + ".tmi.twitch.tv 366 " + irc.nick + " #" + channel + " :End of /NAMES list");
				}
			}
			case "PRIVMSG" -> {
				if (irc.user == null || !arg.contains(" :")) return;
				String channel = arg.substring(0, arg.indexOf(' ')).replaceFirst("^#", "").toLowerCase();
				User owner = usersByLogin.get(channel);
				if (owner == null || !irc.channels.contains(channel)) {
					irc.send(":tmi.twitch.tv NOTICE #" + channel + " :You must join the channel to send messages.");
					return;
				}
				if (owner.bans.containsKey(irc.user.id)) {
					irc.send("@msg-id=msg_banned :tmi.twitch.tv NOTICE #" + channel + " :You are banned from talking in " + channel + ".");
					return;
				}
				chatMessage(owner, irc.user, arg.substring(arg.indexOf(" :") + 2), "chat", irc);
			}
			default -> irc.send(":tmi.twitch.tv 421 " + irc.nick + " " + cmd + " :Unknown command");
		}
	}

	/**
	 * Records a message in a channel's chat and delivers it to the chat connections joined there,
	 * except the connection it came from (from is null for messages sent through Helix or typed
	 * in as a viewer's).
	 */
	static Map<String, Object> chatMessage(User channel, User sender, String text, String via, Irc from) {
		boolean first = channel.chatLog.stream().noneMatch(m -> sender.id.equals(m.get("user_id")));
		Map<String, Object> m = obj("id", UUID.randomUUID().toString(), "channel", channel.login, "user_id", sender.id,
				"user_login", sender.login, "text", text, "sent_at", now(), "via", via, "deleted", false);
		channel.chatLog.add(m);
		channel.chatters.add(sender.id);
		log("chat #" + channel.login + " <" + sender.login + "> " + text + " (" + via + ")");
		List<String> badges = new ArrayList<>();
		if (sender == channel) badges.add("broadcaster/1");
		if (channel.mods.contains(sender.id)) badges.add("moderator/1");
		if (channel.vips.contains(sender.id)) badges.add("vip/1");
		Map<String, Object> sub = channel.subs.get(sender.id);
		if (sub != null) badges.add("subscriber/" + (str(sub.get("tier")).equals("1000") ? "0" : sub.get("tier")));
		boolean mod = channel.mods.contains(sender.id);
		String colors = "#FF0000#0000FF#008000#B22222#FF7F50#9ACD32#FF4500#2E8B57#DAA520#D2691E#5F9EA0#1E90FF#FF69B4#8A2BE2#00FF7F";
		int c = Math.floorMod(sender.id.hashCode(), 15);
		String tags = "@badge-info=" + (sub != null ? "subscriber/" + sub.get("months") : "") + ";badges=" + String.join(",", badges)
				+ ";color=" + colors.substring(c * 7, c * 7 + 7) + ";display-name=" + sender.name + ";emotes=;first-msg=" + (first ? 1 : 0)
				+ ";flags=;id=" + m.get("id") + ";mod=" + (mod ? 1 : 0) + ";returning-chatter=0;room-id=" + channel.id
				+ ";subscriber=" + (sub != null ? 1 : 0) + ";tmi-sent-ts=" + Instant.parse(str(m.get("sent_at"))).toEpochMilli()
				+ ";turbo=0;user-id=" + sender.id + ";user-type=" + (mod ? "mod" : "") + (channel.vips.contains(sender.id) ? ";vip=1" : "");
		String line = ":" + sender.login + "!" + sender.login + "@" + sender.login + ".tmi.twitch.tv PRIVMSG #" + channel.login + " :" + text;
		int delivered = 0;
		for (Irc irc : ircClients) {
			if (irc != from && irc.channels.contains(channel.login)) {
				irc.send(irc.tags ? tags + " " + line : line);
				delivered++;
			}
		}
		log("delivered to " + delivered + " chat connection(s)");
		return m;
	}

	// ---[ COMMANDS ]---

	static String command(String line) {
		String[] w = line.split("\\s+");
		String rest2 = w.length > 2 ? line.split("\\s+", 3)[2] : "";
		synchronized (LOCK) {
			try {
				switch (w[0].toLowerCase()) {
					case "say": {
						User u = user(w[1], null);
						if (me.bans.containsKey(u.id)) return "refused: " + u.login + " is banned in #" + me.login;
						if (Boolean.TRUE.equals(me.chat.get("subscriber_mode")) && !me.subs.containsKey(u.id) && !me.isMod(u))
							return "refused: #" + me.login + " is in subscribers-only mode";
						if (Boolean.TRUE.equals(me.chat.get("follower_mode")) && !me.isMod(u)
								&& me.followers.stream().noneMatch(f -> u.id.equals(f.get("user_id"))))
							return "refused: #" + me.login + " is in followers-only mode";
						Map<String, Object> m = chatMessage(me, u, rest2, "viewer", null);
						return "said: " + m.get("id");
					}
					case "follow": {
						User u = user(w[1], null);
						if (me.followers.stream().anyMatch(f -> u.id.equals(f.get("user_id")))) return u.login + " already follows";
						Map<String, Object> f = who(obj("followed_at", now()), "user", u);
						me.followers.add(0, f);
						notify("channel.follow", obj("broadcaster_user_id", me.id), who(new LinkedHashMap<>(f), "broadcaster_user", me));
						return "followers: " + me.followers.size();
					}
					case "sub": {
						User u = user(w[1], null);
						String tier = w.length > 2 ? w[2] : "1000";
						me.subs.put(u.id, who(who(obj("tier", tier, "plan_name", "Channel Subscription", "is_gift", false,
								"gifter_id", "", "gifter_login", "", "gifter_name", "", "months", 1), "user", u), "broadcaster", me));
						notify("channel.subscribe", obj("broadcaster_user_id", me.id), who(who(obj("tier", tier, "is_gift", false), "user", u), "broadcaster_user", me));
						return "subscribers: " + me.subs.size();
					}
					case "cheer": {
						User u = user(w[1], null);
						long bits = Long.parseLong(w[2]);
						String text = line.split("\\s+", 4).length > 3 ? line.split("\\s+", 4)[3] : "";
						notify("channel.cheer", obj("broadcaster_user_id", me.id), who(who(obj("is_anonymous", false, "message", text, "bits", bits),
								"user", u), "broadcaster_user", me));
						return "cheered " + bits;
					}
					case "reward": {
						Map<String, Object> r = newReward(me, rest2, Long.parseLong(w[1]), "dashboard");
						notify("channel.channel_points_custom_reward.add", obj("broadcaster_user_id", me.id), who(rewardJson(r), "broadcaster_user", me));
						return "reward " + r.get("id");
					}
					case "redeem": {
						User u = user(w[1], null);
						Map<String, Object> r = me.rewards.values().stream().filter(x -> x.get("id").equals(w[2])
								|| rest2.toLowerCase().startsWith(str(x.get("title")).toLowerCase())).findFirst().orElse(null);
						if (r == null) return "no reward " + w[2];
						if (!Boolean.TRUE.equals(r.get("is_enabled")) || Boolean.TRUE.equals(r.get("is_paused"))) return "refused: reward is disabled or paused";
						String input = r.get("id").equals(w[2]) ? rest2.substring(w[2].length()).trim() : rest2.substring(str(r.get("title")).length()).trim();
						Map<String, Object> x = who(who(obj("id", UUID.randomUUID().toString(), "user_input", input,
								"status", Boolean.TRUE.equals(r.get("should_redemptions_skip_request_queue")) ? "FULFILLED" : "UNFULFILLED",
								"reward", obj("id", r.get("id"), "title", r.get("title"), "prompt", r.get("prompt"), "cost", r.get("cost")),
								"redeemed_at", now()), "user", u), "broadcaster_user", me);
						me.redemptions.add(x);
						notify("channel.channel_points_custom_reward_redemption.add", obj("broadcaster_user_id", me.id), x);
						return "redemption " + x.get("id");
					}
					case "raid": {
						User u = user(w[1], null);
						long viewers = w.length > 2 ? Long.parseLong(w[2]) : 0;
						notify("channel.raid", obj("to_broadcaster_user_id", me.id), who(who(obj("viewers", viewers), "from_broadcaster_user", u),
								"to_broadcaster_user", me));
						return "raided by " + u.login;
					}
					case "whisper": {
						User u = user(w[1], null);
						notify("user.whisper.message", obj("user_id", me.id), who(who(obj("whisper_id", UUID.randomUUID().toString(),
								"whisper", obj("text", rest2)), "from_user", u), "to_user", me));
						return "whispered";
					}
					case "online":
					case "offline": {
						boolean live = w[0].equalsIgnoreCase("online");
						if (me.live == live) return "already " + w[0];
						me.live = live;
						if (live) {
							me.streamId = "" + System.currentTimeMillis();
							me.startedAt = now();
							me.nextAdAt = Instant.now().getEpochSecond() + 3600;
							notify("stream.online", obj("broadcaster_user_id", me.id), who(obj("id", me.streamId, "type", "live",
									"started_at", me.startedAt), "broadcaster_user", me));
						} else {
							me.viewers = 0;
							me.raid = null;
							notify("stream.offline", obj("broadcaster_user_id", me.id), who(obj(), "broadcaster_user", me));
						}
						return "stream " + w[0];
					}
					case "viewers":
						if (!me.live) return "refused: not live";
						me.viewers = Long.parseLong(w[1]);
						return "viewers: " + me.viewers;
					case "game": {
						String name = line.split("\\s+", 2)[1];
						for (Map.Entry<String, String> g : games.entrySet()) {
							if (g.getValue().equalsIgnoreCase(name)) return "game " + g.getKey();
						}
						String id = "" + nextGameId++;
						games.put(id, name);
						return "game " + id;
					}
					case "user":
						return "user " + user(w[1], null).id;
					case "join": {
						User channel = user(w[1], null), u = user(w[2], null);
						channel.chatters.add(u.id);
						channel.elsewhere.add(u.id);
						return u.login + " is in the chat of #" + channel.login;
					}
					case "mod": {
						User channel = user(w[1], null), u = user(w[2], null);
						channel.mods.add(u.id);
						return u.login + " moderates #" + channel.login;
					}
					case "state":
						return json(state());
					default:
						return "commands: say follow sub cheer reward redeem raid whisper online offline viewers game user mod join state";
				}
			} catch (RuntimeException e) {
				return "error: " + e;
			}
		}
	}

	static Map<String, Object> state() {
		List<Object> users = new ArrayList<>();
		for (User u : usersById.values()) users.add(u.login + "=" + u.id);
		List<Object> subs = new ArrayList<>();
		for (Session s : sessions) {
			List<Object> types = new ArrayList<>();
			for (Map<String, Object> sub : s.subs) types.add(sub.get("type"));
			subs.add(obj("session", s.id, "subscriptions", types));
		}
		List<Object> chats = new ArrayList<>();
		for (Irc irc : ircClients) chats.add(obj("nick", irc.nick, "tags", irc.tags, "channels", new ArrayList<>(irc.channels)));
		List<Object> rewards = new ArrayList<>();
		for (Map<String, Object> r : me.rewards.values()) rewards.add(rewardJson(r));
		return obj("broadcaster", me.login, "users", users, "games", games, "title", me.title, "game", me.gameName, "tags", me.tags,
				"live", me.live, "viewers", me.viewers, "chat_settings", me.chat, "shield_mode", me.shield, "followers", me.followers,
				"subscribers", new ArrayList<>(me.subs.values()), "vips", logins(me.vips), "moderators", logins(me.mods), "bans", me.bans.values(),
				"chatters", logins(me.chatters), "chat", me.chatLog, "pinned", me.pinned, "announcements", me.announcements,
				"whispers_sent", me.whispers, "markers", me.markers, "clips", me.clips, "commercials", me.ads, "snoozes", me.snoozes,
				"raid", me.raid, "shoutouts", me.shoutouts, "rewards", rewards, "redemptions", me.redemptions,
				"eventsub", subs, "chat_connections", chats);
	}

	// ---[ WEBSOCKET FRAMES ]---

	static final class Ws {
		final InputStream in;
		final OutputStream out;
		volatile boolean closed;

		Ws(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		/** Returns the next text message, or null once the peer closed. */
		String read() throws IOException {
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			while (true) {
				int b0 = in.read(), b1 = in.read();
				if (b0 < 0 || b1 < 0) return null;
				long len = b1 & 0x7F;
				if (len == 126) len = (in.read() << 8) | in.read();
				else if (len == 127) {
					len = 0;
					for (int i = 0; i < 8; i++) len = (len << 8) | in.read();
				}
				byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
				byte[] data = in.readNBytes((int) len);
				if (mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
				int opcode = b0 & 0x0F;
				if (opcode == 8) {
					close(1000);
					return null;
				}
				if (opcode == 9) {
					frame(0xA, data);
					continue;
				}
				if (opcode == 0xA) continue;
				message.write(data);
				if ((b0 & 0x80) != 0) return message.toString(StandardCharsets.UTF_8);
			}
		}

		void send(String text) {
			frame(1, text.getBytes(StandardCharsets.UTF_8));
		}

		void close(int code) {
			frame(8, new byte[] {(byte) (code >> 8), (byte) code});
			closed = true;
		}

		synchronized void frame(int opcode, byte[] data) {
			if (closed) return;
			try {
				ByteArrayOutputStream f = new ByteArrayOutputStream();
				f.write(0x80 | opcode);
				if (data.length < 126) f.write(data.length);
				else if (data.length < 65536) {
					f.write(126);
					f.write(data.length >> 8);
					f.write(data.length);
				} else {
					f.write(127);
					for (int i = 7; i >= 0; i--) f.write((int) ((long) data.length >> (8 * i)));
				}
				f.write(data);
				out.write(f.toByteArray());
				out.flush();
			} catch (IOException e) {
				closed = true;
			}
		}
	}

	// ---[ JSON ]---

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> cast(Map<?, ?> m) {
		return (Map<String, Object>) m;
	}

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	static long num(Object o) {
		if (o instanceof Number n) return n.longValue();
		try {
			return Long.parseLong(str(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	static void write(StringBuilder sb, Object o) {
		if (o == null) sb.append("null");
		else if (o instanceof String s) {
			sb.append('"');
			for (char c : s.toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		} else if (o instanceof Map<?, ?> m) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : m.entrySet()) {
				if (!first) sb.append(',');
				first = false;
				write(sb, str(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof Iterable<?> list) {
			sb.append('[');
			boolean first = true;
			for (Object v : list) {
				if (!first) sb.append(',');
				first = false;
				write(sb, v);
			}
			sb.append(']');
		} else sb.append(o);
	}

	static Object parse(String s) {
		int[] at = {0};
		Object v = value(s, at);
		skip(s, at);
		if (at[0] != s.length()) throw new IllegalArgumentException("trailing text");
		return v;
	}

	static void skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
	}

	static Object value(String s, int[] at) {
		skip(s, at);
		char c = s.charAt(at[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == '}') {
				at[0]++;
				return m;
			}
			while (true) {
				skip(s, at);
				String k = (String) value(s, at);
				skip(s, at);
				if (s.charAt(at[0]++) != ':') throw new IllegalArgumentException("expected :");
				m.put(k, value(s, at));
				skip(s, at);
				char d = s.charAt(at[0]++);
				if (d == '}') return m;
				if (d != ',') throw new IllegalArgumentException("expected ,");
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			at[0]++;
			skip(s, at);
			if (s.charAt(at[0]) == ']') {
				at[0]++;
				return l;
			}
			while (true) {
				l.add(value(s, at));
				skip(s, at);
				char d = s.charAt(at[0]++);
				if (d == ']') return l;
				if (d != ',') throw new IllegalArgumentException("expected ,");
			}
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			at[0]++;
			while (true) {
				char d = s.charAt(at[0]++);
				if (d == '"') return sb.toString();
				if (d == '\\') {
					char e = s.charAt(at[0]++);
					switch (e) {
						case 'n' -> sb.append('\n');
						case 't' -> sb.append('\t');
						case 'r' -> sb.append('\r');
						case 'b' -> sb.append('\b');
						case 'f' -> sb.append('\f');
						case 'u' -> {
							sb.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16));
							at[0] += 4;
						}
						default -> sb.append(e);
					}
				} else sb.append(d);
			}
		}
		for (String word : new String[] {"true", "false", "null"}) {
			if (s.startsWith(word, at[0])) {
				at[0] += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = at[0];
		while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
		String n = s.substring(start, at[0]);
		if (n.isEmpty()) throw new IllegalArgumentException("unexpected " + c);
		return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.parseDouble(n) : (Object) Long.parseLong(n);
	}
}
