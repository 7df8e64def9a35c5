/*
 * A phone for the tests: it connects to the desktop's own connection code over TLS on this machine,
 * answers the handshake and records every line the desktop sends. The TLS key is made per test JVM
 * with the JDK's keytool; the desktop side of the socket is handed to
 * MultiConnectionManager.createConnection as the listeners do. A phone made with pro = true
 * reports upgrade "1" active in its handshake, which is how a session gets Pro.
 */
package app.core.api;

import app.core.connection.multiv2.ConnectionProtocol;
import app.core.connection.multiv2.MultiConnectionManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TestPhone implements AutoCloseable {

	private static SSLContext context;

	private final List<JSONObject> received = new CopyOnWriteArrayList<>();
	private final SSLServerSocket server;
	private final SSLSocket socket;
	private final BufferedWriter out;

	private TestPhone() throws Exception {
		server = (SSLServerSocket) context().getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setNeedClientAuth(true);
		socket = (SSLSocket) context().getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		SSLSocket desktopSide = (SSLSocket) server.accept();
		MultiConnectionManager.get().createConnection(desktopSide, ConnectionProtocol.WIFI);
		out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					try {
						received.add(new JSONObject(line));
					} catch (Exception notJson) {
						// only JSON lines are kept
					}
				}
			} catch (Exception closed) {
				// the socket was closed
			}
		}, "TestPhoneReader");
		reader.setDaemon(true);
		reader.start();
	}

	/** Connects as the main device and finishes the handshake; pro decides what upgrade "1" reports. */
	public static TestPhone connect(boolean pro) throws Exception {
		return connect(pro, null);
	}

	/**
	 * As connect(pro), asking in the handshake to start on the page at startPage (a path under the
	 * pages folder, as a page's getPath gives it); waits until that page has been sent.
	 */
	public static TestPhone connect(boolean pro, String startPage) throws Exception {
		// a main phone of an earlier test that is still closing would turn this one away
		long end = System.currentTimeMillis() + 10000;
		while (MultiConnectionManager.get().getMainMobileConnection() != null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		TestPhone phone = new TestPhone();
		phone.await(m -> "requestAuth".equals(m.optString("type")), 10000);
		JSONObject hello = new JSONObject();
		hello.put("versionCode", 300);
		hello.put("platform", "android");
		hello.put("deviceName", "TestPhone");
		hello.put("instanceName", "test-phone");
		hello.put("deviceIp", "127.0.0.1");
		hello.put("connectionType", 1);
		hello.put("deviceWidth", 1000);
		hello.put("deviceHeight", 667);
		JSONObject upgrades = new JSONObject();
		upgrades.put("1", pro);
		hello.put("upgrades", upgrades);
		if (startPage != null) {
			JSONObject params = new JSONObject();
			params.put("startPage", startPage);
			hello.put("params", params);
		}
		phone.send(hello);
		phone.await(m -> "authenticated".equals(m.optString("type")), 10000);
		if (startPage != null) {
			phone.awaitPage(startPage);
		}
		return phone;
	}

	/**
	 * Makes sure this test session has seen a Pro phone: connects one that reports upgrade "1" and
	 * lets it go again. The desktop keeps Pro for the rest of the session, as it does for a real
	 * phone.
	 */
	public static void ensureProThisSession() throws Exception {
		if (!MultiConnectionManager.get().hasProThisSession()) {
			try (TestPhone phone = connect(true)) {
				// the handshake is all it takes
			}
		}
	}

	public synchronized void send(JSONObject message) throws Exception {
		out.write(message.toString());
		out.write("\n");
		out.flush();
	}

	/** Sends a message of the kind the phone app sends for pages and buttons: {"pT":type,"pD":data}. */
	public void sendRequest(String type, JSONObject data) throws Exception {
		JSONObject message = new JSONObject();
		message.put("pT", type);
		message.put("pD", data);
		send(message);
	}

	/** Waits for the first received message that matches, or fails after the timeout. */
	public JSONObject await(Predicate<JSONObject> match, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			for (JSONObject m : received) {
				if (match.test(m)) {
					return m;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("The phone received no matching message; it got: " + received);
	}

	/** Waits until the desktop has sent the page at pagePath and returns its page JSON. */
	public JSONObject awaitPage(String pagePath) throws Exception {
		return await(m -> "loadPage".equals(m.optString("type"))
				&& pagePath.equals(m.getJSONObject("pageJson").optString("pagePath")), 10000).getJSONObject("pageJson");
	}

	/** Presses and releases button (x,y) of the page shown, as the phone app does. */
	public void press(int x, int y) throws Exception {
		JSONObject at = new JSONObject();
		at.put("x", x);
		at.put("y", y);
		sendRequest("BTND", at);
		sendRequest("BTNU", at);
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

	public List<JSONObject> received() {
		return new ArrayList<>(received);
	}

	public void clear() {
		received.clear();
	}

	@Override
	public void close() throws Exception {
		try {
			JSONObject bye = new JSONObject();
			bye.put("type", "close");
			send(bye);
			long end = System.currentTimeMillis() + 5000;
			while (MultiConnectionManager.get().getMainMobileConnection() != null && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		} finally {
			socket.close();
			server.close();
		}
	}

	private static synchronized SSLContext context() throws Exception {
		if (context == null) {
			File dir = Files.createTempDirectory("testphone").toFile();
			File store = new File(dir, "phone.p12");
			char[] pw = "testphone".toCharArray();
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "phone", "-keyalg", "RSA", "-keysize", "2048",
					"-storetype", "PKCS12", "-keystore", store.getAbsolutePath(), "-storepass", new String(pw),
					"-keypass", new String(pw), "-dname", "CN=localhost", "-validity", "2")
					.redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(store)) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			store.delete();
			dir.delete();
			context = c;
		}
		return context;
	}
}
