/*
 * Triggers on every TwitchEventMsg whose id is ShoutOutEvent, ignoring case, and skips everything
 * else. It stores no data of its own, so there is no option to persist and the layout is a single
 * fixed label. evaluate uses the same codes as the other Twitch event classes: 1 to trigger, 2 to
 * skip.
 */
package app.integrations.twitch.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.twitch.msg.TwitchEventMsg;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnTwitchShoutOutEvent extends BaseAction {
	
	/* METADATA */
	public static String TYPE = "TWITCH_SHOUTOUT_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	/**
	 * Only info metadata is set; with no addData call, nothing user-editable is stored per rule.
	 */
	public OnTwitchShoutOutEvent() {
		
		setInfo("kActionType", TYPE);
		
		setInfo("kName", "On Shout Out Event");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_shoutout_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-shout-out-event");
	}
	
	public void doAction(LocalStates localStates) { }

	public String getActionType() { return TYPE; }
	
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int layerIndex, int triggerListenerState,
		LocalStates localStatesLayer, MobileConnection currentMobileConnection) {
	
		if(trigger instanceof TwitchEventMsg) {
			
			TwitchEventMsg triggerEvent = (TwitchEventMsg)trigger;
		
			// Only the event id is checked, with no filtering on the payload, so every shout-out
			// of this kind fires.
			if(triggerEvent.getEventId().equalsIgnoreCase("ShoutOutEvent")){
				
				return EVAL_TRIGGERED;
			}
		}
		
		return EVAL_NOT_TRIGGERED;
	}
	
	@Override
	public Pane getActionLayout(int criteriaWidth, int actionWidth, int headerHeight, int cornerADD, int margin) {
				
		InlineActionContainer container = new InlineActionContainer(this);		
		// A single label in slot 4 is the whole inline layout, since there is nothing to choose.
		container.addLabel(InlineActionContainer.SECTION_FULL, Messages.getString("OnTwitchShoutOutEvent.event_label"));
		
		return container;
	}	
}
