/*
 * Message posted when the channel's chat subscribers-only mode is switched; isOn tells the new
 * state. It is typed with OnTwitchChatSubOnlyModeEvent.TYPE.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.twitch.events.OnTwitchChatSubOnlyModeEvent;

public class TwitchChatSubOnlyModeMsg extends BaseEventMsg {

	private boolean isOn;

	public TwitchChatSubOnlyModeMsg(boolean isOn) {
		this.isOn = isOn;
		setEventType(OnTwitchChatSubOnlyModeEvent.TYPE);
	}

	public boolean isOn() {
		return isOn;
	}
}
