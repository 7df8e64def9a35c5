/*
 * PubSub message posted when a graphics upgrade setting or the chosen option changes, asking the
 * open editor to store the upgrade's current settings. The type is the section code the option
 * belongs to (BaseUpgradeModel.FOR_BUTTON, FOR_PAGE, ...), so that e.g. the page view only stores
 * page settings.
 */
package app.upgrades.msg;

public class SaveGraphicsUpgradeSettingsMessage {
    private int type;

    public SaveGraphicsUpgradeSettingsMessage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
