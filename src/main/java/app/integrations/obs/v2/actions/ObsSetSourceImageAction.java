/*
 * Points a named OBS image source at a new file when the action runs. The constructor registers
 * the action's info and seeds two empty string values, the source name and the image path.
 * getActionLayout builds the editor that fills them in, and setImageFilePath can also set the path
 * directly. doAction reads both values back, resolves state placeholders in the path against the
 * current local states, and hands the result to the named source.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.StateStore;

import java.io.File;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsSetSourceImageAction extends BaseAction {

    public static final String TYPE = "OBS_SET_SOURCE_IMAGE";
    public static final HashSet<Integer> IS_ALLOWED_IN;
    /**
     * The image path is stored under "kT", the same key the text and video actions use for their
     * second value.
     */
    private static final String KEY_SOURCE = "kS";
    private static final String KEY_IMAGE = "kT";

    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public ObsSetSourceImageAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("ObsAction.title_set_source_image"));
        setInfo("kMN", Messages.getString("ObsAction.title_set_source_image"));
        setInfo("kCI", 6);
        setInfo("kColorIndex", 9);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("orderNr", 22);
        setInfo("link_ref", "obs-set-source-image");

        // Both values start as empty strings, so the String casts in doAction and the editor read
        // a string even before anything is picked.
        addData(KEY_SOURCE, "");
        addData(KEY_IMAGE, "");
    }

    @Override
    public void doAction(LocalStates localState) {
        // Placeholder replacement runs at execution time with the caller's local states, so the
        // stored path can differ from the one actually sent.
        String path = StateStore.formatWithStateReplacement((String) getData(KEY_IMAGE), localState);
        Obs.get().getSourceByName((String) getData(KEY_SOURCE)).doSetImage(path);
    }

    public File getImageFile() {
        // No local states are passed here, so only replacement that needs no local states can
        // apply; the result is a File only when that path exists on disk, otherwise null.
        String filename = StateStore.formatWithStateReplacement((String) getData(KEY_IMAGE), null);
        File f = new File(filename);
        if (f.exists()) {
            return f;
        }
        return null;
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsSetSourceImageAction.source_prefix"));
        // Only sources matching the "image" filter are offered; picking one stores its name and
        // then asks Obs to request that source's settings.
        container.addSearchableList(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_SOURCE), Obs.get().getFilteredSourcesStrings("image"), (newValue) -> {
            updateData(KEY_SOURCE, (String) newValue);
            Obs.get().requestSettingsForSource((String) newValue);
        });

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSetSourceImageAction.image_prefix"));
        // The picker stores the raw chosen path; placeholders in it are resolved only when the
        // action runs.
        container.addFileValueEnabled(InlineActionContainer.SECTION_END, (String) getData(KEY_IMAGE), null, (newImage) -> {
            updateData(KEY_IMAGE, (String) newImage);
        }, 1);

        return container;
    }

    public void setImageFilePath(String value) {
        updateData(KEY_IMAGE, value);
    }

}
