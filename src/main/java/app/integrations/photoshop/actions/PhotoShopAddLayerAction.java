/*
 * Adds a new Photoshop layer when triggered. The constructor fills the action's fixed info
 * entries. doAction hands the add-layer script from PhotoshopScriptBank to the shared Photoshop
 * instance with id 1002. getActionLayout shows the bold Photoshop category followed by the action
 * label. No per-action data is stored, so every run sends the same script.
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

public class PhotoShopAddLayerAction extends BaseAction {

	private static final long serialVersionUID = 1497793336472244450L;
	public static final String TYPE = "PS_ADD_NEW_LAYER";
    /**
     * Public and mutable; the static block fills it once, with six integer codes, when the class
     * loads.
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
	
    public PhotoShopAddLayerAction() {
        // The TYPE string is copied into the kActionType info entry, so each instance carries it.
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Add New layer");    	
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_add_new_layer"));    	
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7); 
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
        setInfo("link_ref", "photoshop-new-layer");
    }
	
	@Override
	public void doAction(LocalStates localStates) {				
		// Now, add actual button press
		Photoshop.get().doAction(
				1002,
				PhotoshopScriptBank.getScriptAddNewLayer());		
	}
	
	@Override
	public HBox getActionLayout(int allowedWidth,
			int minActionHeight,
			int maxActionHeight,
			int actionHeight,
			int cornerRadius) {
		
		// The container is built for this action and is itself the returned row, holding only the
		// built title.
		InlineActionContainer container = new InlineActionContainer(this);
		
		// Title
		ActionTextOnlyBuilder actionTitle = new ActionTextOnlyBuilder();
		actionTitle.addBold(Messages.getString("ActionCat.photoshop"));
		actionTitle.addNormal(Messages.getString("PhotoShopAddLayerAction.label_add_new_layer"));
		container.getChildren().add(actionTitle.build());
		return container;
	}
}
