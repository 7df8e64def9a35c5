/*
 * Event message signalling that Lightroom's selected image changed; it carries no data.
 */
package app.integrations.lightroom.msg;

import app.core.api.events.BaseEventMsg;

public class LightroomMsgImageChanged extends BaseEventMsg {
}
