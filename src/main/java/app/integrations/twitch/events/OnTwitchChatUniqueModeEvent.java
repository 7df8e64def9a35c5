/*
 * Defines an event block that fires when a chat unique-mode message arrives whose on/off state
 * matches the user's choice. The constructor registers the display info and seeds the stored
 * option with 0. getActionLayout shows a two-entry list whose selection writes back to that
 * option, and evaluate reads the option for every incoming trigger. doAction does nothing, so the
 * block only acts as a condition.
 */
package app.integrations.twitch.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.frames.Messages;
import app.integrations.twitch.msg.TwitchChatUniqueModeMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnTwitchChatUniqueModeEvent extends BaseAction {

	public static String TYPE = "TWITCH_CHAT_UNIQUE_MODE_EVENT";
	/**
	 * Fixed set of integer codes, filled once by the static block below; the values are not
	 * interpreted anywhere in this class.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	public static final String KEY_OPTION = "kO";

	public OnTwitchChatUniqueModeEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Twitch Chat Unique Mode Event");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_unique_mode_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// help
		setInfo("link_ref", "twitch-when-unique-mode");

		// data
		addData(KEY_OPTION, 0);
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
		// A trigger that is not a TwitchChatUniqueModeMsg, or an option other than 0 or 1, falls
		// through to 2; a match returns 1. Example: option 1 with isOn() false returns 1, while
		// option 1 with isOn() true returns 2.
		if(trigger instanceof TwitchChatUniqueModeMsg triggerEvent) {

			// option 0 matches the mode turning on, option 1 the mode turning off
			int option = (int)getData(KEY_OPTION);
			if(option == 0 && triggerEvent.isOn()) return EVAL_TRIGGERED;
			else if(option == 1 && !triggerEvent.isOn()) return EVAL_TRIGGERED;

		}
		return EVAL_NOT_TRIGGERED;
	}

	// ---------- UI ----------

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin,
								int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		//options
		ArrayList<IntStringPair> options = new ArrayList<>();
		// Keys 0 and 1 must stay equal to the option values tested in evaluate, because the list
		// callback stores the chosen key unchanged.
		options.add(new IntStringPair(0, Messages.getString("General_on")));
		options.add(new IntStringPair(1, Messages.getString("General_off")));

		//elements
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchChatUniqueModeEvent.prefix"));
		// The stored option and the options list are passed to getFromIntValue so the list opens
		// on the saved entry.
		container.addList(InlineActionContainer.SECTION_END,IntStringPair.class, IntStringPair.getFromIntValue((int)getData(KEY_OPTION), options), options,
				(newvalue) -> updateData(KEY_OPTION,((IntStringPair)newvalue).getKey()));
		return container;
	}

}
