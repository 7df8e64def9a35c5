/*
 * Event evaluation of StateUtils: when a page is shown on a phone, each button's state events are
 * evaluated and only the visual changes of the matching blocks are replayed (other actions in the
 * block do not run); and the legacy If decides on the button's on/off state or on a text state.
 */
package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.categories.fileio.actions.AppendToFileAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.Flows;
import app.core.api.TestPhone;
import app.core.api.actions.BaseAction;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StateUtilsTest {

	static {
		FxTestSupport.startFx();
	}

	@TempDir
	File dir;

	@Test
	void showingAPageReplaysOnlyTheVisualChangesOfMatchingStateEvents() throws Exception {
		File trace = new File(dir, "trace.txt");
		Files.writeString(trace.toPath(), "");
		TemplatePage page = Flows.savePage("ReplayVisuals");
		TouchObject on = new TouchObject();
		on.addEvent(stateEvent(true));
		on.addEvent(append(trace, "ran"));
		on.addEvent(title("A-ON"));
		on.addEvent(stateEvent(false));
		on.addEvent(title("A-OFF"));
		TouchObject off = new TouchObject();
		off.addEvent(stateEvent(true));
		off.addEvent(title("B-ON"));
		off.addEvent(stateEvent(false));
		off.addEvent(title("B-OFF"));
		page.updateTouchObject(0, 0, on);
		page.updateTouchObject(1, 0, off);
		page.save();
		PageManager.get().reloadPage(page.getPath());
		StateStore.getInstance().setBoolState(page.getPath(), new GridLocation(0, 0), true);
		StateStore.getInstance().setBoolState(page.getPath(), new GridLocation(1, 0), false);

		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			Flows.waitFor("both replays", 10000, () -> titles(phone).size() >= 2);
			Thread.sleep(200);
			List<String> titles = titles(phone).stream().distinct().sorted().toList();
			assertEquals(List.of("A-ON", "B-OFF"), titles);
		}
		assertEquals("", Files.readString(trace.toPath()));
	}

	@Test
	void legacyIfDecidesOnTheButtonStateOrATextState() throws Exception {
		File trace = new File(dir, "trace.txt");
		Files.writeString(trace.toPath(), "");
		TemplatePage page = Flows.savePage("LegacyIf",
				legacyIf("", false, "", 0), append(trace, "off;"), new LogicElseAction(), append(trace, "on;"), new LogicEndIfAction(),
				legacyIf("$local{mode}", false, "FAST", 1), append(trace, "fast;"), new LogicEndIfAction(),
				legacyIf("legacy_if_state", false, "ready", 1), append(trace, "ready;"), new LogicEndIfAction());
		GridLocation at = new GridLocation(0, 0);
		LocalStates ls = new LocalStates();
		ls.add("$local{mode}", "fast");
		StateStore.getInstance().setStringState("legacy_if_state", "READY");

		StateStore.getInstance().setBoolState(page.getPath(), at, false);
		Flows.press(page, ls);
		StateStore.getInstance().setBoolState(page.getPath(), at, true);
		ls.add("$local{mode}", "slow");
		StateStore.getInstance().setStringState("legacy_if_state", "busy");
		Flows.press(page, ls);

		assertEquals("off;fast;ready;on;", Files.readString(trace.toPath()));
	}

	private static List<String> titles(TestPhone phone) {
		return phone.changes().stream().filter(c -> "updateButtonTitle".equals(c.optString("type")))
				.map(c -> c.getString("btnTitle")).toList();
	}

	private static BaseAction legacyIf(String stateId, boolean on, String text, int valueType) {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", "LOGIC_IF_ACTION");
		json.put("KEY_STATE_NAME", stateId);
		json.put("KEY_STATE_TRUEFALSE", on);
		json.put("KEY_STATE_STRING_VALUE", text);
		json.put("KEY_STATE_VALUE_TYPE", valueType);
		return Flows.fromJson(json);
	}

	private static BaseAction stateEvent(boolean on) {
		OnButtonChangeEvent event = new OnButtonChangeEvent();
		event.setValueIsSet(on);
		return event;
	}

	private static BaseAction title(String text) {
		ChangeButtonVisualsAction action = new ChangeButtonVisualsAction();
		action.setNewTitle(text);
		return action;
	}

	private static AppendToFileAction append(File file, String text) {
		AppendToFileAction a = new AppendToFileAction();
		a.setFilePath(file.getAbsolutePath());
		a.setTextValue(text);
		return a;
	}
}
