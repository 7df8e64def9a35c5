/*
 * Read-only JEXL context that resolves only the reserved name tp, bound to the
 * MathEvaluatorArithmetics class; every other name is unknown.
 */
package app.core.utilities;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlContext;

public class MathEvaluatorContext implements JexlContext {

    private static final Map<String, Object> reservedVars = new HashMap<>();

    static {
        reservedVars.put("tp", MathEvaluatorArithmetics.class);
    }

	@Override
	public Object get(String name) {
        Object value = reservedVars.get(name);
        if (value != null) {
            return value;
        }
		return null;
	}

	@Override
	public boolean has(String name) {
        if(reservedVars.get(name) != null) {
        	return true;
        }
        return false;
	}

	@Override
	public void set(String name, Object value) {}

}
