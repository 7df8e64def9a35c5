/*
 * Posted when the settings of a plug-in changed. Holds the plug-in id and the complete settings
 * message, already as a JSON string, that goes to that plug-in as it is.
 */
package app.sdk.localmessages;

public class PluginSettingsUpdated {

    private String id;
    private String json;

    public PluginSettingsUpdated(String id, String json) {
        this.id = id;
        this.json = json;
    }

    public String getId() {
        return id;
    }

    public String getJson() {
        return json;
    }
}
