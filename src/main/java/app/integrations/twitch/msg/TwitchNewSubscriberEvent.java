/*
 * Message for a new Twitch subscription, carrying the subscriber's name, a recipient name and two
 * integer codes for the subscription kind and tier, under a fixed event type string. The
 * constructor sets all fields, and setters can replace them.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;

public class TwitchNewSubscriberEvent extends BaseEventMsg {
	
	private int subType, tierType;
	private String recipient;
	private String subName;
	
	/**
	 * The tier parameter is stored as tierType, and both ints are kept as given, without range
	 * checks.
	 */
	public TwitchNewSubscriberEvent(String name, String recipientName, int subType, int tier) {
		setEventType("ON_TWITCH_NEW_SUB_EVENT");
		this.subType = subType;
		this.tierType = tier;
		this.subName = name;
		this.recipient = recipientName;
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

	public String getSubName() {
		return subName;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	
	
}
