/*
 * A room as the Hue v2 API describes it, kept for the sensor pickers and sensor events: a room
 * whose services include grouped_motion or grouped_light_level reports motion and light level for
 * all its sensors together, with the room id as owner id. from() reads the room entry; the bridge
 * sets the grouped light id after joining it from the room's grouped_light service.
 */
package app.integrations.hue;

import app.frames.Messages;

import org.json.JSONArray;
import org.json.JSONObject;

public class HueRoomV2 extends HueBaseObject {

	private String groupedLightId = "";

	/**
	 * Returns null for an entry without a v2 id.
	 */
	public static HueRoomV2 from(JSONObject room) {
		String id = room.optString("id", "");
		if (id.isEmpty()) {
			return null;
		}

		HueRoomV2 roomV2 = new HueRoomV2();
		roomV2.idv2 = id;
		JSONObject metadata = room.optJSONObject("metadata");
		roomV2.name = metadata != null ? metadata.optString("name", "Unknown name") : "Unknown name";
		roomV2.typeString = Messages.getString("Option.Hue_type_room");

		JSONArray services = room.optJSONArray("services");
		if (services != null) {
			for (int i = 0; i < services.length(); i++) {
				JSONObject service = services.optJSONObject(i);
				if (service == null) {
					continue;
				}
				switch (service.optString("rtype", "")) {
					case "grouped_motion" -> {
						roomV2.hasMotionSensor = true;
						roomV2.motionSensorEnabled = true;
					}
					case "grouped_light_level" -> {
						roomV2.hasLightLevelSensor = true;
						roomV2.lightLevelSensorEnabled = true;
					}
					default -> {
					}
				}
			}
		}

		return roomV2;
	}

	public void setGroupedLightId(String groupedLightId) {
		this.groupedLightId = groupedLightId;
	}
}
