/*
 * Describes an event entry whose settings sit in the info map that the constructor fills. It does
 * no work of its own. evaluate only reports whether an incoming registry trigger carries this
 * class's TYPE. doAction is empty and the layout is a single label, so evaluate holds all of the
 * class's behaviour.
 */
package app.categories.utility.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.section.events.msg.EventRegistryTriggerMsg;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnApplicationChangedEvent extends BaseAction {

	public static String TYPE = "UTILITY_WHEN_APPLICATION_CHANGES";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	

	static {
		// The set is filled once when the class loads, with the codes 0, 1, 9 and 3. It is a
		// HashSet, so the order of insertion has no effect.
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	
	
	public OnApplicationChangedEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When Desktop Application changes");
		setInfo("kMN", Messages.getString("Utility.MenuItem_when_application_changes"));
		setInfo("kCI", 5003);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("kUsesER", true);
		setInfo("link_ref", "utility-when-application-changes");
		
	}
	
	
	@Override
	public void doAction(LocalStates localStates) {
	

	}

	@Override
	public String getActionType() {
		return TYPE;
	}
	
	
	@Override
	public int evaluate(BaseEventMsg triggerEvent, TemplatePage page, int btnX, int btnY, LocalStates localStates, MobileConnection mc) {
		// Only EventRegistryTriggerMsg instances are examined. Any other message falls through to
		// 2, and so does a null trigger, because instanceof is false for null.
		if(triggerEvent instanceof EventRegistryTriggerMsg) {
			EventRegistryTriggerMsg e = (EventRegistryTriggerMsg) triggerEvent;
			// The id is compared to TYPE by its text.
			if(TYPE.equals(e.getId())) {
				return EVAL_TRIGGERED;
			}
		}
		return EVAL_NOT_TRIGGERED;
	}
		
	@Override
	public Pane getActionLayout(int frameIndex, int actionIndex, int actionNumber, int btnX, int btnY) {
		InlineActionContainer aContainer = new InlineActionContainer(this);
		aContainer.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnApplicationChangedEvent.action_label"));
		return aContainer;
	}
}
