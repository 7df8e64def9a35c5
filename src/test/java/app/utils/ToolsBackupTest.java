/*
 * The manual backup (settings "make backup now", Ctrl/Cmd+B, the quick-actions item): the data
 * folder is copied into a new dated folder in the backups location, without the plugins and icon
 * packs folders when the backup settings leave them out, and listeners hear that it is done.
 */
package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.api.Api;
import app.core.localevents.BackupDoneMessage;
import app.core.utilities.Pref;
import app.mainscreen.MainStage;
import app.section.MainWindowFixture;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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

		assertEquals("data " + tag, Files.readString(new File(copy, "marker" + tag + ".txt").toPath()));
		assertTrue(new File(copy, "plugins/p" + tag).isDirectory());
		assertTrue(new File(copy, "iconpacks/i" + tag).isDirectory());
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
