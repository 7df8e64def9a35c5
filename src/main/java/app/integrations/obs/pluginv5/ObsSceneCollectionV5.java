/*
 * Represents an OBS scene collection. When made active it queues a SetCurrentSceneCollection
 * request naming it, or logs an error with the collection name when isValid fails.
 */
package app.integrations.obs.pluginv5;

import app.core.logging.Logger;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsSceneCollection;

import org.json.JSONObject;

public class ObsSceneCollectionV5 extends ObsSceneCollection {

	public ObsSceneCollectionV5(String name) {
		super(name);
	}

	@Override
	public void setActive() {
		// Only the name is sent, so the request succeeds only if OBS still has a collection with
		// exactly this name.
		if(isValid()) {
			JSONObject data = new JSONObject();
			data.put("sceneCollectionName", getName());
			Obs.get().addMessageToQueue(new ObsV5Message("SetCurrentSceneCollection",data));
		} else {
			Logger.get().logError("OBS", "Failed to set current Scene Collection. The selected scene collection is not known to Touch Portal. Please check if the scene collection still exists, try restarting Touch Portal if the problem persists. "
					+ "(Scene Collection name: " + getName() + ")");
		}
	}
	
}
