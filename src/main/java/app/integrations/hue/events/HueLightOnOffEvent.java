/*
 * Configures and evaluates an event that fires when a chosen Hue light, room or zone turns on or
 * off. The constructor seeds descriptive info and data defaults, including a wanted state.
 * getActionLayout builds bridge, source-type, source and on/off dropdowns that write through
 * updateData; bridge and type changes call reloadSources to refill the source dropdown from the
 * selected bridge. Matching works two ways: evaluate checks a registry trigger's id and boolean
 * state against the stored source id and wanted state, while shouldTrigger reads the live on/off
 * state of the stored source through PhilipsHueApi.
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

public class HueLightOnOffEvent extends BaseAction {
    
    public static String TYPE = "HUE_EVENT_ON_OFF";
    
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    
    private static final String KEY_BRIDGE = "kB";
    private static final String KEY_SOURCE_TYPE = "kST";
    private static final String KEY_SOURCE = "kSOn";
    private static final String KEY_SOURCE_ID = "kSOi";
    /**
     * Holds 1 for reacting to "on" and 2 for reacting to "off"; these are the option keys built in
     * getActionLayout.
     */
    private static final String KEY_STATE = "ksta";
    
    /**
     * Given to the source dropdown as its initial items; reloadSources edits the dropdown's items
     * directly afterwards.
     */
    private ArrayList<HueSource> currentSources = new ArrayList<HueSource>();
    /**
     * Set in getActionLayout; reloadSources dereferences it, so reloads must not run before the
     * layout is built.
     */
    private ComboBox<HueSource> sourcesCombobox = null;
    
    
    
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }
    
    public HueLightOnOffEvent() {
        this.setInfo("kActionType",TYPE);
        this.setInfo("kName","When Philips Hue Lights go On / Off ");
        this.setInfo("kMN", Messages.getString("Hue.MenuItem_when_lights_go_on_off") );
        this.setInfo("kCI",0xF);
        this.setInfo("kColorIndex",0);
        this.setInfo("kIsEvent",true);
        this.setInfo("kIsEdit",false);
        this.setInfo("kIsOnHoldReady",false);
        this.setInfo("kUsesER",true);
        this.setInfo("link_ref","hue-when-lights-go-on-off");
        
        this.addData(KEY_BRIDGE,"");
        this.addData(KEY_SOURCE,"");
        this.addData(KEY_SOURCE_TYPE, HueSource.SOURCE_TYPE_LIGHT);
        this.addData(KEY_SOURCE_ID,"");
        // New events default to state 1, reacting when the source turns on.
        this.addData(KEY_STATE, 1);
    }

    /**
     * Intentionally empty; the event acts only through evaluate and shouldTrigger.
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
        if (trigger instanceof EventRegistryTriggerMsg triggerEvent) {
            if (triggerEvent.getId() == HueLightOnOffEvent.TYPE) {
               
                // The trigger must carry a boolean under "state" and a String under "id"; the
                // casts depend on both.
                boolean isOn = (boolean) triggerEvent.getData("state");
                String id = (String) triggerEvent.getData("id");
                
                // The id check below concatenates the stored id with an empty string, so a missing
                // id turns into the text "null" before the case-insensitive comparison.
                int listenerState = (int) this.getData(KEY_STATE);
                
                // both light ids are matching, the listeners wants to react to
                // an on/off change
                if (id.equalsIgnoreCase(""+this.getData(KEY_SOURCE_ID))) {
                    
                    // Example: a trigger with state true returns 1 only when the stored state is
                    // 1, and state false needs stored state 2. Any other pairing, or a different
                    // id, reaches return 2.
                    if (isOn && listenerState == 1) {
                        return EVAL_TRIGGERED;
                    }
                    
                    if (!isOn && listenerState == 2) {
                        return EVAL_TRIGGERED;
                    }
                    
                }
            }
        }
        return EVAL_NOT_TRIGGERED;
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("HueLightOnOffEvent.prefix"));
        
        ArrayList<String> bridges = new ArrayList<String>();
        for(PhilipsHueBridge bridge:PhilipsHueApi.bridges) {
            bridges.add(bridge.getIp());
        }
        
        // A new event has a blank bridge; the first bridge IP is shown as default without being
        // written to KEY_BRIDGE.
        String currentBridge = (String) this.getData(KEY_BRIDGE);
        if (currentBridge == null || currentBridge.isBlank()) {
            // in case a new action is created, it has nothing assigned yet
            if (bridges.size() > 0) {
                currentBridge = bridges.get(0);
            }
        }
        
        container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, currentBridge, bridges, (newValue) -> {
           // Saving before reloading matters because reloadSources reads the bridge back from the
           // stored data.
           updateData(KEY_BRIDGE,(String) newValue);
           reloadSources();
        });
        
        int sourceType = (int) this.getData(KEY_SOURCE_TYPE);
        
        container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue(sourceType,PhilipsHueApi.sourceTypes), PhilipsHueApi.sourceTypes, (newValue) -> {
            // Only the pair's integer key is stored; reloadSources switches on it.
            int ntype = ((IntStringPair)newValue).getKey();
            updateData(KEY_SOURCE_TYPE,ntype);
            reloadSources();
        });
        
        String currentSourceId = (String) this.getData(KEY_SOURCE_ID);
        // The preselection is found by id through PhilipsHueApi, independent of the bridge shown.
        HueSource currentSource = PhilipsHueApi.getSourceFromId(currentSourceId);
        sourcesCombobox = container.addList(InlineActionContainer.SECTION_MIDDLE, HueSource.class, currentSource, currentSources, (newValue) -> {
            HueSource selectedSource = (HueSource) newValue;
            // Null values are ignored so a cleared dropdown does not wipe the stored source.
            if (selectedSource != null) {
                updateData(KEY_SOURCE,selectedSource.name);
                updateData(KEY_SOURCE_ID,selectedSource.id);
            }    
        });
        
        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("HueLightOnOffEvent.turns"));
        
        ArrayList<IntStringPair> options = new ArrayList<>();
        // Keys 1 and 2 are exactly the values evaluate and shouldTrigger compare against.
        options.add(new IntStringPair(Integer.valueOf(1), Messages.getString("General_on")));
        options.add(new IntStringPair(Integer.valueOf(2), Messages.getString("General_off")));
        
        // The stored state is cast to Integer to find the preselected option; choosing another
        // stores its key.
        container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((Integer)this.getData(KEY_STATE), options), options, (newvalue) -> {
           updateData(KEY_STATE, ((IntStringPair)newvalue).getKey());
        });
        
        // init the sources dropdown
        reloadSources();
        
        return container;
    }
    
    /** Reloads the available sources (lights, rooms or zones), based on bridge and selection */
    private void reloadSources() {
        // Falls back to the first known bridge when the stored IP resolves to nothing; with no
        // bridges it returns before touching the dropdown.
        String currentBridge = (String) this.getData(KEY_BRIDGE);
        PhilipsHueBridge savedBridge = PhilipsHueApi.getBridgeForIp(currentBridge);
        if (savedBridge == null) {
            savedBridge = PhilipsHueApi.getFirstBridge();
        }
        
        if (savedBridge == null) {
            return;
        }
        
        // Cleared first so a bridge or type change never mixes old and new sources.
        sourcesCombobox.getItems().clear();
        
        int sourceType = (int) this.getData(KEY_SOURCE_TYPE);
        // 1 lists lights, 2 rooms and 3 zones; other values leave the list empty.
        switch(sourceType) {
            case HueSource.SOURCE_TYPE_LIGHT:
                for (HueSource light:savedBridge.getLights()) {
                    sourcesCombobox.getItems().add(light);
                }
                break;    
            case HueSource.SOURCE_TYPE_ROOM:
                for (HueSource room:savedBridge.getRooms()) {
                    sourcesCombobox.getItems().add(room);
                }
                break;
            case HueSource.SOURCE_TYPE_ZONE:
                for (HueSource zone:savedBridge.getZones()) {
                    sourcesCombobox.getItems().add(zone);
                }
                break;
            
        }
        
    }
    
    /** checks if the event triggers by matching the configured state with the 
     *  current state of the selected source. */
    public boolean shouldTrigger() {
        
        // Unlike evaluate, no trigger is involved: the stored id is resolved to a source and its
        // current isOn() value is checked.
        String id = ""+this.getData(KEY_SOURCE_ID);
        int listenerState = (int) this.getData(KEY_STATE);
        
        HueSource src = PhilipsHueApi.getSourceFromId(id);
        if (src == null) {
            return false;
        }
        // Example: a source that is on yields true only for stored state 1, and a source that is
        // off only for stored state 2.
        if (src.isOn() && listenerState == 1) {
            
            return true;
        }

        if (!src.isOn() && listenerState == 2) {
            return true;
        }
        return false;
    }
    

}
