/*
 * Talks to Hue bridges over the HTTPS v2 resource API. startListeners runs one HueEventThread per
 * bridge in PhilipsHueApi.bridges, and each thread passes raw event text to handleEvent, which
 * builds PhilipsHueEventMessage objects and processes them. The lookup methods search those same
 * bridges by v2 id. doHttpCall sends requests signed with the bridge's application key, and
 * getSourcesV2 uses it to load device controllers and sensors into a bridge.
 */
package app.integrations.hue;

import app.core.logging.Logger;
import app.utils.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Low-level communication with Philips Hue Bridges using the v2 API
 */
public class PhilipsHueApiV2 {

	public static ArrayList<PhilipsHueBridge> bridges = new ArrayList<>();

	/**
	 * Keyed by bridge IP so stopListeners can reach the threads started earlier.
	 */
	private static final Map<String, HueEventThread> threads = new HashMap<>();

	/**
	 * Start all event listeners (one per bridge)
	 */
	public static void startListeners() {

		// Stopping first keeps a restart from leaving old threads running beside new ones.
		stopListeners();
		for(PhilipsHueBridge bridge : PhilipsHueApi.bridges) {

			HueEventThread hueEventThread =
					new HueEventThread(bridge.getIp(), bridge.getUsername(), PhilipsHueApiV2::handleEvent);

			threads.put(bridge.getIp(), hueEventThread);
			hueEventThread.start();
		}
	}

	/**
	 * Stop all event listeners
	 */
	public static void stopListeners() {

		// Kills each thread before clearing the map, so no running thread loses its only reference
		// here.
		threads.values().forEach(HueEventThread::kill);
		threads.clear();
	}

	/**
	 * Handle incoming events from the hue bridge
	 */
	private static void handleEvent(String ip, String event) {

		try {

			// The payload must be a JSON array of messages. A parse failure, or a thrown error in
			// any message, jumps to the catch and drops the rest of that payload.
			JSONArray msgArray = new JSONArray(event);

			for(int n = 0; n < msgArray.length(); n++) {

				JSONObject msg = msgArray.getJSONObject(n);

				if(msg != null) {

					PhilipsHueEventMessage philipsEvent = PhilipsHueEventMessage.from(msg);

					if(philipsEvent != null) {

						philipsEvent.processEvents();
					}
					else {

						Logger.get().logError("Philips Hue", "Failed to extract events from Philips Hue Event Message");
					}
				}
			}
		}
		catch(Exception e) {

			Logger.get().logError("Philips Hue", "Failed to process this event message: " + event);
			Logger.get().logError("Philips Hue", "Reason: " + e.getMessage());
		}
	}

	/**
	 * Looks for a controller in all known bridges using the id.
	 */
	public static HueController getControllerById(String id) {

		// Bridges are searched in list order and ids compared case-insensitively; the first match
		// wins, and null means no bridge has it.
		for(PhilipsHueBridge bridge : PhilipsHueApi.bridges) {

			for(HueController controller : bridge.getControllers()) {

				if(controller.getIdv2().equalsIgnoreCase(id))
					return controller;
			}
		}

		return null;
	}

	/**
	 * Looks for a sensor in all known bridges using the id.
	 */
	public static HueSensor getSensor(String id) {

		for(PhilipsHueBridge bridge : PhilipsHueApi.bridges) {

			for(HueSensor sensor : bridge.getSensors()) {

				if(sensor.getIdv2().equalsIgnoreCase(id))
					return sensor;
			}
		}

		return null;
	}

	/**
	 * Looks for a sensor, room or ignored object in all known bridges using the id.
	 */
	public static HueBaseObject getSourceV2(String id) {

		// Within each bridge it checks sensors, then rooms, then ignored objects. So a sensor wins
		// over a room with the same id on that bridge.
		for(PhilipsHueBridge bridge : PhilipsHueApi.bridges) {

			for(HueSensor sensor : bridge.getSensors()) {

				if(sensor.getIdv2().equalsIgnoreCase(id))
					return sensor;
			}

			for(HueRoomV2 room : bridge.getRoomsV2()) {

				if(room.getIdv2().equalsIgnoreCase(id))
					return room;
			}

			for(HueIgnoredObject ignred : bridge.getIgnoredObjects()) {

				if(ignred.getIdv2().equalsIgnoreCase(id))
					return ignred;
			}
		}

		return null;
	}

	/**
	 * Sends an HTTP request
	 * @param type = GET, POST, PUT
	 * @param bridge = Hue Bridge
	 * @param cmd = REST path
	 * @param data = data to be sent
	 * @return JSON result
	 */
	public static HueResult doHttpCall(String type, PhilipsHueBridge bridge, String cmd, String data) {

		try {
			// Hue bridges present self-signed certificates
			TrustManager[] trustAllCerts = new TrustManager[] {
					new X509TrustManager() {
						@Override public void checkClientTrusted(X509Certificate[] chain, String authType) { /* Not needed */ }
						@Override public void checkServerTrusted(X509Certificate[] chain, String authType) { /* Not needed */ }
						@Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
					}
			};

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustAllCerts, new SecureRandom());

			URL url = new URL("https://" + bridge.getIp() + cmd);
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			con.setRequestMethod(type);
			con.setSSLSocketFactory(sslContext.getSocketFactory());
			// Any hostname is accepted, because bridges are reached by IP with self-signed
			// certificates.
			con.setHostnameVerifier((hostname, session) -> true);
			// The bridge's username is sent as the v2 application key that authorizes the request.
			con.setRequestProperty("hue-application-key", bridge.getUsername());

			// A body is only written for non-empty data; a GET passes null and sends none.
			if(data != null && !data.isEmpty()) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json");
				try(OutputStream os = con.getOutputStream()) {
					os.write(data.getBytes(StandardCharsets.UTF_8));
					os.flush();
				}
			}

			int responseCode = con.getResponseCode();

			// Only 200 and 201 count as success; their body is returned as the raw result.
			if(responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
				return new HueResult(Tools.getStreamText(reader));
			}
			else if(con.getErrorStream() != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(con.getErrorStream(), StandardCharsets.UTF_8));
				String errorString = Tools.getStreamText(reader);
				Logger.get().logError("Philips Hue", "HTTP request to bridge " + bridge.getIp() + " failed (1): " + errorString);
				return new HueResult(errorString);
			}
			else if(con.getInputStream() != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
				String errorString = Tools.getStreamText(reader);
				return new HueResult(errorString);
			}
			else {
				return new HueResult("Error");
			}
		}
		catch(ProtocolException e) {
			Logger.get().logError("Philips Hue", "Error HTTP request, protocol exception: " + e.getLocalizedMessage());
		}
		catch(MalformedURLException e) {
			Logger.get().logError("Philips Hue", "Error HTTP request, malformed URL: " + e.getLocalizedMessage());
		}
		catch(IOException e) {
			Logger.get().logError("Philips Hue", "Error HTTP request, IO: " + e.getLocalizedMessage());
		}
		catch(Exception e) {
			Logger.get().logError("Philips Hue", "Error HTTP request: " + e.getLocalizedMessage());
		}

		// Any exception ends here with an empty raw result, which getSourcesV2 treats as nothing
		// to load.
		return new HueResult("");
	}

	/**
	 * Gets the devices (controllers, sensors) from the Hue Bridge.
	 * GET /clip/v2/resource = all resources
	 */
	public static void getSourcesV2(PhilipsHueBridge bridge) {

		// GET /clip/v2/resource returns every resource on the bridge in one "data" array.
		String jsonResult = PhilipsHueApiV2.doHttpCall("GET", bridge, "/clip/v2/resource", null).getRawResult();
		if(jsonResult.isEmpty())
			return;
		JSONObject root = new JSONObject(jsonResult);

		JSONArray array = root.optJSONArray("data");

		if(array != null) {
			for(int n = 0; n < array.length(); n++) {

				Object obj = array.get(n);

				if(obj instanceof JSONObject) {
					JSONObject entry = (JSONObject) obj;
					switch(entry.optString("type")) {
						// Only "device" entries are read, each together with the full data array.
						// A device is tried as a controller first and as a sensor only if that
						// returns null. Devices that are neither are skipped.
						case "device" -> {
							HueController controller = HueController.from(entry, array);
							if(controller != null) {
								bridge.addController(controller);
							}
							else {
								HueSensor sensor = HueSensor.from(entry, array);
								if(sensor != null) {
									bridge.addSensors(sensor);
									sensor.debug();
								}
							}
						}
					}
				}
			}
		}
	}
}
