/*
 * Removes the current Photoshop layer when triggered. doAction sends the remove-current-layer
 * script from PhotoshopScriptBank to the shared Photoshop instance with id 1012. The constructor
 * fills the fixed info entries, and getActionLayout shows the bold Photoshop category followed by
 * the action label. No data is kept per action, so each trigger sends the same script.
 */
package app.integrations.photoshop.actions;

import app.core.api.ActionTextOnlyBuilder;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopRemoveCurrentLayerAction extends BaseAction {

	private static final long serialVersionUID = 1497799096472215450L;
	public static final String TYPE = "PS_REMOVE_CURRENT_LAYER";
    /**
     * Public and mutable; the static block adds the same six integer codes as the other layer
     * actions.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
	
    public PhotoShopRemoveCurrentLayerAction() {
        // TYPE is recorded under kActionType for each instance.
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Remove Current Layer");    	
        setInfo("kMN", Messages.getString("Action.photoshop_remove_current_layer"));    	
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7); 
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);        
        setInfo("link_ref", "photoshop-remove-layer");
    }
	
	
	@Override
	public void doAction(LocalStates localStates) {
		// Now, add actual button press
		Photoshop.get().doAction(
				1012,
				PhotoshopScriptBank.getScriptRemoveCurrentLayer());
	}
	
	@Override
	public HBox getActionLayout(int allowedWidth,
			int minActionHeight,
			int maxActionHeight,
			int actionHeight,
			int cornerRadius) {
		
		// Returned row holds only the title text, so there are no settings to edit.
		InlineActionContainer container = new InlineActionContainer(this);
		
		// Title
		ActionTextOnlyBuilder actionTitle = new ActionTextOnlyBuilder();
		actionTitle.addBold(Messages.getString("ActionCat.photoshop"));
		actionTitle.addNormal(Messages.getString("PhotoShopRemoveCurrentLayerAction.label_remove_current_layer"));
		container.getChildren().add(actionTitle.build());
		
		return container;
	}

}
