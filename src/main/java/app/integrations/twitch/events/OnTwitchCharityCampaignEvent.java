/*
 * Defines an event trigger that fires on one chosen phase of a charity campaign. The constructor
 * registers descriptive info and seeds the chosen phase under KEY_OPTION. The dropdown from
 * getActionLayout writes the user's pick back through updateData. evaluate later reads that same
 * value and compares it with the id of an incoming Twitch event, returning 1 on a match and 2
 * otherwise.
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

public class OnTwitchCharityCampaignEvent extends BaseAction {

	public static String TYPE = "TWITCH_CHARITY_CAMPAIGN_EVENT";
	public final static HashSet<Integer> IS_ALLOWED_IN;
	/**
	 * Data key for the selected phase: 0 is begin, 1 is progress and 2 is end, the same keys the
	 * dropdown in getActionLayout offers.
	 */
	public final static String KEY_OPTION = "kO";

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	public OnTwitchCharityCampaignEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Charity Campaign Event");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_charity_campaign_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-charity-campaign-event");
		// Seeds the phase with 0, so evaluate's int cast and the dropdown preselection find a
		// value before the user picks one.
		addData(KEY_OPTION, 0);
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
		// Any message that is not a TwitchEventMsg falls through to 2, and so does a Twitch event
		// id other than the three below; ids compare ignoring case. Example: with option 1 stored,
		// CharityCampaignProgressEvent returns 1, while CharityCampaignBeginEvent returns 2
		// because its branch wants option 0.
		if (baseTrigger instanceof TwitchEventMsg triggerEvent) {
			if (triggerEvent.getEventId().equalsIgnoreCase("CharityCampaignBeginEvent")) {
				return (int) getData(KEY_OPTION) == 0 ? EVAL_TRIGGERED : EVAL_NOT_TRIGGERED;
			}
			if (triggerEvent.getEventId().equalsIgnoreCase("CharityCampaignProgressEvent")) {
				return (int) getData(KEY_OPTION) == 1 ? EVAL_TRIGGERED : EVAL_NOT_TRIGGERED;
			}
			if (triggerEvent.getEventId().equalsIgnoreCase("CharityCampaignEndEvent")) {
				return (int) getData(KEY_OPTION) == 2 ? EVAL_TRIGGERED : EVAL_NOT_TRIGGERED;
			}
		}

		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public Pane getActionLayout(int width, int opacity, int minHeight, int topLeftRadius, int bottomLeftRadius) {
		// Rebuilt on each call; keys 0 to 2 must stay in step with the option values tested in
		// evaluate, or a stored choice would match the wrong phase.
		final ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("Global.begins")));
		options.add(new IntStringPair(1, Messages.getString("Global.progresses")));
		options.add(new IntStringPair(2, Messages.getString("Global.ends")));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchCharityCampaignEvent.prefix"));
		container.addList(
				InlineActionContainer.SECTION_END, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData(KEY_OPTION), options), options,
				newvalue -> updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey())
		);
		return container;
	}
}
