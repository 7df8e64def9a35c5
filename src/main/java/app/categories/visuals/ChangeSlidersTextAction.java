/*
 * Configures how a slider or dial shows its value as text on the device. Three settings are kept
 * under KEY_TEXT, KEY_DECIMALS and KEY_VALUE_OR_PERCENTAGE: the text template, the decimal count
 * and the value-or-percentage choice. The slider and dial connector layouts edit them.
 * getMobileSideData reads them back into JSON reported with the type sliderText. doAction and
 * processConnectorValue are empty, so the class only stores and reports settings.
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

public class ChangeSlidersTextAction extends BaseAction {

	private static final long serialVersionUID = 1498582266472209850L;
	public static final String TYPE = "SLIDER_CHANGE_TEXT_VALUE";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	private static final String KEY_TEXT = "kT";
	private static final String KEY_DECIMALS = "kD";
	private static final String KEY_VALUE_OR_PERCENTAGE = "kV";
	
	static {
		IS_ALLOWED_IN.add(6);
		IS_ALLOWED_IN.add(8);
	}
	
	public ChangeSlidersTextAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Change Sliders Text");
		setInfo("kMN", Messages.getString("Action.visuals.change_slider_title"));
		setInfo("kCI", 13);
		setInfo("kColorIndex", 17);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);
		setInfo("kIKC", true);
		setInfo("kIOMS", true);
		
		// The default template contains $sliderval. Decimals is stored as the String "0" and the
		// representation as the Integer 1. The casts in the layouts and in getMobileSideData rely
		// on those types.
		addData(KEY_TEXT, "Value: $sliderval %");
		addData(KEY_DECIMALS, "0");
		addData(KEY_VALUE_OR_PERCENTAGE, 1);
		
		// kRangeScale is written through updateData rather than addData like the three settings
		// above.
		updateData("kRangeScale", 1.0);
	}
	
	
	@Override
	public void doAction(LocalStates localStates) {
		
	}
	
	
	@Override
	public HBox getActionLayout(int frameIndex, int actionIndex, int actionNumber, int btnX, int btnY) {
		// The plain action layout is an empty container, and the editable fields exist only in the
		// connector layouts.
		return new InlineActionContainer(this);
	}
	
	
	@Override
	public Pane getSliderConnectorLayout() {
		InlineActionContainer aContainer = new InlineActionContainer(this);
		aContainer.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ChangeSlidersTextAction.prefix_set_text"));
		aContainer.addSimpleText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_TEXT), (newVal) -> {
			updateData(KEY_TEXT, (String)newVal);
		});
		
		aContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ChangeSlidersTextAction.prefix_with_decimals"));
		// Offers 0 through 4 decimals as strings, matching the String type stored under
		// KEY_DECIMALS.
		ArrayList<String> decimals = new ArrayList<String>();
		decimals.add("0");
		decimals.add("1");
		decimals.add("2");
		decimals.add("3");
		decimals.add("4");
		aContainer.addList(InlineActionContainer.SECTION_MIDDLE, String.class, (String)getData(KEY_DECIMALS), decimals, (newvalue) -> {
			updateData(KEY_DECIMALS, (String)newvalue);
		});
		
		aContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ChangeSlidersTextAction.prefix_value_representation"));
		ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
		options.add(new IntStringPair(1, Messages.getString("Slider.value_text_options.value_as_percentage")));
		options.add(new IntStringPair(2, Messages.getString("Slider.value_text_options.value")));
		// Preselects an option through IntStringPair.getFromIntValue with the stored int. Choosing
		// an option writes its key, 1 or 2, back as an int.
		aContainer.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((int)getData(KEY_VALUE_OR_PERCENTAGE), options), options, (newvalue) -> {
			updateData(KEY_VALUE_OR_PERCENTAGE, ((IntStringPair)newvalue).getKey());
		});
		
		return aContainer;
	}
	
	
	@Override
	public String getSliderConnectorId() {
		return "SliderTextChanger";
	}
	
	@Override
	public Pane getDialConnectorLayout() {
		// Builds the same three editors as getSliderConnectorLayout, so both layouts read and
		// write the same keys. A change to one needs the same change in the other.
		InlineActionContainer aContainer = new InlineActionContainer(this);
		aContainer.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ChangeSlidersTextAction.prefix_set_text"));
		aContainer.addSimpleText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_TEXT), (newVal) -> {
			updateData(KEY_TEXT, (String)newVal);
		});
		
		aContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ChangeSlidersTextAction.prefix_with_decimals"));
		ArrayList<String> decimals = new ArrayList<String>();
		decimals.add("0");
		decimals.add("1");
		decimals.add("2");
		decimals.add("3");
		decimals.add("4");
		aContainer.addList(InlineActionContainer.SECTION_MIDDLE, String.class, (String)getData(KEY_DECIMALS), decimals, (newvalue) -> {
			updateData(KEY_DECIMALS, (String)newvalue);
		});
		
		aContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("ChangeSlidersTextAction.prefix_value_representation"));
		ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
		options.add(new IntStringPair(1, Messages.getString("Slider.value_text_options.value_as_percentage")));
		options.add(new IntStringPair(2, Messages.getString("Slider.value_text_options.value")));
		aContainer.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((int)getData(KEY_VALUE_OR_PERCENTAGE), options), options, (newvalue) -> {
			updateData(KEY_VALUE_OR_PERCENTAGE, ((IntStringPair)newvalue).getKey());
		});
		
		return aContainer;
	}
	
	
	@Override
	public String getDialConnectorId() {
		return "DialTextChanger";
	}
	
	
	@Override
	public void processConnectorValue(double val) {
		
	}
	
	
	@Override
	public String getMobileSideType() {
		return "sliderText";
	}
	
	@Override
	public JSONObject getMobileSideData() {
		// The casts assume the types set in the constructor: Strings for text and decimals and an
		// Integer for the method.
		String txt = (String)getData(KEY_TEXT);
		int m = (int) getData(KEY_VALUE_OR_PERCENTAGE);
		String dec = (String)getData(KEY_DECIMALS);
		int decs = 0;
		try{decs = Integer.parseInt(dec.trim());}catch(Exception e) {};
		
		// Extends the base class JSON. Decimals is sent as the stored string, for example "2", not
		// as a number.
		JSONObject j = super.getMobileSideData();
		j.put("text", txt);
		j.put("method", m);
		j.put("decimals", dec);
		return j;
	}
	

}
