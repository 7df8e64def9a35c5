/*
 * Mirrors the device-connection event for rotation. The constructor stores display and flag values
 * in the info map. evaluate answers 1 for a registry trigger carrying TYPE and 2 otherwise, and
 * doAction does nothing. Unlike the connected event, no link_ref entry is set.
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

public class OnDeviceRotationEvent extends BaseAction {

	private static final long serialVersionUID = 1495643261271988450L;
	public static final String TYPE = "DEVICE_ROTATED_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		// Registers codes 3, 1 and 5. The set is static, so every instance sees the same contents.
		IS_ALLOWED_IN.add(3);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
	}
	
	public OnDeviceRotationEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Device Rotation");
		setInfo("kMN", Messages.getString("Action.utility_on_device_rotation"));
		setInfo("kCI", 5001);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kUsesER", true);
		setInfo("kISC", false);
	}

	
	@Override
	public String getDescription(int type) {
		return "When Device is Rotated";
	}
	
	@Override
	public String getActionType() {
		return TYPE;
	}
	
	
	@Override
	public int evaluate(BaseEventMsg triggerEvent, TemplatePage page, int btnX, int btnY, LocalStates localStates, MobileConnection mc) {
		// This is the same test the other registry-driven events use. Non-registry messages and
		// null go straight to 2, and only an id equal to TYPE under == gives 1.
		if(triggerEvent instanceof EventRegistryTriggerMsg) {
			EventRegistryTriggerMsg e = (EventRegistryTriggerMsg) triggerEvent;
			if(e.getId() == TYPE) {
				return EVAL_TRIGGERED;
			}
		}
		return EVAL_NOT_TRIGGERED;
	}
		
	@Override
	public HBox getActionLayout(int frameIndex, int actionIndex, int actionNumber, int btnX, int btnY) {
		InlineActionContainer aContainer = new InlineActionContainer(this);
		aContainer.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("OnDeviceRotationEvent.action_label"), true);
		return aContainer;
	}

	@Override
	public void doAction(LocalStates localStates) {
	}

}
