/*
 * A switch field is on or off; the action editor shows it as a choice of "On" and "Off", and that
 * text is the value stored and sent. The default is read from JSON under the key default as a
 * boolean (the texts true/false and on/off are accepted too) and written back as a boolean,
 * alongside the shared id, label and type keys.
 */
package app.sdk;

import org.json.JSONObject;

public class PluginActionDataSwitch extends PluginActionData {
    private static final String VALUE_ON = "On";
    private static final String VALUE_OFF = "Off";
    private boolean defaultValue = false;

    public void setDefault(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * The default as the editor shows it, "On" or "Off".
     */
    @Override
    public String getDefaultValue() {
        return this.defaultValue ? VALUE_ON : VALUE_OFF;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isDefaultOn() {
        return this.defaultValue;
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
            Object value = jsonObject.get(PluginActionData.KEY_DEFAULT_VALUE);
            if (value instanceof Boolean) {
                setDefaultValue((Boolean) value);
            } else {
                String text = value.toString().trim();
                setDefaultValue(text.equalsIgnoreCase("true") || text.equalsIgnoreCase(VALUE_ON));
            }
        }
    }
}
