/*
 * Event evaluation of StateUtils: when a page is shown on a phone, each button's state events are
 * evaluated and only the visual changes of the matching blocks are replayed (other actions in the
 * block do not run); and the legacy If decides on the button's on/off state or on a text state.
 */
package app.utils;

import static app.core.api.Flows.append;
import static app.core.api.Flows.title;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.TestPhone;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.events.OnButtonChangeEvent;
import app.core.api.ExecuteFlowThread;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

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
		TemplatePage page = Flows.put(Flows.savePage("ReplayVisuals"), 0, 0,
				Flows.events(stateEvent(true), append(trace, "ran"), title("A-ON"), stateEvent(false), title("A-OFF")));
		page = Flows.put(page, 1, 0, Flows.events(stateEvent(true), title("B-ON"), stateEvent(false), title("B-OFF")));
		StateStore.getInstance().setBoolState(page.getPath(), new GridLocation(0, 0), true);
		StateStore.getInstance().setBoolState(page.getPath(), new GridLocation(1, 0), false);

		Set<Thread> before = Thread.getAllStackTraces().keySet();
		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			FxTestSupport.waitFor("both replays", 10000, () -> phone.titles().containsAll(List.of("A-ON", "B-OFF")));
			// every replay flow has ended, and what they sent reaches the phone before the page it asks for next
			FxTestSupport.waitFor("the replays to end", 10000, () -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> !before.contains(t) && (t instanceof ExecuteFlowThread || t instanceof DeviceUpdateWithPackageThread)));
			long pages = pagesLoaded(phone);
			phone.sendMessage("PAGE", new JSONObject().put("pageId", "getCurrentPage"));
			FxTestSupport.waitFor("the page again", 10000, () -> pagesLoaded(phone) > pages);
			assertEquals(List.of("A-ON", "B-OFF"), phone.titles().stream().distinct().sorted().toList());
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

	private static long pagesLoaded(TestPhone phone) {
		return phone.received().stream().filter(m -> "loadPage".equals(m.optString("type"))).count();
	}

	private static BaseAction legacyIf(String stateId, boolean on, String text, int valueType) {
		return Flows.data("LOGIC_IF_ACTION", "KEY_STATE_NAME", stateId, "KEY_STATE_TRUEFALSE", on, "KEY_STATE_STRING_VALUE", text,
				"KEY_STATE_VALUE_TYPE", valueType);
	}

	private static BaseAction stateEvent(boolean on) {
		OnButtonChangeEvent event = new OnButtonChangeEvent();
		event.setValueIsSet(on);
		return event;
	}

}
