/*
 * Carries one usage-context value that DynamicVar.meetsCriteria switches on. Any value other than
 * the three constants, including 0, matches no var.
 */
package app.core.dynamicvar;

public class DynamicVarCriteria {
	
	public static final int USABLE_FOR_TEXT_REPLACEMENT = 1;
	public static final int USABLE_FOR_IF_STATEMENTS = 2;
	public static final int USABLE_FOR_EVENTS_TRIGGERING = 3;
	
	private int usableForType = 0;
	
	public DynamicVarCriteria(int usableForType) {
		this.usableForType = usableForType;
	}

	public int getUsableForType() {
		return usableForType;
	}

	public void setUsableForType(int usableForType) {
		this.usableForType = usableForType;
	}
	
	
	
}
