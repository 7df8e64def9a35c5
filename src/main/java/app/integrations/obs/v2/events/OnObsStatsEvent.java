/*
 * Defines an event trigger with no settings that fires on every event-registry message whose id is
 * this class's TYPE. The constructor only registers metadata and the layout shows a single label.
 * evaluate returns 1 for such a message and 2 for anything else.
 */
package app.integrations.obs.v2.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.section.events.msg.EventRegistryTriggerMsg;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnObsStatsEvent extends BaseAction {
	
	/**
	 * Id that the trigger message must carry; evaluate compares it with
	 * EventRegistryTriggerMsg.getId().
	 */
	public static String TYPE = "OBS_STATS_EVENT";
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static 
	{ 
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	public OnObsStatsEvent() {
		setInfo("kActionType",TYPE);
		setInfo("kName","When OBS Stats Event");
		setInfo("kMN", Messages.getString("OBS.MenuItem_when_obs_stats"));
        setInfo("kCI",6);
        setInfo("kColorIndex",0);
        setInfo("kIsEvent", true);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("kUsesER", true);
        setInfo("link_ref", "obs-when-obs-stats");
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
		
		if(msg instanceof EventRegistryTriggerMsg) {
			EventRegistryTriggerMsg triggerEvent = (EventRegistryTriggerMsg)msg;
			// There is no further filtering, so any message carrying this id fires the trigger.
			if(triggerEvent.getId() == TYPE) {
			
				return EVAL_TRIGGERED;
				
			}
		}
		return EVAL_NOT_TRIGGERED;
	}
	
	//
	//Layout Methods ------------------------------------------
	//
	
	@Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		
		// Builds a new container on every call, unlike the cached container in
		// OnObsRawRequestResultEvent.
		InlineActionContainer container = new InlineActionContainer(this);
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnObsStatsEvent.action_label"));
		
		return container;
	}
}
