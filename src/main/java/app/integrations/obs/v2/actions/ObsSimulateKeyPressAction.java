/*
 * Triggers an OBS hotkey by key sequence, keeping the chosen key and four modifier flags in the
 * inherited data map through addData, getData and updateData. doAction reads those entries, builds
 * a TriggerHotkeyByKeySequence request and queues it on the Obs singleton. getActionLayout builds
 * a cached row with a key list and a modifier checklist, and the checklist encodes its selection
 * as comma-separated indexes 0 to 3.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.obs.ObsKeys;
import app.integrations.obs.pluginv5.ObsV5Message;
import app.integrations.obs.v2.Obs;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class ObsSimulateKeyPressAction extends BaseAction {

    public static final String TYPE = "OBS_PRESS_KEY_COMBO_ACTION";
    /**
     * Filled by the static block with the same values ObsSetVolumeSourceAction uses.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    private static final String KEY_SELECTED_KEY = "kSK";
    private static final String KEY_IS_SHIFT = "kiS";
    private static final String KEY_IS_ALT = "kiA";
    private static final String KEY_IS_CTRL = "kiCT";
    private static final String KEY_IS_CMD = "kiCM";

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public ObsSimulateKeyPressAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("ObsAction.title_trigger_hotkey"));
        setInfo("kMN", Messages.getString("ObsAction.title_trigger_hotkey"));
        setInfo("kCI", 6);
        setInfo("kColorIndex", 9);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("link_ref", "obs-trigger-hotkey");

        // Defaults data
        addData(KEY_SELECTED_KEY, "");
        // Flags are stored as the ints 0 and 1; doAction and the layout cast them to int, so
        // storing any other type here or through updateData would fail at that cast.
        addData(KEY_IS_SHIFT, 0);
        addData(KEY_IS_ALT, 0);
        addData(KEY_IS_CTRL, 0);
        addData(KEY_IS_CMD, 0);
    }

    @Override
    public void doAction(LocalStates localStates) {

        // The key defaults to an empty string, which is sent as is if none was chosen.
        String key = (String) getData(KEY_SELECTED_KEY);
        boolean isShift = ((int) getData(KEY_IS_SHIFT)) == 1;
        boolean isAlt = ((int) getData(KEY_IS_ALT)) == 1;
        boolean isCtrl = ((int) getData(KEY_IS_CTRL)) == 1;
        boolean isCmd = ((int) getData(KEY_IS_CMD)) == 1;

        JSONObject data = new JSONObject();
        data.put("keyId", key);
        // Advanced optional
        if (isShift || isAlt || isCtrl || isCmd) {
            JSONObject modifiers = new JSONObject();

            if (isShift)
                modifiers.put("shift", true);
            if (isAlt)
                modifiers.put("alt", true);
            if (isCtrl)
                modifiers.put("control", true);
            if (isCmd)
                modifiers.put("command", true);

            data.put("keyModifiers", modifiers);
        }
        ObsV5Message msg = new ObsV5Message("TriggerHotkeyByKeySequence", data);

        // Queued on the Obs singleton; doAction does not wait for a reply.
        Obs.get().addMessageToQueue(msg);
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {

        // Built once and reused on later calls.
        if (container != null)
            return container;

        // Hardcoded shift 0 ; alt 1 ; ctrl 2 ; cmd 3
        ArrayList<IntStringPair> keyOptions = new ArrayList<>();
        // These indexes must match both the string built below and the digit checks in the
        // checklist callback.
        keyOptions.add(new IntStringPair(0, "Shift"));
        keyOptions.add(new IntStringPair(1, "Alt"));
        keyOptions.add(new IntStringPair(2, "Control"));
        keyOptions.add(new IntStringPair(3, "Command (Mac Only)"));

        container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsSimulateKeyPressAction.prefix"));

        // Each selection writes the key straight into the data map.
        container.addListV2(InlineActionContainer.SECTION_MIDDLE, String.class, (String) getData(KEY_SELECTED_KEY), ObsKeys.hotkeys, newValue -> {
            updateData(KEY_SELECTED_KEY, (String) newValue);
        });

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSimulateKeyPressAction.label_with_modifiers"));

        boolean isShift = ((int) getData(KEY_IS_SHIFT)) == 1;
        boolean isAlt = ((int) getData(KEY_IS_ALT)) == 1;
        boolean isCtrl = ((int) getData(KEY_IS_CTRL)) == 1;
        boolean isCmd = ((int) getData(KEY_IS_CMD)) == 1;

        String currentModifiers = "";
        if (isShift)
            currentModifiers += ",0";
        if (isAlt)
            currentModifiers += ",1";
        if (isCtrl)
            currentModifiers += ",2";
        if (isCmd)
            currentModifiers += ",3";

        // Strips only the leading comma: Shift and Ctrl build ",0,2", which becomes "0,2"; with no
        // flags the string stays empty.
        currentModifiers = currentModifiers.replaceFirst(",", "");

        container.addCheckList(InlineActionContainer.SECTION_END, keyOptions, currentModifiers, val -> {
            String selectedOptions = (String) val;

            // A substring test is enough because every index is a single digit from 0 to 3, so
            // "0,3" sets Shift and Cmd and clears Alt and Ctrl.
            if (selectedOptions.contains("0")) {
                updateData(KEY_IS_SHIFT, 1);
            } else {
                updateData(KEY_IS_SHIFT, 0);
            }

            if (selectedOptions.contains("1")) {
                updateData(KEY_IS_ALT, 1);
            } else {
                updateData(KEY_IS_ALT, 0);
            }

            if (selectedOptions.contains("2")) {
                updateData(KEY_IS_CTRL, 1);
            } else {
                updateData(KEY_IS_CTRL, 0);
            }

            if (selectedOptions.contains("3")) {
                updateData(KEY_IS_CMD, 1);
            } else {
                updateData(KEY_IS_CMD, 0);
            }

        });

        return container;
    }

}
