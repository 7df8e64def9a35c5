/*
 * Points a named OBS video source at a new media file when the action runs. The constructor seeds
 * empty source and path values. getActionLayout lets the user pick a source, limited to those
 * matching the "video" filter, and a file path. doAction resolves state placeholders in the path
 * against the current local states and passes the result to the named source. A new container is
 * built on every layout call, with no reuse.
 */
package app.integrations.obs.v2.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsSetSourceVideoAction extends BaseAction {

    public static final String TYPE = "OBS_SET_SOURCE_VIDEO";
    public static final HashSet<Integer> IS_ALLOWED_IN;
    private static final String KEY_SOURCE = "kS";
    /**
     * The path is stored under "kT", the same key the image and text actions use.
     */
    private static final String KEY_VIDEO = "kT";

    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public ObsSetSourceVideoAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("ObsAction.title_set_source_video"));
        setInfo("kMN", Messages.getString("ObsAction.title_set_source_video"));
        setInfo("kCI", 6);
        setInfo("kColorIndex", 9);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("orderNr", 24);
        setInfo("link_ref", "obs-set-source-video");

        addData(KEY_SOURCE, "");
        addData(KEY_VIDEO, "");
    }

    @Override
    public void doAction(LocalStates localState) {
        // The path is resolved each time the action runs, so placeholders in it follow the current
        // local states.
        String path = StateStore.formatWithStateReplacement((String) getData(KEY_VIDEO), localState);
        Obs.get().getSourceByName((String) getData(KEY_SOURCE)).doSetVideo(path);
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        container = new InlineActionContainer(this);

        // The source label reuses the image action's message key.
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ObsSetSourceImageAction.source_prefix"));
        // Unlike the image action, choosing a source here only stores its name and sends no
        // settings request.
        container.addSearchableList(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_SOURCE), Obs.get().getFilteredSourcesStrings("video"), (newValue) -> {
            updateData(KEY_SOURCE, (String) newValue);
        });

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ObsSetSourceVideoAction.video_prefix"));
        // The raw chosen path is stored; placeholders are resolved only in doAction.
        container.addFileValueEnabled(InlineActionContainer.SECTION_END, (String) getData(KEY_VIDEO), null, (newVideo) -> {
            updateData(KEY_VIDEO, (String) newVideo);
        }, 1);

        return container;
    }

}
