/*
 * Runs two update checks in sequence on one worker thread. The first reads the app's own version
 * record and raises an update notification when the remote version is newer. The second reads the
 * premade controls' button and slider versions and passes them to PremadeControlManager. Each
 * check opens its own stream, and a read failure in the first is logged without stopping the
 * second.
 */
package app.core.update;

import app.core.MainJavaFXApp;
import app.core.logging.Logger;
import app.core.premadecontrols.PremadeControlManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

@Deprecated
public class AppUpdateCheckThread extends Thread {

	@Override
	public void run() {
		doTouchPortalVersionCheck();
		doPremadeButtonsVersionCheck();
	}

	private void doPremadeButtonsVersionCheck() {
		final Version currentVersion = Version.from(MainJavaFXApp.app_version);

		try (BufferedReader in = new BufferedReader(new InputStreamReader(AppUpdater.getPmcVersionTrackUrl(currentVersion.getTrackId()).openStream()))) {
			// The file is expected to start with lines such as "bv=12" and "sv=4"; stripping the
			// prefix leaves 12 and 4 for parseInt.
			String bv = in.readLine();
			String sv = in.readLine();

			try {
				int buttonVersion = Integer.parseInt(bv.replace("bv=", ""));
				int sliderVersion = Integer.parseInt(sv.replace("sv=", ""));
				PremadeControlManager.get().setRemoteVersionInfo(buttonVersion, sliderVersion);
			} catch (Exception e) {
				Logger.get().logError("Premade Controls", "Retrieving latest version of premade controls failed. " + e.getMessage());
				e.printStackTrace();
			}

		} catch (IOException e) {
			Logger.get().logError("Touch Portal Updater",
					"Could not retrieve remote version. Could not check for new update of Touch Portal...");
		}
	}

	private void doTouchPortalVersionCheck() {
		final Version currentVersion = Version.from(MainJavaFXApp.app_version);
		Version remoteVersion = null;
		String fullversion = "1.0.0.0.0";
		String whatsNewUrl = "";
		try (BufferedReader in = new BufferedReader(new InputStreamReader(AppUpdater.getTrackUrl(currentVersion.getTrackId()).openStream()))) {
			fullversion = in.readLine();
			whatsNewUrl = in.readLine();

			remoteVersion = Version.from(fullversion);

			ArrayList<String> infoRules = new ArrayList<String>();
			String line;
			while ((line = in.readLine()) != null) {
				infoRules.add(line);
			}
			remoteVersion.setCustomMessage(infoRules);

		} catch (IOException e) {
			Logger.get().logError("Touch Portal Updater",
					"Could not retrieve remote version. Could not check for new update of Touch Portal...");
		}

		// Only a newer remote version notifies; a failed read leaves remoteVersion null, so
		// nothing is shown.
		if (remoteVersion != null && remoteVersion.isNewerThan(currentVersion)) {
			AppUpdater.get().createNewVersionNotification(remoteVersion, whatsNewUrl);
		}
	}
}
