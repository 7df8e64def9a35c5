/*
 * Turns Twitch Shield Mode on or off for a chosen channel, and builds the inline editor that sets
 * it up. The constructor registers the action's info and three data entries. The editor writes the
 * user's choices into those entries through updateData, and doAction reads them when the action
 * runs. doAction resolves the target broadcaster ID from the selected mode, sends the request
 * through TwitchApi and, if the reply is not blank, parses it as JSON to log an error for that
 * status. The editor is built once and cached in container, and the ID text field is shown or
 * hidden whenever the target mode changes.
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

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchSetShieldModeAction extends BaseAction {

	public static String TYPE = "TWITCH_SET_SHIELD_MODE_ACTION";

	/**
	 * This set is static and mutable: the static block fills it once, and any later change affects
	 * every reader of the set.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_BROADCASTER_ID = "kI";
	private static final String KEY_TYPE = "kT";
	private static final String KEY_SWITCH = "kS";

	/**
	 * Holds the text field returned by addText in getActionLayout. It stays null until the layout
	 * is built, which is why handleVisibilityIdField checks it first.
	 */
	private HBox id = null;

	public TwitchSetShieldModeAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Shield Mode");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_shield_mode"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-shield-mode");

		addData(KEY_BROADCASTER_ID, "");
		addData(KEY_TYPE, 2); // 0 - loginname , 1 - channelid, 2 - me
		addData(KEY_SWITCH, 0); // 0 - activate, 1 - deactivate
	}

	@Override
	public void doAction(LocalStates localState) {

		// The raw field text goes through state replacement with localState before it is used as a
		// login name or an ID.
		String broadcasterId = StateStore.formatWithStateReplacement((String) getData(KEY_BROADCASTER_ID), localState);
		int type = (int) getData(KEY_TYPE);
		int actionType = ((int) getData(KEY_SWITCH));

		String id = broadcasterId;

		// Mode 0 lowercases the text and looks up the user ID. Mode 1 sends the text unchanged,
		// and so does any unknown mode. Mode 2 ignores the text and uses the signed-in account's
		// own ID.
		switch (type) {
		case 0:
			// loginname
			id = TwitchApi.getUserIdByLoginName(id.toLowerCase());
			break;

		case 1:
			// id==id
			break;

		case 2:
			// me
			id = TwitchApi.getUserId();
			break;
		default:
			break;
		}

		// A KEY_SWITCH of 0 maps to true (activate) and any other value to false. For example, 1
		// sends a deactivate request.
		String result = TwitchApi.doSetShieldMode(actionType == 0, id);

		// A blank result counts as success and nothing is logged. Any other result is expected to
		// be a JSON error body.
		if (!result.isBlank()) {
			// there is an error

			try {
				JSONObject msg = new JSONObject(result);
				// A missing status defaults to 200, which reaches the default branch. A reply with
				// no status field is therefore parsed but never logged.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message", "");

				switch (status) {
				case 400:
					Logger.get().logError("Twitch", "Setting Shield Mode failed. Bad Request: " + message);
					break;
				case 401:
					// A 401 whose message names the shield mode scope also raises the
					// missing-scope notification. Other 401s are only logged.
					if (msg.getString("message").contains("moderator:manage:shield_mode")) {
						// because of missing scopes!
						TwitchApi.createTwitchAuthMissingScopeNotification();
						Logger.get().logError("Twitch",
								"Setting Shield Mode failed. Account does not have proper scopes authenticated. See Notification in Touch Portals notification area for more information.");
					} else {
						Logger.get().logError("Twitch", "Setting Shield Mode failed. " + message);
					}
					break;
				case 403:
					Logger.get().logError("Twitch",
							"Setting Shield Mode failed. You are not allowed: " + message);
					break;
				case 429:
					Logger.get().logError("Twitch",
							"Setting Shield Mode failed. Too Many requests! : " + message);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// Catches parse failures, such as a reply that is not JSON, so they are logged
				// instead of propagating out of doAction.
				Logger.get().logError("Twitch",
						"Setting Shield Mode failed. Something went wrong: " + e.getMessage());
			}

		}

	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The layout is built once per instance, and later calls return the cached container.
		if (container != null)
			return container;

		container = new InlineActionContainer(this);

		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("General_enable")));
		options.add(new IntStringPair(1, Messages.getString("General_disable")));

		// Row 1 holds the enable/disable choice. Picking an entry stores its key, 0 or 1, in
		// KEY_SWITCH.
		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData(KEY_SWITCH), options), options,
				newvalue -> updateData(KEY_SWITCH, ((IntStringPair) newvalue).getKey()));

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchSetShieldModeAction.prefix_for_user"));

		ArrayList<IntStringPair> optionsForWho = new ArrayList<>();
		optionsForWho.add(new IntStringPair(0, Messages.getString("TwitchShoutOutAction.option.loginname")));
		optionsForWho.add(new IntStringPair(1, Messages.getString("TwitchShoutOutAction.option.id")));
		optionsForWho.add(new IntStringPair(2, Messages.getString("TwitchSetShieldModeAction.option.myself")));

		// Changing the target mode stores the new key and then re-checks whether the ID field
		// should be shown.
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData(KEY_TYPE), optionsForWho), optionsForWho, newvalue -> {
					updateData(KEY_TYPE, ((IntStringPair) newvalue).getKey());
					handleVisibilityIdField();
				});

		id = container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_BROADCASTER_ID), newValue -> updateData(KEY_BROADCASTER_ID, newValue));
		// Applies the initial visibility now that id is assigned. Any earlier call returned early
		// on the null guard.
		handleVisibilityIdField();

		container.addLabel(InlineActionContainer.SECTION_END, "");

		return container;
	}

	/**
	 * Hides the ID field in mode 2, where doAction never reads the text. setManaged(false) is
	 * needed alongside setVisible(false) so the hidden field also gives up its space in the row.
	 */
	private void handleVisibilityIdField() {
		if (id == null)
			return;

		if ((int) getData(KEY_TYPE) == 2) {
			id.setVisible(false);
			id.setManaged(false);
		} else {
			id.setVisible(true);
			id.setManaged(true);
		}

	}

}
