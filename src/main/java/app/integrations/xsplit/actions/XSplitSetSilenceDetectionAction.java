/*
 * Lets a button switch XSplit silence detection on or off through XSplitApi. The choice is one
 * integer under "kV", seeded with 0 in the constructor, where 0 means off and anything else means
 * on. Both layout methods offer an off/on list whose selection overwrites that integer with 0 or
 * 1. doAction and doButtonDown send the stored state and doButtonUp sends its inverse. The
 * inherited container is shared, so the first layout built is also what the other layout method
 * returns.
 */
package app.integrations.xsplit.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.xsplit.XSplitApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class XSplitSetSilenceDetectionAction extends BaseAction {

    private static final long serialVersionUID = 1487658212362214450L;

    public static final String TYPE = "XSPLIT_SET_SILENCE_DETECTION_ACTION";
    /**
     * Populated once by the static block and shared across all instances of the class.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(2);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Stores the toggle choice, 0 for off and 1 for on, despite the key name.
     */
    private static final String KEY_VOLUME = "kV";

    private AtomicBoolean isPressing = new AtomicBoolean(false);

    public XSplitSetSilenceDetectionAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "XSplit Silence Detection");
        setInfo("kMN", Messages.getString("Action.xsplit_set_silence_detection"));
        setInfo("kCI", 8);
        setInfo("kColorIndex", 18);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", true);
        setInfo("kISC", false); //is single command
        setInfo("link_ref", "xsplit-set-silence-detection");

        addData(KEY_VOLUME, 0);
    }

    @Override
    public void doAction(LocalStates localStates) {
        final int volume = (int) getData(KEY_VOLUME);
        // Non-zero means enable, so the seeded 0 disables silence detection.
        XSplitApi.get().setSilenceDetection(volume != 0);
    }

    @Override
    public void doButtonUp() {
        final int volume = (int) getData(KEY_VOLUME);
        // Release flips the pressed state: with 1 stored, press sends true and this sends false;
        // with 0 stored, press sends false and this sends true.
        XSplitApi.get().setSilenceDetection(volume == 0 ? true : false);
        super.doButtonUp();
    }

    @Override
    public void doButtonDown() {
        final int volume = (int) getData(KEY_VOLUME);


        XSplitApi.get().setSilenceDetection(volume != 0);

        super.doButtonDown();
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // A container built earlier by either layout method is returned as is, so nothing is
        // rebuilt.
        if (container != null) {
            return container;
        }
        final ArrayList<IntStringPair> alertActions = new ArrayList<IntStringPair>();
        alertActions.add(new IntStringPair(0, Messages.getString("General.turn_off")));
        alertActions.add(new IntStringPair(1, Messages.getString("General.turn_on")));
        container = new InlineActionContainer(this);
        // The chosen pair's key becomes the stored value, 0 for the off entry and 1 for the on
        // entry.
        container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairFromId((int) getData(KEY_VOLUME)), alertActions, newvalue -> {
            updateData(KEY_VOLUME, ((IntStringPair) newvalue).getKey());
        });
        container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("XSplit.label_switch_silence_detection_enabled_postfix"), true);
        return container;
    }

    @Override
    public Pane getHoldLayout() {
        if (container != null) {
            return container;
        }
        final ArrayList<IntStringPair> alertActions = new ArrayList<IntStringPair>();
        alertActions.add(new IntStringPair(0, Messages.getString("General.turn_off")));
        alertActions.add(new IntStringPair(1, Messages.getString("General.turn_on")));
        container = new InlineActionContainer(this);
        container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairFromId((int) getData(KEY_VOLUME)), alertActions, newvalue -> {
            updateData(KEY_VOLUME, ((IntStringPair) newvalue).getKey());
        });
        // Differs from getActionLayout only in the trailing label text.
        container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("XSplit.label_switch_on_hold_silence_detection_enabled_postfix"), true);
        return container;
    }

    /**
     * Builds the pair used as the list's starting selection; only 1 yields the on entry, and any
     * other id yields a pair with key 2 and the off label.
     */
    private IntStringPair getPairFromId(int id) {
        switch (id) {
            case 1:
                return new IntStringPair(1, Messages.getString("General.turn_on"));

            default:
                return new IntStringPair(2, Messages.getString("General.turn_off"));
        }
    }
}
