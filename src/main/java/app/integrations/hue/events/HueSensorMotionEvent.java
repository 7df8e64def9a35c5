/*
 * Configures and evaluates an event that fires when a chosen Hue motion sensor reports motion, or
 * reports that motion is no longer detected. The constructor seeds descriptive info and data
 * defaults, including the wanted state. getActionLayout builds a state dropdown, a bridge dropdown
 * and a sensor dropdown that write through updateData. reloadControllers fills the sensor list
 * from the selected bridge, first through Platform.runLater and then after each bridge change.
 * evaluate matches a registry trigger's sensor id and boolean "detected" flag against the stored
 * sensor id and wanted state.
 */
package app.integrations.hue.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.hue.HueBaseObject;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueBridge;
import app.section.events.msg.EventRegistryTriggerMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class HueSensorMotionEvent  extends BaseAction {

    public static String TYPE = "HUE_EVENT_SENSOR_MOTION";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    private static final String KEY_BRIDGE = "kB";
    private static final String KEY_SOURCE = "kSOn";
    private static final String KEY_SOURCE_ID = "kSOi";
    /**
     * 1 reacts to motion detected, 2 to motion no longer detected; these are the option keys built
     * in getActionLayout.
     */
    private static final String KEY_STATE = "ksta";

    /**
     * Initial item list of the sensor dropdown; reloadControllers edits the dropdown's items
     * directly.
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

    public HueSensorMotionEvent() {
        this.setInfo("kActionType", TYPE);
        this.setInfo("kName", "When Philips Hue Sensor Detects Motion");
        this.setInfo("kMN", Messages.getString("Hue.MenuItem_when_sensor_detects_motion"));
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
        // New events default to state 1, reacting when motion is detected.
        this.addData(KEY_STATE, 1);
    }

    /**
     * Intentionally empty; the event acts only through evaluate.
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
            if (triggerEvent.getId() == HueSensorMotionEvent.TYPE) {

                String listenerSourceId = (String) this.getData(KEY_SOURCE_ID);

                int listenerState = (int) this.getData(KEY_STATE);

                String id = (String) triggerEvent.getData("id");
                // The trigger must carry a String under "id" and a boolean under "detected"; the
                // casts depend on both.
                boolean isMotionDetected = (boolean) triggerEvent.getData("detected");

                // Ids are compared ignoring case; another sensor's report returns 2.
                if (!id.equalsIgnoreCase(listenerSourceId)) {
                    return EVAL_NOT_TRIGGERED;
                }

                // Example: detected true returns 1 only for stored state 1, detected false only
                // for stored state 2; every other case reaches return 2.
                if (isMotionDetected && listenerState == 1) {
                    return EVAL_TRIGGERED;
                }

                if (!isMotionDetected && listenerState == 2) {
                    return EVAL_TRIGGERED;
                }

            }
        }
        return EVAL_NOT_TRIGGERED;
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        InlineActionContainer container = new InlineActionContainer(this);

        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(Integer.valueOf(1), Messages.getString("Hue.sensor.options.motion_detected")));
        options.add(new IntStringPair(Integer.valueOf(2), Messages.getString("Hue.sensor.options.motion_not_detected_anymore")));

        // The state dropdown comes first in this layout; the stored state is cast to Integer to
        // preselect its option, and choosing one stores its key.
        container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, IntStringPair.getFromIntValue((Integer)this.getData(KEY_STATE), options), options, (newvalue) -> {
           updateData(KEY_STATE, ((IntStringPair)newvalue).getKey());
        });

        ArrayList<String> bridges = new ArrayList<String>();
        for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
            bridges.add(bridge.getIp());
        }

        String currentBridgeName = (String) this.getData(KEY_BRIDGE);
        if (currentBridgeName == null || currentBridgeName.isBlank()) {
            // in case a new action is created, it has nothing assigned yet
            if (bridges.size() > 0) {
                // Shown as the default only; KEY_BRIDGE keeps its stored value until the user
                // picks a bridge.
                currentBridgeName = bridges.get(0);
            }
        }

        // May be null, and then no sensor is preselected.
        PhilipsHueBridge currentBridge = PhilipsHueApi.getBridgeForIp(currentBridgeName);

        container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, currentBridgeName, bridges, (newValue) -> {
            // Stored before reloading because reloadControllers reads the bridge back from the
            // data.
            updateData(KEY_BRIDGE, (String) newValue);
            reloadControllers();
        });

        // init the dropdown with all the motion sensors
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
                // The sensor's getIdv2() value is what evaluate compares with the trigger's id; a
                // null selection is ignored.
                updateData(KEY_SOURCE_ID, selectedSource.getIdv2());
            }
        });

        // Deferred to the JavaFX application thread so the fill runs after this method returns and
        // sensorCombobox is assigned.
        Platform.runLater(() -> {
            reloadControllers();
        });

        return container;
    }


    /** Reloads the available sensors, based on bridge and selection */
    private void reloadControllers() {
        // Falls back to the first known bridge when the stored IP resolves to nothing; with no
        // bridges it returns before clearing.
        String currentBridge = (String) this.getData(KEY_BRIDGE);
        PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp(currentBridge);
        if (savedBridge == null) {
            savedBridge = PhilipsHueApi.getFirstBridge();
        }

        if (savedBridge == null) {
            return;
        }

        sensorCombobox.getItems().clear();

        // Only sensors the bridge reports as having motion detection are listed, replacing the
        // cleared items.
        for (HueBaseObject motionSensor : savedBridge.getSensorsWithMotionDetection()) {
            sensorCombobox.getItems().add(motionSensor);
        }

    }

}
