/*
 * A phone for the tests, on this machine. The desktop end is the program's own Wi-Fi listener,
 * MultiConnectionManagerThreadWifi with the shipped key and trust stores, started once per test JVM
 * as MainJavaFXApp starts it, on a free port set in Pref. The phone end is a TLS client with the
 * phone stand-in's shipped key and trust store that speaks the device protocol (requestAuth
 * handshake, one JSON object per line) and keeps every line the desktop sends. Only this test code
 * reports the Pro upgrade (upgrade "1" true in the handshake), which is how a session gets Pro.
 */
package app;

import app.core.connection.multiv2.MultiConnectionManager;
import app.core.connection.multiv2.MultiConnectionManagerThreadWifi;
import app.core.utilities.Pref;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TestPhone implements AutoCloseable {

	/** The phone stand-in's stores and their password, as README gives them. */
	private static final String KEYSTORE = "stubs/phone/phone-keystore.p12";
	private static final String TRUSTSTORE = "stubs/phone/phone-truststore.p12";
	private static final String PASSWORD = "phone-stand-in";
	private static int desktopPort;

	private final SSLSocket socket;
	private final BufferedWriter writer;
	private final List<JSONObject> received = new CopyOnWriteArrayList<>();
	private volatile boolean closedByDesktop = false;
	private int cursor = 0;

	/** The port of the program's Wi-Fi listener, started on first use. */
	public static synchronized int desktopPort() throws Exception {
		if (desktopPort == 0) {
			Pref.get().setPortWifi(StandIn.freePort());
			desktopPort = Pref.get().getPortWifi();
			new MultiConnectionManagerThreadWifi().start();
		}
		return desktopPort;
	}

	private TestPhone(SSLSocket socket) throws IOException {
		this.socket = socket;
		this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		Thread t = new Thread(() -> {
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.isBlank()) {
						received.add(new JSONObject(line));
					}
				}
			} catch (Exception e) {
				// socket closed
			}
			closedByDesktop = true;
		}, "test-phone-reader");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Opens a TLS connection to the desktop: "phone" with the stand-in's key, which the desktop
	 * trusts, "stranger" with no client certificate.
	 */
	public static TestPhone open(String identity) throws Exception {
		char[] pw = PASSWORD.toCharArray();
		KeyManagerFactory kmf = null;
		if (identity.equals("phone")) {
			KeyStore own = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(KEYSTORE)) {
				own.load(in, pw);
			}
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(own, pw);
		}
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(TRUSTSTORE)) {
			trust.load(in, pw);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		int port = desktopPort();
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
				s.startHandshake();
				return new TestPhone(s);
			} catch (ConnectException listenerNotUpYet) {
				if (System.currentTimeMillis() > end) {
					throw listenerNotUpYet;
				}
				Thread.sleep(50);
			}
		}
	}

	/**
	 * The handshake line a phone sends after requestAuth; callers add or change fields. The device
	 * address it reports (a loopback one, never dialled) follows its name: the desktop takes a new
	 * main device with the same address for the old one reconnecting.
	 */
	public static JSONObject authLine(String deviceName, boolean pro) {
		JSONObject upgrades = new JSONObject();
		upgrades.put("1", pro);
		for (String id : new String[] { "101", "201", "501", "601", "701" }) {
			upgrades.put(id, false);
		}
		JSONObject auth = new JSONObject();
		auth.put("versionCode", 300);
		auth.put("platform", "android");
		auth.put("deviceName", deviceName);
		auth.put("instanceName", deviceName + "-id");
		auth.put("deviceIp", "127.0.0." + (1 + Math.abs(deviceName.hashCode() % 250)));
		auth.put("connectionType", 1);
		auth.put("deviceWidth", 1000);
		auth.put("deviceHeight", 667);
		auth.put("upgrades", upgrades);
		return auth;
	}

	/** Connects a trusted phone as the main device, answers requestAuth with the line and waits for its first page. */
	public static TestPhone connect(JSONObject auth) throws Exception {
		TestPhone phone = handshake(auth);
		phone.await("loadPage");
		return phone;
	}

	/**
	 * Connects "TestPhone" as the main device, pro deciding what upgrade "1" reports, asking in the
	 * handshake to start on startPage (a page path), and waits until that page has been sent; with
	 * startPage null it waits for the handshake only.
	 */
	public static TestPhone connect(boolean pro, String startPage) throws Exception {
		JSONObject auth = authLine("TestPhone", pro);
		if (startPage == null) {
			return handshake(auth);
		}
		TestPhone phone = handshake(auth.put("params", new JSONObject().put("startPage", startPage)));
		if (phone.awaitOrNull(m -> "loadPage".equals(m.optString("type"))
				&& startPage.equals(m.getJSONObject("pageJson").optString("pagePath")), 10000) == null) {
			throw new AssertionError("the start page never came; got " + phone.received);
		}
		return phone;
	}

	private static TestPhone handshake(JSONObject auth) throws Exception {
		// the main phone of an earlier test may still be closing; the desktop would turn this one away
		FxTestSupport.waitFor("the earlier main phone to go", 10000, () -> MultiConnectionManager.get().getMainMobileConnection() == null);
		TestPhone phone = open("phone");
		phone.await("requestAuth");
		phone.send(auth);
		phone.await("authenticated");
		return phone;
	}

	/**
	 * Makes sure this test session has seen a Pro phone: connects one that reports upgrade "1" and
	 * lets it go again. The desktop keeps Pro for the rest of the session, as it does for a real
	 * phone.
	 */
	public static void ensureProThisSession() throws Exception {
		if (!MultiConnectionManager.get().hasProThisSession()) {
			try (TestPhone phone = connect(true, null)) {
				// the handshake is all it takes
			}
		}
	}

	/**
	 * Ends the Pro session a test phone started, so the test that follows starts like a fresh
	 * program run (in the program the session flag only ever goes from false to true).
	 */
	public static void endProSession() throws Exception {
		awaitNoConnections();
		Field f = MultiConnectionManager.class.getDeclaredField("hasBeenConnectedToProThisSession");
		f.setAccessible(true);
		f.set(MultiConnectionManager.get(), false);
		MultiConnectionManager.get().updateProStatus();
	}

	/** Waits until the desktop has no connection left, so a test starts from a clean list. */
	public static void awaitNoConnections() throws Exception {
		FxTestSupport.waitFor("the desktop to drop every connection", 10000, () -> MultiConnectionManager.get().getConnections().isEmpty());
	}

	public synchronized void send(JSONObject msg) throws IOException {
		writer.write(msg.toString());
		writer.write("\n");
		writer.flush();
	}

	/** A message of the kind the phone app sends for pages and buttons: {"pT":type,"pD":data}. */
	public void sendMessage(String pT, JSONObject pD) throws IOException {
		send(new JSONObject().put("pT", pT).put("pD", pD));
	}

	/** A button press as the phone sends it: down, then up, at a grid cell. */
	public void press(int x, int y) throws IOException {
		JSONObject cell = new JSONObject().put("x", x).put("y", y);
		sendMessage("BTND", cell);
		sendMessage("BTNU", cell);
	}

	/** Waits for the next message of this type after the ones already taken. */
	public JSONObject await(String type) throws InterruptedException {
		JSONObject msg = awaitOrNull(m -> type.equals(m.optString("type")), 10000);
		if (msg == null) {
			throw new AssertionError("No '" + type + "' from the desktop; got " + received);
		}
		return msg;
	}

	/** The next message after the ones already taken that matches, or null when none comes in time. */
	public JSONObject awaitOrNull(Predicate<JSONObject> match, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			for (int i = cursor; i < received.size(); i++) {
				if (match.test(received.get(i))) {
					cursor = i + 1;
					return received.get(i);
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** The path of the next page the desktop loads on this phone, or null when none comes in time. */
	public String nextPagePath(long timeoutMs) throws InterruptedException {
		JSONObject msg = awaitOrNull(m -> "loadPage".equals(m.optString("type")), timeoutMs);
		return msg == null ? null : msg.getJSONObject("pageJson").getString("pagePath");
	}

	/**
	 * The change packages (updatePkg) received so far, flattened: each element is one change such
	 * as {"type":"updateButtonTitle",...}.
	 */
	public List<JSONObject> changes() {
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject m : received) {
			if ("updatePkg".equals(m.optString("type"))) {
				JSONArray array = new JSONArray(m.getJSONObject("data").getString("msg"));
				for (int i = 0; i < array.length(); i++) {
					result.add(array.getJSONObject(i));
				}
			}
		}
		return result;
	}

	/** The titles the desktop sent for buttons of the shown page, in order. */
	public List<String> titles() {
		return changes().stream().filter(c -> "updateButtonTitle".equals(c.optString("type"))).map(c -> c.getString("btnTitle")).toList();
	}

	public List<JSONObject> received() {
		return received;
	}

	public boolean awaitClosedByDesktop(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!closedByDesktop && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return closedByDesktop;
	}

	/** Says goodbye as the phone app does and waits for the desktop to close its end. */
	@Override
	public void close() throws IOException, InterruptedException {
		if (!closedByDesktop && !socket.isClosed()) {
			try {
				send(new JSONObject().put("type", "close"));
				awaitClosedByDesktop(5000);
			} catch (IOException ignored) {
				// already gone
			}
		}
		socket.close();
	}
}
