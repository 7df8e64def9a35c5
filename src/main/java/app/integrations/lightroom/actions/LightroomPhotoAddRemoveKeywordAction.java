/*
 * Sends a command that adds a keyword or removes one, through the Lightroom connection. Two data
 * values drive it. option is an integer picked from a two-entry list, where 1 means remove and any
 * other value means add. keyword is free text that may contain state placeholders. The layout
 * edits both values, and doAction reads them, checks the keyword, resolves placeholders against
 * LocalStates and chooses the command.
 */
package app.integrations.lightroom.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class LightroomPhotoAddRemoveKeywordAction extends BaseAction {
    private static final long serialVersionUID = 1496590166472256550L;

    public static final String TYPE = "LR_PHOTO_ADD_REMOVE_KEYWORD_ACTION";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public LightroomPhotoAddRemoveKeywordAction() {
        /** Important Settings **/
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("Lightroom.menu_item_photo_add_remove_keyword"));
        setInfo("kMN", Messages.getString("Lightroom.menu_item_photo_add_remove_keyword"));
        setInfo("kCI", 20);
        setInfo("kColorIndex", 15);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
        setInfo("link_ref", "lightroom-photo-add-remove-keyword");

        /** Content Settings **/
        updateData("option", 0);
        updateData("keyword", "");
    }

    @Override
    public void doAction(LocalStates localStates) {
        // The cast unboxes the stored Integer, so option must be present. The constructor stores
        // 0, which makes a new action add rather than remove.
        int option = (int) getData("option");
        String keyword = (String) getData("keyword");

        // The emptiness check runs on the text before placeholder replacement, so a keyword made
        // only of placeholders passes even if they resolve to nothing.
        if (keyword == null || keyword.isBlank()) {
            Logger.get().logError("Lightroom", "You have not specified a keyword, action is not executed.");
            return;
        }

        keyword = StateStore.formatWithStateReplacement(keyword, localStates);

        // Only 1 takes the remove branch. Any other stored value sends the add command, so every
        // run that passes the keyword check sends exactly one message.
        if (option == 1) {
            // Remove
            Lightroom.get().sendMessage("PRK|" + keyword);
        } else {
            // Add
            Lightroom.get().sendMessage("PAK|" + keyword);
        }
    }

    @Override
    public HBox getActionLayout(int radius, int fontSizeDifference, int fontWeightDifference,
            int flaotingInfoRadius, int floatingInfoFontDifference) {
        InlineActionContainer container = new InlineActionContainer(this);

        // Keys 0 and 1 must match the branch in doAction, because the list writes the selected
        // pair's key straight into option.
        ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
        options.add(new IntStringPair(0, Messages.getString("General_add")));
        options.add(new IntStringPair(1, Messages.getString("General.remove")));

        container.addList(InlineActionContainer.SECTION_START, IntStringPair.class,
                IntStringPair.getFromIntValue((Integer) getData("option"), options), options,
                data -> updateData("option", ((IntStringPair) data).getKey()));

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LightroomPhotoAddRemoveKeywordAction.action_label_add_remove_keyword_postfix"));
        container.addText(InlineActionContainer.SECTION_END, (String) getData("keyword"), value -> updateData("keyword", value));

        return container;
    }
}
