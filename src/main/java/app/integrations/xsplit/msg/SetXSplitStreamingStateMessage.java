/*
 * Asks the connection thread to start or stop an XSplit broadcast: action type 1 starts, any other
 * value stops, and the broadcaster names the output like the XSplitApi.BROADCAST_TYPE_* values.
 */
package app.integrations.xsplit.msg;

public class SetXSplitStreamingStateMessage {
    private int actionType;
    private String broadcaster;

    public SetXSplitStreamingStateMessage(int actionType, String broadcaster) {
        this.actionType = actionType;
        this.broadcaster = broadcaster;
    }

    public int getActionType() {
        return actionType;
    }

    public String getBroadcaster() {
        return broadcaster;
    }
}
