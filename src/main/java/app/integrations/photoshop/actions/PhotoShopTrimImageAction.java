/*
 * Trims the image on up to four sides, each side switched on or off by an integer flag stored
 * under its own key. doAction reads the four flags and passes them to
 * PhotoshopScriptBank.getScriptTrimImage, whose result is sent through Photoshop.get(). The layout
 * builds one yes/no list per side from a single shared option list, and each list writes the
 * chosen key (0 or 1) back into the data.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;

public class PhotoShopTrimImageAction extends BaseAction {

	private static final long serialVersionUID = 1496522266472244450L;
	public static final String TYPE = "PS_TRIM_IMAGE";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * These four keys hold 0 or 1 as chosen in the layout. All default to 1, so a new action trims
	 * every side.
	 */
	private static final String KEY_TOP = "kO1";
	private static final String KEY_RIGHT = "kO2";
	private static final String KEY_BOTTOM = "kO3";
	private static final String KEY_LEFT = "kO4";

	public PhotoShopTrimImageAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "PhotoShop Trim Image");
		setInfo("kMN", Messages.getString("Action.photoshop_menuname_trim_image"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);

		addData(KEY_TOP, 1);
		addData(KEY_RIGHT, 1);
		addData(KEY_BOTTOM, 1);
		addData(KEY_LEFT, 1);
	}

	@Override
	public void doAction(LocalStates localStates) {
		int top = (int) getData(KEY_TOP);
		int right = (int) getData(KEY_RIGHT);
		int bottom = (int) getData(KEY_BOTTOM);
		int left = (int) getData(KEY_LEFT);

		// The builder takes the sides in top, left, bottom, right order, which differs from the
		// order they are read in. Swapping arguments here would trim the wrong sides.
		Photoshop.get().doAction(10054, PhotoshopScriptBank.getScriptTrimImage(top, left, bottom, right));
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// One list instance backs all four pickers, and each pair's key is the value that gets
		// stored.
		ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
		options.add(new IntStringPair(0, Messages.getString("Global.no")));
		options.add(new IntStringPair(1, Messages.getString("Global.yes")));

		InlineActionContainer actionContainer = new InlineActionContainer(this);
		actionContainer.addLabel(InlineActionContainer.SECTION_START,
				Messages.getString("PhotoShopTrimImageAction.prefix_options") + " - ", true);

		actionContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TextAlignment.top"), true);
		actionContainer.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getColorType((int) getData(KEY_TOP)), options,
				(newValue) -> {
					updateData(KEY_TOP, ((IntStringPair) newValue).getKey());
				});

		actionContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TextAlignment.right"), true);
		actionContainer.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getColorType((int) getData(KEY_RIGHT)), options,
				(newValue) -> {
					updateData(KEY_RIGHT, ((IntStringPair) newValue).getKey());
				});

		actionContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TextAlignment.bottom"), true);
		actionContainer.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getColorType((int) getData(KEY_BOTTOM)), options,
				(newValue) -> {
					updateData(KEY_BOTTOM, ((IntStringPair) newValue).getKey());
				});

		actionContainer.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TextAlignment.left"), true);
		// Position 3 is used only for this last control, as in the other actions here.
		actionContainer.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getColorType((int) getData(KEY_LEFT)), options,
				(newValue) -> {
					updateData(KEY_LEFT, ((IntStringPair) newValue).getKey());
				});

		return actionContainer;

	}

	/**
	 * Turns a stored flag into the matching display pair. Any value other than 1, such as 0 or 7,
	 * shows as "no".
	 */
	private IntStringPair getColorType(int id) {
		if (id == 1) {
			return new IntStringPair(1, Messages.getString("Global.yes"));
		} else {
			return new IntStringPair(0, Messages.getString("Global.no"));
		}
	}

}
