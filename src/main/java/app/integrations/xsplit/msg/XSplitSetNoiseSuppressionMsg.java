/*
 * Asks the connection thread to switch XSplit's noise suppression on or off.
 */
package app.integrations.xsplit.msg;

public class XSplitSetNoiseSuppressionMsg {
    private boolean isEnabled;

    public XSplitSetNoiseSuppressionMsg(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
