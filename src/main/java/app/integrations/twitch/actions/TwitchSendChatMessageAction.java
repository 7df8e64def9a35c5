/*
 * Sends a chat message to the broadcaster's own Twitch channel. doAction resolves state
 * placeholders in the stored text, folds line breaks into spaces so the text stays one IRC line,
 * and posts a TwitchChatCommandMsg with "PRIVMSG #<login> :<text>" on the PubSub bus, where the
 * open chat socket writes it to the chat server. getActionLayout builds the text field once and
 * writes edits back through updateData.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.msg.TwitchChatCommandMsg;
import app.utils.PubSub;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class TwitchSendChatMessageAction extends BaseAction {

	public static final String TYPE = "KEY_TWITCH_CHAT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_CHAT = "k1";

	public TwitchSendChatMessageAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Chat Message");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_twitch_chat_message"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-send-chat-message");
		addData(KEY_CHAT, "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		String chatMessage = StateStore.formatWithStateReplacement((String) getData(KEY_CHAT), localStates);
		// A line break would end the IRC line and start a new command, so it becomes a space.
		chatMessage = chatMessage.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');

		if(chatMessage.isBlank()) {
			Logger.get().logError("Twitch", "Cannot send an empty chat message");
			return;
		}

		String channel = TwitchApi.getLoginName();
		if(channel == null || channel.isBlank()) {
			Logger.get().logError("Twitch", "Cannot send chat message because Twitch has not been set up");
			return;
		}

		PubSub.get().post(new TwitchChatCommandMsg("PRIVMSG #" + channel.toLowerCase() + " :" + chatMessage));
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		if(container != null) return container;

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchSendChatMessageToChannelAction.prefix_chat"));
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_CHAT), newValue -> updateData(KEY_CHAT, newValue));
		return container;
	}
}
