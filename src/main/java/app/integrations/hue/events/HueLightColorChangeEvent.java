/*
 * Configures and evaluates an event that fires when a chosen Hue light, room or zone reports a
 * change, matched only by the source id carried in a registry trigger. The constructor seeds the
 * descriptive info and the stored data defaults. getActionLayout builds an inline editor with
 * bridge, source-type and source dropdowns; the first two write through updateData and then call
 * reloadSources, which refills the source dropdown from the selected bridge. evaluate later
 * compares the trigger's id with the stored source id. reloadSources dereferences the dropdown
 * that getActionLayout assigns, so the layout must exist before any reload runs.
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
import app.integrations.hue.HueSource;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueBridge;
import app.section.events.msg.EventRegistryTriggerMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class HueLightColorChangeEvent extends BaseAction {

    public static String TYPE = "HUE_EVENT_LIGHT_COLOR";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    private static final String KEY_BRIDGE = "kB";
    private static final String KEY_SOURCE_TYPE = "kST";
    private static final String KEY_SOURCE = "kSOn";
    private static final String KEY_SOURCE_ID = "kSOi";

    /**
     * Passed as the initial item list of the source dropdown; reloadSources then edits the
     * dropdown's own items rather than this list.
     */
    private ArrayList<HueSource> currentSources = new ArrayList<HueSource>();
    /**
     * Assigned in getActionLayout and dereferenced by reloadSources, which is why the layout calls
     * reloadSources only after this field is set.
     */
    private ComboBox<HueSource> sourcesCombobox = null;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }

    public HueLightColorChangeEvent() {
        this.setInfo("kActionType", TYPE);
        this.setInfo("kName", "When Philips Hue Lights Color Change ");
        this.setInfo("kMN", Messages.getString("Hue.MenuItem_when_lights_change_color"));
        this.setInfo("kCI", 0xF);
        this.setInfo("kColorIndex", 0);
        this.setInfo("kIsEvent", true);
        this.setInfo("kIsEdit", false);
        this.setInfo("kIsOnHoldReady", false);
        this.setInfo("kUsesER", true);
        this.setInfo("link_ref", "hue-when-lights-change-color");

        // New events start with a blank bridge and source, and source type 1, which reloadSources
        // treats as lights.
        this.addData(KEY_BRIDGE, "");
        this.addData(KEY_SOURCE, "");
        this.addData(KEY_SOURCE_TYPE, HueSource.SOURCE_TYPE_LIGHT);
        this.addData(KEY_SOURCE_ID, "");
    }

    /**
     * Intentionally empty; this event contributes only through evaluate.
     */
    @Override
    public void doAction(LocalStates localStates) {
    }

    @Override
    public String getActionType() {
        return TYPE;
    }

    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates stateProvider, MobileConnection conn) {
        // Any other message kind, or a registry trigger that fails the id check, ends at the final
        // return 2.
        if (trigger instanceof EventRegistryTriggerMsg triggerEvent) {
            if (triggerEvent.getId() == HueLightColorChangeEvent.TYPE) {

                // The trigger's id is compared with the stored source id ignoring case, so "AbC"
                // and "abc" count as the same source.
                String id = (String) triggerEvent.getData("id");

                String listenerId = (String) this.getData(KEY_SOURCE_ID);

                // both light ids are matching, the listeners wants to react to
                // a color/brightness change
                if (!id.equalsIgnoreCase(listenerId)) {
                    // A different source id returns 2. A match returns 1 below, whatever else the
                    // trigger carries.
                    return EVAL_NOT_TRIGGERED;
                }

                return EVAL_TRIGGERED;
            }
        }
        return EVAL_NOT_TRIGGERED;
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("HueLightColorChangeEvent.prefix"));

        ArrayList<String> bridges = new ArrayList<String>();
        // The bridge dropdown lists IP strings, so KEY_BRIDGE stores an IP that reloadSources
        // resolves with getBridgeForIp.
        for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
            bridges.add(bridge.getIp());
        }

        String currentBridge = (String) this.getData(KEY_BRIDGE);
        if (currentBridge == null || currentBridge.isBlank()) {
            // in case a new action is created, it has nothing assigned yet
            if (bridges.size() > 0) {
                // This default is only shown in the dropdown; KEY_BRIDGE keeps its stored value
                // until the user picks a bridge, and reloadSources falls back to the first bridge
                // meanwhile.
                currentBridge = bridges.get(0);
            }
        }

        container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, currentBridge, bridges, (newValue) -> {
            // Store first, then reload: reloadSources reads the bridge back from the stored data,
            // not from this callback's value.
            updateData(KEY_BRIDGE, (String) newValue);
            reloadSources();
        });

        // The cast unboxes the stored Integer; the constructor's default of 1 gives new events a
        // value here.
        int sourceType = (int) this.getData(KEY_SOURCE_TYPE);

        // Preselects the pair whose key equals the stored type; picking another saves only its
        // integer key and rebuilds the source list for that type.
        container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue(sourceType, PhilipsHueApi.sourceTypes), PhilipsHueApi.sourceTypes, (newValue) -> {
            int ntype = ((IntStringPair) newValue).getKey();
            updateData(KEY_SOURCE_TYPE, ntype);
            reloadSources();
        });

        String currentSourceId = (String) this.getData(KEY_SOURCE_ID);
        // The preselected source is looked up through PhilipsHueApi by id alone, independent of
        // the bridge chosen above.
        HueSource currentSource = PhilipsHueApi.getSourceFromId(currentSourceId);
        sourcesCombobox = container.addList(InlineActionContainer.SECTION_MIDDLE, HueSource.class, currentSource, currentSources, (newValue) -> {
            HueSource selectedSource = (HueSource) newValue;
            // A null value is ignored, so a cleared selection leaves the stored name and id in
            // place.
            if (selectedSource != null) {
                updateData(KEY_SOURCE, selectedSource.name);
                updateData(KEY_SOURCE_ID, selectedSource.id);
            }
        });

        // init the sources dropdown
        reloadSources();

        return container;
    }

    /** Reloads the available sources (lights, rooms or zones), based on bridge and selection */
    private void reloadSources() {
        // Resolves the stored IP to a bridge, falling back to the first known bridge; with no
        // bridge at all it returns before clearing, so the dropdown keeps its items.
        String currentBridge = (String) this.getData(KEY_BRIDGE);
        PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp(currentBridge);
        if (savedBridge == null) {
            savedBridge = PhilipsHueApi.getFirstBridge();
        }

        if (savedBridge == null) {
            return;
        }

        // Clearing before refilling keeps sources from a previous bridge or type out of the list.
        sourcesCombobox.getItems().clear();

        int sourceType = (int) this.getData(KEY_SOURCE_TYPE);
        // Type 1 lists lights, 2 rooms and 3 zones; any other value leaves the dropdown empty
        // after the clear.
        switch (sourceType) {
            case HueSource.SOURCE_TYPE_LIGHT:
                for (HueSource light : savedBridge.getLights()) {
                    sourcesCombobox.getItems().add(light);
                }
                break;
            case HueSource.SOURCE_TYPE_ROOM:
                for (HueSource room : savedBridge.getRooms()) {
                    sourcesCombobox.getItems().add(room);
                }
                break;
            case HueSource.SOURCE_TYPE_ZONE:
                for (HueSource zone : savedBridge.getZones()) {
                    sourcesCombobox.getItems().add(zone);
                }
                break;
        }

    }

    /** Returns the id of the selected source */
    public String getSourceId() {
        // Returns the stored id as a String, or null when nothing is stored under KEY_SOURCE_ID.
        Object result = this.getData(KEY_SOURCE_ID);
        if (result != null) {
            return (String) result;
        }
        return null;
    }

}
