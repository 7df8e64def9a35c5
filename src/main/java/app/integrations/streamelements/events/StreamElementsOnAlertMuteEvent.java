/*
 * Acts as an event trigger that matches when the StreamElements alerts-mute state changes to the
 * state the user picked. The stored option is 1 or 2 and seeded to 1. It is edited through a
 * muted/unmuted list and read back by evaluate, getDescription and getValue. evaluate accepts only
 * StateAwareChangeEvent triggers with a non-null string value and the alerts-mute id. It maps "On"
 * to 1 and any other value to 2 before comparing with the stored option. doAction has no body, so
 * the class contributes only through evaluate.
 */
package app.integrations.streamelements.events;

import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.StateAwareChangeEvent;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsOnAlertMuteEvent extends BaseAction{
    

	public static String TYPE = "STREAM_ELEMENTS_ON_MUTE_EVENT";    
        
    /**
     * Filled by the static block with four codes, a different set from the action classes; the
     * other event classes here use the same four.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet();
    public static final String KEY_OPTION = "kO";
		
    static {        
        IS_ALLOWED_IN.add(0);    
        IS_ALLOWED_IN.add(1);                 
        IS_ALLOWED_IN.add(9); 
        IS_ALLOWED_IN.add(3); 
    }
            
    public StreamElementsOnAlertMuteEvent() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Alert Paused Event");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_on_alert_onoff_changed"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false); 
        setInfo("kIsOnHoldReady", false); 

        // Default 1 is the muted entry, so a new trigger matches when alerts become muted.
        addData(KEY_OPTION, 1);
    }

    @Override
    public String getDescription(int type) {
        int val = (int) getData(KEY_OPTION);
        
        return "When SE.Live OnOff Alerts state changes to " + getPairFromId(val).getValue();
    }

    /**
     * Has no body, so running this item performs nothing; all its behaviour lies in evaluate.
     */
    @Override
    public String getActionType() {
        return OnStateAwarenessChangedEvent.TYPE;
    }

    @Override
    public void doAction(LocalStates localStates) {
        
    }

    // Returns 1 when the alerts-mute state changed to the selected option, 2 otherwise
    @Override
    public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {        

        // Any other trigger type falls straight through to the final result of 2.
        if (trigger instanceof StateAwareChangeEvent) {
            StateAwareChangeEvent triggerEvent = (StateAwareChangeEvent)trigger;

            String value = triggerEvent.getStringValue();
            
            // A null value also yields 2, and this check keeps equalsIgnoreCase below from ever
            // being called on null.
            if (value != null) {
                
                int userDefinedState = (int) getData(KEY_OPTION);

                String idOfEvent = triggerEvent.getId();
                // Only "On" in any letter case maps to 1; "Off", an empty string or any other text
                // maps to 2. With stored option 1, a value of "on" matches but "true" does not.
                int valueOfEvent = value.equalsIgnoreCase("On") ? 1 : 2;                

                // Both the chosen state and the fixed alerts-mute id must match. The right value
                // arriving under a different id, such as the alerts-pause state, still returns 2.
                if (valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.alerts-mute")) {
                    return EVAL_TRIGGERED;
                }
            }
        }

        return EVAL_NOT_TRIGGERED;
    }  

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        ArrayList<IntStringPair> alertActions = new ArrayList();
        alertActions.add(new IntStringPair(1, Messages.getString("General_muted")));
        alertActions.add(new IntStringPair(2, Messages.getString("General_unmuted")));

        InlineActionContainer container = new InlineActionContainer(this);      
        container.addLabel(InlineActionContainer.SECTION_START,Messages.getString("StreamElementsOnAlertOnOffEvent.prefix"));      
        // Only the selected key is stored, so the saved option stays 1 or 2 whatever the label
        // text is.
        container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairFromId((int) this.getData(KEY_OPTION)), alertActions, (newvalue) -> {
            updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey());
        });       
        return container;
    }

    /**
     * Anything but 1 maps to the unmuted pair with key 2, in line with evaluate, where any value
     * other than "On" counts as 2.
     */
    private IntStringPair getPairFromId(int id) {
        switch (id) {
            case 1:
                return new IntStringPair(1, Messages.getString("General_muted"));
            default:
                return new IntStringPair(2, Messages.getString("General_unmuted"));
        }
    } 

    /**
     * Exposes the raw stored option to outside callers, with no mapping to a label.
     */
    public int getValue(){        
        return (int)getData(KEY_OPTION);
    }

}
