/*
 * Posted when an action is switched on or off in an action list: the action and its new state.
 */
package app.core.api.actions.msg;

import app.core.api.actions.BaseAction;

public class ActionEnabledChanged {

	private BaseAction action;
	private boolean enabled;

	public ActionEnabledChanged(BaseAction action, boolean enabled) {
		this.action = action;
		this.enabled = enabled;
	}

	public BaseAction getAction() {
		return action;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
