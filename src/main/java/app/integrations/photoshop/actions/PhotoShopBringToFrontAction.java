/*
 * Sends the helper script that brings Photoshop to the front. doAction passes that script from
 * PhotoshopScriptBank to the shared Photoshop instance with id 1006. The constructor sets fixed
 * info entries, and getActionLayout builds a text-only row of the bold Photoshop category and the
 * action label. The action keeps no data, so every trigger sends the same script.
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

public class PhotoShopBringToFrontAction extends BaseAction {

	private static final long serialVersionUID = 1497793336472244450L;
	public static final String TYPE = "PS_BRING_TO_FRONT";
    /**
     * Public and mutable; filled once by the static block below with the same six codes as the
     * add-layer action.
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
	
    public PhotoShopBringToFrontAction() {
        // The TYPE string goes into the kActionType info entry of every new instance.
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Bring to Front");    	
        setInfo("kMN", Messages.getString("Action.photoshop_bring_to_front"));    	
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7); 
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);
        setInfo("link_ref", "photoshop-bring-to-front");
    }
	
	
	@Override
	public void doAction(LocalStates localStates) {
		// Now, add actual button press
		Photoshop.get().doAction(
				1006,
				PhotoshopScriptBank.getHelperScriptBringPhotoshopToFront());
	}
	
	@Override
	public HBox getActionLayout(int allowedWidth,
			int minActionHeight,
			int maxActionHeight,
			int actionHeight,
			int cornerRadius) {
		
		// Only the title node is added, so the row is plain text with no editable settings.
		InlineActionContainer container = new InlineActionContainer(this);
		
		// Title
		ActionTextOnlyBuilder actionTitle = new ActionTextOnlyBuilder();
		actionTitle.addBold(Messages.getString("ActionCat.photoshop"));
		actionTitle.addNormal(Messages.getString("PhotoShopAddLayerAction.label_bring_to_front"));
		container.getChildren().add(actionTitle.build());
		
		return container;
	}

}
