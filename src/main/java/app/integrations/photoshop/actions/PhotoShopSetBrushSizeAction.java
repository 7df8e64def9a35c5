/*
 * Sets the current Photoshop brush size from a fixed value, a slider or a dial, always sending
 * with id 1011. The constructor seeds a stored size of 10 and range data of 0 to 100. doAction
 * sends the stored size with false. The slider hook maps a percentage into the configured range
 * and clamps it, while the dial hook forwards its value unchanged, both with true.
 * getSliderConnectorLayout lets the user edit the range start and end as text.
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

public class PhotoShopSetBrushSizeAction extends BaseAction {


	private static final long serialVersionUID = 1497793336472244450L;
	public static final String TYPE = "PS_SET_CURRENT_BRUSH_SIZE";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
        IS_ALLOWED_IN.add(6);
        IS_ALLOWED_IN.add(8);
        IS_ALLOWED_IN.add(10);
        // Eight codes here, including 6 and 8, a wider set than the plain layer actions.
        IS_ALLOWED_IN.add(9);
    }
	/**
	 * Data key for the stored size, an int kept within 0 to 5000 by the picker in getActionLayout.
	 */
	private static final String KEY_BRUSH_SIZE_VALUE = "kOV";
	
    public PhotoShopSetBrushSizeAction() {
        setInfo("kActionType", TYPE);
        setInfo("kName", "PhotoShop Set Current Brush Radius");    	
        setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_current_brush_radius"));    	
        setInfo("kCI", 19);
        setInfo("kColorIndex", 7); 
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", true);        
        // Only this action among these sets kIKC, and it is also the only one with dial hooks.
        setInfo("kIKC", true);        
        setInfo("link_ref", "photoshop-set-brush-radius");
        
        // Create placeholder data for settings
        addData(KEY_BRUSH_SIZE_VALUE, 10);
         
        // Now defined the connectable values
        updateData("kRangeScale", 1.0);
        updateData("kRangeStart", 0.0);
    	updateData("kRangeEnd", 100.0);    	
    }
	
	
	
	@Override
	public void doAction(LocalStates localStates) {
		// Grab the brush size
		int bv = (int)getData(KEY_BRUSH_SIZE_VALUE);
		
		// Now, add actual button press
		Photoshop.get().doAction(
				1011,
				PhotoshopScriptBank.getScriptSetCurrentBrushSize(bv, false));
	}
	
	@Override
	public void processConnectorValue(int percent) {
			
	}
	
	@Override
	public void processConnectorValue(double percent) {
		// First, grab the range and interpolate the current value inside that range
		double rangeStart = getRangeStart();
		double rangeEnd = getRangeEnd();
		
		// Fall back to 0..100 when the configured range is invalid
		if (rangeEnd <= rangeStart) {
			rangeStart = 0.0;
			rangeEnd = 100.0;
		}
			
		// Map the percentage into the range and clamp it
		double value = rangeStart + (rangeEnd - rangeStart) * 0.01 * percent;
		// The clamp keeps out-of-scale input inside the range: percent 120 on 10 to 60 gives 70,
		// cut to 60, and percent -10 gives 5, raised to 10.
		value = Math.max(rangeStart, value);
		value = Math.min(rangeEnd, value);
		
		// Simply update the value!
		Photoshop.get().doAction(
				1011,
				PhotoshopScriptBank.getScriptSetCurrentBrushSize(value, true));
			
	}
	
	@Override
	public void processDialValue(double value, int divider) {
		// The dial value is passed through with no range mapping or clamping.
		Photoshop.get().doAction(
				1011,
				PhotoshopScriptBank.getScriptSetCurrentBrushSize(value, true));
	}
	
	@Override
	public String getSliderConnectorId() {
		return "ps_brush_radius";
	}
	
	@Override
	public String getDialConnectorId() {
		// Slider and dial share this id.
		return "ps_brush_radius";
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
		

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PhotoShopSetBrushSizeAction.prefix_set_current_brush_size"), true);
		// Picker from 0 to 5000 in steps of 1; this bound applies only to the stored size, not to
		// slider or dial values.
		container.addIntegerPicker(InlineActionContainer.SECTION_END, (int)getData(KEY_BRUSH_SIZE_VALUE), 0, 5000, 1, newValue -> updateData(KEY_BRUSH_SIZE_VALUE, newValue));
				
		return container;
	}
	
	@Override
	public Pane getSliderConnectorLayout() {
		InlineActionContainer container = new InlineActionContainer(this);
		
		// Title
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ActionCat.photoshop"), false);
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("PhotoShopSetBrushSizeAction.label_slider_change_brush_size"));
				
		// Read once when the layout is built; the text fields start from these values and are not
		// refreshed by later edits.
		double startRange = getRangeStart();
		double endRange = getRangeEnd();
		
		// Min and Max Values
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("General.for_range"), true);
		container.addText(InlineActionContainer.SECTION_MIDDLE, "" + startRange, newvalue -> {
			try {
				// Text that is not a number throws and is caught, leaving kRangeStart as it was;
				// any parsed number is stored, even one not below the end.
				Double result = Double.parseDouble((String)newvalue);
				updateData("kRangeStart", result);
			}catch(Exception e) {
			}
		});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("General.range_to"), true);
		
		container.addText(InlineActionContainer.SECTION_END, "" + endRange, newvalue -> {
			try {
				Double result = Double.parseDouble((String)newvalue);
				// Same handling as the start field: unparsable text leaves kRangeEnd unchanged.
				updateData("kRangeEnd", result);
			}catch(Exception e) {
			}
		});
		
		return container;
	}
	
	@Override
	public Pane getDialConnectorLayout() {
		// This is only needed for a dial
		InlineActionContainer container = new InlineActionContainer(this);
		
		// Title
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ActionCat.photoshop"), false);
		// A blank dark label sits in slot 2 between the category and the action label.
		container.addLabelDark(InlineActionContainer.SECTION_MIDDLE, " ");

		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("PhotoShopSetBrushSizeAction.label_slider_change_brush_size"));
		
		return container;
	}

}
