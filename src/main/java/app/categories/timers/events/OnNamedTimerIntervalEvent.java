/*
 * Event block that fires when a named timer interval trigger arrives. evaluate accepts only an
 * EventRegistryTriggerMsg whose id equals TYPE. It then compares the trigger's "id" data with the
 * timer name the user typed, ignoring case, or accepts any name when the user typed "*". It
 * returns 1 on a match and 2 otherwise, and doAction does nothing because matching is this block's
 * whole job.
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

public class OnNamedTimerIntervalEvent extends BaseAction {

	/**
	 * Compared in evaluate with the id of incoming registry triggers, so it must equal the id that
	 * interval triggers are posted with.
	 */
	public static String TYPE = "HUE_EVENT_NAMED_TIMER_INTERVAL";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	private static final String KEY_ID = "kID";

	public OnNamedTimerIntervalEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When Timer Interval Triggers");
		setInfo("kMN", Messages.getString("Timers.MenuItem_when_timer_interval_triggers"));
		setInfo("kCI", 21);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("kUsesER", true);
		setInfo("link_ref", "timers-when-interval-triggers");

		// With the empty default, only a trigger whose "id" is also empty matches; "*" matches
		// every name.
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

			// Triggers of any other type, or of any other message class, fall through to return 2.
			if (TYPE.equals(triggerEvent.getId())) {
				String id = (String) triggerEvent.getData("id");
				String listenerId = (String) getData(KEY_ID);

				// The direct comparison runs first; for example, the name "Backup" matches a
				// trigger id "backup", and "*" matches any id.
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
		// A fresh editor is built on every call rather than cached, so it always shows the current
		// name.
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnNamedTimerIntervalEvent.prefix"));
		// Each edit is stored right away through updateData, so the next evaluate sees the new
		// name.
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_ID), newvalue -> updateData(KEY_ID, (String) newvalue));
		return container;
	}

}
