/*
 * Defines an event block that matches a custom reward redemption against one reward chosen by the
 * user. The chosen reward's id and title are kept under kCRid and kCRname, and both start empty.
 * getActionLayout offers every reward from TwitchApi.getAllCustomRewards as an id/title Pair and
 * stores both parts when one is picked. evaluate then compares the stored id with the id carried
 * in the trigger's own local states. doAction is empty, so the block only acts as a condition.
 */
package app.integrations.twitch.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchCustomRewardModel;
import app.integrations.twitch.TwitchStates;
import app.integrations.twitch.msg.TwitchEventMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;
import javafx.util.Pair;

public class OnTwitchCustomRewardRedemptionEvent extends BaseAction {

	public static String TYPE = "TWITCH_CUSTOM_REWARD_REDEMPTION_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	public OnTwitchCustomRewardRedemptionEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Custom Reward Redemption Event");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_twitch_on_custom_reward_redeemed"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// help
		setInfo("link_ref", "twitch-custom-reward-redemption-event");

		// data
		addData("kCRid", "");
		// The title is saved beside the id so the layout can rebuild the current Pair for the
		// list; evaluate never reads it.
		addData("kCRname", "");
	}

	// ---------- Action execution ----------

	@Override
	public void doAction(LocalStates localStates) {
		// nothing to do here
	}

	// ---------- Check with what to process ----------

	@Override
	public String getActionType() {
		return TYPE;
	}

	// ---------- Is running ----------

	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates,	MobileConnection mobileConnection) {
		// Only a TwitchEventMsg whose event id equals CustomRewardRedeemedEvent, ignoring case, is
		// checked further; every other trigger returns 2.
		if(trigger instanceof TwitchEventMsg triggerEvent && triggerEvent.getEventId().equalsIgnoreCase("CustomRewardRedeemedEvent")) {

			//check id
			String rewardIdStored = (String) getData("kCRid");
			// A null or blank stored id means no reward has been chosen yet, so nothing matches
			// until the user picks one.
			if(rewardIdStored == null || rewardIdStored.isBlank()) return EVAL_NOT_TRIGGERED;

			//check trigger data
			String rewardIdFromTwitch = trigger.getLocalStates().get(TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_ID.code);
			if(rewardIdFromTwitch == null || rewardIdFromTwitch.isBlank()) return EVAL_NOT_TRIGGERED;
			// The comparison ignores case, so a stored "abc" matches an incoming "ABC".
			if(rewardIdFromTwitch.equalsIgnoreCase(rewardIdStored)) return EVAL_TRIGGERED;
			else return EVAL_NOT_TRIGGERED;

		}

		return EVAL_NOT_TRIGGERED;
	}

	// ---------- UI ----------

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin,
								int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		//elements
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchCustomRewardRedemptionEvent.custom_reward_selector_prefix"));

		//options
		ArrayList<Object> rewards = new ArrayList<>();
		// The reward list is fetched again each time the layout is built, so it shows the rewards
		// returned at that moment.
		for(TwitchCustomRewardModel model : TwitchApi.getAllCustomRewards()) rewards.add(new Pair<>(model.getId(), model.getTitle()));

		//create input field and add to layout
		String currentId = (String) getData("kCRid");
		String currentName = (String) getData("kCRname");
		container.addList(InlineActionContainer.SECTION_MIDDLE, Pair.class, new Pair<>(currentId, currentName), rewards,
				(newvalue) -> {
					updateData("kCRid",((Pair<String,String>)newvalue).getKey());
					updateData("kCRname",((Pair<String,String>)newvalue).getValue());
				});

		//elements
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("OnTwitchCustomRewardRedemptionEvent.custom_reward_selector_postfix"));

		return container;
	}

}
