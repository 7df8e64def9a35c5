/*
 * A press on the phone runs the button's actions: the button toggles its on/off state, and the
 * visuals change sends the new title, with its placeholders filled, to the phone that shows the
 * page. The button's own state events then run the block that matches the new state. The page is
 * saved and loaded as the program does, the phone is a test phone on this machine, and the events
 * reach the page through the state-change service the program starts.
 */
package app.categories.visuals;

import static app.core.api.Flows.append;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.TestPhone;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.states.actions.LogicToggleStateButtonAction;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.states.HandleStateChangesService;
import app.utils.StateStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ChangeButtonVisualsActionTest {

	static {
		FxTestSupport.startFx();
	}

	@TempDir
	File dir;

	@Test
	void aPhonePressTogglesTheStateSendsTheTitleAndRunsTheStateEvent() throws Exception {
		File trace = new File(dir, "trace.txt");
		Files.writeString(trace.toPath(), "");
		Flows.value("visuals_name", "Ada");
		TemplatePage page = Flows.savePage("VisualsPress", new LogicToggleStateButtonAction(), Flows.title("row $local{buttonRow} ${value:visuals_name}"));
		TouchObject button = page.getTouchObject(0, 0);
		for (BaseAction event : List.of(stateEvent(true), append(trace, "on;"), stateEvent(false), append(trace, "off;"))) {
			button.addEvent(event);
		}
		page = Flows.put(page, 0, 0, button);
		GridLocation at = new GridLocation(0, 0);
		StateStore.getInstance().setBoolState(page.getPath(), at, false);

		HandleStateChangesService service = new HandleStateChangesService();
		service.start();
		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			phone.press(0, 0);
			FxTestSupport.waitFor("the new title on the phone", 10000, () -> titles(phone).size() == 1);
			JSONObject change = titles(phone).get(0);
			assertEquals("row 0 Ada", change.getString("btnTitle"));
			assertEquals(0, change.getInt("btnX"));
			assertEquals("VisualsPress", change.getString("pageTitle"));
			assertEquals(true, StateStore.getInstance().checkBoolState(page.getPath(), at, false));
			FxTestSupport.waitFor("the On event block", 10000, () -> Flows.read(trace).equals("on;"));

			phone.press(0, 0);
			FxTestSupport.waitFor("the Off event block", 10000, () -> Flows.read(trace).equals("on;off;"));
			assertEquals(false, StateStore.getInstance().checkBoolState(page.getPath(), at, true));
		} finally {
			service.kill();
		}
	}

	private static List<JSONObject> titles(TestPhone phone) {
		return phone.changes().stream().filter(c -> "updateButtonTitle".equals(c.optString("type"))).toList();
	}

	/** A button state event as the editor sets it up: on (true) or off (false). */
	private static BaseAction stateEvent(boolean on) {
		OnButtonChangeEvent event = new OnButtonChangeEvent();
		event.setValueIsSet(on);
		return event;
	}
}
