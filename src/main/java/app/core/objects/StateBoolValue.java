/*
 * Holds an id, a boolean value and a grid button position.
 */
package app.core.objects;

public class StateBoolValue {

	private String id;
	private GridLocation buttonIndex = GridLocation.EMPTY.copy();
	private boolean value;
	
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
	public boolean isValue() {
		return value;
	}
	public void setValue(boolean value) {
		this.value = value;
	}
	
}
