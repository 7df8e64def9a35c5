/*
 * Jobs of the page selector stages, opened from the page toolbar of the Pages tab as a click on
 * its buttons opens them, and driven by clicks on their tree rows and menus: the page picker
 * shows a picked page, renames, moves and removes a page and removes a folder only while it is
 * empty; the add stage creates a page or a folder in the chosen folder, cleans the name and
 * refuses an empty one; the Manage menu moves the shown page into the folder picked in its move
 * stage, and its remove-folder stage removes the folder picked in it. A rename or move relinks the
 * pages that go to the page.
 */
package app.core.pages.stages;

import static app.FxTestSupport.onFx;
import static app.FxTestSupport.startOnFx;
import static app.FxTestSupport.waitFor;
import static app.frames.EditorWindows.all;
import static app.frames.EditorWindows.press;
import static app.frames.EditorWindows.showing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport.Check;
import app.categories.navigation.GoToPageAction;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.api.Flows;
import app.core.objects.TemplatePage;
import app.core.pages.PageListItem;
import app.core.pages.PageManager;
import app.core.pages.PageManagerSelectorView;
import app.frames.EditorWindows;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.MainWindowFixture;
import app.section.pages.PageManageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class PageSelectorStageTest {

	private static final String SEP = File.separator;
	private static final String TAG = Long.toString(System.currentTimeMillis(), 36);

	/**
	 * These stages open over the main window and close when they lose the focus; without a shown
	 * owner the window system takes the focus from them at once. So the main window shows here, as
	 * in the program, with its Pages tab, and is hidden again afterwards for the other tests.
	 */
	@BeforeAll
	static void showThePagesTab() throws Exception {
		EditorWindows.selectMainTab(0);
		onFx(() -> MainStage.ref.show());
	}

	@AfterAll
	static void hideTheMainWindow() throws Exception {
		onFx(() -> MainStage.ref.hide());
	}

	/** Shows the page in the Pages tab as the program's current page. */
	private static void show(TemplatePage page) throws Exception {
		onFx(() -> MainWindowFixture.find(MainStage.ref.getScene().getRoot(), PageManageView.class, n -> true).loadNewPageByPath(page.getPath()));
	}

	/** Fires a button of the page toolbar, found by the image or the tooltip it shows. */
	private static void toolbar(String styleOrTooltip) throws Exception {
		onFx(() -> MainWindowFixture.find(MainWindowFixture.find(MainStage.ref.getScene().getRoot(), PageManagerSelectorView.class, n -> true),
				Button.class, n -> n.getStyle().contains(styleOrTooltip)
						|| (((Button) n).getTooltip() != null && styleOrTooltip.equals(((Button) n).getTooltip().getText())))
				.fire());
	}

	/**
	 * Runs the action and returns the stage of the type it opens. Without a window manager the
	 * focus can go back to the main window when another stage closes, and these stages close when
	 * they lose the focus; the stage is kept as opened, so the test can go on as a user would.
	 */
	private static <T extends Window> T opened(Class<T> type, Check action) throws Exception {
		List<T> found = new ArrayList<>();
		ListChangeListener<Window> watch = c -> {
			while (c.next()) {
				c.getAddedSubList().stream().filter(type::isInstance).map(type::cast).forEach(found::add);
			}
		};
		onFx(() -> Window.getWindows().addListener(watch));
		try {
			action.holds();
			waitFor("a " + type.getSimpleName() + " to open", 20000, () -> onFx(() -> !found.isEmpty()));
		} finally {
			onFx(() -> Window.getWindows().removeListener(watch));
		}
		return onFx(() -> found.get(0));
	}

	/** Opens the page picker as the toolbar's drop-down arrow does. */
	private static PageSelectorStage openPicker() throws Exception {
		return opened(PageSelectorStage.class, () -> {
			toolbar("dropdownarrow.png");
			return true;
		});
	}

	private static PageSelectorAddStage openAddStage() throws Exception {
		return opened(PageSelectorAddStage.class, () -> {
			toolbar(Messages.getString("PageSelectorControl.tooltip.new_page_folder"));
			return true;
		});
	}

	private static TreeItem<PageListItem> item(TreeItem<PageListItem> root, String path) {
		if (root.getValue() != null && root.getValue().getPath().equals(path)) {
			return root;
		}
		for (TreeItem<PageListItem> child : root.getChildren()) {
			TreeItem<PageListItem> found = item(child, path);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the row of the tree that shows path (the root row for null) with the mouse button, as a user does. */
	private static void click(TreeView<PageListItem> tree, String path, MouseButton button) throws Exception {
		onFx(() -> {
			TreeItem<PageListItem> target = path == null ? tree.getRoot() : item(tree.getRoot(), path);
			assertNotNull(target, "a row for " + path);
			for (TreeItem<PageListItem> p = target.getParent(); p != null; p = p.getParent()) {
				p.setExpanded(true);
			}
			tree.applyCss();
			tree.layout();
			tree.scrollTo(tree.getRow(target));
			tree.layout();
			TreeCell<?> cell = (TreeCell<?>) tree.lookupAll(".tree-cell").stream()
					.filter(n -> ((TreeCell<?>) n).getTreeItem() == target).findFirst().orElseThrow();
			Point2D inScene = cell.localToScene(cell.getWidth() / 2, cell.getHeight() / 2);
			Point2D onScreen = cell.localToScreen(cell.getWidth() / 2, cell.getHeight() / 2);
			for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
				boolean down = type == MouseEvent.MOUSE_PRESSED;
				Event.fireEvent(cell, new MouseEvent(type, inScene.getX(), inScene.getY(), onScreen.getX(), onScreen.getY(), button, 1,
						false, false, false, false, down && button == MouseButton.PRIMARY, false, down && button == MouseButton.SECONDARY,
						false, button == MouseButton.SECONDARY, true, new PickResult(cell, inScene.getX(), inScene.getY())));
			}
		});
	}

	/** Chooses the item of the showing context menu, without waiting for the questions it may ask. */
	private static void choose(String text) throws Exception {
		MenuItem[] found = new MenuItem[1];
		waitFor("a menu with '" + text + "'", 10000, () -> onFx(() -> {
			for (Window w : new ArrayList<>(Window.getWindows())) {
				if (w instanceof ContextMenu && w.isShowing()) {
					for (MenuItem item : ((ContextMenu) w).getItems()) {
						if (text.equals(item.getText())) {
							((ContextMenu) w).hide();
							found[0] = item;
							return true;
						}
					}
				}
			}
			return false;
		}));
		startOnFx(() -> {
			found[0].fire();
			return null;
		});
	}

	private static String shownPage() {
		return MainStage.ref.currentSelectedPageToEdit;
	}

	private static boolean onDisk(String path) {
		return new File(Api.getPagesDir() + path).exists();
	}

	/** A page whose button goes to the page at target, as the editor saves it. */
	private static TemplatePage linking(String name, String target) {
		GoToPageAction go = new GoToPageAction();
		go.setPage(target);
		return Flows.savePage(name, go);
	}

	/** Where the saved button of the linking page goes now. */
	private static String linkOnDisk(TemplatePage linker) {
		TemplatePage fromDisk = new TemplatePage();
		assertEquals(TemplatePage.SUCCESS, fromDisk.loadFromFile(Api.getPagesDir() + linker.getPath()));
		return ((GoToPageAction) fromDisk.getTouchObject(0, 0).getActions().get(0)).getPage();
	}

	@Test
	void aPickedPageIsShown() throws Exception {
		TemplatePage from = Flows.page("", "PickFrom" + TAG);
		TemplatePage to = Flows.page(SEP + "PickIn" + TAG, "PickTo" + TAG);
		show(from);
		PageSelectorStage picker = openPicker();

		click(picker.treeView, to.getPath(), MouseButton.PRIMARY);

		waitFor("the picked page to show", 10000, () -> to.getPath().equals(shownPage()));
	}

	@Test
	void renamingTheShownPageRenamesItsFileInItsFolderShowsItAndRelinksOtherPages() throws Exception {
		String folder = SEP + "Shelf" + TAG;
		TemplatePage page = Flows.page(folder, "Old" + TAG);
		String oldPath = page.getPath();
		TemplatePage linker = linking("RenLink" + TAG, oldPath);
		show(page);
		PageSelectorStage picker = openPicker();

		click(picker.treeView, oldPath, MouseButton.SECONDARY);
		choose(Messages.getString("MainFrame.MenuItem_rename_page"));
		MainWindowFixture.press(Messages.getString("Global.yes"));
		waitFor("the name question", 10000, () -> onFx(() -> Window.getWindows().stream()
				.anyMatch(w -> w.isShowing() && !(w instanceof PageSelectorStage) && w != MainStage.ref && !all(w, TextField.class).isEmpty())));
		onFx(() -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && !(w instanceof PageSelectorStage) && w != MainStage.ref && !all(w, TextField.class).isEmpty())
				.findFirst().map(w -> all(w, TextField.class).get(0)).orElseThrow().setText("New" + TAG));
		MainWindowFixture.press(Messages.getString("General_OK"));

		String newPath = folder + SEP + "New" + TAG + PageManager.EXTENSION_PAGES;
		waitFor("the renamed page to show", 20000, () -> newPath.equals(shownPage()));
		assertFalse(onDisk(oldPath));
		assertTrue(onDisk(newPath));
		assertNull(PageManager.get().getPage(oldPath));
		assertEquals("New" + TAG, PageManager.get().getPage(newPath).getTitle());
		assertEquals(newPath, linkOnDisk(linker));
	}

	@Test
	void movingTheShownPageIntoAFolderMovesItsFileAndShowsItThere() throws Exception {
		TemplatePage page = Flows.page("", "Mover" + TAG);
		String oldPath = page.getPath();
		String folder = SEP + "Box" + TAG;
		Flows.page(folder, "Inside" + TAG);
		show(page);
		PageSelectorStage picker = openPicker();

		click(picker.treeView, oldPath, MouseButton.SECONDARY);
		PageSelectorMovePageStage move = opened(PageSelectorMovePageStage.class, () -> {
			choose(Messages.getString("MainFrame.MenuItem_move_page"));
			return true;
		});
		click(move.treeView, folder, MouseButton.PRIMARY);
		press(move, Messages.getString("General_move"));

		String newPath = folder + SEP + "Mover" + TAG + PageManager.EXTENSION_PAGES;
		waitFor("the moved page to show", 20000, () -> newPath.equals(shownPage()));
		assertFalse(onDisk(oldPath));
		assertTrue(onDisk(newPath));
		assertNotNull(PageManager.get().getPage(newPath));
	}

	@Test
	void removingTheShownPageDeletesItsFileAndShowsAnotherPage() throws Exception {
		TemplatePage page = Flows.page("", "Gone" + TAG);
		String path = page.getPath();
		show(page);
		PageSelectorStage picker = openPicker();

		click(picker.treeView, path, MouseButton.SECONDARY);
		choose(Messages.getString("General.remove"));
		MainWindowFixture.press(Messages.getString("Global.yes"));

		waitFor("the page to go", 20000, () -> !onDisk(path) && !path.equals(shownPage()));
		assertNull(PageManager.get().getPage(path));
	}

	@Test
	void aFolderIsRemovedOnlyWhileItIsEmpty() throws Exception {
		String full = SEP + "Full" + TAG;
		String empty = SEP + "Empty" + TAG;
		Flows.page(full, "Content" + TAG);
		new File(Api.getPagesDir() + empty).mkdirs();
		PageManager.get().load();

		for (String folder : new String[] { full, empty }) {
			PageSelectorStage picker = openPicker();
			click(picker.treeView, folder, MouseButton.SECONDARY);
			choose(Messages.getString("General.remove"));
			MainWindowFixture.press(Messages.getString("Global.yes"));
			waitFor("the answer", 10000, () -> showing(TpPopup.class) != null);
			MainWindowFixture.closePopups();
		}

		assertTrue(new File(Api.getPagesDir() + full).isDirectory(), "a folder with a page stays");
		assertTrue(onDisk(full + SEP + "Content" + TAG + PageManager.EXTENSION_PAGES));
		assertFalse(new File(Api.getPagesDir() + empty).exists(), "an empty folder goes");
	}

	@Test
	void theManageMenuMovesTheShownPageIntoThePickedFolderAndRelinksOtherPages() throws Exception {
		TemplatePage page = Flows.page("", "Carried" + TAG);
		String oldPath = page.getPath();
		TemplatePage linker = linking("MoveLink" + TAG, oldPath);
		String folder = SEP + "Crate" + TAG;
		Flows.page(folder, "Held" + TAG);
		show(page);

		toolbar(Messages.getString("PageSelectorControl.tooltip.manage_pages_folder"));
		PageSelectorMovePageStage move = opened(PageSelectorMovePageStage.class, () -> {
			choose(Messages.getString("MainFrame.MenuItem_move_page"));
			return true;
		});
		click(move.treeView, folder, MouseButton.PRIMARY);
		press(move, Messages.getString("General_move"));

		String newPath = folder + SEP + "Carried" + TAG + PageManager.EXTENSION_PAGES;
		waitFor("the moved page to show", 20000, () -> newPath.equals(shownPage()));
		assertFalse(onDisk(oldPath));
		assertNull(PageManager.get().getPage(oldPath));
		assertEquals(newPath, linkOnDisk(linker));
	}

	@Test
	void theRemoveFolderStageOfTheManageMenuRemovesThePickedFolder() throws Exception {
		String folder = SEP + "Bare" + TAG;
		new File(Api.getPagesDir() + folder).mkdirs();
		PageManager.get().load();
		show(Flows.page("", "Manage" + TAG));

		toolbar(Messages.getString("PageSelectorControl.tooltip.manage_pages_folder"));
		PageSelectorRemoveFolderStage remove = opened(PageSelectorRemoveFolderStage.class, () -> {
			choose(Messages.getString("MainFrame.MenuItem_delete_folder"));
			return true;
		});
		click(remove.treeView, folder, MouseButton.PRIMARY);
		press(remove, Messages.getString("ActionsMenu_delete_action"));

		assertFalse(new File(Api.getPagesDir() + folder).exists());
	}

	@Test
	void theAddStageRefusesAnEmptyName() throws Exception {
		int pages = PageManager.get().getPageCount();
		PageSelectorAddStage add = openAddStage();

		CompletableFuture<Void> refused = startOnFx(() -> {
			EditorWindows.button(add, Messages.getString("General_add")).fire();
			return null;
		});
		MainWindowFixture.press(Messages.getString("General_OK"));
		refused.get(20, TimeUnit.SECONDS);

		assertEquals(pages, PageManager.get().getPageCount());
		assertTrue(onFx(add::isShowing), "the stage stays open for another name");
	}

	@Test
	void theAddStageCreatesAPageAndAFolderInTheChosenFolderWithACleanName() throws Exception {
		String folder = SEP + "Shelf" + TAG;
		Flows.page(folder, "Book" + TAG);

		PageSelectorAddStage add = openAddStage();
		click(add.treeView, folder, MouseButton.PRIMARY);
		onFx(() -> all(add, TextField.class).get(0).setText("a/b.c" + TAG));
		CompletableFuture<Void> added = startOnFx(() -> {
			EditorWindows.button(add, Messages.getString("General_add")).fire();
			return null;
		});
		// a page beyond the second shows the Pro notice once a session, unless a Pro phone was seen
		waitFor("the page to be added", 20000, () -> added.isDone() || onFx(() -> Window.getWindows().stream()
				.anyMatch(w -> w.isShowing() && MainWindowFixture.find(w.getScene().getRoot(), Button.class, n -> "More Info".equals(((Button) n).getText())) != null)));
		if (!added.isDone()) {
			MainWindowFixture.press(Messages.getString("General_OK"));
		}
		added.get(20, TimeUnit.SECONDS);

		String page = folder + SEP + "a_b_c" + TAG + PageManager.EXTENSION_PAGES;
		waitFor("the new page to show", 10000, () -> page.equals(shownPage()));
		assertTrue(onDisk(page));

		PageSelectorAddStage addFolder = openAddStage();
		press(addFolder, Messages.getString("General.folder"));
		click(addFolder.treeView, folder, MouseButton.PRIMARY);
		onFx(() -> all(addFolder, TextField.class).get(0).setText("Inner" + TAG));
		press(addFolder, Messages.getString("General_add"));

		assertTrue(new File(Api.getPagesDir() + folder + SEP + "Inner" + TAG).isDirectory());
	}
}
