/*
 * Message for a channel points redemption: the user who redeemed and the reward's id or title,
 * which OnNewChannelPointRedeemEvent compares with its stored reward id. It is typed with
 * OnNewChannelPointRedeemEvent.TYPE.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.twitch.events.OnNewChannelPointRedeemEvent;

public class TwitchChannelPointsRedemptionMsg extends BaseEventMsg {

	private String user;
	private String id;

	public TwitchChannelPointsRedemptionMsg(String user, String id) {
		this.user = user;
		this.id = id;
		setEventType(OnNewChannelPointRedeemEvent.TYPE);
	}

	public String getUser() {
		return user;
	}

	public String getId() {
		return id;
	}
}
