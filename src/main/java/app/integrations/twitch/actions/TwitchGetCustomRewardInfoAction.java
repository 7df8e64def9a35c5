/*
 * Action that fetches one redemption of a channel points custom reward and exposes it as local
 * values for the actions that follow. The reward (kCRid, with its title under kCRname), the
 * redemption status to look for (kRS: 0 unfulfilled, 1 fulfilled, 2 canceled) and the order (kSO:
 * 0 newest, 1 oldest) are chosen in the inline layout. doAction calls
 * TwitchApi.doGetCustomRewardsListItem and copies the first redemption of the reply into the
 * reward-info local states; a reply with no redemption leaves them untouched and is logged.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchCustomRewardModel;
import app.integrations.twitch.TwitchStates;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;
import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitchGetCustomRewardInfoAction extends BaseAction {

	public static String TYPE = "TWITCH_GET_CUSTOM_REWARD_INFO_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(5);
	}

	private static final String KEY_REWARD_ID = "kCRid";
	private static final String KEY_REWARD_NAME = "kCRname";
	private static final String KEY_REWARD_STATUS = "kRS";
	private static final String KEY_SORT = "kSO";

	public TwitchGetCustomRewardInfoAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Get Custom Reward Info");
		setInfo("kMN", Messages.getString("Action.Twitch.get_custom_reward_info_action"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 6);
		setInfo("link_ref", "get-custom-reward-info");

		addData(KEY_REWARD_ID, "");
		addData(KEY_REWARD_NAME, "");
		addData(KEY_REWARD_STATUS, 0);
		addData(KEY_SORT, 0);
	}

	@Override
	public void doAction(LocalStates localStates) {
		if (localStates == null) {
			localStates = new LocalStates();
		}

		// The reward id may hold placeholders, so the same action can follow a redeemed reward.
		String rewardId = StateStore.formatWithStateReplacement((String) getData(KEY_REWARD_ID), localStates);
		if (rewardId == null || rewardId.isBlank()) {
			Logger.get().logError("Twitch", "Getting Custom Reward information failed. No custom reward selected.");
			return;
		}

		String result = TwitchApi.doGetCustomRewardsListItem(rewardId, (Integer) getData(KEY_REWARD_STATUS), (Integer) getData(KEY_SORT));
		if (result.isBlank()) {
			Logger.get().logError("Twitch", "Getting Custom Reward information failed. GET call failed. Most likely Twitch has not been set up yet.");
			return;
		}

		try {
			JSONObject msg = new JSONObject(result);
			int status = msg.optInt("status", 200);
			String message = msg.optString("message", "");

			switch (status) {
				case 400:
					Logger.get().logError("Twitch", "Getting Custom Reward information failed. Bad Request: " + message);
					return;
				case 401:
					if (message.contains("channel:read:redemptions") || message.contains("channel:manage:redemptions")) {
						TwitchApi.createTwitchAuthMissingScopeNotification();
					} else {
						Logger.get().logError("Twitch", "Getting Custom Reward information failed. " + message);
					}
					return;
				case 403:
					Logger.get().logError("Twitch", "Getting Custom Reward information failed. You are not allowed: " + message);
					return;
				case 404:
					Logger.get().logError("Twitch", "Getting Custom Reward information failed. The given reward cannot be found: " + message);
					return;
				case 429:
					Logger.get().logError("Twitch", "Getting Custom Reward information failed. Too Many requests! : " + message);
					return;
				default:
					break;
			}

			JSONArray list = msg.optJSONArray("data");
			if (list == null || list.length() < 1 || list.optJSONObject(0) == null) {
				Logger.get().log("Twitch", "No redemption found for custom reward " + getData(KEY_REWARD_NAME) + " (" + rewardId + ")");
				return;
			}

			// data[0] is the newest or the oldest redemption, as the sort option asked
			JSONObject redemption = list.getJSONObject(0);
			localStates.add(TwitchStates.LOCAL_STATE_REWARD_INFO_INSTANCE_ID.code, redemption.optString("id"));
			localStates.add(TwitchStates.LOCAL_STATE_REWARD_INFO_USER_ID.code, redemption.optString("user_id"));
			localStates.add(TwitchStates.LOCAL_STATE_REWARD_INFO_USER_NAME.code, redemption.optString("user_name"));
			localStates.add(TwitchStates.LOCAL_STATE_REWARD_INFO_USER_INPUT.code, redemption.optString("user_input"));
			localStates.add(TwitchStates.LOCAL_STATE_REWARD_INFO_STATUS.code, redemption.optString("status"));
			localStates.add(TwitchStates.LOCAL_STATE_REWARD_INFO_REDEEMED_AT.code, redemption.optString("redeemed_at"));

			JSONObject reward = redemption.optJSONObject("reward");
			if (reward != null) {
				localStates.add(TwitchStates.LOCAL_STATE_REWARD_INFO_REWARD_ID.code, reward.optString("id"));
				localStates.add(TwitchStates.LOCAL_STATE_REWARD_INFO_REWARD_TITLE.code, reward.optString("title"));
				localStates.add(TwitchStates.LOCAL_STATE_REWARD_INFO_REWARD_COST.code, "" + reward.optInt("cost", -1));
				localStates.add(TwitchStates.LOCAL_STATE_REWARD_INFO_REWARD_PROMPT.code, reward.optString("prompt"));
			}
		} catch (Exception e) {
			Logger.get().logError("Twitch", "Getting Custom Reward information failed. Something went wrong: " + e.getMessage());
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchChangeStateCustomRewardAction.label_custom_reward_prefix"));

		// Redemptions can only be read for rewards this application manages.
		ArrayList<Object> rewards = new ArrayList<>();
		for (TwitchCustomRewardModel model : TwitchApi.getCustomRewards()) {
			rewards.add(new Pair<String, String>(model.getId(), model.getTitle()));
		}
		container.addList(InlineActionContainer.SECTION_MIDDLE, Pair.class, new Pair<String, String>((String) getData(KEY_REWARD_ID), (String) getData(KEY_REWARD_NAME)), rewards, newvalue -> {
			updateData(KEY_REWARD_ID, ((Pair<?, ?>) newvalue).getKey());
			updateData(KEY_REWARD_NAME, ((Pair<?, ?>) newvalue).getValue());
		});

		// The keys are the status and sort codes doGetCustomRewardsListItem takes.
		ArrayList<IntStringPair> statusOptions = new ArrayList<>();
		statusOptions.add(new IntStringPair(0, "UNFULFILLED"));
		statusOptions.add(new IntStringPair(1, "FULFILLED"));
		statusOptions.add(new IntStringPair(2, "CANCELED"));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("Twitch.local_state.reward_info_status"));
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_REWARD_STATUS), statusOptions), statusOptions,
				newvalue -> updateData(KEY_REWARD_STATUS, ((IntStringPair) newvalue).getKey()));

		ArrayList<IntStringPair> sortOptions = new ArrayList<>();
		sortOptions.add(new IntStringPair(0, "NEWEST"));
		sortOptions.add(new IntStringPair(1, "OLDEST"));
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_SORT), sortOptions), sortOptions,
				newvalue -> updateData(KEY_SORT, ((IntStringPair) newvalue).getKey()));

		return container;
	}
}
