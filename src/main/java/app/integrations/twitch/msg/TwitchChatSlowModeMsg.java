/*
 * Message posted when the channel's chat slow mode is switched; isOn tells the new state. It is
 * typed with OnTwitchChatSlowModeEvent.TYPE.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.twitch.events.OnTwitchChatSlowModeEvent;

public class TwitchChatSlowModeMsg extends BaseEventMsg {

	private boolean isOn;

	public TwitchChatSlowModeMsg(boolean isOn) {
		this.isOn = isOn;
		setEventType(OnTwitchChatSlowModeEvent.TYPE);
	}

	public boolean isOn() {
		return isOn;
	}
}
