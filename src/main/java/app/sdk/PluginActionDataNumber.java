/*
 * A numeric field with a double default, a flag for whether decimals are allowed, and optional
 * minimum and maximum bounds. Each bound has its own has-flag, so toJson writes minValue or
 * maxValue only when that bound was set. fromJsonString sets a bound only when its key appears,
 * which keeps an absent bound absent across a round trip.
 */
package app.sdk;

import org.json.JSONObject;

public class PluginActionDataNumber extends PluginActionData {
    private static final String KEY_ALLOW_DECIMALS = "allowDecimals";
    private static final String KEY_MIN_VALUE = "minValue";
    private static final String KEY_MAX_VALUE = "maxValue";
    /**
     * Starts at 0.0, so getDefaultValue reports "0.0" until a default is set or parsed.
     */
    private double defaultValue;
    /**
     * Decimals are allowed unless setDecimal(false) is called or the JSON has allowDecimals set to
     * false. isInteger and isDouble are both derived from this one flag.
     */
    private boolean isDecimal = true;
    private boolean hasMinValue = false;
    private double minValue = 0.0d;
    private boolean hasMaxValue = false;
    private double maxValue = 0.0d;

    public void setDefault(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getDefaultValue() {
        // String concatenation of the double, so 5 gives "5.0" and 2.5 gives "2.5".
        return "" + this.defaultValue;
    }

    public void setDefaultValue(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isDecimal() {
        return this.isDecimal;
    }

    public void setDecimal(boolean isDecimal) {
        this.isDecimal = isDecimal;
    }

    public boolean isInteger() {
        return !this.isDecimal;
    }

    public boolean isDouble() {
        return this.isDecimal;
    }

    public boolean isHasMinValue() {
        return this.hasMinValue;
    }

    public double getMinValue() {
        return this.minValue;
    }

    /**
     * Setting a bound also marks it present. Nothing here clears the flag again, so a bound once
     * set stays in the JSON output.
     */
    public void setMinValue(double minValue) {
        this.minValue = minValue;
        this.hasMinValue = true;
    }

    public boolean isHasMaxValue() {
        return this.hasMaxValue;
    }

    public double getMaxValue() {
        return this.maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
        this.hasMaxValue = true;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(PluginActionData.KEY_ID, getId());
        jsonObject.put(PluginActionData.KEY_LBL, getLabel());
        jsonObject.put("type", getType());
        jsonObject.put(PluginActionData.KEY_DEFAULT_VALUE, this.defaultValue);
        jsonObject.put(KEY_ALLOW_DECIMALS, this.isDecimal);
        if (this.hasMinValue) {
            jsonObject.put(KEY_MIN_VALUE, this.minValue);
        }
        if (this.hasMaxValue) {
            jsonObject.put(KEY_MAX_VALUE, this.maxValue);
        }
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
            setDefaultValue(jsonObject.getDouble(PluginActionData.KEY_DEFAULT_VALUE));
        }
        if (jsonObject.has(KEY_ALLOW_DECIMALS)) {
            setDecimal(jsonObject.getBoolean(KEY_ALLOW_DECIMALS));
        }
        // A minValue of 0 in the JSON still counts as a set bound, because the key's presence, not
        // its value, drives the flag.
        if (jsonObject.has(KEY_MIN_VALUE)) {
            setMinValue(jsonObject.getDouble(KEY_MIN_VALUE));
        }
        if (jsonObject.has(KEY_MAX_VALUE)) {
            setMaxValue(jsonObject.getDouble(KEY_MAX_VALUE));
        }
    }
}
