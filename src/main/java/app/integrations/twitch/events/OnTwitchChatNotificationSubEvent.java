/*
 * Defines an event trigger for chat-notification subscription events, filtered by a subscription
 * kind the user picks. The shared static options list drives both the dropdown and the meaning of
 * the kID value kept in data. evaluate first requires a TwitchEventMsg with id
 * ChatNotificationsSubEvent. It then reads the sub type from the message's own local states and
 * compares it with kID, returning 1 on a match and 2 otherwise.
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
import app.integrations.twitch.TwitchStates;
import app.integrations.twitch.msg.TwitchEventMsg;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnTwitchChatNotificationSubEvent extends BaseAction {

	public static String TYPE = "TWITCH_ON_CHAT_NOTIFICATION_SUBS_EVENT";
	public final static HashSet<Integer> IS_ALLOWED_IN;
	/**
	 * Built once when the class loads and shared by every instance and layout; keys 0 to 4 are the
	 * kID values evaluate understands, and 4 means any kind.
	 */
	public final static ArrayList<IntStringPair> options;

	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);

		options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("Twitch.sub_type_normal")));
		options.add(new IntStringPair(1, Messages.getString("Twitch.sub_type_resub")));
		options.add(new IntStringPair(2, Messages.getString("Twitch.sub_type_gift_sub")));
		options.add(new IntStringPair(3, Messages.getString("Twitch.sub_type_community_sub_gift")));
		options.add(new IntStringPair(4, Messages.getString("Twitch.sub_type_any_kind_of_sub")));
	}

	public OnTwitchChatNotificationSubEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Chat Notification - Subs");
		setInfo("kMN", Messages.getString("Twitch.Events.ChatNotificationSubs.menu_title"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-chat-notification-subs-event");
		// Defaults to 0, the plain sub option.
		addData("kID", 0);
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
		if (baseTrigger instanceof TwitchEventMsg triggerEvent) {
			if (triggerEvent.getEventId().equalsIgnoreCase("ChatNotificationsSubEvent")) {
				var id = (int) getData("kID");
				// The type comes from the trigger message's local states, not from the
				// allLocalStates argument. It is trimmed before the case-insensitive comparisons
				// below.
				var type = baseTrigger.getLocalStates().get(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TYPE.code).trim();

				// Option 4 accepts every sub notification regardless of type. Example: kID 2 with
				// a type of " SUB_GIFT " trims to SUB_GIFT, matches sub_gift and returns 1; the
				// same type with kID 1 matches nothing and returns 2.
				if (id == 4) return EVAL_TRIGGERED;
				if (id == 0 && type.equalsIgnoreCase("sub")) return EVAL_TRIGGERED;
				if (id == 1 && type.equalsIgnoreCase("resub")) return EVAL_TRIGGERED;
				if (id == 2 && type.equalsIgnoreCase("sub_gift")) return EVAL_TRIGGERED;
				if (id == 3 && type.equalsIgnoreCase("community_sub_gift")) return EVAL_TRIGGERED;
			}
		}
		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public Pane getActionLayout(int width, int opacity, int minHeight, int topLeftRadius, int bottomLeftRadius) {
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnTwitchChatNotificationSubEvent.label_on_chat_notification_subs"));
		container.addList(
				InlineActionContainer.SECTION_END, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData("kID"), options), options,
				newvalue -> updateData("kID", ((IntStringPair) newvalue).getKey())
		);
		return container;
	}
}
