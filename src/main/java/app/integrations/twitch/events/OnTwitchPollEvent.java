/*
 * Defines an event block that fires on one phase of a poll: begin, progress or end, as chosen by
 * the user. The choice lives under KEY_OPTION, starts at 0, and is edited through the three-entry
 * list from getActionLayout. evaluate converts the incoming event id to a phase number and returns
 * 1 only when it equals that choice. doAction is empty, so the block is only a condition.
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
import app.integrations.twitch.msg.TwitchEventMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnTwitchPollEvent extends BaseAction {

	public static String TYPE = "TWITCH_POLL_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	public static final String KEY_OPTION = "kO";

	public OnTwitchPollEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Poll Event");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_poll_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// help
		setInfo("link_ref", "twitch-poll-event");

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

	@Override public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection mobileConnection) {

		// Ids are compared ignoring case: PollBeginEvent is 0, PollProgressEvent is 1 and
		// PollEndEvent is 2. Example: with option 0 stored, "pollbeginevent" returns 1 and
		// PollProgressEvent returns 2. Any other id or trigger type returns 2 as well.
		if (trigger instanceof TwitchEventMsg triggerEvent) {

			if (triggerEvent.getEventId().equalsIgnoreCase("PollBeginEvent")) {
				// The (int) cast assumes KEY_OPTION holds an Integer, which the constructor
				// default and the list callback guarantee.
				return ((int) getData(KEY_OPTION) == 0) ? EVAL_TRIGGERED : EVAL_NOT_TRIGGERED;
			}
			if (triggerEvent.getEventId().equalsIgnoreCase("PollProgressEvent")) {
				return ((int) getData(KEY_OPTION) == 1) ? EVAL_TRIGGERED : EVAL_NOT_TRIGGERED;
			}
			if (triggerEvent.getEventId().equalsIgnoreCase("PollEndEvent")) {
				return ((int) getData(KEY_OPTION) == 2) ? EVAL_TRIGGERED : EVAL_NOT_TRIGGERED;
			}

		}

		return EVAL_NOT_TRIGGERED;
	}

	// ---------- UI ----------

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin,
								int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		//options
		ArrayList<IntStringPair> options = new ArrayList<>();
		// The keys 0, 1 and 2 are the same phase numbers evaluate compares against, so they must
		// change together.
		options.add(new IntStringPair(0, Messages.getString("Global.begins")));
		options.add(new IntStringPair(1, Messages.getString("Global.progresses")));
		options.add(new IntStringPair(2, Messages.getString("Global.ends")));

		//elements
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchPollEvent.prefix"));
		container.addList(InlineActionContainer.SECTION_END,IntStringPair.class, IntStringPair.getFromIntValue((int)getData(KEY_OPTION), options), options,
				(newvalue) -> updateData(KEY_OPTION,((IntStringPair)newvalue).getKey()));
		return container;
	}

}
