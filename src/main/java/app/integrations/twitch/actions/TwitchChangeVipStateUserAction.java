/*
 * Grants or removes VIP status for a Twitch user when the action runs, and gives an inline editor
 * for the choice and the user. doAction fills in states in the stored user text. When the
 * login-name option is set, it looks up the user ID through TwitchApi, then calls
 * TwitchApi.setVipState with true for VIP. A non-blank reply is parsed as JSON, and its status
 * picks an error message or a missing-scope notification. A 422 is worded by which action was
 * asked for. Editor changes are saved with updateData for the next run.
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

public class TwitchChangeVipStateUserAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_SET_VIP_STATUS_ACTION";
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
		// Key 0 becomes true (VIP) and key 1 becomes false (UnVIP) when setVipState is called.
		optionsAction = new ArrayList<>();
		optionsAction.add(new IntStringPair(0, "VIP"));
		optionsAction.add(new IntStringPair(1, "UnVIP"));
	}

	public TwitchChangeVipStateUserAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Set Vip User");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_set_vip_user"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);

		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);

		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-switch-vip-chat");

		addData(KEY_USER_OPTION, 0);
		addData(KEY_USER, "");
		addData(KEY_ACTION_OPTION, 0);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// The target user as typed, either a login name or an ID, with states
		// filled in.
		String targetUser = (String) getData(KEY_USER);
		targetUser = StateStore.formatWithStateReplacement(targetUser, localStates);

		int typeOfUser = (int) getData(KEY_USER_OPTION);
		int typeOfAction = (int) getData(KEY_ACTION_OPTION);


		String id = targetUser;
		// The name is made lowercase before the lookup, so "SomeUser" becomes "someuser". With the
		// ID option the typed text is sent unchanged.
		if (typeOfUser == 0) { //Login-Name
			//get the ID
			id = TwitchApi.getUserIdByLoginName(id.toLowerCase());
		}


		String result = TwitchApi.setVipState(id, typeOfAction == 0);

		// A blank reply logs nothing, not even a success line.
		if (!result.isBlank()) {
			try {
				JSONObject msg = new JSONObject(result);
				// A reply with no status counts as 200 and matches no case, so nothing is logged
				// for it or for any status not listed.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message", "");
				switch (status) {
					case 400:
						Logger.get().logError("Twitch", "Change VIP status failed. Bad Request: " + message);
						break;
					case 401:
						// Only a message that names the channel:manage:vips scope raises the
						// notification. Any other 401 is logged with its message.
						if (msg.getString("message").contains("channel:manage:vips")) {
							TwitchApi.createTwitchAuthMissingScopeNotification();
						} else {
							Logger.get().logError("Twitch", "Change VIP status failed. " + message);
						}
						break;
					case 403:
						Logger.get().logError("Twitch", "Change VIP status failed. You are not allowed: " + message);
						break;
					case 404:
						Logger.get().logError("Twitch", "Change VIP status failed. User id does not exist: " + message);
						break;
					case 409:
						Logger.get().logError("Twitch", "Change VIP status failed. You have no more free VIP slots: " + message);
						break;
					case 425:
						Logger.get().logError("Twitch", "Change VIP status failed. The broadcaster must complete the Build a Community requirement before they may assign VIPs.");
						break;
					case 429:
						Logger.get().logError("Twitch", "Change VIP status failed. Too Many requests! : " + message);
						break;
					// The same status is worded by the action chosen. With VIP (0) the user is
					// already a VIP or a moderator, and with UnVIP (1) the user is not a VIP.
					case 422:
						if (typeOfAction == 0)
							Logger.get().logError("Twitch", "Change VIP status failed (Vip). The user is already a VIP or the user is a moderator.");
						else
							Logger.get().logError("Twitch", "Change VIP status failed (unVip). The user is not a VIP.");
						break;
				}
			} catch (Exception e) {
				Logger.get().logError("Twitch", "Change VIP status failed. Something went wrong: " + e.getMessage());
			}
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		// The pane is built once and cached, so later calls return the same controls without
		// reading the data again.
		if (container != null)
			return container;

		container = new InlineActionContainer(this);

		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_ACTION_OPTION), optionsAction), optionsAction, newvalue -> updateData(KEY_ACTION_OPTION, ((IntStringPair) newvalue).getKey()));

		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_USER_OPTION), options), options, newvalue -> updateData(KEY_USER_OPTION, ((IntStringPair) newvalue).getKey()));
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_USER), newValue -> updateData(KEY_USER, newValue));

		return container;
	}
}
