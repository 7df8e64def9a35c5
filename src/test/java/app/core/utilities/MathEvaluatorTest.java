/*
 * The formula engine of the Advanced Calculations action: class access, object creation and
 * scripts that reach outside the tp functions are refused with an exception. (The arithmetic and a
 * bad formula are run through the action in ValueActionsTest.)
 */
package app.core.utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MathEvaluatorTest {

	@TempDir
	File dir;

	@Test
	void accessOutsideTheFunctionsIsRefused() {
		File victim = new File(dir, "victim");
		String[] refused = {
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
