/*
 * Sets the volume of one chosen Windows audio endpoint. The endpoint can be picked for output or
 * input, and the action can be triggered directly or driven by a slider or dial connector. The
 * layout methods build a type list and a source combo box, and loadSource fills that box from
 * WindowsAudioApi, so getIdFromName can turn the picked name into a stored id. At run time, every
 * trigger path first tries once to re-resolve the stored id from the stored name. It then posts
 * either a default-volume message, for the two Main ids, or a per-source volume message on PubSub.
 */
package app.categories.media.actions;

import app.categories.media.localevents.SetDefaultWindowsVolumeMsg;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.audio.WindowsAudioApi;
import app.core.audio.WindowsAudioSource;
import app.core.audio.msg.SetVolumeWindowsAudioSourceMsg;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.PubSub;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Set the Windows audio endpoint volume.
 *
 */
public class SetVolumeWindowsAudioSourceAction extends BaseAction {
    private static final long serialVersionUID = 1497792276372233450L;

    public static final String TYPE = "SET_WINDOWS_SOURCE_VOLUME_ACTION";
    /**
     * Public and filled once by the static block below; nothing in this class reads it.
     */
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    /**
     * Stored under KEY_SOURCE_TYPE; the helpers treat only 1 as input, so any other stored value
     * is shown and handled as output.
     */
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
     * The display name is kept alongside the id so the id can be looked up again by name when an
     * action first runs.
     */
    private static final String KEY_SOURCE = "kS"; // String
    private static final String KEY_SOURCE_ID = "kSi"; // String
    private static final String KEY_VOLUME = "kV"; // Int
    private static final String KEY_SOURCE_TYPE = "kSrcT"; // Int

    /**
     * Replaced by the box that addList returns each time a layout is built, so loadSource and the
     * type lambdas always fill the most recently built box.
     */
    private ComboBox<Object> winAudioSourcesComboBox = new ComboBox<Object>();

    /**
     * Defaults: no source, volume 30, output type; the kRange entries span 0 to 100 with scale 1,
     * the same bounds as the integer picker.
     */
    public SetVolumeWindowsAudioSourceAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Set Windows Audio Source Volume");
        setInfo("kMN", Messages.getString("Action.media_set_volume_windows_audio_source"));
        setInfo("kCI", 4);
        setInfo("kColorIndex", 11);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", true);
        setInfo("kIKC", true);
        setInfo("link_ref", "set_volume_windows_audio_source");
        setInfo("orderNr", 13);
        addData(KEY_SOURCE, "");
        addData(KEY_SOURCE_ID, "");
        addData(KEY_VOLUME, 30);
        addData(KEY_SOURCE_TYPE, AUDIO_TYPE_OUTPUT);
        updateData("kRangeScale", 1.0d);
        updateData("kRangeStart", 0.0d);
        updateData("kRangeEnd", 100.0d);
    }

    /**
     * Cache of the endpoints for the current type, replaced by loadSource and searched by
     * getIdFromName; it stays empty until a layout method has run.
     */
    private ArrayList<WindowsAudioSource> winAudioSources = new ArrayList<WindowsAudioSource>();
    /**
     * Per instance and starts false; it turns true once a lookup returns a non-blank id, so while
     * lookups return blank the lookup is repeated on every trigger.
     */
    private boolean hasUpdatedSourceId = false;

    @Override
    public void doAction(LocalStates localStates) {
        // sourceId is read before the lookup below and replaced by an id refreshed by updateData,
        // so the refreshed id is used on this trigger too.
        String sourceId = (String) getData(KEY_SOURCE_ID);
        int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
        int volume = (Integer) getData(KEY_VOLUME);
       
        if (!hasUpdatedSourceId) {
            String audioId = WindowsAudioApi.get().getAudioIdByName(sourceType, (String) getData(KEY_SOURCE), sourceId);
            // Non-blank and different, for example stored "a1" but found "b2": store "b2" and stop
            // looking. Non-blank and equal: just stop looking. Blank: store nothing and try again
            // next time.
            if (!audioId.isBlank() && !audioId.equalsIgnoreCase(sourceId)) {
                updateData(KEY_SOURCE_ID, audioId);
                sourceId = audioId;
                hasUpdatedSourceId = true;
            } else if (!audioId.isBlank()) {
                hasUpdatedSourceId = true;
            }
        }
        
        // The two Main ids route to SetDefaultWindowsVolumeMsg using only type and volume; every
        // other id, including an empty one, is posted as a per-source message.
        if (sourceId.equalsIgnoreCase("MainAudioOutVolume")) {
            PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, volume));
        } else if (sourceId.equalsIgnoreCase("MainAudioInVolume")) {
            PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, volume));
        } else {
            PubSub.get().post(new SetVolumeWindowsAudioSourceMsg(sourceId, sourceType, volume));
        }
    }

    /**
     * Same resolve-then-route steps as doAction, but the incoming connector value replaces the
     * stored KEY_VOLUME.
     */
    @Override
    public void processConnectorValue(int value) {
        String sourceId = (String) getData(KEY_SOURCE_ID);
        int sourceType = (Integer) getData(KEY_SOURCE_TYPE);

        if (!hasUpdatedSourceId) {
            String audioId = WindowsAudioApi.get().getAudioIdByName(sourceType, (String) getData(KEY_SOURCE), sourceId);
            if (!audioId.isBlank() && !audioId.equalsIgnoreCase(sourceId)) {
                updateData(KEY_SOURCE_ID, audioId);
                sourceId = audioId;
                hasUpdatedSourceId = true;
            } else if (!audioId.isBlank()) {
                hasUpdatedSourceId = true;
            }
        }

        if (sourceId.equalsIgnoreCase("MainAudioOutVolume")) {
            PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, value));
        } else if (sourceId.equalsIgnoreCase("MainAudioInVolume")) {
            PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, value));
        } else {
            PubSub.get().post(new SetVolumeWindowsAudioSourceMsg(sourceId, sourceType, value));
        }
    }

    @Override
    public void processConnectorValue(double value) {
        String sourceId = (String) getData(KEY_SOURCE_ID);
        int sourceType = (Integer) getData(KEY_SOURCE_TYPE);

        if (!hasUpdatedSourceId) {
            String audioId = WindowsAudioApi.get().getAudioIdByName(sourceType, (String) getData(KEY_SOURCE), sourceId);
            if (!audioId.isBlank() && !audioId.equalsIgnoreCase(sourceId)) {
                updateData(KEY_SOURCE_ID, audioId);
                sourceId = audioId;
                hasUpdatedSourceId = true;
            } else if (!audioId.isBlank()) {
                hasUpdatedSourceId = true;
            }
        }
        
        if (sourceId.equalsIgnoreCase("MainAudioOutVolume")) {
            PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, (int) value));
        } else if (sourceId.equalsIgnoreCase("MainAudioInVolume")) {
            PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, (int) value));
        } else {
            PubSub.get().post(new SetVolumeWindowsAudioSourceMsg(sourceId, sourceType, (int) value));
        }
    }

    /**
     * precision is not used; the dial value is truncated to int exactly as in
     * processConnectorValue(double).
     */
    @Override
    public void processDialValue(double value, int precision) {
        String sourceId = (String) getData(KEY_SOURCE_ID);
        int sourceType = (Integer) getData(KEY_SOURCE_TYPE);

        if (!hasUpdatedSourceId) {
            String audioId = WindowsAudioApi.get().getAudioIdByName(sourceType, (String) getData(KEY_SOURCE), sourceId);
            if (!audioId.isBlank() && !audioId.equalsIgnoreCase(sourceId)) {
                updateData(KEY_SOURCE_ID, audioId);
                sourceId = audioId;
                hasUpdatedSourceId = true;
            } else if (!audioId.isBlank()) {
                hasUpdatedSourceId = true;
            }
        }

        if (sourceId.equalsIgnoreCase("MainAudioOutVolume")) {
            PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, (int) value));
        } else if (sourceId.equalsIgnoreCase("MainAudioInVolume")) {
            PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, (int) value));
        } else {
            PubSub.get().post(new SetVolumeWindowsAudioSourceMsg(sourceId, sourceType, (int) value));
        }
    }

    @Override
    public String getDialConnectorId() {
        // The id is built from the source name, so "Speakers" gives
        // "connectorWinSourceVolumeSpeakers", and an empty name gives just the prefix.
        String source = (String) getData(KEY_SOURCE);
        return "connectorWinSourceVolume" + source;
    }

    @Override
    public String getSliderConnectorId() {
        String source = (String) getData(KEY_SOURCE);
        return "connectorWinSourceVolume" + source;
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
        // The two labels are added in the order output, input, the same order as AUDIO_TYPE_OUTPUT
        // 0 and AUDIO_TYPE_INPUT 1.
        ArrayList<Object> sourceTypesList = new ArrayList<>();
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeWindowsAudioSourceAction.source_prefix"), true);
        container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, getAudioOutputTypeString((Integer) getData(KEY_SOURCE_TYPE)), sourceTypesList,
                (newValue) -> {
                    // The new type is stored first so loadSource fetches the matching endpoint
                    // list; the box is then set to "" because the old name may not exist in the
                    // new list.
                    updateData(KEY_SOURCE_TYPE, getSourceTypeByString((String) newValue));
                    loadSource();
                    winAudioSourcesComboBox.setValue("");
                });
        System.out.println("Source name (load): " + (String) getData(KEY_SOURCE));
        winAudioSourcesComboBox = container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, (String) getData(KEY_SOURCE),
                new ArrayList<>(), (newValue) -> {
                    // A null selection is ignored, so the stored name and id are left as they
                    // were.
                    if (newValue != null) {
                        updateData(KEY_SOURCE, (String) newValue);
                        // getIdFromName searches winAudioSources, so this only finds an id after
                        // loadSource has filled the cache for the current type.
                        updateData(KEY_SOURCE_ID, getIdFromName((String) newValue));
                    }
                });
        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("SetVolumeWindowsAudioSourceAction.source_postfix"), true);

        // Bounds 0 to 100 in steps of 1; this stored volume is used only by doAction.
        container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (Integer) getData(KEY_VOLUME), 0, 100, 1, (newValue) -> {
            updateData(KEY_VOLUME, newValue);
        });
        container.addLabel(InlineActionContainer.SECTION_END, "%", true);
        // Called after winAudioSourcesComboBox has been reassigned, so the deferred fill targets
        // the box in this container.
        loadSource();
        return container;
    }

    @Override
    public Pane getSliderConnectorLayout() {
        // No volume picker here, because a slider supplies the value through
        // processConnectorValue.
        ArrayList<Object> sourceTypesList = new ArrayList<>();
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeWindowsAudioSourceAction.slider_control_prefix"));
        container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, getAudioOutputTypeString((Integer) getData(KEY_SOURCE_TYPE)), sourceTypesList,
                (newValue) -> {
                    updateData(KEY_SOURCE_TYPE, getSourceTypeByString((String) newValue));
                    loadSource();
                    winAudioSourcesComboBox.setValue("");
                });

        winAudioSourcesComboBox = container.addList(InlineActionContainer.SECTION_END, String.class, (String) getData(KEY_SOURCE),
                new ArrayList<>(), (newValue) -> {
                    if (newValue != null) {
                        updateData(KEY_SOURCE, (String) newValue);
                        updateData(KEY_SOURCE_ID, getIdFromName((String) newValue));
                    }
                });
        loadSource();
        return container;
    }

    @Override
    public Pane getDialConnectorLayout() {
        // Built the same way as the slider layout; the dial value arrives through
        // processDialValue.
        ArrayList<Object> sourceTypesList = new ArrayList<>();
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeWindowsAudioSourceAction.slider_control_prefix"));
        container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, getAudioOutputTypeString((Integer) getData(KEY_SOURCE_TYPE)), sourceTypesList,
                (newValue) -> {
                    updateData(KEY_SOURCE_TYPE, getSourceTypeByString((String) newValue));
                    loadSource();
                    winAudioSourcesComboBox.setValue("");
                });

        winAudioSourcesComboBox = container.addList(InlineActionContainer.SECTION_END, String.class, (String) getData(KEY_SOURCE),
                new ArrayList<>(), (newValue) -> {
                    if (newValue != null) {
                        updateData(KEY_SOURCE, (String) newValue);
                        updateData(KEY_SOURCE_ID, getIdFromName((String) newValue));
                    }
                });
        loadSource();
        return container;
    }

    /**
     * Get the id of a {@link WindowsAudioSource} by its name.
     * 
     * @param name The name of the source
     * 
     * @return The id of the source, or an empty string if none matches
     */
    protected String getIdFromName(String name) {
        // The match is case-insensitive and the first hit wins, so of two endpoints with the same
        // name only the earlier one is ever chosen.
        for (WindowsAudioSource source : winAudioSources) {
            if (source.getName().equalsIgnoreCase(name)) {
                return source.getId();
            }
        }

        return "";
    }

    /**
     * Maps a stored type to its label; anything but AUDIO_TYPE_INPUT falls back to the output
     * label.
     */
    private String getAudioOutputTypeString(int audioType) {
        if (audioType == AUDIO_TYPE_INPUT) {
            return Messages.getString("WindowsAudio.source_type_input");
        }
        return Messages.getString("WindowsAudio.source_type_output");
    }

    /**
     * The reverse of getAudioOutputTypeString: only the input label, matched ignoring case, gives
     * AUDIO_TYPE_INPUT, and any other string gives output.
     */
    private int getSourceTypeByString(String value) {
        if (value.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
            return AUDIO_TYPE_INPUT;
        }
        return AUDIO_TYPE_OUTPUT;
    }

    private void loadSource() {
        // The endpoint list is fetched on the calling thread and stored in the field before the UI
        // update is queued.
        int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
        if (sourceType == AUDIO_TYPE_INPUT) {
            winAudioSources = WindowsAudioApi.get().getSourcesIn();  
        } else {
            winAudioSources = WindowsAudioApi.get().getSourcesOut();
        }
        
        // Combo box items are changed through Platform.runLater so they run on the JavaFX thread.
        // The runnable reads winAudioSources and KEY_SOURCE when it runs, not when it is queued.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                winAudioSourcesComboBox.getItems().clear();
                for (WindowsAudioSource source : winAudioSources) {
                    winAudioSourcesComboBox.getItems().add(source.getName());
                }
                // The stored name is selected again after the refill, even if it is not in the new
                // list.
                String sourceName = (String) getData(KEY_SOURCE);
                if (sourceName != null) {
                    winAudioSourcesComboBox.setValue(sourceName);
                }
            }
        });
    }
}
