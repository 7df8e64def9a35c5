/*
 * Holds one notification in memory and converts it to and from JSON. fromJson fills a default for
 * every missing key, and toJson writes the same keys back. Attached NotificationAction objects
 * travel with it through each action's own fromJson and toJson. compareTo and the level colour
 * mapping give callers an ordering and a display colour taken from the importance level.
 */
package app.core.notifications;

import app.core.api.Api;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notification {
	
	/**
	 * Importance levels stored in importanceLevel. A higher number sorts earlier in compareTo and
	 * selects a different colour in getHexColorByLevel.
	 */
	public static final int LEVEL_NORMAL = 0;
	public static final int LEVEL_WARNING = 1;
	public static final int LEVEL_RED = 2;
	
	public static final int TYPE_INFO = 1;
	public static final int TYPE_ACTION = 2;
	public static final int TYPE_PLUGIN_NOTIFICATION = 3;
	
	private String id;
	private String title;
	private String message;
	
	private Date dateCreated;
	private Date dateLastUpdated;
	
	private int importanceLevel = LEVEL_NORMAL;
	private boolean isPinnedToTop = false;
	private boolean isRead;
	
	private String iconPath; // Don't save it in toJson(). Not used right now.
	
	private ArrayList<NotificationAction> customActions = new ArrayList<NotificationAction>();
	private String ownerPluginId = "";
	private boolean isPluginOwner = false;
	/**
	 * toJson does not write originId and fromJson does not read it, so it is lost on a JSON round
	 * trip.
	 */
	private String originId; // Used to identify origin of the notification.


	/**
	 * Every key is optional. A missing id gets a new one from Api.getUniqueId(), missing dates
	 * become the epoch because optLong defaults to 0, and a missing level becomes LEVEL_NORMAL.
	 * Java evaluates the id default before optString runs, so it is computed even when the key is
	 * present.
	 */
	public static Notification fromJson(JSONObject json) {
		Notification n = new Notification();
		n.setId(json.optString("id", Api.getUniqueId()));
		n.setTitle(json.optString("title", "Notification"));
		n.setMessage(json.optString("msg", "-"));
		n.setDateCreated(new Date(json.optLong("dateCreated")));
		n.setDateLastUpdated(new Date(json.optLong("dateLastUpdated")));
		n.setImportanceLevel(json.optInt("level", LEVEL_NORMAL));
		n.setPinnedToTop(json.optBoolean("isPinnedToTop", false));
		n.setRead(json.optBoolean("isRead", false));
		n.setPluginOwner(json.optBoolean("isPlugin", false));
		n.setOwnerPluginId(json.optString("pluginId", ""));
		if (json.has("actions")) {
			JSONArray array = json.getJSONArray("actions");
			for (int i = 0; i < array.length(); i++) {
				JSONObject a = array.getJSONObject(i);
				n.addCustomAction(NotificationAction.fromJson(a));
			}
		}
		return n;
	}
	
	/**
	 * dateCreated must be set before this call, since its getTime() is used directly. An unset
	 * dateLastUpdated is written as the creation time. The "actions" key is added only when there
	 * is at least one action, and fromJson matches this with its has() check.
	 */
	public JSONObject toJson() {
		JSONObject jnotification = new JSONObject();
		jnotification.put("id", id);
		jnotification.put("title", title);
		jnotification.put("msg", message);
		jnotification.put("dateCreated", dateCreated.getTime());
		jnotification.put("dateLastUpdated", (dateLastUpdated != null ? dateLastUpdated : dateCreated).getTime());
		jnotification.put("level", importanceLevel);
		jnotification.put("isPinnedToTop", isPinnedToTop);
		jnotification.put("isRead", isRead);
		jnotification.put("isPlugin", isPluginOwner);
		jnotification.put("pluginId", ownerPluginId);
		
		JSONArray jActions = new JSONArray();
		for (NotificationAction a : customActions) {
			jActions.put(a.toJson());
		}
		if (jActions.length() > 0) jnotification.put("actions", jActions);
		
		return jnotification;
	}
	
	/**
	 * Sorts higher importance first, then the newer creation date first, by comparing the other
	 * object against this one. Example: this at LEVEL_RED (2) against another at LEVEL_NORMAL (0)
	 * gives Integer.compare(0, 2) = -1, so this sorts ahead. On equal levels, a later dateCreated
	 * on this also gives a negative result.
	 */
	public int compareTo(Notification anotherNotification) {
		int compareValue = Integer.compare(anotherNotification.getImportanceLevel(), importanceLevel);
		if (compareValue == 0) {
			return anotherNotification.getDateCreated().compareTo(dateCreated);
		}
		return compareValue;
	}
	
	public String getIconPath() {
		return null;
	}
	
	public boolean hasCustomActions() {
		if (customActions.size() > 0) return true;
		return false;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Date getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	public Date getDateLastUpdated() {
		return dateLastUpdated;
	}
	public void setDateLastUpdated(Date date) {
		this.dateLastUpdated = date;
	}
	public int getImportanceLevel() {
		return importanceLevel;
	}
	public void setImportanceLevel(int importanceLevel) {
		this.importanceLevel = importanceLevel;
	}
	public boolean isPinnedToTop() {
		return isPinnedToTop;
	}
	public void setPinnedToTop(boolean isPinnedToTop) {
		this.isPinnedToTop = isPinnedToTop;
	}

	public String getOriginId() {
		return originId;
	}

	public void setOriginId(String originId) {
		this.originId = originId;
	}

	public boolean isRead() {
		return isRead;
	}

	public boolean isNotRead() {
		return !isRead;
	}

	public void setRead(boolean isRead) {
		this.isRead = isRead;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}
	

	public String getLevelHexColor() {
		return getHexColorByLevel(importanceLevel);
	}
	
	/**
	 * Any level other than LEVEL_WARNING and LEVEL_RED falls through to the default colour,
	 * including LEVEL_NORMAL and out-of-range values.
	 */
	public static String getHexColorByLevel(int level) {
		switch (level) {
		case LEVEL_WARNING:
			return "#f7b852";
		case LEVEL_RED:
			return "#FF0000";
		default:
			return  "#9ec0fe";
		}
	}

	public void addCustomAction(NotificationAction notificationAction) {
		customActions.add(notificationAction);
	}

	/**
	 * Returns the live list, so changes made by the caller alter this notification and what toJson
	 * writes.
	 */
	public ArrayList<NotificationAction> getCustomActions() {
		return customActions;
	}

	public String getOwnerPluginId() {
		return ownerPluginId;
	}

	public void setOwnerPluginId(String ownerPluginId) {
		this.ownerPluginId = ownerPluginId;
	}

	public boolean isPluginOwner() {
		return isPluginOwner;
	}

	public void setPluginOwner(boolean isPluginOwner) {
		this.isPluginOwner = isPluginOwner;
	}
}
