/*
 * Deletes a single Twitch chat message whose id is typed into the action's editor, with state
 * placeholders filled in at run time. The id text is the only stored setting; doAction resolves it
 * against the run's local states, calls the API and turns error statuses in the JSON reply into
 * log entries or a missing-scope notification. The editor is built once and writes every edit
 * straight back to the data key.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchClearSingleChatMessageAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_DELETE_CHAT_MESSAGE_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Data key for the raw message-id text, which may contain state placeholders resolved only
	 * when the action runs.
	 */
	private static final String KEY_MESSAGE_ID = "kI";

	public TwitchClearSingleChatMessageAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Delete Chat Message");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_delete_chat_message"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 999);
		setInfo("link_ref", "twitch-delete-chat-message");

		addData(KEY_MESSAGE_ID, "");
	}

	@Override
	public void doAction(LocalStates localStates) {

		// Placeholders are resolved against the local states of this run, so an id taken from a
		// triggering event can be used.
		String msgId = StateStore.formatWithStateReplacement((String) getData(KEY_MESSAGE_ID), localStates);
		
		String result = TwitchApi.clearChatMessage(msgId);
		
		// A null reply or the marker "err" is logged as a missing or bad message id before any
		// JSON parsing is tried.
		if(result == null || result.equalsIgnoreCase("err")) {
			Logger.get().logError("Twitch", "Delete Chat Message failed. No proper message id specified (most likely) or unexpected result from Twitch.");
			return;
		}
			
		// A blank reply means the deletion went through, so nothing is logged.
		if(result.isBlank()) return;
		
		try {
			JSONObject msg = new JSONObject(result);
			
			// A missing status defaults to 200 and matches no case, so success replies stay
			// silent; statuses without a case, such as 429, are not logged either.
			int status = msg.optInt("status", 200);
			String message = msg.optString("message", "");
			
			switch(status) {
				case 400 :
					Logger.get().logError("Twitch", "Delete Chat Message failed. Bad Request: " + message);
					break;
				case 401 :
					// The missing-scope notification is shown only when the reply names the
					// moderation scope; if the message field is missing, getString throws and the
					// catch below logs it.
					if(msg.getString("message").contains("moderator:manage:chat_messages")) {
						TwitchApi.createTwitchAuthMissingScopeNotification();
						break;
					} else {
						Logger.get().logError("Twitch", "Delete Chat Message failed. " + message);
					}
					break;
				case 403 :
					Logger.get().logError("Twitch", "Delete Chat Message failed. You are not allowed: " + message);
					break;
				case 404 :
					Logger.get().logError("Twitch", "Delete Chat Message failed. Chat (message) not found : " + message);
					break;
			}
			
		}catch(Exception e) {
			Logger.get().logError("Twitch", "Delete Chat Message failed. Something went wrong: " + e.getMessage());
		}
		
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// Returns the cached editor so repeated calls share one set of controls bound to this
		// action.
		if (container != null)
			return container;

		container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchClearSingleChatMessageAction.prefix_msgid"), true);
		// The field starts with the stored text and each change is written back immediately.
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_MESSAGE_ID), newValue -> {
			updateData(KEY_MESSAGE_ID, newValue);
		});

		return container;
	}
}
