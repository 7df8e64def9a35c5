/*
 * Sets the default microphone volume in XSplit through XSplitApi. doAction sends the value stored
 * under "kV", while processConnectorValue forwards slider values from the connector named by
 * PREFIX_CONNECTOR. doButtonDown raises a shared AtomicBoolean and waits in a 50 ms polling loop
 * until doButtonUp lowers it, so the two calls must come from different threads. The layouts edit
 * the stored value with a 0 to 100 picker or, for hold, a -20 to 20 picker. Every layout method
 * reuses the single inherited container once any of them has built it.
 */
package app.integrations.xsplit.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.xsplit.XSplitApi;
import app.utils.Tools;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class XSplitSetVolumeMicAction extends BaseAction {

    private static final long serialVersionUID = 1455768212362233450L;

    public static final String TYPE = "XSPLIT_SET_VOLUME_MIC_ACTION";
    /**
     * One mutable set for the whole class, filled once by the static block.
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

    private static final String KEY_VOLUME = "kV";

    public static final String PREFIX_CONNECTOR = "xsplit_mic_volume_";

    /**
     * Written true by doButtonDown and false by doButtonUp; the atomic type makes the release
     * visible to the waiting thread.
     */
    private AtomicBoolean isPressing = new AtomicBoolean(false);

    public XSplitSetVolumeMicAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "XSplit Mic Volume");
        setInfo("kMN", Messages.getString("Action.xsplit_set_volume_default_mic"));
        setInfo("kCI", 8);
        setInfo("kColorIndex", 18);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("kISC", false); //is single command
        setInfo("link_ref", "xsplit-set-volume-main-mic");

        // Starts at 100, so the action sends 100 until the picker changes it.
        addData(KEY_VOLUME, 100);
    }

    @Override
    public void doAction(LocalStates localStates) {
        final int volume = (int) getData(KEY_VOLUME);

        // Forwards the stored value unchanged, so a stored 40 sends 40.
        XSplitApi.get().setVolumeDefaultMic(volume);
    }

    @Override
    public void processConnectorValue(int value) {
        final int volume = value;

        // Bypasses the stored value; the slider's number is sent directly and not saved.
        XSplitApi.get().setVolumeDefaultMic(volume);
    }

    @Override
    public String getSliderConnectorId() {
        return PREFIX_CONNECTOR;
    }

    @Override
    public void doButtonUp() {
        isPressing.set(false);
        super.doButtonUp();
    }

    @Override
    public void doButtonDown() {
        final int volume = (int) getData(KEY_VOLUME);

        isPressing.set(true);

        // wait until the button is released
        while (isPressing.get()) {
            Tools.sleep(50L);
        }

        super.doButtonDown();
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        if (container != null) {
            return container;
        }
        container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("XSplit.label_set_volume_of_default_mic"), true);
        // Limits entries to 0 to 100 in steps of 1 and saves each change under KEY_VOLUME.
        container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_VOLUME), 0, 100, 1, (newValue) -> {
            updateData(KEY_VOLUME, ((Integer) newValue).intValue());
        });
        container.addLabel(InlineActionContainer.SECTION_END, "%", true);
        return container;
    }

    @Override
    public Pane getSliderConnectorLayout() {
        // Shares the cache with the other layouts, so an existing container is returned unchanged.
        if (container != null) {
            return container;
        }
        container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_FULL, Messages.getString("XSplit.label_control_volume_of_default_mic"), true);
        return container;
    }

    @Override
    public Pane getHoldLayout() {
        if (container != null) {
            return container;
        }
        container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("XSplit.label_increase_volume_of_default_mic"), true);
        // Hold variant: -20 to 20, saved under the same key as the 0 to 100 picker.
        container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_VOLUME), -20, 20, 1, (newValue) -> {
            updateData(KEY_VOLUME, ((Integer) newValue).intValue());
        });
        container.addLabel(InlineActionContainer.SECTION_END, "%", true);
        return container;
    }
}
