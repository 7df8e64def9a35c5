/*
 * Source model for the v4 protocol. Each action checks isValid, builds an ObsMessage keyed by the
 * source name, and then either queues it on the shared Obs instance or returns it. An invalid
 * source logs an error instead of building a message. The request methods queue the message
 * themselves, while their getRequest twins return the same message so the caller decides how to
 * send it. Filter names are kept in the inherited filters list.
 */
package app.integrations.obs.pluginv4;

import app.core.logging.Logger;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsMessage;
import app.integrations.obs.v2.ObsSource;
import app.integrations.obs.v2.ObsSourceFilter;
import app.utils.Tools;

import java.util.Iterator;

public class ObsSourceV4 extends ObsSource {
    public ObsSourceV4(String name) {
        super(name);
    }

    public ObsSourceV4(String name, String type, String typeId) {
        super(name, type, typeId);
    }

    @Override
    public void requestFilters() {
        if (isValid()) {
            // Sources use tag 108 for this command, while ObsSceneV4 uses 109 for the same
            // command.
            ObsMessage msg = new ObsMessage("GetSourceFilters", 108);
            msg.addData("sourceName", getName());
            Obs.get().addMessageToQueueDuringInit(msg);
        } else {
            Logger.get().logError("OBS", "Could not retrieve filters for this source. The source is empty.");
        }
    }

    @Override
    protected ObsMessage getRequestFilters() {
        if (isValid()) {
            ObsMessage msg = new ObsMessage("GetSourceFilters", 108);
            msg.addData("sourceName", getName());
            return msg;
        } else {
            Logger.get().logError("OBS", "Could not retrieve filters for this source. The source is empty.");
            return null;
        }
    }

    @Override
    protected void requestMuteState(boolean isDuringInit) {
        // No request is built here; the call only logs that mute state is unavailable.
        Logger.get().logError("OBS", "This function is not available for V4 of the Palakis plugin, use the V5.");
    }

    @Override
    protected void requestAudioState(boolean isDuringInit) {
        if (isValid()) {
            ObsMessage msg = new ObsMessage("GetVolume", 1020);
            msg.addData("source", getName());
            msg.addData("useDecibel", true);
            // isDuringInit chooses between the init queue and the normal queue. The message is the
            // same either way.
            if (isDuringInit) Obs.get().addMessageToQueueDuringInit(msg);
            else Obs.get().addMessageToQueue(msg);
        } else {
            Logger.get().logError("OBS", "Failed to set volume of source. Source is not known to Touch Portal");
        }
    }

    @Override
    protected ObsMessage getRequestAudioState() {
        if (isValid()) {
            ObsMessage msg = new ObsMessage("GetVolume", 1020);
            msg.addData("source", getName());
            msg.addData("useDecibel", true);
            return msg;
        } else {
            Logger.get().logError("OBS", "Failed to set volume of source. Source is not known to Touch Portal");
            return null;
        }
    }


    @Override
    public void toggleVisibility(String sceneName) {
        // The call needs both a valid source and a non-empty scene name, because the item is
        // addressed within that scene.
        if (isValid() && !Tools.isNullOrEmpty(sceneName)) {
            // Only a properties query tagged 110 is queued here. This method sends no visibility
            // change itself.
            ObsMessage msg = new ObsMessage("GetSceneItemProperties", 110);
            msg.addData("scene-name", sceneName);
            msg.addData("item", getName());
            Obs.get().addMessageToQueue(msg);
        } else {
            Logger.get().logError("OBS", "Could not toggle visibility of this source. (Scene name: " + sceneName + ")" +
                    " (Source name: " + getName() + ")");
        }
    }

    @Override
    public void setVisible(String sceneName, boolean isVisible) {
        if (isValid() && !Tools.isNullOrEmpty(sceneName)) {
                // Unlike toggleVisibility, this sends the target state directly under "visible",
                // so no prior query is needed.
                ObsMessage msg = new ObsMessage("SetSceneItemProperties");
                msg.addData("scene-name", sceneName);
                msg.addData("item", getName());
                msg.addData("visible", isVisible);
                Obs.get().addMessageToQueue(msg);
        } else {
            Logger.get().logError("OBS", "Could not set visibility of this source. (Scene name: " + sceneName + ")" +
                    " (Source name: " + getName() + ") (State: " + isVisible + ")");
        }
    }

    @Override
    protected void addFilter(String filterName) {
        // There is no duplicate check, so adding a name that already exists appends a second
        // filter entry.
        filters.add(new ObsSourceFilter(filterName, getName()));
    }

    @Override
    protected void removeFilter(String filterName) {
        // Removes every match that ignores case, not only the first, unlike
        // ObsSceneV4.removeSource.
        for (Iterator<ObsSourceFilter> iter = filters.iterator(); iter.hasNext(); ) {
            ObsSourceFilter filter = iter.next();
            if (filter.getName().equalsIgnoreCase(filterName)) {
                iter.remove();
            }
        }
    }
}
