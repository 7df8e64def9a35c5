/*
 * Asks the connection thread to switch XSplit's silence detection on or off.
 */
package app.integrations.xsplit.msg;

public class XSplitSetSilenceDetectionMsg {
    private boolean isEnabled;

    public XSplitSetSilenceDetectionMsg(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
