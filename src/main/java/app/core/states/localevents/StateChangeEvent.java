/*
 * Posted by StateStore when a stored state changes. It comes in two forms: a named string state
 * (its id and new value), or a button's on/off state (the page id, the button's grid location and
 * the new value). Its event type is ON_STATE_CHANGE, the type global events of that kind are
 * filtered by; page events test it as well.
 */
package app.core.states.localevents;

import app.core.api.events.BaseEventMsg;
import app.core.objects.GridLocation;

public class StateChangeEvent extends BaseEventMsg {

	public static final String EVENT_TYPE = "ON_STATE_CHANGE";

	private String id;
	private String stringValue;
	private GridLocation buttonIndex = null;
	private boolean boolValue = false;

	/**
	 * A string state changed: id is the state id.
	 */
	public StateChangeEvent(String id, String stringValue) {
		this.id = id;
		this.stringValue = stringValue;
		setEventType(EVENT_TYPE);
	}

	/**
	 * A button state changed: id is the page id, the location a copy of the button's location, and
	 * the string value the boolean as text ("true" or "false").
	 */
	public StateChangeEvent(String pageId, GridLocation buttonIndex, boolean value) {
		this.id = pageId;
		this.buttonIndex = buttonIndex != null ? buttonIndex.copy() : null;
		this.boolValue = value;
		this.stringValue = String.valueOf(value);
		setEventType(EVENT_TYPE);
	}

	public String getId() {
		return id;
	}

	public String getStringValue() {
		return stringValue;
	}

	/**
	 * The button's grid location for a button state change, or null for a string state change.
	 */
	public GridLocation getButtonIndex() {
		return buttonIndex;
	}

	public boolean getBoolValue() {
		return boolValue;
	}

	public boolean isButtonState() {
		return buttonIndex != null;
	}
}
