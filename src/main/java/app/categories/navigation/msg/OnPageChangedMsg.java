/*
 * Event message that carries the path of the page just shown, tagged with the
 * ON_PAGE_CHANGED_EVENT type so that receivers can tell it apart.
 */
package app.categories.navigation.msg;

import app.core.api.events.BaseEventMsg;

public class OnPageChangedMsg extends BaseEventMsg {

    private String pagepath = "";

    public OnPageChangedMsg (String pagepath) {
        setEventType("ON_PAGE_CHANGED_EVENT");
        this.pagepath = pagepath;
    }

    public String getPagepath() {
        return pagepath;
    }

    public void setPagepath(String pagepath) {
        this.pagepath = pagepath;
    }
}
