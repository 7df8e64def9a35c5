/*
 * Switches OBS to this scene collection by queuing a SetCurrentSceneCollection request on the
 * shared Obs instance, with the name under "sc-name". A collection that fails isValid produces no
 * request; the call only logs an error naming the collection.
 */
package app.integrations.obs.pluginv4;

import app.core.logging.Logger;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsMessage;
import app.integrations.obs.v2.ObsSceneCollection;

public class ObsSceneCollectionV4 extends ObsSceneCollection {

    public ObsSceneCollectionV4(String name) {
        super(name);
    }

    @Override
    public void setActive() {
        if (isValid()) {
            ObsMessage msg = new ObsMessage("SetCurrentSceneCollection");
            msg.addData("sc-name", getName());
            Obs.get().addMessageToQueue(msg);
        } else {
            Logger.get().logError("OBS", "Failed to set current Scene Collection. The selected scene collection is not" +
                    " known to Touch Portal. Please check if the scene collection still exists, try restarting Touch " +
                    "Portal if the problem persists. (Scene Collection name: " + getName() + ")");
        }
    }

}
