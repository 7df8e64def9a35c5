/*
 * Updates the pinned Twitch chat message named by a stored message id, using a stored duration in
 * seconds that defaults to "30". Both values are edited as text fields in a cached editor, and
 * both may carry state placeholders. doAction resolves those placeholders before turning the
 * seconds into an int and sending them through TwitchApi.doUpdatePinnedMessage. The JSON reply is
 * checked only for its ok flag, and the error text is logged when that flag is not true.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.StateStore;
import app.utils.StringUtils;

import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchUpdateChatMessagePinnedAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_UPDATE_PINNED_MESSAGE_ACTION";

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
	private static final String KEY_SECONDS = "kSC";

	public TwitchUpdateChatMessagePinnedAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Update Pinned Message");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_update_pinned_message"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-update-pinned-chat-message");
		addData(KEY_MSG_ID, "");
		// Stored as text rather than a number, so a state placeholder can supply the duration.
		addData(KEY_SECONDS, "30");
	}

	@Override
	public void doAction(LocalStates localStates) {
		String msgId = StateStore.formatWithStateReplacement((String) getData(KEY_MSG_ID), localStates);
		// Placeholders are resolved before conversion, so a placeholder that resolves to "45"
		// yields 45.
		String seconds = StateStore.formatWithStateReplacement((String) getData(KEY_SECONDS), localStates);

		// 30 is passed to StringUtils.toInt as the fallback argument for seconds text that does
		// not convert.
		String result = TwitchApi.doUpdatePinnedMessage(msgId, StringUtils.toInt(seconds, 30));

		if (!result.isBlank()) {
			try {
				JSONObject msg = new JSONObject(result);
				// A missing ok reads as false, so such a reply is logged as a failure.
				boolean isOk = msg.optBoolean("ok");
				msg.optString("message", "");
				String error = msg.optString("error", "");

				if (!isOk) {
					Logger.get().logError("Twitch", "Update Pinned Message failed. Raw: " + error);
				}
			} catch (Exception e) {
				// Reached when the reply is not valid JSON.
				Logger.get().logError("Twitch", "Update Pinned Message failed. Something went wrong: " + e.getMessage());
			}
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Built once, so later calls return the same container and field listeners.
		if (container != null) {
			return container;
		}
		container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchUpdateChatMessagePinnedAction.prefix_message_id"), true);
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_MSG_ID), (newValue -> updateData(KEY_MSG_ID, newValue)));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchUpdateChatMessagePinnedAction.prefix_seconds"), true);
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_SECONDS), (newValue -> updateData(KEY_SECONDS, newValue)));
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("TwitchUpdateChatMessagePinnedAction.postfix_seconds"), true);
		return container;
	}

}
