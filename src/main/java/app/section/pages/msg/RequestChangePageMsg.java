/*
 * PubSub message asking the pages section to show another page, e.g. the target of a button's
 * go-to-page action; carries the page path as the page selector knows it.
 */
package app.section.pages.msg;

public class RequestChangePageMsg {
    private String pagename;

    public RequestChangePageMsg(String pagename) {
        this.pagename = pagename;
    }

    public String getPagename() {
        return pagename;
    }

    public void setPagename(String pagename) {
        this.pagename = pagename;
    }
}
