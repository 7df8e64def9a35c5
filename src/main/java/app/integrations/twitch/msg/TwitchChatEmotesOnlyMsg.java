/*
 * Message posted when the channel's chat emote-only mode is switched; isOn tells the new state. It
 * is typed with OnTwitchChatEmoteOnlyEvent.TYPE.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.twitch.events.OnTwitchChatEmoteOnlyEvent;

public class TwitchChatEmotesOnlyMsg extends BaseEventMsg {

	private boolean isOn;

	public TwitchChatEmotesOnlyMsg(boolean isOn) {
		this.isOn = isOn;
		setEventType(OnTwitchChatEmoteOnlyEvent.TYPE);
	}

	public boolean isOn() {
		return isOn;
	}
}
