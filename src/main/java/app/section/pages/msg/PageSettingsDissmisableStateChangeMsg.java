/*
 * PubSub message carrying one flag that tells PageSettingsStage whether it may close itself when
 * it loses focus.
 */
package app.section.pages.msg;

public class PageSettingsDissmisableStateChangeMsg {
    private boolean isDismissable = false;

    public PageSettingsDissmisableStateChangeMsg(boolean is) {
        this.isDismissable = is;
    }

    public boolean isDismissable() {
        return isDismissable;
    }

    public void setDismissable(boolean dismissable) {
        isDismissable = dismissable;
    }
}
