/*
 * Turns one sub-event object from the lighting event JSON into a typed record, then replays it
 * into the app by updating cached source state, logging and triggering registry events. from()
 * checks the JSON keys in a fixed order. Only the first key that matches is parsed, and it sets a
 * type code, one or two untyped values and the ids. notifyTouchPortal() switches on that type code
 * and casts value01/value02 back to the exact boxed types that from() stored, so the two methods
 * must stay in step. creationtime is never set here, so a caller must set it before instances are
 * sorted through compareTo().
 */
package app.integrations.hue;

import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.integrations.hue.events.HueButtonPressedEvent;
import app.integrations.hue.events.HueLightBrightnessChangedEvent;
import app.integrations.hue.events.HueLightColorChangeEvent;
import app.integrations.hue.events.HueLightOnOffEvent;
import app.integrations.hue.events.HueSensorLightLevelEvent;
import app.integrations.hue.events.HueSensorMotionEvent;
import app.integrations.hue.events.HueSensorTemperatureEvent;
import app.section.events.EventRegistry;
import app.section.events.msg.EventRegistryTriggerMsg;
import app.utils.JSONTools;

import java.time.Instant;

import org.json.JSONObject;

/**
 * Instances are mutable and ordered only by creationtime, so two different sub-events created at
 * the same instant compare as equal.
 */
public class PhilipsHueSubEvent implements Comparable<PhilipsHueSubEvent> {
    /**
     * Each type code fixes what the value fields hold: ON_OFF a Boolean, COLOR two Doubles (x, y),
     * DIMMING a Double, BATTERY_LEVEL an Integer, BUTTON_PRESSED and CONNECTIVITY a String,
     * MOTION_DETECTION a Boolean, LIGHT_DETECTION and TEMP_DETECTION a Double. POWER_UP stores no
     * value, and UNKNOWN remains when parsing failed or no key was recognised.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_ON_OFF = 1;
    public static final int TYPE_COLOR = 2;
    public static final int TYPE_COLOR_TEMPERATURE = 3;

    public static final int TYPE_DIMMING = 4;
    public static final int TYPE_BATTERY_LEVEL = 5;
    public static final int TYPE_POWER_UP = 6;
    public static final int TYPE_BUTTON_PRESSED = 7;
    public static final int TYPE_CONNECTIVITY = 8;
    public static final int TYPE_MOTION_DETECTION = 9;
    public static final int TYPE_LIGHT_DETECTION = 10;
    public static final int TYPE_TEMP_DETECTION = 11;

    /**
     * Defaults are empty strings rather than null, so the replace/contains calls in
     * notifyTouchPortal work even when a key was absent. idv1 holds the "id_v1" path such as
     * "/lights/<id>", and idv2 holds "id".
     */
    private String idv1 = "";
    private String idv2 = "";
    /**
     * Owner "rid" of a button or sensor sub-event; the sensor cases try it before idv2 when
     * resolving the source.
     */
    private String parentIdv2 = "";
    private int type = TYPE_UNKNOWN;

    /**
     * Untyped on purpose of the shared switch: notifyTouchPortal casts these by type. Storing,
     * say, an Integer where a cast expects double would throw ClassCastException there, not here.
     */
    private Object value01 = null;
    private Object value02 = null;

    /**
     * Left null by from(); compareTo dereferences it on both sides, so it must be set first.
     */
    private Instant creationtime;

    /**
     * Delegates to Instant ordering, earliest first; both creationtime values must be non-null.
     */
    public int compareTo(PhilipsHueSubEvent o){
        return this.creationtime.compareTo(o.creationtime);
    }

    /**
     *                 Parsing the following type of message
     *                 {
     *                     "id_v1": "/lights/<id>",
     *                     "id": "<id>",
     *                     "on": {
     *                       "on": false
     *                     },
     *                     "type": "light"
     *                   }
     */
    public static PhilipsHueSubEvent from(JSONObject subEvent){
        // A new instance is always returned, even for null input or a parse failure. Callers tell
        // the cases apart by getType() == TYPE_UNKNOWN.
        PhilipsHueSubEvent newSubEvent = new PhilipsHueSubEvent();


        if(subEvent != null) {
            // Ids are copied before any branch, so even a failed or ignored sub-event still
            // carries them for logging.
            newSubEvent.setIdv1(subEvent.optString("id_v1", ""));
            newSubEvent.setIdv2(subEvent.optString("id", ""));

            // Only the first matching key is parsed. An object holding both "on" and "dimming"
            // becomes TYPE_ON_OFF and its brightness is dropped. "type" is checked last because it
            // is present alongside the other keys.
            if(subEvent.has("on")){
                // If getJSONObject or getBoolean throws, the setters are skipped, so the type
                // stays UNKNOWN rather than half-filled.
                try {
                    boolean isOn = subEvent.getJSONObject("on").getBoolean("on");

                    newSubEvent.setValue01(isOn);
                    newSubEvent.setType(TYPE_ON_OFF);
                } catch(Exception e) {
                    Logger.get().logError("Philips Hue", "Failed to parse sub event: " + subEvent.toString());
                    Logger.get().logError("Philips Hue", "Reason: " + e.getMessage());
                }
            }else if(subEvent.has("color")){
                try {
                    // Both coordinates are read before either setter runs, so a missing "y" leaves
                    // value01 null as well as value02.
                    double x = subEvent.getJSONObject("color").getJSONObject("xy").getDouble("x");
                    double y = subEvent.getJSONObject("color").getJSONObject("xy").getDouble("y");

                    newSubEvent.setValue01(x);
                    newSubEvent.setValue02(y);
                    newSubEvent.setType(TYPE_COLOR);
                } catch(Exception e) {
                    Logger.get().logError("Philips Hue", "Failed to parse sub event: " + subEvent.toString());
                    Logger.get().logError("Philips Hue", "Reason: " + e.getMessage());
                }
            }else if(subEvent.has("dimming")){
                try {
                    double brightness = subEvent.getJSONObject("dimming").getDouble("brightness");

                    newSubEvent.setValue01(brightness);
                    newSubEvent.setType(TYPE_DIMMING);
                } catch(Exception e) {
                    Logger.get().logError("Philips Hue", "Failed to parse sub event: " + subEvent.toString());
                    Logger.get().logError("Philips Hue", "Reason: " + e.getMessage());
                }
            } else if(subEvent.has("power_state")){
                try {
                    // Both power_state fields are read before setType, so either one missing makes
                    // the branch fail with type UNKNOWN.
                    int batteryLevel = subEvent.getJSONObject("power_state").getInt("battery_level");
                    String batteryState = subEvent.getJSONObject("power_state").getString("battery_state");

                    newSubEvent.setValue01(batteryLevel);
                    newSubEvent.setType(TYPE_BATTERY_LEVEL);
                } catch(Exception e) {
                    Logger.get().logError("Philips Hue", "Failed to parse sub event: " + subEvent.toString());
                    Logger.get().logError("Philips Hue", "Reason: " + e.getMessage());
                }
            } else if(subEvent.has("powerup")){
                try {

                    // A powerup object carries no value here; only the type code is recorded.
                    newSubEvent.setType(TYPE_POWER_UP);
                } catch(Exception e) {
                    Logger.get().logError("Philips Hue", "Failed to parse sub event: " + subEvent.toString());
                    Logger.get().logError("Philips Hue", "Reason: " + e.getMessage());
                }
            } else if(subEvent.has("button")){
                try {

                    String buttonEvent = subEvent.getJSONObject("button").getJSONObject("button_report").getString("event");
                    newSubEvent.setValue01(buttonEvent);
                    newSubEvent.setType(TYPE_BUTTON_PRESSED);

                    // The type is set before this owner lookup, so a failure here would leave a
                    // BUTTON_PRESSED event whose parentIdv2 is still "".
                    newSubEvent.setParentIdv2(JSONTools.getTraverseObjectString(subEvent,"owner", "rid"));
                } catch(Exception e) {
                    Logger.get().logError("Philips Hue", "Failed to parse sub event: " + subEvent.toString());
                    Logger.get().logError("Philips Hue", "Reason: " + e.getMessage());
                }
            } else if(subEvent.has("motion")){
                try {

                    // Same pattern as the button branch: the value and type first, then the owner
                    // rid used to resolve the sensor device.
                    boolean isMotion = subEvent.getJSONObject("motion").getJSONObject("motion_report").getBoolean("motion");
                    newSubEvent.setValue01(isMotion);
                    newSubEvent.setType(TYPE_MOTION_DETECTION);

                    newSubEvent.setParentIdv2(JSONTools.getTraverseObjectString(subEvent,"owner", "rid"));
                } catch(Exception e) {
                    Logger.get().logError("Philips Hue", "Failed to parse sub event: " + subEvent.toString());
                    Logger.get().logError("Philips Hue", "Reason: " + e.getMessage());
                }
            } else if(subEvent.has("temperature")){
                try {

                    double temp = subEvent.getJSONObject("temperature").getJSONObject("temperature_report").getDouble("temperature");
                    newSubEvent.setValue01(temp);
                    newSubEvent.setType(TYPE_TEMP_DETECTION);

                    newSubEvent.setParentIdv2(JSONTools.getTraverseObjectString(subEvent,"owner", "rid"));
                } catch(Exception e) {
                    Logger.get().logError("Philips Hue", "Failed to parse sub event: " + subEvent.toString());
                    Logger.get().logError("Philips Hue", "Reason: " + e.getMessage());
                }
            } else if(subEvent.has("light")){
                try {

                    // The raw logarithmic light_level is stored as is; conversion to lux happens
                    // only in notifyTouchPortal.
                    double temp = subEvent.getJSONObject("light").getJSONObject("light_level_report").getDouble("light_level");
                    newSubEvent.setValue01(temp);
                    newSubEvent.setType(TYPE_LIGHT_DETECTION);

                    newSubEvent.setParentIdv2(JSONTools.getTraverseObjectString(subEvent,"owner", "rid"));
                } catch(Exception e) {
                    Logger.get().logError("Philips Hue", "Failed to parse sub event: " + subEvent.toString());
                    Logger.get().logError("Philips Hue", "Reason: " + e.getMessage());
                }
            } else if(subEvent.has("device_software_update")){
                // Do nothing
            } else if(subEvent.has("sensitivity")){
                // Do nothing
            } else if(subEvent.has("device")){
                // Do nothing
            } else if(subEvent.has("scene")){
                // Do nothing
            } else if(subEvent.has("type")){
                try {
                    // getString throws if "type" is not a string, which lands in the catch below
                    // and leaves UNKNOWN.
                    String subsubType = subEvent.getString("type");

                    // Only zigbee_connectivity is mapped; any other type value is logged at normal
                    // level and stays UNKNOWN.
                    switch(subsubType){
                        case "zigbee_connectivity":
                            /*
                             {
                               "id": "<id>",
                               "id_v1": "/sensors/6",
                               "owner": {
                                 "rid": "<id>",
                                 "rtype": "device"
                               },
                               "status": "connected",
                               "type": "zigbee_connectivity"
                             }
                             */
                            String connectivityEvent = subEvent.getString("status");

                            // The status text, for example "connected", is stored verbatim as
                            // value01.
                            newSubEvent.setValue01(connectivityEvent);
                            newSubEvent.setType(TYPE_CONNECTIVITY);
                            break;
                        default:
                            Logger.get().log("Philips Hue", "Unknown Sub Event: " + subEvent.toString());
                    }
                } catch(Exception e) {
                    Logger.get().logError("Philips Hue", "Failed to parse sub event: " + subEvent.toString());
                    Logger.get().logError("Philips Hue", "Reason: " + e.getMessage());
                }
            }else{
                // Unrecognised objects are logged, not treated as errors, and come back as
                // UNKNOWN.
                Logger.get().log("Philips Hue", "Unknown sub event: " + subEvent.toString());
            }

        }

        return newSubEvent;
    }

    public String getIdv1() {
        return idv1;
    }

    public void setIdv1(String idv1) {
        this.idv1 = idv1;
    }

    public String getIdv2() {
        return idv2;
    }

    public void setIdv2(String idv2) {
        this.idv2 = idv2;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getValue01() {
        return value01;
    }

    public void setValue01(Object value01) {
        this.value01 = value01;
    }

    public Object getValue02() {
        return value02;
    }

    public void setValue02(Object value02) {
        this.value02 = value02;
    }

    public Instant getCreationtime() {
        return creationtime;
    }

    public void setCreationtime(Instant creationtime) {
        this.creationtime = creationtime;
    }

    public String getParentIdv2() {
        return parentIdv2;
    }

    public void setParentIdv2(String parentIdv2) {
        this.parentIdv2 = parentIdv2;
    }

    /**
     * Strips one prefix per attempt and tries light, then room, then zone lookups. For "/groups/5"
     * the light lookup receives "/groups/5" unchanged, and the room lookup receives "5". Rooms win
     * over zones when both match. The argument is used, not the field.
     */
    public HueSource getSourceById(String idv1){
        HueSource source = PhilipsHueApi.getSourceFromId(idv1.replace("/lights/", ""));
        if(source == null){
            source = PhilipsHueApi.getRoomById(idv1.replace("/groups/", ""));
        }
        if(source == null){
            source = PhilipsHueApi.getZoneById(idv1.replace("/groups/", ""));
        }

        return source;
    }

    /**
     * Must run on an instance built by from(): every case unboxes value01/value02 with the type
     * that branch stored. A null value in a case that expects one throws NullPointerException.
     */
    public void notifyTouchPortal(){
        switch (type){
            case TYPE_ON_OFF:
                HueSource srcForOnOff = getSourceById(idv1);

                if(srcForOnOff != null) {
                    // Only when the source resolves is its cached state updated and the on/off
                    // event fired; otherwise just a warning is logged.
                    Logger.get().log("Philips Hue", srcForOnOff.getSourceTypePrettyString() + " '" + srcForOnOff.getName() + "' turned " + (((boolean)value01)?"ON":"OFF"));
                    srcForOnOff.setOn((Boolean)value01);

                    // Notify events (Hue: Light on/off)
                    EventRegistryTriggerMsg msg = new EventRegistryTriggerMsg(HueLightOnOffEvent.TYPE);
                    msg.addData("state", (boolean)value01);
                    // Both prefixes are removed for the event id, and isLight comes from the path
                    // text. "/lights/3" gives id "3" with isLight true, and "/groups/7" gives "7"
                    // with false.
                    msg.addData("id", idv1.replace("/lights/", "").replace("/groups/", ""));
                    msg.addData("isLight", idv1.contains("lights"));
                    msg.setLocalStates(new LocalStates());
                    EventRegistry.get().triggerEvents(msg);
                } else {
                    Logger.get().logWarning("Philips Hue", "Device " + idv1 + " turned " + (((boolean)value01)?"ON":"OFF") + " but can't be found as a source. No events are triggered.");
                }
                break;

            case TYPE_COLOR:
                HueSource srcForColor = getSourceById(idv1);

                // Unlike on/off, the color event below fires even when no source resolves. Only
                // the cached x/y update is skipped.
                String hex = xyToHex100((double)value01, (double)value02);

                if(srcForColor != null) {
                    Logger.get().log("Philips Hue", srcForColor.getSourceTypePrettyString() + " '" + srcForColor.getName() + " turned to color " + hex);
                } else {
                    Logger.get().log("Philips Hue", "Device " + idv1 + " turned " + hex);
                }
                if(srcForColor != null) {
                    srcForColor.setColorX((Double)value01);
                    srcForColor.setColorY((Double)value02);
                }

                // LOCAL Variables:
                LocalStates ls = new LocalStates();
                // The hex color is exposed to handlers both as a local state and as the "color"
                // event data.
                ls.add(PhilipsHueStates.LOCAL_STATE_COLOR_EVENT_NEW_COLOR_HEX.code, hex);

                // Notify events (Hue: Light color changed)
                EventRegistryTriggerMsg msgHueColorChange = new EventRegistryTriggerMsg(HueLightColorChangeEvent.TYPE);
                msgHueColorChange.addData("color", hex);
                msgHueColorChange.addData("id", idv1.replace("/lights/", "").replace("/groups/", ""));
                msgHueColorChange.addData("isLight", idv1.contains("lights"));
                msgHueColorChange.setLocalStates(ls);
                EventRegistry.get().triggerEvents(msgHueColorChange);

                break;

            case TYPE_DIMMING:
                HueSource srcDimming = getSourceById(idv1);

                if(srcDimming != null) {
                    Logger.get().log("Philips Hue", srcDimming.getSourceTypePrettyString() + " '" + srcDimming.getName() + " dimmed to " + (double)value01);
                    srcDimming.setBrightness((Double)value01);

                    // LOCAL Variables:
                    LocalStates lsDimming = new LocalStates();
                    // Two local states carry the same brightness: the raw value and the rounded
                    // one. For example, 57.48 gives "57.48" and "57", since Math.round yields a
                    // long.
                    lsDimming.add(PhilipsHueStates.LOCAL_STATE_BRIGHTNESS_EVENT_NEW_BRIGHTNESS.code, "" + value01);
                    lsDimming.add(PhilipsHueStates.LOCAL_STATE_BRIGHTNESS_EVENT_NEW_BRIGHTNESS_ROUNDED.code, "" + Math.round((double)value01));

                    // Notify events (Light Dimmed)
                    EventRegistryTriggerMsg msgDimmedEvent = new EventRegistryTriggerMsg(HueLightBrightnessChangedEvent.TYPE);
                    msgDimmedEvent.addData("brightness", ((double)value01));
                    msgDimmedEvent.addData("id", idv1.replace("/lights/", "").replace("/groups/", ""));
                    msgDimmedEvent.addData("isLight", idv1.contains("lights"));
                    msgDimmedEvent.setLocalStates(lsDimming);
                    EventRegistry.get().triggerEvents(msgDimmedEvent);

                    // Notify states (Light Dimmed)
                    StateAwarenessManager.getInstance().setConnectorState("HueBrightness_" + idv2, (Double)value01, true);

                } else {
                    Logger.get().log("Philips Hue", "Device " + idv1 + " dimmed to " + (double)value01 + " [No reference found for device]");
                }
                break;

            // Battery level is only logged. value01 is concatenated, not cast, so the Integer
            // needs no unboxing.
            case TYPE_BATTERY_LEVEL:
                HueSource srcBattery = getSourceById(idv1);

                if(srcBattery != null) {
                    Logger.get().log("Philips Hue", srcBattery.getSourceTypePrettyString() + " '" + srcBattery.getName() + "' battery level to " + value01);
                } else {
                    Logger.get().log("Philips Hue", "Unknown Device '" + idv1 + "' battery level to " + value01);
                }
                break;

            case TYPE_POWER_UP:
                HueSource srcPwr = getSourceById(idv1);

                if(srcPwr != null) {
                    Logger.get().log("Philips Hue", srcPwr.getSourceTypePrettyString() + " '" + srcPwr.getName() + "' powered up. ");
                } else {
                    Logger.get().log("Philips Hue", "Unknown Device '" + idv1 + "' powered up. ");
                }
                break;

            case TYPE_BUTTON_PRESSED:
                // The button is resolved through its owner device, not through idv1.
                HueController srcController = PhilipsHueApiV2.getControllerById(parentIdv2);


                if(srcController != null) {
                    Logger.get().log("Philips Hue", "[Device] " + srcController.getName() + " [Path] " + idv1 +  " [Index] " + srcController.getControlIdOfButtonWithId(idv2) + " [Event] " + value01);
                } else {
                    Logger.get().log("Philips Hue", "Device " + idv1 + " button event " + value01);
                }

                // Notify events (Hue: Button pressed)
                EventRegistryTriggerMsg msgButtonPressed = new EventRegistryTriggerMsg(HueButtonPressedEvent.TYPE);
                msgButtonPressed.addData("event", value01);
                msgButtonPressed.addData("deviceId", parentIdv2);
                if(srcController != null) {
                    msgButtonPressed.addData("buttonIndex", srcController.getControlIdOfButtonWithId(idv2));
                }
                msgButtonPressed.setLocalStates(new LocalStates());
                EventRegistry.get().triggerEvents(msgButtonPressed);
                break;

            case TYPE_CONNECTIVITY:
                Logger.get().log("Philips Hue", "Device " + idv1 + " connection state changed: " + value01);
                break;

            case TYPE_MOTION_DETECTION:
                // The owner device is preferred, with the sub-event's own id as fallback.
                // motionSrcId follows whichever id was tried last, so the event id names the
                // object that actually resolved.
                String motionSrcId = parentIdv2;
                HueBaseObject motionDetectionSource = PhilipsHueApiV2.getSourceV2(parentIdv2);
                if(motionDetectionSource == null){
                    motionDetectionSource = PhilipsHueApiV2.getSourceV2(idv2);
                    motionSrcId = idv2;
                }

                String stateString = ((boolean)value01)?"Motion Detected":"No Motion Detected";
                // Motion events are not gated by isNotIgnored, unlike the light and temperature
                // cases below.
                if(motionDetectionSource != null) {
                    Logger.get().log("Philips Hue", motionDetectionSource.getTypeString() + " '" + motionDetectionSource.getName() + "' - " + stateString);

                    // Notify event (Hue: Sensor Motion Detected)
                    EventRegistryTriggerMsg msgHueSensorLuxChanged = new EventRegistryTriggerMsg(HueSensorMotionEvent.TYPE);
                    msgHueSensorLuxChanged.addData("detected", (boolean)value01);
                    msgHueSensorLuxChanged.addData("id", motionSrcId);
                    msgHueSensorLuxChanged.setLocalStates(new LocalStates());
                    EventRegistry.get().triggerEvents(msgHueSensorLuxChanged);

                } else {
                    Logger.get().log("Philips Hue", "Unknown source '" + idv1 + "' - " + stateString);
                }

                break;

            case TYPE_LIGHT_DETECTION:
                String srcLightLevelId = parentIdv2;
                HueBaseObject sensorLL = PhilipsHueApiV2.getSourceV2(parentIdv2);
                if(sensorLL == null){
                    sensorLL = PhilipsHueApiV2.getSourceV2(idv2);
                    srcLightLevelId = idv2;
                }

                // Convert the logarithmic light level to lux
                int lux = (int) Math.pow(10, ((double) value01 - 1) / 10000);
                if(sensorLL != null) {
                    // Ignored sensors are skipped silently: no log, no cached update and no event.
                    if(sensorLL.isNotIgnored()) {
                        Logger.get().log("Philips Hue", sensorLL.getTypeString() + " '" + sensorLL.getName() + "' " + lux + " lux");
                        sensorLL.setCurrentLight(lux);

                        // Notify events (Sensor Brightness level)
                        LocalStates lsLightLevelEvent = new LocalStates();
                        lsLightLevelEvent.add(PhilipsHueStates.LOCAL_STATE_SENSOR_LIGHTLEVEL_EVENT.code, "" + lux);
                        EventRegistryTriggerMsg msgHueSensorLuxChanged = new EventRegistryTriggerMsg(HueSensorLightLevelEvent.TYPE);
                        msgHueSensorLuxChanged.addData("lux", lux);
                        msgHueSensorLuxChanged.addData("id", srcLightLevelId);
                        msgHueSensorLuxChanged.setLocalStates(lsLightLevelEvent);
                        EventRegistry.get().triggerEvents(msgHueSensorLuxChanged);
                    }
                } else {
                    Logger.get().log("Philips Hue", "Sensor '" + idv1 + "' - Light level: " + lux + " lux");
                }

                break;

            case TYPE_TEMP_DETECTION:
                // Same owner-then-own-id fallback as the motion case; srcId is what listeners
                // receive as "id".
                String srcId = parentIdv2;
                HueBaseObject sensorTemp = PhilipsHueApiV2.getSourceV2(parentIdv2);
                if(sensorTemp == null){
                    sensorTemp = PhilipsHueApiV2.getSourceV2(idv2);
                    srcId = idv2;
                }

                double temp = (double)value01;

                // The value is passed through unchanged; the text labels it degrees C.
                String tmpString = "Temperature changed to " + (double)value01 + "C degrees";
                if(sensorTemp != null) {
                    if(sensorTemp.isNotIgnored()) {
                        Logger.get().log("Philips Hue", sensorTemp.getTypeString() + " '" + sensorTemp.getName() + "' " + tmpString);
                        sensorTemp.setCurrentTemp(temp);

                        // Notify events (Sensor temperature)
                        LocalStates lsTemperatureEvent = new LocalStates();
                        lsTemperatureEvent.add(PhilipsHueStates.LOCAL_STATE_SENSOR_TEMPERATURE_EVENT.code, "" + temp);
                        EventRegistryTriggerMsg msgHueSensorTempChanged = new EventRegistryTriggerMsg(HueSensorTemperatureEvent.TYPE);
                        msgHueSensorTempChanged.addData("temp", temp);
                        msgHueSensorTempChanged.addData("id", srcId);
                        msgHueSensorTempChanged.setLocalStates(lsTemperatureEvent);
                        EventRegistry.get().triggerEvents(msgHueSensorTempChanged);
                    }
                } else {
                    Logger.get().log("Philips Hue", "Sensor '" + idv1 + "' " + tmpString);
                }
                break;

            // Reached for UNKNOWN and any code without a case. value01 may be null here, which the
            // concatenation prints as "null".
            default:
                Logger.get().log("Philips Hue", "Device " + idv1 + " did what? " + value01);
        }
    }

    /**
     * Converts CIE xy (0..1) to hex color #RRGGBB (sRGB, D65, gamma-encoded).
     * Output is always a string in the form "#RRGGBB".
     *
     * @param x CIE x, typically 0.0..1.0
     * @param y CIE y, typically 0.0..1.0
     * @return hex color string e.g. "#FF0000"
     */
    private static String xyToHex100(double x, double y) {
        // Guards the division by y below; zero or negative y yields black.
        if (y <= 0.0) {
            return "#000000";
        }

        // Luminance is fixed at 1, so the result shows chromaticity only: brightness never darkens
        // the hex. X = x/y and Z = (1 - x - y)/y.
        double Y = 1.0;
        double X = (Y / y) * x;
        double Z = (Y / y) * (1.0 - x - y);

        // XYZ → linear sRGB (IEC 61966-2-1)
        double r = 3.2406 * X - 1.5372 * Y - 0.4986 * Z;
        double g = -0.9689 * X + 1.8758 * Y + 0.0415 * Z;
        double b = 0.0557 * X - 0.2040 * Y + 1.0570 * Z;

        // Clip negative values (out-of-gamut)
        r = Math.max(0.0, r);
        g = Math.max(0.0, g);
        b = Math.max(0.0, b);

        // Normalize if above 1
        double maxVal = Math.max(r, Math.max(g, b));
        if (maxVal > 1.0) {
            r /= maxVal;
            g /= maxVal;
            b /= maxVal;
        }

        // Gamma correction
        r = gammaEncode(r);
        g = gammaEncode(g);
        b = gammaEncode(b);

        // Convert to 0..255
        int ri = (int) Math.round(clamp01(r) * 255.0);
        int gi = (int) Math.round(clamp01(g) * 255.0);
        int bi = (int) Math.round(clamp01(b) * 255.0);

        // %02X gives two uppercase hex digits per channel, zero-padded, so 5 becomes "05".
        return String.format("#%02X%02X%02X", ri, gi, bi);
    }

    private static double gammaEncode(double c) {
        // Linear segment below 0.0031308, then a power curve with exponent 1/2.4; inputs of 0 and
        // 1 map to 0 and 1.
        return (c <= 0.0031308) ? 12.92 * c : 1.055 * Math.pow(c, 1.0 / 2.4) - 0.055;
    }

    private static double clamp01(double v) {
        // Limits v to the closed range 0..1, so NaN-free inputs above 1 become 1 and negatives
        // become 0.
        return Math.max(0.0, Math.min(1.0, v));
    }

}
