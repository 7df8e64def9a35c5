/*
 * Keeps one shared list of Hue bridges, rebuilds it from the preferences, asks each bridge to load
 * its lights, groups, scenes and sensors, and publishes them as dynamic variables that text and
 * if-statements can use. load calls loadHueEntities, which parses the stored pipe-separated bridge
 * list, appends a bridge built from the single-bridge preferences when both are set and no listed
 * bridge has its IP, loads every bridge, logs counts, sorts, and then rebuilds the dynamic menus;
 * the V2 listeners start only after that. The static bridges list is read by every lookup method,
 * changed by addBridge and removeBridgeWithIp, and written back by saveBridges. The V1 helpers
 * build REST URLs from a bridge's IP and username and turn the JSON replies into HueSource and
 * HueScene objects.
 * getStateStringOfGroup captures the state of a group's lights so that setStateOfGroup can replay
 * it later.
 */
package app.integrations.hue;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.utils.HttpUtils;
import app.utils.ImagePool;
import app.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state and static methods, so every caller shares the same bridges list and
 * isUsed flag.
 */
public class PhilipsHueApi {

	/**
	 * The ids follow the type codes given to HueSource below (1 light, 2 room, 3 zone), but the
	 * list runs light, zone, room, so a choice's position is not its id.
	 */
	public static final ArrayList<IntStringPair> sourceTypes = new ArrayList<IntStringPair>();
	static {
		sourceTypes.add(new IntStringPair(HueSource.SOURCE_TYPE_LIGHT, Messages.getString("Option.Hue_type_light")));
		sourceTypes.add(new IntStringPair(HueSource.SOURCE_TYPE_ZONE, Messages.getString("Option.Hue_type_zone")));
		sourceTypes.add(new IntStringPair(HueSource.SOURCE_TYPE_ROOM, Messages.getString("Option.Hue_type_room")));
	}

	/**
	 * Each choice pairs a fixed event id from 1 to 5 with a localized label; callers get the id
	 * from the pair, not from the list position.
	 */
	public static final ArrayList<IntStringPair> buttonEvents = new ArrayList<IntStringPair>();
	static {
		buttonEvents.add(new IntStringPair(1, Messages.getString("Option.Hue_button_event_initial")));
		buttonEvents.add(new IntStringPair(2, Messages.getString("Option.Hue_button_event_repeat")));
		buttonEvents.add(new IntStringPair(3, Messages.getString("Option.Hue_button_event_short_release")));
		buttonEvents.add(new IntStringPair(4, Messages.getString("Option.Hue_button_event_long_release")));
		buttonEvents.add(new IntStringPair(5, Messages.getString("Option.Hue_button_event_long_press")));
	}

	/**
	 * Joins bridge strings in saveBridges, so a bridge's toString must never contain this
	 * character, or loadHueEntities would split it into separate bridges.
	 */
	private static final String SEPARATOR_BRIDGE = "|";
	/**
	 * String.split takes a regular expression, and a bare "|" would match the empty string and
	 * split between every character, so the pipe is escaped here.
	 */
	private static final String SEPARATOR_BRIDGE_REGEX = "\\|";

	public static ArrayList<PhilipsHueBridge> bridges = new ArrayList<PhilipsHueBridge>();

	public static Image iconBridge;
	/**
	 * Starts from the stored preference when the class is initialized; saveIsUsed later sets it to
	 * true once and writes the preference to match.
	 */
	public static AtomicBoolean isUsed = new AtomicBoolean(isUsed());

	public static final String getBaseUrl(PhilipsHueBridge bridge) {
		return "https://" + bridge.getIp() + "/";
	}

	public static final String getAuthUrl(PhilipsHueBridge bridge) {
		return getBaseUrl(bridge) + "api";
	}

	public static final String getBaseApiUserUrl(PhilipsHueBridge bridge) {
		return getBaseUrl(bridge) + "api/" + bridge.getUsername() + "/";
	}

	public static void load(Stage ref) {
		// Bridges, their objects and the dynamic menus are all set up before the V2 listeners are
		// started below.
		loadHueEntities();
		PhilipsHueApi.iconBridge = ImagePool.get().getImage("cat_hue.png", 16, 16);
		PhilipsHueApiV2.startListeners();
	}

	public static void loadHueEntities() {
		// Clearing first means a second call rebuilds the list rather than appending a duplicate
		// of every stored bridge.
		bridges.clear();

		String bridgeData = Pref.get().getHueConnectedBridges();
		// Each piece after the split is parsed separately, and any piece that fromString turns
		// into null is skipped, so unparseable entries are dropped.
		String[] bridgesRaw = bridgeData.split(SEPARATOR_BRIDGE_REGEX);
		for (String bridgeString : bridgesRaw) {
			PhilipsHueBridge bridge = PhilipsHueBridge.fromString(bridgeString);
			if (bridge == null) {
				continue;
			}
			bridges.add(bridge);
		}

		// MIGRATION TASK
		String ip = Pref.get().getHueBridgeIp();
		String username = Pref.get().getHueBridgeName();

		// The extra bridge is added only when both the IP and username preferences are non-blank
		// after trimming and no listed bridge has the same IP.
		if (ip.trim().isEmpty() == false && username.trim().isEmpty() == false) {
			PhilipsHueBridge newBridge = new PhilipsHueBridge();
			newBridge.setIp(ip);
			newBridge.setUsername(username);
			addBridge(newBridge);
		}

		// Every bridge is fully loaded in this loop before any counts are logged or lists sorted
		// in the next one.
		for (PhilipsHueBridge bridge : bridges) {

			if (bridge.supportsV2()) {
				Logger.get().log("Philips Hue", "The Philips Hue bridge (" + bridge.getIp() + ") supports Hue V2!");
			}

			bridge.loadLights();
			bridge.loadGroups();
			bridge.loadScenes();
			bridge.loadIgnoreObjects();

			PhilipsHueApiV2.getSourcesV2(bridge);
		}

		for (PhilipsHueBridge bridge : bridges) {

			String log = "[Lights]  " + bridge.getLights().size() + "\n" + "[Rooms]   " + bridge.getRooms().size()
					+ "\n" + "[Zones]   " + bridge.getZones().size() + "\n" + "[Scenes]  " + bridge.getScenes().size()
					+ "\n" + "[Buttons] " + bridge.getControllers().size() + "\n" + "[Sensors] " + bridge.getSensors().size();

			Logger.get().log("Philips Hue", "Ignored Objects: " + bridge.getIgnoredObjects().size());
			Logger.get().log("Philips Hue", StringUtils.padMultiline(log, 0, 37));

			// Only lights, rooms and zones are sorted, using HueSource's natural ordering; scenes,
			// buttons and sensors keep their load order.
			Collections.sort(bridge.getLights());
			Collections.sort(bridge.getRooms());
			Collections.sort(bridge.getZones());
		}

		// A loaded bridge marks Hue as used; saveIsUsed does nothing if the flag is already set.
		if (bridges.size() > 0) {
			saveIsUsed();
		}

		// Runs after sorting, so the lights and rooms within each menu are built from the sorted
		// lists.
		updateDynamicMenus();
	}

	@SuppressWarnings("unlikely-arg-type")
	private static void updateDynamicMenus() {

		DynamicGroup groupLights = new DynamicGroup(Messages.getString("Option.Hue_type_light"));
		DynamicGroup groupLightsBrightness = new DynamicGroup(Messages.getString("Generic.brightness"));
		DynamicGroup groupLightsOnOff = new DynamicGroup(Messages.getString("General_on") + " / " + Messages.getString("General_off"));

		DynamicGroup groupRooms = new DynamicGroup(Messages.getString("Option.Hue_type_room"));
		DynamicGroup groupRoomsOnOff = new DynamicGroup(Messages.getString("General_on") + " / " + Messages.getString("General_off"));

		DynamicGroup groupZones = new DynamicGroup(Messages.getString("Option.Hue_type_zone"));
		DynamicGroup groupButtons = new DynamicGroup(Messages.getString("Option.Hue_type_button"));

		DynamicGroup groupSensors = new DynamicGroup(Messages.getString("Option.Hue_type_sensor"));
		DynamicGroup groupLuxSensors = new DynamicGroup(Messages.getString("Hue.state.sensor_event_light_level_state"));
		DynamicGroup groupTempSensors = new DynamicGroup(Messages.getString("Hue.state.sensor_event_temperature_state"));

		for (PhilipsHueBridge bridge : bridges) {
			if (bridge.supportsV2() == false) {
				continue;
			}

			for (HueSource light : bridge.getLights()) {
				// For a light id "ab 1" this gives the id "ab 1_br_hue" and the code
				// "$HueLightBrightnessab1", since spaces are removed only from the code.
				String idLightBrightness = light.id + "_br_hue";
				String codeLightBrightness = "$HueLightBrightness" + light.id.replace(" ", "");

				DynamicVar lightVarBrightness = new DynamicVar();
				lightVarBrightness.setId(idLightBrightness);
				lightVarBrightness.setName(light.getName() + " (" + Messages.getString("Generic.brightness") + ")");
				lightVarBrightness.setCode(codeLightBrightness);
				// Replaces every occurrence of the code in the text with the brightness read at
				// that moment; if that throws, the error is logged and the text is returned
				// unchanged.
				lightVarBrightness.setFormatter((var, text) -> {
					try {
						text = text.replace(codeLightBrightness, "" + light.getBrightness());
					} catch (Exception e) {
						Logger.get().logError("DynamicText", "Failed parsing light brightness: " + e.getMessage());
					}
					return text;
				});
				lightVarBrightness.setUseInEvent(false);
				lightVarBrightness.setUseInIfStatement(true);
				lightVarBrightness.setUseInText(true);
				groupLightsBrightness.add(lightVarBrightness);

				// A different suffix keeps this id apart from the brightness variable of the same
				// light.
				String id = light.id + "_oo_hue";
				String code = "$HueLightOnOff" + light.id.replace(" ", "");

				DynamicVar lightVar = new DynamicVar();
				lightVar.setId(id);
				lightVar.setName(light.getName() + " (" + Messages.getString("General_on") + " / " + Messages.getString("General_off") + ")");
				lightVar.setCode(code);
				lightVar.setFormatter((var, text) -> {
					try {
						// Writes the literal words On and Off, not the localized labels used in
						// the variable name.
						text = text.replace(code, light.isOn() ? "On" : "Off");
					} catch (Exception e) {
						Logger.get().logError("DynamicText", "Failed parsing light On Off state: " + e.getMessage());
					}
					return text;
				});
				lightVar.setUseInEvent(false);
				lightVar.setUseInIfStatement(true);
				lightVar.setUseInText(true);
				groupLightsOnOff.add(lightVar);
			}

			// Rooms get only an on/off variable, built the same way as the light one but with the
			// "_oo_room_hue" suffix so it cannot clash with a light's id.
			for (HueSource source : bridge.getRooms()) {
				String id = source.id + "_oo_room_hue";
				String code = "$HueRoomOnOff" + source.id.replace(" ", "");

				DynamicVar lightVar = new DynamicVar();
				lightVar.setId(id);
				lightVar.setName(source.getName() + " (" + Messages.getString("General_on") + " / " + Messages.getString("General_off") + ")");
				lightVar.setCode(code);
				lightVar.setFormatter((var, text) -> {
					try {
						text = text.replace(code, source.isOn() ? "On" : "Off");
					} catch (Exception e) {
						Logger.get().logError("DynamicText", "Failed parsing light On Off state: " + e.getMessage());
					}
					return text;
				});
				lightVar.setUseInEvent(false);
				lightVar.setUseInIfStatement(true);
				lightVar.setUseInText(true);
				groupRoomsOnOff.add(lightVar);
			}

			for (HueSensor sensor : bridge.getSensors()) {
				// Sensor variables are keyed by idv2, not by id.
				String idLux = sensor.idv2 + "_lux_sensor_hue";
				String codeLux = "$HueSensorLux" + sensor.idv2.replace(" ", "");

				DynamicVar luxVar = new DynamicVar();
				luxVar.setId(idLux);
				luxVar.setName(sensor.getName() + " (" + Messages.getString("Hue.state.sensor_event_light_level_state") + ")");
				luxVar.setCode(codeLux);
				// Inserts the light level read when the text is formatted; a failure is logged and
				// leaves the text as it was.
				luxVar.setFormatter((var, text) -> {
					try {
						text = text.replace(codeLux, "" + sensor.getCurrentLightLevel());
					} catch (Exception e) {
						Logger.get().logError("DynamicText", "Failed parsing sensor lux state: " + e.getMessage());
					}
					return text;
				});
				luxVar.setUseInEvent(false);
				luxVar.setUseInIfStatement(true);
				luxVar.setUseInText(true);
				luxVar.setType(1);
				groupLuxSensors.add(luxVar);

				// Every sensor gets a lux variable, but a temperature variable only when the
				// sensor reports that it has a temperature sensor.
				if (sensor.isHasTempertureSensor()) {
					String id = sensor.idv2 + "_temp_sensor_hue";
					String code = "$HueSensorTemp" + sensor.idv2.replace(" ", "");

					DynamicVar tempVar = new DynamicVar();
					tempVar.setId(id);
					tempVar.setName(sensor.getName() + " (" + Messages.getString("Hue.state.sensor_event_temperature_state") + ")");
					tempVar.setCode(code);
					tempVar.setFormatter((var, text) -> {
						try {
							text = text.replace(code, "" + sensor.getCurrentTemp());
						} catch (Exception e) {
							Logger.get().logError("DynamicText", "Failed parsing sensor temperature state: " + e.getMessage());
						}
						return text;
					});
					tempVar.setUseInEvent(false);
					tempVar.setUseInIfStatement(true);
					tempVar.setUseInText(true);
					tempVar.setType(1);
					groupTempSensors.add(tempVar);
				}
			}
		}

		// A subgroup is attached to its parent and sorted only if it holds variables; the parent
		// below is registered only if something was attached.
		if (groupLightsBrightness.isNotEmpty()) {
			groupLights.add(groupLightsBrightness);
			groupLightsBrightness.sortCollectionWithPriority("NO PRIO");
		}

		if (groupLightsOnOff.isNotEmpty()) {
			groupLights.add(groupLightsOnOff);
			groupLightsOnOff.sortCollectionWithPriority("NO PRIO");
		}

		if (groupLights.isNotEmpty()) {
			groupLights.sortCollectionWithPriority("NO PRIO");
			// Every top-level group is registered under the same key "hue".
			DynamicVarManager.get().addGlobalGroupForKey("hue", groupLights, true);
		}

		if (groupRoomsOnOff.isNotEmpty()) {
			groupRooms.add(groupRoomsOnOff);
			groupRoomsOnOff.sortCollectionWithPriority("NO PRIO");
		}

		if (groupRooms.isNotEmpty()) {
			groupRooms.sortCollectionWithPriority("NO PRIO");
			DynamicVarManager.get().addGlobalGroupForKey("hue", groupRooms, true);
		}

		if (groupZones.isNotEmpty()) {
			groupZones.sortCollectionWithPriority("NO PRIO");
			DynamicVarManager.get().addGlobalGroupForKey("hue", groupZones, true);
		}

		if (groupButtons.isNotEmpty()) {
			groupButtons.sortCollectionWithPriority("NO PRIO");
			DynamicVarManager.get().addGlobalGroupForKey("hue", groupButtons, true);
		}

		// The temperature subgroup is added to the sensors group before the lux subgroup.
		if (groupTempSensors.isNotEmpty()) {
			groupSensors.add(groupTempSensors);
			groupTempSensors.sortCollectionWithPriority("NO PRIO");
		}

		if (groupLuxSensors.isNotEmpty()) {
			groupSensors.add(groupLuxSensors);
			groupLuxSensors.sortCollectionWithPriority("NO PRIO");
		}

		if (groupSensors.isNotEmpty()) {
			groupSensors.sortCollectionWithPriority("NO PRIO");
			DynamicVarManager.get().addGlobalGroupForKey("hue", groupSensors, true);
		}
	}

	/**
	 * Builds the string with a leading separator and strips the first character; for bridges A and
	 * B this gives "|A|B" and then "A|B", and an empty list stores an empty string.
	 */
	public static void saveBridges() {
		String saveString = "";
		for (PhilipsHueBridge bridge : bridges) {
			String bridgeString = bridge.toString();
			saveString += SEPARATOR_BRIDGE + bridgeString;
		}
		if (saveString.trim().isEmpty() == false) {
			saveString = saveString.substring(1);
		}

		Pref.get().setHueConnectedBridges(saveString);
	}

	/**
	 * Rejects a bridge whose IP matches an existing one, ignoring case, and returns false; on
	 * success it only adds to memory, so saveBridges must be called to store it.
	 */
	public static boolean addBridge(PhilipsHueBridge bridge) {
		for (PhilipsHueBridge existingBridge : PhilipsHueApi.bridges) {
			if (existingBridge.getIp().equalsIgnoreCase(bridge.getIp()) == false) {
				continue;
			}
			return false;
		}
		bridges.add(bridge);
		return true;
	}

	/**
	 * Returns the first bridge whose IP matches, ignoring case, or null when none does.
	 */
	public static PhilipsHueBridge getBridgeForIp(String ip) {
		for (PhilipsHueBridge existingBridge : PhilipsHueApi.bridges) {
			if (existingBridge.getIp().equalsIgnoreCase(ip) == false) {
				continue;
			}

			return existingBridge;
		}

		return null;
	}

	/**
	 * Removes only the first bridge that matches, and saves the list even when nothing was
	 * removed.
	 */
	public static void removeBridgeWithIp(String ip) {

		int index = -1;
		for (int i = 0; i < bridges.size(); i++) {
			PhilipsHueBridge bridge = bridges.get(i);
			if (bridge.getIp().equalsIgnoreCase(ip) == false) {
				continue;
			}
			index = i;
			break;
		}
		if (index >= 0) {
			bridges.remove(index);
		}
		saveBridges();
	}

	public static boolean hasBridgeWithIp(String ip) {
		for (PhilipsHueBridge existingBridge : PhilipsHueApi.bridges) {
			if (existingBridge.getIp().equalsIgnoreCase(ip) == false) {
				continue;
			}
			return true;
		}
		return false;
	}

	public static final String getLightsBaseUrl(PhilipsHueBridge bridge) {
		return getBaseApiUserUrl(bridge) + "lights";
	}

	public static String getGroupsBaseUrl(PhilipsHueBridge bridge) {
		return getBaseApiUserUrl(bridge) + "groups";
	}

	public static String getScenesBaseUrl(PhilipsHueBridge bridge) {
		return getBaseApiUserUrl(bridge) + "scenes";
	}

	/**
	 * Gives the URL of one light's state resource, for example ".../api/U/lights/5/state".
	 */
	public static final String getSetLightStateUrl(PhilipsHueBridge bridge, String lightId) {
		return getLightsBaseUrl(bridge) + "/" + lightId + "/state";
	}

	/**
	 * Groups are changed through their "action" resource, not "state" as lights are.
	 */
	public static final String getSetGroupStateUrl(PhilipsHueBridge bridge, String sourceId) {
		return getGroupsBaseUrl(bridge) + "/" + sourceId + "/action";
	}

	public static PhilipsHueBridge getFirstBridge() {
		// Returns null when no bridge is loaded, so callers must check for it.
		if (bridges.size() > 0) {
			return bridges.get(0);
		}
		return null;
	}

	public static void getLights(PhilipsHueBridge bridge) {
		// A null bridge is skipped without logging, unlike getGroups and getScenes.
		if (bridge == null) {
			return;
		}

		String lightsJson = HttpUtils.doGetRequest(getLightsBaseUrl(bridge));
		if (lightsJson.trim().isEmpty()) {
			Logger.get().log("Philips Hue", "The Philips Hue bridge (" + bridge.getIp() + ") does not have any lights");
			return;
		}

		// A reply that is exactly "error", in any case, is logged and ignored; any other reply
		// that is not valid JSON makes the JSONObject constructor throw to the caller.
		if (lightsJson.equalsIgnoreCase("error")) {
			Logger.get().logError("Philips Hue", "The Philips Hue bridge (" + bridge.getIp() + ") cannot be parsed due to an error: " + lightsJson);
			return;
		}

		JSONObject lights = new JSONObject(lightsJson);
		Iterator<String> keys = lights.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Only object-valued entries become lights; the key is the bridge's light id, a
			// missing name or type falls back to a default, and the type code is 1.
			if (lights.get(key) instanceof JSONObject) {

				String name = ((JSONObject) lights.get(key)).optString("name", "Unknown name");
				String type = ((JSONObject) lights.get(key)).optString("type", "Unknown Type");
				HueSource light = new HueSource(key, name, type, HueSource.SOURCE_TYPE_LIGHT);

				bridge.addLight(light);
			}
		}
	}

	public static void getGroups(PhilipsHueBridge bridge) {
		if (bridge == null) {
			Logger.get().logError("Philips Hue", "The selected bridge does not appear to exist anymore. Cannot load groups (Zones and Rooms).");
			return;
		}

		String roomsJson = HttpUtils.doGetRequest(getGroupsBaseUrl(bridge));
		if (roomsJson.trim().isEmpty()) {
			Logger.get().log("Philips Hue", "The Philips Hue bridge (" + bridge.getIp() + ") does not have any groups");
			return;
		}

		if (roomsJson.equalsIgnoreCase("error")) {
			Logger.get().logError("Philips Hue", "The Philips Hue bridge (" + bridge.getIp() + ") cannot be parsed due to an error: " + roomsJson);
			return;
		}

		JSONObject rooms = new JSONObject(roomsJson);
		Iterator<String> keys = rooms.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (rooms.get(key) instanceof JSONObject) {

				String name = ((JSONObject) rooms.get(key)).optString("name", "Unknown name");
				String type = ((JSONObject) rooms.get(key)).optString("type", "Unknown Type");

				// Only groups typed Room or Zone, in any case, are kept, with type codes 2 and 3;
				// every other group type is ignored.
				if (type.equalsIgnoreCase("Room")) {
					HueSource room = new HueSource(key, name, type, HueSource.SOURCE_TYPE_ROOM);
					bridge.addRoom(room);
				}

				if (type.equalsIgnoreCase("Zone")) {
					HueSource zone = new HueSource(key, name, type, HueSource.SOURCE_TYPE_ZONE);
					bridge.addZone(zone);
				}
			}
		}
	}

	public static void getScenes(PhilipsHueBridge bridge) {
		if (bridge == null) {
			Logger.get().logError("Philips Hue", "The selected bridge does not appear to exist anymore. Cannot load groups (Zones and Rooms).");
			return;
		}

		String scenesJson = HttpUtils.doGetRequest(getScenesBaseUrl(bridge));
		if (scenesJson.trim().isEmpty()) {
			Logger.get().log("Philips Hue", "The Philips Hue bridge (" + bridge.getIp() + ") does not have any scenes");
			return;
		}

		if (scenesJson.equalsIgnoreCase("error")) {
			Logger.get().logError("Philips Hue", "The Philips Hue bridge (" + bridge.getIp() + ") cannot be parsed due to an error: " + scenesJson);
			return;
		}

		JSONObject scenes = new JSONObject(scenesJson);
		Iterator<String> keys = scenes.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (scenes.get(key) instanceof JSONObject) {
				// Each scene is built from its own JSON object plus its key as the id.
				HueScene scene = HueScene.fromJson((JSONObject) scenes.get(key), key);
				bridge.addScene(scene);
			}
		}
	}

	/**
	 * Reads the preference on each call, unlike the isUsed field, which only reflects it at
	 * startup and after saveIsUsed.
	 */
	public static boolean isUsed() {
		return Pref.get().isHueUsed();
	}

	/**
	 * The flag is checked first, so the preference is written at most once while the flag stays
	 * true.
	 */
	public static void saveIsUsed() {
		if (isUsed.get()) {
			return;
		}
		isUsed.set(true);

		Pref.get().setHueUsed(true);
	}

	/**
	 * True if the stored flag is set or at least one bridge is loaded.
	 */
	public static boolean isSetupByUser() {
		if (isUsed()) {
			return true;
		}

		if (bridges.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Searches each bridge's lights, then rooms, then zones before moving to the next bridge, and
	 * returns the first match ignoring case, so a light and a group with the same id on one bridge
	 * resolve to the light.
	 */
	public static HueSource getSourceFromId(String currentSourceId) {
		for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
			for (HueSource light : bridge.getLights()) {
				if (light.id.equalsIgnoreCase(currentSourceId) == false) {
					continue;
				}

				return light;
			}

			for (HueSource room : bridge.getRooms()) {
				if (room.id.equalsIgnoreCase(currentSourceId) == false) {
					continue;
				}

				return room;
			}

			for (HueSource zone : bridge.getZones()) {
				if (zone.id.equalsIgnoreCase(currentSourceId) == false) {
					continue;
				}

				return zone;
			}
		}

		return null;
	}

	/**
	 * Accepts ids with a resource prefix: for type 1, "/lights/7" is compared as "7"; for rooms
	 * and zones, "/groups/7" is compared as "7". Ids without a prefix still match because replace
	 * then changes nothing, and type 0 tries lights, then rooms, then zones.
	 */
	public static HueSource getSourceFromIdV2(String sourceId, int sourceType) {
		for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {

			// 0 matches any type, 1 = light, 2 = room, 3 = zone
			if (sourceType == 0 || sourceType == HueSource.SOURCE_TYPE_LIGHT) {
				for (HueSource light : bridge.getLights()) {
					if (light.id.equalsIgnoreCase(sourceId.replace("/lights/", "")) == false) {
						continue;
					}
					return light;
				}
			}

			if (sourceType == 0 || sourceType == HueSource.SOURCE_TYPE_ROOM) {
				for (HueSource room : bridge.getRooms()) {
					if (room.id.equalsIgnoreCase(sourceId.replace("/groups/", "")) == false) {
						continue;
					}
					return room;
				}
			}

			if (sourceType == 0 || sourceType == HueSource.SOURCE_TYPE_ZONE) {
				for (HueSource zone : bridge.getZones()) {
					if (zone.id.equalsIgnoreCase(sourceId.replace("/groups/", "")) == false) {
						continue;
					}
					return zone;
				}
			}
		}

		return null;
	}

	public static HueSource getRoomById(String roomId) {
		for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
			for (HueSource source : bridge.getRooms()) {
				// Matches either the id as given or the id with "/groups/" removed, so both "4"
				// and "/groups/4" find room 4.
				if (source.id.equalsIgnoreCase(roomId) == false && source.id.equalsIgnoreCase(roomId.replace("/groups/", "")) == false) {
					continue;
				}

				return source;
			}
		}

		return null;
	}

	public static HueSource getZoneById(String zoneId) {
		for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
			for (HueSource source : bridge.getZones()) {
				if (source.id.equalsIgnoreCase(zoneId) == false && source.id.equalsIgnoreCase(zoneId.replace("/groups/", "")) == false) {
					continue;
				}

				return source;
			}
		}

		return null;
	}

	/**
	 * Sends one GET for the group and one per member light. The result is a JSON object keyed by
	 * light id; for group lights ["3","4"] it gives {"3":{...},"4":{...}}. It returns "{}" when
	 * the group reply has no "lights" array.
	 */
	public static String getStateStringOfGroup(PhilipsHueBridge bridge, String groupId) {
		Logger.get().log("Philips Hue", "The Philips Hue bridge (" + bridge.getIp() + ") cannot find lights for group id: " + groupId);

		String result = HttpUtils.doGetRequest(getGroupsBaseUrl(bridge) + "/" + groupId);

		JSONObject groupJson = new JSONObject(result);

		if (groupJson.has("lights")) {
			JSONArray lights = groupJson.getJSONArray("lights");

			JSONObject lightStates = new JSONObject();
			for (int i = 0; i < lights.length(); i++) {
				String lightId = lights.getString(i);

				String lightStateString = HttpUtils.doGetRequest(getLightsBaseUrl(bridge) + "/" + lightId);
				JSONObject lightJson = new JSONObject(lightStateString.toString());

				if (lightJson.has("state")) {
					// get throws if "on" or "bri" is missing, while hue and sat are copied only
					// when present.
					JSONObject lightState = lightJson.getJSONObject("state");

					JSONObject reorderedState = new JSONObject();
					// Add the fields in the desired order
					reorderedState.put("on", lightState.get("on"));
					reorderedState.put("bri", lightState.get("bri"));
					if (lightState.has("hue")) {
						reorderedState.put("hue", lightState.get("hue"));
					}
					if (lightState.has("sat")) {
						reorderedState.put("sat", lightState.get("sat"));
					}

					// Stored as 0 here; setStateOfGroup replaces it with its own transition time
					// when the state is replayed.
					reorderedState.put("transitiontime", 0);

					// Add the updated state to the lights object
					lightStates.put(lightId, reorderedState);
				} else {
					// A light whose reply has no "state" is logged and left out of the result, so
					// it will not be restored later.
					Logger.get().logError("Philips Hue", "Light in group does not have a state (lightid=" + lightId + ")");
				}
			}

			return lightStates.toString();
		}

		Logger.get().logError("Philips Hue", "The Philips Hue bridge (" + bridge.getIp() + ") cannot find lights for group id: " + groupId);
		return "{}";
	}

	/**
	 * Expects the JSON made by getStateStringOfGroup: each key is a light id, and that light's
	 * state is sent as one PUT to its state URL with transitiontime replaced. The group id appears
	 * only in the log, and the PUT replies are not read.
	 */
	public static void setStateOfGroup(PhilipsHueBridge bridge, String groupId, String jsonString, int transitionTime) {
		JSONObject lightStates = new JSONObject(jsonString);

		for (String lightId : lightStates.keySet()) {
			JSONObject stateJson = lightStates.getJSONObject(lightId);
			stateJson.put("transitiontime", transitionTime);

			Logger.get().log("Philips Hue", "Restoring from group (" + groupId + ") light: " + lightId + " with state: " + stateJson.toString());
			HttpUtils.doPutRequest(getLightsBaseUrl(bridge) + "/" + lightId + "/state", stateJson.toString());
		}
	}
}
