/*
 * Holds an id, a string value and a grid button position; the string counterpart of
 * StateBoolValue, used by StateStore for named string states.
 */
package app.core.objects;

public class StateStringValue {

	private String id;
	private GridLocation buttonIndex = GridLocation.EMPTY.copy();
	private String value;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public GridLocation getButtonIndex() { return buttonIndex; }
	/**
	 * Updates the owned instance through copyFrom instead of replacing the field, so the field
	 * never becomes the caller's object.
	 */
	public void setButtonIndex(GridLocation val) { this.buttonIndex.copyFrom(val); }
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	
}
