/*
 * Defines an action that takes no parameters and asks the StreamElements integration to reload its
 * overlays. The constructor registers type, names and flags through setInfo. doAction delegates
 * directly to the StreamElements singleton. getActionLayout renders only a fixed
 * bold-prefix-plus-postfix text line, so the action carries no user data to store or edit.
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

public class StreamElementsReloadOverlaysAction extends BaseAction {
    

	public static String TYPE = "STREAM_ELEMENTS_RELOAD_OVERLAYS_ACTION";    
        
    /**
     * Filled once by the static block with the same six codes as the sibling StreamElements
     * actions.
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

    public StreamElementsReloadOverlaysAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Reload Overlays");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_reload_overlays"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 14);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false); 
        setInfo("kIsOnHoldReady", false);         
    }

    @Override
    public void doAction(LocalStates localStates) {
        // No stored data or local state is read; every run triggers the same reload call.
        StreamElements.get().reloadOverlays();
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        InlineActionContainer container = new InlineActionContainer(this); 
        
        ActionTextOnlyBuilder builder = new ActionTextOnlyBuilder();
        // The shared bold prefix comes first and the reload-specific postfix follows, both from
        // the Messages resources.
        builder.addBold(Messages.getString("StreamElements.generic_prefix"));
        builder.addNormal(Messages.getString("StreamElementsReloadOverlaysAction.postfix"));
        
        // The built text node is added directly as a child of the container rather than through a
        // slot-indexed helper.
        container.getChildren().add(builder.build());

        return container;
    }
    
}
