/*
 * Sets OBS's preview scene to a scene named by free text, after replacing state placeholders in
 * that text each time it runs. The constructor registers the action's info entries and seeds the
 * scene-name data key. getActionLayout builds a cached inline editor whose text field writes back
 * to that key. doAction reads the key, formats it with the current local states, looks the scene
 * up through Obs.get().getSceneByName and calls setAsPreview, or logs an error when nothing
 * matches.
 */
package app.integrations.obs.v2.actions.raw;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.ObsScene;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsSetPreviewSceneRawAction extends BaseAction {

    public static final String TYPE = "OBS_SET_PREVIEW_SCENE_RAW_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Data key for the typed scene name; the layout's text field writes it and doAction reads it
     * back through getData.
     */
    private static final String KEY_SCENENAME = "kS";

    public ObsSetPreviewSceneRawAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_set_preview_scene") + " (RAW)"); //$NON-NLS-1$ //$NON-NLS-2$
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_obs_set_preview_scene") + " (RAW)");
        setInfo("kCI", 6);
        setInfo("kColorIndex", 9);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);
        setInfo("orderNr", 4.5);
        setInfo("link_ref", "obs-set-preview-scene-raw"); //$NON-NLS-1$
        // Seeds the key so the String casts in doAction and getActionLayout have a value before
        // the user edits the field.
        addData(KEY_SCENENAME, "");
    }

    public void doAction(LocalStates localStates) {
        String sceneName = (String) getData(KEY_SCENENAME);

        // Replacement runs on every execution, so a name built from states follows their values at
        // that moment.
        sceneName = StateStore.formatWithStateReplacement(sceneName, localStates);
        ObsScene scene = Obs.get().getSceneByName(sceneName);
        // A null lookup and a scene whose name differs from the formatted text, ignoring case, are
        // both logged rather than thrown.
        if (scene != null && scene.getName().equalsIgnoreCase(sceneName)) {
            scene.setAsPreview();
        } else {
            Logger.get().logError("OBS", "Could not find scene with name '" + sceneName + "'. Cannot execute the Set Preview Scene (RAW) action.");
        }
    }

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // The first call builds the container and later calls return the same one.
        if (container != null) return container;
        container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("Obs.Actions.ObsSetPreviewSceneRawAction.prefix_scene_field"));
        container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_SCENENAME), (newvalue) -> updateData(KEY_SCENENAME, (String) newvalue));

        return container;
    }

}
