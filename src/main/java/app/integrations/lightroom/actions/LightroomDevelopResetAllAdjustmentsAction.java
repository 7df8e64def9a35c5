/*
 * Defines an action with no settings that tells Lightroom to reset all develop adjustments by
 * sending the fixed message RAA|. Its editor row is a single label with nothing to configure.
 */
package app.integrations.lightroom.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class LightroomDevelopResetAllAdjustmentsAction extends BaseAction {

	private static final long serialVersionUID = 1496512363471246750L;
	public static final String TYPE = "LR_RESET_ALL_ADJUSTMENTS_ACTION";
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
	 * Adds no data entries, since nothing follows the bar in the message.
	 */
	public LightroomDevelopResetAllAdjustmentsAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("Lightroom.menu_item_reset_all_adjustments"));
		setInfo("kMN", Messages.getString("Lightroom.menu_item_reset_all_adjustments"));
		setInfo("kCI", 20);
		setInfo("kColorIndex", 15);

		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);

		setInfo("kISC", false);
		setInfo("link_ref", "lightroom-develop-reset-all-adjustments");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// The same text is sent on every run; there is no state to resolve and nothing to
		// validate.
		Lightroom.get().sendMessage("RAA|");
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		InlineActionContainer container = new InlineActionContainer(this);
		// The row is a label only, because the action has no parameters.
		container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("LightroomDevelopResetAllAdjustmentsAction.action_label_develop_reset_all_adjustments"), true);
		return container;

	}

}
