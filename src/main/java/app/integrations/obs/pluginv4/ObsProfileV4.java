/*
 * Switches OBS to this profile by queuing a SetCurrentProfile request on the shared Obs instance,
 * with the profile name under "profile-name". A profile that fails isValid sends nothing and only
 * logs an error.
 */
package app.integrations.obs.pluginv4;

import app.core.logging.Logger;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsMessage;
import app.integrations.obs.v2.ObsProfile;

public class ObsProfileV4 extends ObsProfile {

    public ObsProfileV4(String name) {
        super(name);
    }

    @Override
    public void setActive() {
        if (isValid()) {
            ObsMessage msg = new ObsMessage("SetCurrentProfile");
            msg.addData("profile-name", getName());
            Obs.get().addMessageToQueue(msg);
        } else {
            Logger.get().logError("OBS", "Failed to set current profile. The selected profile is not known to Touch " +
                    "Portal. Please check if the profile still exists, try restarting Touch Portal if the problem " +
                    "persists. (Profile name: " + getName() + ")");
        }
    }

}
