/*
 * Sets a volume percentage through the StreamElements integration. A single integer stored under
 * KEY_VALUE is seeded to 50 and edited through an integer picker. getDescription and
 * getUserDataString both show it, and doSetVolumeAction receives it when the action runs.
 */
package app.integrations.streamelements.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.streamelements.StreamElements;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsSetVolumeAction extends BaseAction {

	public static String TYPE = "STREAM_ELEMENTS_SET_VOLUME_ACTION";    
        
    /**
     * Filled once by the static block with the same six codes as the other StreamElements actions.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet();    
    private static final String KEY_VALUE = "kV";
    

    static {
        IS_ALLOWED_IN.add(0); 
        IS_ALLOWED_IN.add(10); 
        IS_ALLOWED_IN.add(1); 
        IS_ALLOWED_IN.add(9); 
        IS_ALLOWED_IN.add(5);         
        IS_ALLOWED_IN.add(4);  
    }


    public StreamElementsSetVolumeAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Set Volume Action");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_set_volume"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 14);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false); 
        setInfo("kIsOnHoldReady", false);     

        // Default of 50 is what the picker first shows and what doAction sends if the user never
        // changes it.
        addData(KEY_VALUE, 50);
    }

    @Override
    public String getDescription(int type) {
        int val = (int) getData(KEY_VALUE);
        // A stored 75, for example, yields "Set SE.Live Volume to 75%".
        return "Set SE.Live Volume to " + val + "%";
    }

    @Override
    public String getUserDataString() {
        int val = (int) getData(KEY_VALUE);
        
        // Produces exactly the same text as getDescription, so the two strings must be edited
        // together to stay consistent.
        String descriptionString = "Set SE.Live Volume to " + val + "%";        

        return descriptionString;
    }

    @Override
    public void doAction(LocalStates localStates) {
        int val = (int) getData(KEY_VALUE);
        // The stored integer is passed on as it is, with no range check here.
        StreamElements.get().doSetVolumeAction(val);
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        InlineActionContainer container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START,Messages.getString("StreamElementsSetVolumeAction.prefix")); 
        // The lambda writes each picked value back with updateData, so doAction and the
        // descriptions always read the latest choice.
        container.addIntegerPicker(InlineActionContainer.SECTION_END, (int)this.getData(KEY_VALUE), 1, 100, 5, (newvalue) -> {
            updateData(KEY_VALUE, newvalue);                
        });

        return container;
    }
}
