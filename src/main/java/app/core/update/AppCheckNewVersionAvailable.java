/*
 * Fetches the remote version record for the running app's track on its own thread and reports to a
 * listener whether that version is newer. The record's first line is the version, the second a
 * what's-new URL, and every remaining line becomes the version's custom message.
 */
package app.core.update;

import app.core.MainJavaFXApp;
import app.core.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AppCheckNewVersionAvailable extends Thread {

	public interface ResultListener {
		void onResult(boolean isNewer, Version remoteVersion, String whatsNewUrl);
	}

	private ResultListener listener;

	public AppCheckNewVersionAvailable(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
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
			Logger.get().logError("Touch Portal Updater", "Could not retrieve remote version. Could not check for new update of Touch Portal...");
		}

		// The listener runs on this worker thread, not the caller's; after a failed read it gets
		// false and a null version.
		if (listener != null) {
			listener.onResult(
					(remoteVersion != null && remoteVersion.isNewerThan(currentVersion)),
					remoteVersion,
					whatsNewUrl);
		}
	}
}
