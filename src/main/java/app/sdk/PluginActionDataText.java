/*
 * A text field holds a single string default. It round-trips through JSON under the key default,
 * alongside the shared id, label and type keys; a default given as a number is kept as its text.
 */
package app.sdk;

import org.json.JSONObject;

public class PluginActionDataText extends PluginActionData {
    private String defaultValue = "";

    public void setDefault(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(PluginActionData.KEY_ID, getId());
        jsonObject.put(PluginActionData.KEY_LBL, getLabel());
        jsonObject.put("type", getType());
        jsonObject.put(PluginActionData.KEY_DEFAULT_VALUE, this.defaultValue);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        if (jsonObject.has(PluginActionData.KEY_ID)) {
            setId(jsonObject.getString(PluginActionData.KEY_ID));
        }
        if (jsonObject.has(PluginActionData.KEY_LBL)) {
            setLabel(jsonObject.getString(PluginActionData.KEY_LBL));
        }
        if (jsonObject.has("type")) {
            setType(jsonObject.getString("type"));
        }
        if (jsonObject.has(PluginActionData.KEY_DEFAULT_VALUE)) {
            setDefaultValue(jsonObject.optString(PluginActionData.KEY_DEFAULT_VALUE, ""));
        }
    }
}
