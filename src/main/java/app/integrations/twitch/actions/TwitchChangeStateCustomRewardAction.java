/*
 * Enables, disables, pauses or resumes a Twitch custom reward when the action runs, and gives an
 * inline editor for the state and the reward. doAction turns the stored state index into a
 * one-field JSON body. It sends that body for the stored reward ID through
 * TwitchApi.updateCustomRewardState and logs the result in listener callbacks. The editor saves
 * the state under "kS" and both the ID and the title of the chosen reward. The title is used only
 * to name the reward in the logs.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.async.ResultListener;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchCustomRewardModel;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;
import javafx.util.Pair;

import org.json.JSONObject;

public class TwitchChangeStateCustomRewardAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_CHANGE_CUSTOM_REWARD_STATE_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public TwitchChangeStateCustomRewardAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Change Custom Rewards State");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_change_state_custom_reward"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);

		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 25);
		setInfo("link_ref", "twitch-change-custom-reward-state");


		// "kS" holds the state index 0 to 3, in the order of the options built in getActionLayout.
		addData("kS", 0);

		addData("kCRid", "");
		addData("kCRname", "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		String currentId = (String)getData("kCRid");
		String currentName = (String)getData("kCRname");
		// The fallback only changes the text of the log lines. The request still uses the stored
		// ID, which may be empty.
		if(currentName==null || currentName.isBlank())
			currentName="Unknown Custom Reward";

		int state = (int)getData("kS");

		JSONObject json = new JSONObject();
		// Each state sets exactly one field. For example, state 2 gives {"is_paused":true}. Any
		// value outside 0 to 3 leaves the body as "{}".
		switch (state) {
			case 0:
				json.put("is_enabled", true);
				break;
			case 1:
				json.put("is_enabled", false);
				break;
			case 2:
				json.put("is_paused", true);
				break;
			case 3:
				json.put("is_paused", false);
				break;
		}

		// currentName is reassigned above, so it is not effectively final and the anonymous
		// listener cannot capture it. This final copy is captured instead.
		String cName = currentName;
		// The outcome is reported only through these callbacks, which write success or failure to
		// the log. doAction returns nothing to its caller.
		TwitchApi.updateCustomRewardState(currentId, json.toString(), new ResultListener() {
			@Override
			public void onSuccess(Object result) {
				Logger.get().log("Twitch", "Custom Reward ("+cName+") state has been succesfully updated.");
			}

			@Override
			public void onFailed(int httpCode, String data, Object caller) {
				Logger.get().logError("Twitch", "Failed to update Custom Reward ("+cName+") state: " + data);
			}
		});
	}


	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		if (container != null)
			return container;

		container = new InlineActionContainer(this);

		// The keys 0 to 3 must stay in step with the switch in doAction.
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("General_enable")));
		options.add(new IntStringPair(1, Messages.getString("General_disable")));
		options.add(new IntStringPair(2, Messages.getString("General.pause")));
		options.add(new IntStringPair(3, Messages.getString("General.resume")));
		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, IntStringPair.getFromIntValue((int) getData("kS"), options), options, newvalue -> updateData("kS", ((IntStringPair) newvalue).getKey()));

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchChangeStateCustomRewardAction.label_custom_reward_prefix"), true);


		ArrayList<Object> rewards = new ArrayList<>();
		// The reward list is read from TwitchApi only when the pane is first built. Rewards added
		// after that do not appear in the cached pane.
		for(TwitchCustomRewardModel model:TwitchApi.getCustomRewards()){
			rewards.add(new Pair(model.getId(), model.getTitle()));
		}

		String currentId = (String)getData("kCRid");
		String currentName = (String)getData("kCRname");

		// The list is preselected with a new Pair of the saved ID and title. Pair equality
		// compares both key and value, so it matches a listed reward only if both are unchanged.
		// Picking a reward saves both parts.
		container.addList(InlineActionContainer.SECTION_MIDDLE, Pair.class, new Pair(currentId, currentName), rewards, newvalue -> {
			updateData("kCRid", ((Pair) newvalue).getKey());
			updateData("kCRname", ((Pair) newvalue).getValue());
		});

		return container;
	}
}
