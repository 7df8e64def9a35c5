/*
 * A choice field holds a list of option strings plus a string default. It round-trips through JSON
 * under the keys valueChoices and default, alongside the shared id, label and type keys.
 */
package app.sdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginActionDataChoice extends PluginActionData {
    /**
     * getChoices returns this list itself, so callers that modify it change the field's options
     * directly.
     */
    private ArrayList<String> choices = new ArrayList<>();
    private String defaultValue;

    /**
     * Same effect as setDefaultValue: both write the one default field.
     */
    public void setDefault(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(String defautlValue) {
        this.defaultValue = defautlValue;
    }

    public void addChoice(String choiceEntry) {
        this.choices.add(choiceEntry);
    }

    public ArrayList<String> getChoices() {
        return this.choices;
    }

    public void setChoices(ArrayList<String> choices) {
        this.choices = choices;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(PluginActionData.KEY_ID, getId());
        jsonObject.put(PluginActionData.KEY_LBL, getLabel());
        jsonObject.put("type", getType());
        JSONArray array = new JSONArray();
        // Options are written in list order, which is the order fromJsonString restores.
        for (String item : this.choices) {
            array.put(item);
        }
        jsonObject.put("valueChoices", array);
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
            setDefaultValue(jsonObject.getString(PluginActionData.KEY_DEFAULT_VALUE));
        }
        // The list is replaced only when the key is present. JSON without valueChoices leaves the
        // current options as they were, while an empty array clears them.
        if (jsonObject.has("valueChoices")) {
            this.choices.clear();
            JSONArray array = jsonObject.getJSONArray("valueChoices");
            for (int i = 0; i < array.length(); i++) {
                this.choices.add(array.getString(i));
            }
        }
    }
}
