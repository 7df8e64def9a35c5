/*
 * Clipboard actions: one button puts text, with placeholders filled, on the system clipboard; the
 * next action reads the clipboard back into a Value and into a local value.
 */
package app.categories.utility.actions;

import static app.core.api.Flows.data;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.core.api.Flows;
import app.core.objects.LocalStates;
import app.section.values.model.Value;

import javafx.scene.input.Clipboard;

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
}
