/*
 * Replaces a var's code in text with a numeric state value rounded to a fixed number of decimals
 * and optionally scaled. The value comes from StateStore as text, or from StateAwarenessManager
 * when the store reports "No state found...". A missing state, an unreadable value or any
 * exception yields the default string instead.
 */
package app.core.dynamicvar;

import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.utils.StateStore;

public class SimpleDynamicVarNumberStateFormatter implements DynamicVar.Formatter {

	private String stateId = "";
	private String defaultString = "-";
	private int decimals = 0;
	/**
	 * Set only by the four-argument constructor; otherwise the multiplier of 1.0 is never applied.
	 */
	private boolean useMultiplyer = false;
	private double multiplyer = 1.0d;
	
	public SimpleDynamicVarNumberStateFormatter(String stateId,int decimals,String valueWhenEmptyState) {
		this.stateId = stateId;
		this.defaultString = valueWhenEmptyState;
		this.decimals = decimals;
	}
	
	public SimpleDynamicVarNumberStateFormatter(String stateId,int decimals,double multiplyer,String valueWhenEmptyState) {
		this.stateId = stateId;
		this.defaultString = valueWhenEmptyState;
		this.decimals = decimals;
		this.multiplyer = multiplyer;
		this.useMultiplyer = true;
	}

	@Override
	public String format(DynamicVar var, String text) {
		try {
			String stateValueString = StateStore.getInstance().getStringState(stateId);
			// A null return from the store throws here and is caught below, which yields the
			// default string.
			if (stateValueString.equalsIgnoreCase("No state found...")) {
				StateAwareness<?> stateObject = StateAwarenessManager.getInstance().getStateById(stateId);
				if (stateObject == null) {
					return text.replace(var.getCode(), defaultString);
				}
				// Cleared so the integer fallback is tried when the value is not a Double
				stateValueString = null;
				try {
					// Casting the Object to double works only for a Double; an Integer throws
					// ClassCastException, leaving null so the int cast is tried next.
					stateValueString = "" + (double)stateObject.get();
				} catch (Exception e) {
					// ignore any exceptions here
				}
				if (stateValueString == null || stateValueString.isBlank()) {
					try {
						stateValueString = "" + (int)stateObject.get();
					} catch (Exception e) {
						// ignore any exceptions here
					}
				}
				if (stateValueString == null || stateValueString.isBlank()) {
					return text.replace(var.getCode(), defaultString);
				}
			}
			if (stateValueString == null || stateValueString.isBlank()) {
				return text.replace(var.getCode(), defaultString);
			}
			double value = Double.parseDouble(stateValueString);
			if (useMultiplyer) {
				value = value * multiplyer;
			}
			// Example: the state "21.456" with 1 decimal and no multiplier becomes "21.5".
			// String.format uses the default locale, so the decimal separator may be a comma.
			return text.replace(var.getCode(),String.format("%."+decimals+"f", value));
		} catch (Exception ignore) {
			// fall back to the default value
		}
		
		// Reached after any exception, such as a non-numeric state string or a null state value.
		return text.replace(var.getCode(),defaultString);
	}

}
