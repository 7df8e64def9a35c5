/*
 * Asks the video updaters to forget one button location: the page path plus the button's column
 * and row.
 */
package app.integrations.obs.msg;

public class RemoveObsVideoListeners {

    private String pagePath = "";
    private int x = -1;
    private int y = -1;

    public RemoveObsVideoListeners(String pagePath, int x, int y) {
        this.pagePath = pagePath;
        this.x = x;
        this.y = y;
    }

    public String getPagePath() {
        return pagePath;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
