/*
 * JSON object that wraps a data payload and a structure under fixed keys and tags itself with a
 * type marker. It can be rebuilt from JSON or JSON text, and getFromPath walks the data by a
 * dotted path to return one value as text.
 */
package app.core.objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonDataStructure extends JSONObject {

	public JsonDataStructure(Object data, Object structure) {
		super();
		// The "type" key is set on every instance, including those rebuilt by fromJson, which only
		// copies data and structure.
		put("data", data);
		put("structure", structure);
		put("type", "jsonDataStructure");
	}

	public Object getStructure() {
		return this.opt("structure");
	}

	public static JsonDataStructure fromJson(JSONObject json) {
		return new JsonDataStructure(json.opt("data"), json.opt("structure"));
	}

	public static JsonDataStructure fromJsonString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		return fromJson(json);
	}

	/**
	 * Segments are split on dots. An array needs a bracketed segment, and on an object a bracketed
	 * segment picks the key at that position in names(), ignoring any text before the bracket.
	 * Example: with data {"items":[{"name":"a"},{"name":"b"}]}, "items.[1].name" returns "b".
	 */
	public String getFromPath(String path) {
		Object root = this.opt("data");
		String[] segments = path.split("\\.");

		for (String segment : segments) {
			if (root instanceof JSONObject jsonObject) {
				if (segment.contains("[")) {
					int index = getIndexFromSegment(segment);
					if (index >= 0 && jsonObject.length() > index) {
						root = jsonObject.get(jsonObject.names().getString(index));
					} else {
						return "<Index Not Available>";
					}
				} else {
					if (jsonObject.has(segment)) {
						root = jsonObject.get(segment);
					} else {
						return "<Path Incorrect>";
					}
				}
			} else if (root instanceof JSONArray jsonArray) {
				int index = getIndexFromSegment(segment);
				if (index >= 0 && jsonArray.length() > index) {
					root = jsonArray.get(index);
				} else {
					return "<Index Not Available>";
				}
			} else {
				// Reached when a path continues past a plain value such as a string or number.
				return "<Incorrect Root>";
			}
		}

		if (root != null) {
			return root + "";
		}

		return "<Path Not Found>";
	}

	private static int getIndexFromSegment(String segment) {
		int startIndexTag = segment.indexOf("[");
		int endIndexTag = segment.indexOf("]");
		// Takes the text between the first "[" and the first "]"; text that is not a number leaves
		// the result at -1.
		String indexRaw = segment.substring(startIndexTag + 1, endIndexTag);
		int index = -1;
		try {
			index = Integer.parseInt(indexRaw.trim());
		} catch (Exception e) {
		}
		return index;
	}

}
