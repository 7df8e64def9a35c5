/*
 * Posted to have the connection of one plug-in ask it to close and then shut the connection. Holds
 * the id of that plug-in.
 */
package app.sdk.localmessages;

public class SendClosePluginMessage {

    private String id;

    public SendClosePluginMessage(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
