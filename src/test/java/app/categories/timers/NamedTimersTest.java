/*
 * Named timers: a button starts a timer, and the interval and stopped events of a button on the page
 * the phone shows run their actions with the counter and name; a stop action ends a running timer
 * early, and a timer with a bad interval does not start.
 */
package app.categories.timers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.categories.fileio.actions.AppendToFileAction;
import app.categories.timers.events.OnNamedTimerIntervalEvent;
import app.categories.timers.events.OnNamedTimerStoppedEvent;
import app.core.api.Flows;
import app.core.api.TestPhone;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NamedTimersTest {

	static {
		FxTestSupport.startFx();
	}

	@TempDir
	File dir;

	@Test
	void aTimerTicksItsCyclesAndStopsAndCanBeStoppedEarly() throws Exception {
		File trace = new File(dir, "trace.txt");
		Files.writeString(trace.toPath(), "");
		TemplatePage page = Flows.savePage("NamedTimers",
				data("NAMED_TIMER_WITH_INTERVAL_ACTION", "kNTI", "$local{name}", "kNTInt", "40", "TT", 0, "kNTC", "3", "kNTD", "0", "TDT", 0));
		TouchObject listener = new TouchObject();
		listener.addEvent(data(OnNamedTimerIntervalEvent.TYPE, "kID", "TICK"));
		listener.addEvent(append(trace, "$local{TimerIntervalID}$local{TimerIntervalCounter};"));
		listener.addEvent(data(OnNamedTimerStoppedEvent.TYPE, "kID", "*"));
		listener.addEvent(append(trace, "stop;"));
		page.updateTouchObject(1, 0, listener);
		page.save();
		PageManager.get().reloadPage(page.getPath());
		page = PageManager.get().getPage(page.getPath());

		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			LocalStates ls = new LocalStates();
			ls.add("$local{name}", "tick");
			Flows.press(page, ls);
			Flows.waitFor("three ticks and the stop", 10000, () -> tokens(trace).size() == 4);
			assertEquals(List.of("stop", "tick1", "tick2", "tick3"), tokens(trace));

			// a long timer stopped by name reports its stop once and ticks no more
			Files.writeString(trace.toPath(), "");
			Flows.saveLoadAndRun(ls,
					data("NAMED_TIMER_WITH_INTERVAL_ACTION", "kNTI", "tick", "kNTInt", "1", "TT", 2, "kNTC", "100", "kNTD", "0", "TDT", 0),
					data("NAMED_TIMER_WITH_INTERVAL_ACTION", "kNTI", "bad", "kNTInt", "x", "TT", 0, "kNTC", "1", "kNTD", "0", "TDT", 0));
			Flows.waitFor("the first tick", 10000, () -> tokens(trace).contains("tick1"));
			Flows.saveLoadAndRun(null, data("NAMED_TIMER_STOP_BY_ID_ACTION", "kNTI", "tick"));
			Flows.waitFor("the stop", 10000, () -> tokens(trace).contains("stop"));
			Thread.sleep(100);
			assertEquals(List.of("stop", "tick1"), tokens(trace));
		}
	}

	private static List<String> tokens(File trace) {
		try {
			String text = Files.readString(trace.toPath());
			return text.isEmpty() ? List.of() : Arrays.stream(text.split(";")).sorted().toList();
		} catch (Exception e) {
			return List.of();
		}
	}

	private static AppendToFileAction append(File file, String text) {
		AppendToFileAction a = new AppendToFileAction();
		a.setFilePath(file.getAbsolutePath());
		a.setTextValue(text);
		return a;
	}

	private static BaseAction data(String type, Object... keysAndValues) {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", type);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return Flows.fromJson(json);
	}
}
