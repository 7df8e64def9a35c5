/*
 * Resizes the canvas to a stored width and height around a stored anchor name, by building a
 * script with PhotoshopScriptBank and sending it through Photoshop.get(). The layout offers two
 * integer pickers and a list of nine anchor names. Each control's listener writes its value
 * straight into the action data, which doAction reads when run.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoshopResizeCanvasAction extends BaseAction {

	private static final long serialVersionUID = 1488793016432296750L;
	public static final String TYPE = "PS_RESIZE_CANVAS_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_WIDTH = "kW";
	private static final String KEY_HEIGHT = "kH";
	/**
	 * Holds the anchor name itself, such as "MIDDLECENTER", which doAction passes on as is.
	 */
	private static final String KEY_ANCHOR = "kA";

	public PhotoshopResizeCanvasAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "PhotoShop Resize Canvas");
		setInfo("kMN", Messages.getString("Action.photoshop_menuname_resize_canvas"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);

		setInfo("link_ref", "photoshop-set-canvas-size");

		// The defaults are 256 by 256 anchored at MIDDLECENTER. That name is also in the option
		// list, so the list can preselect it.
		addData(KEY_WIDTH, 256);
		addData(KEY_HEIGHT, 256);
		addData(KEY_ANCHOR, "MIDDLECENTER");
	}

	@Override
	public void doAction(LocalStates localStates) {
		int w = (int) getData(KEY_WIDTH);
		int h = (int) getData(KEY_HEIGHT);
		String anchor = (String) getData(KEY_ANCHOR);

		Photoshop.get().doAction(1022, PhotoshopScriptBank.getScriptSetCanvasSize(w, h, anchor));
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// These strings become the stored anchor and reach getScriptSetCanvasSize unchanged, so
		// adding or renaming one changes what doAction sends.
		ArrayList<String> options = new ArrayList<String>();
		options.add("BOTTOMCENTER");
		options.add("BOTTOMLEFT");
		options.add("BOTTOMRIGHT");
		options.add("MIDDLECENTER");
		options.add("MIDDLELEFT");
		options.add("MIDDLERIGHT");
		options.add("TOPCENTER");
		options.add("TOPLEFT");
		options.add("TOPRIGHT");

		InlineActionContainer actionContainer = new InlineActionContainer(this);
		actionContainer.addLabel(InlineActionContainer.SECTION_START,
				Messages.getString("PhotoshopResizeCanvasAction.prefix_set_canvas_size"), true);

		// Width and height are limited to 0 through 9999 in steps of 1. A 0 is accepted by the
		// picker and passed on as is.
		actionContainer.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_WIDTH), 0, 9999, 1, (newValue) -> {
			updateData(KEY_WIDTH, newValue);
		});

		actionContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, "x", true);

		actionContainer.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_HEIGHT), 0, 9999, 1, (newValue) -> {
			updateData(KEY_HEIGHT, newValue);
		});

		actionContainer.addLabel(InlineActionContainer.SECTION_MIDDLE,
				Messages.getString("PhotoshopResizeCanvasAction.with_anchor"), true);

		actionContainer.addList(InlineActionContainer.SECTION_END, String.class, (String) getData(KEY_ANCHOR), options, (newValue) -> {
			updateData(KEY_ANCHOR, newValue);
		});

		return actionContainer;
	}


}
