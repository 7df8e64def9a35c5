/*
 * The yes/no popup: the flow waits while the question, with placeholders filled, is shown on the
 * desktop, and goes on with 1 for Yes and 0 for No (or a closed popup) in the linked Value.
 */
package app.categories.utility.actions;

import static app.section.MainWindowFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.core.alert.TpPopupUserMessageYesNo;
import app.core.api.ExecuteFlowThread;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.Optional;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

public class PopupYesNoActionTest {

	static {
		FxTestSupport.startFx();
	}

	@Test
	void theFlowWaitsForTheAnswerAndStoresIt() throws Exception {
		ArrayList<BaseAction> flow = Flows.saveAndLoad(Flows.data(PopupYesNoAction.TYPE,
				"kT", "Delete $local{what}?", "kVL", Flows.value("popup_answer", "").getJson().toString()));
		LocalStates ls = new LocalStates();
		ls.add("$local{what}", "the file");

		assertEquals("1", answer(flow, ls, Messages.getString("Global.yes"), "Delete the file?"));
		assertEquals("0", answer(flow, ls, Messages.getString("Global.no"), "Delete the file?"));
		assertEquals("0", answer(flow, ls, null, "Delete the file?"));
	}

	/** Runs the flow, waits for the popup, presses the button with that text (or closes the popup) and returns the Value. */
	private static String answer(ArrayList<BaseAction> flow, LocalStates ls, String button, String question) throws Exception {
		ExecuteFlowThread thread = new ExecuteFlowThread(flow, null, ls);
		thread.start();
		FxTestSupport.waitFor("the popup", 10000, () -> FxTestSupport.onFx(PopupYesNoActionTest::showingPopup).isPresent());
		FxTestSupport.onFx(() -> {
			Window popup = showingPopup().get();
			assertEquals(true, find(popup.getScene().getRoot(), Label.class, n -> question.equals(((Label) n).getText())) != null);
			if (button == null) {
				popup.hide();
			} else {
				find(popup.getScene().getRoot(), Button.class, n -> button.equals(((Button) n).getText())).fire();
			}
		});
		thread.join(10000);
		assertEquals(false, thread.isAlive(), "the flow goes on after the answer");
		return Flows.valueOf("popup_answer");
	}

	/** On the FX thread: the yes/no popup that is showing, if any. */
	private static Optional<Window> showingPopup() {
		return Window.getWindows().stream().filter(w -> w instanceof TpPopupUserMessageYesNo && w.isShowing()).findFirst();
	}
}
