/*
 * Asks the connection thread to start the broadcast on one output, named like the
 * XSplitApi.BROADCAST_TYPE_* values.
 */
package app.integrations.xsplit.msg;

public class RequestXSplitStartBroadcastEvent {
    private String broadcastType;

    public RequestXSplitStartBroadcastEvent(String broadcastType) {
        this.broadcastType = broadcastType;
    }

    public String getBroadcastType() {
        return broadcastType;
    }
}
