/*
 * A plain id, type and value triple holding the value chosen for a plugin action. toJson writes it
 * under the uppercase keys ID, VAL and TYPE. createFromJson also accepts lowercase and
 * default-style keys, so it reads both its own output and field-definition JSON.
 */
package app.sdk;

import org.json.JSONObject;

public class PluginActionValue {
    private String id;
    private String type;
    private Object value;
    private static final String KEY_ID = "ID";
    private static final String KEY_VAL = "VAL";
    private static final String KEY_TYPE = "TYPE";

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_ID, this.id);
        jsonObject.put(KEY_VAL, this.value);
        jsonObject.put(KEY_TYPE, this.type);
        return jsonObject;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public static PluginActionValue create(String id, String type, Object val) {
        PluginActionValue item = new PluginActionValue();
        item.setValue(val);
        item.setId(id);
        item.setType(type);
        return item;
    }

    /**
     * Each field takes the first key present in a fixed order: ID then id; VAL, value, val, then
     * default; TYPE then type. A field with no matching key stays null, so {"id":"a","default":3}
     * gives id a, value 3 and a null type.
     */
    public static PluginActionValue createFromJson(JSONObject json) {
        PluginActionValue item = new PluginActionValue();
        if (json.has(KEY_ID)) {
            item.setId(json.getString(KEY_ID));
        } else if (json.has(PluginActionData.KEY_ID)) {
            item.setId(json.getString(PluginActionData.KEY_ID));
        }
        if (json.has("VAL")) {
            // The value keeps whatever type the JSON held, such as a number, string or boolean,
            // rather than being converted to text.
            item.setValue(json.get(KEY_VAL));
        } else if (json.has("value")) {
            item.setValue(json.get("value"));
        } else if (json.has("val")) {
            item.setValue(json.get("val"));
        } else if (json.has(PluginActionData.KEY_DEFAULT_VALUE)) {
            item.setValue(json.get(PluginActionData.KEY_DEFAULT_VALUE));
        }
        if (json.has(KEY_TYPE)) {
            item.setType(json.getString(KEY_TYPE));
        } else if (json.has("type")) {
            item.setType(json.getString("type"));
        }
        return item;
    }
}
