/*
 * Stand-in for the phone app of the control deck: a TLS client that connects to the desktop's
 * Wi-Fi or USB port with its own key and trust stores (PKCS12 files and their password, given on
 * the command line), waits for requestAuth, answers with the handshake line (platform, app version
 * code, device and instance name, screen size; every upgrade is reported as not purchased), then
 * asks for the current page, presses the given buttons (BTND then BTNU at x,y), pings every few
 * seconds and prints each line the desktop sends. It ends when the desktop closes the link or when
 * the run time is over (then it says "close").
 *
 * Start: java stubs/phone/PhoneStandIn.java --keystore stubs/phone/phone-keystore.p12
 *        --truststore stubs/phone/phone-truststore.p12 --password phone-stand-in
 *        [--host localhost] [--port 12135] [--press 3,1]... [--seconds 30]
 * (the shipped stores MakeStores.java made; the program's listeners trust this key)
 */

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class PhoneStandIn {

	private static final String[] UPGRADE_IDS = { "1", "101", "201", "501", "601", "701" };

	private final Map<String, String> opts;
	private final List<int[]> presses;
	private final LinkedBlockingQueue<String> incoming = new LinkedBlockingQueue<>();
	private BufferedWriter out;
	private volatile boolean open = true;

	private PhoneStandIn(Map<String, String> opts, List<int[]> presses) {
		this.opts = opts;
		this.presses = presses;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new HashMap<>();
		List<int[]> presses = new ArrayList<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			String key = args[i].replaceFirst("^--", "");
			if (key.equals("press")) {
				String[] xy = args[i + 1].split(",");
				presses.add(new int[] { Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()) });
			} else {
				opts.put(key, args[i + 1]);
			}
		}
		if (!opts.containsKey("keystore") || !opts.containsKey("truststore") || !opts.containsKey("password")) {
			System.err.println("usage: java PhoneStandIn.java --keystore phone.p12 --truststore trust.p12 --password pw"
					+ " [--host localhost] [--port 12135] [--platform android] [--version 300] [--device name]"
					+ " [--instance id] [--ip address] [--type 1] [--width 1000] [--height 667] [--code securityCode]"
					+ " [--page getCurrentPage] [--press x,y]... [--seconds 0 = until the desktop closes]");
			System.exit(2);
		}
		new PhoneStandIn(opts, presses).run();
	}

	private String opt(String key, String def) {
		return opts.getOrDefault(key, def);
	}

	private void run() throws Exception {
		SSLSocket socket = connect();
		out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try {
				String line;
				while ((line = in.readLine()) != null) {
					print("<- ", line);
					incoming.add(line);
				}
			} catch (IOException e) {
				System.out.println("-- link ended: " + e.getMessage());
			}
			open = false;
			incoming.add("");
		});
		reader.setDaemon(true);
		reader.start();

		// The desktop asks first; an answer sent earlier would be taken as an ordinary message.
		if (waitFor("requestAuth", 10) == null) {
			System.out.println("-- no requestAuth from the desktop");
			socket.close();
			return;
		}
		send(authLine());
		if (waitFor("authenticated", 10) == null) {
			System.out.println("-- not authenticated (see the lines above)");
			socket.close();
			return;
		}
		waitFor("loadPage", 10);
		send("{\"pT\":\"PAGE\",\"pD\":{\"pageId\":" + quote(opt("page", "getCurrentPage")) + "}}");
		waitFor("loadPage", 10);
		for (int[] p : presses) {
			String cell = "{\"x\":" + p[0] + ",\"y\":" + p[1] + "}";
			send("{\"pT\":\"BTND\",\"pD\":" + cell + "}");
			send("{\"pT\":\"BTNU\",\"pD\":" + cell + "}");
			drain(1500);
		}

		// Keep the link alive: the desktop closes a device that stays silent for more than 21 s.
		long seconds = Long.parseLong(opt("seconds", "0"));
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		long nextPing = 0;
		while (open && System.currentTimeMillis() < end) {
			if (System.currentTimeMillis() >= nextPing) {
				send("{\"type\":\"ping\"}");
				nextPing = System.currentTimeMillis() + 10000;
			}
			drain(Math.min(1000, Math.max(1, end - System.currentTimeMillis())));
		}
		if (open) {
			send("{\"type\":\"close\"}");
		}
		socket.close();
	}

	private SSLSocket connect() throws Exception {
		char[] pw = opt("password", "").toCharArray();
		KeyStore own = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(opt("keystore", ""))) {
			own.load(is, pw);
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(opt("truststore", ""))) {
			trust.load(is, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(own, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		String host = opt("host", "localhost");
		int port = Integer.parseInt(opt("port", "12135"));
		SSLSocket socket = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
		socket.startHandshake();
		System.out.println("-- connected to " + host + ":" + port + " (" + socket.getSession().getProtocol() + ")");
		return socket;
	}

	private String authLine() {
		StringBuilder upgrades = new StringBuilder();
		for (String id : UPGRADE_IDS) {
			upgrades.append(upgrades.length() == 0 ? "" : ",").append(quote(id)).append(":false");
		}
		String ip = opt("ip", "127.0.0.1");
		StringBuilder s = new StringBuilder("{");
		s.append("\"versionCode\":").append(Integer.parseInt(opt("version", "300")));
		s.append(",\"platform\":").append(quote(opt("platform", "android")));
		s.append(",\"deviceName\":").append(quote(opt("device", "Phone stand-in")));
		s.append(",\"instanceName\":").append(quote(opt("instance", "phone-stand-in")));
		s.append(",\"deviceIp\":").append(quote(ip));
		s.append(",\"connectionType\":").append(Integer.parseInt(opt("type", "1")));
		s.append(",\"deviceWidth\":").append(Integer.parseInt(opt("width", "1000")));
		s.append(",\"deviceHeight\":").append(Integer.parseInt(opt("height", "667")));
		if (opts.containsKey("code")) {
			s.append(",\"deviceSecurityCode\":").append(quote(opts.get("code")));
		}
		s.append(",\"upgrades\":{").append(upgrades).append("}}");
		return s.toString();
	}

	/**
	 * Waits for a line whose type is the given one; the lines before it are printed only.
	 */
	private String waitFor(String type, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			String line = incoming.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (line == null || (!open && incoming.isEmpty() && line.isEmpty())) {
				return null;
			}
			if (line.contains("\"type\":\"" + type + "\"")) {
				return line;
			}
		}
		return null;
	}

	private void drain(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (open && System.currentTimeMillis() < end) {
			incoming.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		}
	}

	private synchronized void send(String line) throws IOException {
		print("-> ", line);
		out.write(line);
		out.write("\n");
		out.flush();
	}

	private static void print(String dir, String line) {
		// icons come as long base64 text; show their size instead
		System.out.println(dir + (line.length() > 600 ? line.substring(0, 600) + "... (" + line.length() + " chars)" : line));
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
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
