/*
 * Carries the name of the newly active profile. The constructor stamps the event type from
 * OnObsProfileChangedEvent.TYPE, and setProfile does not alter it.
 */
package app.integrations.obs.msg;

import app.core.api.events.BaseEventMsg;
import app.integrations.obs.v2.events.OnObsProfileChangedEvent;

public class ObsProfileChangedMsg extends BaseEventMsg {

    private String profile = "";

    public ObsProfileChangedMsg(String profile) {
        this.profile = profile;
        setEventType(OnObsProfileChangedEvent.TYPE);
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

}
