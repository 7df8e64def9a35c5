/*
 * Defines an event trigger that fires when chat slow mode is turned on or off, whichever the user
 * chose. The chosen direction lives in data under KEY_OPTION. The constructor seeds it and the
 * layout's dropdown edits it. evaluate checks it against each TwitchChatSlowModeMsg's isOn()
 * value, returning 1 when they agree and 2 otherwise.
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
import app.integrations.twitch.msg.TwitchChatSlowModeMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnTwitchChatSlowModeEvent extends BaseAction {

	public static String TYPE = "TWITCH_CHAT_SLOW_MODE_EVENT";
	public final static HashSet<Integer> IS_ALLOWED_IN;
	/**
	 * Holds 0 to fire when slow mode turns on and 1 to fire when it turns off; the constructor
	 * starts it at 0.
	 */
	public final static String KEY_OPTION = "kO";

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	public OnTwitchChatSlowModeEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Twitch Chat Slow Mode Event");
		setInfo("kMN", Messages.getString("OBS.MenuItem_twitch_slow_mode_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-when-slow-mode");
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
		// Only a TwitchChatSlowModeMsg can match. Example: usage 0 with isOn() true returns 1, and
		// usage 1 with isOn() true returns 2. Any other usage value falls through to 2.
		if (baseTrigger instanceof TwitchChatSlowModeMsg triggerEvent) {
			var usage = (int) getData(KEY_OPTION);
			if (usage == 0 && triggerEvent.isOn()) return EVAL_TRIGGERED;
			if (usage == 1 && !triggerEvent.isOn()) return EVAL_TRIGGERED;
		}

		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public Pane getActionLayout(int width, int opacity, int minHeight, int topLeftRadius, int bottomLeftRadius) {
		// Option keys mirror the usage values checked in evaluate; the listener saves the selected
		// key so the next evaluate uses it.
		final ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("General_on")));
		options.add(new IntStringPair(1, Messages.getString("General_off")));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchChatSlowModeEvent.prefix"));
		container.addList(
				InlineActionContainer.SECTION_END, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData(KEY_OPTION), options), options,
				newvalue -> updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey())
		);
		return container;
	}
}
