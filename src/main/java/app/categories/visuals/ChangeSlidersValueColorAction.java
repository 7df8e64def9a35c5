/*
 * Configures a slider's value colouring on the device. Two colours and a method code are stored
 * under KEY_COLOR_START, KEY_COLOR_END and KEY_METHOD, and they are edited through the action
 * layout or the slider connector layout. getMobileSideData reports them as color1, color2 and
 * method, under the type sliderValuePercentageColor. doAction and processConnectorValue do
 * nothing, so the class only carries settings. Unlike the text changer, it has no dial layout and
 * is registered only for code 6.
 */
package app.categories.visuals;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class ChangeSlidersValueColorAction extends BaseAction {

	private static final long serialVersionUID = 1496522266472209850L;
	public static final String TYPE = "SLIDER_CHANGE_VALUE_COLOR";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	private static final String KEY_COLOR_END = "kCF";
	private static final String KEY_COLOR_START = "kCB";
	private static final String KEY_METHOD = "kM";
	
	static {
		IS_ALLOWED_IN.add(6);
	}
	
	public ChangeSlidersValueColorAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Change Sliders Value Color");
		setInfo("kMN", Messages.getString("Action.visuals.change_slider_value_color"));
		setInfo("kCI", 13);
		setInfo("kColorIndex", 17);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);
		setInfo("kIOMS", true);
		
		// Both colours start as the integer 1, and so does the method. The Integer casts in the
		// layouts and in getMobileSideData depend on these values being ints.
		addData(KEY_COLOR_END, 1);
		addData(KEY_COLOR_START, 1);
		addData(KEY_METHOD, 1);
		
		updateData("kRangeScale", 1.0);
	}
	
	
	@Override
	public void doAction(LocalStates localStates) {
		
	}
	
	
	@Override
	public HBox getActionLayout(int frameIndex, int actionIndex, int actionNumber, int btnX, int btnY) {
		InlineActionContainer aContainer = new InlineActionContainer(this);
		aContainer.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ChangeSlidersValueColorAction.prefix_change_slider_value_color"));
		// The first picker edits KEY_COLOR_END and the second edits KEY_COLOR_START, so the end
		// colour is shown first.
		aContainer.addColorPicker(InlineActionContainer.SECTION_MIDDLE, (Integer)getData(KEY_COLOR_END), (newValue) -> {
			updateData(KEY_COLOR_END, newValue);
		});
		aContainer.addColorPicker(InlineActionContainer.SECTION_MIDDLE, (Integer)getData(KEY_COLOR_START), (newValue) -> {
			updateData(KEY_COLOR_START, newValue);
		});
		return aContainer;
	}
	
	
	@Override
	public Pane getSliderConnectorLayout() {
		// Repeats the two pickers of getActionLayout and adds the method list, so only this layout
		// can change the method.
		InlineActionContainer aContainer = new InlineActionContainer(this);
		aContainer.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ChangeSlidersValueColorAction.prefix_change_slider_value_color"));
		aContainer.addColorPicker(InlineActionContainer.SECTION_MIDDLE, (Integer)getData(KEY_COLOR_END), (newValue) -> {
			updateData(KEY_COLOR_END, newValue);
		});
		aContainer.addColorPicker(InlineActionContainer.SECTION_MIDDLE, (Integer)getData(KEY_COLOR_START), (newValue) -> {
			updateData(KEY_COLOR_START, newValue);
		});
		
		aContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ImageAdjustmentReplaceColor.prefix_using_method"));
		ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
		options.add(new IntStringPair(1, Messages.getString("General.method_relative")));
		options.add(new IntStringPair(2, Messages.getString("General.method_absolute")));
		options.add(new IntStringPair(3, Messages.getString("Slider.colors_options.method_color")));
		// Preselects the option for the stored method, and a choice writes back its key: 1, 2 or
		// 3.
		aContainer.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((int)getData(KEY_METHOD), options), options, (newvalue) -> {
			updateData(KEY_METHOD, ((IntStringPair)newvalue).getKey());
		});
		
		return aContainer;
	}
	
	
	@Override
	public String getSliderConnectorId() {
		return "SliderValueColorChanger";
	}
	
	
	@Override
	public void processConnectorValue(double val) {
		
	}
	
	
	@Override
	public String getMobileSideType() {
		return "sliderValuePercentageColor";
	}

	
	@Override
	public JSONObject getMobileSideData() {
		int c1 = (int) getData(KEY_COLOR_START);
		int c2 = (int) getData(KEY_COLOR_END);
		int m = (int) getData(KEY_METHOD);
		
		JSONObject j = super.getMobileSideData();
		// color1 is the start colour and color2 the end colour, the reverse of the order the
		// pickers show.
		j.put("color1", c1);
		j.put("color2", c2);
		j.put("method", m);
		return j;
	}
	

}
