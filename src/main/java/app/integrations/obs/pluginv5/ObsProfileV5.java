/*
 * Represents an OBS profile. When made active it queues a SetCurrentProfile request carrying its
 * own name, or logs an error naming the profile when isValid fails.
 */
package app.integrations.obs.pluginv5;

import app.core.logging.Logger;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsProfile;

import org.json.JSONObject;

public class ObsProfileV5 extends ObsProfile {
	
	
	public ObsProfileV5(String name) {
		super(name);
	}

	@Override
	public void setActive() {
		// An invalid profile sends nothing to OBS; the user only sees the logged error.
		if(isValid()) {
			JSONObject data = new JSONObject();
			data.put("profileName", getName());
			Obs.get().addMessageToQueue(new ObsV5Message("SetCurrentProfile",data));
		} else {
			Logger.get().logError("OBS", "Failed to set current profile. The selected profile is not known to Touch Portal. Please check if the profile still exists, try restarting Touch Portal if the problem persists. "
					+ "(Profile name: " + getName() + ")");
		}
	}
	
}
