/*
 * Defines an event-only action that fires on every Twitch subscription-end notification and has no
 * user setting. evaluate returns 1 whenever the trigger is a TwitchEventMsg whose event id equals
 * "SubscriptionEndEvent", ignoring case, and 2 for anything else. The layout shows a fixed label,
 * and doAction is empty, so nothing fires it by hand.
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

public class OnTwitchSubscriptionEndEvent extends BaseAction {

	public static String TYPE = "TWITCH_SUBSCRIPTION_END_EVENT";
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	public OnTwitchSubscriptionEndEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Subscription End Event");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_subscription_end_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-subscription-end-event"); //$NON-NLS-1$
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
			// Unlike the online/offline event, no stored data or local state is consulted, so
			// every message with this id matches.
			if (msg.getEventId().equalsIgnoreCase("SubscriptionEndEvent")) {
				return EVAL_TRIGGERED;
			}
		}
		
		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		InlineActionContainer ac = new InlineActionContainer(this);
		// The constructor adds no data, so the layout carries only a label and no editable
		// control.
		ac.addLabel(InlineActionContainer.SECTION_FULL, Messages.getString("OnTwitchSubscriptionEndEvent.event_label"));

		return ac;
	}
}
