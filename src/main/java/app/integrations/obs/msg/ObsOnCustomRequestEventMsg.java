/*
 * Carries the request id of an answered custom OBS request. The constructor stamps the event type
 * from OnObsRawRequestResultEvent.TYPE; the answer itself travels as the local states the
 * connection thread sets on the message.
 */
package app.integrations.obs.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.obs.v2.events.OnObsRawRequestResultEvent;

public class ObsOnCustomRequestEventMsg extends BaseEventMsg {

    private String id = "";

    public ObsOnCustomRequestEventMsg(String id) {
        this.id = id;
        setEventType(OnObsRawRequestResultEvent.TYPE);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
