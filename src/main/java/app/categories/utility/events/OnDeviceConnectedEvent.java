/*
 * Represents the device-connection event entry. The constructor fills the info map, including
 * kUsesER set to true and a link_ref. evaluate decides whether an incoming trigger belongs to this
 * event. doAction is empty, so nothing runs when the event fires, and the decision in evaluate is
 * the only behaviour.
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

import javafx.scene.layout.HBox;

public class OnDeviceConnectedEvent extends BaseAction {

	private static final long serialVersionUID = 1495643261271988450L;
	public static final String TYPE = "DEVICE_CONNECTED_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		// Only code 3 is registered here.
		IS_ALLOWED_IN.add(3);
	}
	
	public OnDeviceConnectedEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Device Connection");
		setInfo("kMN", Messages.getString("Action.utility_on_device_connection"));
		setInfo("kCI", 5);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kUsesER", true);
		setInfo("kISC", false);
		setInfo("link_ref", "utility-when-device-connects");
		
	}

	
	@Override
	public String getDescription(int type) {
		// The description is fixed and does not depend on type.
		return "When Device is Connected";
	}
	
	@Override
	public String getActionType() {
		return TYPE;
	}
	
	
	@Override
	public int evaluate(BaseEventMsg triggerEvent, TemplatePage page, int btnX, int btnY, LocalStates localStates, MobileConnection mc) {
		// A trigger that is not an EventRegistryTriggerMsg, including null, skips the id check and
		// yields 2. A registry trigger yields 1 only when its id has the same content as TYPE.
		if(triggerEvent instanceof EventRegistryTriggerMsg) {
			EventRegistryTriggerMsg e = (EventRegistryTriggerMsg) triggerEvent;
			if(TYPE.equals(e.getId())) {
				return EVAL_TRIGGERED;
			}
		}
		return EVAL_NOT_TRIGGERED;
	}
		
	@Override
	public HBox getActionLayout(int frameIndex, int actionIndex, int actionNumber, int btnX, int btnY) {
		InlineActionContainer aContainer = new InlineActionContainer(this);
		aContainer.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("OnDeviceConnectedEvent.action_label"), true);
		return aContainer;
	}

	@Override
	public void doAction(LocalStates localStates) {
	}

}
