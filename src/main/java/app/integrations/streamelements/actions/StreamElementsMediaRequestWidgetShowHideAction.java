/*
 * Lets a user configure and run a show-or-hide command for the StreamElements media request
 * widget. The constructor seeds a single stored option, 1 or 2, to 1. The drop-down built in
 * getActionLayout edits it, getDescription turns it into text, and doAction passes it unchanged to
 * StreamElements.get(). getPairFromId maps the stored number back to its labelled pair, so the
 * preselected list item and the description come from the same mapping.
 */
package app.integrations.streamelements.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.streamelements.StreamElements;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StreamElementsMediaRequestWidgetShowHideAction extends BaseAction{

	public static String TYPE = "STREAM_ELEMENTS_MEDIA_REQUEST_WIDGET_VISIBILITY_ACTION";    
    /**
     * Filled once by the static block below with the integer codes this action is allowed in; the
     * other StreamElements actions in this package use the same six codes.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet();
    private static final String KEY_OPTION = "kO";

    static {
        IS_ALLOWED_IN.add(0); 
        IS_ALLOWED_IN.add(10); 
        IS_ALLOWED_IN.add(1); 
        IS_ALLOWED_IN.add(9); 
        IS_ALLOWED_IN.add(5);         
        IS_ALLOWED_IN.add(4);      
    }

    public StreamElementsMediaRequestWidgetShowHideAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "StreamElements - Media Request widget Show/Hide Action");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_streamelements_show_media_request_widget"));
        setInfo("kCI", 18);
        setInfo("kColorIndex", 14);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false); 
        setInfo("kIsOnHoldReady", false);     

        // The default option 1 maps to the Show pair in getPairFromId, so a new action shows the
        // widget until the user picks otherwise.
        addData(KEY_OPTION, 1);
    }

    @Override
    public String getDescription(int type) { 
        // The stored value is unboxed with an int cast, so it must be an Integer. A stored 2 gives
        // the hide label followed by " Media Request Widget".
        int val = (int) getData(KEY_OPTION);
        return getPairFromId(val).getValue() + " Media Request Widget";
    }

    @Override
    public void doAction(LocalStates localStates) {     
        final int option = (int) this.getData(KEY_OPTION);
        // The raw 1 or 2 is handed on as it is; doMediaRequestWidgetVisibilityAction decides what
        // each number does.
        StreamElements.get().doMediaRequestWidgetVisibilityAction(option);        
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        ArrayList<IntStringPair> alertActions = new ArrayList();
        alertActions.add(new IntStringPair(1, Messages.getString("General.show")));
        alertActions.add(new IntStringPair(2, Messages.getString("General.hide")));

        InlineActionContainer container = new InlineActionContainer(this);  
        // Selecting an item stores only its integer key, so the saved data stays 1 or 2 whatever
        // the localized label text is.
        container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairFromId((int) this.getData(KEY_OPTION)), alertActions, (newvalue) -> {
            updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey());
        }); 
        container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("StreamElementsMediaRequestWidgetShowHideAction.postfix"));

        return container;
    }

    /**
     * Any id other than 1, including unexpected stored values such as 0 or 7, falls through to the
     * Hide pair with key 2.
     */
    private IntStringPair getPairFromId(int id) {
        switch (id) {
            case 1:
                return new IntStringPair(1, Messages.getString("General.show"));
            default:
                return new IntStringPair(2, Messages.getString("General.hide"));
        }
    }
}
