/*
 * Posted by StateAwarenessManager whenever a state's value changes (or a state is registered with
 * a forced update): the state id and its new value. Its event type is ON_STATE_AWARENESS_CHANGE,
 * the type global events of that kind are filtered by; page events test it as well.
 */
package app.core.states;

import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.events.BaseEventMsg;

public class StateAwareChangeEvent extends BaseEventMsg {

	private String id;
	private String stringValue;

	public StateAwareChangeEvent(String id, String stringValue) {
		this.id = id;
		this.stringValue = stringValue;
		setEventType(OnStateAwarenessChangedEvent.TYPE);
	}

	public String getId() {
		return id;
	}

	/**
	 * The new value of the state; may be null when a state was registered without a value.
	 */
	public String getStringValue() {
		return stringValue;
	}
}
