/*
 * Sends a Twitch shout-out to a channel named in the action's stored data and logs any error the
 * API reports. The constructor seeds two data values, the layout edits them, and doAction reads
 * them at run time: it fills state placeholders in the channel text, turns a login name into a
 * user id when the type is 0, calls TwitchApi.doShoutOut and maps the reply's status to a log
 * entry or a missing-scope notice.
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

public class TwitchShoutOutAction extends BaseAction {

	/******************** CONST ********************/

	public static String TYPE = "KEY_TWITCH_SHOUTOUT_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/*************** KEYS FOR JSON ****************/

	private static final String KEY_BROADCASTER_ID = "kI";
	private static final String KEY_TYPE = "kT";

	/******************** LOGIC ********************/

	public TwitchShoutOutAction() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Shout Out");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_shoutout"));
		setInfo("kCI", 11); // CategoryIndex
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 5); // Order used for sorting the actions

		setInfo("link_ref", "twitch-shout-out");

		// Defaults
		addData(KEY_BROADCASTER_ID, "");
		// 0 means the text is a login name to look up and 1 means it is already a user id,
		// matching the option keys built in the layout.
		addData(KEY_TYPE, 0); // Login name
	}

	@Override
	public void doAction(LocalStates localStates) {

		String broadcasterId = (String) getData(KEY_BROADCASTER_ID);
		// Placeholders are replaced before the lowercasing below, so text inserted from states is
		// lowercased too.
		broadcasterId = StateStore.formatWithStateReplacement(broadcasterId, localStates);

		int type = (int) getData(KEY_TYPE);

		if (type == 0) {
			// Login names are lowercased first, so a stored "MyChannel" is looked up as
			// "mychannel"; type 1 skips this and sends the text unchanged as the id.
			broadcasterId = TwitchApi.getUserIdByLoginName(broadcasterId.toLowerCase());
		}

		String result = TwitchApi.doShoutOut(broadcasterId);

		if (!result.isBlank()) {
			try {
				JSONObject msg = new JSONObject(result);

				// A reply without a status counts as 200 and falls into the silent default branch,
				// so {"message":"x"} logs nothing.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message", "");
				
				switch (status) {
					case 400:
						Logger.get().logError("Twitch", "Sending Shout Out failed. Bad Request: " + message);
						break;
					case 401:

						// This reads the key with getString, not the optString value above, so a
						// 401 reply without a message key throws and the catch below logs it
						// instead of raising the notice.
						if(msg.getString("message").contains("moderator:manage:shoutouts")) {
							TwitchApi.createTwitchAuthMissingScopeNotification();
						} else {
							Logger.get().logError("Twitch", "Sending Shout Out failed. " + message);	
						}
	
						break;
					case 403:
						Logger.get().logError("Twitch", "Sending Shout Out failed. You are not allowed: " + message);
						break;
					case 429:
						Logger.get().logError("Twitch", "Sending Shout Out failed. Too Many requests! : " + message);
						break;
					default:

						break;
				}

			} catch (Exception e) {
				Logger.get().logError("Twitch", "Sending Shout Out failed. Something went wrong: " + e.getMessage());
			}
		}
	}

	/******************** LAYOUT ********************/

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The container is built once and reused, so later calls return the same controls with
		// their current values.
		if (container != null) {
			return container;
		}

		/* Create Layout */

		container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchShoutOutAction.prefix_broadcaster_id"));

		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("TwitchShoutOutAction.option.loginname")));
		options.add(new IntStringPair(1, Messages.getString("TwitchShoutOutAction.option.id")));

		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData(KEY_TYPE), options),
				options,
				newvalue -> {
					// Only the int key of the chosen pair is stored, and doAction reads it back as
					// the type.
					updateData(KEY_TYPE, ((IntStringPair) newvalue).getKey());
				});

		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_BROADCASTER_ID), newValue -> {
			updateData(KEY_BROADCASTER_ID, newValue);
		});

		return container;
	}

}
