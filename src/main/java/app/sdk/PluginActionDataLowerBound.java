/*
 * The lower end of the value range of a plug-in connector. Its default is a number kept as text
 * (the form the connector editor shows and stores as kRangeStart), 0 when none is given. It
 * round-trips through JSON under the key default, alongside the shared id, label and type keys.
 */
package app.sdk;

import org.json.JSONObject;

public class PluginActionDataLowerBound extends PluginActionData {
    private String defaultValue = "0";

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
        // A number is kept in its JSON text, so 0 stays "0" and 12.5 stays "12.5".
        if (jsonObject.has(PluginActionData.KEY_DEFAULT_VALUE)) {
            setDefaultValue(jsonObject.optString(PluginActionData.KEY_DEFAULT_VALUE, "0"));
        }
    }
}
