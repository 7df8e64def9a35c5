/*
 * Makes a named OBS scene the active one, taking the name as free text with state placeholders
 * resolved at run time. The constructor seeds the scene-name data key, the cached inline layout
 * edits it, and doAction formats it, resolves it through Obs.get().getSceneByName and calls
 * setActive, logging an error when no scene matches.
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

public class ObsSetSceneRawAction extends BaseAction {

	public static final String TYPE = "OBS_SET_SCENE_RAW_ACTION";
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
	 * Holds the raw scene-name template that the text field edits.
	 */
	private static final String KEY_SCENENAME = "kS";

	public ObsSetSceneRawAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("TouchObjectFrame.MenuItem_obs_scene_selection") + " (RAW)"); //$NON-NLS-1$ //$NON-NLS-2$
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_obs_scene_selection") + " (RAW)");
		setInfo("kCI", 6);
		setInfo("kColorIndex", 9);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 3.5);
		setInfo("link_ref", "obs-set-scene-raw"); //$NON-NLS-1$
		addData(KEY_SCENENAME, "");
	}

	public void doAction(LocalStates localStates) {
		String sceneName = (String) getData(KEY_SCENENAME);

		// Formatting happens before the lookup, so the logged name is the substituted text, not
		// the template.
		sceneName = StateStore.formatWithStateReplacement(sceneName, localStates);
		ObsScene scene = Obs.get().getSceneByName(sceneName);
		// Needs a non-null scene whose name equals the formatted text ignoring case; otherwise
		// only the error below is written and no exception escapes.
		if (scene != null && scene.getName().equalsIgnoreCase(sceneName)) {
			scene.setActive();
		} else {
			Logger.get().logError("OBS", "Could not find scene with name '" + sceneName + "'. Cannot execute the Set Scene (RAW) action.");
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Reusing the cached container keeps one editor per action instance across layout
		// requests.
		if (container != null) {
            return container;
        }
		container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("Obs.Actions.ObsSetSceneRawAction.prefix_scene_field"));
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_SCENENAME), (newvalue) -> updateData(KEY_SCENENAME, (String) newvalue));

		return container;
	}

}
