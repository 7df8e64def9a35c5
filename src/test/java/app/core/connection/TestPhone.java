/*
 * Test-only phone link: the desktop side opens a TLS server socket with the project's own
 * SecureSocketApi from key stores that keytool makes at run time in the build dir, and hands each
 * accepted socket to MultiConnectionManager as the Wi-Fi listener does; the phone side is a TLS
 * client that speaks the device protocol (requestAuth handshake, one JSON object per line) and
 * keeps every line the desktop sends. Only this test code may report the Pro upgrade.
 */
package app.core.connection;

import app.core.connection.multiv2.ConnectionProtocol;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.connection.multiv2.SecureSocketApi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class TestPhone implements AutoCloseable {

	public static final String PASSWORD = "phone-link-test";
	private static Path tlsDir;

	private final SSLSocket socket;
	private final BufferedWriter writer;
	private final List<JSONObject> received = new CopyOnWriteArrayList<>();
	private volatile boolean closedByDesktop = false;
	private int cursor = 0;

	/**
	 * Key stores for the desktop, a trusted phone and a stranger, made once per build dir. A key
	 * entry's certificate counts as trusted, so each side's trust store is the other side's key
	 * store.
	 */
	public static synchronized Path tlsDir() throws Exception {
		if (tlsDir == null) {
			Path dir = Paths.get(System.getProperty("user.home")).getParent().resolve("phone-link-tls");
			Files.createDirectories(dir);
			for (String name : new String[] { "desktop", "phone", "stranger" }) {
				Path store = dir.resolve(name + ".p12");
				if (!Files.exists(store)) {
					Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
							"-genkeypair", "-alias", name, "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + name,
							"-validity", "30", "-storetype", "PKCS12", "-keystore", store.toString(),
							"-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
					p.getInputStream().readAllBytes();
					if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
						throw new IllegalStateException("keytool failed for " + name);
					}
				}
			}
			tlsDir = dir;
		}
		return tlsDir;
	}

	/**
	 * The desktop end: a listener on a free port that accepts like MultiConnectionManagerThreadWifi.
	 */
	public static final class Desktop implements AutoCloseable {
		private final SSLServerSocket server;
		private final Thread acceptor;

		public Desktop() throws Exception {
			Path dir = tlsDir();
			try (InputStream ks = new FileInputStream(dir.resolve("desktop.p12").toFile());
					InputStream ts = new FileInputStream(dir.resolve("phone.p12").toFile())) {
				server = SecureSocketApi.getServerSocketWithCert(0, ks, ts, PASSWORD);
			}
			acceptor = new Thread(() -> {
				try {
					while (!server.isClosed()) {
						SSLSocket s = (SSLSocket) server.accept();
						s.setSendBufferSize(1024 * 1024);
						s.setReceiveBufferSize(1024 * 1024);
						s.setTcpNoDelay(true);
						MultiConnectionManager.get().createConnection(s, ConnectionProtocol.WIFI);
					}
				} catch (IOException closed) {
					// server closed
				}
			}, "test-desktop-acceptor");
			acceptor.setDaemon(true);
			acceptor.start();
		}

		public int port() {
			return server.getLocalPort();
		}

		@Override
		public void close() throws Exception {
			server.close();
			acceptor.join(2000);
		}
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
	 * Connects with the given key store ("phone" is trusted by the desktop, "stranger" is not).
	 */
	public static TestPhone connect(int port, String identity) throws Exception {
		Path dir = tlsDir();
		char[] pw = PASSWORD.toCharArray();
		KeyStore own = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(dir.resolve(identity + ".p12").toFile())) {
			own.load(in, pw);
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(dir.resolve("desktop.p12").toFile())) {
			trust.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(own, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
		s.setSoTimeout(0);
		s.startHandshake();
		return new TestPhone(s);
	}

	/**
	 * The handshake line a phone sends after requestAuth; callers add or change fields.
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
		auth.put("deviceIp", "10.99.0." + Math.abs(deviceName.hashCode() % 200));
		auth.put("connectionType", 1);
		auth.put("deviceWidth", 1000);
		auth.put("deviceHeight", 667);
		auth.put("upgrades", upgrades);
		return auth;
	}

	/**
	 * Connects a trusted phone, answers requestAuth with the line and waits for the first page.
	 */
	public static TestPhone connectAndLoad(int port, JSONObject auth) throws Exception {
		TestPhone phone = connect(port, "phone");
		phone.await("requestAuth");
		phone.send(auth);
		phone.await("authenticated");
		phone.await("loadPage");
		return phone;
	}

	public void send(JSONObject msg) throws IOException {
		writer.write(msg.toString());
		writer.write("\n");
		writer.flush();
	}

	public void sendMessage(String pT, JSONObject pD) throws IOException {
		JSONObject msg = new JSONObject();
		msg.put("pT", pT);
		msg.put("pD", pD);
		send(msg);
	}

	/**
	 * A button press as the phone sends it: down, then up, at a grid cell.
	 */
	public void press(int x, int y) throws IOException {
		JSONObject cell = new JSONObject().put("x", x).put("y", y);
		sendMessage("BTND", cell);
		sendMessage("BTNU", cell);
	}

	/**
	 * Waits for the next message of this type after the ones already taken.
	 */
	public JSONObject await(String type) throws InterruptedException {
		JSONObject msg = awaitOrNull(m -> type.equals(m.optString("type")), 10000);
		if (msg == null) {
			throw new AssertionError("No '" + type + "' from the desktop; got " + received);
		}
		return msg;
	}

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

	/**
	 * The path of the next page the desktop loads on this phone, or null when none comes in time.
	 */
	public String nextPagePath(long timeoutMs) throws InterruptedException {
		JSONObject msg = awaitOrNull(m -> "loadPage".equals(m.optString("type")), timeoutMs);
		return msg == null ? null : msg.getJSONObject("pageJson").getString("pagePath");
	}

	public boolean awaitClosedByDesktop(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!closedByDesktop && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return closedByDesktop;
	}

	public List<JSONObject> received() {
		return received;
	}

	@Override
	public void close() throws IOException {
		if (!closedByDesktop && !socket.isClosed()) {
			try {
				send(new JSONObject().put("type", "close"));
			} catch (IOException ignored) {
				// already gone
			}
		}
		socket.close();
	}

	/**
	 * Waits until the desktop has no connection left, so tests start from a clean list.
	 */
	public static void awaitNoConnections() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!MultiConnectionManager.get().getConnections().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/**
	 * Ends the Pro session a test phone started, so later tests in this JVM start like a fresh
	 * program run (the session flag only ever goes from false to true in the program).
	 */
	public static void endProSession() throws Exception {
		awaitNoConnections();
		Field f = MultiConnectionManager.class.getDeclaredField("hasBeenConnectedToProThisSession");
		f.setAccessible(true);
		f.set(MultiConnectionManager.get(), false);
		MultiConnectionManager.get().updateProStatus();
	}
}
