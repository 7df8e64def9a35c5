/*
 * Builds a Twitch action that sends a chat message and then pins it for a number of seconds; the
 * user configures both values. The constructor registers the action's metadata and default data.
 * getActionLayout builds an editor that writes edits back through updateData. doAction reads that
 * data at run time, substitutes states, calls TwitchApi and interprets the JSON reply. On success
 * the pinned message id is stored in the run's local states; each failure is only logged or turned
 * into a missing-scope notification.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchStates;
import app.utils.StateStore;
import app.utils.StringUtils;

import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchSendChatMessagePinnedAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_SEND_PINNED_MESSAGE_ACTION";
	/**
	 * Integer codes filled once when the class loads; the sibling Twitch actions in this package
	 * add the same six values.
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

	public TwitchSendChatMessagePinnedAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Send Pinned Message");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_send_pinned_message"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-send-pinned-chat-message");
		// Both defaults are stored as strings, so doAction casts them to String; the seconds
		// default "30" matches the fallback that doAction passes to StringUtils.toInt.
		addData(KEY_MSG, "");
		addData(KEY_SECONDS, "30");
	}

	/**
	 * These are compile-time constants, so the constructor above can use them even though they are
	 * declared later.
	 */
	private static final String KEY_MSG = "kMSG";
	private static final String KEY_SECONDS = "kSC";

	@Override
	public void doAction(LocalStates localStates) {
		String chatmsg = StateStore.formatWithStateReplacement((String) getData(KEY_MSG), localStates);
		String seconds = StateStore.formatWithStateReplacement((String) getData(KEY_SECONDS), localStates);
		// State replacement runs on the seconds text too, so a state can supply the duration; 30
		// is passed to the conversion as its fallback value.
		String result = TwitchApi.doSendPinnedMessage(chatmsg, StringUtils.toInt(seconds, 30));

		// A blank reply is neither parsed nor logged.
		if(!result.isBlank()) {
			try {
				JSONObject msg = new JSONObject(result);
				boolean isOk = msg.optBoolean("ok");
				int step = msg.optInt("step");
				// A missing status counts as 200 and a missing step as 0, so a reply with ok false
				// and no status matches none of the cases below and nothing is logged.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message","");
				String msgId = msg.optString("msgId","");

				// Only step 1 selects the first text; any other value, including a missing step
				// read as 0, blames the pin step.
				String stepMessage = step == 1 ? "Send actual message (step 1) failed." : "Pinning the sent message (step 2) failed.";

				if(!isOk) {
					switch(status) {
				    case 401:
				        // getString throws when "message" is absent, and the catch below then
				        // reports a general failure.
				        if(msg.getString("message").contains("moderator:manage:chat_messages")) TwitchApi.createTwitchAuthMissingScopeNotification();
				        else if(msg.getString("message").contains("user:write:chat")) TwitchApi.createTwitchAuthMissingScopeNotification();
				        else Logger.get().logError("Twitch", "Send Pinned Message failed. "+stepMessage+" Unauthenticated: "+ message);
				        break;
				    case 404:
				    	Logger.get().logError("Twitch", "Send Pinned Message failed. Message was not found.");
				    	break;
				    case 409:
				    	Logger.get().logError("Twitch", "Send Pinned Message failed. Message is already pinned.");
				    	break;
				    case 400:
				    	Logger.get().logError("Twitch", "Send Pinned Message failed. "+stepMessage+" Bad Request: "+ message);
				    	break;
				    case 422:
				    	Logger.get().logError("Twitch", "Send Pinned Message failed. "+stepMessage+" Message is too large! : "+message);
				    	break;
				    case 403:
				    	Logger.get().logError("Twitch", "Send Pinned Message failed. "+stepMessage+" You are not allowed: "+message);
				    	break;
				    case 429:
				    	Logger.get().logError("Twitch", "Send Pinned Message failed. "+stepMessage+" Too Many requests! : "+message);
				    	break;
					}
				} else {
					// Stores msgId under the pinned-message state code; msgId is empty when the
					// reply has no "msgId" key.
					localStates.add(TwitchStates.LOCAL_STATE_PINNED_MESSAGE_ID.code, msgId);
				}

			}catch(Exception e){
				Logger.get().logError("Twitch", "Send Pinned Message failed. Something went wrong: "+e.getMessage());
			}
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The container is built once and reused, so later calls return the same pane, holding the
		// data it was built from plus any edits made through it.
		if (container != null) return container;

		container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchSendChatMessagePinnedAction.prefix_message"), true);
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_MSG), newValue -> updateData(KEY_MSG, newValue));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchSendChatMessagePinnedAction.prefix_seconds"), true);
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_SECONDS), newValue -> updateData(KEY_SECONDS, newValue));
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("TwitchSendChatMessagePinnedAction.postfix_seconds"), true);

		return container;
	}
}
