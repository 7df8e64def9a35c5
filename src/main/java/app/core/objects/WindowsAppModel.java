/*
 * Wraps a JSONObject describing one listed Windows application and reads a display name, an app id
 * and a compare id from it. toString picks the display name, and compareTo sorts by that name.
 * getStorageString gives back the JSON for saving, and the constructor or from rebuilds a model
 * from it.
 */
package app.core.objects;

import java.io.File;

import org.json.JSONObject;

/**
 * The data model representing a windows application that has been listed
 */
public class WindowsAppModel implements Comparable<WindowsAppModel> {
	/**
	 * A shared instance over an empty object, so its toString and getAppId both give "".
	 */
	public static final WindowsAppModel EMPTY = new WindowsAppModel("{}");
	
	private JSONObject innerObject = new JSONObject();
	
	public WindowsAppModel(String jsonString) {
		// A blank string keeps the empty JSONObject set by the field initialiser.
		if (!jsonString.isBlank()) {
			innerObject = new JSONObject(jsonString);
		}
	}
	
	public static WindowsAppModel from(String data) {
		return new WindowsAppModel(data);
	}
	
	
	@Override
	public String toString() {
		try {
			// Display name order: "Name", then the last path segment of "InstallLocation", then
			// "GogAppName", else "".
			if (innerObject.has("Name")) {
				return innerObject.optString("Name");
			} else if (innerObject.has("InstallLocation")) {
				try {
					return new File(innerObject.optString("InstallLocation")).getName();
				} catch (Exception ex) {
					return innerObject.optString("InstallLocation");
				}
			} else if (innerObject.has("GogAppName")) {
				return innerObject.optString("GogAppName");
			} else {
				return "";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}
	
	public String getAppId() {
		try {
			if (!innerObject.has("AppID")) {
				return "";
			} else {
				return innerObject.optString("AppID");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}
	
	public String getStorageString() {
		return innerObject.toString();
	}

	@Override
	public int compareTo(WindowsAppModel o) {
		// String.compareTo sorts case-sensitively, so any uppercase name comes before any
		// lowercase one.
		return this.toString().compareTo(o.toString());
	}
	
	
	public String getEpicCompareId() {
		// build the AUMID
		String appAUMID = "";
		// Joins NamespaceId, ItemId and ArtifactId with "%3A", the URL-encoded colon. A missing
		// key adds "", so ItemId "x" alone gives "%3Ax%3A".
		appAUMID += innerObject.optString("NamespaceId");
		appAUMID += "%3A";
		appAUMID += innerObject.optString("ItemId");
		appAUMID += "%3A";
		appAUMID += innerObject.optString("ArtifactId");
		return appAUMID;
	}
}
