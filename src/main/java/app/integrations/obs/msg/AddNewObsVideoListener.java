/*
 * Holds the settings for one new video listener: a width and height stored as x and y, a source
 * name, an update interval, a quality level and a page path. The constructor replaces every
 * default, and the -1 and empty-string defaults are never seen through it.
 */
package app.integrations.obs.msg;

public class AddNewObsVideoListener {

    private int x = -1;
    private int y = -1;
    private String sourceName = "";
    private long interval = 1000;
    private int quality = 1;
    private String pagename = "";

    /**
     * This constructor is the only place quality is set, because the class has no setter for it.
     */
    public AddNewObsVideoListener(int width, int height, String realSourceName, long speed, int quality, String page) {
        x = width;
        y = height;
        sourceName = realSourceName;
        interval = speed;
        this.quality = quality;
        pagename = page;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long duration) {
        interval = duration;
    }

    public int getQuality() {
        return quality;
    }

    public String getPagePath() {
        return pagename;
    }

    public void setPagename(String pagename) {
        this.pagename = pagename;
    }
}
