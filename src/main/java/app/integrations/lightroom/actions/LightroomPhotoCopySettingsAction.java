/*
 * Sends either a copy-settings or a paste-settings command to the Lightroom connection, chosen by
 * the integer stored under option. The layout builds a two-entry list whose keys 0 and 1 are
 * written back to option on selection. doAction sends the paste command for 1 and the copy command
 * for anything else, so a new action, whose option starts at 0, copies. Neither command carries an
 * argument after the pipe.
 */
package app.integrations.lightroom.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class LightroomPhotoCopySettingsAction extends BaseAction {
    private static final long serialVersionUID = 1496590166472256550L;

    public static final String TYPE = "LR_PHOTO_COPY_SETTINGS_ACTION";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public LightroomPhotoCopySettingsAction() {
        /** Important Settings **/
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("Lightroom.menu_item_copy_photo_settings"));
        setInfo("kMN", Messages.getString("Lightroom.menu_item_copy_photo_settings"));
        setInfo("kCI", 20);
        setInfo("kColorIndex", 15);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
        setInfo("link_ref", "lightroom-copy-paste-photo-settings");

        /** Content Settings **/
        updateData("option", 0);
    }

    @Override
    public void doAction(LocalStates localStates) {
        int option = (int) getData("option");
        // Only 1 selects paste; 0 and any unexpected value fall through to copy, so an
        // out-of-range option still sends a message.
        if (option == 1) {
            // Paste
            Lightroom.get().sendMessage("PPS|");
        } else {
            // Copy
            Lightroom.get().sendMessage("PCS|");
        }
    }

    @Override
    public HBox getActionLayout(int radius, int fontSizeDifference, int fontWeightDifference,
            int flaotingInfoRadius, int floatingInfoFontDifference) {
        InlineActionContainer container = new InlineActionContainer(this);

        ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
        options.add(new IntStringPair(0, Messages.getString("General_copy")));
        options.add(new IntStringPair(1, Messages.getString("General.paste")));

        // The current option is looked up in the same list to preselect it. Selecting writes the
        // chosen pair's key, which keeps the stored value at 0 or 1.
        container.addList(InlineActionContainer.SECTION_START, IntStringPair.class,
                IntStringPair.getFromIntValue((Integer) getData("option"), options), options,
                data -> updateData("option", ((IntStringPair) data).getKey()));

        container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("LightroomPhotoCopySettingsAction.action_label_copy_photo_settings"));

        return container;
    }
}
