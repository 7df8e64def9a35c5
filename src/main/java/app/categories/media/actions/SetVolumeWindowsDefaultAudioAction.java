/*
 * Sets the system default Windows volume for either output or input, with no endpoint to choose.
 * Every trigger path, whether action, slider, dial or integer connector, posts
 * SetDefaultWindowsVolumeMsg with the stored source type. The volume comes from the stored value
 * or the incoming one. The layouts only let the user pick the type, plus a volume for the plain
 * action.
 */
package app.categories.media.actions;

import app.categories.media.localevents.SetDefaultWindowsVolumeMsg;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.PubSub;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Set the Windows audio default volume.
 *
 */
public class SetVolumeWindowsDefaultAudioAction extends BaseAction {

    private static final long serialVersionUID = 1497792276372233450L;

    public static final String TYPE = "SET_WINDOWS_DEFAULT_VOLUME_ACTION";
    /**
     * Public and filled once by the static block below; nothing in this class reads it.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    public static final int AUDIO_TYPE_OUTPUT = 0;
    public static final int AUDIO_TYPE_INPUT = 1;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
        IS_ALLOWED_IN.add(6);
        IS_ALLOWED_IN.add(8);
    }

    /**
     * Same key strings as the per-source action, each holding an Integer that is unboxed with a
     * cast in every handler.
     */
    private static final String KEY_VOLUME = "kV"; // Int
    private static final String KEY_SOURCE_TYPE = "kSrcT"; // Int

    /**
     * Defaults are output type and volume 30, with a 0 to 100 range at scale 1 that matches the
     * integer picker.
     */
    public SetVolumeWindowsDefaultAudioAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Set Current Windows Audio Volume");
        setInfo("kMN", Messages.getString("Action.media_set_volume_windows_default_audio"));
        setInfo("kCI", 4);
        setInfo("kColorIndex", 11);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", true);
        setInfo("kIKC", true);
        setInfo("link_ref", "set_volume_default_windows_audio_source");
        setInfo("orderNr", 12);

        addData(KEY_VOLUME, 30);
        addData(KEY_SOURCE_TYPE, AUDIO_TYPE_OUTPUT);
        updateData("kRangeScale", 1.0d);
        updateData("kRangeStart", 0.0d);
        updateData("kRangeEnd", 100.0d);
    }

    @Override
    public void doAction(LocalStates localStates) {
        // Uses only the stored type and stored volume, with no lookup step, so each trigger posts
        // exactly one message.
        int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
        int volume = (Integer) getData(KEY_VOLUME);

        PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, volume));
    }

    @Override
    public void processConnectorValue(int value) {
        int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
        PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, value));
    }

    @Override
    public void processConnectorValue(double value) {
        // Cast to int truncates toward zero, so 67.8 is posted as 67.
        int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
        PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, (int) value));
    }

    @Override
    public void processDialValue(double value, int precision) {
        int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
        PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, (int) value));
    }

    @Override
    public String getSliderConnectorId() {
        // The id ends with the type number: "connectorWinDefaultVolume0" for output and
        // "connectorWinDefaultVolume1" for input.
        int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
        return "connectorWinDefaultVolume" + sourceType;
    }

    @Override
    public String getDialConnectorId() {
        int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
        return "connectorWinDefaultVolume" + sourceType;
    }

    @Override
    public void doButtonDown() {

    }

    @Override
    public void doButtonUp() {

    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {

        ArrayList<Object> sourceTypesList = new ArrayList<>();
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeWindowsAudioSourceAction.source_prefix"), true);
        container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, getAudioOutputTypeString((Integer) getData(KEY_SOURCE_TYPE)), sourceTypesList,
                (newValue) -> {
                    // Only the type is stored; there is no endpoint list here to reload.
                    updateData(KEY_SOURCE_TYPE, getSourceTypeByString((String) newValue));
                });

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("SetVolumeWindowsAudioSourceAction.source_postfix"), true);
        container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (Integer) getData(KEY_VOLUME), 0, 100, 1, (newValue) -> {
            updateData(KEY_VOLUME, newValue);
        });

        container.addLabel(InlineActionContainer.SECTION_END, "%", true);
        return container;
    }

    @Override
    public Pane getSliderConnectorLayout() {

        // The slider layout has no volume picker, because the slider supplies the value.
        ArrayList<Object> sourceTypesList = new ArrayList<>();
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeWindowsAudioSourceAction.slider_control_prefix"));
        container.addList(InlineActionContainer.SECTION_END, String.class, getAudioOutputTypeString((Integer) getData(KEY_SOURCE_TYPE)), sourceTypesList,
                (newValue) -> {
                    updateData(KEY_SOURCE_TYPE, getSourceTypeByString((String) newValue));
                });
        return container;
    }

    @Override
    public Pane getDialConnectorLayout() {

        // Same controls as the slider layout; the dial value arrives through processDialValue.
        ArrayList<Object> sourceTypesList = new ArrayList<>();
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeWindowsAudioSourceAction.slider_control_prefix"));
        container.addList(InlineActionContainer.SECTION_END, String.class, getAudioOutputTypeString((Integer) getData(KEY_SOURCE_TYPE)), sourceTypesList,
                (newValue) -> {
                    updateData(KEY_SOURCE_TYPE, getSourceTypeByString((String) newValue));
                });
        return container;
    }

    /**
     * Any stored value other than AUDIO_TYPE_INPUT is shown as output.
     */
    private String getAudioOutputTypeString(int audioType) {
        if (audioType == AUDIO_TYPE_INPUT) {
            return Messages.getString("WindowsAudio.source_type_input");
        }
        return Messages.getString("WindowsAudio.source_type_output");
    }

    /**
     * Only the input label, matched ignoring case, gives AUDIO_TYPE_INPUT; any other string maps
     * to output.
     */
    private int getSourceTypeByString(String value) {
        if (value.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
            return AUDIO_TYPE_INPUT;
        }
        return AUDIO_TYPE_OUTPUT;
    }
}
