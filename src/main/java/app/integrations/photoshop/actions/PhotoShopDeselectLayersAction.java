/*
 * Deselects all layers in Photoshop when triggered. doAction sends the deselect-all script from
 * PhotoshopScriptBank to the shared Photoshop instance with id 1012. The constructor sets the
 * fixed info entries, and getActionLayout builds a row with the bold Photoshop category and the
 * action label. Nothing is stored per action, so every trigger sends the same script.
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

public class PhotoShopDeselectLayersAction extends BaseAction {

	private static final long serialVersionUID = 1497799096472215450L;
	public static final String TYPE = "PS_DESELECT_LAYERS";
    /**
     * Public and mutable; the static block fills it with six integer codes at class load.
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
	
    public PhotoShopDeselectLayersAction() {
        // Stores TYPE under kActionType for each new instance.
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Deselect all layers");    	
        setInfo("kMN", Messages.getString("Action.photoshop_deselect_layers"));    	
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7); 
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", false);        
        setInfo("link_ref", "photoshop-deselect-layers");
    }
	
	
	@Override
	public void doAction(LocalStates localStates) {
		// Now, add actual button press
		Photoshop.get().doAction(
				1012,
				PhotoshopScriptBank.getScriptDeselectAllLayers());
	}
	
	@Override
	public HBox getActionLayout(int allowedWidth,
			int minActionHeight,
			int maxActionHeight,
			int actionHeight,
			int cornerRadius) {
		
		// The container is returned as the action's whole row, holding just the title.
		InlineActionContainer container = new InlineActionContainer(this);
		
		// Title
		ActionTextOnlyBuilder actionTitle = new ActionTextOnlyBuilder();
		actionTitle.addBold(Messages.getString("ActionCat.photoshop"));
		actionTitle.addNormal(Messages.getString("PhotoShopDeselectLayersAction.label_deselect_layers"));
		container.getChildren().add(actionTitle.build());
		
		return container;
	
	}
	
}
