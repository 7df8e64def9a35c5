/*
 * The daily automatic backup started at launch: one copy of the data folder per day under
 * backups/auto/yyyyMMdd, none when switched off, the plugins and icon packs folders left out when
 * set so, and an old copy pruned once more than three are kept.
 */
package app.core.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.api.Api;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AutoBackupServiceTest {

	private final String tag = Long.toString(System.nanoTime(), 36);
	private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
	private File backups;
	private String previousLocation;
	private boolean previousAuto;

	@BeforeEach
	void ownBackupsLocation() throws Exception {
		backups = Files.createTempDirectory("autobackups").toFile();
		previousLocation = Pref.get().getBackupsPath();
		previousAuto = Pref.get().shouldCreateAutoBackups();
		Pref.get().setBackupsPath(backups.getAbsolutePath());
		Pref.get().setCreateAutoBackups(true);
		File base = new File(Api.getBaseDir());
		base.mkdirs();
		Files.writeString(new File(base, "auto" + tag + ".txt").toPath(), tag);
		new File(base, "plugins/p" + tag).mkdirs();
	}

	@AfterEach
	void restore() {
		Pref.get().setBackupsPath(previousLocation);
		Pref.get().setCreateAutoBackups(previousAuto);
		Pref.get().setShouldIncludePluginFolderFromBackups(true);
		new File(Api.getBaseDir(), "auto" + tag + ".txt").delete();
		FileUtils.deleteQuietly(new File(Api.getBaseDir(), "plugins/p" + tag));
		FileUtils.deleteQuietly(backups);
	}

	private static void runAtLaunch() throws InterruptedException {
		AutoBackupService service = new AutoBackupService();
		service.start();
		service.join(60000);
	}

	@Test
	void oneBackupADayIsMadeOfTheDataFolder() throws Exception {
		runAtLaunch();
		File copy = new File(backups, "auto/" + today);
		assertEquals(tag, Files.readString(new File(copy, "auto" + tag + ".txt").toPath()));
		assertTrue(new File(copy, "plugins/p" + tag).isDirectory());

		Files.writeString(new File(Api.getBaseDir(), "auto" + tag + ".txt").toPath(), "changed");
		runAtLaunch();
		assertEquals(tag, Files.readString(new File(copy, "auto" + tag + ".txt").toPath()), "the second run that day leaves the copy");
	}

	@Test
	void noBackupWhenSwitchedOffAndPluginsLeftOutWhenSetSo() throws Exception {
		Pref.get().setCreateAutoBackups(false);
		runAtLaunch();
		assertFalse(new File(backups, "auto").exists());

		Pref.get().setCreateAutoBackups(true);
		Pref.get().setShouldIncludePluginFolderFromBackups(false);
		runAtLaunch();
		File copy = new File(backups, "auto/" + today);
		assertTrue(new File(copy, "auto" + tag + ".txt").exists());
		assertFalse(new File(copy, "plugins").exists());
	}

	@Test
	void anOldBackupIsPrunedWhenMoreThanThreeAreKept() throws Exception {
		File auto = new File(backups, "auto");
		for (String day : new String[] { "20200101", "20200102", "20200103", "20200104" }) {
			new File(auto, day).mkdirs();
		}

		runAtLaunch();

		String[] left = auto.list();
		assertEquals(4, left.length, "one old copy removed, today's added");
		assertTrue(new File(auto, today).isDirectory());
	}
}
