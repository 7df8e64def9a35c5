/*
 * Raises or lowers the volume of one chosen Windows audio endpoint by a step in percent (a
 * negative step lowers it). The endpoint can be picked for output or input; the layout builds a
 * type list, a source combo box filled from WindowsAudioApi, and a step picker. At run time the
 * stored id is first re-resolved from the stored name once, the two Main ids are replaced by the
 * current default device's id, and an IncVolumeWindowsAudioSourceMsg is posted on PubSub for the
 * Windows services.
 */
package app.categories.media.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.audio.WindowsAudioApi;
import app.core.audio.WindowsAudioSource;
import app.core.audio.msg.IncVolumeWindowsAudioSourceMsg;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.PubSub;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

/**
 * Change the Windows audio endpoint volume by a step.
 *
 */
public class IncVolumeWindowsAudioSourceAction extends BaseAction {
    private static final long serialVersionUID = -2687140981359062375L;

    public static final String TYPE = "INC_WINDOWS_SOURCE_VOLUME_ACTION";
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    /**
     * Stored under KEY_SOURCE_TYPE; only 1 is input, any other value is output.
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
    }

    /**
     * The display name is kept alongside the id so the id can be looked up again by name when an
     * action first runs.
     */
    private static final String KEY_SOURCE = "kS"; // String
    private static final String KEY_SOURCE_ID = "kSi"; // String
    private static final String KEY_VOLUME_INC = "kVi"; // Int
    private static final String KEY_SOURCE_TYPE = "kSrcT"; // Int

    private ComboBox<Object> winAudioSourcesComboBox = new ComboBox<Object>();

    /**
     * Defaults: no source, a step of 10, output type.
     */
    public IncVolumeWindowsAudioSourceAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "Increase Windows Audio Source Volume");
        setInfo("kMN", Messages.getString("Action.media_inc_volume_windows_audio_source"));
        setInfo("kCI", 4);
        setInfo("kColorIndex", 11);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("link_ref", "inc_volume_windows_audio_source");
        setInfo("orderNr", 14);
        addData(KEY_SOURCE, "");
        addData(KEY_SOURCE_ID, "");
        addData(KEY_VOLUME_INC, 10);
        addData(KEY_SOURCE_TYPE, AUDIO_TYPE_OUTPUT);
    }

    /**
     * Cache of the endpoints for the current type, replaced by loadSource and searched by
     * getIdFromName.
     */
    private ArrayList<WindowsAudioSource> winAudioSources = new ArrayList<WindowsAudioSource>();
    /**
     * Turns true once a lookup by name returned a non-blank id.
     */
    private boolean hasUpdatedSourceId = false;

    @Override
    public void doAction(LocalStates localStates) {
        int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
        int volumeInc = (Integer) getData(KEY_VOLUME_INC);

        if (!hasUpdatedSourceId) {
            String sourceId = (String) getData(KEY_SOURCE_ID);
            String audioId = WindowsAudioApi.get().getAudioIdByName(sourceType, (String) getData(KEY_SOURCE), sourceId);
            if (!audioId.isBlank() && !audioId.equalsIgnoreCase(sourceId)) {
                updateData(KEY_SOURCE_ID, audioId);
                hasUpdatedSourceId = true;
            } else if (!audioId.isBlank()) {
                hasUpdatedSourceId = true;
            }
        }

        String sourceId = (String) getData(KEY_SOURCE_ID);
        // The services take a device id, so the Main aliases become the current default device.
        if (sourceId.equalsIgnoreCase(WindowsAudioApi.STATE_ID_AUDIO_OUT_MAIN_VOLUME)) {
            sourceId = WindowsAudioApi.get().getSourceIdMainOutput();
        } else if (sourceId.equalsIgnoreCase(WindowsAudioApi.STATE_ID_AUDIO_IN_MAIN_VOLUME)) {
            sourceId = WindowsAudioApi.get().getSourceIdMainInput();
        }

        if (sourceId == null || sourceId.isBlank()) {
            Logger.get().logError("Actions", "No Windows audio source is chosen, the volume is not changed");
            return;
        }

        PubSub.get().post(new IncVolumeWindowsAudioSourceMsg(sourceId.trim(), sourceType, volumeInc));
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {
        ArrayList<Object> sourceTypesList = new ArrayList<>();
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
        sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));

        InlineActionContainer container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("Action.media_inc_volume_windows_audio_source"), true);
        container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, getAudioOutputTypeString((Integer) getData(KEY_SOURCE_TYPE)), sourceTypesList,
                (newValue) -> {
                    // The new type is stored first so loadSource fetches the matching endpoint
                    // list; the old name may not exist in the new list.
                    updateData(KEY_SOURCE_TYPE, getSourceTypeByString((String) newValue));
                    loadSource();
                    winAudioSourcesComboBox.setValue("");
                });
        winAudioSourcesComboBox = container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, (String) getData(KEY_SOURCE),
                new ArrayList<>(), (newValue) -> {
                    if (newValue != null) {
                        updateData(KEY_SOURCE, (String) newValue);
                        updateData(KEY_SOURCE_ID, getIdFromName((String) newValue));
                        hasUpdatedSourceId = true;
                    }
                });

        // A step from -100 to 100; negative values lower the volume.
        container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (Integer) getData(KEY_VOLUME_INC), -100, 100, 1, (newValue) -> {
            updateData(KEY_VOLUME_INC, newValue);
        });
        container.addLabel(InlineActionContainer.SECTION_END, "%", true);
        loadSource();
        return container;
    }

    /**
     * The id of the endpoint with this name (ignoring case), or an empty string.
     */
    protected String getIdFromName(String name) {
        for (WindowsAudioSource source : winAudioSources) {
            if (source.getName().equalsIgnoreCase(name)) {
                return source.getId();
            }
        }

        return "";
    }

    private String getAudioOutputTypeString(int audioType) {
        if (audioType == AUDIO_TYPE_INPUT) {
            return Messages.getString("WindowsAudio.source_type_input");
        }
        return Messages.getString("WindowsAudio.source_type_output");
    }

    private int getSourceTypeByString(String value) {
        if (value.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
            return AUDIO_TYPE_INPUT;
        }
        return AUDIO_TYPE_OUTPUT;
    }

    private void loadSource() {
        int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
        if (sourceType == AUDIO_TYPE_INPUT) {
            winAudioSources = WindowsAudioApi.get().getSourcesIn();
        } else {
            winAudioSources = WindowsAudioApi.get().getSourcesOut();
        }

        // Combo box items are changed on the JavaFX thread; the stored name is selected again
        // after the refill.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                winAudioSourcesComboBox.getItems().clear();
                for (WindowsAudioSource source : winAudioSources) {
                    winAudioSourcesComboBox.getItems().add(source.getName());
                }
                String sourceName = (String) getData(KEY_SOURCE);
                if (sourceName != null) {
                    winAudioSourcesComboBox.setValue(sourceName);
                }
            }
        });
    }
}
