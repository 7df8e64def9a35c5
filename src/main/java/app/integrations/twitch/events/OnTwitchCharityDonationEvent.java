/*
 * Defines an event trigger with no settings that fires on every charity donation event. The
 * constructor registers only descriptive info and stores no data. evaluate matches a single Twitch
 * event id. The layout shows a fixed label with nothing to edit.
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

public class OnTwitchCharityDonationEvent extends BaseAction {

	public static String TYPE = "TWITCH_CHARITY_DONATION_EVENT";
	public final static HashSet<Integer> IS_ALLOWED_IN;

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	public OnTwitchCharityDonationEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Twitch Donation Event");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_donation_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-donation-event");
	}

	@Override
	public void doAction(LocalStates trigger) {
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public int evaluate(BaseEventMsg baseTrigger, TemplatePage page, int event, int action, LocalStates allLocalStates, MobileConnection connectionSource) {
		// Returns 1 only for a TwitchEventMsg whose id equals CharityCampaignDonationEvent,
		// ignoring case. Other Twitch events and other message types give 2. No stored data is
		// read, so every donation event matches alike.
		if (baseTrigger instanceof TwitchEventMsg triggerEvent) {
			if (triggerEvent.getEventId().equalsIgnoreCase("CharityCampaignDonationEvent")) return EVAL_TRIGGERED;
		}
		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public Pane getActionLayout(int width, int opacity, int minHeight, int topLeftRadius, int bottomLeftRadius) {
		// Only a label is added, since there is no stored value for the user to change.
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_FULL, Messages.getString("OnTwitchCharityDonationEvent.event_label"));
		return container;
	}
}
