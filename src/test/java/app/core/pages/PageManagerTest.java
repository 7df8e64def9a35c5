/*
 * Rules the page jobs rest on: a page's settings are saved in its .tml and read back by the page
 * tree, the tree answers lookups in folders, empty folders can be deleted and full ones cannot,
 * a page file's name wins over its stored title, and imported pages get a free name.
 */
package app.core.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.api.Api;
import app.core.api.Flows;
import app.core.objects.TemplatePage;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PageManagerTest {

	private static final String SEP = File.separator;
	private static final String TAG = Long.toString(System.nanoTime(), 36);

	@Test
	void pageSettingsAreSavedInThePageFileAndReadBack() throws Exception {
		TemplatePage page = Flows.page("", "Settings" + TAG);
		page.setRows(3);
		page.setColumns(5);
		page.setBackgroundColor(new Color(10, 20, 30));
		page.setButtonMargin(4);
		page.setFieldMargin(7);
		page.setOrientation(TemplatePage.ORIENTATION_PORTRAIT);
		page.setMaximizeButtons(true);
		page.setShouldGroupButtons(true);
		page.setShouldBlockPageNavigation(true);
		page.setActivationType(TemplatePage.ACTIVATION_TYPE_TITLE);
		page.setActivationToken("editor;viewer");
		page.setPageLayoutType(1);
		page.setGraphicsUpgradeId(101);
		page.setGraphicsUpgradeData("{\"optionId\":2,\"data\":{}}");
		page.save();

		PageManager.get().reloadPage(page.getPath());
		TemplatePage read = PageManager.get().getPage(page.getPath());
		assertEquals(3, read.getRows());
		assertEquals(5, read.getColumns());
		assertEquals(new Color(10, 20, 30).getRGB(), read.getBackgroundColor().getRGB());
		assertEquals(4.0, read.getButtonMargin());
		assertEquals(7, read.getFieldMargin());
		assertEquals(TemplatePage.ORIENTATION_PORTRAIT, read.getOrientation());
		assertTrue(read.shouldMaximizeButtons());
		assertTrue(read.shouldGroupButtons());
		assertTrue(read.isShouldBlockPageNavigation());
		assertEquals(TemplatePage.ACTIVATION_TYPE_TITLE, read.getActivationType());
		assertEquals("editor;viewer", read.getActivationToken());
		assertEquals(1, read.getPageLayoutType());
		assertEquals(101, read.getGraphicsUpgradeId());
		assertEquals("{\"optionId\":2,\"data\":{}}", read.getGraphicsUpgradeData());
		assertTrue(read.requiresPro(), "a grid beyond 4x2 needs Pro");
		assertTrue(read.requiresGraphicUpgrade(101));

		// a device gets only the rows x columns in use
		JSONArray rows = read.toJsonForMobile().getJSONArray("BUTTONS");
		assertEquals(3, rows.length());
		assertEquals(5, rows.getJSONArray(0).length());
	}

	@Test
	void theFileNameWinsOverTheStoredTitleAndBrokenFilesAreReported() throws Exception {
		TemplatePage page = Flows.page("", "Named" + TAG);
		File renamedByHand = new File(Api.getPagesDir(), "Hand" + TAG + ".tml");
		Files.copy(new File(Api.getPagesDir() + page.getPath()).toPath(), renamedByHand.toPath());
		TemplatePage read = new TemplatePage();
		assertEquals(TemplatePage.SUCCESS, read.loadFromFile(renamedByHand.getPath()));
		assertEquals("Hand" + TAG, read.getTitle());

		File broken = new File(Api.getPagesDir(), "Broken" + TAG + ".tml");
		Files.write(broken.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
		assertEquals(TemplatePage.ERROR_LOADING_FROM_FILE_CORRUPT_JSON, new TemplatePage().loadFromFile(broken.getPath()));
		assertEquals(TemplatePage.ERROR_LOADING_FROM_FILE_FILE_DOES_NOT_EXIST,
				new TemplatePage().loadFromFile(Api.getPagesDir() + SEP + "Missing" + TAG + ".tml"));
		broken.delete();
		renamedByHand.delete();
	}

	@Test
	void deleteFolderRemovesOnlyEmptyFolders() {
		String full = SEP + "Full" + TAG;
		Flows.page(full, "Inside" + TAG);
		String empty = SEP + "Empty" + TAG;
		new File(Api.getPagesDir() + empty).mkdirs();
		PageManager.get().load();

		assertFalse(PageManager.get().tryRemoveFolder(full));
		assertTrue(new File(Api.getPagesDir() + full).isDirectory());
		assertNotNull(PageManager.get().getPage(full + SEP + "Inside" + TAG + ".tml"));

		assertTrue(PageManager.get().tryRemoveFolder(empty));
		assertFalse(new File(Api.getPagesDir() + empty).exists());
	}

	@Test
	void importedPagesGetTheNextFreeName() throws Exception {
		TemplatePage original = Flows.page("", "Imp" + TAG);
		Flows.page("", "Imp" + TAG + "-1");

		TemplatePage incoming = new TemplatePage();
		incoming.fromJson(original.toJsonString(), true);
		PageManager.get().importPageAndRename(incoming, "");

		assertEquals(SEP + "Imp" + TAG + "-2.tml", incoming.getPath());
		assertEquals("Imp" + TAG + "-2", incoming.getTitle());
		JSONObject onDisk = new JSONObject(Files.readString(new File(Api.getPagesDir() + incoming.getPath()).toPath()));
		assertEquals("Imp" + TAG + "-2", onDisk.getString("KEY_TITLE"));
		assertNotNull(PageManager.get().getPage(incoming.getPath()));
		assertNull(PageManager.get().getPage(SEP + "Imp" + TAG + "-3.tml"));
	}
}
