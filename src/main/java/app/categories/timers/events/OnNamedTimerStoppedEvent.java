/*
 * Event block that fires when a named timer reports that it stopped. evaluate looks only at an
 * EventRegistryTriggerMsg whose id equals TYPE. It matches when that trigger's "id" data equals
 * the stored timer name, ignoring case, or when the stored name is "*", returning 1 on a match and
 * 2 otherwise. doAction is empty, and the layout edits only the name.
 */
package app.categories.timers.events;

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

public class OnNamedTimerStoppedEvent extends BaseAction {

	/**
	 * evaluate checks the trigger id against this value, so stop triggers must be posted with
	 * exactly this id.
	 */
	public static String TYPE = "NAMED_TIMER_EVENT_STOPPED";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	private static final String KEY_ID = "kID";

	public OnNamedTimerStoppedEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When Timer Stops");
		setInfo("kMN", Messages.getString("Timers.MenuItem_when_timer_stops"));
		setInfo("kCI", 21);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("kUsesER", true);
		setInfo("link_ref", "timers-when-stopped");

		// Empty by default, which matches only triggers whose "id" is empty; "*" accepts every
		// timer.
		addData(KEY_ID, "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// nothing to do here
	}

	/**
	 * Returns the action type.
	 *
	 * @return the action type
	 */
	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {
		if (trigger instanceof EventRegistryTriggerMsg) {
			EventRegistryTriggerMsg triggerEvent = (EventRegistryTriggerMsg) trigger;

			// Any other trigger id or message class is ignored and gets 2.
			if (TYPE.equals(triggerEvent.getId())) {
				String id = (String) triggerEvent.getData("id");
				String listenerId = (String) getData(KEY_ID);

				// Case is ignored, so "Daily" and "DAILY" name the same timer; the wildcard check
				// comes second.
				if (id.equalsIgnoreCase(listenerId)) {
					return EVAL_TRIGGERED;
				}

				if (listenerId.equalsIgnoreCase("*")) {
					return EVAL_TRIGGERED;
				}
			}
		}

		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Rebuilt on each call and filled from the current data, with no cached container.
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnNamedTimerStoppedEvent.prefix"));
		// Edits go straight into KEY_ID, so later evaluate calls use the new name.
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_ID), newvalue -> updateData(KEY_ID, (String) newvalue));
		return container;
	}

}
