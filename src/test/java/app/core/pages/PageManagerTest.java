/*
 * Rules the page jobs rest on: a grid beyond 4x2 needs Pro and a device gets only the grid in use,
 * a page file's name wins over its stored title, broken files are reported, imported pages get a
 * free name, an imported picture whose name is taken leaves the file there, and a copied button
 * keeps its icon. (Removing folders is driven through the page selector in PageSelectorStageTest.)
 */
package app.core.pages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.categories.utility.actions.CopyImageToClipboardAction;
import app.core.api.Api;
import app.core.api.ApiUtils;
import app.core.api.Flows;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PageManagerTest {

	private static final String SEP = File.separator;
	private static final String TAG = Long.toString(System.nanoTime(), 36);

	@Test
	void aGridBeyondFourByTwoNeedsProAndADeviceGetsOnlyTheGridInUse() {
		TemplatePage page = Flows.page("", "Settings" + TAG);
		page.setRows(2);
		page.setColumns(4);
		assertFalse(page.requiresPro());
		page.setRows(3);
		page.setColumns(5);
		assertTrue(page.requiresPro());

		JSONArray rows = page.toJsonForMobile().getJSONArray("BUTTONS");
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
	void aDialKeepsZeroIsNoTickInThePageFile() {
		TemplatePage page = Flows.page("", "Dial" + TAG);
		page.getTouchObject(0, 0).setControlType(3);
		page.getTouchObject(0, 0).setDialZeroIsNoTick(true);
		page.save();
		TemplatePage read = new TemplatePage();
		assertEquals(TemplatePage.SUCCESS, read.loadFromFile(Api.getPagesDir() + page.getPath()));
		assertTrue(read.getTouchObject(0, 0).isDialZeroNoTick());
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

	@Test
	void anImportedPictureWhoseNameIsTakenLeavesTheFileThere() throws Exception {
		File picture = new File(Api.getBaseDir(), "clip" + TAG + ".png");
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		File taken = new File(Api.getMiscFilesDir(), picture.getName());
		taken.getParentFile().mkdirs();
		Files.write(taken.toPath(), new byte[] { 4, 5, 6 });
		TemplatePage page = Flows.page("", "Clip" + TAG);
		CopyImageToClipboardAction copy = new CopyImageToClipboardAction();
		copy.setImagePath(picture.getAbsolutePath());
		page.getTouchObject(0, 0).addAction(copy);
		File tpz = ApiUtils.exportPage(page.toJson(), "Clipped" + TAG).getExportedFile();

		PageManager.get().importTpzFile(tpz, false, summary -> {});

		assertArrayEquals(new byte[] { 4, 5, 6 }, Files.readAllBytes(taken.toPath()));
		TemplatePage imported = PageManager.get().getPage(SEP + "Clipped" + TAG + ".tml");
		String path = ((CopyImageToClipboardAction) imported.getTouchObject(0, 0).getActions().get(0)).getImagePath();
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	void aCopiedButtonKeepsItsJpgIcon() throws Exception {
		File icon = new File(Api.getIconsDir(), "photo" + TAG + ".jpg");
		icon.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", icon);
		TemplatePage page = Flows.page("", "Copy" + TAG);
		page.getTouchObject(0, 0).setImage(icon.getName());

		TouchObject pasted = TouchObject.fromJsonString(page.getTouchObject(0, 0).toJsonString(true));

		assertNotEquals(icon.getName(), pasted.getImageName());
		assertArrayEquals(Files.readAllBytes(icon.toPath()), Files.readAllBytes(new File(Api.getIconsDir(), pasted.getImageName()).toPath()));
	}
}
