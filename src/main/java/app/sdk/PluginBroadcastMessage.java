/*
 * A message for every connected plug-in, sent as one JSON line with type "broadcast" and the event
 * name, e.g. {"type":"broadcast","event":"pageChange","pageName":"...","previousPageName":"..."}.
 * Each addData pair becomes a key of the object.
 */
package app.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PluginBroadcastMessage {

    private String event;
    private LinkedHashMap<String, Object> data = new LinkedHashMap<>();

    public PluginBroadcastMessage(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }

    /**
     * A null value leaves the key out of the JSON.
     */
    public void addData(String key, Object value) {
        data.put(key, value);
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        obj.put("type", "broadcast");
        obj.put("event", event);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            obj.put(entry.getKey(), entry.getValue());
        }
        return obj;
    }

    public String toJsonString() {
        return toJson().toString();
    }
}
