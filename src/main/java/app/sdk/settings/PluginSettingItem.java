/*
 * One setting of a plug-in, read from an entry of the settings array of its description file:
 * name, type (text, number, switch, choice, file, folder, multiline, filesave or button), default
 * value and the options of its type (password, max length, min and max value, read-only, choices,
 * button id, tooltip). The current value is the one stored in Pref under the plug-in's name and
 * the setting's name, else the default. Values are kept as text; a switch holds "on" or "off".
 */
package app.sdk.settings;

import app.core.logging.Logger;
import app.core.objects.RichToolTipInfo;
import app.core.utilities.Pref;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginSettingItem {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_NUMBER = 2;
    public static final int TYPE_SWITCH = 3;
    public static final int TYPE_CHOICE = 4;
    public static final int TYPE_FILE = 5;
    public static final int TYPE_FOLDER = 6;
    public static final int TYPE_MULTILINE = 7;
    public static final int TYPE_FILESAVE = 8;
    public static final int TYPE_BUTTON = 9;

    private String name = "";
    private int type = TYPE_TEXT;
    private String value = "";
    private String defaultValue = "";
    private boolean isPassword = false;
    private boolean isReadOnly = false;
    /**
     * No limit unless the description sets one.
     */
    private int maxLength = Integer.MAX_VALUE;
    private double minValue = -Double.MAX_VALUE;
    private double maxValue = Double.MAX_VALUE;
    private ArrayList<String> choices = new ArrayList<>();
    private String buttonId = "";
    /**
     * Null when the setting has no tooltip.
     */
    private RichToolTipInfo tooltip = null;

    /**
     * Reads one setting; the value comes from Pref when one is stored for this plug-in name and
     * setting name. An unknown type is logged and read as text.
     */
    public static PluginSettingItem fromJson(JSONObject json, String pluginName) {
        PluginSettingItem item = new PluginSettingItem();

        item.name = json.optString("name", "");
        if (item.name.isBlank()) {
            Logger.get().logError("Plugin System", "Missing Data: Setting needs a name, \"name\":\"settingname\" ");
        }

        String typeString = json.optString("type", "text").trim().toLowerCase();
        switch (typeString) {
            case "text":
                item.type = TYPE_TEXT;
                break;
            case "number":
                item.type = TYPE_NUMBER;
                break;
            case "switch":
                item.type = TYPE_SWITCH;
                break;
            case "choice":
                item.type = TYPE_CHOICE;
                break;
            case "file":
                item.type = TYPE_FILE;
                break;
            case "folder":
                item.type = TYPE_FOLDER;
                break;
            case "multiline":
                item.type = TYPE_MULTILINE;
                break;
            case "filesave":
                item.type = TYPE_FILESAVE;
                break;
            case "button":
                item.type = TYPE_BUTTON;
                break;
            default:
                Logger.get().logError("Plugin System", "Incorrect Data: Setting '" + item.name + "' has an unknown type '" + typeString + "', text is used.");
                item.type = TYPE_TEXT;
                break;
        }

        if (json.has("default") && !json.isNull("default")) {
            Object defaultObject = json.get("default");
            if (item.type == TYPE_SWITCH) {
                String text = defaultObject.toString().trim();
                item.defaultValue = (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("on")) ? "on" : "off";
            } else {
                item.defaultValue = defaultObject.toString();
            }
        } else if (item.type == TYPE_SWITCH) {
            item.defaultValue = "off";
        }

        item.isPassword = json.optBoolean("isPassword", false);
        item.isReadOnly = json.optBoolean("readOnly", false);
        if (json.has("maxLength")) {
            item.maxLength = json.optInt("maxLength", Integer.MAX_VALUE);
        }
        if (json.has("minValue")) {
            item.minValue = json.optDouble("minValue", -Double.MAX_VALUE);
        }
        if (json.has("maxValue")) {
            item.maxValue = json.optDouble("maxValue", Double.MAX_VALUE);
        }
        JSONArray choicesArray = json.optJSONArray("choices");
        if (choicesArray != null) {
            for (int i = 0; i < choicesArray.length(); i++) {
                item.choices.add(choicesArray.optString(i, ""));
            }
        }
        item.buttonId = json.optString("buttonId", "");

        JSONObject tooltipJson = json.optJSONObject("tooltip");
        if (tooltipJson != null) {
            RichToolTipInfo info = new RichToolTipInfo();
            info.setHeaderText(tooltipJson.optString("title", ""));
            info.setBody(tooltipJson.optString("body", ""));
            info.setDocumentationLink(tooltipJson.optString("docUrl", ""));
            item.tooltip = info;
        }

        // A button keeps no value.
        if (item.type == TYPE_BUTTON) {
            item.value = "";
        } else {
            item.value = Pref.get().getPluginSetting(pluginName, item.name, item.defaultValue);
        }
        return item;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isPassword() {
        return isPassword;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public ArrayList<String> getChoices() {
        return choices;
    }

    public String getButtonId() {
        return buttonId;
    }

    public RichToolTipInfo getTooltip() {
        return tooltip;
    }
}
