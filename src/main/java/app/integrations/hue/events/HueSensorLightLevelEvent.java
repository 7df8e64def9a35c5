/*
 * Configures and evaluates an event that fires when a chosen Hue light-level sensor reports a lux
 * value inside a configured range. Both bounds are stored as text, run through
 * StateStore.formatWithStateReplacement with the supplied LocalStates, parsed as doubles and
 * truncated to int, then compared inclusively. evaluate applies this to incoming registry triggers
 * after matching the sensor id, and shouldTrigger applies it to a given lux value. getActionLayout
 * builds bridge and sensor dropdowns plus two text fields, and defers the first sensor-list fill
 * to the JavaFX thread through Platform.runLater so the dropdown field is set first.
 */
package app.integrations.hue.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.hue.HueBaseObject;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueBridge;
import app.section.events.msg.EventRegistryTriggerMsg;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class HueSensorLightLevelEvent extends BaseAction {

    public static String TYPE = "HUE_EVENT_SENSOR_LIGHT_LEVEL";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    private static final String KEY_BRIDGE = "kB";
    private static final String KEY_SOURCE = "kSOn";
    private static final String KEY_SOURCE_ID = "kSOi";
    /**
     * Stored as raw text; evaluate and shouldTrigger pass it through state replacement before
     * parsing, so the number can change with LocalStates.
     */
    private static final String KEY_BOUNDS_LOWER = "kBl";
    private static final String KEY_BOUNDS_UPPER = "kBu";

    /**
     * Initial item list of the sensor dropdown; reloadControllers edits the dropdown's items
     * rather than this list.
     */
    private ArrayList<HueBaseObject> currentSensors = new ArrayList<HueBaseObject>();
    /**
     * Assigned in getActionLayout and dereferenced by reloadControllers.
     */
    private ComboBox<HueBaseObject> sensorCombobox = null;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    public HueSensorLightLevelEvent() {
        this.setInfo("kActionType", TYPE);
        this.setInfo("kName", "When Philips Hue Sensor Light Level changes");
        this.setInfo("kMN", Messages.getString("Hue.MenuItem_when_sensor_light_level_changes"));
        this.setInfo("kCI", 0xF);
        this.setInfo("kColorIndex", 0);
        this.setInfo("kIsEvent", true);
        this.setInfo("kIsEdit", false);
        this.setInfo("kIsOnHoldReady", false);
        this.setInfo("kUsesER", true);
        this.setInfo("link_ref", "hue-when-sensor-light-level-changes");

        this.addData(KEY_BRIDGE, "");
        this.addData(KEY_SOURCE, "");
        this.addData(KEY_SOURCE_ID, "");
        // Both bounds start blank until the user fills the two text fields in the layout.
        this.addData(KEY_BOUNDS_LOWER, "");
        this.addData(KEY_BOUNDS_UPPER, "");
    }

    /**
     * Intentionally empty; the event works only through evaluate and shouldTrigger.
     */
    @Override
    public void doAction(LocalStates localStates) {
    }

    @Override
    public String getActionType() {
        return TYPE;
    }

    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection conn) {
        if (trigger instanceof EventRegistryTriggerMsg triggerEvent) {
            if (triggerEvent.getId() == HueSensorLightLevelEvent.TYPE) {

                String listenerSourceId = (String) this.getData(KEY_SOURCE_ID);
                String listenerLowerBound = (String) this.getData(KEY_BOUNDS_LOWER);
                // Replacement runs on every evaluation, so the effective range follows the current
                // LocalStates.
                listenerLowerBound = StateStore.formatWithStateReplacement(listenerLowerBound, localStates);
                String listenerUpperBound = (String) this.getData(KEY_BOUNDS_UPPER);
                listenerUpperBound = StateStore.formatWithStateReplacement(listenerUpperBound, localStates);

                int listenerLow = 0;
                int listenerUp = 0;

                // Parsing as double then casting accepts decimal text: "10.9" becomes 10 and
                // "-0.5" becomes 0. If either bound fails to parse, an error is logged and 2 is
                // returned before the sensor id is checked.
                try {
                    listenerLow = (int) Double.parseDouble(listenerLowerBound);
                    listenerUp = (int) Double.parseDouble(listenerUpperBound);
                } catch (Exception e) {
                    Logger.get().logError("Philips Hue", "One of the boundaries is not a proper whole number. Can't react to Sensor Light Levels with this event.");
                    return EVAL_NOT_TRIGGERED;
                }

                String id = (String) triggerEvent.getData("id");
                // The trigger must carry the reading as an int under "lux"; the cast depends on
                // it.
                int lux = (int) triggerEvent.getData("lux");

                // Ids are compared ignoring case; another sensor's reading returns 2.
                if (!id.equalsIgnoreCase(listenerSourceId)) {
                    return EVAL_NOT_TRIGGERED;
                }

                // Both ends are inclusive: with bounds 10 and 500, lux 10 and 500 return 1 but 501
                // returns 2. A lower bound above the upper bound matches nothing.
                if (lux >= listenerLow && lux <= listenerUp) {
                    return EVAL_TRIGGERED;
                }
            }
        }
        return EVAL_NOT_TRIGGERED;
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("HueSensorLightLevelEvent.prefix"));

        ArrayList<String> bridges = new ArrayList<String>();
        for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
            bridges.add(bridge.getIp());
        }

        String currentBridgeName = (String) this.getData(KEY_BRIDGE);
        if (currentBridgeName == null || currentBridgeName.isBlank()) {
            // in case a new action is created, it has nothing assigned yet
            if (bridges.size() > 0) {
                // This default is only displayed and used for the lookup below; KEY_BRIDGE stays
                // unchanged until the user picks a bridge.
                currentBridgeName = bridges.get(0);
            }
        }

        // May be null, in which case no sensor is preselected.
        PhilipsHueBridge currentBridge = PhilipsHueApi.getBridgeForIp(currentBridgeName);

        container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, currentBridgeName, bridges, (newValue) -> {
            // Stored before reloading because reloadControllers reads the bridge back from the
            // data.
            updateData(KEY_BRIDGE, (String) newValue);
            reloadControllers();
        });

        // init the dropdown with all the light sensors
        String currentSourceId = (String) this.getData(KEY_SOURCE_ID);
        HueBaseObject currentSensor = null;

        if (currentBridge != null) {
            // The preselected sensor is searched on this bridge only.
            currentSensor = currentBridge.getSensorById(currentSourceId);
        }

        sensorCombobox = container.addList(InlineActionContainer.SECTION_MIDDLE, HueBaseObject.class, currentSensor, currentSensors, (newValue) -> {
            HueBaseObject selectedSource = (HueBaseObject) newValue;
            if (selectedSource != null) {
                updateData(KEY_SOURCE, selectedSource.getName());
                // The sensor's getIdv2() value is what evaluate compares with the trigger's id.
                updateData(KEY_SOURCE_ID, selectedSource.getIdv2());
            }
        });

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("HueSensorLightLevelEvent.range_prefix"));
        // The fields store exactly what is typed; numbers are only checked when the bounds are
        // parsed.
        container.addText(InlineActionContainer.SECTION_MIDDLE, (String) this.getData(KEY_BOUNDS_LOWER), (newValue) -> {
            updateData(KEY_BOUNDS_LOWER, (String) newValue);
        });
        container.addText(InlineActionContainer.SECTION_END, (String) this.getData(KEY_BOUNDS_UPPER), (newValue) -> {
            updateData(KEY_BOUNDS_UPPER, (String) newValue);
        });

        // Deferred with Platform.runLater so the fill runs on the JavaFX application thread after
        // this method returns, when sensorCombobox is already assigned.
        Platform.runLater(() -> {
            reloadControllers();
        });

        return container;
    }

    /** Reloads the available sensors, based on bridge and selection */
    private void reloadControllers() {
        // Resolves the stored IP, falling back to the first known bridge; with no bridges it
        // returns before clearing the dropdown.
        String currentBridge = (String) this.getData(KEY_BRIDGE);
        PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp(currentBridge);
        if (savedBridge == null) {
            savedBridge = PhilipsHueApi.getFirstBridge();
        }

        if (savedBridge == null) {
            return;
        }

        sensorCombobox.getItems().clear();

        // Only sensors the bridge reports as having light-level detection are listed.
        for (HueBaseObject lightSensor : savedBridge.getSensorsWithLightLevelDetection()) {
            sensorCombobox.getItems().add(lightSensor);
        }

    }

    /** Returns the id of the selected source */
    public String getSourceId() {
        // Returns whatever is stored under KEY_SOURCE_ID cast to String, null included.
        Object result = this.getData(KEY_SOURCE_ID);
        return (String) result;
    }

    /** checks if the event shall be triggered, i.e. the given lux value lies within the configured bounds (inclusive) */
    public boolean shouldTrigger(int currentLux, LocalStates localstates) {

        // Same replacement, parsing and inclusive range as evaluate, but no sensor id is checked
        // and an unparsable bound returns false without logging.
        String listenerLowerBound = (String) this.getData(KEY_BOUNDS_LOWER);
        listenerLowerBound = StateStore.formatWithStateReplacement(listenerLowerBound, localstates);
        String listenerUpperBound = (String) this.getData(KEY_BOUNDS_UPPER);
        listenerUpperBound = StateStore.formatWithStateReplacement(listenerUpperBound, localstates);

        int listenerLow = 0;
        int listenerUp = 0;

        try {
            listenerLow = (int) Double.parseDouble(listenerLowerBound);
            listenerUp = (int) Double.parseDouble(listenerUpperBound);
        } catch (Exception e) {
            // cannot parse to numeric values
            return false;
        }

        // Example: bounds "100" and "250.7" give 100 and 250, so currentLux 250 returns true and
        // 251 returns false.
        if (currentLux >= listenerLow && currentLux <= listenerUp) {
            return true;
        }

        return false;
    }

}
