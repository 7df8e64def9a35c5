/*
 * Holds one boxed Boolean, isProActive, set at construction. It can therefore be null if null is
 * passed in, and unboxing it would then throw.
 */
package app.core.connection.localevents;

public class UpdateVersionMessageEvent {

	public UpdateVersionMessageEvent(Boolean isProActive)
	{
		this.isProActive = isProActive;
	}

	public Boolean getIsProActive() {
		return isProActive;
	}
	public void setIsProActive(Boolean isProActive) {
		this.isProActive = isProActive;
	}

	private Boolean isProActive = null;
}
