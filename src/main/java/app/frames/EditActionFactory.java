/*
 * Opens the edit window for an existing action, choosing the stage class by the action's runtime
 * type. Non-editable actions return at once. Each branch constructs its stage with ref as parent
 * and passes the action through setData. Stages in the second group also receive the action in
 * their constructor's Object array, the others get null there. Whatever stage was chosen is then
 * given ref as owner and shown.
 */
package app.frames;

import app.categories.http.actions.HttpDeleteAction;
import app.categories.http.actions.HttpGetAction;
import app.categories.http.actions.HttpPatchAction;
import app.categories.http.actions.HttpPostAction;
import app.categories.http.actions.HttpPutAction;
import app.categories.http.stages.AddHttpDeleteActionStage;
import app.categories.http.stages.AddHttpGetActionStage;
import app.categories.http.stages.AddHttpPatchActionStage;
import app.categories.http.stages.AddHttpPostActionStage;
import app.categories.http.stages.AddHttpPutActionStage;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.KeyPressAction;
import app.categories.input.actions.KeyPressActionV2;
import app.categories.input.actions.MouseClickAction;
import app.categories.input.actions.macos.HoldKeyPressMacOsAction;
import app.categories.input.stages.AddHoldKeyPressActionMacosStage;
import app.categories.input.stages.AddHoldKeyPressActionStage;
import app.categories.input.stages.AddKeyPressActionMacosStage;
import app.categories.input.stages.AddKeyPressActionStage;
import app.categories.input.stages.AddKeyPressActionV2Stage;
import app.categories.input.stages.AddMouseClickActionStage;
import app.categories.run.AddRunPowershellScriptStage;
import app.categories.run.RunPowershellScriptAction;
import app.core.api.actions.BaseAction;
import app.integrations.twitter.AddTwitterTweetStage;
import app.integrations.twitter.TwitterTweetAction;
import app.sdk.PluginAction;
import app.sdk.stages.PluginEditStage;
import app.upgrades.actions.ChangeGraphicsUpgradeSettingsAction;
import app.upgrades.actions.ChangeGuPageSettingsAction;
import app.upgrades.stages.AddChangeGraphicsUpgradeSettingsStage;
import app.upgrades.stages.AddChangeGuPageSettingsStage;
import app.utils.OSUtils;

import javafx.stage.Stage;

/**
 * Holds only a static entry point; callers never need an instance.
 */
public class EditActionFactory {
	
	/**
	 * Show Edit Action Stage depending on type
	 * 
	 * @param action
	 */
	public static void show(BaseAction action, Stage ref) {
		
		// A non-editable action opens no window at all.
		if (!action.isEditable()) {
			return;
		}
		
		// Stays null when the action matches none of the types tested below.
		Stage editWin = null;

		/*
		 * Plain Actions
		 */
		if (action instanceof RunPowershellScriptAction) {			
			// Plain stages get null as constructor data and receive the action only through
			// setData.
			editWin = new AddRunPowershellScriptStage(ref, null);
			((AddRunPowershellScriptStage)editWin).setData(action);
		} else if (action instanceof KeyPressAction) {			
			editWin = new AddKeyPressActionStage(ref, null);
			((AddKeyPressActionStage)editWin).setData(action);
		} else if (action instanceof ChangeGraphicsUpgradeSettingsAction) {			
			// These two stages take the concrete action type, so the action is cast before
			// setData.
			editWin = new AddChangeGraphicsUpgradeSettingsStage(ref, null);
			((AddChangeGraphicsUpgradeSettingsStage)editWin).setData((ChangeGraphicsUpgradeSettingsAction) action);
		} else if (action instanceof ChangeGuPageSettingsAction) {			
			editWin = new AddChangeGuPageSettingsStage(ref, null);
			((AddChangeGuPageSettingsStage)editWin).setData((ChangeGuPageSettingsAction) action);
		} else if (action instanceof HttpGetAction) {			
			editWin = new AddHttpGetActionStage(ref, null);
			((AddHttpGetActionStage)editWin).setData(action);
		} else if (action instanceof HttpPostAction) {			
			editWin = new AddHttpPostActionStage(ref, null);
			((AddHttpPostActionStage)editWin).setData(action);
		} else if (action instanceof HttpPutAction) {			
			editWin = new AddHttpPutActionStage(ref, null);
			((AddHttpPutActionStage)editWin).setData(action);
		} else if (action instanceof HttpPatchAction) {			
			editWin = new AddHttpPatchActionStage(ref, null);
			((AddHttpPatchActionStage)editWin).setData(action);
		} else if (action instanceof HttpDeleteAction) {			
			editWin = new AddHttpDeleteActionStage(ref, null);
			((AddHttpDeleteActionStage)editWin).setData(action);
		} else if (action instanceof TwitterTweetAction) {			
			editWin = new AddTwitterTweetStage(ref, null);
			((AddTwitterTweetStage)editWin).setData(action);
		} else if (action instanceof MouseClickAction) {			
			editWin = new AddMouseClickActionStage(ref, null);
			((AddMouseClickActionStage)editWin).setData(action);
		} else if (action instanceof PluginAction) {			
			// The plugin stage gets the action both in its constructor array and through setData.
			editWin = new PluginEditStage(ref, new Object [] { action });
			((PluginEditStage)editWin).setData(action);
		}
		

		/*
		 * Actions whose stages receive the action as argument
		 */
		else if (action instanceof HoldKeyPressAction) {
			// The action goes into the constructor array as well as setData, so the stage has it
			// while building its controls.
			editWin = new AddHoldKeyPressActionStage(ref, new Object[]{action});
			((AddHoldKeyPressActionStage)editWin).setData(action);
		}
		
		else if (action instanceof HoldKeyPressMacOsAction) {
			editWin = new AddHoldKeyPressActionMacosStage(ref, new Object[]{action});
			((AddHoldKeyPressActionMacosStage)editWin).setData(action);
		}
		
		else if (action instanceof KeyPressActionV2) {
			// The platform is checked each time an edit window opens, choosing the macOS stage on
			// macOS and the V2 stage everywhere else.
			if (OSUtils.isMacOs()) {
				editWin = new AddKeyPressActionMacosStage(ref, new Object[]{action});
				((AddKeyPressActionMacosStage)editWin).setData(action);
			} else {
				editWin = new AddKeyPressActionV2Stage(ref, new Object[]{action});
				((AddKeyPressActionV2Stage)editWin).setData(action);
			}
		}

		
		if (editWin == null) {
			return;
		}
		
		// The owner is set after construction and before the first show, which JavaFX requires;
		// show returns at once without waiting for the edit window to close.
		editWin.initOwner(ref);
		editWin.show();
	}	
}
