/*
 * The formula engine of the Advanced Calculations action: arithmetic and the tp functions are
 * allowed; unknown names, class access, object creation and scripts that reach outside it are
 * refused with an exception.
 */
package app.core.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MathEvaluatorTest {

	@TempDir
	File dir;

	private static double eval(String expression) {
		return ((Number) MathEvaluator.get().evaluate(expression)).doubleValue();
	}

	@Test
	void arithmeticAndTpFunctionsAreAllowed() {
		assertEquals(14.0, eval("2 + 3 * 4"));
		assertEquals(2.5, eval("10 / 4.0"));
		assertEquals(1.0, eval("10 % 3"));
		assertEquals(3.14, eval("tp.round(tp.pi(), 2)"));
		assertEquals(4.0, eval("tp.mod(-1, 5)"));
		assertEquals(5.0, eval("tp.hypot(3, 4)"));
		assertEquals(10.0, eval("tp.clamp(12, 0, 10)"));
		assertEquals(3.0, eval("tp.log(8, 2)"));
		assertEquals(12.5, eval("tp.percent(25, 200)"));
		assertEquals(true, MathEvaluator.get().evaluate("3 > 2 && 1 < 2"));
		double r = eval("tp.randomInt(5, 1)");
		assertEquals(true, r >= 1 && r <= 5);
	}

	@Test
	void namesAndAccessOutsideTheFunctionsAreRefused() {
		File victim = new File(dir, "victim");
		String[] refused = {
				"x + 1",
				"3 +* 4",
				"tp.noSuchFunction(1)",
				"''.getClass().forName('java.lang.Runtime')",
				"new('java.io.File', '" + victim.getAbsolutePath().replace("\\", "/") + "').createNewFile()",
				"new('java.lang.ProcessBuilder', ['touch', '" + victim.getAbsolutePath().replace("\\", "/") + "']).start()",
				"tp.class.forName('java.lang.System')",
				"(1).getClass().getClassLoader()",
		};
		for (String expression : refused) {
			assertThrows(Exception.class, () -> MathEvaluator.get().evaluate(expression), expression);
		}
		assertFalse(victim.exists());
	}
}
