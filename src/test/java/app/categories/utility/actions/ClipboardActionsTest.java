/*
 * Clipboard actions: one button puts text, with placeholders filled, on the system clipboard; the
 * next action reads the clipboard back into a Value and into a local value.
 */
package app.categories.utility.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.section.values.model.Value;

import javafx.scene.input.Clipboard;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class ClipboardActionsTest {

	static {
		FxTestSupport.startFx();
	}

	@Test
	void textGoesToTheClipboardAndBackIntoValues() throws Exception {
		Flows.value("clipboard_value", "");
		LocalStates ls = new LocalStates();
		ls.add("$local{who}", "clipboard");

		Flows.saveLoadAndRun(ls,
				data(SetClipboardContentAction.TYPE, "kT", "hello $local{who}"),
				data(ClipboardToValueAction.TYPE, "kV", Flows.value("clipboard_value", "").getJson().toString()),
				data(ClipboardToValueAction.TYPE, "kV", new Value("$local{pasted}", "pasted", "").getJson().toString()));

		assertEquals("hello clipboard", FxTestSupport.onFx(() -> Clipboard.getSystemClipboard().getString()));
		assertEquals("hello clipboard", Flows.valueOf("clipboard_value"));
		assertEquals("hello clipboard", ls.get("$local{pasted}"));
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
