/*
 * Binds an integer key to a string value and a display translation, and toString returns the
 * translation. The static helpers scan a list in order for the first item with a given key.
 */
package app.core.objects;

import java.util.ArrayList;

public class TranslatableIntStringPair {

	private int intValue = -1;
	private String stringValue = "";
	private String translation = "";
	
	public TranslatableIntStringPair(Integer key, String value, String translation) {
		// Unboxes key, so a null key throws NullPointerException.
		this.intValue = key;
		this.stringValue = value;
		this.translation = translation;
	}
	
	@Override
	public String toString() {
		return this.translation;
	}
	
	
	public void setStringValue(String val) {
		this.stringValue = val;
	}
	public String getStringValue() {
		return this.stringValue;
	}
	
	public int getIntValue() {
		return intValue;
	}
	public void setIntValue(int key) {
		this.intValue = key;
	}
	public String getTranslation() {
		return translation;
	}
	public void setTranslation(String translation) {
		this.translation = translation;
	}
	
	
	// Return the specific pair from a list by given the id
	public static TranslatableIntStringPair getFromIntValue(int intValue, ArrayList<TranslatableIntStringPair> modules) {
		// The first match wins when keys repeat. Returns null when no item has the key.
		for (TranslatableIntStringPair item : modules) {
			if (item.getIntValue() == intValue) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Returns "" when the key is absent, so callers cannot tell a missing key from an empty stored
	 * value.
	 */
	public static String getStringValueFromIntValue(int intValue, ArrayList<TranslatableIntStringPair> modules) {
		for (TranslatableIntStringPair item : modules) {
			if (item.getIntValue() == intValue) {
				return item.getStringValue();
			}
		}
		return "";
	}
}
