/*
 * Sends one fixed command with an empty argument to the Lightroom connection on every run. No data
 * or LocalStates value is read, so each run sends the same message. The constructor sets the info
 * keys read by the base action, including a link_ref, and the layout is a single localized label.
 */
package app.integrations.lightroom.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class LightroomToggleZoomAction extends BaseAction {

    private static final long serialVersionUID = 1496522266472244450L;

    public static final String TYPE = "LR_SET_FULLSCREEN_MODE";

    /**
     * Context ids the action may be placed in, filled once at class load and shared by every
     * instance. Nothing inside this class reads them.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public LightroomToggleZoomAction() {
        /** Important Settings **/
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("Lightroom.menu_item_toggle_zoom"));
        setInfo("kMN", Messages.getString("Lightroom.menu_item_toggle_zoom"));
        setInfo("kCI", 20);
        setInfo("kColorIndex", 15);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
        setInfo("link_ref", "lightroom-toggle-zoom");
    }

    @Override
    public void doAction(LocalStates localStates) {
        Lightroom.get().sendMessage("TZ|");
    }

    @Override
    public HBox getActionLayout(int radius, int fontSizeDifference, int fontWeightDifference,
            int flaotingInfoRadius, int floatingInfoFontDifference) {
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("LightroomToggleZoomAction.action_label_toggle_zoom"), true);

        return container;
    }
}
