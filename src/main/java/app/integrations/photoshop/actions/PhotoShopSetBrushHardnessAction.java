/*
 * Sets the current Photoshop brush hardness, either to a fixed value or from a slider. The
 * constructor seeds a stored hardness of 100 and range data of 0 to 100. doAction sends the
 * hardness script with the stored value and false, while the slider hooks send the incoming value
 * with true, all under id 1012. getActionLayout edits the stored value with a 0 to 100 picker, and
 * getSliderConnectorLayout shows the slider's title.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoShopSetBrushHardnessAction extends BaseAction {

	private static final long serialVersionUID = 1497793336472244450L;
	public static final String TYPE = "PS_SET_CURRENT_BRUSH_HARDNESS";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
        // Adds code 6 on top of the six codes used by the plain layer actions.
        IS_ALLOWED_IN.add(6);
    }
	/**
	 * Data key for the hardness; its value is an int, cast back to int by doAction and
	 * getActionLayout.
	 */
	private static final String KEY_BRUSH_HARDNESS_VALUE = "kBH";
	
    public PhotoShopSetBrushHardnessAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Set Current Brush Radius");    	
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_current_brush_hardness"));    	
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7); 
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        // kISC is true here, unlike the plain layer actions, which set it false; this class also
        // overrides the slider hooks.
        setInfo("kISC", true);        
        setInfo("link_ref", "photoshop-set-brush-hardness");
        
        // Create placeholder data for settings
        addData(KEY_BRUSH_HARDNESS_VALUE, 100);
        
        // Now defined the connectable values
        updateData("kRangeScale", 1.0);
        updateData("kRangeStart", 0.0);
    	updateData("kRangeEnd", 100.0);  
    }
	
	
	
	@Override
	public void doAction(LocalStates localStates) {
		
		// Grab the hardness
		int bv = (int)getData(KEY_BRUSH_HARDNESS_VALUE);
		
		// Now, add actual button press
		Photoshop.get().doAction(
				1012,
				PhotoshopScriptBank.getScriptSetCurrentBrushHardness(bv, false));
	}
	
	@Override
	public void processConnectorValue(int lockInfo) {
		// Simply update the value!
		Photoshop.get().doAction(
				1012,
				PhotoshopScriptBank.getScriptSetCurrentBrushHardness(lockInfo, true));
	}

	@Override
	public void processConnectorValue(double lockInfo) {
		Photoshop.get().doAction(
				1012,
				PhotoshopScriptBank.getScriptSetCurrentBrushHardness((int)lockInfo, true));
	}
	
	@Override
	public String getSliderConnectorId() {
		// Differs from the brush size id "ps_brush_radius".
		return "ps_brush_hardness";
	}
	
	@Override
	public void doButtonDown() {
		// Do Nothing
	}
	
	@Override
	public void doButtonUp() {
		// Do Nothing
	}
	
	@Override
	public HBox getActionLayout(int allowedWidth,
			int minActionHeight,
			int maxActionHeight,
			int actionHeight,
			int cornerRadius) {
		
		InlineActionContainer container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PhotoShopSetBrushHardnessAction.prefix_set_current_brush_hardness"), true);
		// Picker from 0 to 100 in steps of 1, starting at the stored value; each change is written
		// back under the same key.
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int)getData(KEY_BRUSH_HARDNESS_VALUE), 0, 100, 1, newValue -> updateData(KEY_BRUSH_HARDNESS_VALUE, newValue));
		container.addLabel(InlineActionContainer.SECTION_END, "%", true);
		
		return container;
	}
	
	@Override
	public Pane getSliderConnectorLayout() {
		InlineActionContainer container = new InlineActionContainer(this);
		
		// Title
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ActionCat.photoshop"), false);
		// Dark label in slot 3 after the plain category label in slot 1.
		container.addLabelDark(InlineActionContainer.SECTION_END, Messages.getString("PhotoShopSetBrushHardnessAction.label_slider_change_brush_hardness"));
		return container;
	}

}
