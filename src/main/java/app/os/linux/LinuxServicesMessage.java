/*
 * A JSONObject used as an outgoing services request: "type" and an optional "uuid" sit at the top
 * level, and addDataItem collects extra fields under a nested "data" object, returning this for
 * chaining.
 */
package app.os.linux;

import org.json.JSONObject;

public class LinuxServicesMessage extends JSONObject {

    public LinuxServicesMessage(String type) {
        put("type", type);
    }

    public LinuxServicesMessage(String type, String id) {
        put("type", type);
        put("uuid", id);
    }

    public LinuxServicesMessage addDataItem(String key, Object value) {
        // Reuses any existing data object, so repeated calls add keys to the same object, and a
        // repeated key overwrites the earlier value.
        JSONObject data = optJSONObject("data");
        if (data == null) {
            data = new JSONObject();
        }

        data.put(key, value);
        put("data", data);

        return this;
    }

}
