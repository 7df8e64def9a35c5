/*
 * A file field holds a file path as a string default and the list of file patterns the file
 * chooser offers (e.g. "*.png"); an empty list offers all files. Built for the type "file" to open
 * a file or "filesave" to choose where to save one. It round-trips through JSON under the keys
 * default and extensions, alongside the shared id, label and type keys.
 */
package app.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginActionDataFile extends PluginActionData {
    private static final String KEY_EXTENSIONS = "extensions";
    private final boolean isSave;
    private String defaultValue = "";
    private ArrayList<String> extensions = new ArrayList<>();

    public PluginActionDataFile(boolean isSave) {
        this.isSave = isSave;
    }

    public boolean isSave() {
        return this.isSave;
    }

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

    public List<String> getExtensions() {
        return this.extensions;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(PluginActionData.KEY_ID, getId());
        jsonObject.put(PluginActionData.KEY_LBL, getLabel());
        jsonObject.put("type", getType());
        jsonObject.put(PluginActionData.KEY_DEFAULT_VALUE, this.defaultValue);
        JSONArray array = new JSONArray();
        for (String item : this.extensions) {
            array.put(item);
        }
        jsonObject.put(KEY_EXTENSIONS, array);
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
        // The list is replaced only when the key is present, as for the options of a choice.
        JSONArray array = jsonObject.optJSONArray(KEY_EXTENSIONS);
        if (array != null) {
            this.extensions.clear();
            for (int i = 0; i < array.length(); i++) {
                String item = array.optString(i, "").trim();
                if (!item.isEmpty()) {
                    this.extensions.add(item);
                }
            }
        }
    }
}
