/*
 * Turns the channel's Twitch chat emote-only mode on or off. The choice is one boolean under kV,
 * set through the on/off list of the inline layout or by setOn, which the action factory uses to
 * build the OFF variant of the saved key. doAction passes it to TwitchApi.setEmotesOnly and logs
 * the error a JSON reply reports, or raises the missing-scope notification.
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

public class TwitchEmoteOnlyModeOn extends BaseAction {

	public static final String TYPE = "KEY_TWITCH_CHAT_EMOTE_ON";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_VALUE = "kV";

	private static ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
	static {
		// Key 0 means on and key 1 means off.
		options.add(new IntStringPair(0, Messages.getString("General_on")));
		options.add(new IntStringPair(1, Messages.getString("General_off")));
	}

	public TwitchEmoteOnlyModeOn() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Chat");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_twitch_change_emote_only_chat"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-switch-emote-only-chat");
		addData(KEY_VALUE, true);
	}

	@Override
	public void doAction(LocalStates localStates) {
		String result = TwitchApi.setEmotesOnly(isOn());

		if(!result.isBlank()) {
			try {
				JSONObject msg = new JSONObject(result);
				// A reply without a status counts as 200 and logs nothing.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message", "");

				switch(status) {
					case 400:
						Logger.get().logError("Twitch", "Switching emote-only mode failed. Bad Request: " + message);
						break;
					case 401:
						if(message.contains("moderator:manage:chat_settings")) {
							TwitchApi.createTwitchAuthMissingScopeNotification();
						} else {
							Logger.get().logError("Twitch", "Switching emote-only mode failed. " + message);
						}
						break;
					case 403:
						Logger.get().logError("Twitch", "Switching emote-only mode failed. You are not allowed: " + message);
						break;
					case 429:
						Logger.get().logError("Twitch", "Switching emote-only mode failed. Too Many requests! : " + message);
						break;
					default:
						break;
				}
			} catch(Exception e) {
				Logger.get().logError("Twitch", "Switching emote-only mode failed. Something went wrong: " + e.getMessage());
			}
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_twitch_change_emote_only_chat"));
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue(isOn() ? 0 : 1, options), options,
				newvalue -> updateData(KEY_VALUE, ((IntStringPair) newvalue).getKey() == 0));
		return container;
	}

	@Override
	public String getUserDataString() {
		return Messages.getString(isOn() ? "General_on" : "General_off");
	}

	public void setOn(boolean isOn) {
		updateData(KEY_VALUE, isOn);
	}

	private boolean isOn() {
		// Saved JSON may hold the flag as a boolean or as its text.
		Object value = getData(KEY_VALUE);
		if(value instanceof Boolean) {
			return (Boolean) value;
		}
		return Boolean.parseBoolean(String.valueOf(value));
	}
}
