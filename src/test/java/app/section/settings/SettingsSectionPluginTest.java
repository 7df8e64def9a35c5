/*
 * A plug-in's page in Settings → Plug-ins, built from its entry.tp (the plug-in stand-in's): the
 * number setting it declares read-only shows a field the user cannot edit, and an edit of the text
 * setting that only changes letter case is saved.
 */
package app.section.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.sdk.Plugin;
import app.section.MainWindowFixture;
import app.section.settings.sections.SettingsSectionPlugin;

import java.io.File;

import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

class SettingsSectionPluginTest {

	@Test
	void aReadOnlyNumberSettingCannotBeEdited() throws Exception {
		Plugin plugin = Plugin.loadFromFile(new File("stubs/plugin"));
		TextField presses = FxTestSupport.onFx(() -> {
			VBox page = new VBox();
			new SettingsSectionPlugin(plugin).attachSettingControls(page);
			return MainWindowFixture.find(page, TextField.class, n -> "0".equals(((TextField) n).getText()));
		});

		assertTrue(presses.isDisabled());
	}

	@Test
	void anEditThatOnlyChangesLetterCaseIsSaved() throws Exception {
		FxTestSupport.startFx();
		Plugin plugin = Plugin.loadFromFile(new File("stubs/plugin"));
		SettingsSectionPlugin section = new SettingsSectionPlugin(plugin);
		FxTestSupport.onFx(() -> {
			VBox page = new VBox();
			section.attachSettingControls(page);
			MainWindowFixture.find(page, TextField.class, n -> "hello".equals(((TextField) n).getText())).setText("Hello");
			return section.save();
		});

		assertEquals("Hello", plugin.getSettings().stream().filter(s -> s.getName().equals("Greeting")).findFirst().orElseThrow().getValue());
	}
}
