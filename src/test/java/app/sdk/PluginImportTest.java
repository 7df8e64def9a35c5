/*
 * Importing a plug-in from a .tpp file as the program takes one handed to it (a start argument or
 * a second start): the file is offered for import, needs the Pro upgrade, is unpacked into the
 * plug-ins folder and, once the user trusts it, the plug-in is listed, started and pairs.
 */
package app.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.StandIn;
import app.TestPhone;
import app.core.alert.TpPluginTrustPopup;
import app.core.api.Api;
import app.core.fileassociation.FileAssociationManager;
import app.frames.EditorWindows;
import app.frames.Messages;
import app.section.MainWindowFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class PluginImportTest {

	private static final String ID = "imported.plugin";

	@Test
	void aTppFileHandedToTheProgramIsInstalledListedAndStarted() throws Exception {
		StandIn.holdFixedPorts();
		TestPhone.ensureProThisSession();
		// the stand-in plug-in from stubs/plugin with ids of its own, packed in a folder as plug-ins ship
		Path stubs = Paths.get(System.getProperty("user.dir"), "stubs", "plugin");
		File tpp = Files.createTempFile("Imported", ".tpp").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tpp))) {
			for (String file : new String[] { "entry.tp", "PluginStandIn.java" }) {
				zip.putNextEntry(new ZipEntry("Imported/" + file));
				zip.write(Files.readString(stubs.resolve(file)).replace("\"standin.", "\"imported.").replace("Stand-in Plug-in", "Imported Plug-in")
						.getBytes(StandardCharsets.UTF_8));
			}
		}
		File folder = new File(Api.getPluginsDir(), "Imported");
		try {
			assertTrue(FileAssociationManager.get().processFile(tpp.getAbsolutePath()));
			FxTestSupport.startOnFx(() -> {
				FileAssociationManager.get().showStartupImportPopup();
				return null;
			});
			MainWindowFixture.press("Yes");
			TpPluginTrustPopup trust = EditorWindows.awaitShowing(TpPluginTrustPopup.class);
			EditorWindows.press(trust, Messages.getString("General_OK").toUpperCase());
			MainWindowFixture.press(Messages.getString("General_OK"));

			Plugin plugin = Sdk.get().getPluginById(ID);
			assertEquals("Imported Plug-in", plugin.getName());
			assertTrue(new File(folder, "entry.tp").isFile() && new File(folder, "PluginStandIn.java").isFile());
			// paired once it has created the states it makes at run time
			FxTestSupport.waitFor("the imported plug-in to pair", 60000, () -> plugin.isRunning() && plugin.hasStateWithId("imported.greeting"));
		} finally {
			Plugin plugin = Sdk.get().getPluginById(ID);
			if (plugin != null) {
				plugin.stopForced();
				Sdk.get().removePlugin(plugin);
			}
			FileUtils.deleteQuietly(folder);
			tpp.delete();
		}
	}
}
