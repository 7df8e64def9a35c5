/*
 * Common base of the sensor-like objects a Hue bridge reports through the v2 API: sensor devices,
 * v2 rooms and ignored objects. It holds the v2 id, the name and a type label, which kinds of
 * sensor service the object offers (light level, motion, temperature) and whether each is enabled,
 * and the latest light level in lux and temperature that events stored. The two static title
 * entries head the sections of the sensor pickers; toString gives the name the pickers show.
 */
package app.integrations.hue;

import app.frames.Messages;

public class HueBaseObject {

	/**
	 * Section titles of the sensor pickers; they carry no id, so choosing one matches no event.
	 */
	public static final HueBaseObject LIST_TITLE_MOCKUP_SENSORS = new HueBaseObject("", "--- " + Messages.getString("Option.Hue_type_sensor") + " ---", "");
	public static final HueBaseObject LIST_TITLE_MOCKUP_ROOMS = new HueBaseObject("", "--- " + Messages.getString("Option.Hue_type_room") + " ---", "");

	/**
	 * The v2 id that events carry as owner id; for a sensor this is the device id.
	 */
	public String idv2 = "";
	protected String name = "";
	protected String typeString = "";

	protected boolean hasLightLevelSensor = false;
	protected boolean lightLevelSensorEnabled = false;
	protected boolean hasMotionSensor = false;
	protected boolean motionSensorEnabled = false;
	protected boolean hasTemperatureSensor = false;
	protected boolean temperatureSensorEnabled = false;

	/**
	 * Light level in lux and temperature in degrees Celsius, as last reported.
	 */
	private int currentLight = 0;
	private double currentTemp = 0;

	protected HueBaseObject() {
	}

	protected HueBaseObject(String idv2, String name, String typeString) {
		this.idv2 = idv2;
		this.name = name;
		this.typeString = typeString;
	}

	public String getIdv2() {
		return idv2;
	}

	public String getName() {
		return name;
	}

	public String getTypeString() {
		return typeString;
	}

	/**
	 * Only HueIgnoredObject answers false; its light and temperature events are dropped.
	 */
	public boolean isNotIgnored() {
		return true;
	}

	public void setCurrentLight(int lux) {
		this.currentLight = lux;
	}

	public int getCurrentLightLevel() {
		return currentLight;
	}

	public void setCurrentTemp(double temp) {
		this.currentTemp = temp;
	}

	public double getCurrentTemp() {
		return currentTemp;
	}

	public boolean isHasLightLevelSensor() {
		return hasLightLevelSensor;
	}

	public boolean isIshasLightLevelSensorEnabled() {
		return lightLevelSensorEnabled;
	}

	public boolean isHasMotionSensor() {
		return hasMotionSensor;
	}

	public boolean isIshasMotionSensorEnabled() {
		return motionSensorEnabled;
	}

	public boolean isHasTempertureSensor() {
		return hasTemperatureSensor;
	}

	public boolean isTempertureSensorEnabled() {
		return temperatureSensorEnabled;
	}

	/**
	 * Converts the bridge's logarithmic light level to lux: 10^((level - 1) / 10000).
	 */
	protected static int lightLevelToLux(double lightLevel) {
		return (int) Math.pow(10, (lightLevel - 1) / 10000);
	}

	@Override
	public String toString() {
		return name;
	}
}
