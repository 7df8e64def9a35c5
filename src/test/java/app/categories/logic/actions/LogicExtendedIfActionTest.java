/*
 * The conditions of the If Statement action after a save and load of its page: comparisons of a
 * Value with a text that may hold placeholders, and lines joined left to right by their connectors.
 */
package app.categories.logic.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.FxTestSupport;
import app.categories.logic.actions.models.IfActionLineModel;
import app.core.api.Flows;
import app.core.dynamicvar.DynamicVarManager;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LogicExtendedIfActionTest {

	static {
		FxTestSupport.startFx();
	}

	private static final int IS = 0, IS_NOT = 1, GREATER = 2, LESS = 3, CONTAINS = 4, BEGINS = 6, LENGTH_IS = 8;
	private static final int END = 0, AND = 1, OR = 2, XOR = 3;

	@BeforeAll
	static void values() {
		Flows.value("if_num", "10");
		Flows.value("if_text", "Hello World");
	}

	@Test
	void comparisonsOfAValue() {
		LocalStates ls = new LocalStates();
		ls.add("$local{nine}", "9");

		assertEquals(true, eval(ls, line("if_num", GREATER, "$local{nine}", END)));
		assertEquals(false, eval(ls, line("if_num", LESS, "9", END)));
		assertEquals(true, eval(ls, line("if_text", IS, "hello world", END)));
		assertEquals(false, eval(ls, line("if_text", IS_NOT, "HELLO WORLD", END)));
		assertEquals(true, eval(ls, line("if_text", CONTAINS, "World", END)));
		assertEquals(false, eval(ls, line("if_text", BEGINS, "hello", END)));
		assertEquals(true, eval(ls, line("if_text", LENGTH_IS, "11", END)));
		assertEquals(false, eval(ls, line("if_unknown_value", IS, "x", END)));
	}

	@Test
	void aNumberVariableHeldAsALongIsCompared() {
		LocalStates ls = new LocalStates();
		String millis = "Time.current_ms_since_unix_epoch";

		assertEquals(true, eval(ls, line(millis, LENGTH_IS, "13", END)));
		assertEquals(false, eval(ls, line(millis, IS, "soon", END)));
		assertEquals(false, eval(ls, line(millis, IS_NOT, "soon", END)));
		assertEquals(false, eval(ls, line(millis, GREATER, "soon", END)));
	}

	@Test
	void linesAreJoinedLeftToRightByTheirConnectors() {
		LocalStates ls = new LocalStates();
		IfActionLineModel isTrue = line("if_num", IS, "10", END);

		assertEquals(false, eval(ls, line("if_num", IS, "10", AND), line("if_text", IS, "x", END)));
		assertEquals(true, eval(ls, line("if_num", IS, "10", OR), line("if_text", IS, "x", END)));
		assertEquals(false, eval(ls, line("if_num", IS, "10", XOR), line("if_text", CONTAINS, "o", END)));
		// (true OR false) AND false: no precedence of AND over OR
		assertEquals(false, eval(ls, line("if_num", IS, "10", OR), line("if_text", IS, "x", AND), line("if_text", IS, "y", END)));
		// a line without a connector ends the statement
		assertEquals(true, eval(ls, isTrue, line("if_text", IS, "x", END)));
	}

	private static IfActionLineModel line(String valueId, int compare, String text, int connector) {
		IfActionLineModel line = new IfActionLineModel();
		line.setDynamicVar(DynamicVarManager.get().getDynamicVarById(valueId));
		line.setCompareId(compare);
		line.setValue(text);
		line.setLineConnectorId(connector);
		return line;
	}

	private static boolean eval(LocalStates ls, IfActionLineModel... lines) {
		LogicExtendedIfAction action = new LogicExtendedIfAction();
		for (IfActionLineModel l : lines) {
			action.getLineModels().add(l);
		}
		LogicExtendedIfAction loaded = (LogicExtendedIfAction) Flows.saveAndLoad(action).get(0);
		return loaded.evaluate(new GridLocation(0, 0), "", false, ls);
	}
}
