/*
 * A sensor device of a Hue bridge (for example a motion sensor), built from the device entry of
 * the v2 resource list. from() reads which motion, light level and temperature services the
 * device lists, looks each one up in the full resource list to learn whether it is enabled and
 * what it last reported, and returns null for devices without any of these services. The v2 id is
 * the device id, which is the owner id that the sensor events carry.
 */
package app.integrations.hue;

import app.core.logging.Logger;
import app.frames.Messages;

import org.json.JSONArray;
import org.json.JSONObject;

public class HueSensor extends HueBaseObject {

	/**
	 * @param device one "device" entry of GET /clip/v2/resource
	 * @param allResources the whole data array of that reply, holding the services by id
	 */
	public static HueSensor from(JSONObject device, JSONArray allResources) {
		JSONArray services = device.optJSONArray("services");
		if (services == null) {
			return null;
		}

		HueSensor sensor = new HueSensor();
		sensor.idv2 = device.optString("id", "");
		JSONObject metadata = device.optJSONObject("metadata");
		sensor.name = metadata != null ? metadata.optString("name", "Unknown name") : "Unknown name";
		sensor.typeString = Messages.getString("Option.Hue_type_sensor");

		for (int i = 0; i < services.length(); i++) {
			JSONObject service = services.optJSONObject(i);
			if (service == null) {
				continue;
			}

			JSONObject resource = findResource(allResources, service.optString("rid", ""));
			switch (service.optString("rtype", "")) {
				case "motion" -> {
					sensor.hasMotionSensor = true;
					sensor.motionSensorEnabled = resource == null || resource.optBoolean("enabled", true);
				}
				case "light_level" -> {
					sensor.hasLightLevelSensor = true;
					sensor.lightLevelSensorEnabled = resource == null || resource.optBoolean("enabled", true);
					JSONObject light = resource == null ? null : resource.optJSONObject("light");
					if (light != null) {
						JSONObject report = light.optJSONObject("light_level_report");
						double level = report != null ? report.optDouble("light_level", 0) : light.optDouble("light_level", 0);
						sensor.setCurrentLight(lightLevelToLux(level));
					}
				}
				case "temperature" -> {
					sensor.hasTemperatureSensor = true;
					sensor.temperatureSensorEnabled = resource == null || resource.optBoolean("enabled", true);
					JSONObject temperature = resource == null ? null : resource.optJSONObject("temperature");
					if (temperature != null) {
						JSONObject report = temperature.optJSONObject("temperature_report");
						sensor.setCurrentTemp(report != null ? report.optDouble("temperature", 0) : temperature.optDouble("temperature", 0));
					}
				}
				default -> {
				}
			}
		}

		if (!sensor.hasMotionSensor && !sensor.hasLightLevelSensor && !sensor.hasTemperatureSensor) {
			return null;
		}
		if (sensor.idv2.isEmpty()) {
			return null;
		}

		return sensor;
	}

	/**
	 * Returns the entry with the given id, or null when the list holds none.
	 */
	static JSONObject findResource(JSONArray allResources, String id) {
		if (allResources == null || id == null || id.isEmpty()) {
			return null;
		}
		for (int i = 0; i < allResources.length(); i++) {
			JSONObject entry = allResources.optJSONObject(i);
			if (entry != null && id.equalsIgnoreCase(entry.optString("id", ""))) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Writes what was found about this sensor to the log.
	 */
	public void debug() {
		Logger.get().log("Philips Hue", "Sensor '" + name + "' (" + idv2 + ")"
				+ " motion: " + hasMotionSensor + (hasMotionSensor ? (motionSensorEnabled ? " (enabled)" : " (disabled)") : "")
				+ ", light level: " + hasLightLevelSensor + (hasLightLevelSensor ? (lightLevelSensorEnabled ? " (enabled) " + getCurrentLightLevel() + " lux" : " (disabled)") : "")
				+ ", temperature: " + hasTemperatureSensor + (hasTemperatureSensor ? (temperatureSensorEnabled ? " (enabled) " + getCurrentTemp() + "C" : " (disabled)") : ""));
	}
}
