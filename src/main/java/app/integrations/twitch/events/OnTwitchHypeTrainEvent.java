/*
 * Defines an event block that fires on one phase of a hype train: begin, progress or end, as
 * chosen by the user. The phase is stored under KEY_OPTION, defaults to 0, and is changed through
 * the list built in getActionLayout. evaluate turns the incoming event id into a phase number and
 * reports a match only when it equals the stored option. doAction is empty because the block
 * serves only as a trigger condition.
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

public class OnTwitchHypeTrainEvent extends BaseAction {

	public static String TYPE = "TWITCH_HYPE_TRAIN_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}
	public static final String KEY_OPTION = "kO";

	public OnTwitchHypeTrainEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Hype Train Event");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_hype_train_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// help
		setInfo("link_ref", "twitch-hype-train-event");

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

		// Ids are matched ignoring case: HypeTrainBeginEvent is phase 0, HypeTrainProgressEvent is
		// phase 1 and HypeTrainEndEvent is phase 2. Example: with option 2 stored,
		// HypeTrainEndEvent returns 1 and HypeTrainBeginEvent returns 2. Unknown ids and
		// non-TwitchEventMsg triggers return 2.
		if (trigger instanceof TwitchEventMsg triggerEvent) {

			if (triggerEvent.getEventId().equalsIgnoreCase("HypeTrainBeginEvent")) {
				// The (int) cast needs an Integer under KEY_OPTION, which the constructor default
				// and the list callback both provide.
				return ((int) getData(KEY_OPTION) == 0) ? EVAL_TRIGGERED : EVAL_NOT_TRIGGERED;
			}
			if (triggerEvent.getEventId().equalsIgnoreCase("HypeTrainProgressEvent")) {
				return ((int) getData(KEY_OPTION) == 1) ? EVAL_TRIGGERED : EVAL_NOT_TRIGGERED;
			}
			if (triggerEvent.getEventId().equalsIgnoreCase("HypeTrainEndEvent")) {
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
		// These keys must match the phase numbers checked in evaluate, since the list callback
		// stores the picked key directly as the option.
		options.add(new IntStringPair(0, Messages.getString("Global.begins")));
		options.add(new IntStringPair(1, Messages.getString("Global.progresses")));
		options.add(new IntStringPair(2, Messages.getString("Global.ends")));

		//elements
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchHypeTrainEvent.prefix"));
		container.addList(InlineActionContainer.SECTION_END,IntStringPair.class, IntStringPair.getFromIntValue((int)getData(KEY_OPTION), options), options,
				(newvalue) -> updateData(KEY_OPTION,((IntStringPair)newvalue).getKey()));
		return container;
	}

}
