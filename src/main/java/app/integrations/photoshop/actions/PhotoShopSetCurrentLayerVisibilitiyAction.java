/*
 * Runs a script through Photoshop.get() that shows, hides or toggles the current layer. The mode
 * is an integer stored under KEY_ACTION, and afterwards the expected result is written to the
 * shared state ps_current_layer_visibility held by StateAwarenessManager. The layout offers a
 * three-entry list whose selection writes the chosen key back into the action data, and doAction
 * reads that value on every run. The state value follows from the chosen mode alone, and nothing
 * is read back after the script call.
 */
package app.integrations.photoshop.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.frames.Messages;
import app.integrations.photoshop.Photoshop;
import app.integrations.photoshop.PhotoshopScriptBank;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class PhotoShopSetCurrentLayerVisibilitiyAction extends BaseAction {

	public static final String TYPE = "PHOTOSHOP_SET_CURRENT_LAYER_VISIBILITY";
	/**
	 * A shared set of integer codes; every action class here fills it with the same six values.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_ACTION = "kA";

	public PhotoShopSetCurrentLayerVisibilitiyAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Photoshop Set Current Layer Visibility");
		setInfo("kMN", Messages.getString("Action.photoshop_set_current_layer_visibility"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		setInfo("link_ref", "photoshop-set-visibility");

		// The default 0 falls to the default branch in both doAction and getOptionType, so a new
		// action toggles.
		addData(KEY_ACTION, 0);
	}

	@Override
	public void doAction(LocalStates localStates) {

		// Any value other than 1 and 2, including the default 0, takes the toggle path.
		int actionType = (int) getData(KEY_ACTION);

		switch (actionType) {
		case 1: {
			Photoshop.get().doAction(1015, PhotoshopScriptBank.getScriptShowLayer());
			StateAwarenessManager.getInstance().updateState("ps_current_layer_visibility", "Visible");
			break;
		}
		case 2: {
			Photoshop.get().doAction(1015, PhotoshopScriptBank.getScriptHideLayer());
			StateAwarenessManager.getInstance().updateState("ps_current_layer_visibility", "Hidden");
			break;
		}
		default: {
			Photoshop.get().doAction(1015, PhotoshopScriptBank.getScriptToggleVisibilityLayer());
			// Toggle flips the stored state. A stored "Hidden" in any letter case becomes
			// "Visible", and any other value, such as "Visible", becomes "Hidden".
			String curState = (String) StateAwarenessManager.getInstance().getStateById("ps_current_layer_visibility").get();
			if (curState.equalsIgnoreCase("Hidden")) {
				StateAwarenessManager.getInstance().updateState("ps_current_layer_visibility", "Visible");
			} else {
				StateAwarenessManager.getInstance().updateState("ps_current_layer_visibility", "Hidden");
			}
			break;
		}
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		ArrayList<IntStringPair> options = new ArrayList<IntStringPair>();
		options.add(new IntStringPair(0, Messages.getString("General_toggle")));
		options.add(new IntStringPair(1, Messages.getString("General.show")));
		options.add(new IntStringPair(2, Messages.getString("General.hide")));
		InlineActionContainer con = new InlineActionContainer(this);
		// The preselected entry is rebuilt from the stored key by getOptionType. The listener
		// stores only the integer key, which doAction later switches on.
		con.addList(InlineActionContainer.SECTION_START, IntStringPair.class,
				getOptionType((int) getData(KEY_ACTION)), options, (newValue) -> {
					updateData(KEY_ACTION, ((IntStringPair) newValue).getKey());
				});
		con.addLabel(InlineActionContainer.SECTION_END, Messages.getString("PhotoShopSetCurrentLayerVisibilitiyAction.label_post_fix"));

		return con;
	}

	/**
	 * Maps a stored key back to a display pair that matches the option list. Unknown keys fall
	 * back to toggle (0), so a stored 5 shows as toggle, which is also how doAction treats it.
	 */
	private IntStringPair getOptionType(int optionId) {
		switch (optionId) {
		case 1:
			return new IntStringPair(1, Messages.getString("General.show"));
		case 2:
			return new IntStringPair(2, Messages.getString("General.hide"));
		default:
			return new IntStringPair(0, Messages.getString("General_toggle"));
		}
	}

}
