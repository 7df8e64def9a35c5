/*
 * Holder of three public boolean flags, all set together by the constructor.
 */
package app.core.objects;

public class IfStateObject {
	public boolean isTrue = false;
	public boolean isBeforeElse = true;
	public boolean parentState = true;

	public IfStateObject(boolean isTrue, boolean isBeforeElse, boolean parentState) {
		this.isTrue = isTrue;
		this.isBeforeElse = isBeforeElse;
		this.parentState = parentState;
	}
}
