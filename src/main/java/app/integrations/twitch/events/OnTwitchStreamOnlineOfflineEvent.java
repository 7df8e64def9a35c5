/*
 * Defines an event-only action that matches Twitch stream online/offline notifications against a
 * state the user picks. The constructor registers the action's metadata and stores the chosen
 * state under "kC", starting at 0. getActionLayout lets the user switch that value between 0
 * (stopped) and 1 (started) through a list. evaluate compares it with the "isLive" value in the
 * supplied local states whenever a TwitchEventMsg with the matching event id arrives. doAction is
 * empty, so the action only fires through evaluate.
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
import app.integrations.twitch.msg.TwitchEventMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnTwitchStreamOnlineOfflineEvent extends BaseAction {

	public static String TYPE = "TWITCH_STREAM_ONLINE_OFFLINE_EVENT";
	/**
	 * Filled once in the static block below; the two Twitch event classes here add the same four
	 * values.
	 */
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	public OnTwitchStreamOnlineOfflineEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Stream Online State Event");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_stream_online_state_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-stream-online-state-event"); //$NON-NLS-1$
		
		// The selected state defaults to 0, so a newly added action matches the offline value "0"
		// until the user picks the other entry.
		addData("kC", 0);
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		// There is no manual way to fire this one
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates,
			MobileConnection mobileConnection) {
		
		if (trigger instanceof TwitchEventMsg) {
			TwitchEventMsg msg = (TwitchEventMsg) trigger;
			if (msg.getEventId().equalsIgnoreCase("StreamOnlineOfflineEvent")) {
				// The live flag is read from the caller's localStates, not from the message; a
				// missing entry falls through to the final return of 2.
				String newState = localStates.get("isLive");

				if (newState != null) {
					// kC holds whichever key the list last wrote. For example, isLive "1" with kC
					// 1 returns 1, while isLive "1" with kC 0, or isLive "true", returns 2,
					// because only the exact strings "0" and "1" are compared.
					int setState = (int) getData("kC");
					
					if (newState.equalsIgnoreCase("0") && setState == 0) {
						return EVAL_TRIGGERED;
					} else if (newState.equalsIgnoreCase("1") && setState == 1) {
						return EVAL_TRIGGERED;
					}
				}
			}
		}
		
		return EVAL_NOT_TRIGGERED;
	}
	
	

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		ArrayList<IntStringPair> list = new ArrayList<>();
		list.add(new IntStringPair(0, Messages.getString("Generic.stopped")));
		list.add(new IntStringPair(1, Messages.getString("Generic.started")));

		InlineActionContainer ac = new InlineActionContainer(this);
		ac.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchStreamOnlineOfflineEvent.event_label"));
		ac.addList(InlineActionContainer.SECTION_END, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData("kC"), list), list, (newvalue) -> {
					updateData("kC", ((IntStringPair) newvalue).getKey());
				});

		return ac;
	}
}
