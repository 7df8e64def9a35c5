/*
 * Defines an action that takes no parameters and moves the StreamElements media request queue to
 * its next item. The constructor registers its type, names and flags through setInfo. doAction
 * delegates straight to the StreamElements singleton. getActionLayout builds a fixed text-only
 * line with no editable fields, so no stored data has to be kept in sync.
 */
package app.integrations.streamelements.actions;

import app.core.api.ActionTextOnlyBuilder;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.streamelements.StreamElements;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsNextItemAction extends BaseAction {
    

	public static String TYPE = "STREAM_ELEMENTS_NEXT_ITEM_ACTION";    
        
    /**
     * Filled once by the static block with the same six codes as the other StreamElements actions
     * in this package.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet();    

    static {
        IS_ALLOWED_IN.add(0); 
        IS_ALLOWED_IN.add(10); 
        IS_ALLOWED_IN.add(1); 
        IS_ALLOWED_IN.add(9); 
        IS_ALLOWED_IN.add(5);         
        IS_ALLOWED_IN.add(4);  
    }

    public StreamElementsNextItemAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Next Media Request item");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_next_media_request_item"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 14);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false); 
        setInfo("kIsOnHoldReady", false);        
    }

    @Override
    public void doAction(LocalStates localStates) {
        // No data is read, so every run sends the same command whatever localStates holds.
        StreamElements.get().doNextMediaRequestItem();
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        InlineActionContainer container = new InlineActionContainer(this); 

        ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();
        // The shared bold prefix is followed by the action-specific postfix, both taken from
        // Messages, so the wording changes only in the resource strings.
        builder.addBold(Messages.getString("StreamElements.generic_prefix"));
        builder.addNormal(Messages.getString("StreamElementsNextItemAction.postfix"));

        // The built text node goes directly into the container's children rather than through a
        // slot-indexed helper such as addLabel.
        container.getChildren().add(builder.build());

        return container;
    }
    
}
