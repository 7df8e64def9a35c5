/*
 * Defines an action that resets one develop adjustment in Lightroom. The editor lists
 * Lightroom.allAdjustments and stores the chosen entry's int value under KEY_TYPE. doAction looks
 * that int up again in the same list and sends RA|, a bar, then the entry's string value.
 */
package app.integrations.lightroom.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.objects.TranslatableIntStringPair;
import app.frames.Messages;
import app.integrations.lightroom.Lightroom;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class LightroomDevelopResetSingleAdjustmentAction extends BaseAction {

	private static final long serialVersionUID = 1496508066471234450L;
	public static final String TYPE = "LR_DEVELOP_RESET_ADJUSTMENT_ACTION";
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
	 * Holds the int value of an entry in Lightroom.allAdjustments; the constructor sets it to 0.
	 */
	private static final String KEY_TYPE = "kT";

	public LightroomDevelopResetSingleAdjustmentAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", Messages.getString("Lightroom.reset_adjustment"));
		setInfo("kMN", Messages.getString("Lightroom.reset_adjustment"));
		setInfo("kCI", 20);
		setInfo("kColorIndex", 15);

		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);

		setInfo("kISC", false);
		setInfo("link_ref", "lightroom-develop-reset-specific-adjustment");

		addData(KEY_TYPE, 0);
	}

	@Override
	public void doAction(LocalStates localStates) {
		TranslatableIntStringPair pair = TranslatableIntStringPair.getFromIntValue((int) getData(KEY_TYPE), Lightroom.allAdjustments);
		// A message is sent only when an entry is found and its string is not blank; otherwise an
		// error is logged and nothing is sent.
		if (pair != null && !pair.getStringValue().isBlank()) {
			Lightroom.get().sendMessage("RA|" + pair.getStringValue());
		} else {
			Logger.get().logError("Lightroom", "Could not set Developer Color Tone adjustment as the chosen type could not be determined.");
		}

	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LightroomDevelopResetSingleAdjustmentAction.prefix_adjustment_type"));
		// The list shows the entry for the stored int; choosing one stores its int value, not its
		// text.
		container.addList(InlineActionContainer.SECTION_END, TranslatableIntStringPair.class, TranslatableIntStringPair.getFromIntValue((int) getData(KEY_TYPE), Lightroom.allAdjustments), Lightroom.allAdjustments, newValue -> {
			updateData(KEY_TYPE, ((TranslatableIntStringPair) newValue).getIntValue());
		});

		return container;

	}

}
