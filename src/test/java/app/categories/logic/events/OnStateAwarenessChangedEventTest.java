/*
 * Value events on a button of the page a phone shows: when a Value changes, the events of that
 * button compare the new content (equals, higher than, regular expression) and run the actions
 * that follow the events that match, with the new content available to them. The change reaches
 * the page through the state-change service the program starts.
 */
package app.categories.logic.events;

import static app.core.api.Flows.append;

import app.FxTestSupport;
import app.TestPhone;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.objects.TemplatePage;
import app.core.states.HandleStateChangesService;
import app.core.states.StateAwarenessManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OnStateAwarenessChangedEventTest {

	@TempDir
	File dir;

	@Test
	void aValueChangeRunsTheMatchingEventBlocksOfTheShownPage() throws Exception {
		File trace = new File(dir, "trace.txt");
		Files.writeString(trace.toPath(), "");
		Flows.value("event_level", "0");
		TemplatePage page = Flows.put(Flows.savePage("ValueEvents"), 0, 0, Flows.events(
				onValue("event_level", OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_EQUALS, "full"), append(trace, "equals;"),
				onValue("event_level", OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_HIGHER, "50"), append(trace, "higher ${value:event_level};"),
				onValue("event_level", OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_MATCHES_REGEX, "[0-9]+%"), append(trace, "percent;")));

		HandleStateChangesService service = new HandleStateChangesService();
		service.start();
		try (TestPhone phone = TestPhone.connect(false, page.getPath())) {
			StateAwarenessManager.getInstance().updateState("event_level", "FULL");
			FxTestSupport.waitFor("the equals block", 10000, () -> Flows.tokens(trace).equals(List.of("equals")));

			// "80%" is no number, so only the expression matches
			StateAwarenessManager.getInstance().updateState("event_level", "80%");
			FxTestSupport.waitFor("the regex block", 10000, () -> Flows.tokens(trace).equals(List.of("equals", "percent")));

			// 3 is not higher than 50; 75 is
			StateAwarenessManager.getInstance().updateState("event_level", "3");
			StateAwarenessManager.getInstance().updateState("event_level", "75");
			FxTestSupport.waitFor("the higher block", 10000, () -> Flows.tokens(trace).equals(List.of("equals", "higher 75", "percent")));
		} finally {
			service.kill();
		}
	}

	/** As the editor sets up a "When a Value changes" event. */
	private static BaseAction onValue(String valueId, int compare, String value) {
		OnStateAwarenessChangedEvent event = new OnStateAwarenessChangedEvent();
		event.setIsCustomStateMode();
		event.setStateId(valueId);
		event.setCompareType(compare);
		event.setStateValue(value);
		return event;
	}
}
