/*
 * Event message signalling that Lightroom's selected image changed; it carries no data.
 */
package app.integrations.lightroom.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.lightroom.events.LightroomImageChangedEvent;

public class LightroomMsgImageChanged extends BaseEventMsg {

	public LightroomMsgImageChanged() {
		setEventType(LightroomImageChangedEvent.TYPE);
	}
}
