/*
 * Posted when a plug-in changes the bounds of a number field of one of its actions. An empty
 * instance id addresses every placed instance of the action; otherwise only the instance with that
 * local id updates its field.
 */
package app.sdk.localmessages;

public class PluginActionDataChangeMessage {

    private String pluginId;
    private String instanceId;
    private String dataId;
    private double minValue;
    private double maxValue;

    public PluginActionDataChangeMessage(String pluginId, String instanceId, String dataId, double minValue, double maxValue) {
        this.pluginId = pluginId;
        this.instanceId = instanceId;
        this.dataId = dataId;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getDataId() {
        return dataId;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }
}
