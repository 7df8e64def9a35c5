/*
 * Fires when the event registry reports a shield mode change that matches the chosen state. Unlike
 * the classes fed by Twitch messages, it listens for EventRegistryTriggerMsg, as flagged by the
 * kUsesER info entry. It compares the message's "state" data with the option stored under
 * KEY_OPTION, where 0 is labelled on and 1 off in the layout list. If either value is missing the
 * rule skips; a match returns 1 and everything else returns 2.
 */
package app.integrations.twitch.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.section.events.msg.EventRegistryTriggerMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnTwitchShieldModeEvent extends BaseAction {
	
	/* METADATA */
	public static String TYPE = "TWITCH_SHIELD_MODE_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	/* DATA KEYS */
	public static final String KEY_OPTION = "kO";
	
	public OnTwitchShieldModeEvent() {
		
		setInfo("kActionType", TYPE);
		
		setInfo("kName", "On Twitch Shield Mode Event");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_shield_mode_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("kUsesER", true);
		setInfo("link_ref", "twitch-when-shield-mode");
		
		// Default 0 is the "on" entry of the layout list.
		addData(KEY_OPTION, 0);
	}
	
	public void doAction(LocalStates localStates) { }

	public String getActionType() { return TYPE; }
	
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int layerIndex, int triggerListenerState,
		LocalStates localStatesLayer, MobileConnection currentMobileConnection) {
	
		if (trigger instanceof EventRegistryTriggerMsg) {
			EventRegistryTriggerMsg triggerEvent = (EventRegistryTriggerMsg) trigger;
			
			if (triggerEvent.getId() != TYPE)  return EVAL_NOT_TRIGGERED;
			
			Integer incomingState  = (Integer) triggerEvent.getData("state");
			Integer eventState = (Integer) getData(KEY_OPTION);
			
			// Both values must be present: a registry message without "state" data, or a rule with
			// no stored option, is skipped.
			if (incomingState == null || eventState == null) return EVAL_NOT_TRIGGERED;
			if (eventState == incomingState) return EVAL_TRIGGERED;
		}
		
		return EVAL_NOT_TRIGGERED;
	}
	
	@Override
	public Pane getActionLayout(int criteriaWidth, int actionWidth, int headerHeight, int cornerADD, int margin) {
		
		// Keys 0 and 1 are the values compared against the incoming state in evaluate, so they
		// must match what the registry sends.
		ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
		options.add(new IntStringPair(0, Messages.getString("General_on")));
		options.add(new IntStringPair(1, Messages.getString("General_off")));
		
		InlineActionContainer container = new InlineActionContainer(this);
		
		container.addLabel(
			InlineActionContainer.SECTION_START,
			Messages.getString("OnTwitchShieldModeEvent.prefix")
		);
		
		container.addList(
			InlineActionContainer.SECTION_END,
			IntStringPair.class, 
			IntStringPair.getFromIntValue((Integer) getData(KEY_OPTION), options),
			options,
			(newvalue)->{
				updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey());
			}
		);

		return container;
	}	
}
