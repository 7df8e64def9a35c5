/*
 * Bans or unbans a Twitch user when the action runs, and gives an inline editor for the choice,
 * the user and a reason. doAction reads the stored user text and reason and fills in states in
 * both. When the login-name option is set, it turns the name into a user ID through TwitchApi. It
 * then calls TwitchApi.doBanUser with a flag that is true for Ban. A non-blank reply is parsed as
 * JSON, and its status decides which error is logged or whether a missing-scope notification
 * appears. The editor saves each choice with updateData, so the next doAction uses it.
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

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchBanUnbanAction extends BaseAction {

    public static String TYPE = "KEY_TWITCH_BAN_UNBAN_ACTION";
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
     * These strings are the names that addData and getData use. KEY_ACTION_OPTION is "k2" and
     * KEY_USER_OPTION is "k3", so the order does not follow the list order. Each value is found
     * only under the same string it was stored with.
     */
    private static final String KEY_USER = "k1";
    private static final String KEY_USER_OPTION = "k3";
    private static final String KEY_ACTION_OPTION = "k2";
    private static final String KEY_MSG = "kMSG";

    /**
     * doAction tests these keys. Key 0 means the text is a login name to look up, and key 1 means
     * it is already a user ID.
     */
    private static ArrayList<IntStringPair> options;

    static {
        options = new ArrayList<>();
        options.add(new IntStringPair(0, Messages.getString("Twitch.option.loginname")));//Login-Name
        options.add(new IntStringPair(1, Messages.getString("Twitch.option.id")));
    }

    private Label lblReason = null;
    private HBox messageTextfield = null;


    private static ArrayList<IntStringPair> optionsAction;

    static {
        // Key 0 becomes true (ban) and key 1 becomes false (unban) in the doBanUser call.
        optionsAction = new ArrayList<>();
        optionsAction.add(new IntStringPair(0, "Ban"));
        optionsAction.add(new IntStringPair(1, "Unban"));
    }

    public TwitchBanUnbanAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Twitch Ban/Unban User");
        setInfo("kMN", Messages.getString("Twitch.MenuItem_ban_unban_user"));
        setInfo("kCI", 11);
        setInfo("kColorIndex", 10);

        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);

        setInfo("kIsOnHoldReady", false);
        setInfo("orderNr", 999);
        setInfo("link_ref", "twitch-ban-unban-user");

        addData(KEY_USER_OPTION, 0);
        addData(KEY_USER, "");
        addData(KEY_ACTION_OPTION, 0);
        addData(KEY_MSG, "");

    }

    @Override
    public void doAction(LocalStates localStates) {
        // The target user as typed, either a login name or an ID, with states
        // filled in.
        String targetUser = (String) getData(KEY_USER);
        targetUser = StateStore.formatWithStateReplacement(targetUser, localStates);

        int typeOfUser = (int) getData(KEY_USER_OPTION);
        int typeOfAction = (int) getData(KEY_ACTION_OPTION);
        String userMessage = (String) getData(KEY_MSG);
        userMessage = StateStore.formatWithStateReplacement(userMessage, localStates);

        String id = targetUser;
        // Login names are made lowercase before the lookup, so "SomeUser" is looked up as
        // "someuser". With the ID option the text is sent unchanged.
        if (typeOfUser == 0) { //Login-Name
            //get the ID
            id = TwitchApi.getUserIdByLoginName(id.toLowerCase());
        }


        String result = TwitchApi.doBanUser(id, typeOfAction == 0, userMessage);

        // A blank reply counts as nothing to report, and nothing is logged.
        if (!result.isBlank()) {
            try {
                JSONObject msg = new JSONObject(result);
                // A reply with no status counts as 200. That matches no case, so success and any
                // status not listed log nothing.
                int status = msg.optInt("status", 200);
                String message = msg.optString("message", "");
                switch (status) {
                    case 400:
                        Logger.get().logError("Twitch", "Ban/Unban user failed. Bad Request: " + message);
                        break;
                    case 401:
                        // Only a message that names the moderator:manage:banned_users scope raises
                        // the notification. Any other 401 is logged with its message.
                        if (msg.getString("message").contains("moderator:manage:banned_users")) {
                            TwitchApi.createTwitchAuthMissingScopeNotification();
                        } else {
                            Logger.get().logError("Twitch", "Ban/Unban user failed. " + message);
                        }
                        break;
                    case 403:
                        Logger.get().logError("Twitch", "Ban/Unban user failed. You are not allowed: " + message);
                        break;
                    case 409:
                        Logger.get().logError("Twitch", "Ban/Unban user failed. Conflicting actions, please try again later.");
                        break;
                    case 429:
                        Logger.get().logError("Twitch", "Ban/Unban user failed. Too Many requests! : " + message);
                        break;
                }
            } catch (Exception e) {
                // A reply that is not JSON ends up here, and the parser's message is logged.
                Logger.get().logError("Twitch", "Ban/Unban user failed. Something went wrong: " + e.getMessage());
            }
        }

    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        // The pane is built once and cached. Later calls return it without reading the data again.
        if (container != null)
            return container;

        container = new InlineActionContainer(this);

        container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_ACTION_OPTION), optionsAction), optionsAction, newvalue -> updateData(KEY_ACTION_OPTION, ((IntStringPair) newvalue).getKey()));

        container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_USER_OPTION), options), options, newvalue -> updateData(KEY_USER_OPTION, ((IntStringPair) newvalue).getKey()));
        container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_USER), newValue -> updateData(KEY_USER, newValue));


        // The reason label and its text field are kept in lblReason and messageTextfield. The
        // field saves the reason under KEY_MSG, which doAction sends with the ban.
        lblReason = container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("Twitch.timeout.lbl_reason"), true); //Reason textfield prefix
        messageTextfield = container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_MSG), newValue -> updateData(KEY_MSG, newValue));
        container.addLabel(InlineActionContainer.SECTION_END, "", true);
        return container;
    }
}
