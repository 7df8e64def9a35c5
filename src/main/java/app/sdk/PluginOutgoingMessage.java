/*
 * Builds the JSON message sent to a plugin for an action, button press or connector change.
 * Callers set the plugin and action ids, choose a type through the setters, and supply raw values
 * or values resolved against local states through processValues; toJson then assembles the object.
 * Resolved values win whenever processValues produced at least one entry.
 */
package app.sdk;

import app.core.objects.LocalStates;
import app.utils.StateStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginOutgoingMessage {

    private String pluginId;
    private String actionId;
    private ArrayList<PluginActionValue> data = new ArrayList<PluginActionValue>();
    private String type = "action";
    /**
     * -1 means no integer connector value; any value of 0 or more makes toJson emit a connector
     * payload.
     */
    private int value = -1;
    private JSONArray processValues = new JSONArray();
    /**
     * Null means no decimal connector value; it is only consulted when no integer value is set.
     */
    private Double valueDecimal = null;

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
     * replacement with the given local states. An empty list leaves processValues empty, and
     * toJson then falls back to the raw data.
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

    public void setConnectorDecimalValue(double dVal) {
        this.valueDecimal = dVal;
    }


    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        obj.put("type", type);
        obj.put("pluginId", pluginId);


        // The id key depends on the payload: setConnectorValue(50) gives "value":50 with
        // "connectorId", a decimal alone gives "valueDecimal" with "connectorId", otherwise the id
        // goes under "actionId". A value of 0 still counts as set.
        if (value > -1) {
            obj.put("value", value);
            obj.put("connectorId", actionId);
        }
        else if (valueDecimal != null) {
            obj.put("valueDecimal", valueDecimal);
            obj.put("connectorId", actionId);
        }
        else {
            obj.put("actionId", actionId);
        }

        if (processValues.length() > 0) {
            obj.put("data", processValues);
        }
        else {
            // Raw values: text and number entries get state replacement without local states,
            // other types are copied as they are.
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
