/*
 * Defines the local states that Hue events fill in. Each StateInfo is built from an id, a display
 * name looked up in Messages, and a $local{...} placeholder. They are static finals, so all of
 * them are created once when the class first loads, and Messages must already be able to resolve
 * those keys at that point.
 */
package app.integrations.hue;

import app.core.states.StateInfo;
import app.frames.Messages;

public class PhilipsHueStates {
	//color_event_new_color
	public static final StateInfo LOCAL_STATE_COLOR_EVENT_NEW_COLOR_HEX = new StateInfo(
        "HUE_LOCAL_COLOR_EVENT_NEW_COLOR_HEX", Messages.getString("Hue.state.color_event_new_color"), "$local{HueColorEventNewColor}");

	//brightness_event_new_brightness
		public static final StateInfo LOCAL_STATE_BRIGHTNESS_EVENT_NEW_BRIGHTNESS = new StateInfo(
	        "LOCAL_STATE_BRIGHTNESS_EVENT_NEW_BRIGHTNESS", Messages.getString("Hue.state.brightness_event_new_brightness"), "$local{HueBrightnessEventNewBrightness}");
		//brightness_event_new_brightness_rounded
		public static final StateInfo LOCAL_STATE_BRIGHTNESS_EVENT_NEW_BRIGHTNESS_ROUNDED = new StateInfo(
		        "LOCAL_STATE_BRIGHTNESS_EVENT_NEW_ROUNDED_BRIGHTNESS", Messages.getString("Hue.state.brightness_event_new_brightness_rounded"), "$local{HueBrightnessEventNewBrightnessRounded}");
	
		/**
		 * The sensor states use their constant names as ids, with placeholders for the light level
		 * and temperature readings.
		 */
		public static final StateInfo LOCAL_STATE_SENSOR_LIGHTLEVEL_EVENT = new StateInfo(
		        "LOCAL_STATE_SENSOR_LIGHTLEVEL_EVENT", Messages.getString("Hue.state.sensor_event_light_level_state"), "$local{HueSensorLightLevel}");
		
		public static final StateInfo LOCAL_STATE_SENSOR_TEMPERATURE_EVENT = new StateInfo(
		        "LOCAL_STATE_SENSOR_TEMPERATURE_EVENT", Messages.getString("Hue.state.sensor_event_temperature_state"), "$local{HueSensorTemperature}");

}
