/*
 * Carries a screenshot OBS returned for a source: the source name and the image as base64 text
 * without its data-URL prefix. ObsVideoUpdaterThread hands it to the updaters of that source.
 */
package app.integrations.obs.msg;

public class ObsSourceOutputImageAvailable {

    private String source = "";
    private String img = "";

    public ObsSourceOutputImageAvailable(String source, String img) {
        this.source = source;
        this.img = img;
    }

    public String getSource() {
        return source;
    }

    public String getImg() {
        return img;
    }
}
