/*
 * Posted when the user clicks an option of a notification a plug-in created, so the owning
 * plug-in can be told which option of which notification was chosen.
 */
package app.sdk.localmessages;

public class PluginNotificationActionTriggered {

    private String pluginId;
    private String notificationId;
    private String actionId;
    private boolean isRead;

    public PluginNotificationActionTriggered(String pluginId, String notificationId, String actionId, boolean isRead) {
        this.pluginId = pluginId;
        this.notificationId = notificationId;
        this.actionId = actionId;
        this.isRead = isRead;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getActionId() {
        return actionId;
    }

    public boolean isRead() {
        return isRead;
    }
}
