/*
 * Asks the connection thread to toggle the XSplit source with this id.
 */
package app.integrations.xsplit.msg;

public class RequestXSplitSourceToggleEvent {
    private String sourceId;

    public RequestXSplitSourceToggleEvent(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }
}
