/*
 * Event message wrapping one incoming Twitch chat message. It is tagged with a fixed event type
 * string and carries the caller's local states to whatever handles it.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.core.objects.LocalStates;
import app.integrations.twitch.TwitchIncomingChatMessage;

public class TwitchChatMessage extends BaseEventMsg {
	
	private TwitchIncomingChatMessage message;
	
	public TwitchChatMessage(TwitchIncomingChatMessage incomingChat, LocalStates localStates) {
		super.setEventType("ON_TWITCH_CHAT_MESSAGE_EVENT");
		this.message = incomingChat;
		// localStates is a field inherited from BaseEventMsg, not one declared in this class.
		this.localStates = localStates;
	}

	public TwitchIncomingChatMessage getMessage() {
		return message;
	}

	public void setMessage(TwitchIncomingChatMessage message) {
		this.message = message;
	}
}
