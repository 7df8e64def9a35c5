/*
 * Abstract base for the input fields of a plugin action, each described by a JSON object with a
 * type, id, label and default. createDataObject picks the concrete subclass from the type string
 * and lets it read its own keys through fromJsonString. It then applies the label and id from the
 * same JSON. Subclasses write themselves back out with toJson. The TYPE_ constants are the
 * accepted type strings, and the KEY_ constants are the JSON keys shared with subclasses.
 */
package app.sdk;

import app.core.logging.Logger;

import org.json.JSONObject;

public abstract class PluginActionData {
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_NUMBER = "number";
    public static final String TYPE_SWITCH = "switch";
    public static final String TYPE_CHOICE = "choice";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_FILESAVE = "filesave";
    public static final String TYPE_FOLDER = "folder";
    public static final String TYPE_COLOR = "color";
    public static final String TYPE_VALUE_STORE = "valueStore";
    public static final String TYPE_LOWER_BOUND = "lowerBound";
    public static final String TYPE_UPPER_BOUND = "upperBound";
    /**
     * Protected so that subclasses read and write the same keys that createDataObject checks.
     */
    protected static final String KEY_ID = "id";
    protected static final String KEY_LBL = "label";
    protected static final String KEY_TYPE = "type";
    protected static final String KEY_DEFAULT_VALUE = "default";
    private String label;
    private String id;
    /**
     * createDataObject never sets this. It holds a value only if a subclass's fromJsonString or a
     * caller sets it.
     */
    private String type;

    public abstract JSONObject toJson();

    public abstract void fromJsonString(String jsonString);

    /**
     * Subclasses report the default as a string whatever its native type, so a number field's
     * default of 5 comes back as "5.0".
     */
    public abstract String getDefaultValue();

    /**
     * Returns null and logs an error when the JSON lacks a type or an id. An unrecognised type
     * returns null without logging. Example: {"type":"filesave","id":"out"} yields a
     * PluginActionDataFile built with true, while "file" builds one with false.
     */
    public static PluginActionData createDataObject(JSONObject json) {
        PluginActionData pluginActionData = null;
        if (json.has(KEY_TYPE)) {
            String type = json.getString(KEY_TYPE);
            String typeName = type;
            // Dispatches on the string's hash, and each case still compares the whole string with
            // equals. A different string that shares a hash therefore returns null instead of
            // building the wrong subclass.
            switch (type.hashCode()) {
                case -1690761732:
                    if (!typeName.equals(TYPE_UPPER_BOUND)) {
                        return null;
                    }
                    pluginActionData = new PluginActionDataUpperBound();
                    break;
                case -1361224287:
                    if (!typeName.equals(TYPE_CHOICE)) {
                        return null;
                    }
                    pluginActionData = new PluginActionDataChoice();
                    break;
                case -1268966290:
                    if (!typeName.equals(TYPE_FOLDER)) {
                        return null;
                    }
                    pluginActionData = new PluginActionDataFolder();
                    break;
                case -1034364087:
                    if (!typeName.equals(TYPE_NUMBER)) {
                        return null;
                    }
                    pluginActionData = new PluginActionDataNumber();
                    break;
                case -889473228:
                    if (!typeName.equals(TYPE_SWITCH)) {
                        return null;
                    }
                    pluginActionData = new PluginActionDataSwitch();
                    break;
                case -734619399:
                    if (!typeName.equals(TYPE_FILESAVE)) {
                        return null;
                    }
                    pluginActionData = new PluginActionDataFile(true);
                    break;
                case 3143036:
                    if (!typeName.equals(TYPE_FILE)) {
                        return null;
                    }
                    pluginActionData = new PluginActionDataFile(false);
                    break;
                case 3556653:
                    if (!typeName.equals(TYPE_TEXT)) {
                        return null;
                    }
                    pluginActionData = new PluginActionDataText();
                    break;
                case 94842723:
                    if (!typeName.equals(TYPE_COLOR)) {
                        return null;
                    }
                    pluginActionData = new PluginActionDataColor();
                    break;
                case 1200084733:
                    if (!typeName.equals(TYPE_LOWER_BOUND)) {
                        return null;
                    }
                    pluginActionData = new PluginActionDataLowerBound();
                    break;
                case 2032252400:
                    if (!typeName.equals(TYPE_VALUE_STORE)) {
                        return null;
                    }
                    pluginActionData = new PluginActionValueStore();
                    break;
                default:
                    return null;
            }
            // The subclass parses the full JSON first, and the label and id below are applied
            // after it, so they take final effect.
            pluginActionData.fromJsonString(json.toString());
            if (json.has(KEY_LBL)) {
                String label = json.getString(KEY_LBL);
                pluginActionData.setLabel(label);
            }
            // An id is mandatory. Without one, the object already built is discarded and null is
            // returned, even though its type was valid.
            if (json.has(KEY_ID)) {
                String id = json.getString(KEY_ID);
                pluginActionData.setId(id);
            } else {
                Logger.get().logError("Plugin System", "Missing Variable Data: needs an id, \"id\":\"idtext\" ");
                return null;
            }
        } else {
            Logger.get().logError("Plugin System", "Missing Variable Data: this data object does not have a type and cannot be parsed.");
            return null;
        }
        return pluginActionData;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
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
}
