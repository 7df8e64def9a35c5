/*
 * The jobs that ask the vendor's website, run against the website stand-in: the version check
 * (AppCheckNewVersionAvailable with the callback the settings page and quick-actions menu give
 * it), the update list the main window asks for at start (GeneralUpdatesCheckThread) turning into
 * notifications, and the premade-controls download started from that notification's action.
 */
package app.core.update;

import static app.section.MainWindowFixture.putOnWebsite;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.notifications.Notification;
import app.core.notifications.NotificationManager;
import app.core.notifications.NotificationView;
import app.core.premadecontrols.PremadeControlManager;
import app.core.premadecontrols.stages.PremadeControlsDownloaderStage;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;
import app.section.MainWindowFixture;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Hyperlink;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class AppUpdaterTest {

	private static final String RELEASE = "updates/v2/data/release/";
	private static final Version current = MainJavaFXApp.currentVersion;
	private static final String newer = current.getMajor() + "." + current.getMinor() + "." + (current.getBugFix() + 1) + "."
			+ current.getTrackId() + ".0";

	private static Notification notice(String id) {
		return NotificationManager.get().getNotifications().stream().filter(n -> n.getId().equals(id)).findFirst().orElse(null);
	}

	/** The check with the callback its callers give it: a newer version becomes a notification. */
	private static boolean versionCheck() throws Exception {
		CompletableFuture<Boolean> result = new CompletableFuture<>();
		new AppCheckNewVersionAvailable((isNewer, remoteVersion, whatsNewUrl) -> {
			if (isNewer) {
				AppUpdater.get().createNewVersionNotification(remoteVersion, whatsNewUrl);
			}
			result.complete(isNewer);
		}).start();
		return result.get(30, TimeUnit.SECONDS);
	}

	/** The update list as AppUpdater.checkForUpdates runs it, waited for. */
	private static void updateList() throws Exception {
		Thread check = new GeneralUpdatesCheckThread();
		check.start();
		check.join(30000);
	}

	@Test
	void theVersionCheckRaisesANoticeOnlyForANewerVersion() throws Exception {
		String id = "NEW_UPDATE_AVAILABLE_" + Version.from(newer).getUserFriendlyVersionString();
		NotificationManager.get().removeNotificationWithId(id);

		putOnWebsite(RELEASE + "versions.properties", "main=" + newer + "\nchangelog=https://changes.example/" + newer
				+ "\nmessage=Faster pages\\nFewer bugs\n");
		assertTrue(versionCheck());
		Notification notice = notice(id);
		assertNotNull(notice, "a newer version on the server raises the update notice");
		assertEquals("Faster pages\nFewer bugs\n", notice.getMessage());
		assertEquals("https://changes.example/" + newer, notice.getCustomActions().get(1).getUrl());
		NotificationManager.get().removeNotificationWithId(id);

		putOnWebsite(RELEASE + "versions.properties", "main=" + current + "\n");
		assertFalse(versionCheck(), "the same version is no update");
		putOnWebsite(RELEASE + "versions.properties", (String) null);
		assertFalse(versionCheck(), "no answer is no update");
		assertNull(notice(id));
	}

	@Test
	void theUpdateListTurnsWhatIsNewerIntoNotices() throws Exception {
		Version lightroom = Lightroom.get().getVersion();
		String newerLightroom = (lightroom.getMajor() + 1) + ".0.0." + lightroom.getTrackId() + ".0";
		String mainId = "NEW_UPDATE_AVAILABLE_" + Version.from(newer).getUserFriendlyVersionString();
		String pluginId = "NEW_PLUGIN_UPDATE_AVAILABLE_" + Messages.getString("Settings.option.lightroom")
				+ Version.from(newerLightroom).getUserFriendlyVersionString();
		String controlsId = "PREMADE_CONTROLS_AVAILABLE_" + new Date().getDay() + "1234";
		NotificationManager.get().removeNotificationWithId(mainId);
		NotificationManager.get().removeNotificationWithId(pluginId);
		NotificationManager.get().removeNotificationWithId(controlsId);

		putOnWebsite(RELEASE + "versions.properties", "main=" + newer + "\nlightroom=" + newerLightroom + "\nmessage=Now faster\n");
		putOnWebsite(RELEASE + "controls.json", "{\"version\":1234,\"name\":\"root\",\"list\":[]}");
		try {
			updateList();
			Notification main = notice(mainId);
			assertNotNull(main, "a newer main version raises the update notice");
			assertEquals("Now faster\n", main.getMessage());
			assertTrue(main.getCustomActions().get(1).getUrl().endsWith("/change-log-version-" + Version.from(newer).toChangelogString() + ".php"),
					"without a change log from the server the notice links the version's change-log page");
			Notification plugin = notice(pluginId);
			assertNotNull(plugin, "a newer Lightroom plug-in raises its notice");
			assertEquals(MainWindowFixture.websiteUrl() + "/" + RELEASE + "lightroom_update.zip", plugin.getCustomActions().get(0).getUrl());
			assertEquals(Api.getInternalPluginDirFor("lightroom"), plugin.getCustomActions().get(0).getData().get(2));
			assertNotNull(notice(controlsId), "a newer premade-controls catalogue raises its notice");

			NotificationManager.get().removeNotificationWithId(mainId);
			NotificationManager.get().removeNotificationWithId(pluginId);
			putOnWebsite(RELEASE + "versions.properties", "main=" + current + "\n");
			updateList();
			assertNull(notice(mainId), "the running version is not offered again");
			assertNull(notice(pluginId));
		} finally {
			NotificationManager.get().removeNotificationWithId(controlsId);
			putOnWebsite(RELEASE + "versions.properties", (String) null);
			putOnWebsite(RELEASE + "controls.json", (String) null);
			PremadeControlManager.get().setRemoteVersionInfo(-1, -1);
		}
	}

	@Test
	void thePremadeControlsNoticeDownloadsTheCatalogueAndAFailedDownloadKeepsIt() throws Exception {
		String catalogue = "{\"version\":77,\"name\":\"root\",\"list\":[{\"name\":\"Served\",\"list\":[{\"name\":\"One\"}]}]}";
		File local = Api.getPremadeButtonsFile("premade_buttons.json");
		String id = "PREMADE_CONTROLS_AVAILABLE_" + new Date().getDay() + "77";
		String track = current.getTrackId() == 1 ? "beta" : current.getTrackId() == 2 ? "alpha" : "release";
		putOnWebsite(RELEASE + "versions.properties", (String) null);
		putOnWebsite("updates/v2/data/" + track + "/controls.json", catalogue);
		byte[] before = local.isFile() ? Files.readAllBytes(local.toPath()) : null;
		ServerSocket broken = null;
		try {
			local.getParentFile().mkdirs();
			Files.writeString(local.toPath(), "{\"version\":1,\"name\":\"root\",\"list\":[]}");
			PremadeControlManager.get().load();
			updateList();
			Notification notice = notice(id);
			assertNotNull(notice);
			pressUpdate(notice);
			FxTestSupport.waitFor("the catalogue is saved and loaded", 20000, () -> PremadeControlManager.get().getCurrentVersionButtons() == 77);
			assertEquals(catalogue, Files.readString(local.toPath()));
			FxTestSupport.waitFor("the download window to close", 20000, AppUpdaterTest::noDownloadWindow);

			// A download that breaks off half way must leave the catalogue as it was.
			broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			ServerSocket listener = broken;
			Thread halfAnswer = new Thread(() -> {
				try (Socket s = listener.accept()) {
					s.getInputStream().read(new byte[4096]);
					OutputStream out = s.getOutputStream();
					out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n{\"version\":78,\"na".getBytes(StandardCharsets.UTF_8));
					out.flush();
				} catch (Exception closed) {
					// the test ends the listener
				}
			});
			halfAnswer.start();
			MainJavaFXApp.touchPortalUrl = "http://127.0.0.1:" + broken.getLocalPort();
			pressUpdate(notice);
			halfAnswer.join(30000);
			FxTestSupport.waitFor("the download window to close", 20000, AppUpdaterTest::noDownloadWindow);
			FxTestSupport.waitFor("the failed download is reported", 20000, () -> FxTestSupport.onFx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null
					&& MainWindowFixture.find(w.getScene().getRoot(), javafx.scene.control.Label.class, n -> "The premade controls could not be downloaded.".equals(((javafx.scene.control.Label) n).getText())) != null)));
			assertEquals(catalogue, Files.readString(local.toPath()));
			assertEquals(77, PremadeControlManager.get().getCurrentVersionButtons());
		} finally {
			MainWindowFixture.websiteUrl();
			if (broken != null) {
				broken.close();
			}
			MainWindowFixture.closePopups();
			NotificationManager.get().removeNotificationWithId(id);
			putOnWebsite("updates/v2/data/" + track + "/controls.json", (String) null);
			PremadeControlManager.get().setRemoteVersionInfo(-1, -1);
			if (before == null) {
				local.delete();
			} else {
				Files.write(local.toPath(), before);
			}
			PremadeControlManager.get().load();
		}
	}

	/** Presses the notice's update link in its card in the notification center. */
	private static void pressUpdate(Notification notice) throws Exception {
		FxTestSupport.onFx(() -> {
			NotificationView card = new NotificationView(notice, null);
			MainWindowFixture.find(card, Hyperlink.class, n -> Messages.getString("General.update").equals(((Hyperlink) n).getText())).fire();
		});
	}

	private static boolean noDownloadWindow() throws Exception {
		return FxTestSupport.onFx(() -> Window.getWindows().stream().noneMatch(w -> w instanceof PremadeControlsDownloaderStage));
	}
}
