/*
 * Sends a script that changes the blend mode of the currently selected Photoshop layer. The blend
 * mode is stored as an integer id. getActionLayout shows the list from PhotoshopBlendMode and
 * stores the key of the chosen pair. doAction looks that id up again to build the script argument.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopBlendMode;
import app.integrations.photoshop.PhotoshopScriptBank;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopSetCurrentLayerBlendMode extends BaseAction{
	
	private static final long serialVersionUID = 1496593266472244450L;
	
	public static final String TYPE = "PS_SET_BLENDMODE_CURRENT_LAYER";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	private static final String KEY_BLENDMODE_VALUE = "kBV";
	
	public PhotoShopSetCurrentLayerBlendMode() {
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "PhotoShop Set Layer Blendmode");
		setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_blendmode_current_layer"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent",false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		
		setInfo("link_ref", "photoshop-set-blendmode");
		// Default blend mode id, resolved through PhotoshopBlendMode both when the action runs and
		// when the layout is built.
		addData(KEY_BLENDMODE_VALUE, 2);
		
	}
	

	@Override
	public void doAction(LocalStates localStates) {
		
		int blendmode = (int) getData(KEY_BLENDMODE_VALUE);
		// Builds the script constant from the mode's display value by removing spaces and
		// upper-casing it; for example, a value of "Color Dodge" becomes "BlendMode.COLORDODGE".
		String blendmodeScriptValue = "BlendMode."+PhotoshopBlendMode.getBlendModeObject(blendmode).getValue().replace(" ", "").toUpperCase();
		Photoshop.get().doAction(1004, PhotoshopScriptBank.getScriptSetBlendmodeCurrentSelectedLayer(blendmodeScriptValue));
		
	}


	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		
		InlineActionContainer container = new InlineActionContainer(this);
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PhotoShopSetCurrentLayerBlendMode.prefix"),true);
		
		// The preselected entry is looked up from the stored id so the list opens on the saved
		// mode; the callback stores only the chosen pair's key.
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, PhotoshopBlendMode.getBlendModeObject((int) getData(KEY_BLENDMODE_VALUE)), PhotoshopBlendMode.getBlendModes(), (newValue) ->{
			updateData(KEY_BLENDMODE_VALUE, ((IntStringPair) newValue).getKey());
		});
		
		return container;

		
	}
	
	
	

}
