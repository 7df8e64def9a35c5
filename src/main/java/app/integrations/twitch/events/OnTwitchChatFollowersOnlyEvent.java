/*
 * Defines an event trigger that fires when followers-only chat mode changes, on the transition the
 * user selects. The constructor starts KEY_OPTION at 0 and the on/off list in getActionLayout
 * updates it. evaluate reads the stored choice for each TwitchChatFollowersOnlyMsg and checks it
 * against the message's isOn() flag, returning 1 on a match and 2 otherwise.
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
import app.integrations.twitch.msg.TwitchChatFollowersOnlyMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnTwitchChatFollowersOnlyEvent extends BaseAction {

	public static String TYPE = "TWITCH_CHAT_FOLLOWER_ONLY_EVENT";
	public final static HashSet<Integer> IS_ALLOWED_IN;
	/**
	 * 0 selects the switch-on transition and 1 the switch-off one; the constructor seeds it with
	 * 0, so evaluate's int cast finds a value.
	 */
	public final static String KEY_OPTION = "kO";

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	public OnTwitchChatFollowersOnlyEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Twitch Chat Followers Only Event");
		setInfo("kMN", Messages.getString("OBS.MenuItem_twitch_followers_only_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-when-followers-only-mode");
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
		// Only TwitchChatFollowersOnlyMsg instances are considered, and every other message
		// returns 2. Example: usage 0 with isOn() true returns 1, while usage 0 with isOn() false
		// passes both checks and returns 2.
		if (baseTrigger instanceof TwitchChatFollowersOnlyMsg triggerEvent) {
			var usage = (int) getData(KEY_OPTION);
			if (usage == 0 && triggerEvent.isOn()) return EVAL_TRIGGERED;
			if (usage == 1 && !triggerEvent.isOn()) return EVAL_TRIGGERED;
		}

		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public Pane getActionLayout(int width, int opacity, int minHeight, int topLeftRadius, int bottomLeftRadius) {
		// Rebuilt on every call; its keys must match the usage values tested in evaluate.
		final ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("General_on")));
		options.add(new IntStringPair(1, Messages.getString("General_off")));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchChatFollowersOnlyEvent.prefix"));
		container.addList(
				InlineActionContainer.SECTION_END, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData(KEY_OPTION), options), options,
				newvalue -> updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey())
		);
		return container;
	}
}
