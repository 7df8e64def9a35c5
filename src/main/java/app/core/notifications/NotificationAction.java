/*
 * Describes one action attached to a notification: a type code, a URL, a list of string data, and
 * flags that decide whether running it marks the notification read and closes the notification
 * center. Instances come either from the Builder, which sets fields on one shared object, or from
 * fromJson. toJson writes back the same keys that fromJson reads.
 */
package app.core.notifications;

import app.core.api.Api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationAction {
	
	/**
	 * Action type codes stored in actionType. The field default and fromJson both fall back to
	 * TYPE_GOTO_URL.
	 */
	public static final int TYPE_GOTO_URL = 0;
	public static final int TYPE_SILENT_URL = 1;
	
	public static final int TYPE_DEEPLINK_TO_OBS_SETTINGS = 20;
	public static final int TYPE_DEEPLINK_TO_TWITCH_SETTINGS = 21;
	
	public static final int TYPE_UPDATE_TOUCH_PORTAL_UPDATER = 50;
	public static final int TYPE_UPDATE_TOUCH_PORTAL_MAIN = 51;
	public static final int TYPE_UPDATE_TOUCH_PORTAL_CHANGLOG = 52;
	public static final int TYPE_UPDATE_TOUCH_PORTAL_EXTRAS = 53;
	
	public static final int TYPE_SECURE_CONNECTION_REQUEST = 60;
	
	public static final int TYPE_UPDATE_PREMADE_CONTROLS = 70;
	public static final int TYPE_ASSOCIATE_EXTENSION = 80;
	public static final int TYPE_PLUGIN = 99;
	
	private String id;
	private String name;
	private String url;
	private int actionType = TYPE_GOTO_URL;
	private boolean shouldMarkAsRead = true;
	private boolean shouldCloseNotificationCenter = false;
	private ArrayList<String> data = new ArrayList<String>();
	
	/**
	 * Every builder call writes straight into one NotificationAction created with the Builder, and
	 * build() returns that same object. Calling build() twice therefore yields the same instance,
	 * and later builder calls still change an action that has already been built.
	 */
	public static class Builder {
		
		private NotificationAction notificationAction = new NotificationAction();
		
		public Builder() {
			
		}
		
		public Builder id(String id) {
			notificationAction.setId(id);
			return this;
		}
		
		public Builder name(String name) {
			notificationAction.setName(name);
			return this;
		}
		
		public Builder type(int type) {
			notificationAction.setActionType(type);
			return this;
		}
		
		public Builder url(String url) {
			notificationAction.setUrl(url);
			return this;
		}
		
		public Builder markAsRead(boolean shouldMark) {
			notificationAction.markAsRead(shouldMark);
			return this;
		}
		
		public Builder shouldCloseNotificationCenter(boolean shouldClose) {
			notificationAction.setShouldCloseNotificationCenter(shouldClose);
			return this;
		}
		
		public Builder addData(String... data) {
			notificationAction.addData(data);
			return this;
		}
		
		public NotificationAction build() {
			return notificationAction;
		}
	}
	
	
	/**
	 * Missing keys fall back to a fresh id, the name "Default", the URL "-", TYPE_GOTO_URL,
	 * marking as read, and not closing the center. Every entry of the "data" array is cast to
	 * String, so a non-string entry throws ClassCastException.
	 */
	public static NotificationAction fromJson(JSONObject json) {
		NotificationAction a = new NotificationAction();
		a.setId(json.optString("id", Api.getUniqueId()));
		a.setName(json.optString("name", "Default"));
		a.setUrl(json.optString("url", "-"));
		a.setActionType(json.optInt("type", TYPE_GOTO_URL));
		a.markAsRead(json.optBoolean("shouldMarkAsRead", true));
		a.setShouldCloseNotificationCenter(json.optBoolean("shouldCloseNotificationCenter", false));
		if (json.has("data")) {
			JSONArray jdata = json.getJSONArray("data");
			for (Object d : jdata.toList()) {
				a.addData((String) d);
			}
		}
		return a;
	}
	
	public void setShouldCloseNotificationCenter(boolean shouldClose) {
		shouldCloseNotificationCenter = shouldClose;
	}
	
	public boolean shouldCloseNotificationCenter() {
		return shouldCloseNotificationCenter;
	}
	
	/**
	 * Appends entries in array order. The Builder's varargs addData arrives here, so addData("a",
	 * "b") adds two entries.
	 */
	public void addData(String[] data) {
		for (String val : data) {
			this.data.add(val);
		}
	}
	
	public void addData(String data) {
		this.data.add(data);
	}
	
	public ArrayList<String> getData() {
		return data;
	}

	/**
	 * The "data" key is always written, even when the list is empty, unlike the "actions" key in
	 * Notification.toJson.
	 */
	public JSONObject toJson() {
		JSONObject jaction = new JSONObject();
		jaction.put("id", id);
		jaction.put("name", name);
		jaction.put("url", url);
		jaction.put("type", actionType);
		jaction.put("shouldMarkAsRead", shouldMarkAsRead);
		jaction.put("data", data);
		jaction.put("shouldCloseNotificationCenter", shouldCloseNotificationCenter);
		return jaction;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public boolean shouldMarkAsReadWhenExecuted() {
		return shouldMarkAsRead;
	}
	
	public void markAsRead(boolean shouldMark) {
		shouldMarkAsRead = shouldMark;
	}

}
