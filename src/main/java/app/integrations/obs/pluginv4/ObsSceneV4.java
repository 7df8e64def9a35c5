/*
 * Scene model for the v4 protocol. It switches the current scene and requests the scene's filters
 * by building messages keyed on the scene name, and it edits its inherited sources list. A scene
 * that fails isValid never produces a message and only logs an error.
 */
package app.integrations.obs.pluginv4;

import app.core.logging.Logger;
import app.integrations.obs.pluginv5.ObsSceneItem;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsMessage;
import app.integrations.obs.v2.ObsScene;

import java.util.Iterator;

public class ObsSceneV4 extends ObsScene {

    @Override
    public void setActive() {
        if (isValid()) {
            ObsMessage msg = new ObsMessage("SetCurrentScene", 124);
            msg.addData("scene-name", getName());
            Obs.get().addMessageToQueue(msg);
        } else {
            Logger.get().logError("OBS", "Failed to set current active scene. Scene is not known to Touch Portal. " +
                    "Maybe the scene is just new and you should restart Touch Portal to retrieve the latest changes. " +
                    "Maybe the scene has been renamed. (scene name: " + getName() + ")");
        }
    }

    @Override
    public void requestFilters() {
        if (isValid()) {
            ObsMessage msg = new ObsMessage("GetSourceFilters", 109);
            msg.addData("sourceName", getName());
            // Unlike getRequestFilters, this method does not return the request. It puts the
            // request on the init queue itself.
            Obs.get().addMessageToQueueDuringInit(msg);
        } else {
            Logger.get().logError("OBS", "Could not retrieve filters for this source. The source is empty.");
        }
    }

    @Override
    public ObsSceneItem getSceneItemByName(String sourceName) {
        return null;
    }

    /**
     * Stops after the first match that ignores case. With sources Cam and cam, removing CAM drops
     * only Cam.
     */
    public void removeSource(String sceneItemName) {
        for (Iterator<String> iter = sources.iterator(); iter.hasNext(); ) {
            String source = iter.next();
            if (source.equalsIgnoreCase(sceneItemName)) {
                iter.remove();
                break;
            }
        }
    }

    @Override
    public ObsMessage getRequestFilters() {
        // Builds the same request as requestFilters but hands it back to the caller. For an
        // invalid scene it returns null, so callers must check the result before using it.
        if (isValid()) {
            ObsMessage msg = new ObsMessage("GetSourceFilters", 109);
            msg.addData("sourceName", getName());
            return msg;
        } else {
            Logger.get().logError("OBS", "Could not retrieve filters for this source. The source is empty.");
            return null;
        }
    }
}
