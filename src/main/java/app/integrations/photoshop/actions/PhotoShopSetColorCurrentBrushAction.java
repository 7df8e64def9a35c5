/*
 * Sends a script to Photoshop that sets either the current foreground or the current background
 * color to one stored color. The constructor stores two data entries: a target selector and a
 * packed RGB integer. getActionLayout edits those entries through a dropdown and a color picker.
 * doAction later reads them back, converts the color and picks one of two scripts by the target
 * value, so the layout and doAction must keep using the same key constants.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopSetColorCurrentBrushAction extends BaseAction{
	
	private static final long serialVersionUID = 1496522266472244450L;
	
	public static final String TYPE = "PS_SET_CURRENT_COLOR";
	/**
	 * Integer codes this action type is permitted in; the static block fills the set once and
	 * every instance shares it.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * Data key for the target: 1 means background and any other value means foreground, since both
	 * doAction and getColorType test only for 1.
	 */
	private static final String KEY_FORE_OR_BACK = "kFB";
	private static final String KEY_COLOR = "kC";
	
	public PhotoShopSetColorCurrentBrushAction() {
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "PhotoShop Set Layer Blendmode");
		setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_current_brush_color"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent",false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		
		setInfo("link_ref", "photoshop-set-main-color");
		
		// Defaults are background as the target and packed color 1, which java.awt.Color reads as
		// red 0, green 0, blue 1.
		addData(KEY_FORE_OR_BACK, 1);
		addData(KEY_COLOR, 1);
		
	}
	

	@Override
	public void doAction(LocalStates localStates) {
		
		int colormode = (int) getData(KEY_FORE_OR_BACK);
		int colorvalue = (int) getData(KEY_COLOR);
		
		// The stored int is a packed RGB value; converting it to a JavaFX color gives channels as
		// fractions between 0 and 1.
		Color oldColor = new Color(colorvalue);
		javafx.scene.paint.Color color = ColorUtil.convertAwtColorToJavaFXColor(oldColor);
		if(colormode == 1) {
			// Each channel is scaled by 255 and truncated, so a channel of 0.5 is sent as 127.
			Photoshop.get().doAction(10051, PhotoshopScriptBank.getScriptSetCurrentBackgroundColor((int)(color.getRed()*255), (int)(color.getGreen()*255), (int)(color.getBlue()*255)));
		}else {
			Photoshop.get().doAction(10052, PhotoshopScriptBank.getScriptSetCurrentForegroundColor((int)(color.getRed()*255), (int)(color.getGreen()*255), (int)(color.getBlue()*255)));
		}
		
	}


	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("Photoshop.foreground_color")));
		options.add(new IntStringPair(1, Messages.getString("Photoshop.background_color")));
		
		InlineActionContainer container = new InlineActionContainer(this);
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PhotoShopSetColorCurrentBrushAction.prefix_which_color"),true);
				
		// The selection callback stores only the pair's key, 0 or 1, which is the value doAction
		// compares against.
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getColorType((int) getData(KEY_FORE_OR_BACK)), options, (newValue) ->{
			updateData(KEY_FORE_OR_BACK, ((IntStringPair) newValue).getKey());
		});
		
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("PhotoShopSetColorCurrentBrushAction.prefix_color"),true);
		
		container.addColorPicker(InlineActionContainer.SECTION_END, (int) getData(KEY_COLOR), (newValue) ->{
			updateData(KEY_COLOR, newValue);
		});
		
		return container;

		
	}
	
	
	/**
	 * Rebuilds the dropdown entry that matches a stored target so the list opens on the current
	 * choice; any id other than 1 maps to foreground.
	 */
	private IntStringPair getColorType(int id) {
		if(id == 1) {
			return new IntStringPair(1, Messages.getString("Photoshop.background_color"));
		}else {
			return new IntStringPair(0, Messages.getString("Photoshop.foreground_color"));
		}
	}

	
	

}
