/*
 * Provides one shared JEXL engine, created lazily, and evaluates expression strings against a
 * fresh MathEvaluatorContext on each call, where only the name tp is defined.
 */
package app.core.utilities;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public class MathEvaluator {

	private static volatile MathEvaluator instance;
	private JexlEngine jexl = null;
	
	private MathEvaluator() {
		
	    JexlPermissions permissions = new JexlPermissions.ClassPermissions(MathEvaluatorArithmetics.class);
	    JexlBuilder builder = new JexlBuilder();
	    // Strict mode with safe navigation off makes undefined names and null dereferences throw
	    // rather than evaluate to null.
	    builder.safe(false);
	    builder.strict(true);
	    builder.permissions(permissions);
		jexl = builder.create();
		
	}
	
	public static MathEvaluator get() {
		
		if(instance==null) {
			synchronized (MathEvaluator.class) {
				if (instance==null) {
					instance = new MathEvaluator();
				}
			}
		}
		return instance;		
	}
	
	public Object evaluate(String val) {
		
	    JexlContext context = new MathEvaluatorContext();
		// The expression is parsed again on every call; syntax errors surface here as JEXL
		// exceptions.
		JexlExpression jexlExpression = jexl.createExpression(val);
		
		return jexlExpression.evaluate(context);
	}
	
}
