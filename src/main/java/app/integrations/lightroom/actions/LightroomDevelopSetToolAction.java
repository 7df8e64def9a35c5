/*
 * Lets the user pick a develop tool from Lightroom.developTools and sends that tool's string code
 * when run. The choice lives only as an integer under the data key toolId. The layout's list reads
 * it to preselect the matching pair and writes the chosen pair's int value back on change.
 * doAction maps the integer to its string through the same list before building the message.
 */
package app.integrations.lightroom.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.objects.TranslatableIntStringPair;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class LightroomDevelopSetToolAction extends BaseAction {

    private static final long serialVersionUID = 1496522266472244450L;

    public static final String TYPE = "LR_SET_DEVELOP_TOOL";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public LightroomDevelopSetToolAction() {
        /** Important Settings **/
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("Lightroom.menu_item_set_develop_tool"));
        setInfo("kMN", Messages.getString("Lightroom.menu_item_set_develop_tool"));
        setInfo("kCI", 20);
        setInfo("kColorIndex", 15);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
        setInfo("link_ref", "lightroom-develop-set-tool");

        /** Content **/
        updateData("toolId", 0);
    }

    @Override
    public void doAction(LocalStates localStates) {
        // toolId holds an Integer set by the constructor (0) or by the list callback. It is turned
        // into a code through the same developTools list the layout shows, so the selected id and
        // the sent code stay paired. With toolId 0, the pair in developTools whose int value is 0
        // supplies the text appended after the pipe.
        String code = TranslatableIntStringPair.getStringValueFromIntValue((Integer) getData("toolId"),
                Lightroom.developTools);

        Lightroom.get().sendMessage("SDT|" + code);
    }

    @Override
    public HBox getActionLayout(int radius, int fontSizeDifference, int fontWeightDifference,
            int flaotingInfoRadius, int floatingInfoFontDifference) {
        InlineActionContainer container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LightroomDevelopSetToolAction.prefix_set_develop_tool"));
        container.addList(InlineActionContainer.SECTION_END, TranslatableIntStringPair.class,
                TranslatableIntStringPair.getFromIntValue((Integer) getData("toolId"), Lightroom.developTools),
                Lightroom.developTools, newValue -> updateData("toolId", ((TranslatableIntStringPair) newValue).getIntValue()));

        return container;
    }
}
