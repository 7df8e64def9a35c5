/*
 * Carries whether studio mode is now on. The constructor stamps the event type from
 * OnObsStudioModeChangedEvent.TYPE, and setOn leaves that type as it is.
 */
package app.integrations.obs.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.obs.v2.events.OnObsStudioModeChangedEvent;

public class ObsStudioModeChangedMsg extends BaseEventMsg {

    private boolean isOn = false;

    public ObsStudioModeChangedMsg(boolean isOn) {
        this.isOn = isOn;
        setEventType(OnObsStudioModeChangedEvent.TYPE);
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean on) {
        isOn = on;
    }

}
