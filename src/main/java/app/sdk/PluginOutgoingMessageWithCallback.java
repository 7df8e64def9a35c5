/*
 * Builds a plugin message of type "actionToValue" that carries a random reference id, exposed
 * through getUniqueRefId and sent as "refId". Callers set the ids and values, optionally resolve
 * values against local states with processValues, then call toJson. It always sends the id under
 * "actionId" and has no decimal value.
 */
package app.sdk;

import app.core.objects.LocalStates;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginOutgoingMessageWithCallback {

    private String pluginId;
    private String actionId;
    private ArrayList<PluginActionValue> data = new ArrayList<PluginActionValue>();
    private String type = "actionToValue";
    private int value = -1;
    private JSONArray processValues = new JSONArray();
    /**
     * Generated once in the constructor, so each message object gets its own refId that stays the
     * same across repeated toJson calls.
     */
    private UUID uniqueRefId;

    public PluginOutgoingMessageWithCallback() {
        uniqueRefId = UUID.randomUUID();
    }

    public UUID getUniqueRefId() {
        return uniqueRefId;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void setValues(ArrayList<PluginActionValue> actionDataVals) {
        this.data = actionDataVals;
    }

    /**
     * Replaces any earlier processed values; every value is cast to String and run through state
     * replacement with the given local states. An empty result means toJson sends the raw values
     * instead.
     */
    public void processValues(ArrayList<PluginActionValue> actionDataVals, LocalStates localStates) {
        processValues = new JSONArray();
        for (PluginActionValue val : actionDataVals) {
            JSONObject obj = new JSONObject();
            obj.put("id", val.getId());

            if (val.getType().equalsIgnoreCase("text") || val.getType().equalsIgnoreCase("number")) {
                obj.put("value",StateStore.formatWithStateReplacement((String)val.getValue(), localStates));
            }
            else {
                obj.put("value",StateStore.formatWithStateReplacement((String)val.getValue(), localStates));
            }
            processValues.put(obj);
        }
    }

    public void setTypeButtonDown() {
        type = "down";
    }

    public void setTypeButtonUp() {
        type = "up";
    }

    public void setConnectorChange() {
        type = "connectorChange";
    }

    public void setConnectorValue(int value) {
        this.value = value;
    }


    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        obj.put("type", type);
        obj.put("pluginId", pluginId);
        obj.put("actionId", actionId);
        // Sent as the UUID's standard 36-character text form.
        obj.put("refId", uniqueRefId.toString());

        if (processValues.length() > 0) {
            obj.put("data", processValues);
        }
        else {
            // Without processed values, text and number entries are state-replaced with no local
            // states and other types pass through unchanged.
            JSONArray data = new JSONArray();
            for (PluginActionValue val : this.data) {
                JSONObject obj2 = new JSONObject();
                obj2.put("id", val.getId());

                if (val.getType().equalsIgnoreCase("text") || val.getType().equalsIgnoreCase("number")) {
                    obj2.put("value",StateStore.formatWithStateReplacement((String)val.getValue(), null));
                }
                else {
                    obj2.put("value",val.getValue());
                }
                data.put(obj2);
            }
            obj.put("data", data);
        }

        return obj;
    }

}
