/*
 * Scene model for the v5 protocol. It keeps a list of scene items whose names are unique
 * case-insensitively, and queues requests to switch to the scene or fetch its items and filters.
 * Lookups return a placeholder item rather than null. setGroupSources adds a group's contents to
 * this scene and, for nested groups, queues another group list request whose id is recorded
 * through addGroupMessageRequestId.
 */
package app.integrations.obs.pluginv5;

import app.core.logging.Logger;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsMessage;
import app.integrations.obs.v2.ObsScene;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ObsSceneV5 extends ObsScene {

	/**
	 * Names stay unique only when items arrive through addSceneItem; setSceneItems replaces the
	 * list without checking.
	 */
	private ArrayList<ObsSceneItem> sceneItems = new ArrayList<ObsSceneItem>();	
	
	public void setSceneItems(ArrayList<ObsSceneItem> sceneItems) {
		this.sceneItems = sceneItems;
	}
	
	public ArrayList<ObsSceneItem> getSceneItems() {
		return sceneItems;
	}

	/**
	 * On a case-insensitive name clash the existing item is kept and false is returned.
	 */
	public boolean addSceneItem(ObsSceneItem item) {
		for (ObsSceneItem tmpItem : sceneItems) {
			if(tmpItem.getName().equalsIgnoreCase(item.getName())) {
				return false;
			}
		}
		sceneItems.add(item);
		return true;
	}

	@Override
	public void setActive() {
		if(isValid()) {
			JSONObject data = new JSONObject();
			data.put("sceneName", getName());
			Obs.get().addMessageToQueue(new ObsV5Message("SetCurrentProgramScene",data));
		} else {
			Logger.get().logError("OBS", "Failed to set current active scene. Scene is not known to Touch Portal. Maybe the scene is just new and you should restart Touch Portal to retrieve the latest changes. "
					+ "Maybe the scene has been renamed. (scene name: " + getName() + ")");
		}
	}

	public void requestSources() {
		if(isValid()) {
			JSONObject data = new JSONObject();
			data.put("sceneName", getName());
			ObsV5Message getSourceMessage = new ObsV5Message("GetSceneItemList", data);
			setTemporaryRequestId(getSourceMessage.getId());
			// Always goes on the initialisation queue, unlike requestFilters, which lets the
			// caller choose.
			Obs.get().addMessageToQueueDuringInit(getSourceMessage);
		} else {
			Logger.get().logError("OBS", "Could not retrieve filters for this source. The source is empty.");
		}
	}

	public void requestFilters(boolean isDuringInit) {
		if(isValid()) {
			JSONObject data = new JSONObject();
			data.put("sourceName", getName());
			ObsV5Message getSourceFiltersMessage = new ObsV5Message("GetSourceFilterList", data);
			setTemporaryRequestId(getSourceFiltersMessage.getId());
			if(isDuringInit) {
				Obs.get().addMessageToQueueDuringInit(getSourceFiltersMessage);
			} else {
				Obs.get().addMessageToQueue(getSourceFiltersMessage);
			}
		} else {
			Logger.get().logError("OBS", "Could not retrieve filters for this scene. The scene is not a valid scene.");
		}
	}
	
	@Override
	public void requestFilters() {
		requestFilters(false);
	}

	@Override
	public ObsSceneItem getSceneItemByName(String sourceName) {
		for(ObsSceneItem item : sceneItems) {
			if(item.getName().equalsIgnoreCase(sourceName)) {
				return item;
			}
		}
		// The placeholder has id 0 and is not added to the list, so changes made to it are lost.
		return new ObsSceneItem("Unexisting sceneitem", "unknown", 0, 0, getName());
	}

	public void removeSceneItem(String sceneItemName) {
		Iterator<ObsSceneItem> it = sceneItems.iterator();
		while(it.hasNext()) {
			ObsSceneItem item = it.next();
			if(item.getName().equalsIgnoreCase(sceneItemName)) {
				it.remove();
				// Stops after the first match, unlike ObsSceneItem.removeFilter, which removes
				// every match.
				return;
			}
		}
	}

	public ObsV5Message getRequestFiltersMessage() {
		JSONObject data = new JSONObject();
		data.put("sourceName", getName());
		// The scene name is the request id, so a filter reply names this scene as the parent
		// source.
		return new ObsV5Message("GetSourceFilterList", data, getName());
	}

	@Override
	public ObsMessage getRequestFilters() {
		return null;
	}

	public ObsV5Message getRequestSourcesMessage() {
		
		JSONObject data = new JSONObject();
		data.put("sceneName", getName());
		// The scene name is also used as the request id here, to tie the item list reply to this
		// scene.
		return new ObsV5Message("GetSceneItemList", data, getName());
	}

	public ObsSceneItem getSceneItemById(int sceneItemId) {
		for(ObsSceneItem item : sceneItems) {
			if(item.getSceneItemId() == sceneItemId) {
				return item;
			}
		}
		return new ObsSceneItem("Unexisting sceneitem", "unknown", 0, 0, getName());
	}

	public void setGroupSources(String groupName,ArrayList<ObsSceneItem> sceneItems) {
		
		// Each item is reparented to the group name before it is added, even when addSceneItem
		// then rejects it as a duplicate name.
		for(ObsSceneItem newItem : sceneItems) {
			newItem.setParentScene(groupName);
			addSceneItem(newItem);
			if(newItem.isGroup()) {
				JSONObject data = new JSONObject();
				data.put("sceneName", newItem.getName());
				// A nested group gets its own request with the id "grouplist-" plus its name, for
				// example "grouplist-Overlay".
				ObsV5Message getGroupContentMessage = new ObsV5Message("GetGroupSceneItemList", data, "grouplist-" + newItem.getName());
				addGroupMessageRequestId(getGroupContentMessage.getRequestId());
				Obs.get().addMessageToQueue(getGroupContentMessage);
			}
		}
	}
	
	/**
	 * Only items flagged as groups count; a plain source with the same name gives false.
	 */
	public boolean hasGroup(String groupName) {
		for(ObsSceneItem newItem : sceneItems) {
			if(newItem.isGroup() && newItem.getName().equalsIgnoreCase(groupName)) {
				return true;
			}
		}
		return false;
	}

	public void renameSource(String nameOld, String nameNew) {
		// Renames every scene item whose name matches case-insensitively.
		for(ObsSceneItem newItem : sceneItems) {
			if(newItem.getName().equalsIgnoreCase(nameOld)) {
				newItem.setName(nameNew);
			}
		}
		for(int i = 0; i < sources.size(); i++) {
			if(sources.get(i).equalsIgnoreCase(nameOld)) {
				sources.set(i, nameNew);
			}
		}
	}
}
