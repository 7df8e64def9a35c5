/*
 * Sends one fixed command string with an empty argument to the Lightroom connection each time the
 * action runs. The constructor fills the info keys that the base action reads for type, menu names
 * and flags. doAction only forwards the command, and getActionLayout builds a single-label inline
 * row for display.
 */
package app.integrations.lightroom.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class LightroomDevelopSetAutoToneAction extends BaseAction {

    private static final long serialVersionUID = 1496522266472244450L;

    public static final String TYPE = "LR_SET_DEVELOP_AUTO_TONE";

    /**
     * Integer contexts the action may be used in, filled once when the class loads. Every instance
     * shares this set, so changing it affects all of them.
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

    public LightroomDevelopSetAutoToneAction() {
        /** Important Settings **/
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("Lightroom.menu_item_auto_tone"));
        setInfo("kMN", Messages.getString("Lightroom.menu_item_auto_tone"));
        setInfo("kCI", 20);
        setInfo("kColorIndex", 15);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
        setInfo("link_ref", "lightroom-develop-apply-auto-tone");
    }

    @Override
    public void doAction(LocalStates localStates) {
        Lightroom.get().sendMessage("SDAT|");
    }

    @Override
    public HBox getActionLayout(int radius, int fontSizeDifference, int fontWeightDifference,
            int flaotingInfoRadius, int floatingInfoFontDifference) {
        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED,
                Messages.getString("LightroomDevelopSetAutoToneAction.action_label_develop_apply_auto_tone"), true);
        return container;
    }
}
