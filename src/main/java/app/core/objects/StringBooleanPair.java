/*
 * Pairs a string key with a boolean value, such as an upgrade id and whether a device reports it
 * as purchased.
 */
package app.core.objects;

public class StringBooleanPair {

	private String key;
	private boolean value;

	public StringBooleanPair(String key, boolean value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public boolean isValue() {
		return value;
	}
}
