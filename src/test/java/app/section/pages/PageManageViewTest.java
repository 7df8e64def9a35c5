/*
 * Jobs of the Pages tab on the main window: create, duplicate (refused under a taken name) and
 * delete a page and refuse a rename to a name with the main page marker, as the page selector and
 * its Manage menu run them, with the questions answered as a user would. A rename and the Manage
 * menu's move are driven through their menus in PageSelectorStageTest.
 */
package app.section.pages;

import static app.FxTestSupport.startOnFx;
import static app.FxTestSupport.waitFor;
import static app.section.MainWindowFixture.press;
import static app.section.MainWindowFixture.type;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.alert.TpPopup;
import app.categories.navigation.GoToPageAction;
import app.core.api.Api;
import app.core.api.Flows;
import app.core.objects.GridLocation;
import app.core.objects.MultiSelectItem;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.mainscreen.MainStage;
import app.section.MainWindowFixture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class PageManageViewTest {

	private static final String SEP = File.separator;
	private static final String TAG = Long.toString(System.currentTimeMillis(), 36);
	private static PageManageView view;

	@BeforeAll
	static void openMainWindow() throws Exception {
		MainStage stage = MainStage.ref;
		view = FxTestSupport.onFx(() -> MainWindowFixture.find(stage.getScene().getRoot(), PageManageView.class, n -> true));
		assertNotNull(view, "the Pages tab shows a PageManageView");
	}

	private static TemplatePage linkingPage(String name, String target) {
		TemplatePage linker = Flows.page("", name);
		GoToPageAction go = new GoToPageAction();
		go.setPage(target);
		linker.getTouchObject(2, 1).setTitle("go");
		linker.getTouchObject(2, 1).addAction(go);
		linker.save();
		return linker;
	}

	private static String linkTargetOnDisk(String pagePath) {
		TemplatePage fromDisk = new TemplatePage();
		assertEquals(TemplatePage.SUCCESS, fromDisk.loadFromFile(Api.getPagesDir() + pagePath));
		return ((GoToPageAction) fromDisk.getTouchObject(2, 1).getActions().get(0)).getPage();
	}

	@Test
	void aWideButtonIsPastedIntoTheLastFreeCellOfTheGrid() throws Exception {
		TemplatePage page = Flows.page("", "Paste" + TAG);
		page.setColumns(4);
		page.setRows(2);
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 2; y++) {
				page.getTouchObject(x, y).setTitle(x == 3 && y == 1 ? "" : "taken");
			}
		}
		TouchObject wide = TouchObject.fromJsonString(page.getTouchObject(0, 0).toJsonString(true));
		wide.setTitle("wide");
		wide.setSpanColumns(2);
		ArrayList<MultiSelectItem> copied = new ArrayList<>();
		copied.add(new MultiSelectItem(wide.toJsonString(true), new GridLocation(0, 0)));

		FxTestSupport.onFx(() -> page.pasteMultiObjects(copied));

		assertEquals("wide", page.getTouchObject(3, 1).getTitle());
	}

	@Test
	void createPageWritesItIntoItsFolderAndRefusesAnExistingName() throws Exception {
		boolean backButtons = Pref.get().shouldAutoCreateBackButtons();
		Pref.get().setAutoCreateBackButtons(true);
		try {
			String folder = SEP + "Made" + TAG;
			TemplatePage page = Flows.page(folder, "Fresh" + TAG);
			FxTestSupport.onFx(() -> view.loadNewPageByPath(page.getPath()));

			String path = folder + SEP + "Fresh" + TAG + ".tml";
			assertEquals(path, page.getPath());
			assertEquals(path, MainStage.ref.currentSelectedPageToEdit);
			TemplatePage fromDisk = new TemplatePage();
			assertEquals(TemplatePage.SUCCESS, fromDisk.loadFromFile(Api.getPagesDir() + path));
			assertEquals("Fresh" + TAG, fromDisk.getTitle());
			GoToPageAction back = (GoToPageAction) fromDisk.getTouchObject(0, 0).getActions().get(0);
			assertEquals(Api.BASE_TEMPLATE_PATH, back.getPage());

			assertNull(PageManager.get().createPage("Fresh" + TAG, new File(Api.getPagesDir() + path)));
		} finally {
			Pref.get().setAutoCreateBackButtons(backButtons);
		}
	}

	@Test
	void renameRefusesANameWithTheMainPageMarker() throws Exception {
		TemplatePage page = Flows.page("", "Keeps" + TAG);
		String path = page.getPath();

		CompletableFuture<Void> asked = startOnFx(() -> {
			page.askToRename(path, result -> {
				throw new AssertionError("renamed to " + result);
			});
			return null;
		});
		press("Yes");
		type("x(main)");
		press("OK");
		asked.get(20, TimeUnit.SECONDS);

		assertTrue(new File(Api.getPagesDir() + path).exists());
		assertNotNull(PageManager.get().getPage(path));
	}

	@Test
	void duplicatePagePutsTheCopyBesideTheOriginalAndRefusesATakenName() throws Exception {
		String folder = SEP + "Twin" + TAG;
		TemplatePage page = Flows.page(folder, "Twin" + TAG);
		page.getTouchObject(1, 1).setTitle("original");
		page.save();
		FxTestSupport.onFx(() -> view.loadNewPageByPath(page.getPath()));

		startOnFx(() -> {
			view.showDuplicatePagePopup();
			return null;
		});
		type("Copy" + TAG);
		press("OK");

		String copyPath = folder + SEP + "Copy" + TAG + ".tml";
		waitFor("the copy is loaded", 20000, () -> copyPath.equals(MainStage.ref.currentSelectedPageToEdit));
		TemplatePage copy = PageManager.get().getPage(copyPath);
		assertNotNull(copy);
		assertEquals("Copy" + TAG, copy.getTitle());
		assertEquals("original", copy.getTouchObject(1, 1).getTitle());
		assertTrue(new File(Api.getPagesDir() + page.getPath()).exists());

		// again under the copy's name: the error shows and the busy overlay goes
		startOnFx(() -> {
			view.showDuplicatePagePopup();
			return null;
		});
		type("Copy" + TAG);
		press("OK");
		waitFor("the error popup", 20000, () -> FxTestSupport.onFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof TpPopup && w.isShowing()
				&& MainWindowFixture.find(w.getScene().getRoot(), Label.class, n -> ((Label) n).getText().contains("a page with the new name exists")) != null)));
		waitFor("the busy overlay to go", 20000, () -> FxTestSupport.onFx(() -> MainWindowFixture.find(MainStage.ref.getScene().getRoot(), Label.class,
				n -> "Duplicating Page...".equals(((Label) n).getText())) == null));
	}

	@Test
	void deletePageRemovesFileOwnIconsAndLinksButKeepsSharedIcons() throws Exception {
		File icons = new File(Api.getIconsDir());
		icons.mkdirs();
		File ownIcon = new File(icons, "own" + TAG + ".png");
		File sharedIcon = new File(icons, "shared" + TAG + ".png");
		Files.write(ownIcon.toPath(), new byte[] { 1, 2, 3 });
		Files.write(sharedIcon.toPath(), new byte[] { 4, 5, 6 });

		TemplatePage doomed = Flows.page("", "Doomed" + TAG);
		doomed.getTouchObject(1, 0).setImage(ownIcon.getName());
		doomed.getTouchObject(2, 0).setImage(sharedIcon.getName());
		doomed.save();
		TemplatePage linker = linkingPage("DelLink" + TAG, doomed.getPath());
		linker.getTouchObject(3, 0).setImage(sharedIcon.getName());
		linker.save();
		PageManager.get().load();
		String path = doomed.getPath();
		FxTestSupport.onFx(() -> view.loadNewPageByPath(path));

		startOnFx(() -> {
			view.askToDeletePage(path);
			return null;
		});
		press("Yes");

		waitFor("the page to go and the default page to show", 20000,
				() -> !path.equals(MainStage.ref.currentSelectedPageToEdit) && PageManager.get().getPage(path) == null);
		assertFalse(new File(Api.getPagesDir() + path).exists());
		assertFalse(ownIcon.exists(), "an icon only the deleted page used is removed");
		assertTrue(sharedIcon.exists(), "an icon another page uses stays");
		String link = linkTargetOnDisk(linker.getPath());
		assertNotEquals(path, link, "links to the deleted page are cleared");
		assertNull(PageManager.get().getPage(link));
	}

	@Test
	void backgroundImageIsCopiedIntoTheIconsAndReplacesTheOldOne() throws Exception {
		TemplatePage page = Flows.page("", "Wall" + TAG);
		FxTestSupport.onFx(() -> view.loadNewPageByPath(page.getPath()));
		File picture = File.createTempFile("wall", ".png");
		picture.deleteOnExit();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", picture);

		FxTestSupport.onFx(() -> view.setBackgroundImage(picture.getAbsolutePath()));
		String first = page.getBackgroundName();
		assertTrue(first.matches("BG_\\d+\\.png"), first);
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(Api.getIconsDir(), first).toPath()));
		TemplatePage fromDisk = new TemplatePage();
		fromDisk.loadFromFile(Api.getPagesDir() + page.getPath());
		assertEquals(first, fromDisk.getBackgroundName());

		Thread.sleep(2); // the copy is named by the millisecond
		FxTestSupport.onFx(() -> view.setBackgroundImage(picture.getAbsolutePath()));
		assertNotEquals(first, page.getBackgroundName());
		assertFalse(new File(Api.getIconsDir(), first).exists(), "the replaced background is removed");
	}
}
