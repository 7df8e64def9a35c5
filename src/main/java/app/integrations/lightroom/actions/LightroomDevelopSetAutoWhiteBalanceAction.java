/*
 * Defines an action with no settings that sends a single fixed command to the Lightroom connection
 * on every run, with nothing after the pipe. Its constructor only sets the info keys read by the
 * base action. The layout method shows one localized label and no editable fields, so nothing a
 * user enters can reach doAction.
 */
package app.integrations.lightroom.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class LightroomDevelopSetAutoWhiteBalanceAction extends BaseAction {
    private static final long serialVersionUID = 1496522363472244450L;

    public static final String TYPE = "LR_SET_DEVELOP_AUTO_WHITE_BALANCE_ACTION";

    /**
     * Static and filled once at class load, so all instances share the same allowed contexts, and
     * a change here applies to every copy of the action.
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

    public LightroomDevelopSetAutoWhiteBalanceAction() {
        /** Important Settings **/
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("Lightroom.menu_item_auto_white_balance"));
        setInfo("kMN", Messages.getString("Lightroom.menu_item_auto_white_balance"));
        setInfo("kCI", 20);
        setInfo("kColorIndex", 15);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
        setInfo("link_ref", "lightroom-develop-apply-auto-white-balance");
    }

    @Override
    public void doAction(LocalStates localStates) {
    	// No LocalStates value is read, so the message is identical on every run. Delivery is left
    	// to sendMessage on the object returned by Lightroom.get().
    	Lightroom.get().sendMessage("SDAWB|");
    }

    @Override
    public HBox getActionLayout(int radius, int fontSizeDifference, int fontWeightDifference,
            int flaotingInfoRadius, int floatingInfoFontDifference) {
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED,
                Messages.getString("LightroomDevelopSetAutoWhiteBalanceAction.action_label_develop_apply_auto_white_balance"), true);
        return container;
    }
}
