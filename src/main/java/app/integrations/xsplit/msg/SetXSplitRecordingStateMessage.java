/*
 * Asks the connection thread to change the XSplit recording; the action type is sent unchanged as
 * the recording command's value (1 starts, 2 stops).
 */
package app.integrations.xsplit.msg;

public class SetXSplitRecordingStateMessage {
    private int actionType;

    public SetXSplitRecordingStateMessage(int actionType) {
        this.actionType = actionType;
    }

    public int getActionType() {
        return actionType;
    }
}
