/*
 * Sets the opacity percentage of the currently selected Photoshop layer, either from the stored
 * value when the action runs or from slider and dial input. Every path clamps to 0 to 100 and
 * calls the same opacity script. The stored value, int connector values, double connector values
 * and dial values differ only in how each is turned into an integer.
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

public class PhotoShopSetCurrentLayerOpacityAction extends BaseAction{
	
	private static final long serialVersionUID = 1497793336472244450L;
	
	public static final String TYPE = "PS_SET_OPACITY_CURRENT_LAYER";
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
	
	/**
	 * Data key for the stored opacity percentage; the integer picker edits it and doAction reads
	 * it.
	 */
	private static final String KEY_OPACITY_VALUE = "kOV";
	
	public PhotoShopSetCurrentLayerOpacityAction() {
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "PhotoShop Set Layer Opacity");
		setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_opacity_current_layer"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent",false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);
		setInfo("kIKC", true);
		
		setInfo("link_ref", "photoshop-set-opacity");
		
		// Opacity defaults to 100 percent.
		addData(KEY_OPACITY_VALUE, 100);
		
		updateData("kRangeScale", 1.0);
		updateData("kRangeStart", 0.0);
		updateData("kRangeEnd", 100.0);
		
	}
	

	@Override
	public void doAction(LocalStates localStates) {
		
		int opacity = (int) getData(KEY_OPACITY_VALUE);
		// Stored values outside 0 to 100 are clamped, so -5 is sent as 0.
		int correctedValue = Tools.minmax(0, opacity, 100);
		Photoshop.get().doAction(1001, PhotoshopScriptBank.getScriptSetOpacityCurrentSelectedLayer(correctedValue));
		
	}
	
	@Override
	public void processConnectorValue(int opacity) {
		int correctedValue = Tools.minmax(0, opacity, 100);
		// Int connector values go straight through the same clamp as the stored value.
		Photoshop.get().doAction(1001, PhotoshopScriptBank.getScriptSetOpacityCurrentSelectedLayer(correctedValue));
		
	}
	
	@Override
	public void processConnectorValue(double opacity) {
		// Double input is truncated and then clamped: 99.9 becomes 99 and 130.2 becomes 100.
		int correctedValue = Tools.minmax(0, (int) opacity, 100);
		Photoshop.get().doAction(1001, PhotoshopScriptBank.getScriptSetOpacityCurrentSelectedLayer(correctedValue));
	}
	
	
	
	@Override
	public void processDialValue(double value, int precision) {
		int correctedValue = Tools.minmax(0, (int) value, 100);
		Photoshop.get().doAction(1001, PhotoshopScriptBank.getScriptSetOpacityCurrentSelectedLayer(correctedValue));
	}
	
	@Override
	public String getSliderConnectorId() {
		return "ps_current_layer_opacity";
	}

	@Override
	public String getDialConnectorId() {
		return "ps_current_layer_opacity";
	}

	/**
	 * Button presses send nothing; opacity changes only through doAction and through connector or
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
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PhotoShopSetCurrentLayerOpacityAction.prefix_set_current_layer_opacity"),true);
		// The picker is bounded to 0 to 100 in steps of 1, which matches the clamp applied when
		// the value is sent.
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_OPACITY_VALUE), 0, 100, 1, (newValue) ->{
			updateData(KEY_OPACITY_VALUE, newValue);
		});
		container.addLabel(InlineActionContainer.SECTION_END, "%", true);
		
		return container;

		
	}
	
	@Override
	public Pane getSliderConnectorLayout() {
		
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ActionCat.photoshop"),false);
		// Unlike the fill action, this slider layout shows only labels and offers no range fields.
		container.addLabelDark(InlineActionContainer.SECTION_END, Messages.getString("PhotoShopSetCurrentLayerOpacityAction.set_current_active_layer_opacity_connector_label"));
		return container;
		
		
	}
	
	@Override
	public Pane getDialConnectorLayout() {
		
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ActionCat.photoshop"),false);
		container.addLabelDark(InlineActionContainer.SECTION_MIDDLE, " ");
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("PhotoShopSetCurrentLayerOpacityAction.set_current_active_layer_opacity_connector_label"));
		return container;
		
		
	}

	
	
}
