/*
 * A message to one plug-in, sent as one JSON line over that plug-in's connection, e.g.
 * {"type":"listChange","pluginId":"x.p","actionId":"a","listId":"l","value":"v","data":[...]}.
 * The type and the plug-in id come first; each addData pair becomes a key of the object, and the
 * action values given to addValues are written as a data array of id and value pairs in the same
 * form as action messages.
 */
package app.sdk;

import app.utils.StateStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginMessage {

    private String pluginId;
    private String type;
    private LinkedHashMap<String, Object> data = new LinkedHashMap<>();
    /**
     * Null until addValues is called, so messages without action values carry no data array.
     */
    private ArrayList<PluginActionValue> values = null;

    public PluginMessage(String pluginId, String type) {
        this.pluginId = pluginId;
        this.type = type;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getType() {
        return type;
    }

    /**
     * A null value leaves the key out of the JSON.
     */
    public void addData(String key, Object value) {
        data.put(key, value);
    }

    public void addValues(ArrayList<PluginActionValue> values) {
        this.values = values;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        obj.put("type", type);
        obj.put("pluginId", pluginId);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            obj.put(entry.getKey(), entry.getValue());
        }
        if (values != null) {
            JSONArray array = new JSONArray();
            for (PluginActionValue val : values) {
                JSONObject item = new JSONObject();
                item.put("id", val.getId());
                // Text and number values get their state placeholders filled, like action
                // messages without local states; other types are copied as they are.
                if (val.getType() != null && (val.getType().equalsIgnoreCase("text") || val.getType().equalsIgnoreCase("number"))) {
                    item.put("value", StateStore.formatWithStateReplacement((String) val.getValue(), null));
                } else {
                    item.put("value", val.getValue());
                }
                array.put(item);
            }
            obj.put("data", array);
        }
        return obj;
    }

    public String toJsonString() {
        return toJson().toString();
    }
}
