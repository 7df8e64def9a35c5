/*
 * Duplicating a page from the Pages tab's Manage menu under the name of a page that exists: the
 * program refuses with an error and takes its busy overlay off the main window again.
 */
package app.section.pages;

import static app.FxTestSupport.onFx;
import static app.FxTestSupport.startOnFx;
import static app.FxTestSupport.waitFor;
import static app.section.MainWindowFixture.find;
import static app.section.MainWindowFixture.press;
import static app.section.MainWindowFixture.type;

import app.core.alert.TpPopup;
import app.core.api.Flows;
import app.core.objects.TemplatePage;
import app.mainscreen.MainStage;
import app.section.MainWindowFixture;

import java.lang.reflect.Method;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(MainWindowFixture.class)
class PageDuplicateTest {

	@Test
	void duplicatingUnderATakenNameShowsTheErrorAndHidesTheBusyOverlay() throws Exception {
		String tag = Long.toString(System.currentTimeMillis(), 36);
		Flows.page("", "Alpha" + tag);
		TemplatePage beta = Flows.page("", "Beta" + tag);
		PageManageView view = onFx(() -> find(MainStage.ref.getScene().getRoot(), PageManageView.class, n -> true));
		onFx(() -> view.loadNewPageByPath(beta.getPath()));

		// the Manage menu as the manage button builds it, then its "Duplicate page" item
		Method manageMenu = PageManageView.class.getDeclaredMethod("createManageMenu");
		manageMenu.setAccessible(true);
		startOnFx(() -> {
			for (MenuItem item : ((ContextMenu) manageMenu.invoke(view)).getItems()) {
				if ("Duplicate page".equals(item.getText())) {
					item.fire();
				}
			}
			return null;
		});
		type("Alpha" + tag);
		press("OK");

		waitFor("the error popup", 20000, () -> onFx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof TpPopup && w.isShowing()
				&& find(w.getScene().getRoot(), Label.class, n -> ((Label) n).getText().contains("a page with the new name exists")) != null)));
		waitFor("the busy overlay to go", 20000, () -> onFx(() -> find(MainStage.ref.getScene().getRoot(), Label.class,
				n -> "Duplicating Page...".equals(((Label) n).getText())) == null));
	}
}
