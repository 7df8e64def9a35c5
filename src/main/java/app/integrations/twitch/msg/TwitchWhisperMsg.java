/*
 * Message for an incoming Twitch whisper, holding the sender's name and the text. It is typed with
 * OnNewTwitchWhisperEvent.TYPE, so global whisper events can match it by type.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.twitch.events.OnNewTwitchWhisperEvent;

public class TwitchWhisperMsg extends BaseEventMsg {

	private String sender;
	private String message;

	public TwitchWhisperMsg(String sender, String message) {
		this.sender = sender;
		this.message = message;
		setEventType(OnNewTwitchWhisperEvent.TYPE);
	}

	public String getSender() {
		return sender;
	}

	public String getMessage() {
		return message;
	}
}
