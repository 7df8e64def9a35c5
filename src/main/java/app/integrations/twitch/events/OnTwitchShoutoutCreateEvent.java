/*
 * Triggers on TwitchEventMsg instances whose id is ShoutoutCreatedEvent, compared ignoring case,
 * and skips every other message with 2. It is built like the shout-out event class but listens for
 * a different event id. It also has its own type string, menu label and doc link. No data entries
 * are added, so nothing is saved per rule and the layout shows only a label.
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

public class OnTwitchShoutoutCreateEvent extends BaseAction {
	
	/* METADATA */
	public static String TYPE = "TWITCH_CREATE_SHOUTOUT_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	/* CONSTRUCTOR */
	public OnTwitchShoutoutCreateEvent() {
		
		// TYPE feeds both this info entry and getActionType, so the two always agree.
		setInfo("kActionType", TYPE);
		
		setInfo("kName", "On Create Shout Out Event");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_create_shoutout_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-create-shout-out-event");
	}
	
	/* DO */
	public void doAction(LocalStates localStates) { }

	/* TYPE */
	public String getActionType() { return TYPE; }
	
	/* EVALUATE */
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int layerIndex, int triggerListenerState,
		LocalStates localStatesLayer, MobileConnection currentMobileConnection) {
	
		if(trigger instanceof TwitchEventMsg) {
			
			TwitchEventMsg triggerEvent = (TwitchEventMsg)trigger;
		
			// This id differs from the ShoutOutEvent handled by the other shout-out class, so each
			// rule reacts to just one of the two.
			if(triggerEvent.getEventId().equalsIgnoreCase("ShoutoutCreatedEvent")){
				
				return EVAL_TRIGGERED;
			}
		}
		
		return EVAL_NOT_TRIGGERED;
	}
	
	@Override
	public Pane getActionLayout(int criteriaWidth, int actionWidth, int headerHeight, int cornerADD, int margin) {
				
		InlineActionContainer container = new InlineActionContainer(this);		
		// A fixed label in slot 4 with no inputs, because the rule has no options.
		container.addLabel(InlineActionContainer.SECTION_FULL, Messages.getString("OnTwitchShoutoutCreateEvent.event_label"));
		
		return container;
	}	
}
