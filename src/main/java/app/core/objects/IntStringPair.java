/*
 * Pairs an int key with a display string, plus lookups over a list of pairs by either side.
 */
package app.core.objects;

import java.util.ArrayList;

public class IntStringPair {
    private int key = -1;
    private String value = "";

    /**
     * Unboxes id, so passing null throws NullPointerException.
     */
    public IntStringPair(Integer id, String value) {
        this.key = id;
        this.value = value;
    }

    @Override
    public String toString() {
        // Returns only the value, so controls that list these pairs show the text.
        return value;
    }

    public void setValue(String val) {
        this.value = val;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public static IntStringPair getPairFromValue(ArrayList<IntStringPair> collection, String value) {
        for (IntStringPair p : collection) {
            // Case-insensitive match; returns the first hit, or null when nothing matches.
            if (p.getValue().equalsIgnoreCase(value)) {
                return p;
            }
        }
        return null;
    }

    public static IntStringPair getFromIntValue(int value, ArrayList<IntStringPair> collection) {
        for (IntStringPair p : collection) {
            if (p.getKey() == value) {
                return p;
            }
        }
        // With no matching key, the first element is returned instead of null; an empty list makes
        // get(0) throw IndexOutOfBoundsException.
        return collection.get(0);
    }
}
