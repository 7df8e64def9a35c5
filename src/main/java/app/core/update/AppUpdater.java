/*
 * Lazily created singleton for updates. It starts the general update check, keeps an in-progress
 * flag, builds the version-record URLs and the seed string sent with update requests, and turns a
 * remote version into a pinned notification. The URL and seed methods are static, so the check
 * threads call them directly, while notifications go through get().
 */
package app.core.update;

import app.core.MainJavaFXApp;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.lightroom.Lightroom;
import app.integrations.obs.v2.Obs;
import app.integrations.photoshop.Photoshop;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.streamelements.StreamElements;
import app.integrations.twitch.TwitchApi;
import app.integrations.xsplit.XSplitApi;
import app.sdk.Sdk;
import app.utils.OSUtils;
import app.utils.Tools;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.BitSet;
import java.util.Date;
import java.util.Random;

public class AppUpdater {
	
	/**
	 * volatile so the double-checked locking in get() never hands another thread a partly built
	 * instance.
	 */
	private static volatile AppUpdater instance;
	
	/**
	 * Plain flag set by callers through setUpdating; this class never changes it on its own.
	 */
	private boolean isUpdating = false;
	
	private AppUpdater() {}
	
	public static AppUpdater get() {
        if (instance == null) {
            synchronized(AppUpdater.class) {
                if(instance == null) {
                    instance = new AppUpdater();
                }
            }
        }
        return instance;
    }
	
	public void checkForUpdates() {
		// Each call starts a new thread, so repeated calls run overlapping checks.
		new GeneralUpdatesCheckThread().start();
	}

	public boolean isUpdating() {
		return isUpdating;
	}

	public void setUpdating(boolean isUpdating) {
		this.isUpdating = isUpdating;
	}
	
	public static URL getTrackUrl(int trackId) {
		URL result = null;
		String urlv2 = MainJavaFXApp.touchPortalUrl+"/request_update_info.php?seed="+getString()+"&currentversion="+MainJavaFXApp.app_version_code;
		
		// Tracks 1, 2 and 3 ask for beta, alpha and open builds, and any other id asks for
		// release. For example, track 2 on Linux ends with &build=alpha&os=linux, while Windows
		// adds no os parameter.
		switch(trackId) {
			case 1: urlv2 += "&build=beta"; 
				break;
			case 2: urlv2 += "&build=alpha"; 
				break;
			case 3: urlv2 += "&build=open"; 
				break;
			default: urlv2 += "&build=release";
				break;
		}
		if(OSUtils.isMacOs()) {
			urlv2 += "&os=mac";
		}
		else if(OSUtils.isLinuxOs()) {
			urlv2 += "&os=linux";
		}
		
		// A malformed string is swallowed, so the method returns null instead of throwing.
		try {
			result = new URL(urlv2);
		} catch (MalformedURLException e) { }
		
		return result;
	}
	
	public static URL getPmcVersionTrackUrl(int trackId) {
		URL result = null;
		String urlv2 = MainJavaFXApp.touchPortalUrl+"/";

		// Tracks 1 and 3 share the beta file and only track 2 gets the alpha one; no OS part is
		// added here.
		switch(trackId) {
			case 1:
			case 3:
				urlv2 += "win_premade_info_beta.ver";
				break;

			case 2:
				urlv2 += "win_premade_info_alpha.ver";
				break;

			default:
				urlv2 += "win_premade_info.ver";
				break;
		}

		try {
			result = new URL(urlv2);
		} catch (MalformedURLException e) { }

		return result;
	}
	
	/**
	 * Builds the seed by joining fields in a fixed order, with a random character from the
	 * alphabet inserted between several of them, so two calls with the same state give different
	 * strings.
	 */
	public static String getString() {
		String str;
		final String full = "azbycwdveuftgshriqjpkolnmn956038271z4";
		Random rnd = new Random();
		
		String t = Pref.get().getUid();
		// A short stored id is padded with random characters to 20 and saved, so later calls reuse
		// it; an empty id becomes 20 random characters.
		if(t.trim().length() < 20) {
			while(t.length() < 20) {
				t += full.charAt( rnd.nextInt(full.length()) );
			}
			
			Pref.get().setUid(t);
		}
		
		str = "f1";
		str += full.charAt( rnd.nextInt(full.length()) );
		str += t;
		
		str += full.charAt( rnd.nextInt(full.length()) );
		str += (OSUtils.isWindowsOs()) ? "a" : (OSUtils.isMacOs()) ? "b" : "c";
		
		String pages = ""+PageManager.get().getPageCount();
		// Left-pads the page count with a to four characters, so 7 pages gives aaa7; counts of
		// four or more digits are appended unchanged.
		while(pages.length() < 4) {
			pages = "a"+pages;
		}
		str += pages;
		
		str += full.charAt( rnd.nextInt(full.length()) );
		str += (Pref.get().hasBeenUsingUpgradeWithId(1) ? "7" : "6");
		
		// Bits 0 to 4 record use of upgrades 101, 201, 501, 601 and 701; Tools.FromBitsetToLong
		// turns them into a number that Tools.padInFront formats with F and width 3.
		BitSet upgradeBitset = new BitSet();
		upgradeBitset.set(0, Pref.get().hasBeenUsingUpgradeWithId(101));
		upgradeBitset.set(1, Pref.get().hasBeenUsingUpgradeWithId(201));
		upgradeBitset.set(2, Pref.get().hasBeenUsingUpgradeWithId(501));
		upgradeBitset.set(3, Pref.get().hasBeenUsingUpgradeWithId(601));
		upgradeBitset.set(4, Pref.get().hasBeenUsingUpgradeWithId(701));
		str += Tools.padInFront( String.valueOf( Tools.FromBitsetToLong(upgradeBitset)), "F", 3);
		
		str += ((Pref.get().getLastUsedConnectionType().equalsIgnoreCase("USB")) ? 2 : 1);

		str += Pref.get().getMobileOsStates();

		str += Tools.padInFront( String.valueOf( Sdk.get().getPlugins().size() ), "P", 3);

		// One bit per integration's use flag; bit 4 is always false, and bit 6 is taken from its
		// integration only on Windows and stays false elsewhere.
		BitSet bitSet = new BitSet();
		bitSet.set(0, Obs.get().isUsed());
		bitSet.set(1, StreamlabsOBS.get().isUsed());
		bitSet.set(2, TwitchApi.isUsed());
		bitSet.set(3, Photoshop.get().isUsed());
		bitSet.set(4, false);
		bitSet.set(5, PhilipsHueApi.isUsed());
		if(OSUtils.isWindowsOs()) {
			bitSet.set(6, StreamElements.get().isUsed());
		}
		else {
			bitSet.set(6, false);
		}
		bitSet.set(7, XSplitApi.isUsed());
		str += Tools.padInFront( String.valueOf( Tools.FromBitsetToLong(bitSet)), "R", 3);

		BitSet bitSet2 = new BitSet();
		bitSet2.set(0, Lightroom.get().isUsed());
		str += Tools.padInFront( String.valueOf( Tools.FromBitsetToLong(bitSet2)), "N", 3);

		int maxConnections = MultiConnectionManager.get().getMaxConnectionsEver();
		// Capped at 99 so the value fits the two-character field; 150 connections are sent as 99.
		if(maxConnections >= 100) {
			maxConnections = 99;
		}
		str += Tools.padInFront( String.valueOf(maxConnections), "C", 2);

		return str;
	}
	
	/**
	 * Builds one pinned, unread notification whose id includes the remote version's user-friendly
	 * string, so each version gets its own id; the body is the version's custom message when it
	 * has one.
	 */
	public void createNewVersionNotification(Version remoteVersion, String whatsNewUrl) {
		Date today = new Date();
		
		Notification notification = new Notification();
		notification.setId("NEW_UPDATE_AVAILABLE_"+remoteVersion.getUserFriendlyVersionString());
		notification.setTitle(Messages.getString("Updater.msg_title_update_available") +" ("+ remoteVersion.getUserFriendlyVersionString() +")");
		if(remoteVersion.hasCustomMessage()) {
			notification.setMessage(remoteVersion.getNotificationFormattedCustomMessage());
		}
		else {
			notification.setMessage(Messages.getString("Updater.msg_body_update_available_generic"));
		}

		notification.setDateCreated(today);
		notification.setDateLastUpdated(today);
		notification.setImportanceLevel(0);
		notification.setRead(false);
		notification.setPinnedToTop(true);
		notification.setOriginId("TP");
		
		// Windows and macOS get an in-app update action of type 51 carrying the version string;
		// other systems get a link action of type 0 to a page chosen from the remote version's
		// track.
		if(OSUtils.isWindowsOs() || OSUtils.isMacOs()) {
			notification.addCustomAction(new NotificationAction.Builder().id("1").name(Messages.getString("General.update")).type(51)
				.addData(remoteVersion.toString()).build());
		}
		else {
			String url = "";
			if(OSUtils.isMacOs()) {
				if(remoteVersion.isReleaseTrack()) {
					url = MainJavaFXApp.touchPortalUrl +"/index.php#downloadstitle";
				}
				else if(remoteVersion.isOpenBetaTrack()) {
					url = MainJavaFXApp.touchPortalUrl +"/downloads/TouchPortalMacUpdateOpenBeta.dmg";
				}
				else if(remoteVersion.isBetaTrack()) {
					url = MainJavaFXApp.touchPortalUrl +"/downloads/TouchPortalMacUpdateBeta.dmg";
				}
				else {
					url = MainJavaFXApp.touchPortalUrl +"/downloads/TouchPortalMacUpdateAlpha.dmg";
				}
			}
			else {
				if(remoteVersion.isReleaseTrack()) {
					url = MainJavaFXApp.touchPortalUrl +"/index.php#downloadstitle";
				}
				else if(remoteVersion.isBetaTrack()) {
					url = MainJavaFXApp.touchPortalUrl +"/index.php#downloadstitle";
				}
				else if(remoteVersion.isOpenBetaTrack()) {
					url = MainJavaFXApp.touchPortalUrl +"/index.php#downloadsOpenBeta";
				}
				else {
					url = MainJavaFXApp.touchPortalUrl +"/index.php#downloadstitle";
				}
			}
			
			if(remoteVersion.isReleaseTrack()) {
				notification.addCustomAction(new NotificationAction.Builder()
						.id("1").name(Messages.getString("UpdateStage.goto_website")).type(0)
						.url(url)
						.addData(remoteVersion.toString())
						.build());
			}
			else {
				notification.addCustomAction(new NotificationAction.Builder()
						.id("1").name(Messages.getString("General.download")).type(0)
						.url(url)
						.addData(remoteVersion.toString())
						.build());
			}
		}
		
		// The change-log action is added only for a non-blank URL, which is trimmed and has every
		// %20 removed.
		if(whatsNewUrl.isBlank() == false) {
			notification.addCustomAction(new NotificationAction.Builder().id("2").name(Messages.getString("Updater.change_log")).type(52)
					.url(whatsNewUrl.trim().replace("%20", ""))
					.markAsRead(false)
					.build());
		}
		
		NotificationManager.get().addNotification(notification);
	}
	
}
