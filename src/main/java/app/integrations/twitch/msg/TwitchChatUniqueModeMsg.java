/*
 * Message posted when the channel's chat unique chat mode is switched; isOn tells the new state. It
 * is typed with OnTwitchChatUniqueModeEvent.TYPE.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.twitch.events.OnTwitchChatUniqueModeEvent;

public class TwitchChatUniqueModeMsg extends BaseEventMsg {

	private boolean isOn;

	public TwitchChatUniqueModeMsg(boolean isOn) {
		this.isOn = isOn;
		setEventType(OnTwitchChatUniqueModeEvent.TYPE);
	}

	public boolean isOn() {
		return isOn;
	}
}
