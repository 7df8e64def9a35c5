/*
 * Action that marks one Twitch channel-points redemption as fulfilled or canceled. The redemption
 * instance ID (kII), the parent reward ID (kPI) and the choice (kA, 0 fulfill, 1 cancel) live in
 * the action's data map, are edited through the inline layout and read back by doAction. doAction
 * resolves state placeholders in both IDs and calls TwitchApi.doFulfillCancelCustomReward. It
 * reports the outcome only through the logger or the missing-scope notification.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitchFullfillCancelCustomRewardAction extends BaseAction {

    /**
     * Also stored as kActionType in the constructor's info map.
     */
    public static String TYPE = "FULFILL_OR_CANCEL_CUSTOM_REWARD_ACTION";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(4);
        IS_ALLOWED_IN.add(5);
    }

    /**
     * Info entries describe the menu entry, order and color; data entries hold the defaults, so a
     * fresh action fulfills and both IDs start empty.
     */
    public TwitchFullfillCancelCustomRewardAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Fulfill or Cancel Custom Reward");
        setInfo("kMN", Messages.getString("MenuItem.Twitch.fulfill_cancel_custom_reward"));
        setInfo("kCI", 11);
        setInfo("kColorIndex", 10);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("orderNr", 5);
        setInfo("link_ref", "fulfill-cancel-custom-reward");

        addData("kA", 0); // "0" means Fulfill
        addData("kII", ""); // Instance ID
        addData("kPI", ""); // Parent Reward ID
    }

    @Override
    public void doAction(LocalStates localStates) {

        // A fresh empty LocalStates lets the placeholder replacement below run even when the
        // caller had no local values.
        if (localStates == null) {
            localStates = new LocalStates();
        }

        // Both IDs may contain state placeholders that are resolved on every run, so the same
        // action can target a different redemption each time.
        String instanceRewardId = StateStore.formatWithStateReplacement((String) getData("kII"), localStates);
        String parentRewardId = StateStore.formatWithStateReplacement((String) getData("kPI"), localStates);
        // kA is stored as an Integer; 0 fulfills and 1 cancels, matching the list built in
        // getActionLayout.
        int action = (Integer) getData("kA");

        String result = TwitchApi.doFulfillCancelCustomReward(instanceRewardId, parentRewardId, action);

        if (!result.isBlank()) {
            try {
                JSONObject msg = new JSONObject(result);

                // A missing status is read as 200 and passes the switch without a log entry.
                int status = msg.optInt("status", 200);
                String message = msg.optString("message", "");

                switch (status) {
                    case 400:
                        Logger.get().logError("Twitch",
                                "Fulfilling or Canceling Custom Reward Failed. Bad Request: " + message);
                        break;
                    case 401:
                        // Only a message naming the redemptions scope raises the reconnect
                        // notification; any other 401 is logged.
                        if (msg.getString("message").contains("channel:manage:redemptions")) {
                            // Missing scope issue
                            TwitchApi.createTwitchAuthMissingScopeNotification();
                        } else {
                            Logger.get().logError("Twitch",
                                    "Fulfilling or Canceling Custom Reward Failed. " + message);
                        }

                        break;
                    case 403:
                        Logger.get().logError("Twitch",
                                "Fulfilling or Canceling Custom Reward Failed. You are not allowed: " + message);
                        break;
                    case 404:
                        Logger.get().logError("Twitch",
                                "Fulfilling or Canceling Custom Reward Failed. The given rewards cannot be found: "
                                        + message);
                        break;
                    case 429:
                        Logger.get().logError("Twitch",
                                "Fulfilling or Canceling Custom Reward Failed. Too Many requests! : " + message);
                        break;
                    case 500:
                        Logger.get().logError("Twitch",
                                "Fulfilling or Canceling Custom Reward Failed. Internal Server Error! (Twitch may be down?) : "
                                        + message);
                        break;

                    default:
                        break;
                }

                // Replies without a data field end the run here, after any status error above has
                // been logged.
                if (!msg.has("data")) {
                    return; // Something went wrong here, exit.
                }

                JSONArray list = msg.optJSONArray("data");

                // Only the first entry is read, and its status field is logged as the redemption's
                // new state.
                if (list.length() >= 1) {
                    JSONObject rewardInstanceObj = list.getJSONObject(0);

                    if (rewardInstanceObj != null) {
                        Logger.get().log("Twitch",
                                "Custom Reward Status now: " + rewardInstanceObj.optString("status"));
                    } else {
                        Logger.get().logError("Twitch",
                                "Fulfilling or Canceling Custom Reward Failed. No valid response (2). [Response] "
                                        + result);
                    }

                } else {
                    Logger.get().logError("Twitch",
                            "Fulfilling or Canceling Custom Reward Failed. No valid response (1). [Response] "
                                    + result);
                }

            } catch (Exception e) {
                Logger.get().logError("Twitch",
                        "Fulfilling or Canceling Custom Reward Failed. Something went wrong: " + e.getMessage());
            }
        } else {
            // A blank result is the one case treated as the call never having been made.
            Logger.get().logError("Twitch",
                    "Fulfilling or Canceling Custom Reward Failed. PATCH call failed. Most likely Twitch has not been set up yet.");
        }
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {

        // A new container is built on each call, and the lambdas write edits straight back into
        // the data map through updateData.
        InlineActionContainer container = new InlineActionContainer(this);

        // "Fulfill" or "Cancel" selector
        ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
        // Keys 0 and 1 are the values doAction passes on as the action.
        options.add(new IntStringPair(0, Messages.getString("Twitch.Rewards.action_fulfill")));
        options.add(new IntStringPair(1, Messages.getString("General_cancel")));

        container.addList(InlineActionContainer.SECTION_START,
                IntStringPair.class,
                IntStringPair.getFromIntValue((Integer) getData("kA"), options),
                options,
                newvalue -> updateData("kA", ((IntStringPair) newvalue).getKey()));

        // User Rewards Instance ID
        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchFullfillCancelCustomRewardAction.prefix_instance_id"));
        container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData("kII"), newvalue -> updateData("kII", (String) newvalue));

        // Broadcaster Parent Reward's ID
        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchFullfillCancelCustomRewardAction.prefix_parent_reward_id"));
        container.addText(InlineActionContainer.SECTION_END, (String) getData("kPI"), newvalue -> updateData("kPI", (String) newvalue));

        return container;
    }
}
