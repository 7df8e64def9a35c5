/*
 * Message posted when the channel's chat followers-only mode is switched; isOn tells the new state.
 * It is typed with OnTwitchChatFollowersOnlyEvent.TYPE.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.twitch.events.OnTwitchChatFollowersOnlyEvent;

public class TwitchChatFollowersOnlyMsg extends BaseEventMsg {

	private boolean isOn;

	public TwitchChatFollowersOnlyMsg(boolean isOn) {
		this.isOn = isOn;
		setEventType(OnTwitchChatFollowersOnlyEvent.TYPE);
	}

	public boolean isOn() {
		return isOn;
	}
}
