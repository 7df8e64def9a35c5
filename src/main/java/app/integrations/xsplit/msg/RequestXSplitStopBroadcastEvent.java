/*
 * Asks the connection thread to stop the broadcast on one output, named like the
 * XSplitApi.BROADCAST_TYPE_* values.
 */
package app.integrations.xsplit.msg;

public class RequestXSplitStopBroadcastEvent {
    private String broadcastType;

    public RequestXSplitStopBroadcastEvent(String broadcastType) {
        this.broadcastType = broadcastType;
    }

    public String getBroadcastType() {
        return broadcastType;
    }
}
