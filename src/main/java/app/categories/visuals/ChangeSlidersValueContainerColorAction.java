/*
 * Holds two colour values for a slider's value container and hands them to the mobile side.
 * doAction and processConnectorValue have empty bodies, so the colours reach a device only through
 * getMobileSideType and getMobileSideData. Both layout methods build the same row: a label and two
 * colour pickers whose callbacks write straight back into the action's data.
 */
package app.categories.visuals;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class ChangeSlidersValueContainerColorAction
extends 
BaseAction
{
	private static final long serialVersionUID = 1496522266472256750L;
	public static final String TYPE = "SLIDER_CHANGE_CONTAINER_COLOR";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static
	{
		IS_ALLOWED_IN.add(6);
	}
	
	private static final String KEY_COLOR_END	= "kCF";
	private static final String KEY_COLOR_START	= "kCB";
	
	

	public ChangeSlidersValueContainerColorAction()
	{
		setInfo("kActionType", 		TYPE);
		setInfo("kName", 				"Change Sliders Container Color");
		setInfo("kMN", 			Messages.getString("Action.visuals.change_slider_container_color"));
		setInfo("kCI", 	13);
		setInfo("kColorIndex",		17);
		setInfo("kIsEvent", 			false);
		setInfo("kIsEdit", 	false);
		setInfo("kISC", true);
		setInfo("kIOMS", true);
		// Both colours start as the integer 1 until a picker writes a value. getData results are
		// later cast with (int), so the stored values must stay Integer objects or the casts
		// throw.
		addData(KEY_COLOR_END,			1);
		addData(KEY_COLOR_START,		1);
		
		updateData("kRangeScale",		1d);
	}
	
	
	@Override
	public void doAction(LocalStates localStates) 
	{
	}
	

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) 
	{
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ChangeSlidersValueContainerColorAction.prefix_change_slider_container_color"));
		// Slot 2 edits the end colour and slot 3 the start colour. Each callback calls updateData,
		// so the stored value changes while the user picks, with no separate save step.
		container.addColorPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_COLOR_END), (newValue) -> {updateData(KEY_COLOR_END, newValue);});
		container.addColorPicker(InlineActionContainer.SECTION_END, (int) getData(KEY_COLOR_START), (newValue) -> {updateData(KEY_COLOR_START, newValue);});
		return container;
	}
	
	@Override
	public Pane getSliderConnectorLayout()
	{
		// Builds the same row as getActionLayout for the slider connector view, so edits made in
		// either place land in the same two data keys.
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("ChangeSlidersValueContainerColorAction.prefix_change_slider_container_color"));
		container.addColorPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_COLOR_END), (newValue) -> {updateData(KEY_COLOR_END, newValue);});
		container.addColorPicker(InlineActionContainer.SECTION_END, (int) getData(KEY_COLOR_START), (newValue) -> {updateData(KEY_COLOR_START, newValue);});
		return container;
	}
	
	@Override
	public String getSliderConnectorId() 
	{
		return "SliderContainerColorChanger";
	}
	
	@Override
	public void processConnectorValue(double value) 
	{
		
	}
	
	
	@Override
	public String getMobileSideType() 
	{
		return "sliderContainerPercentageColor";
	}
	
	
	@Override
	public JSONObject getMobileSideData() 
	{
		// color1 is taken from the start key and color2 from the end key, although the pickers
		// show the end colour first.
		int c1 = (int) getData(KEY_COLOR_START);
		int c2 = (int) getData(KEY_COLOR_END);
		
		// Starts from the base payload and adds only the two colours.
		JSONObject j = super.getMobileSideData();
		j.put("color1", c1);
		j.put("color2", c2);
		return j;
	}
}
