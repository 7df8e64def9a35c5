/*
 * Carries a scene rename through every action and event that stores a scene name, so both the
 * stored values and their on-screen controls follow the new name. The list method applies the
 * single-action method to each entry and reports whether anything changed, which lets the caller
 * decide whether a save is needed. Matching ignores case, and each match also refreshes that
 * item's control.
 */
package app.core.api;

import app.categories.logic.events.OnStateChangeEvent;
import app.core.api.actions.BaseAction;
import app.integrations.obs.v2.actions.ObsSceneSelectionAction;
import app.integrations.obs.v2.actions.ObsSetPreviewSceneAction;
import app.integrations.obs.v2.actions.ObsSetSceneFilterVisibility;
import app.integrations.obs.v2.actions.ObsSetVolumeSourceAction;
import app.integrations.obs.v2.actions.ObsSourceVisibilityAction;
import app.integrations.obs.v2.events.OnOBSPreviewSceneChangedEvent;
import app.integrations.obs.v2.events.OnObsSceneFilterVisibilityEvent;

import java.util.ArrayList;

public class ActionTools {

	/**
	 * Keeps looping after the first hit so every matching action is renamed. Returns true if at
	 * least one was renamed; an empty list returns false.
	 */
	public static boolean updateObsSceneNamesInActionList(ArrayList<BaseAction> actions, String oldName, String newName) {
		boolean isUpdated = false;
		for (BaseAction action : actions) {
			if (updateObsSceneNamesInAction(action, oldName, newName))
				isUpdated = true;
		}
		return isUpdated;
	}

	/**
	 * Checks the concrete type in order and runs only the first branch that matches; any other
	 * action type is left untouched and returns false. Example: renaming oldName "intro" to "Main"
	 * changes an action holding "Intro", because equalsIgnoreCase ignores case, and stores "Main"
	 * exactly as passed.
	 */
	public static boolean updateObsSceneNamesInAction(BaseAction action, String oldName, String newName) {
		boolean isUpdated = false;
		if (action instanceof ObsSceneSelectionAction) {
			ObsSceneSelectionAction tmpAction = (ObsSceneSelectionAction) action;
			if (tmpAction.getSceneName().equalsIgnoreCase(oldName)) {
				tmpAction.setSceneName(newName);
				// The control is refreshed only after the new name is stored, so it shows the
				// updated value.
				tmpAction.updateSceneNameControl();
				isUpdated = true;
			}
		} else if (action instanceof ObsSetPreviewSceneAction) {
			ObsSetPreviewSceneAction tmpAction = (ObsSetPreviewSceneAction) action;
			if (tmpAction.getSceneName().equalsIgnoreCase(oldName)) {
				tmpAction.setSceneName(newName);
				tmpAction.updateSceneNameControl();
				isUpdated = true;
			}
		} else if (action instanceof ObsSetSceneFilterVisibility) {
			ObsSetSceneFilterVisibility tmpAction = (ObsSetSceneFilterVisibility) action;
			if (tmpAction.getSceneName().equalsIgnoreCase(oldName)) {
				tmpAction.setSceneName(newName);
				tmpAction.updateSceneNameControl();
				isUpdated = true;
			}
		} else if (action instanceof ObsSourceVisibilityAction) {
			ObsSourceVisibilityAction tmpAction = (ObsSourceVisibilityAction) action;
			if (tmpAction.getSceneName().equalsIgnoreCase(oldName)) {
				tmpAction.setSceneName(newName);
				tmpAction.updateSceneNameControl();
				isUpdated = true;
			}
		} else if (action instanceof ObsSetVolumeSourceAction) {
			ObsSetVolumeSourceAction tmpAction = (ObsSetVolumeSourceAction) action;
			// This type and OnOBSPreviewSceneChangedEvent expose the name through getScene and
			// setScene rather than getSceneName and setSceneName.
			if (tmpAction.getScene().equalsIgnoreCase(oldName)) {
				tmpAction.setScene(newName);
				tmpAction.updateSceneNameControl();
				isUpdated = true;
			}
		} else if (action instanceof OnOBSPreviewSceneChangedEvent) {
			OnOBSPreviewSceneChangedEvent tmpAction = (OnOBSPreviewSceneChangedEvent) action;
			if (tmpAction.getScene().equalsIgnoreCase(oldName)) {
				tmpAction.setScene(newName);
				tmpAction.updateSceneNameControl();
				isUpdated = true;
			}
		} else if (action instanceof OnObsSceneFilterVisibilityEvent) {
			OnObsSceneFilterVisibilityEvent tmpAction = (OnObsSceneFilterVisibilityEvent) action;
			if (tmpAction.getSceneName().equalsIgnoreCase(oldName)) {
				tmpAction.setSceneName(newName);
				tmpAction.updateSceneNameControl();
				isUpdated = true;
			}
		} else if (action instanceof OnStateChangeEvent) {
			OnStateChangeEvent tmpAction = (OnStateChangeEvent) action;
			// Matching and renaming are left to the event's own updateObsSceneNames. Its boolean
			// result decides whether the control is refreshed and the change reported.
			if (tmpAction.updateObsSceneNames(oldName, newName)) {
				tmpAction.updateSceneNameControl();
				isUpdated = true;
			}
		}
		return isUpdated;
	}
}
