/*
 * Sends a chat message to another Twitch channel, but only after checking that the signed-in
 * account appears in that channel's moderator data. doAction turns the channel text into a login
 * name and looks up its user id. It then asks TwitchApi for moderator data and scans the reply's
 * "data" array for TwitchApi.getUserId(). When that id is found, it builds an IRC-style PRIVMSG
 * line and passes it to a TwitchWebSocketSpecificChannel for the channel. Error statuses are
 * logged, and scope problems also raise a re-authentication notification. getActionLayout builds
 * the channel and message fields and caches them after the first call.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchWebSocketSpecificChannel;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

import javax.websocket.DeploymentException;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitchSendChatMessageToChannelAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_SEND_MESSAGE_CHANNEL_CHAT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public TwitchSendChatMessageToChannelAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Chat to Channel Message");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_chat_to_channel"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 2);
		setInfo("link_ref", "twitch-send-message-other-channel");
		addData(KEY_CHANNEL, "");
		addData(KEY_CHAT, "");
	}

	private static final String KEY_CHANNEL = "k1";
	private static final String KEY_CHAT = "k2";

	@Override
	public void doAction(LocalStates localStates) {
		String chatMessage = StateStore.formatWithStateReplacement((String) getData(KEY_CHAT), localStates);
		// Every hash sign is removed and the name is lowercased, so "#MyChannel" and "##mychannel"
		// both become "mychannel".
		String channel = StateStore.formatWithStateReplacement((String) getData(KEY_CHANNEL), localStates).replace("##", "#").replace("#", "").toLowerCase();

		// The check runs after normalizing, so a value made only of "#" also stops here.
		if(channel.isBlank()) {
			Logger.get().logError("Twitch", "Cannot send Chat message to an empty channel");
			return;
		}

		String id = TwitchApi.getUserIdByLoginName(channel);
		// The moderator check is keyed by the target channel's user id, not by its login name.
		String result = TwitchApi.isModInChannel(id);

		if(!result.isBlank()) {
			try {
				JSONObject msg = new JSONObject(result);
				// A reply without a status falls to the default branch as if it were 200.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message","");

				switch(status) {
			    case 401:
			        if(msg.getString("message").contains("moderator:read:chatters")) {
			        	TwitchApi.createTwitchAuthMissingScopeNotification();
			        	Logger.get().logError("Twitch", "Sending Message to Channel failed. "
			        			+ "Failed to get Moderator status. "
			        			+ " Scopes do not cover the retrieval of moderation status. "
			        			+ "Please re-authenticate your Twitch in Touch Portal.");
			        } else if(msg.getString("message").contains("moderation:read")) {
			        	TwitchApi.createTwitchAuthMissingScopeNotification();
			        	Logger.get().logError("Twitch", "Sending Message to Channel failed. "
			        			+ "Failed to get Moderator status. "
			        			+ " Scopes do not cover the retrieval of moderation status. "
			        			+ "Please re-authenticate your Twitch in Touch Portal.");
			        }
			        else Logger.get().logError("Twitch", "Sending Message to Channel failed. "+message);
			        break;
			    case 403:
			    	Logger.get().logError("Twitch", "Sending Message to Channel failed (Twitch API). "
			    			+ "You are not a Moderator in the specific channel.");
			    	break;
			    case 400:
			    	Logger.get().logError("Twitch", "Sending Message to Channel failed. "
			    			+ "Failed to get Moderator status. "
			    			+ "Only moderators can send to other channels.");
			    	break;
			    default:
			    	// Without a "data" array the reply is ignored, and nothing is sent or logged.
			    	if(msg.has("data")) {
						JSONArray array = msg.getJSONArray("data");
						boolean isTargetInChannel = false;

						for(int i = 0; i < array.length(); i++) {
							JSONObject o = array.getJSONObject(i);
							if(o == null) continue;
							String uid = o.optString("user_id");
							// The signed-in user's id is compared without regard to case.
							if(uid.equalsIgnoreCase(TwitchApi.getUserId())) {
								isTargetInChannel = true;
								break;
							}
						}

						// This break leaves the switch, so when the user is not listed nothing is
						// sent and no log entry is written.
						if(!isTargetInChannel) {
							break;
						}

						//send message
						String command = "PRIVMSG #"+channel+" :"+chatMessage;
						try {
							// The instance is not kept; this code relies only on its construction.
							// A DeploymentException raised while setting up the websocket
							// connection is logged.
							new TwitchWebSocketSpecificChannel(channel, command);
						} catch (DeploymentException e) {
							Logger.get().logError("Twitch", "Cannot connect to Twitch (chat to channel): "+e.getLocalizedMessage());
						}
					}
					break;
			    }

			}catch(Exception e){
				Logger.get().logError("Twitch", "Sending Message to Channel failed. Something went wrong: "+e.getMessage());
			}
		} else {
			// Reached when isModInChannel returns a blank string; nothing is sent.
			Logger.get().logError("Twitch", "Could not retrieve MOD status for channel for this user");
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Built once and cached in the inherited container field; later calls return the same
		// pane.
		if(container != null) return container;

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchSendChatMessageToChannelAction.prefix_channel"));

		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_CHANNEL), newValue -> updateData(KEY_CHANNEL, newValue));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchSendChatMessageToChannelAction.prefix_chat"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_CHAT), newValue -> updateData(KEY_CHAT, newValue));
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("TwitchSendChatMessageToChannelAction.post_fix_as_moderator"));
		return container;
	}
}
