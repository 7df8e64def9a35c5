/*
 * Reads typed values out of nested org.json objects without throwing. The four deprecated
 * getTraverseObject methods walk through nested objects by string keys and return a fixed sentinel
 * when anything is missing or of the wrong type. Node wraps any JSON value and steps through
 * objects by String key or arrays by Integer index, collapsing any mismatch to an absent value
 * that the as... methods turn into a fallback. find is the entry point that wraps a root object
 * and hands it to a caller's mapping.
 */
package app.utils;

import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONTools {

	/**
	 * This method will parse obj by the keys specified. It traverses the object, the method traverses the object through keys and this function will return the int value of the last key, 
	 * 
	 * @param keys do not specify the last key in a JSON Object, otherwise the method will return -1
	 */
	@Deprecated
	public static int getTraverseObjectInt(JSONObject obj, String... keys) {
		// Every failure gives -1, so a stored value of -1 cannot be told apart from a missing key.
		// Every key but the last must name a nested object.
		if (obj == null || keys == null || keys.length == 0) return -1;

		JSONObject cur = obj;
		// traverse all but last key
		for (int i = 0; i < keys.length - 1; i++) {
			String key = keys[i];
			if (key == null || key.isEmpty()) return -1;

			if (!cur.has(key)) return -1;

			Object v = cur.opt(key);
			// A JSONArray or scalar in the middle of the path stops the walk, so arrays cannot be
			// traversed here.
			if (!(v instanceof JSONObject)) return -1;
			cur = (JSONObject) v;
		}

		// last key must be non-object (int)
		String lastKey = keys[keys.length - 1];
		if (lastKey == null || lastKey.isEmpty()) return -1;

		if (!cur.has(lastKey)) return -1;
		Object v = cur.opt(lastKey);
		if (v == null || v == JSONObject.NULL) return -1;

		// Numbers are truncated by intValue, so 2.9 gives 2. The string " 42 " is trimmed and
		// parsed to 42, while "4.5" fails parsing and gives -1.
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof String) {
			try {
				return Integer.parseInt(((String) v).trim());
			} catch (NumberFormatException ignore) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * This method will parse obj by the keys specified. It traverses the object, the method traverses the object through keys and this function will return the string value of the last key,
	 * 
	 * @param keys do not specify the last key in a JSON Object
	 */
	@Deprecated
	public static String getTraverseObjectString(JSONObject obj, String... keys) {
		// Same walk as getTraverseObjectInt, but every failure gives the empty string.
		if (obj == null || keys == null || keys.length == 0) return "";

		JSONObject cur = obj;
		// traverse all but last key
		for (int i = 0; i < keys.length - 1; i++) {
			String key = keys[i];
			if (key == null || key.isEmpty()) return "";

			if (!cur.has(key)) return "";
			Object v = cur.opt(key);
			if (!(v instanceof JSONObject)) return "";
			cur = (JSONObject) v;
		}

		// last key must be scalar (string/number/boolean/null → return "")
		String lastKey = keys[keys.length - 1];
		if (lastKey == null || lastKey.isEmpty()) return "";

		if (!cur.has(lastKey)) return "";
		Object v = cur.opt(lastKey);
		if (v == null || v == JSONObject.NULL) return "";

		// If it's a string → return it. Otherwise (number/boolean) → return ""
		if (v instanceof String) return (String) v;
		// Only genuine strings are returned; a number such as 5 or a boolean gives the empty
		// string, not its text.
		return "";
	}

	/**
	 * This method will parse obj by the keys specified. It traverses the object, the method traverses the object through keys and this function will return the double value of the last key,
	 * 
	 * @param keys do not specify the last key in a JSON Object
	 */
	@Deprecated
	public static double getTraverseObjectDouble(JSONObject obj, String... keys) {
        // Same walk and -1 sentinel as getTraverseObjectInt, returned as a double.
        if (obj == null || keys == null || keys.length == 0) return -1;

        JSONObject cur = obj;
        // traverse all but last key
        for (int i = 0; i < keys.length - 1; i++) {
            String key = keys[i];
            if (key == null || key.isEmpty()) return -1;

            if (!cur.has(key)) return -1;
            Object v = cur.opt(key);
            if (!(v instanceof JSONObject)) return -1;
            cur = (JSONObject) v;
        }

        // last key must be non-object (double/number/string-number)
        String lastKey = keys[keys.length - 1];
        if (lastKey == null || lastKey.isEmpty()) return -1;

        if (!cur.has(lastKey)) return -1;
        Object v = cur.opt(lastKey);
        if (v == null || v == JSONObject.NULL) return -1;

        // Any Number widens to double, and a string such as " 3.5 " is trimmed and parsed to 3.5.
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String) {
            try {
                return Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException ignore) {
                return -1;
            }
        }
        return -1;
    }

	/**
	 * This method will parse obj by the keys specified. It traverses the object, the method traverses the object through keys and this function will return the boolean value of the last key,
	 * 
	 * @param keys do not specify the last key in a JSON Object
	 */
	@Deprecated
	public static boolean getTraverseObjectBoolean(JSONObject obj, String... keys) {
        // Same walk, with false as the sentinel, so a missing key and an explicit false look the
        // same.
        if (obj == null || keys == null || keys.length == 0) return false;

        JSONObject cur = obj;
        // traverse all but last key
        for (int i = 0; i < keys.length - 1; i++) {
            String key = keys[i];
            if (key == null || key.isEmpty()) return false;

            if (!cur.has(key)) return false;
            Object v = cur.opt(key);
            if (!(v instanceof JSONObject)) return false;
            cur = (JSONObject) v;
        }

        // last key must be non-object (boolean/string/number)
        String lastKey = keys[keys.length - 1];
        if (lastKey == null || lastKey.isEmpty()) return false;

        if (!cur.has(lastKey)) return false;
        Object v = cur.opt(lastKey);
        if (v == null || v == JSONObject.NULL) return false;

        // A string counts as true only when it equals "true" ignoring case; numbers such as 1 give
        // false.
        if (v instanceof Boolean) return ((Boolean) v).booleanValue();
        if (v instanceof String){
            try {
                return Boolean.parseBoolean(((String) v).trim());
            } catch (NumberFormatException ignore) {
                return false;
            }
        }
        return false;
    }


/**
	 * Wrapper around a JSON value that allows null-safe traversal by object key or array index.
	 */
public static class Node {
        /**
         * May hold any org.json value, JSONObject.NULL, or Java null for an absent path.
         */
        private final Object val;
        Node(Object val) { this.val = val; }

        /**
         * Each segment must match the current container type: a String for an object, an Integer
         * for an array. A mismatch or missing entry sets current to null, and every later segment
         * keeps it null. For example, at("a", 0) on {"a":{"0":1}} is absent because 0 is an
         * Integer.
         */
        public Node at(Object... path) {
            Object current = val;
            for (Object segment : path) {
                if (current instanceof JSONObject && segment instanceof String) {
                    current = ((JSONObject) current).opt((String) segment);
                } else if (current instanceof JSONArray && segment instanceof Integer) {
                    current = ((JSONArray) current).opt((Integer) segment);
                } else {
                    current = null;
                }
            }
            return new Node(current);
        }

        public String asString() {
            // Non-string values are rendered with String.valueOf, so 3 becomes "3" and true
            // becomes "true". Absent and JSON null both give Java null.
            return (val == null || val == JSONObject.NULL) ? null : String.valueOf(val);
        }

        /**
         * Unlike asDouble, numeric strings are not parsed: "7" returns the fallback.
         */
        public int asInt(int fallback) {
            if (val instanceof Number) {
                return ((Number) val).intValue();
            }
            return fallback;
        }
        /**
         * String parsing is not trimmed, so " 2" with a space falls back.
         */
        public double asDouble(double fallback) {
            if (val instanceof Number) {
                return ((Number) val).doubleValue();
            }
            if (val instanceof String) {
                try { return Double.parseDouble((String) val); } catch (NumberFormatException e) { return fallback; }
            }
            return fallback;
        }

        public boolean asBoolean(boolean fallback) {
            if (val instanceof Boolean) return (Boolean) val;
            if (val instanceof String) return Boolean.parseBoolean((String) val);
            // Numbers are truncated before the comparison, so 1 and 1.7 give true while 2 and 0
            // give false.
            if (val instanceof Number) return ((Number) val).intValue() == 1;
            return fallback;
        }

        public boolean isPresent() {
            // Absent and explicit JSON null both count as not present.
            return val != null && val != JSONObject.NULL;
        }

        /**
         * An alias for at with a single array index; on a non-array it yields an absent Node.
         */
        public Node each(int index) { return at(index); }
    }
	
	/**
	 * Applies the mapping to the root wrapped in a Node; returns null if root is null.
	 */
    public static <T> T find(JSONObject root, Function<Node, T> mapping) {
        // A null root returns null without calling mapping, so the mapping never sees a Node
        // wrapping null at the top level.
        if (root == null) {
            return null;
        }
        return mapping.apply(new Node(root));
    }

}
