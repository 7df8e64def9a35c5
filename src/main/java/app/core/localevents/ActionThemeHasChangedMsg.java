/*
 * Tells the open editors that the action theme changed: the index is the id of the new action
 * renderer (see ThemeUtil.getActionRendererFromId).
 */
package app.core.localevents;

public class ActionThemeHasChangedMsg {

    private int index;

    public ActionThemeHasChangedMsg(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

}
