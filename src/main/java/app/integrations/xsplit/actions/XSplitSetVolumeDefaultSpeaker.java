/*
 * Sets the default speaker volume in XSplit through XSplitApi. The volume is either a fixed value
 * stored under "kV" when the action runs, or a live value from a slider connector identified by
 * PREFIX_CONNECTOR. doButtonDown marks the button as pressed and then polls every 50 ms until
 * doButtonUp clears the shared AtomicBoolean, so release must arrive on another thread for the
 * wait to end. getActionLayout's picker keeps the stored value between 0 and 100, while
 * getHoldLayout offers -20 to 20 on the same key. All three layout methods share the inherited
 * container.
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

public class XSplitSetVolumeDefaultSpeaker extends BaseAction {

    private static final long serialVersionUID = 1499498212362233450L;

    public static final String TYPE = "XSPLIT_SET_VOLUME_ACTION";
    /**
     * Filled by the static block; the one set is shared by all instances.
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
    public static final String PREFIX_CONNECTOR = "xsplit_speaker_volume_";

    /**
     * Set by doButtonDown and cleared by doButtonUp; atomic so a clear made on one thread is seen
     * by the polling loop on another.
     */
    private AtomicBoolean isPressing = new AtomicBoolean(false);

    public XSplitSetVolumeDefaultSpeaker() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "XSplit Speaker Volume");
        setInfo("kMN", Messages.getString("Action.xsplit_set_volume_default_speaker"));
        setInfo("kCI", 8);
        setInfo("kColorIndex", 18);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("kISC", false); //is single command
        setInfo("link_ref", "xsplit-set-volume-main-speaker");

        // Seeds the stored volume at 100, so an unedited action sets 100.
        addData(KEY_VOLUME, 100);
    }

    @Override
    public void doAction(LocalStates localStates) {
        final int volume = (int) getData(KEY_VOLUME);

        // Sends the stored integer unchanged, for example 75 sends 75.
        XSplitApi.get().setVolumeDefaultSpeaker(volume);
    }

    @Override
    public void processConnectorValue(int value) {
        final int volume = value;

        // Slider values go straight to XSplit without being stored, so they don't change what
        // doAction later sends.
        XSplitApi.get().setVolumeDefaultSpeaker(volume);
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
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("XSplit.label_set_volume_of_default_speaker"), true);
        // Picker from 0 to 100 in steps of 1; each change is written back as an int under
        // KEY_VOLUME.
        container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_VOLUME), 0, 100, 1, (newValue) -> {
            updateData(KEY_VOLUME, ((Integer) newValue).intValue());
        });
        container.addLabel(InlineActionContainer.SECTION_END, "%", true);
        return container;
    }

    @Override
    public Pane getSliderConnectorLayout() {
        // If another layout method built the container first, that one is returned; otherwise the
        // layout holds only a label, since slider values arrive through processConnectorValue.
        if (container != null) {
            return container;
        }
        container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_FULL, Messages.getString("XSplit.label_control_volume_of_default_speaker"), true);
        return container;
    }

    @Override
    public Pane getHoldLayout() {
        if (container != null) {
            return container;
        }
        container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("XSplit.label_increase_volume_of_default_speaker"), true);
        // Same key as the 0 to 100 picker, but bounded to -20 through 20.
        container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_VOLUME), -20, 20, 1, (newValue) -> {
            updateData(KEY_VOLUME, ((Integer) newValue).intValue());
        });
        container.addLabel(InlineActionContainer.SECTION_END, "%", true);
        return container;
    }
}
