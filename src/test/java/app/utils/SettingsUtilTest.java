/*
 * config.properties as SettingsUtil keeps it: settings written by the program keep the keys
 * already in the file, keys a user writes into the file are read, preferences fall back to the
 * file when they hold nothing, and clearing the settings (part of "reset to defaults") keeps only
 * the beta keys.
 */
package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.api.Api;
import app.core.utilities.Pref;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class SettingsUtilTest {

	private final String tag = Long.toString(System.nanoTime(), 36);
	private final File config = new File(Api.getBaseDir(), "config.properties");

	private Properties onDisk() throws Exception {
		Properties props = new Properties();
		try (FileReader reader = new FileReader(config)) {
			props.load(reader);
		}
		return props;
	}

	@Test
	void settingsAreWrittenBesideTheExistingKeysAndReadFromTheFile() throws Exception {
		SettingsUtil settings = SettingsUtil.getInstance();
		Files.writeString(config.toPath(), "\nhand" + tag + "=written by hand\nport" + tag + "=4321\non" + tag + "=TRUE\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);

		settings.setSetting("kept" + tag, "yes");
		settings.setSetting("ratio" + tag, 0.25);

		Properties props = onDisk();
		assertEquals("yes", props.getProperty("kept" + tag));
		assertEquals("0.25", props.getProperty("ratio" + tag));
		assertEquals("written by hand", props.getProperty("hand" + tag), "other keys survive a write");
		assertEquals("written by hand", settings.getSetting("hand" + tag, "default"));
		assertEquals(4321, settings.getSetting("port" + tag, 1));
		assertTrue(settings.getSetting("on" + tag, false));
		assertEquals(0.25, settings.getSetting("ratio" + tag, 1.0));
		assertEquals("default", settings.getSetting("missing" + tag, "default"));
	}

	@Test
	void preferencesFallBackToTheSettingsFile() throws Exception {
		Files.writeString(config.toPath(), "\nscale" + tag + "=1.5\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);

		assertEquals(1.5, Pref.get().getCustom("scale" + tag, 9.0));
		Pref.get().setCustom("scale" + tag, 2.5);
		assertEquals(2.5, Pref.get().getCustom("scale" + tag, 9.0), "a stored preference wins over the file");
		assertEquals("1.5", onDisk().getProperty("scale" + tag));
	}

	@Test
	void clearingTheSettingsKeepsOnlyTheBetaKeys() throws Exception {
		String before = Files.readString(config.toPath());
		SettingsUtil settings = SettingsUtil.getInstance();
		try {
			settings.setSetting(SettingsUtil.BETA_CODE, 7);
			settings.setSetting(SettingsUtil.BETA_STATE, "beta");
			settings.setSetting("gone" + tag, "x");

			settings.clearSettings();

			Properties props = onDisk();
			assertEquals("7", props.getProperty(SettingsUtil.BETA_CODE));
			assertEquals("beta", props.getProperty(SettingsUtil.BETA_STATE));
			assertFalse(props.containsKey("gone" + tag));
			assertEquals("def", settings.getSetting("gone" + tag, "def"));
		} finally {
			Files.writeString(config.toPath(), before);
			settings.clearSettings();
			Files.writeString(config.toPath(), before);
		}
	}
}
