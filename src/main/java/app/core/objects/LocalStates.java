/*
 * Small string-to-string map of named values. add and set both overwrite any existing entry, get
 * returns null for unknown keys, and print writes every entry to standard output.
 */
package app.core.objects;

import java.util.HashMap;

public class LocalStates {
	private HashMap<String, String> states = new HashMap<String, String>();

	public LocalStates() {

	}

	public void add(String key, String value) {
		states.put(key, value);
	}

	public String get(String key) {
		return states.get(key);
	}

	public void set(String key, String value) {
		states.put(key, value);
	}

	public void print() {
		// Entries print in HashMap iteration order, which is not insertion order.
		states.forEach((key, value) -> {
			System.out.println("LOCALSTATES -> " + key + " = " + value);
		});
	}
}
