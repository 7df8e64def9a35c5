/*
 * Holds one scene's name, an optional id, the list of source names and the known filters, plus
 * request ids used while waiting for replies about that scene. Protocol-specific subclasses supply
 * activation, filter requests and scene-item lookup. setAsPreview picks the request form by asking
 * Obs which protocol is active. A scene is usable only once its name is non-empty; until then
 * setAsPreview logs an error instead of queuing anything.
 */
package app.integrations.obs.v2;

import app.core.logging.Logger;
import app.integrations.obs.pluginv5.ObsSceneItem;
import app.integrations.obs.pluginv5.ObsV5Message;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class ObsScene {

    private String name = "";
    private String id = "";
    /**
     * The list is held by reference. The constructors and setSources store the caller's list, and
     * getSources, addSource and clearSources act on that same list, so changes are visible to
     * whoever passed it in.
     */
    protected ArrayList<String> sources = new ArrayList<String>();
    private ArrayList<ObsSourceFilter> filters = new ArrayList<ObsSourceFilter>();
    private String temporaryRequestId = "";
    private String temporaryGroupContentRequestId = "";
    /**
     * Holds the ids of outstanding group-content requests. Duplicates are allowed, and
     * removeGroupMessageRequestId drops only one occurrence per call.
     */
    private ArrayList<String> groupContentRequestIds = new ArrayList<String>();

    public abstract void setActive();

    public abstract void requestFilters();

    public abstract ObsMessage getRequestFilters();

    public abstract ObsSceneItem getSceneItemByName(String itemName);

    public ObsScene(String name, ArrayList<String> sources) {
        this.name = name;
        this.sources = sources;
    }

    public ObsScene(String id, String name, ArrayList<String> sources) {
        this.id = id;
        this.name = name;
        this.sources = sources;
    }

    /**
     * Leaves the name empty, so the scene stays invalid until setName supplies one.
     */
    public ObsScene() {
        sources = new ArrayList<String>();
    }

    public boolean isValid() {
        return !name.isEmpty();
    }

    public void setTemporaryRequestId(String id) {
        temporaryRequestId = id;
    }

    public String getTemporaryRequestId() {
        return temporaryRequestId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<String> getSources() {
        return sources;
    }

    public void setSources(ArrayList<String> sources) {
        this.sources = sources;
    }

    public void clearSources() {
        sources.clear();
    }

    public void addSource(String sourceName) {
        sources.add(sourceName);
    }

    public void setAsPreview() {

        if (this.isValid()) {
            // The two protocols use different request names and keys: SetCurrentPreviewScene with
            // sceneName, versus SetPreviewScene with scene-name. Both are only queued, not sent
            // here.
            if(Obs.get().isUsingV5()){
                final JSONObject data = new JSONObject();
                data.put("sceneName", name);
                Obs.get().addMessageToQueue(new ObsV5Message("SetCurrentPreviewScene", data));
            }else{
                ObsMessage msg = new ObsMessage("SetPreviewScene");
                msg.addData("scene-name", name);
                Obs.get().addMessageToQueue(msg);
            }
        } else {
            Logger.get().logError("OBS", "Failed to set current scene to preview. Scene is not known to Touch Portal. Maybe the scene is just new and you should restart Touch Portal to retrieve the latest changes. Maybe the scene has been renamed. (scene name: " + name + ")");
        }

    }

    /**
     * Never returns null. When no filter matches, ignoring case, it returns a fresh placeholder
     * with an empty name bound to this scene, which is not added to the list. Callers detect the
     * placeholder with isValid.
     */
    public ObsSourceFilter getFilterByName(String filterName) {
        for (ObsSourceFilter f : filters) {
            if (f.getName().equalsIgnoreCase(filterName)) {
                return f;
            }
        }
        return new ObsSourceFilter("", name);
    }

    /**
     * Adds only filters whose name is not yet known. An existing entry with the same name is kept
     * as is, so its state is not replaced by the incoming one.
     */
    public void updateFilters(ArrayList<ObsSourceFilter> filters) {
        for (ObsSourceFilter f : filters) {
            ObsSourceFilter localVersion = getFilterByName(f.getName());
            if (!localVersion.isValid()) {
                this.filters.add(f);
            }
        }
    }

    public ArrayList<ObsSourceFilter> getFilters() {
        return filters;
    }

    public void removeFilter(String filterName) {
        // Removing through the iterator avoids ConcurrentModificationException. Every entry whose
        // name matches, ignoring case, is deleted.
        Iterator<ObsSourceFilter> it = filters.iterator();
        while (it.hasNext()) {
            final ObsSourceFilter filter = it.next();
            if (filter.getName().equalsIgnoreCase(filterName)) {
                it.remove();
            }
        }
    }

    /**
     * Unlike updateFilters, this appends without checking for an existing name.
     */
    public void addFilter(String filterName) {
        filters.add(new ObsSourceFilter(filterName, getName()));
    }

    public Object getSourceByName(String sourceName) {
        return null;
    }

    public void addGroupMessageRequestId(String requestId) {
        groupContentRequestIds.add(requestId);
    }

    public void removeGroupMessageRequestId(String requestId) {
        groupContentRequestIds.remove(requestId);
    }

    public boolean hasGroupMessageRequestId(String requestId) {
        return groupContentRequestIds.contains(requestId);
    }

    public void renameFilter(String filterOld, String filterNew) {
        final ObsSourceFilter toRenameFilter = getFilterByName(filterOld);
        // Renames the stored object in place, so the first match, ignoring case, changes. The
        // placeholder returned for an unknown name is ignored.
        if (toRenameFilter != null && toRenameFilter.isValid()) {
            toRenameFilter.setName(filterNew);
        }
    }
}
