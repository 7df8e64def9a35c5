/*
 * The Event On/Off action switches a global event: a global "When a Value changes" event runs its
 * flow, a button turns it off so the next change runs nothing, and a toggle turns it on again.
 * Global events run only in a session with Pro, which a test phone reports here.
 */
package app.categories.utility.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.categories.fileio.actions.AppendToFileAction;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.Flows;
import app.core.api.TestPhone;
import app.core.api.actions.BaseAction;
import app.core.states.StateAwarenessManager;
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SwitchEventOnOffActionTest {

	static {
		FxTestSupport.startFx();
	}

	@TempDir
	File dir;

	@Test
	void aButtonSwitchesAGlobalEventOffAndToggledOnAgain() throws Exception {
		TestPhone.ensureProThisSession();
		File trace = new File(dir, "trace.txt");
		Files.writeString(trace.toPath(), "");
		Flows.value("switch_value", "");
		OnStateAwarenessChangedEvent when = new OnStateAwarenessChangedEvent();
		when.setIsCustomStateMode();
		when.setStateId("switch_value");
		when.setCompareType(OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_NOT_EQUALS);
		when.setStateValue("");
		AppendToFileAction append = new AppendToFileAction();
		append.setFilePath(trace.getAbsolutePath());
		append.setTextValue("${value:switch_value};");
		ArrayList<BaseAction> flow = new ArrayList<>();
		flow.add(append);
		int id = 700000 + ThreadLocalRandom.current().nextInt(100000);
		GlobalEventModel model = new GlobalEventModel(id, "switch test", when, flow, new ArrayList<>());
		GlobalEventManager.get().addAndSave(model, "");
		try {
			switchAndChange(id, trace);
		} finally {
			GlobalEventManager.get().deleteEvent(model);
		}
	}

	private static void switchAndChange(int id, File trace) throws Exception {
		StateAwarenessManager.getInstance().updateState("switch_value", "a");
		Flows.waitFor("the event to run", 10000, () -> read(trace).equals("a;"));

		Flows.saveLoadAndRun(null, switchEvent(id, 1));
		StateAwarenessManager.getInstance().updateState("switch_value", "b");

		Flows.saveLoadAndRun(null, switchEvent(id, 3));
		StateAwarenessManager.getInstance().updateState("switch_value", "c");
		Flows.waitFor("the event to run again", 10000, () -> read(trace).endsWith("c;"));
		assertEquals("a;c;", read(trace));
	}

	/** As the editor stores it: 1 off, 2 on, 3 toggle, and the event's id. */
	private static BaseAction switchEvent(int eventId, int mode) {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", SwitchEventOnOffAction.TYPE);
		json.put("kS", mode);
		json.put("kE", eventId);
		return Flows.fromJson(json);
	}

	private static String read(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return "";
		}
	}
}
