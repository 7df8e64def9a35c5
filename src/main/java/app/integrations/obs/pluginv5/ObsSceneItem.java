/*
 * Local model of one item in a scene or group: its name, kind, numeric id and index within the
 * parent scene, its visibility and its filters. Visibility changes are sent as queued v5 requests
 * that address the item by parent scene name plus numeric id. Filters are kept in a list and
 * matched case-insensitively by name. The message builders return requests for the caller to send
 * or batch, while the other methods queue theirs directly.
 */
package app.integrations.obs.pluginv5;

import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsSourceFilter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ObsSceneItem {

	private String name;
	private String type;
	private int sceneItemId;
	private int sceneItemIndex;
	private String parentScene;
	private boolean isVisible;
	private boolean isSynced = false;
	private boolean isGroup = false;
	/**
	 * Protected and replaced wholesale by setFilters, so callers that hold the returned list share
	 * it with this item.
	 */
	protected ArrayList<ObsSourceFilter> filters = new ArrayList<ObsSourceFilter>();
		
	public ObsSceneItem(String name, String type, int id, int index, String parentScene) {
		this.name = name;
		this.type = type;
		sceneItemId = id;
		sceneItemIndex = index;
		this.parentScene = parentScene;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getSceneItemId() {
		return sceneItemId;
	}
	public void setSceneItemId(int sceneItemId) {
		this.sceneItemId = sceneItemId;
	}
	public int getSceneItemIndex() {
		return sceneItemIndex;
	}
	public void setSceneItemIndex(int sceneItemIndex) {
		this.sceneItemIndex = sceneItemIndex;
	}
	public String getParentScene() {
		return parentScene;
	}
	public void setParentScene(String parentScene) {
		this.parentScene = parentScene;
	}
	public void setVisible(boolean isActive) {
		this.isVisible = isActive;
	}
	public boolean isVisible() {
		return this.isVisible;
	}
	
	public void toggleVisibility() {
		// While not synced, toggling only asks OBS for the current state and leaves the local flag
		// unchanged. For item 5 in scene "Main" the request id is "sourceToggle-5-Main".
		if(!isSynced) {
			String toggleSourceId = "sourceToggle-" + sceneItemId + "-" + parentScene;
			JSONObject data = new JSONObject();
			data.put("sceneName", parentScene);
			data.put("sceneItemId", sceneItemId);
			Obs.get().addMessageToQueue(new ObsV5Message("GetSceneItemEnabled", data, toggleSourceId));
		} else {
			// When synced, the local flag is flipped first, so the value sent is the new local
			// state.
			this.isVisible = !this.isVisible;
			JSONObject data = new JSONObject();
			data.put("sceneName", parentScene);
			data.put("sceneItemId", sceneItemId);
			data.put("sceneItemEnabled", isVisible);
			Obs.get().addMessageToQueue(new ObsV5Message("SetSceneItemEnabled",data));
		}
	}

	/**
	 * Sends a fixed false without updating isVisible, so the local flag can differ until it is
	 * refreshed.
	 */
	public void hide() {
		JSONObject data = new JSONObject();
		data.put("sceneName", parentScene);
		data.put("sceneItemId", sceneItemId);
		data.put("sceneItemEnabled", false);
		Obs.get().addMessageToQueue(new ObsV5Message("SetSceneItemEnabled",data));
	}

	public void show() {
		JSONObject data = new JSONObject();
		data.put("sceneName", parentScene);
		data.put("sceneItemId", sceneItemId);
		data.put("sceneItemEnabled", true);
		Obs.get().addMessageToQueue(new ObsV5Message("SetSceneItemEnabled",data));
		
	}
	
	public ObsV5Message getRequestFiltersMessage() {
		JSONObject data = new JSONObject();
		data.put("sourceName", getName());
		// The source name doubles as the request id, which ObsBatchMessageResultItem.getFilters
		// reads back as the filter's parent source.
		return new ObsV5Message("GetSourceFilterList", data, getName());
	}

	public void setFilters(ArrayList<ObsSourceFilter> filters) {
		this.filters = filters;
	}
	
	public ObsSourceFilter getFilterByName(String filterName) {
		for(ObsSourceFilter filter : filters) {
			if(filter.getName().equalsIgnoreCase(filterName)) {
				return filter;
			}
		}
		// When no filter matches, this returns a placeholder with an empty name instead of null.
		// updateFilters treats it as absent through isValid.
		return new ObsSourceFilter("", name);
	}	
	
	/**
	 * Merges the given list: it adds only filters whose names are not yet present, keeps the
	 * existing entries, and removes nothing.
	 */
	public void updateFilters(ArrayList<ObsSourceFilter> filters) {
		for(ObsSourceFilter newFilter : filters) {
			ObsSourceFilter existingFilter = getFilterByName(newFilter.getName());
			if(!existingFilter.isValid()) {
				this.filters.add(newFilter);
			}
		}
	}
	public ArrayList<ObsSourceFilter> getFilters() {
		return filters;
	}
	public void setIsGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}
	
	public boolean isGroup() {
		return this.isGroup;
	}
	
	public void addFilter(String filterName) {
		for(ObsSourceFilter filter : filters) {
			if(filter.getName().equalsIgnoreCase(filterName)) {
				return;
			}
		}
		filters.add(new ObsSourceFilter(filterName, getName()));
	}
	
	public void removeFilter(String filterName) {
		// Goes through the iterator so that every case-insensitive match can be removed without a
		// ConcurrentModificationException.
		Iterator<ObsSourceFilter> it = filters.iterator();
		while(it.hasNext()) {
			ObsSourceFilter filter = it.next();
			if(filter.getName().equalsIgnoreCase(filterName)) {
				it.remove();
			}
		}
	}
	
	public ObsV5Message getRequestVisibilityMessage() {
		// Uses a "reqVisibility-" prefix, distinct from toggleVisibility's "sourceToggle-", with
		// the same id and scene suffix.
		String toggleSourceId = "reqVisibility-" + sceneItemId + "-" + parentScene;
		JSONObject data = new JSONObject();
		data.put("sceneName", parentScene);
		data.put("sceneItemId", sceneItemId);
		return new ObsV5Message("GetSceneItemEnabled", data, toggleSourceId);
	}
}
