/*
 * Defines an event trigger that fires when a custom request result message arrives whose id
 * matches the id the user configured. The constructor registers the menu and type metadata and
 * seeds an empty id. getActionLayout binds a text field to that id, and evaluate compares the id
 * with the id of incoming ObsOnCustomRequestEventMsg messages, returning 1 for a match and 2
 * otherwise. doAction does nothing, since the class only decides whether to fire.
 */
package app.integrations.obs.v2.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.obs.msg.ObsOnCustomRequestEventMsg;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnObsRawRequestResultEvent extends BaseAction {
    
    private static final long serialVersionUID = -2324571866283495312L;
    
    public final static String TYPE = "OBS_ON_CUSTOM_REQUEST_EVENT";
    
    /**
     * Data key that holds the configured request id; writeLogLine, evaluate and the layout text
     * field all read it.
     */
    private final static String KEY_OBS_ID = "kOI";
    
    /**
     * Integer codes that every event class in this package uses unchanged; the static block fills
     * the set once.
     */
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static 
    { 
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(3);
    }
    
    @Override
    public String writeLogLine() {
        String id = (String)getData(KEY_OBS_ID);
        return "When Custom OBS Request results are in for "+id;
    }
    
    public OnObsRawRequestResultEvent() {
        setInfo("kActionType",TYPE);
        setInfo("kName","OBS Custom Request");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_on_obs_custom_request"));
        setInfo("kCI",6);
        setInfo("kColorIndex",0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "obs_on_custom_request_result_event");
        // Starts with an empty id, which evaluate turns into "tpc_"; that matches only a message
        // id of "" or "tpc_".
        addData(KEY_OBS_ID,"");
    }
    
    @Override
    public String getActionType() {
        return TYPE;
    }
    
    @Override
    public void doAction(LocalStates localStates) {
        
    }
    
    @Override
    public int evaluate(BaseEventMsg msg, TemplatePage currentPage, int row, int column, LocalStates localStates, MobileConnection mobileConnection) {
        
        // Any other message type is rejected before the id is read, so the cast further down
        // always gets the right class.
        if(!(msg instanceof ObsOnCustomRequestEventMsg)) return EVAL_NOT_TRIGGERED;
        String localid = (String)getData(KEY_OBS_ID);

        // State placeholders in the stored id are resolved first and the result is trimmed, so the
        // comparisons use the resolved value.
        localid = StateStore.formatWithStateReplacement(localid, localStates).trim();
        
        // A lone asterisk works as a wildcard and matches every custom request result.
        if(localid.trim().equalsIgnoreCase("*")) return EVAL_TRIGGERED;
        // Normalises the id to the prefixed form. A stored "abc" becomes "tpc_abc", which matches
        // a message id of "tpc_abc" in the first check, or "abc" in the second check, which
        // prefixes the incoming id. Both checks ignore case.
        if(!localid.startsWith("tpc_")) localid = "tpc_"+localid;
        
        String id = ((ObsOnCustomRequestEventMsg)msg).getId();

        if(localid.trim().equalsIgnoreCase(id)) return EVAL_TRIGGERED;
        if(localid.trim().equalsIgnoreCase("tpc_"+id)) return EVAL_TRIGGERED;
        return EVAL_NOT_TRIGGERED;
    }
    
    //
    //Layout Methods ------------------------------------------
    //
    
    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        
        // Reuses the container from an earlier call, so the text field is built only once per
        // instance.
        if(container != null) return container;
        
        container = new InlineActionContainer(this);
        
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnObsRawRequestResultEvent.prefix_id"));
        container.addText(InlineActionContainer.SECTION_END, (String)getData(KEY_OBS_ID), (newvalue)->{
            updateData(KEY_OBS_ID, (String)newvalue);
        });
        
        return container;
    }
}
