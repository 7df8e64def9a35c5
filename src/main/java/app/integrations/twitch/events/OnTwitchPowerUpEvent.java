/*
 * Defines an event block fed by event registry triggers, which matches a power-up by its title.
 * The user types a title into the text field from getActionLayout, and it is stored under
 * KEY_OPTION with an empty default. evaluate compares that title with the title data carried by
 * the trigger. kUsesER is set to true alongside the usual display info, and doAction is empty, so
 * the block only acts as a condition.
 */
package app.integrations.twitch.events;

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

public class OnTwitchPowerUpEvent extends BaseAction {

	public static String TYPE = "TWITCH_POWERUP_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	public static final String KEY_OPTION = "kT";

	public OnTwitchPowerUpEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Twitch Power Up Event");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_power_up_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("kUsesER", true);

		// help
		setInfo("link_ref", "twitch-when-power-up");

		// data
		addData(KEY_OPTION, "");
	}

	// ---------- Action execution ----------

	@Override
	public void doAction(LocalStates localStates) {
		// nothing to do here
	}

	// ---------- Check with what to process ----------

	@Override
	public String getActionType() {
		return TYPE;
	}

	// ---------- Is running ----------

	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates,	MobileConnection mobileConnection) {

		// Only an EventRegistryTriggerMsg whose id is checked against TYPE goes further; all other
		// triggers return 2.
		if(trigger instanceof EventRegistryTriggerMsg triggerEvent && triggerEvent.getId() == TYPE) {

			String receivingTitle = (String)triggerEvent.getData("title");
			// Titles are compared ignoring case, so "Cheer" matches "cheer". A stored "*" matches
			// any title, even a missing one, but only after the trigger passed the check above.
			String userSetTitle = (String)getData(KEY_OPTION);

			//check with user set part, "*" matches any title
			if(receivingTitle != null && userSetTitle != null && receivingTitle.equalsIgnoreCase(userSetTitle)) return EVAL_TRIGGERED;
			else if(userSetTitle != null && userSetTitle.equalsIgnoreCase("*")) return EVAL_TRIGGERED;

		}
		return EVAL_NOT_TRIGGERED;
	}

	// ---------- UI ----------

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin,
								int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchPowerUpEvent.prefix"));
		// Typed text is stored unchanged, so a stray space stops an exact title match.
		container.addText(InlineActionContainer.SECTION_END,(String)getData(KEY_OPTION), (newValue) -> updateData(KEY_OPTION, newValue));
		return container;
	}

}
