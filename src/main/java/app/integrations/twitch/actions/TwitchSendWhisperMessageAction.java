/*
 * Sends a Twitch whisper to a user given either by login name or by id. An option chosen in the
 * editor decides which. doAction substitutes states in both texts and resolves a login name to an
 * id when needed. It then calls TwitchApi.sendWhisper and logs failures from the JSON reply by
 * status. getActionLayout builds the option list and the text fields once and writes edits back
 * through updateData.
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

public class TwitchSendWhisperMessageAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_SEND_WHISPER_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public TwitchSendWhisperMessageAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Send Whisper");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_send_whisper"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 3);
		setInfo("link_ref", "twitch-send-whisper");

		// Stored as an Integer because doAction casts it and the option list writes getKey() back;
		// 0 means login name and 1 means id, matching the pairs built in getActionLayout.
		addData(KEY_USER_OPTION, 0);
		addData(KEY_USER, "");
		addData(KEY_CHAT, "");
	}

	private static final String KEY_USER_OPTION = "k3";

	private static final String KEY_USER = "k1";
	private static final String KEY_CHAT = "k2";

	@Override
	public void doAction(LocalStates localStates) {
		// Holds whatever the user typed, which is a login name or an id depending on the option.
		String broadcasterId = StateStore.formatWithStateReplacement((String) getData(KEY_USER), localStates);
		int type = (Integer) getData(KEY_USER_OPTION);
		String chatMessage = StateStore.formatWithStateReplacement((String) getData(KEY_CHAT), localStates);

		String id = broadcasterId;
		// Only option 0 triggers the lookup, after lowercasing; any other value sends the text
		// unchanged as the id.
		if(type == 0) {
			id = TwitchApi.getUserIdByLoginName(id.toLowerCase());
		}

		String result = TwitchApi.sendWhisper(id, chatMessage);

		if(!result.isBlank()) {
			try {
				JSONObject msg = new JSONObject(result);
				// A reply without a status is treated as 200, which matches no case, so nothing is
				// logged.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message","");

				switch(status) {
			    case 401:
			        // getString throws when "message" is missing, and the catch below handles it.
			        if(msg.getString("message").contains("user:manage:whispers")) {
			        	TwitchApi.createTwitchAuthMissingScopeNotification();
			        } else {
			        	Logger.get().logError("Twitch", "Sending Whisper failed. "+message);
			        }
			        break;
			    case 403:
			    	Logger.get().logError("Twitch", "Sending Whisper failed. You are not allowed: "+message);
			    	break;
			    case 404:
			    	Logger.get().logError("Twitch", "Sending Whisper failed. User id to send to does not exist: "+message);
			    	break;
			    case 400:
			    	Logger.get().logError("Twitch", "Sending Whisper failed. Bad Request: "+ message);
			    	break;
			    case 429:
			    	Logger.get().logError("Twitch", "Sending Whisper failed. Too Many requests! : "+message);
			}

			}catch(Exception e){
				Logger.get().logError("Twitch", "Sending Shout Out failed. Something went wrong: "+e.getMessage());
			}
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		if(container != null) return container;

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchSendWhisperMessageAction.prefix"), true);

		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("Twitch.option.loginname")));
		options.add(new IntStringPair(1, Messages.getString("Twitch.option.id")));
		container.addList(InlineActionContainer.SECTION_MIDDLE,
				IntStringPair.class,
				IntStringPair.getFromIntValue((Integer)getData(KEY_USER_OPTION), options),
				options,
				newvalue -> { updateData(KEY_USER_OPTION, ((IntStringPair)newvalue).getKey()) ;});
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_USER), newValue -> updateData(KEY_USER, newValue));

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchSendChatMessageToChannelAction.prefix_chat"), true);
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_CHAT), newValue -> updateData(KEY_CHAT, newValue));
		return container;
	}
}
