/*
 * Defines an event trigger that fires when chat emote-only mode is switched on or off, depending
 * on a stored choice. The constructor seeds KEY_OPTION with 0 and the on/off dropdown rewrites it.
 * evaluate compares that choice with the on flag of an incoming TwitchChatEmotesOnlyMsg, returning
 * 1 on a match and 2 otherwise.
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
import app.integrations.twitch.msg.TwitchChatEmotesOnlyMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnTwitchChatEmoteOnlyEvent extends BaseAction {

	public static String TYPE = "TWITCH_CHAT_EMOTE_ONLY_EVENT";
	public final static HashSet<Integer> IS_ALLOWED_IN;
	/**
	 * Stored choice: 0 fires when the mode turns on and 1 when it turns off.
	 */
	public final static String KEY_OPTION = "kO";

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	public OnTwitchChatEmoteOnlyEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Twitch Chat Emote Only Event");
		setInfo("kMN", Messages.getString("OBS.MenuItem_twitch_emote_only_event"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-when-emotes-only-mode");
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
		// The message is picked out by its class, not by an event id. Example: with usage 1, a
		// message whose isOn() is false returns 1 and one whose isOn() is true returns 2. A stored
		// value other than 0 or 1 never matches.
		if (baseTrigger instanceof TwitchChatEmotesOnlyMsg triggerEvent) {
			var usage = (int) getData(KEY_OPTION);
			if (usage == 0 && triggerEvent.isOn()) return EVAL_TRIGGERED;
			if (usage == 1 && !triggerEvent.isOn()) return EVAL_TRIGGERED;
		}

		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public Pane getActionLayout(int width, int opacity, int minHeight, int topLeftRadius, int bottomLeftRadius) {
		// Keys 0 and 1 are exactly the usage values evaluate tests; the listener stores the picked
		// key so the next evaluate sees it.
		final ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("General_on")));
		options.add(new IntStringPair(1, Messages.getString("General_off")));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchChatEmoteOnlyEvent.prefix"));
		container.addList(
				InlineActionContainer.SECTION_END, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData(KEY_OPTION), options), options,
				newvalue -> updateData(KEY_OPTION, ((IntStringPair) newvalue).getKey())
		);
		return container;
	}
}
