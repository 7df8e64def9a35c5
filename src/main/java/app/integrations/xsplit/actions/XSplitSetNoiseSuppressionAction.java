/*
 * Lets a button switch XSplit noise suppression on or off through XSplitApi. It keeps one integer
 * under "kV", where 0 means off and any other value means on. The constructor seeds that value
 * with 0, and the layouts show an off/on list that writes 0 or 1 back into it. doAction and
 * doButtonDown apply the stored state, while doButtonUp applies its opposite. Both layout methods
 * share the inherited container, so whichever is built first is returned by later calls to either.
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

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class XSplitSetNoiseSuppressionAction extends BaseAction {

    private static final long serialVersionUID = 1487658212368514450L;

    public static final String TYPE = "XSPLIT_SET_NOISE_SUPPRESSION_ACTION";
    /**
     * Filled once in the static block below; as a public static set it is shared by every
     * instance.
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
     * Holds 0 for off or 1 for on; the layout lists write it and every trigger method reads it.
     */
    private static final String KEY_VOLUME = "kV";

    public XSplitSetNoiseSuppressionAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "XSplit Noise Suppression");
        setInfo("kMN", Messages.getString("Action.xsplit_set_noise_suppression"));
        setInfo("kCI", 8);
        setInfo("kColorIndex", 18);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", true);
        setInfo("kISC", false); // is single command
        setInfo("link_ref", "xsplit-set-noise-suppression");

        addData(KEY_VOLUME, 0);
    }

    @Override
    public void doAction(LocalStates localStates) {
        final int volume = (int) getData(KEY_VOLUME);

        // Any non-zero value counts as on, so the default 0 turns suppression off.
        XSplitApi.get().setNoiseSuppression(volume != 0);
    }

    @Override
    public void doButtonUp() {
        final int volume = (int) getData(KEY_VOLUME);

        // On release, sends the inverse of the stored state: stored 1 sends false and stored 0
        // sends true, the opposite of what doButtonDown applied.
        XSplitApi.get().setNoiseSuppression(volume == 0 ? true : false);

        super.doButtonUp();
    }

    @Override
    public void doButtonDown() {
        final int volume = (int) getData(KEY_VOLUME);
        XSplitApi.get().setNoiseSuppression(volume != 0);
        super.doButtonDown();
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // Reuses the cached container, so the list and label are built once per instance.
        if (container != null) {
            return container;
        }
        final ArrayList<IntStringPair> alertActions = new ArrayList<IntStringPair>();
        alertActions.add(new IntStringPair(0, Messages.getString("General.turn_off")));
        alertActions.add(new IntStringPair(1, Messages.getString("General.turn_on")));
        container = new InlineActionContainer(this);
        // Stores the key of the chosen pair, so picking the on entry writes 1 and the off entry
        // writes 0.
        container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, getPairFromId((int) getData(KEY_VOLUME)), alertActions, newvalue -> {
            updateData(KEY_VOLUME, ((IntStringPair) newvalue).getKey());
        });
        container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("XSplit.label_switch_noise_suppression_enabled_postfix"), true);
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
        container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("XSplit.label_switch_on_hold_noise_suppression_enabled_postfix"), true);
        return container;
    }

    /**
     * Gives the list its initial selection: 1 maps to the on entry, and every other value takes
     * the default branch, which pairs key 2 with the off label.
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
