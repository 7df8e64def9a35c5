/*
 * Resizes the image to a stored width and height by passing both to
 * PhotoshopScriptBank.getScriptSetImageSize and sending the script through Photoshop.get(). Two
 * integer pickers in the layout write their values into the action data, and doAction reads them
 * each time it runs. Unlike the canvas action, there is no anchor.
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

public class PhotoshopResizeImageAction extends BaseAction {

	private static final long serialVersionUID = 1497793336432296750L;
	public static final String TYPE = "PS_RESIZE_IMAGE_ACTION";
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

	public PhotoshopResizeImageAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "PhotoShop Resize Image");
		setInfo("kMN", Messages.getString("Action.photoshop_menuname_resize_image"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);

		setInfo("link_ref", "photoshop-set-image-size");

		// Both sides default to 256, so a new action produces a 256 by 256 image.
		addData(KEY_WIDTH, 256);
		addData(KEY_HEIGHT, 256);

	}

	@Override
	public void doAction(LocalStates localStates) {
		int w = (int) getData(KEY_WIDTH);
		int h = (int) getData(KEY_HEIGHT);

		Photoshop.get().doAction(1021, PhotoshopScriptBank.getScriptSetImageSize(w, h));
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		InlineActionContainer actionContainer = new InlineActionContainer(this);
		actionContainer.addLabel(InlineActionContainer.SECTION_START,
				Messages.getString("PhotoshopResizeImageAction.prefix_set_image_size"), true);

		// The pickers allow 0 through 9999 in steps of 1, and the values reach the script builder
		// unchanged.
		actionContainer.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (int) getData(KEY_WIDTH), 0, 9999, 1, (newValue) -> {
			updateData(KEY_WIDTH, newValue);
		});

		actionContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, "x", true);

		// The height picker takes position 3 as the final control, as the last element does in the
		// other layouts here.
		actionContainer.addIntegerPicker(InlineActionContainer.SECTION_END, (int) getData(KEY_HEIGHT), 0, 9999, 1, (newValue) -> {
			updateData(KEY_HEIGHT, newValue);
		});
		return actionContainer;
	}
}
