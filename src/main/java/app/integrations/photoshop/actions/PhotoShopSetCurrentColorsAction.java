/*
 * Sends one Photoshop script that sets both the current foreground and background colors at once.
 * The constructor stores two packed RGB integers as action data, and getActionLayout edits them
 * with two color pickers. doAction reads both back, converts them and passes six channel values to
 * a single script call.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopSetCurrentColorsAction extends BaseAction{
	
	private static final long serialVersionUID = 1496522266472244450L;
	
	public static final String TYPE = "PS_SET_CURRENT_FORE_AND_BACKGROUND_COLOR";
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
	 * Separate keys for the two colors; each color picker callback writes to exactly one of them.
	 */
	private static final String KEY_COLOR_FORE = "kCF";
	private static final String KEY_COLOR_BG = "kCB";
	
	public PhotoShopSetCurrentColorsAction() {
		
		setInfo("kActionType", TYPE);
		setInfo("kName", "PhotoShop Set Fore and Background color");
		setInfo("kMN", Messages.getString("Action.photoshop_menuname_set_current_brush_colors"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent",false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		
		setInfo("link_ref", "photoshop-set-both-colors");
		
		// Both colors default to packed value 1, a near-black with only the blue channel set to 1.
		addData(KEY_COLOR_FORE, 1);
		addData(KEY_COLOR_BG, 1);
		
	}
	

	@Override
	public void doAction(LocalStates localStates) {
		
		int colorFvalue = (int) getData(KEY_COLOR_FORE);
		int colorBvalue = (int) getData(KEY_COLOR_BG);
		// Packed ints become AWT colors and then JavaFX colors so that each channel is available
		// as a fraction between 0 and 1.
		Color oldFColor = new Color(colorFvalue);
		Color oldBColor = new Color(colorBvalue);
		javafx.scene.paint.Color colorF = ColorUtil.convertAwtColorToJavaFXColor(oldFColor);
		javafx.scene.paint.Color colorB = ColorUtil.convertAwtColorToJavaFXColor(oldBColor);
		
		// Channels go in foreground-then-background order, each scaled by 255 and truncated, so a
		// full channel of 1.0 is sent as 255.
		Photoshop.get().doAction(10053, PhotoshopScriptBank.getScriptSetCurrentColors((int)(colorF.getRed()*255), (int)(colorF.getGreen()*255), (int)(colorF.getBlue()*255), (int)(colorB.getRed()*255), (int)(colorB.getGreen()*255), (int)(colorB.getBlue()*255)));
		
	}


	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		
		InlineActionContainer container = new InlineActionContainer(this);
		
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PhotoShopSetCurrentColorsAction.prefix_foreground_and_background_colors"),true);
		// The picker's value is stored as given, and doAction reads that value back under this
		// key.
		container.addColorPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_COLOR_FORE), (newValue) ->{
			updateData(KEY_COLOR_FORE, newValue);
		});
		
		container.addColorPicker(InlineActionContainer.SECTION_END, (int) getData(KEY_COLOR_BG), (newValue) ->{
			updateData(KEY_COLOR_BG, newValue);
		});
		
		return container;

		
	}
	

	
	

}
