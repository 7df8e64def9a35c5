/*
 * Defines an event trigger that fires when subscriber-only chat mode switches on or off, per a
 * stored choice. The constructor seeds KEY_OPTION with 0 and the dropdown built in getActionLayout
 * overwrites it with the selected key. evaluate compares that key with the isOn() flag of an
 * incoming TwitchChatSubOnlyModeMsg and returns 1 on a match and 2 otherwise.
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
import app.integrations.twitch.msg.TwitchChatSubOnlyModeMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnTwitchChatSubOnlyModeEvent extends BaseAction {

	public static String TYPE = "TWITCH_CHAT_SUB_ONLY_MODE_EVENT";
	public final static HashSet<Integer> IS_ALLOWED_IN;
	/**
	 * Stored direction: 0 reacts to the mode being enabled and 1 to it being disabled.
	 */
	public final static String KEY_OPTION = "kO";

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	public OnTwitchChatSubOnlyModeEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Twitch Chat Sub Only Mode Event");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_twitch_sub_only_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-when-sub-only-mode");
		addData(KEY_OPTION, 0);
	}

	@Override
	public void doAction(LocalStates trigger) {
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public int evaluate(BaseEventMsg baseTrigger, TemplatePage page, int event, int action, LocalStates allLocalStates, MobileConnection connectionSource) {
		// Other message types skip straight to 2. Example: with usage 1, a message reporting
		// isOn() false returns 1, while one reporting true returns 2. A stored value outside 0 and
		// 1 never matches either branch.
		if (baseTrigger instanceof TwitchChatSubOnlyModeMsg triggerEvent) {
			var usage = (int) getData(KEY_OPTION);
			if (usage == 0 && triggerEvent.isOn()) return EVAL_TRIGGERED;
			if (usage == 1 && !triggerEvent.isOn()) return EVAL_TRIGGERED;
		}

		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public Pane getActionLayout(int width, int opacity, int minHeight, int topLeftRadius, int bottomLeftRadius) {
		// The keys 0 and 1 given here are the only usage values evaluate can match; the list is
		// rebuilt on every call.
		final ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("General_on")));
		options.add(new IntStringPair(1, Messages.getString("General_off")));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchChatSubOnlyModeEvent.prefix"));
		container.addList(
				InlineActionContainer.SECTION_END, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData(KEY_OPTION), options), options,
				newvalue -> updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey())
		);
		return container;
	}
}
