/*
 * Value actions: set, increase and calculate Values and local values, text manipulation of Values,
 * and the placeholders of Values and local states in action settings. Values need Pro: a slider
 * writes a Value only while a phone that reports Pro is connected, and the other tests run after a
 * test phone reported Pro through the handshake.
 */
package app.categories.states.actions;

import static app.core.api.Flows.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.TestPhone;
import app.core.api.Flows;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.section.values.model.Value;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class ValueActionsTest {

	static {
		FxTestSupport.startFx();
	}

	@Test
	void aSliderSetsAValueOnlyWhileAProPhoneIsConnected() throws Exception {
		Flows.value("values_slider", "start");
		TouchObject slider = new TouchObject();
		slider.setControlType(2);
		slider.addConnector(setValue("values_slider", ""));
		TemplatePage page = Flows.put(Flows.savePage("SliderValue"), 0, 0, slider);
		JSONObject move = new JSONObject().put("x", 0).put("y", 0).put("value", 42.7);
		// a last connector on the loaded slider tells when the slider's connectors have run
		AtomicInteger moves = new AtomicInteger();
		page.getTouchObject(0, 0).addConnector(new BaseAction() {
			@Override
			public void doAction(LocalStates localStates) {
			}

			@Override
			public void processConnectorValue(double value) {
				moves.incrementAndGet();
			}
		});

		try (TestPhone free = TestPhone.connect(false, page.getPath())) {
			free.sendMessage("SLI", move);
			FxTestSupport.waitFor("the slider's connectors", 10000, () -> moves.get() == 1);
			assertEquals("start", Flows.valueOf("values_slider"));
		}
		try (TestPhone pro = TestPhone.connect(true, page.getPath())) {
			pro.sendMessage("SLI", move);
			FxTestSupport.waitFor("the slider value", 10000, () -> "42".equals(Flows.valueOf("values_slider")));
		}
	}

	@Test
	void setAndIncreaseValuesAndLocalValues() throws Exception {
		TestPhone.ensureProThisSession();
		Flows.value("values_counter", "not a number");
		Flows.value("values_text", "");
		LocalStates ls = new LocalStates();
		ls.add("$local{step}", "3");

		Flows.saveLoadAndRun(ls,
				increment("values_counter", "$local{step}"),
				increment("values_counter", "$local{step}"),
				setValue("$local{copy}", "count=${value:values_counter}"),
				setValue("values_text", "$local{copy}!"),
				increment("$local{n}", "5"),
				increment("values_counter", "x"));

		assertEquals("6", Flows.valueOf("values_counter"));
		assertEquals("count=6!", Flows.valueOf("values_text"));
		assertEquals("count=6", ls.get("$local{copy}"));
		assertEquals("5", ls.get("$local{n}"));
	}

	@Test
	void anIncreaseByAPlaceholderIsValid() throws Exception {
		TestPhone.ensureProThisSession();
		assertTrue(increment("values_counter", "$local{step}").isValid());
	}

	@Test
	void calculationsStoreTheirResult() throws Exception {
		TestPhone.ensureProThisSession();
		Flows.value("values_sum", "");
		Flows.value("values_div", "");
		Flows.value("values_text", "");
		Flows.value("values_zero", "kept");
		Flows.value("values_adv", "");
		Flows.value("values_badformula", "kept");
		Flows.value("values_big", "");
		Flows.value("values_mod", "kept");
		Flows.value("values_after", "");
		LocalStates ls = new LocalStates();
		ls.add("$local{a}", "7");

		Flows.saveLoadAndRun(ls,
				data(LogicCalculateStatesAction.TYPE, "kS1", ref("values_sum"), "kS2", "$local{a}", "kC", 3, "kV", "6"),
				data(LogicCalculateStatesAction.TYPE, "kS1", ref("values_div"), "kS2", "1", "kC", 4, "kV", "3.0"),
				data(LogicCalculateStatesAction.TYPE, "kS1", ref("values_text"), "kS2", "abc", "kC", 1, "kV", "def"),
				data(LogicCalculateStatesAction.TYPE, "kS1", ref("values_zero"), "kS2", "4", "kC", 4, "kV", "0"),
				data(LogicCalculateStatesAction.TYPE, "kS1", ref("values_big"), "kS2", "2000000000", "kC", 1, "kV", "2000000000"),
				data(LogicCalculateStatesAction.TYPE, "kS1", ref("values_mod"), "kS2", "7", "kC", 5, "kV", "0"),
				data(LogicCalculateStatesAction.TYPE, "kS1", ref("values_mod"), "kS2", "7.5", "kC", 5, "kV", "0.0"),
				data(LogicAdvancedCalculationAction.TYPE, "kS1", ref("values_adv"), "kV", "tp.round(${value:values_sum} / 4.0, 1) + tp.max(1, 2)"),
				data(LogicAdvancedCalculationAction.TYPE, "kS1", ref("values_badformula"), "kV", "3 +* 4"),
				data(LogicAdvancedCalculationAction.TYPE, "kS1", ref("$local{b}"), "kV", "$local{a} % 4"),
				setValue("values_after", "ran"));

		assertEquals("42", Flows.valueOf("values_sum"));
		assertEquals("0.33333", Flows.valueOf("values_div"));
		assertEquals("abcdef", Flows.valueOf("values_text"));
		assertEquals("kept", Flows.valueOf("values_zero"));
		assertEquals("4000000000", Flows.valueOf("values_big"));
		assertEquals("kept", Flows.valueOf("values_mod"));
		assertEquals("ran", Flows.valueOf("values_after"));
		assertEquals("12.5", Flows.valueOf("values_adv"));
		assertEquals("kept", Flows.valueOf("values_badformula"));
		assertEquals("3", ls.get("$local{b}"));
	}

	@Test
	void textManipulationOfValues() throws Exception {
		TestPhone.ensureProThisSession();
		Flows.value("values_case", "hello big world");
		Flows.value("values_round", "2,345");
		Flows.value("values_trim", "  padded  ");
		Flows.value("values_replace", "a1b22c333");
		for (String id : new String[] { "values_sub", "values_len", "values_idx", "values_last", "values_occ", "values_split", "values_rnd" }) {
			Flows.value(id, "");
		}
		LocalStates ls = new LocalStates();
		ls.add("$local{text}", "one,two,three,two");
		ls.add("$local{lo}", "10");

		Flows.saveLoadAndRun(ls,
				data(SetCaseOfValueAction.TYPE, "kS", ref("values_case"), "kCT", 3),
				data(NumberManipulationRoundAction.TYPE, "kSd", ref("values_round"), "kT", "2"),
				data(StringManipulationTrimAction.TYPE, "kSd", ref("values_trim")),
				data(LogicStateReplaceTextAction.TYPE, "kS", ref("values_replace"), "kR", "[0-9]+", "kV", "-"),
				data(StringManipulationSubstringAction.TYPE, "kSd", ref("values_sub"), "kT", "$local{text}", "kSt", "4", "kE", "7"),
				data(StringManipulationGetLengthAction.TYPE, "kSd", ref("values_len"), "kT", "$local{text}"),
				data(StringManipulationGetIndexOfAction.TYPE, "kSd", ref("values_idx"), "kIO", "two", "kT", "$local{text}"),
				data(StringManipulationGetLastIndexOfAction.TYPE, "kSd", ref("values_last"), "kIO", "two", "kT", "$local{text}"),
				data(StringManipulationGetOccurencesAction.TYPE, "kSd", ref("values_occ"), "kIO", "two", "kT", "$local{text}"),
				data(StringManipulationSplitAndGetAction.TYPE, "kSd", ref("values_split"), "kT", "$local{text}", "kD", ",", "kI", "2"),
				data(LogicRandomizeCustomState.TYPE, "kSI", "values_rnd", "kSS", "$local{lo}", "kES", "12"));

		assertEquals("Hello Big World", Flows.valueOf("values_case"));
		assertEquals("2.35", Flows.valueOf("values_round"));
		assertEquals("padded", Flows.valueOf("values_trim"));
		assertEquals("a-b-c-", Flows.valueOf("values_replace"));
		assertEquals("two", Flows.valueOf("values_sub"));
		assertEquals("17", Flows.valueOf("values_len"));
		assertEquals("4", Flows.valueOf("values_idx"));
		assertEquals("14", Flows.valueOf("values_last"));
		assertEquals("2", Flows.valueOf("values_occ"));
		assertEquals("three", Flows.valueOf("values_split"));
		int rnd = Integer.parseInt(Flows.valueOf("values_rnd"));
		assertTrue(rnd >= 10 && rnd <= 12, "random " + rnd);
	}

	@Test
	void placeholdersOfValuesAndLocalStates() throws Exception {
		TestPhone.ensureProThisSession();
		Flows.value("values_name", "Ada");
		Flows.value("values_out", "");
		LocalStates ls = new LocalStates();
		ls.add("$local{greet}", "Hi");
		ls.add("bare", "B");
		ls.add("$local{self}", "$local{self}");
		ls.add("$local2{obj{}}", "{\"data\":{\"user\":{\"name\":\"Grace\"}},\"structure\":{}}");

		Flows.saveLoadAndRun(ls, setValue("values_out",
				"$local{greet} ${value:values_name}, $local{bare} $local{unknown}[$local{self}] ${value:values_missing}. $local2{obj{user.name}}"));

		assertEquals("Hi Ada, B [-] . Grace", Flows.valueOf("values_out"));
	}

	// ---- building blocks, as the editors make them

	private static LogicSetValueAction setValue(String id, String value) {
		LogicSetValueAction a = new LogicSetValueAction();
		a.setId(id);
		a.setPrettyName(id);
		a.setValue(value);
		return a;
	}

	private static LogicIncrementCustomState increment(String id, String by) {
		LogicIncrementCustomState a = new LogicIncrementCustomState();
		a.setId(id);
		a.setPrettyName(id);
		a.setValue(by);
		return a;
	}


	/** The saved reference to a Value, as the Value picker stores it. */
	private static String ref(String id) {
		if (id.startsWith("$local{")) {
			return new Value(id, id, "").getJson().toString();
		}
		return Flows.value(id, Flows.valueOf(id) == null ? "" : Flows.valueOf(id)).getJson().toString();
	}
}
