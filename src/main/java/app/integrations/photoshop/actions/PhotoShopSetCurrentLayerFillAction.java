/*
 * Sets the fill percentage of the currently selected Photoshop layer from a stored value, a slider
 * connector or a dial. Every path ends in one integer passed to the same fill script. Double
 * slider values are mapped through a start and end range that the slider connector layout lets the
 * user edit. Int connector values and dial values are clamped straight to 0 to 100.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoShopSetCurrentLayerFillAction extends BaseAction{
	
	private static final long serialVersionUID = 1497793336472227550L;
	
	public static final String TYPE = "PS_SET_FILL_CURRENT_LAYER";
	/**
	 * Integer codes this action may be used in, shared across instances and filled once by the
	 * static block.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(6);
		IS_ALLOWED_IN.add(8);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(9);
	}
	
	private static final String KEY_FILL_VALUE = "kOV";
	
	public PhotoShopSetCurrentLayerFillAction() {
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "PhotoShop Set Layer Fill");
		setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_fill_current_layer"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent",false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);
		setInfo("kIKC", true);
		
		setInfo("link_ref", "photoshop-set-fill");
		
		// Fill starts at 100 percent.
		addData(KEY_FILL_VALUE, 100);
		
		// Default slider range of 0 to 100; the text fields in the slider layout overwrite
		// kRangeStart and kRangeEnd.
		updateData("kRangeScale", 1.0);
		updateData("kRangeStart", 0.0);
		updateData("kRangeEnd", 100.0);
		
	}
	

	@Override
	public void doAction(LocalStates localStates) {
		
		int fill = (int) getData(KEY_FILL_VALUE);
		// Clamps to 0 to 100 before sending, so a stored 150 is sent as 100.
		int correctedValue = Tools.minmax(0, fill, 100);
		Photoshop.get().doAction(1008, PhotoshopScriptBank.getScriptSetFillCurrentSelectedLayer(correctedValue));
		
	}
	
	@Override
	public void processConnectorValue(int fill) {
		int correctedValue = Tools.minmax(0, fill, 100);
		Photoshop.get().doAction(1008, PhotoshopScriptBank.getScriptSetFillCurrentSelectedLayer(correctedValue));
		
	}
	
	@Override
	public void processConnectorValue(double fill) {
				
		double low = getRangeStart();
		double high = getRangeEnd();
		// An empty or reversed range falls back to 0 to 100, so the mapping below always has a
		// positive span.
		if(high <= low) {
			low = 0;
			high = 100;
		}
		
		// map the 0-100 connector value onto the configured range
		double resultValue = (low + ((high-low)*(0.01*fill)));
		
		// Clamping keeps inputs outside 0 to 100 inside the range: with a range of 20 to 80, an
		// input of 50 gives 20 + 60 * 0.5 = 50, and an input of 150 gives 110, which becomes 80.
		resultValue = Math.max(low, resultValue);
		resultValue = Math.min(high, resultValue);
		
		// The cast truncates, so 49.9 is sent as 49.
		Photoshop.get().doAction(1008, PhotoshopScriptBank.getScriptSetFillCurrentSelectedLayer((int) (resultValue)));
	}
	
	
	
	@Override
	public void processDialValue(double value, int precision) {
		// Dial values are truncated and then clamped, without using the slider range.
		int correctedValue = Tools.minmax(0, (int) value, 100);
		Photoshop.get().doAction(1008, PhotoshopScriptBank.getScriptSetFillCurrentSelectedLayer(correctedValue));
	}
	
	@Override
	public String getSliderConnectorId() {
		return "ps_current_layer_fill";
	}
	

	@Override
	public String getDialConnectorId() {
		return "ps_current_layer_fill";
	}
	
	/**
	 * Button presses send nothing; fill changes only through doAction and through connector or
	 * dial values.
	 */
	@Override
	public void doButtonDown() {

	}

	@Override
	public void doButtonUp() {

	}


	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		
		InlineActionContainer container = new InlineActionContainer(this);
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PhotoShopSetCurrentLayerFillAction.prefix_set_current_layer_fill"),true);
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_FILL_VALUE), 0, 100, 1, (newValue) ->{
			updateData(KEY_FILL_VALUE, newValue);
		});
		container.addLabel(InlineActionContainer.SECTION_END, "%", true);
		
		return container;

		
	}
	
	@Override
	public Pane getSliderConnectorLayout() {
		
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ActionCat.photoshop"),false);
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("PhotoShopSetCurrentLayerFillAction.set_current_active_layer_fill_connector_label"));
		double startRange = getRangeStart();
		double endRange = getRangeEnd();
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("General.for_range"), true);
		// Text that does not parse as a number is ignored, which leaves the earlier range value
		// stored.
		container.addText(InlineActionContainer.SECTION_MIDDLE, "" + startRange, (newvalue) ->{
			try {
				Double result = Double.parseDouble((String) newvalue);
				updateData("kRangeStart", result);
			}catch(Exception e) {
				
			}
			
		});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("General.range_to"), true);
		// Works like the start field but writes the end of the range.
		container.addText(InlineActionContainer.SECTION_END, ""+endRange, (newvalue) ->{
			try {
				Double result = Double.parseDouble((String) newvalue);
				updateData("kRangeEnd", result);
			}catch(Exception e) {
				
			}
		});
		
		return container;
		
		
	}
	
	@Override
	public Pane getDialConnectorLayout() {
		
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ActionCat.photoshop"),false);
		// A blank dark label separates the category label from the description.
		container.addLabelDark(InlineActionContainer.SECTION_MIDDLE, " ");
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("PhotoShopSetCurrentLayerFillAction.set_current_active_layer_fill_connector_label"));
		return container;
		
		
	}

	
	
}
