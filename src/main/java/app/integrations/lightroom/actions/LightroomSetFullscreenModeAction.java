/*
 * Sends a fullscreen-mode command to the Lightroom connection with one of two codes chosen by the
 * user. The choice is stored as an integer under kV, starting at 1. The layout shows it through a
 * list built by getOptions, preselected by getPairFromId, and writes the pair key back on change.
 * doAction turns that key into a code string with getCodeFromId.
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

public class LightroomSetFullscreenModeAction extends BaseAction {

    private static final long serialVersionUID = 1496522266472244450L;

    public static final String TYPE = "LR_SET_OLD_FULLSCREEN_MODE";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private static final String KEY_VALUE = "kV";

    public LightroomSetFullscreenModeAction() {
        /** Important Settings **/
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("Lightroom.set_fullscreen_mode"));
        setInfo("kMN", Messages.getString("Lightroom.set_fullscreen_mode"));
        setInfo("kCI", 20);
        setInfo("kColorIndex", 15);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);

        addData(KEY_VALUE, 1);
    }

    /**
     * Any id other than 1 shows as the Preview pair, so the list still gets a selection for an
     * unknown stored id.
     */
    private IntStringPair getPairFromId(int id) {
        switch (id) {
        case 1:
            return new IntStringPair(1, "Hide Panels");
        default:
            return new IntStringPair(0, "Preview");
        }
    }

    /**
     * Builds the same two pairs as getPairFromId, as new objects on each call. Keys 0 and 1 are
     * what the list writes back into kV.
     */
    private ArrayList<IntStringPair> getOptions() {
        ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
        options.add(new IntStringPair(0, "Preview"));
        options.add(new IntStringPair(1, "Hide Panels"));

        return options;
    }

    /**
     * Keys must match getOptions: 0 gives "prev", 1 gives "hide", and any other id gives an empty
     * code. The message is still sent then, as "SFM|" with nothing after the pipe.
     */
    private String getCodeFromId(int data) {
        switch (data) {
        case 0:
            // Preview
            return "prev";
        case 1:
            // Hide
            return "hide";
        default:
            return "";
        }
    }

    @Override
    public void doAction(LocalStates localStates) {
        String code = getCodeFromId((Integer) getData(KEY_VALUE));

        Lightroom.get().sendMessage("SFM|" + code);
    }

    @Override
    public HBox getActionLayout(int radius, int fontSizeDifference, int fontWeightDifference,
            int flaotingInfoRadius, int floatingInfoFontDifference) {
        InlineActionContainer container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LightroomSetFullscreenModeAction.prefix_set_fullscreen_mode"), true);

        container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairFromId((Integer) getData(KEY_VALUE)), getOptions(),
                newValue -> updateData(KEY_VALUE, ((IntStringPair) newValue).getKey()));

        return container;
    }
}
