/*
 * Named timers: a button starts a timer, and the interval and stopped events of a button on the page
 * the phone shows run their actions with the counter and name; a stop action ends a running timer
 * early, and a timer with a bad interval does not start.
 */
package app.categories.timers;

import static app.core.api.Flows.append;
import static app.core.api.Flows.data;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.TestPhone;
import app.categories.timers.events.OnNamedTimerIntervalEvent;
import app.categories.timers.events.OnNamedTimerStoppedEvent;
import app.core.api.Flows;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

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
		page = Flows.put(page, 1, 0, Flows.events(
				data(OnNamedTimerIntervalEvent.TYPE, "kID", "TICK"), append(trace, "$local{TimerIntervalID}$local{TimerIntervalCounter};"),
				data(OnNamedTimerStoppedEvent.TYPE, "kID", "*"), append(trace, "stop;")));

		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			LocalStates ls = new LocalStates();
			ls.add("$local{name}", "tick");
			Flows.press(page, ls);
			FxTestSupport.waitFor("three ticks and the stop", 10000, () -> Flows.tokens(trace).size() == 4);
			assertEquals(List.of("stop", "tick1", "tick2", "tick3"), Flows.tokens(trace));

			// a long timer stopped by name reports its stop once and ticks no more while a timer of
			// the same interval, started after the stop, runs three cycles to its own stop
			Files.writeString(trace.toPath(), "");
			Flows.saveLoadAndRun(ls,
					data("NAMED_TIMER_WITH_INTERVAL_ACTION", "kNTI", "tick", "kNTInt", "500", "TT", 0, "kNTC", "100", "kNTD", "0", "TDT", 0),
					data("NAMED_TIMER_WITH_INTERVAL_ACTION", "kNTI", "bad", "kNTInt", "x", "TT", 0, "kNTC", "1", "kNTD", "0", "TDT", 0));
			FxTestSupport.waitFor("the first tick", 10000, () -> Flows.tokens(trace).contains("tick1"));
			Flows.saveLoadAndRun(null, data("NAMED_TIMER_STOP_BY_ID_ACTION", "kNTI", "tick"));
			FxTestSupport.waitFor("the stop", 10000, () -> Flows.tokens(trace).contains("stop"));
			Flows.saveLoadAndRun(null,
					data("NAMED_TIMER_WITH_INTERVAL_ACTION", "kNTI", "tock", "kNTInt", "500", "TT", 0, "kNTC", "3", "kNTD", "0", "TDT", 0));
			FxTestSupport.waitFor("the second timer's stop", 10000, () -> Flows.tokens(trace).indexOf("stop") != Flows.tokens(trace).lastIndexOf("stop"));
			assertEquals(List.of("stop", "stop", "tick1"), Flows.tokens(trace));
		}
	}
}
