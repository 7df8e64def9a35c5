/*
 * Second form of the new-subscriber message, typed with OnNewSubscriberV2Event.TYPE. It drops the
 * subscriber name kept by TwitchNewSubscriberEvent and adds a flag saying whether the subscription
 * was a gift. The recipient, kind and tier codes are stored as given.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.twitch.events.OnNewSubscriberV2Event;

public class TwitchNewSubscriberV2Event extends BaseEventMsg {
	
	private int subType, tierType;
	private String recipient;
	private boolean isGift;
	
	public TwitchNewSubscriberV2Event(String recipientName, int subType, int tier, boolean isGift) {
		setEventType(OnNewSubscriberV2Event.TYPE);
		this.subType = subType;
		this.tierType = tier;
		this.recipient = recipientName;
		this.isGift = isGift;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public int getTierType() {
		return tierType;
	}

	public void setTierType(int tierType) {
		this.tierType = tierType;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public boolean isGift() {
		return isGift;
	}
	
	/**
	 * The setter is named setGift to pair with isGift() under the usual bean naming for a boolean
	 * property.
	 */
	public void setGift(boolean isGift) {
		this.isGift = isGift;
	}
}
