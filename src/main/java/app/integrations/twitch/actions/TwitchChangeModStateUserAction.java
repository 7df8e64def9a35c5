/*
 * Makes a Twitch user a moderator or removes that status when the action runs, and gives an inline
 * editor for the choice and the user. doAction fills in states in the stored user text. When the
 * login-name option is set, it looks up the user ID through TwitchApi, then calls
 * TwitchApi.setModState with true for Mod. A blank reply is logged as success. A non-blank reply
 * is parsed as JSON, and its status picks an error message or a missing-scope notification. Editor
 * changes are saved with updateData for the next run.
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

import org.json.JSONObject;

public class TwitchChangeModStateUserAction extends BaseAction {

    public static String TYPE = "KEY_TWITCH_SET_MOD_STATUS_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * addData and getData use these strings. The action choice is "k2" and the user-type choice is
     * "k3", and each must keep its string so that getData finds the saved value.
     */
    private static final String KEY_USER = "k1";
    private static final String KEY_USER_OPTION = "k3";
    private static final String KEY_ACTION_OPTION = "k2";

    private static ArrayList<IntStringPair> options;

    static {
        // doAction tests these keys: 0 means the text is a login name to look up, and 1 means it
        // is already a user ID.
        options = new ArrayList<>();
        options.add(new IntStringPair(0, Messages.getString("Twitch.option.loginname")));//Login-Name
        options.add(new IntStringPair(1, Messages.getString("Twitch.option.id")));
    }


    private static ArrayList<IntStringPair> optionsAction;

    static {
        // Key 0 becomes true (Mod) and key 1 becomes false (UnMod) when setModState is called.
        optionsAction = new ArrayList<>();
        optionsAction.add(new IntStringPair(0, "Mod"));
        optionsAction.add(new IntStringPair(1, "UnMod"));
    }

    public TwitchChangeModStateUserAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Twitch Set Mod User");
        setInfo("kMN", Messages.getString("Twitch.MenuItem_set_mod_user"));
        setInfo("kCI", 11);
        setInfo("kColorIndex", 10);

        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);

        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "twitch-mod-user");

        addData(KEY_USER_OPTION, 0);
        addData(KEY_USER, "");
        addData(KEY_ACTION_OPTION, 0);
    }

    @Override
    public void doAction(LocalStates localStates) {
        String targetUser = (String) getData(KEY_USER);
        targetUser = StateStore.formatWithStateReplacement(targetUser, localStates);

        int typeOfUser = (int) getData(KEY_USER_OPTION);
        int typeOfAction = (int) getData(KEY_ACTION_OPTION);


        String id = targetUser;
        // The name is made lowercase before the lookup, so "SomeUser" becomes "someuser". With the
        // ID option the typed text is used as the ID.
        if (typeOfUser == 0) { //Login-Name
            //get the ID
            id = TwitchApi.getUserIdByLoginName(id.toLowerCase());
        }


        String result = TwitchApi.setModState(id, typeOfAction == 0);

        // Here, unlike the non-blank branch, an empty or whitespace-only reply is treated as
        // success.
        if (!result.isBlank()) {
            try {
                JSONObject msg = new JSONObject(result);
                // A reply with no status counts as 200, and nothing is logged for it. Statuses not
                // listed, such as 403, are logged as failures.
                int status = msg.optInt("status", 200);
                String message = msg.optString("message", "");
                switch (status) {
                    case 400:
                        Logger.get().logError("Twitch", "Change MOD status failed. Bad Request: " + message);
                        break;
                    case 401:
                        // Only a message that names the channel:manage:moderators scope raises the
                        // notification. Any other 401 is logged.
                        if (msg.getString("message").contains("channel:manage:moderators")) {
                            TwitchApi.createTwitchAuthMissingScopeNotification();
                        } else {
                            Logger.get().logError("Twitch", "Change MOD status failed. " + message);
                        }
                        break;
                    case 429:
                        Logger.get().logError("Twitch", "Change MOD status failed. Too Many requests! : " + message);
                        break;
                    // For 422 the log always gives this fixed VIP text and leaves out the reply's
                    // message.
                    case 422:
                        Logger.get().logError("Twitch", "Change MOD status failed (Mod). The user is already a VIP. First unVip the user before making the user Mod");
                        break;
                    default:
                        if (status != 200) {
                            Logger.get().logError("Twitch", "Change MOD status failed. Status " + status + ": " + message);
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.get().logError("Twitch", "Change MOD status failed. Something went wrong: " + e.getMessage());
            }
        } else {
            Logger.get().log("Twitch", "Change MOD status success.");
        }

    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        // The pane is built once and cached, so later calls return the same controls.
        if (container != null)
            return container;

        container = new InlineActionContainer(this);

        container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_ACTION_OPTION), optionsAction), optionsAction, newvalue -> updateData(KEY_ACTION_OPTION, ((IntStringPair) newvalue).getKey()));

        container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_USER_OPTION), options), options, newvalue -> updateData(KEY_USER_OPTION, ((IntStringPair) newvalue).getKey()));
        container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_USER), newValue -> updateData(KEY_USER, newValue));

        return container;
    }
}
