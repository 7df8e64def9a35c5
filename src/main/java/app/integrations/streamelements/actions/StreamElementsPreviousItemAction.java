/*
 * Defines an action that takes no parameters and steps the StreamElements media request queue back
 * to its previous item. The constructor sets the type, names and flags through setInfo. doAction
 * calls the StreamElements singleton with nothing read from stored data. getActionLayout shows
 * only a fixed text line built from a shared bold prefix and an action-specific postfix.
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

public class StreamElementsPreviousItemAction extends BaseAction {
    
	public static String TYPE = "STREAM_ELEMENTS_PREVIOUS_ITEM_ACTION";    
        
    /**
     * Filled once by the static block with the same six codes used by the other StreamElements
     * actions here.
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


    public StreamElementsPreviousItemAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Previous Media Request item");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_previous_media_request_item"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 14);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false); 
        setInfo("kIsOnHoldReady", false); 
    }


    @Override
    public void doAction(LocalStates localStates) {
        // Nothing stored is consulted, so each run issues the identical previous-item command.
        StreamElements.get().doPreviousMediaRequestItem();
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        InlineActionContainer container = new InlineActionContainer(this); 
        
        ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();
        // The prefix key is shared with the next-item and reload actions, so editing its text
        // changes all three layouts at once.
        builder.addBold(Messages.getString("StreamElements.generic_prefix"));
        builder.addNormal(Messages.getString("StreamElementsPreviousItemAction.postfix"));
        
        // The text node is appended straight to the container's children, with no slot index as
        // used by addLabel or addList.
        container.getChildren().add(builder.build());

        return container;
    }
    
}
