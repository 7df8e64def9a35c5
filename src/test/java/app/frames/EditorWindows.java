/*
 * Shared by the tests of the editor windows: opens an editor the way the main window opens it (a
 * deep link to a button, a flow or a global event), finds windows and the nodes in them, presses a
 * button of one window, sends a key to a window as it reaches the scene when no field takes it,
 * picks the top result of an action search as Enter does, reads a button back from its page
 * file, and selects a tab of the main window as a click on its header does.
 */
package app.frames;

import static app.FxTestSupport.onFx;
import static app.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.core.api.Api;
import app.core.api.actions.ActionCategoryControl;
import app.core.objects.DeepLink;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.mainscreen.MainStage;
import app.section.MainWindowFixture;
import app.utils.PubSub;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

public final class EditorWindows {

	private EditorWindows() {
	}

	/** Opens the button editor on cell (x,y) of the page as a button deep link opens it. */
	public static TouchButtonStage openButton(TemplatePage page, int x, int y) throws Exception {
		PubSub.get().post(new DeepLink(DeepLink.TYPE_BUTTON, page.getPath(), new GridLocation(x, y)));
		return awaitShowing(TouchButtonStage.class);
	}

	/** Opens the flow editor on a flow (DeepLink.TYPE_FLOW) or a global event (DeepLink.TYPE_EVENT) by its id. */
	public static FlowEditorStage openFlowEditor(int linkType, int id) throws Exception {
		onFx(() -> watchTabsAsTheirHeadersDo());
		PubSub.get().post(new DeepLink(linkType, Integer.toString(id)));
		return awaitShowing(FlowEditorStage.class);
	}

	/** Selects a tab of the main window as a click on its header does. */
	public static void selectMainTab(int index) throws Exception {
		onFx(() -> watchTabsAsTheirHeadersDo().getSelectionModel().select(index));
	}

	/**
	 * The tests never show the main window, so no tab header reads its tab's selected state. A
	 * JavaFX property that nobody reads after a change stays invalid, and its next change then
	 * fires no selection event: a tab left once would not load when it is selected again. The
	 * shown window's headers read the state, and so does this. Call on the FX thread.
	 */
	private static TabPane watchTabsAsTheirHeadersDo() {
		TabPane tabs = MainWindowFixture.find(MainStage.ref.getScene().getRoot(), TabPane.class,
				n -> n.getStyleClass().contains("MainMenuTabPane"));
		tabs.getTabs().forEach(Tab::isSelected);
		return tabs;
	}

	/** The window of this type that shows now, or null. */
	public static <T extends Window> T showing(Class<T> type) throws Exception {
		return onFx(() -> {
			for (Window w : new ArrayList<>(Window.getWindows())) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			return null;
		});
	}

	public static <T extends Window> T awaitShowing(Class<T> type) throws Exception {
		try {
			waitFor("a " + type.getSimpleName() + " to show", 20000, () -> showing(type) != null);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; showing: " + onFx(() -> Window.getWindows().stream()
					.filter(Window::isShowing).map(w -> w.getClass().getSimpleName()).toList()));
		}
		return showing(type);
	}

	/** Every node of the type in the window, in scene order (tab contents included). */
	public static <T> List<T> all(Window w, Class<T> type) {
		List<T> nodes = new ArrayList<>();
		MainWindowFixture.find(w.getScene().getRoot(), type, n -> {
			nodes.add(type.cast(n));
			return false;
		});
		return nodes;
	}

	/** The button labelled text in that window. Call on the FX thread. */
	public static Button button(Window w, String text) {
		Button b = MainWindowFixture.find(w.getScene().getRoot(), Button.class, n -> text.equals(((Button) n).getText()));
		assertNotNull(b, "a button '" + text + "'");
		return b;
	}

	/** Fires the button labelled text in that window and waits for what it does. */
	public static void press(Window w, String text) throws Exception {
		onFx(() -> button(w, text).fire());
	}

	/** Fires the button with this style class (the icon buttons have no text). */
	public static void pressStyled(Window w, String styleClass) throws Exception {
		onFx(() -> MainWindowFixture.find(w.getScene().getRoot(), Button.class, n -> n.getStyleClass().contains(styleClass)).fire());
	}

	/** A key press as it reaches the window's scene when no field takes it. Call on the FX thread. */
	public static void key(Window w, KeyCode code) {
		Event.fireEvent(w.getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
	}

	/** Types a search into the window's action list and takes the top result with Enter, as a user does. */
	public static void pick(Window editor, String search) throws Exception {
		onFx(() -> {
			MainWindowFixture.find(editor.getScene().getRoot(), ActionCategoryControl.class, n -> true).getSearchField().setText(search);
			key(editor, KeyCode.ENTER);
		});
	}

	/** Button (x,y) of the page as its file on disk holds it. */
	public static TouchObject onDisk(TemplatePage page, int x, int y) {
		TemplatePage fromDisk = new TemplatePage();
		assertEquals(TemplatePage.SUCCESS, fromDisk.loadFromFile(Api.getPagesDir() + page.getPath()));
		return fromDisk.getTouchObject(x, y);
	}
}
