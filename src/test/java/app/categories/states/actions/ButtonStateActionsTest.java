/*
 * Button state actions: a press sets the on/off state of its own button and of another button of
 * the same page, found by its id; a button with the same id on another page keeps its state. A flow
 * that no button started runs on past its button state actions.
 */
package app.categories.states.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.categories.logic.actions.LogicEndIfAction;
import app.core.api.Flows;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.utils.StateStore;

import java.io.File;

import org.junit.jupiter.api.Test;

public class ButtonStateActionsTest {

	static {
		FxTestSupport.startFx();
	}

	@Test
	void aPressSetsItsOwnStateAndAnotherButtonsStateOnItsPage() throws Exception {
		TemplatePage elsewhere = withOther(Flows.savePage("ButtonStateElsewhere"));
		TemplatePage page = withOther(Flows.savePage("ButtonState", set(true), setOther(true)));
		GridLocation own = new GridLocation(0, 0);
		GridLocation other = new GridLocation(1, 0);
		StateStore store = StateStore.getInstance();
		store.setBoolState(page.getPath(), own, false);
		store.setBoolState(page.getPath(), other, false);
		store.setBoolState(elsewhere.getPath(), other, false);

		Flows.press(page, null);
		assertEquals(true, store.checkBoolState(page.getPath(), own, false));
		assertEquals(true, store.checkBoolState(page.getPath(), other, false));
		assertEquals(false, store.checkBoolState(elsewhere.getPath(), other, true));

		page = Flows.savePage("ButtonState", set(false), setOther(false));
		Flows.press(withOther(page), null);
		assertEquals(false, store.checkBoolState(page.getPath(), own, true));
		assertEquals(false, store.checkBoolState(page.getPath(), other, true));
	}

	@Test
	void aFlowThatNoButtonStartedRunsPastItsButtonStateActions() throws Exception {
		File trace = File.createTempFile("nobutton", ".txt");
		Flows.runUnsaved(set(true), new LogicToggleStateButtonAction(), Flows.data("LOGIC_IF_ACTION", "KEY_STATE_NAME", "",
				"KEY_STATE_TRUEFALSE", false, "KEY_STATE_VALUE_TYPE", 0), Flows.append(trace, "off;"), new LogicEndIfAction());
		assertEquals("off;", Flows.read(trace));
	}

	/** Puts the button with id "other-button" at (1,0), saves and reloads the page. */
	private static TemplatePage withOther(TemplatePage page) {
		TouchObject other = new TouchObject();
		other.setId("other-button");
		other.setTitle("other");
		return Flows.put(page, 1, 0, other);
	}

	private static LogicSetButtonState set(boolean on) {
		LogicSetButtonState action = new LogicSetButtonState();
		action.setValueIsSet(on);
		return action;
	}

	private static LogicSetOtherButtonState setOther(boolean on) {
		LogicSetOtherButtonState action = new LogicSetOtherButtonState();
		action.setButtonId("other-button");
		action.setValueIsSet(on);
		return action;
	}
}
