/*
 * A resource whose sensor events are deliberately not turned into app events. The bridge builds
 * one for each grouped light level entry: such an entry sums up the light sensors of a room, zone
 * or the whole home, and a room's reading already arrives through its HueRoomV2. isNotIgnored()
 * answers false, so PhilipsHueSubEvent drops light level and temperature reports that resolve to
 * one of these objects.
 */
package app.integrations.hue;

import org.json.JSONArray;
import org.json.JSONObject;

public class HueIgnoredObject extends HueBaseObject {

	/**
	 * @param groupedLightLevel one entry of GET /clip/v2/resource/grouped_light_level
	 * @param allEntries the data array it came from; each entry stands on its own, so it is not
	 *                   consulted
	 * @return null for an entry without an id
	 */
	public static HueIgnoredObject from(JSONObject groupedLightLevel, JSONArray allEntries) {
		String id = groupedLightLevel.optString("id", "");
		if (id.isEmpty()) {
			return null;
		}

		HueIgnoredObject ignored = new HueIgnoredObject();
		ignored.idv2 = id;
		JSONObject owner = groupedLightLevel.optJSONObject("owner");
		ignored.name = owner != null ? owner.optString("rtype", "") + " " + owner.optString("rid", "") : id;
		ignored.typeString = groupedLightLevel.optString("type", "grouped_light_level");
		return ignored;
	}

	@Override
	public boolean isNotIgnored() {
		return false;
	}
}
