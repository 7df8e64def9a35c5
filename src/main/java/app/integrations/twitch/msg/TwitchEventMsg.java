/*
 * Generic Twitch event message identified by a free-form event id string, which event actions such
 * as the stream and subscription-end events compare against; it also carries local states.
 */
package app.integrations.twitch.msg;

import app.core.api.events.BaseEventMsg;
import app.core.objects.LocalStates;

public class TwitchEventMsg extends BaseEventMsg {

	private String eventId;
	/**
	 * Returned by the getLocalStates override. The two-argument constructor does not call
	 * setEventType, whereas the three-argument one does.
	 */
	protected LocalStates localStates;
	
	public TwitchEventMsg(String eventId, LocalStates localState) {
		this.eventId = eventId;
		this.localStates = localState;
	}
	
	public TwitchEventMsg(String eventId, String eventType, LocalStates localState) {
		this.eventId = eventId;
		this.localStates = localState;
		setEventType(eventType);
	}

	public String getEventId() {
		return eventId;
	}
	
	@Override
	public LocalStates getLocalStates() {
		return localStates;
	}
}
