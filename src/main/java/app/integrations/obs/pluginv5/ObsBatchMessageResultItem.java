/*
 * Wraps one entry of an OBS batch response, copied into its own JSON object, and reads typed
 * values from its "responseData" object. Filter lists become ObsSourceFilter objects whose parent
 * source is the entry's requestId. Each filter's enabled flag is also pushed into the shared
 * StateAwarenessManager as "Visible" or "Hidden". Scene item lists become ObsSceneItem objects
 * tied to a scene the caller names. A missing responseData or key yields an empty list, 0 or false
 * rather than an error.
 */
package app.integrations.obs.pluginv5;

import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.integrations.obs.v2.ObsSourceFilter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObsBatchMessageResultItem extends JSONObject {
	
	public ObsBatchMessageResultItem(JSONObject jsonObject) {
		// Serialising and reparsing makes a separate copy, so later changes here do not touch the
		// object that was passed in.
		super(jsonObject.toString());
	}
	
	public String getType() {
		return optString("requestType");
	}
	
	public ArrayList<ObsSourceFilter> getFilters() {
		// The request id is used as the owning source's name. This matches requests built with the
		// source name as their id, such as ObsSceneItem.getRequestFiltersMessage.
		String filterParentSourceName = optString("requestId");
		ArrayList<ObsSourceFilter> filters = new ArrayList<ObsSourceFilter>();
		if(has("responseData")) {
			if(getJSONObject("responseData").has("filters")) {
				JSONArray filtersJson = getJSONObject("responseData").getJSONArray("filters");
				if(filtersJson != null) {
					for(int i = 0; i < filtersJson.length(); i++) {
						String filterName = filtersJson.getJSONObject(i).optString("filterName");
						// A filter without a "filterEnabled" value counts as enabled, so its state
						// becomes "Visible".
						boolean isEnabled = filtersJson.getJSONObject(i).optBoolean("filterEnabled", true);
						filters.add(new ObsSourceFilter(filterName, filterParentSourceName));
						// The id joins prefix, source and filter with no separator. For example,
						// source "Cam" and filter "Blur" give the visibility prefix followed by
						// "CamBlur".
						String constructedId = States.STATE_OBS_FILTER_SOURCE_VISIBILITY.id + filterParentSourceName + filterName;
						StateAwarenessManager.getInstance().updateState(constructedId, isEnabled ? "Visible" : "Hidden");
					}
				}
			}
		}
		return filters;
	}
	
	public ArrayList<ObsSceneItem> getSceneItems(String parentScene) {
		ArrayList<ObsSceneItem> result = new ArrayList<ObsSceneItem>();
		if(has("responseData")) {
			if(getJSONObject("responseData").has("sceneItems")) {
				JSONArray filtersJson = getJSONObject("responseData").getJSONArray("sceneItems");
				if(filtersJson != null) {
					for(int i = 0; i < filtersJson.length(); i++) {
						JSONObject obj = filtersJson.getJSONObject(i);
						String name = obj.optString("sourceName");
						String type = obj.optString("inputKind");
						int sceneItemId = obj.optInt("sceneItemId");
						int sceneItemIndex = obj.optInt("sceneItemIndex");
						// Unlike the opt reads around it, getBoolean throws a JSONException when
						// "sceneItemEnabled" is missing or is not a boolean.
						boolean isActive = obj.getBoolean("sceneItemEnabled");
						ObsSceneItem item = new ObsSceneItem(name, type, sceneItemId, sceneItemIndex, parentScene);
						item.setVisible(isActive);
						// A missing or null "isGroup" is treated the same as false.
						if(obj.has("isGroup") && !obj.isNull("isGroup")) {
							if(obj.optBoolean("isGroup", false)) {
								item.setIsGroup(true);
							} else {
								item.setIsGroup(false);
							}
						} else {
							item.setIsGroup(false);
						}
						result.add(item);
					}
					return result;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns 0 when responseData or the key is absent, and also when the value cannot be read as
	 * a number.
	 */
	public double getResponseDataDouble(String key) {
		if(has("responseData")) {
			if(getJSONObject("responseData").has(key)) {
				return getJSONObject("responseData").optDouble(key, 0);
			}
		}
		return 0;
	}
	
	public boolean getResponseDataBoolean(String key) {
		if(has("responseData")) {
			if(getJSONObject("responseData").has(key)) {
				return getJSONObject("responseData").optBoolean(key, false);
			}
		}
		return false;
	}

}
