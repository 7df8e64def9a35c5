/*
 * Defines an event trigger that fires when an ObsStudioModeChangedMsg reports studio mode turning
 * on or off, whichever the user chose. The choice is stored as 1 (on) or 2 (off) under KEY_OPTION
 * and set through a drop-down in getActionLayout. evaluate reads the message's isOn flag and
 * returns 1 when it agrees with the stored option, 2 otherwise. Unlike the registry-driven events,
 * it matches on the message class alone and checks no id.
 */
package app.integrations.obs.v2.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.obs.msg.ObsStudioModeChangedMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnObsStudioModeChangedEvent extends BaseAction {


	public static String TYPE = "OBS_STUDIO_MODE_CHANGE_EVENT";
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static 
	{ 
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	public final static String KEY_OPTION = "kO";
	
	
	public OnObsStudioModeChangedEvent() {
		
		setInfo("kActionType",TYPE);
		setInfo("kName","When OBS Studio mode changed Event");
		setInfo("kMN", Messages.getString("OBS.MenuItem_when_studio_mode_changed"));
        setInfo("kCI",6);
        setInfo("kColorIndex",0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "obs-when-studio-mode-changes");
        
        // Defaults to 1, so a new trigger fires when studio mode turns on.
        addData(KEY_OPTION,1);
		
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		
	}
	
	@Override
	public String getActionType() {
		return TYPE;
	}
	
	@Override
	public int evaluate(BaseEventMsg msg, TemplatePage currentPage, int row, int column, LocalStates localStates, MobileConnection mobileConnection) {
		
		if(msg instanceof ObsStudioModeChangedMsg) {
			ObsStudioModeChangedMsg triggerEvent = (ObsStudioModeChangedMsg)msg;
			
			int option = (int)getData(KEY_OPTION);
			// Option 1 needs isOn to be true and option 2 needs it false; any other stored value
			// never matches and falls through to 2.
			if(option == 1) {
				if(triggerEvent.isOn()) {
					return EVAL_TRIGGERED;
				}
			}else if(option == 2) {
				if(!triggerEvent.isOn()) {
					return EVAL_TRIGGERED;
				}
			}
		}
		return EVAL_NOT_TRIGGERED;
	}
	
	//
	//Layout Methods ------------------------------------------
	//
	
	@Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		// The options are rebuilt on every layout call; their keys 1 and 2 must stay aligned with
		// the checks in evaluate.
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(1,Messages.getString("General_on")));
		options.add(new IntStringPair(2,Messages.getString("General_off")));
		
		InlineActionContainer container = new InlineActionContainer(this);
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnObsStudioModeChangedEvent.prefix"));
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((int)getData(KEY_OPTION), options), options, (newvalue)->{
			updateData(KEY_OPTION, ((IntStringPair)newvalue).getKey());
		});
		
		return container;
	}
}
