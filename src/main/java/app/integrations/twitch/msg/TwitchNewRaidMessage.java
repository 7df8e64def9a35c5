/*
 * Message for an incoming Twitch raid, holding the raider's name and the amount as raw strings
 * under a fixed event type. Unlike the gift-sub message, the amount is never parsed, so callers
 * get exactly what was passed in.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;

public class TwitchNewRaidMessage extends BaseEventMsg {
	private String raider;
	private String amount;
	
	public TwitchNewRaidMessage(String raider, String amount) {
		this.amount = amount;
		this.raider = raider;
		setEventType("ON_TWITCH_NEW_RAID_EVENT");
	}

	public String getRaider() {
		return raider;
	}

	public void setRaider(String raider) {
		this.raider = raider;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}
}
