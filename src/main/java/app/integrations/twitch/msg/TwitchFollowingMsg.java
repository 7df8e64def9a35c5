/*
 * Message reporting a new Twitch follower by name. It is typed with the TYPE constant of
 * OnNewTwitchFollowingEvent, so the two share one event type string.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.twitch.events.OnNewTwitchFollowingEvent;

public class TwitchFollowingMsg extends BaseEventMsg {
	
	private String who;
	
	public TwitchFollowingMsg(String who) {
		this.who = who;
		setEventType(OnNewTwitchFollowingEvent.TYPE);
	}
	
	public String getWho() {
		return who;
	}
	
	public void setWho(String who) {
		this.who = who;
	}
}
