/*
 * The Philips Hue integration against the Hue bridge stand-in (CLIP v2 over HTTPS with a
 * self-signed certificate, and its event stream): the bridge is stored in the setting the connect
 * window writes, the integration is loaded as the program loads it at start (PhilipsHueApi.load),
 * actions are picked from what the client loaded, saved on a page, loaded back and pressed. The
 * outcome is read from the bridge (the test's own CLIP requests), from what the client keeps of
 * each light, and from global events, which Hue fires through the event registry.
 */
package app.integrations.hue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.StandIn;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.utilities.Pref;
import app.integrations.hue.actions.HueLightOnOffAction;
import app.integrations.hue.actions.HueSetBrightnessAction;
import app.integrations.hue.actions.HueSetColorTemperatureAction;
import app.integrations.hue.actions.HueSetSceneAction;
import app.integrations.hue.events.HueButtonPressedEvent;
import app.integrations.hue.events.HueLightBrightnessChangedEvent;
import app.integrations.hue.events.HueLightOnOffEvent;
import app.integrations.hue.events.HueSensorMotionEvent;
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventModel;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HueTest {

	private static final String KEY = "test-app-key";
	private static StandIn hue;
	private static String address;
	private static PhilipsHueBridge bridge;

	@TempDir
	File dir;

	@BeforeAll
	static void startBridgeAndLoad() throws Exception {
		FxTestSupport.startFx();
		int port = StandIn.freePort();
		hue = StandIn.start("stubs/hue/HueBridge.java", "" + port, KEY).awaitPort(port);
		address = "127.0.0.1:" + port;
		connect(KEY);
		hue.awaitLine("the client's event stream", 20000, l -> l.contains("event stream opened"));
	}

	@AfterAll
	static void stop() throws Exception {
		PhilipsHueApiV2.stopListeners();
		Pref.get().setHueConnectedBridges("");
		PhilipsHueApi.loadHueEntities();
		if (hue != null) {
			hue.close();
		}
	}

	/** Stores the bridge as the connect window does and loads as the program does at start. */
	private static void connect(String key) {
		Pref.get().setHueBridgeIp("");
		Pref.get().setHueConnectedBridges(address + "*" + key);
		PhilipsHueApi.load(null);
		bridge = PhilipsHueApi.getBridgeForIp(address);
	}

	@Test
	void lightOnBrightnessColourTemperatureAndSceneChangeTheLightsAndFireTheirEvents() throws Exception {
		assertEquals(3, bridge.getLights().size(), "the lights the bridge holds");
		HueSource sofa = light("Sofa lamp");
		HueSource desk = light("Desk lamp");
		File marks = new File(dir, "marks.txt");
		Files.writeString(marks.toPath(), "");
		BaseAction onEvent = Flows.data(HueLightOnOffEvent.TYPE);
		onEvent.updateData("kSOi", sofa.id);
		onEvent.updateData("ksta", 1);
		BaseAction dimEvent = Flows.data(HueLightBrightnessChangedEvent.TYPE);
		dimEvent.updateData("kSOi", sofa.id);
		List<GlobalEventModel> globals = new ArrayList<>(List.of(Flows.globalEvent(onEvent, marks, "on;"), Flows.globalEvent(dimEvent, marks, "dimmed;")));
		try {
			HueSetBrightnessAction brightness = new HueSetBrightnessAction();
			brightness.setBridge(address);
			brightness.setSourceId(sofa.id);
			brightness.updateData("KEY_LIGHT_SOURCE_TYPE_VALUE", 1);
			brightness.setChangeValue(40);
			HueSetColorTemperatureAction temperature = new HueSetColorTemperatureAction();
			set(temperature, sofa);
			temperature.updateData("KEY_COLOR_TEMP_VALUE", 4000);
			HueSetSceneAction scene = new HueSetSceneAction();
			scene.updateData("kB", address);
			scene.updateData("KEY_SCENE_ID_VALUE", scene("Read").getIdv2());
			Flows.saveLoadAndRun(null, onOff(sofa, 0), brightness, temperature, scene);

			waitFor("the lights on the bridge", () -> {
				JSONObject s = lightOnBridge(sofa);
				JSONObject d = lightOnBridge(desk);
				return s.getJSONObject("on").getBoolean("on") && s.getJSONObject("dimming").getDouble("brightness") == 40.0
						&& s.getJSONObject("color_temperature").getInt("mirek") == 250
						&& d.getJSONObject("on").getBoolean("on") && d.getJSONObject("dimming").getDouble("brightness") == 80.0;
			});
			waitFor("the client's copy of the lights", () -> sofa.isOn() && sofa.getBrightness() == 40.0 && desk.isOn());
			waitFor("the on and brightness events", () -> Set.copyOf(Flows.tokens(marks)).equals(Set.of("dimmed", "on")));

			// off again: the room turns off through its grouped light, and an on-event waits for on
			// (the off-event of the same light marks the end); they mark a new file, as a flow of the
			// first half may still be appending to the old one
			File offMarks = new File(dir, "off.txt");
			Files.writeString(offMarks.toPath(), "");
			BaseAction offEvent = Flows.data(HueLightOnOffEvent.TYPE);
			offEvent.updateData("kSOi", sofa.id);
			offEvent.updateData("ksta", 2);
			globals.add(Flows.globalEvent(onEvent, offMarks, "on;"));
			globals.add(Flows.globalEvent(offEvent, offMarks, "off;"));
			HueSource office = null;
			for (HueSource room : bridge.getRooms()) {
				if (room.getName().equals("Office")) {
					office = room;
				}
			}
			Flows.saveLoadAndRun(null, onOff(sofa, 1), onOff(office, 1));
			waitFor("the lights off", () -> !lightOnBridge(sofa).getJSONObject("on").getBoolean("on")
					&& !lightOnBridge(desk).getJSONObject("on").getBoolean("on"));
			waitFor("the client's copy and the off event", () -> !sofa.isOn() && !desk.isOn() && Flows.read(offMarks).contains("off;"));
			assertFalse(Flows.read(offMarks).contains("on;"), "an event for 'on' does not fire when the light goes off");
		} finally {
			globals.forEach(GlobalEventManager.get()::deleteEvent);
		}
	}

	@Test
	void motionAndDimmerSwitchButtonFireTheirEvents() throws Exception {
		HueSensor sensor = bridge.getSensors().get(0);
		HueController dimmer = bridge.getControllers().get(0);
		File marks = new File(dir, "marks.txt");
		Files.writeString(marks.toPath(), "");
		BaseAction motion = Flows.data(HueSensorMotionEvent.TYPE);
		motion.updateData("kSOi", sensor.getIdv2());
		motion.updateData("ksta", 1);
		BaseAction press = Flows.data(HueButtonPressedEvent.TYPE);
		press.updateData("kSOi", dimmer.getIdv2());
		press.updateData("kBID", 2);
		press.updateData("ksta", 1);
		List<GlobalEventModel> globals = List.of(Flows.globalEvent(motion, marks, "motion;"), Flows.globalEvent(press, marks, "button2;"));
		try {
			// other buttons, other press kinds and no motion come first and fire nothing
			hue.command("button 1 initial_press");
			hue.command("button 2 long_release");
			hue.command("motion false");
			hue.command("button 2 initial_press");
			hue.command("motion true");
			waitFor("the motion and button events", () -> Flows.tokens(marks).containsAll(List.of("button2", "motion")));
			assertEquals(List.of("button2", "motion"), Flows.tokens(marks));
		} finally {
			globals.forEach(GlobalEventManager.get()::deleteEvent);
		}
	}

	@Test
	void aBridgeWithAnUnknownKeyLoadsNothingAndRefusesCommands() throws Exception {
		try {
			hue.clearLines();
			long start = System.currentTimeMillis();
			connect("not-a-key");
			assertTrue(System.currentTimeMillis() - start < 10000, "reloading does not wait for the open event stream to say something");
			assertTrue(bridge.getLights().isEmpty(), "nothing loads with a key the bridge does not know");
			hue.awaitLine("the refusal", 10000, l -> l.contains("refused: unknown application key"));
		} finally {
			hue.clearLines();
			connect(KEY);
		}
		assertEquals(3, bridge.getLights().size());
		// the reload opened a new event stream; changes made before the bridge has it go unheard
		hue.awaitLine("the client's new event stream", 20000, l -> l.contains("event stream opened"));
	}

	@Test
	void loadingKeepsAStoredBridgeOnceAndGetsPastAnUnreachableOne() throws Exception {
		try {
			// the single-bridge settings of older versions name the bridge the list holds too
			Pref.get().setHueBridgeIp(address);
			Pref.get().setHueBridgeName(KEY);
			PhilipsHueApi.loadHueEntities();
			assertEquals(1, PhilipsHueApi.bridges.size(), "the same bridge once");
			// a stored bridge that nothing answers loads nothing, and the loading goes on
			Pref.get().setHueBridgeIp("");
			Pref.get().setHueConnectedBridges("127.0.0.1:" + StandIn.freePort() + "*" + KEY);
			PhilipsHueApi.loadHueEntities();
			assertTrue(PhilipsHueApi.bridges.get(0).getLights().isEmpty());
		} finally {
			Pref.get().setHueBridgeName("");
			hue.clearLines();
			connect(KEY);
		}
		hue.awaitLine("the client's new event stream", 20000, l -> l.contains("event stream opened"));
	}

	// ---- helpers

	private static HueSource light(String name) {
		for (HueSource l : bridge.getLights()) {
			if (l.getName().equals(name)) {
				return l;
			}
		}
		throw new AssertionError("no light " + name);
	}

	private static HueScene scene(String name) {
		for (HueScene s : bridge.getScenes()) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		throw new AssertionError("no scene " + name);
	}

	private static void set(BaseAction a, HueSource src) {
		a.updateData("kB", address);
		a.updateData("KEY_LIGHT_ID_VALUE", src.id);
		a.updateData("KEY_LIGHT_NAME_VALUE", src.getName());
		a.updateData("KEY_LIGHT_SOURCE_TYPE_VALUE", src.sourceType);
	}

	private static HueLightOnOffAction onOff(HueSource src, int option) {
		HueLightOnOffAction a = new HueLightOnOffAction();
		set(a, src);
		a.updateData("KEY_LIGHT_ON_OFF_VALUE", option);
		return a;
	}

	/** The light as the bridge reports it, read with the test's own request. */
	private static JSONObject lightOnBridge(HueSource src) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + address + "/clip/v2/resource/light/" + src.getIdv2()).openConnection();
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		c.setSSLSocketFactory(ssl.getSocketFactory());
		c.setHostnameVerifier((h, s) -> true);
		c.setRequestProperty("hue-application-key", KEY);
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new JSONObject(body).getJSONArray("data").getJSONObject(0);
	}

	private static void waitFor(String what, FxTestSupport.Check check) throws Exception {
		FxTestSupport.waitFor(what, 15000, check);
	}
}
