/*
 * The Event On/Off action switches a global event: a global "When a Value changes" event runs its
 * flow, a button turns it off so the next change runs nothing, and a toggle turns it on again.
 * Global events run only in a session with Pro, which a test phone reports here.
 */
package app.categories.utility.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.states.StateAwarenessManager;
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventModel;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SwitchEventOnOffActionTest {

	@TempDir
	File dir;

	@Test
	void aButtonSwitchesAGlobalEventOffAndToggledOnAgain() throws Exception {
		File trace = new File(dir, "trace.txt");
		Files.writeString(trace.toPath(), "");
		Flows.value("switch_value", "");
		OnStateAwarenessChangedEvent when = new OnStateAwarenessChangedEvent();
		when.setIsCustomStateMode();
		when.setStateId("switch_value");
		when.setCompareType(OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_NOT_EQUALS);
		when.setStateValue("");
		GlobalEventModel model = Flows.globalEvent(when, trace, "${value:switch_value};");
		try {
			StateAwarenessManager.getInstance().updateState("switch_value", "a");
			FxTestSupport.waitFor("the event to run", 10000, () -> Flows.read(trace).equals("a;"));

			Flows.saveLoadAndRun(null, switchEvent(model.getId(), 1));
			StateAwarenessManager.getInstance().updateState("switch_value", "b");

			Flows.saveLoadAndRun(null, switchEvent(model.getId(), 3));
			StateAwarenessManager.getInstance().updateState("switch_value", "c");
			FxTestSupport.waitFor("the event to run again", 10000, () -> Flows.read(trace).endsWith("c;"));
			assertEquals("a;c;", Flows.read(trace));
		} finally {
			GlobalEventManager.get().deleteEvent(model);
		}
	}

	/** As the editor stores it: 1 off, 2 on, 3 toggle, and the event's id. */
	private static BaseAction switchEvent(int eventId, int mode) {
		return Flows.data(SwitchEventOnOffAction.TYPE, "kS", mode, "kE", eventId);
	}
}
