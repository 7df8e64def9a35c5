/*
 * Message describing a gift-sub bomb: who sent it, how many subs, the sender's all-time total and
 * the tier, typed with OnGiftSubBombEvent.TYPE. The counts arrive as strings and are parsed by the
 * setters.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.twitch.events.OnGiftSubBombEvent;

public class TwitchGiftSubBombMsg extends BaseEventMsg {
	
	private int amount;
	private String who;
	private int allTimeTotal;
	private int tier;
	
	public TwitchGiftSubBombMsg() {
		setEventType(OnGiftSubBombEvent.TYPE);
	}
	
	public String getWho() {
		return who;
	}
	
	public void setWho(String who) {
		this.who = who;
	}
	
	public int getAmount() {
		return amount;
	}
	
	public void setAmount(String amount) {
		// Any parse failure, including null input or text such as "5x", stores -1 instead of
		// throwing, while " 10 " trims to 10. Until a setter runs, the field stays 0.
		try {
			this.amount = Integer.parseInt(amount.trim());
		} catch(Exception e) {
			this.amount = -1;
		}
	}
	
	public int getTier() {
		return tier;
	}
	
	public void setTier(String tier) {
		// Same rule as amount: a trimmed integer, or -1 on any failure.
		try {
			this.tier = Integer.parseInt(tier.trim());
		} catch(Exception e) {
			this.tier = -1;
		}
	}
	
	public int getAllTimeTotal() {
		return allTimeTotal;
	}
	
	public void setAllTimeTotal(String allTimeTotal) {
		try {
			this.allTimeTotal = Integer.parseInt(allTimeTotal.trim());
		} catch(Exception e) {
			this.allTimeTotal = -1;
		}
	}
}
