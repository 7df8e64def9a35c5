/*
 * Reads the event stream of one Hue bridge for as long as it runs. It opens
 * GET https://<ip>/eventstream/clip/v2 with the application key and Accept: text/event-stream, and
 * reads the server-sent events line by line: the "data:" lines of one event, which hold a JSON
 * array of updates, are joined and handed to the handler together with the bridge IP when the
 * blank line that ends the event arrives. Like PhilipsHueApiV2 it accepts the bridge's self-signed
 * certificate. A failed or ended connection is opened again after a pause that grows up to a
 * minute, and a stream that stays silent for five minutes is reopened. kill() ends the thread.
 */
package app.integrations.hue;

import app.core.logging.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.function.BiConsumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HueEventThread extends Thread {

	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 5 * 60 * 1000;
	private static final long MIN_RETRY_DELAY_MS = 2000;
	private static final long MAX_RETRY_DELAY_MS = 60000;

	private final String ip;
	private final String username;
	private final BiConsumer<String, String> handler;

	private volatile boolean isRunning = true;
	private volatile HttpsURLConnection connection = null;

	public HueEventThread(String ip, String username, BiConsumer<String, String> handler) {
		this.ip = ip;
		this.username = username;
		this.handler = handler;
		setName("Hue event stream " + ip);
		setDaemon(true);
	}

	@Override
	public void run() {
		long retryDelay = MIN_RETRY_DELAY_MS;

		while (isRunning) {
			try {
				boolean receivedEvents = readStream();
				if (receivedEvents) {
					retryDelay = MIN_RETRY_DELAY_MS;
				}
			} catch (SocketTimeoutException e) {
				// A silent stream is simply reopened.
				retryDelay = MIN_RETRY_DELAY_MS;
			} catch (Exception e) {
				if (isRunning) {
					Logger.get().logError("Philips Hue", "Event stream of bridge " + ip + " failed: " + e.getMessage());
				}
			} finally {
				disconnect();
			}

			if (!isRunning) {
				break;
			}

			try {
				Thread.sleep(retryDelay);
			} catch (InterruptedException e) {
				// kill() interrupts the pause
			}
			retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY_MS);
		}

		Logger.get().log("Philips Hue", "Event stream of bridge " + ip + " stopped.");
	}

	/**
	 * Reads one connection until it ends. Returns true when at least one event was handed on.
	 */
	private boolean readStream() throws Exception {
		TrustManager[] trustAllCerts = new TrustManager[] {
				new X509TrustManager() {
					@Override public void checkClientTrusted(X509Certificate[] chain, String authType) { /* Not needed */ }
					@Override public void checkServerTrusted(X509Certificate[] chain, String authType) { /* Not needed */ }
					@Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				}
		};
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustAllCerts, new SecureRandom());

		URL url = new URL("https://" + ip + "/eventstream/clip/v2");
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		connection = con;
		con.setSSLSocketFactory(sslContext.getSocketFactory());
		con.setHostnameVerifier((hostname, session) -> true);
		con.setRequestMethod("GET");
		con.setRequestProperty("hue-application-key", username);
		con.setRequestProperty("Accept", "text/event-stream");
		con.setConnectTimeout(CONNECT_TIMEOUT_MS);
		con.setReadTimeout(READ_TIMEOUT_MS);

		int responseCode = con.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			throw new Exception("HTTP " + responseCode);
		}

		Logger.get().log("Philips Hue", "Listening to the event stream of bridge " + ip);

		boolean receivedEvents = false;
		StringBuilder data = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while (isRunning && (line = reader.readLine()) != null) {
				if (line.isEmpty()) {
					// A blank line ends the event
					if (data.length() > 0) {
						receivedEvents = true;
						handler.accept(ip, data.toString());
						data.setLength(0);
					}
				} else if (line.startsWith("data:")) {
					if (data.length() > 0) {
						data.append('\n');
					}
					String value = line.substring("data:".length());
					data.append(value.startsWith(" ") ? value.substring(1) : value);
				}
				// "id:", "event:", "retry:" and ": comment" lines carry nothing the handler needs
			}
		}

		return receivedEvents;
	}

	private void disconnect() {
		HttpsURLConnection con = connection;
		connection = null;
		if (con != null) {
			try {
				con.disconnect();
			} catch (Exception e) {
				// already closed
			}
		}
	}

	/**
	 * Stops the thread. Closing the open connection waits until a blocked read returns, so it is
	 * done on a thread of its own and kill returns at once; the reader ends at its next line.
	 */
	public void kill() {
		isRunning = false;
		Thread closer = new Thread(this::disconnect, "Hue event stream close " + ip);
		closer.setDaemon(true);
		closer.start();
		interrupt();
	}
}
