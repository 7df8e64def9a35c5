/*
 * Sends one JSON request describing the installed versions and the seed, then turns the reply into
 * update notifications. run() posts the request and, for a usable reply, hands its mainUpdate,
 * servicesUpdate and pluginsUpdate objects to their handlers in that order, then passes the
 * premade-control versions on. Each handler acts only when its object's update field is yes; it
 * reads the new version, links and message and builds a pinned notification.
 */
package app.core.update;

import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.premadecontrols.PremadeControlManager;
import app.core.services.ServicesApi;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;
import app.utils.HttpUtils;
import app.utils.OSUtils;

import java.util.Date;

import org.json.JSONObject;

public class GeneralUpdatesCheckThread extends Thread {

	@Override
	public void run() {
		String url = MainJavaFXApp.touchPortalUrl + "/updates/v2/request_available_updates.php";
		
		JSONObject json = new JSONObject();
		json.put("type", "requestAvailableUpdates");
		json.put("os", OSUtils.getCurrentOsCode());
		json.put("seed", AppUpdater.getString());
		
		JSONObject payload = new JSONObject();
		
			JSONObject infoTpMainJson = new JSONObject();
			infoTpMainJson.put("version", MainJavaFXApp.app_version);
		payload.put("mainApplication", infoTpMainJson);
		
			JSONObject infoTpServicesJson = new JSONObject();
			// The services version takes the main app's track id, so it is reported on the same
			// track as the app.
			Version servicesV = Version.from(ServicesApi.version.toString());
			servicesV.setTrackId(MainJavaFXApp.currentVersion.getTrackId());
			infoTpServicesJson.put("version", servicesV.toString());
		payload.put("services", infoTpServicesJson);
		
			JSONObject infoPremadeControlsJson = new JSONObject();
			infoPremadeControlsJson.put("versionButtons", PremadeControlManager.get().getCurrentVersionButtons());
			infoPremadeControlsJson.put("versionSliders", PremadeControlManager.get().getCurrentVersionSliders());
		payload.put("premadeControls", infoPremadeControlsJson);
		
			JSONObject pluginsJson = new JSONObject();
			pluginsJson.put("versionLightroom", Lightroom.get().getVersion().toString());
			pluginsJson.put("versionXSplit", "1.0.0.9.0");
		payload.put("plugins", pluginsJson);
		
		json.put("payload", payload);
		
		String result = HttpUtils.doPostRequest(url, json.toString());
		// A blank reply, or one equal to error or <head> ignoring case, counts as a failed request
		// and is only logged.
		if(result.isBlank() == false && result.equalsIgnoreCase("error") == false && result.equalsIgnoreCase("<head>") == false) {
			try {
				// getJSONObject throws when a key is missing, so an absent mainUpdate or
				// servicesUpdate skips every later step, including the premade-control versions,
				// and only logs the parse error; those versions default to 1 when absent.
				JSONObject resultJson = new JSONObject(result);
				
				// Main App
				handleMainUpdate(resultJson.getJSONObject("mainUpdate"));
				
				// TP Services
				handleServicesUpdate(resultJson.getJSONObject("servicesUpdate"));
				
				// Plugins
				handlePlugins(resultJson.getJSONObject("pluginsUpdate"));
				
				// Premade controls
				PremadeControlManager.get().setRemoteVersionInfo(resultJson.optInt("versionButtons", 1), resultJson.optInt("versionSliders", 1));
			}
			catch(Exception e) {
				Logger.get().logError("Touch Portal Updater", "Could not parse the update information. Please go to https://www.vendor.example to check if a new update is available.");
			}
			
		}
		else {
			Logger.get().logError("Touch Portal Updater", "Could not retrieve update information. Please go to https://www.vendor.example to check if a new update is available.");
		}
	}
	
	private void handlePlugins(JSONObject json) {
		// Only one plugin entry is checked; any other keys in the object are ignored.
		if(json == null) {
			return;
		}
		
			/* LIGHTROOM */
		if(json.has("lightroom")) {
			JSONObject lrJson = json.getJSONObject("lightroom");
			String state = lrJson.optString("update", "");
			// Any update value other than yes, in any letter case, means no update.
			if(state != null && state.isBlank() == false && state.equalsIgnoreCase("yes")) {
				String version = lrJson.optString("newVersion");
				Version v = Version.from(version);
				
				String endpoint = lrJson.optString("endpoint");
				
				createNewPluginVersionNotification(v, "lightroom", Messages.getString("Settings.option.lightroom"), endpoint);
			}
		}
	}

	private void handleServicesUpdate(JSONObject json) {
		// Services updates are offered only on macOS; other systems return before the JSON is
		// read.
		if(!OSUtils.isMacOs()) {
			return;
		}
		
		String state = json.optString("update", "");
		if(state == null || state.isBlank() || state.equalsIgnoreCase("yes") == false) {
			return;
		}
		
		String version = json.optString("newVersion");
		Version v = Version.from(version);
		
		String endpoint = json.optString("endpoint");
		String changelog = json.optString("changelog");
		String msg = json.optString("message");
		
		// A non-blank message replaces the version's default notification text.
		if(msg.isBlank() == false) {
			v.setCustomMessage(msg);
		}
		
		createNewServicesVersionNotification(v, changelog, endpoint);
	}
	
	private void handleMainUpdate(JSONObject json) {
		if(json == null) {
			return;
		}
		
		String state = json.optString("update", "");
		if(state == null || state.isBlank() || state.equalsIgnoreCase("yes") == false) {
			return;
		}
		
		String version = json.optString("newVersion");
		Version v = Version.from(version);
		
		String changelog = json.optString("changelog");
		String msg = json.optString("message");
		
		if(msg.isBlank() == false) {
			v.setCustomMessage(msg);
		}
		
		// A change log that is blank or has no http in it is replaced by a page URL built from the
		// version's changelog string.
		if(changelog == null || changelog.isBlank() || changelog.contains("http") == false) {
			changelog = MainJavaFXApp.touchPortalUrl +"/blog/post/version-change-log/change-log-version-"+ v.toChangelogString() +".php";
		}
		
		// macOS, Windows and Linux all get the same notification; on any other OS no notification
		// is created.
		if(OSUtils.isMacOs() || OSUtils.isWindowsOs()) {
			AppUpdater.get().createNewVersionNotification(v, changelog);
		}
		else if(OSUtils.isLinuxOs()) {
			AppUpdater.get().createNewVersionNotification(v, changelog);
		}
	}
	
	/**
	 * Builds the services update notification; its update action of type 53 carries the download
	 * URL and, as data, a fixed product name, the new version and the current services path.
	 */
	public void createNewServicesVersionNotification(Version remoteVersion, String whatsNewUrl, String downloadUrl) {
		Date today = new Date();
		
		Notification notification = new Notification();
		notification.setId("NEW_SERVICES_UPDATE_AVAILABLE_"+remoteVersion.getUserFriendlyVersionString());
		notification.setTitle(Messages.getString("Updater.msg_title_update_available") +" ("+ remoteVersion.getUserFriendlyVersionString() +")");
		if(remoteVersion.hasCustomMessage()) {
			notification.setMessage(remoteVersion.getNotificationFormattedCustomMessage());
		}
		else {
			notification.setMessage(Messages.getString("Updater.msg_body_update_available_for", "Touch Portal Services"));
		}

		notification.setDateCreated(today);
		notification.setDateLastUpdated(today);
		notification.setImportanceLevel(0);
		notification.setRead(false);
		notification.setPinnedToTop(true);
		notification.setOriginId("TP");
		
		// The download URL is trimmed and has every %20 removed, as for the change-log link.
		notification.addCustomAction(new NotificationAction.Builder().id("1").name(Messages.getString("General.update")).type(53)
				.url(downloadUrl.trim().replace("%20", ""))
				.addData("Touch Portal Services")
				.addData(remoteVersion.toString())
				.addData(ServicesApi.getCurrentServicesPath())
				.build());
		
		if(whatsNewUrl.isBlank() == false) {
			notification.addCustomAction(new NotificationAction.Builder().id("2").name(Messages.getString("Updater.change_log")).type(52)
					.url(whatsNewUrl.trim().replace("%20", ""))
					.markAsRead(false)
					.build());
		}
		
		NotificationManager.get().addNotification(notification);
	}
	
	/**
	 * Like the services notification but with no change-log action; the id joins plugin name and
	 * full version with no separator, while the title shows the short version on its own line
	 * under the plugin name.
	 */
	private void createNewPluginVersionNotification(Version v, String pluginId, String pluginName, String endpoint) {
		Date today = new Date();
		
		Notification notification = new Notification();
		notification.setId("NEW_PLUGIN_UPDATE_AVAILABLE_"+ pluginName + v.getUserFriendlyVersionString());
		notification.setTitle(pluginName +" Plugin"+ System.lineSeparator() + Messages.getString("Updater.msg_title_update_available") +" ("+ v.toStringShort() +")");
		notification.setMessage(Messages.getString("Updater.msg_body_update_available_for", pluginName +" Plugin"));

		notification.setDateCreated(today);
		notification.setDateLastUpdated(today);
		notification.setImportanceLevel(0);
		notification.setRead(false);
		notification.setPinnedToTop(true);
		notification.setOriginId("TP");
		
		// Data order is plugin name, version, then the plugin's internal directory from Api,
		// matching the services action's name, version, path order.
		NotificationAction customAction = new NotificationAction.Builder().id("1").name(Messages.getString("General.update")).type(53)
				.url(endpoint.trim().replace("%20", ""))
				.addData(pluginName)
				.addData(v.toString())
				.addData(Api.getInternalPluginDirFor(pluginId))
				.build();
		notification.addCustomAction(customAction);
		
		NotificationManager.get().addNotification(notification);
	}
	
}
