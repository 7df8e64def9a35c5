/*
 * Turns Twitch unique-chat mode on or off from one stored setting chosen in an on/off list.
 * getActionLayout builds a cached editor that writes the choice into KEY_ACTION_OPTION. doAction
 * reads that choice, calls TwitchApi.setUniqueChat and inspects the JSON reply only to log errors
 * by HTTP status.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchUniqueChatAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_SET_UNIQUE_CHAT_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_ACTION_OPTION = "k2";

	private static ArrayList<IntStringPair> options;
	static {
		// Key 0 means on and key 1 means off; these are the values stored under KEY_ACTION_OPTION.
		options = new ArrayList<IntStringPair>();
		options.add(new IntStringPair(0, Messages.getString("General_on")));
		options.add(new IntStringPair(1, Messages.getString("General_off")));
	}

	public TwitchUniqueChatAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Switch Unique Chat");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_switch_unique_chat"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-switch-unique-chat");
		addData(KEY_ACTION_OPTION, 0); //0 for on, 1 for off
	}

	@Override
	public void doAction(LocalStates localStates) {
		int typeOfAction = (int) getData(KEY_ACTION_OPTION);

		// A stored 0 enables unique chat; 1 or any other value disables it.
		String result = TwitchApi.setUniqueChat(typeOfAction == 0);

		if (!result.isBlank()) {
			try {
				JSONObject msg = new JSONObject(result);
				// A missing status reads as 200 and, like 409, 429 or any other unlisted status,
				// logs nothing.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message", "");

				switch (status) {
					case 400:
						Logger.get().logError("Twitch", "Switching Unique chat failed. Bad Request: " + message);
						break;
					case 401:
						// getString throws when message is missing, which lands in the catch; a
						// missing moderator:manage:chat_settings scope shows the re-authorization
						// notice instead of a log line.
						if (msg.getString("message").contains("moderator:manage:chat_settings")) {
							TwitchApi.createTwitchAuthMissingScopeNotification();
						} else {
							Logger.get().logError("Twitch", "Switching Unique chat failed. " + message);
						}
						break;
					case 403:
						Logger.get().logError("Twitch", "Switching Unique chat failed. You are not allowed: " + message);
						break;
				}

				return;
			} catch (Exception e) {
				// Reached when the reply is not valid JSON or a lookup above throws.
				Logger.get().logError("Twitch", "Switching Unique chat failed. Something went wrong: " + e.getMessage());
			}
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Built once, so later calls return the same container and listener.
		if (container != null) {
			return container;
		}
		container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchUniqueChatAction.prefix"));
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_ACTION_OPTION), options), options, (newvalue) -> updateData(KEY_ACTION_OPTION, ((IntStringPair) newvalue).getKey()));
		return container;
	}

}
