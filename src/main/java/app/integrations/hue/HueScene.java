/*
 * A scene stored on a Hue bridge: its id, name and the room or zone it belongs to. fromJson reads
 * an entry of the v1 scenes list, where the group is the v1 group id; fromJsonV2 reads an entry of
 * the v2 scene resource, where the group is the v2 id of the room or zone. Scenes read through v2
 * also keep their v2 id, which is what recalling them through the v2 API needs.
 */
package app.integrations.hue;

import org.json.JSONObject;

public class HueScene {

	private String id = "";
	private String idv2 = "";
	private String name = "";
	private String groupId = "";

	/**
	 * @param json the scene object of GET /api/<user>/scenes
	 * @param key its key in that reply, the v1 scene id
	 */
	public static HueScene fromJson(JSONObject json, String key) {
		HueScene scene = new HueScene();
		scene.id = key;
		scene.name = json.optString("name", key);
		scene.groupId = json.optString("group", "");
		return scene;
	}

	/**
	 * Returns null for an entry without an id or without the room or zone it belongs to.
	 */
	public static HueScene fromJsonV2(JSONObject json) {
		String idv2 = json.optString("id", "");
		JSONObject group = json.optJSONObject("group");
		if (idv2.isEmpty() || group == null || group.optString("rid", "").isEmpty()) {
			return null;
		}

		HueScene scene = new HueScene();
		scene.idv2 = idv2;
		scene.id = json.optString("id_v1", "").replace("/scenes/", "");
		JSONObject metadata = json.optJSONObject("metadata");
		scene.name = metadata != null ? metadata.optString("name", "Unknown name") : "Unknown name";
		scene.groupId = group.optString("rid", "");
		return scene;
	}

	public String getId() {
		return id;
	}

	public String getIdv2() {
		return idv2;
	}

	public String getName() {
		return name;
	}

	public String getGroupId() {
		return groupId;
	}

	@Override
	public String toString() {
		return name;
	}
}
