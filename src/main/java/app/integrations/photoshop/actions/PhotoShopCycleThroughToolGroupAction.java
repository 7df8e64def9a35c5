/*
 * Switches Photoshop to the next tool in the group of the currently selected tool. doAction reads
 * the tool id from the "ps_current_tool" state held by StateAwarenessManager, asks PhotoshopTool
 * for the next tool in that group, and sends the matching set-tool script with id 1010. When that
 * state is unknown it only logs an error. getActionLayout shows the usual bold category plus label
 * row.
 */
package app.integrations.photoshop.actions;

import app.core.api.ActionTextOnlyBuilder;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;
import app.integrations.photoshop.PhotoshopTool;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopCycleThroughToolGroupAction extends BaseAction {

	private static final long serialVersionUID = 1491293379472244450L;
	public static final String TYPE = "PS_CYCLE_CURRENT_TOOL_GROUP";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
	
    public PhotoShopCycleThroughToolGroupAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Cycle current Tool Group");    	
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_cycle_current_tool_group"));    	
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7); 
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
        setInfo("link_ref", "photoshop-cycle-tools");
    }
	
	
	@Override
	public void doAction(LocalStates localStates) {
		
		
		// Stays null unless the state lookup succeeds; it is read only inside the branch that
		// assigns it.
		String selectedToolId = null;
		
		// Look up the currently selected tool
		StateAwareness<?> id = StateAwarenessManager.getInstance().getStateById("ps_current_tool");
		if (id != null) {
			// The state's value is cast to String, so it must hold a tool id string.
			selectedToolId = (String)id.get();
			
			// Select the next tool in the same group
			Photoshop.get().doAction(
				1010,
				PhotoshopScriptBank.getScriptSetCurrentTool(PhotoshopTool.getNextToolInGroup(selectedToolId)));
		} else {
			// Log the error
			Logger.get().logError("Photoshop", "Cycling failed, no current tool selection known");
		}
	}
	
	@Override
	public HBox getActionLayout(int allowedWidth,
			int minActionHeight,
			int maxActionHeight,
			int actionHeight,
			int cornerRadius) {
		
		InlineActionContainer container = new InlineActionContainer(this);
		
		// Title
		ActionTextOnlyBuilder actionTitle = new ActionTextOnlyBuilder();
		actionTitle.addBold(Messages.getString("ActionCat.photoshop"));
		actionTitle.addNormal(Messages.getString("PhotoShopAddLayerAction.label_cycle_current_tool_group"));
		container.getChildren().add(actionTitle.build());
		
		return container;
	}
}
