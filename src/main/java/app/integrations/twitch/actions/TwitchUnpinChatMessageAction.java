/*
 * Unpins a pinned Twitch chat message identified by a stored message id, which may contain state
 * placeholders resolved at run time. The editor is a label plus one text field that writes to
 * KEY_MSG_ID. doAction passes the resolved id to TwitchApi.doUnpinPinnedMessage and logs the
 * reply's error text whenever the reply does not report success.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.StateStore;

import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchUnpinChatMessageAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_UNPIN_PINNED_MESSAGE_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_MSG_ID = "kMID";

	public TwitchUnpinChatMessageAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Unpin Pinned Message");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_unpin_pinned_message"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-unpin-pinned-chat-message");
		addData(KEY_MSG_ID, "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Placeholders are resolved on every run, so the id sent can differ from one run to the
		// next.
		String msgId = StateStore.formatWithStateReplacement((String) getData(KEY_MSG_ID), localStates);

		String result = TwitchApi.doUnpinPinnedMessage(msgId);

		// A blank reply logs nothing.
		if (!result.isBlank()) {
			try {
				JSONObject msg = new JSONObject(result);
				// optBoolean yields false when ok is absent, so a reply lacking the flag is logged
				// as a failure, with an empty error text if error is missing too.
				boolean isOk = msg.optBoolean("ok");
				msg.optString("message", "");
				String error = msg.optString("error", "");

				if (!isOk) {
					Logger.get().logError("Twitch", "Unpin Pinned Message failed. Raw: " + error);
				}
			} catch (Exception e) {
				// Reached when the reply is not valid JSON.
				Logger.get().logError("Twitch", "Unpin Pinned Message failed. Something went wrong: " + e.getMessage());
			}
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The container is built once and then reused.
		if (container != null) {
			return container;
		}
		container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchUnpinChatMessageAction.prefix_message_id"), true);
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_MSG_ID), (newValue -> updateData(KEY_MSG_ID, newValue)));
		return container;
	}

}
