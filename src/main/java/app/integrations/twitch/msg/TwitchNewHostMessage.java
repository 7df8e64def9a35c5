/*
 * Message carrying the name of a new Twitch host under the fixed event type
 * "ON_TWITCH_NEW_HOST_EVENT"; the name can be replaced afterwards.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;

public class TwitchNewHostMessage extends BaseEventMsg {
	
	private String hoster;
	
	public TwitchNewHostMessage(String host) {
		this.hoster = host;
		setEventType("ON_TWITCH_NEW_HOST_EVENT");
	}

	public String getHoster() {
		return hoster;
	}

	public void setHoster(String host) {
		this.hoster = host;
	}
}
