/*
 * Asks the video updaters to forget every button location on the page with this path, as a page
 * does before it registers its listeners again.
 */
package app.integrations.obs.msg;

public class ClearObsVideoUpdatersForPageEvent {

    private String path = "";

    public ClearObsVideoUpdatersForPageEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
