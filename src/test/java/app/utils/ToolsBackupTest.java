/*
 * The manual backup (settings "make backup now", Ctrl/Cmd+B, the quick-actions item): the data
 * folder is copied into a new dated folder in the backups location, without the plugins and icon
 * packs folders when the backup settings leave them out, listeners hear that it is done and the
 * main window loses its wait cursor.
 * Restoring a backup from the settings' backups page puts it in place of the data folder and ends
 * the program. Moving the backups location into a folder already in use keeps what that folder
 * holds.
 */
package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.api.Api;
import app.core.localevents.BackupDoneMessage;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.MainWindowFixture;
import app.section.settings.sections.SettingsSectionBackups;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class ToolsBackupTest {

	public static class DoneListener {
		final CompletableFuture<Void> done = new CompletableFuture<>();

		@Subscribe
		public void onDone(BackupDoneMessage msg) {
			done.complete(null);
		}
	}

	private File backups;
	private String previousLocation;
	private final String tag = Long.toString(System.nanoTime(), 36);

	@BeforeEach
	void ownBackupsLocation() throws Exception {
		backups = Files.createTempDirectory("backups").toFile();
		previousLocation = Pref.get().getBackupsPath();
		Pref.get().setBackupsPath(backups.getAbsolutePath());
		File base = new File(Api.getBaseDir());
		Files.writeString(new File(base, "marker" + tag + ".txt").toPath(), "data " + tag);
		new File(base, "plugins/p" + tag).mkdirs();
		new File(base, "iconpacks/i" + tag).mkdirs();
	}

	@AfterEach
	void restore() throws Exception {
		Pref.get().setBackupsPath(previousLocation);
		Pref.get().setShouldIncludePluginFolderFromBackups(true);
		Pref.get().setShouldIncludeIconpacksFolderFromBackups(true);
		new File(Api.getBaseDir(), "marker" + tag + ".txt").delete();
		FileUtils.deleteQuietly(new File(Api.getBaseDir(), "plugins/p" + tag));
		FileUtils.deleteQuietly(new File(Api.getBaseDir(), "iconpacks/i" + tag));
		FileUtils.deleteQuietly(backups);
	}

	private File backUp() throws Exception {
		DoneListener listener = new DoneListener();
		PubSub.get().register(listener);
		try {
			FxTestSupport.onFx(() -> Tools.createBackup(MainStage.ref));
			listener.done.get(60, TimeUnit.SECONDS);
		} finally {
			PubSub.get().unregister(listener);
		}
		File[] made = backups.listFiles();
		assertEquals(1, made.length);
		assertTrue(made[0].getName().matches("\\d{8}-\\d{6}"), made[0].getName());
		return made[0];
	}

	@Test
	void aBackupCopiesTheDataFolder() throws Exception {
		File copy = backUp();
		assertEquals(Cursor.DEFAULT, FxTestSupport.onFx(() -> MainStage.ref.getScene().getCursor()), "the main window's wait cursor is taken off");

		assertEquals("data " + tag, Files.readString(new File(copy, "marker" + tag + ".txt").toPath()));
		assertTrue(new File(copy, "plugins/p" + tag).isDirectory());
		assertTrue(new File(copy, "iconpacks/i" + tag).isDirectory());
	}

	@Test
	void restoringABackupPutsItsDataInPlaceOfTheDataFolderAndEndsTheProgram() throws Exception {
		// The restore ends the program, so it runs in a JVM of its own (main below) with its own user.home.
		Path ownHome = Paths.get(System.getProperty("user.home"));
		Path home = Files.createTempDirectory(ownHome.getParent(), "restore");
		Path data = home.resolve(ownHome.relativize(Paths.get(Api.getBaseDir())));
		Files.createDirectories(data);
		Files.writeString(data.resolve("since" + tag + ".txt"), "made after the backup");
		Path backup = backups.toPath().resolve("20260101-120000");
		Files.createDirectories(backup.resolve("pages"));
		Files.writeString(backup.resolve("pages/Saved" + tag + ".tml"), "saved " + tag);
		File output = home.resolve("program.out").toFile();
		try {
			Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
					System.getProperty("java.class.path"), "-Duser.home=" + home, ToolsBackupTest.class.getName(), backups.getAbsolutePath())
					.redirectErrorStream(true).redirectOutput(output).start();
			if (!program.waitFor(180, TimeUnit.SECONDS)) {
				program.destroyForcibly();
				throw new AssertionError("the program did not end: " + Files.readString(output.toPath()));
			}
			assertEquals(1, program.exitValue(), Files.readString(output.toPath()));
			assertEquals("saved " + tag, Files.readString(data.resolve("pages/Saved" + tag + ".tml")));
			assertFalse(Files.exists(data.resolve("since" + tag + ".txt")));
		} finally {
			FileUtils.deleteQuietly(home.toFile());
		}
	}

	/**
	 * The program the restore test starts: opens the main window as the tests do, lists the backups
	 * in args[0] on the settings' backups page, restores the one there with its button and answers
	 * the question and the closing message as a user does (exit status 1 comes from the program).
	 */
	public static void main(String[] args) {
		try {
			MainWindowFixture.mainStage();
			Pref.get().setBackupsPath(args[0]);
			VBox page = new VBox();
			FxTestSupport.onFx(() -> new SettingsSectionBackups().attachSettingControls(page));
			Button restore = FxTestSupport.onFx(() -> MainWindowFixture.find(page, Button.class, n -> ((Button) n).getTooltip() != null
					&& Messages.getString("SettingsFrame.restore_backup").equals(((Button) n).getTooltip().getText())));
			FxTestSupport.startOnFx(() -> {
				restore.fire();
				return null;
			});
			MainWindowFixture.press("Yes");
			FxTestSupport.waitFor("the closing message", 60000, () -> FxTestSupport.onFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing()
					&& MainWindowFixture.find(w.getScene().getRoot(), Label.class, n -> Messages.getString("SettingsFrame.backup_is_restored_tp_will_be_closed_please_restart")
							.equals(((Label) n).getText())) != null)));
			MainWindowFixture.press("OK");
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(3);
		}
	}

	@Test
	void movingTheBackupsIntoAFolderInUseKeepsWhatItHolds() throws Exception {
		File copy = backUp();
		File target = Files.createTempDirectory("newbackups").toFile();
		Files.writeString(new File(target, "own" + tag + ".txt").toPath(), "own " + tag);
		try {
			VBox page = new VBox();
			SettingsSectionBackups section = FxTestSupport.onFx(() -> {
				SettingsSectionBackups s = new SettingsSectionBackups();
				s.attachSettingControls(page);
				return s;
			});
			FxTestSupport.onFx(() -> MainWindowFixture.find(page, TextField.class, n -> backups.getAbsolutePath().equals(((TextField) n).getText()))
					.setText(target.getAbsolutePath()));
			FxTestSupport.startOnFx(section::save);
			MainWindowFixture.press("Yes");
			FxTestSupport.waitFor("the move", 60000, () -> target.getAbsolutePath().equals(Pref.get().getBackupsPath()) && !SettingsUtil.isMovingBackupFolder.get());

			assertEquals("own " + tag, Files.readString(new File(target, "own" + tag + ".txt").toPath()));
			assertTrue(new File(target, copy.getName() + "/marker" + tag + ".txt").exists());
		} finally {
			FileUtils.deleteQuietly(target);
		}
	}

	@Test
	void aBackupLeavesOutPluginsAndIconPacksWhenSetSo() throws Exception {
		Pref.get().setShouldIncludePluginFolderFromBackups(false);
		Pref.get().setShouldIncludeIconpacksFolderFromBackups(false);

		File copy = backUp();

		assertTrue(new File(copy, "marker" + tag + ".txt").exists());
		assertFalse(new File(copy, "plugins").exists());
		assertFalse(new File(copy, "iconpacks").exists());
	}
}
