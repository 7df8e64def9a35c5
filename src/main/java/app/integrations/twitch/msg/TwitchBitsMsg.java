/*
 * Message reporting bits spent in the channel: who cheered and how many bits. It is typed with
 * OnNewTwitchBitsEvent.TYPE, so the global event list and page events can match it by type.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.twitch.events.OnNewTwitchBitsEvent;

public class TwitchBitsMsg extends BaseEventMsg {

	private String name;
	private int amount;

	public TwitchBitsMsg(String name, int amount) {
		this.name = name;
		this.amount = amount;
		setEventType(OnNewTwitchBitsEvent.TYPE);
	}

	public String getName() {
		return name;
	}

	public int getAmount() {
		return amount;
	}
}
