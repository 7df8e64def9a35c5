/*
 * Defines an action with no settings that tells Lightroom to reset all transformations by sending
 * the fixed message RAT|. Its editor row is a single label, so there is nothing to configure or
 * store.
 */
package app.integrations.lightroom.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class LightroomDevelopResetAllTransformationsAction extends BaseAction {

	private static final long serialVersionUID = 1496512363471244450L;
	public static final String TYPE = "LR_RESET_ALL_TRANSFORMATIONS_ACTION";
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
	public LightroomDevelopResetAllTransformationsAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("Lightroom.menu_item_reset_all_transformations"));
		setInfo("kMN", Messages.getString("Lightroom.menu_item_reset_all_transformations"));
		setInfo("kCI", 20);
		setInfo("kColorIndex", 15);

		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);

		setInfo("kISC", false);
		setInfo("link_ref", "lightroom-develop-reset-all-transformations");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// The same text is sent on every run, with no local states used and no checks made.
		Lightroom.get().sendMessage("RAT|");
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		InlineActionContainer container = new InlineActionContainer(this);
		// The row is a label only, because the action has no parameters.
		container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("LightroomDevelopResetAllAdjustmentsAction.action_label_develop_reset_all_transformations"), true);
		return container;

	}

}
