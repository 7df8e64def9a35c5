/*
 * Defines an event trigger that fires on an incoming Twitch chat message. Two filters are stored:
 * the sender (kS; blank or "*" accepts anyone) and a text test (kC picks contains, equal, does not
 * contain or not equal; kT holds the text, and a blank text accepts any message). Both may hold
 * state placeholders, which are resolved with the message's local states. evaluate applies both
 * filters to a TwitchChatMessage, ignoring case, and returns 1 on a match and 2 otherwise.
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
import app.integrations.twitch.TwitchIncomingChatMessage;
import app.integrations.twitch.msg.TwitchChatMessage;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnNewTwitchChatMessageEvent extends BaseAction {

	public static final String TYPE = "ON_TWITCH_CHAT_MESSAGE_EVENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	private static final String KEY_SENDER = "kS";
	private static final String KEY_COMPARE = "kC";
	private static final String KEY_TEXT = "kT";

	private static final int COMPARE_CONTAINS = 0;
	private static final int COMPARE_EQUALS = 1;
	private static final int COMPARE_NOT_CONTAINS = 2;
	private static final int COMPARE_NOT_EQUALS = 3;

	public OnNewTwitchChatMessageEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "On Twitch Chat Message");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_twitch_on_chat_message"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-event-chat-message");
		addData(KEY_SENDER, "*");
		addData(KEY_COMPARE, COMPARE_CONTAINS);
		addData(KEY_TEXT, "");
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public void doAction(LocalStates localStates) {}

	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates, MobileConnection connection) {
		if (!(trigger instanceof TwitchChatMessage)) {
			return EVAL_NOT_TRIGGERED;
		}
		TwitchIncomingChatMessage chat = ((TwitchChatMessage) trigger).getMessage();
		if (chat == null || chat.getMessage() == null) {
			return EVAL_NOT_TRIGGERED;
		}

		String sender = StateStore.formatWithStateReplacement((String) getData(KEY_SENDER), localStates).trim();
		if (!sender.isEmpty() && !sender.equals("*")) {
			if (chat.getSender() == null || !chat.getSender().trim().equalsIgnoreCase(sender)) {
				return EVAL_NOT_TRIGGERED;
			}
		}

		String text = StateStore.formatWithStateReplacement((String) getData(KEY_TEXT), localStates).trim();
		if (text.isEmpty()) {
			return EVAL_TRIGGERED;
		}

		String message = chat.getMessage().trim().toLowerCase();
		String test = text.trim().toLowerCase();
		boolean matches;
		switch ((int) getData(KEY_COMPARE)) {
			case COMPARE_EQUALS:
				matches = message.equals(test);
				break;
			case COMPARE_NOT_CONTAINS:
				matches = !message.contains(test);
				break;
			case COMPARE_NOT_EQUALS:
				matches = !message.equals(test);
				break;
			case COMPARE_CONTAINS:
			default:
				matches = message.contains(test);
				break;
		}

		return matches ? EVAL_TRIGGERED : EVAL_NOT_TRIGGERED;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		ArrayList<IntStringPair> options = new ArrayList<>();
		options.add(new IntStringPair(COMPARE_CONTAINS, Messages.getString("Compare.contains")));
		options.add(new IntStringPair(COMPARE_EQUALS, Messages.getString("Compare.is_equal")));
		options.add(new IntStringPair(COMPARE_NOT_CONTAINS, Messages.getString("Compare.does_not_contain")));
		options.add(new IntStringPair(COMPARE_NOT_EQUALS, Messages.getString("Compare.is_not_equal")));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TouchObjectFrame.MenuItem_twitch_on_chat_message"));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("DynamicText.twitch_chat_sender_prefix"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_SENDER), newValue -> updateData(KEY_SENDER, (String) newValue));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("DynamicText.twitch_chat_message_prefix"));
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_COMPARE), options), options,
				newValue -> updateData(KEY_COMPARE, ((IntStringPair) newValue).getKey()));
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_TEXT), newValue -> updateData(KEY_TEXT, (String) newValue));
		return container;
	}
}
