/*
 * Declares an event entry with a label-only layout and no behaviour. doAction is empty, and
 * evaluate is not overridden here, so matching is left to whatever BaseAction does. All
 * configuration is written into the info map by the constructor.
 */
package app.categories.utility.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.HBox;

public class OnApplicationLoadedEvent extends BaseAction {

	private static final long serialVersionUID = 1495643261271988450L;
	public static final String TYPE = "APPLICATION_LOADED_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		// Only code 3 is added, while the changed-application event also admits 0, 1 and 9.
		IS_ALLOWED_IN.add(3);
	}
	
	public OnApplicationLoadedEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Touch Portal initialized");
		setInfo("kMN", Messages.getString("Action.utility_on_application_initialized"));
		setInfo("kCI", 5);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kISC", false);
		
	}
	
	@Override
	public String getDescription(int type) {
		// The type argument is ignored, so the same text comes back for every value.
		return "When Touch Portal is loaded";
	}
	
	@Override
	public String getActionType() {
		return TYPE;
	}
		
	@Override
	public HBox getActionLayout(int frameIndex, int actionIndex, int actionNumber, int btnX, int btnY) {
		InlineActionContainer aContainer = new InlineActionContainer(this);
		// Uses the three-argument addLabel with first argument 5 and true, the same call shape as
		// the device events.
		aContainer.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("OnApplicationLoadedEvent.action_label"), true);
		return aContainer;
	}

	@Override
	public void doAction(LocalStates localStates) {
	}

}
