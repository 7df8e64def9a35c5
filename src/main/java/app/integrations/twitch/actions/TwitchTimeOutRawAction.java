/*
 * Starts or cancels a Twitch chat timeout for one user, driven by stored settings: whether the
 * user field holds a login name or a numeric id, the user itself, start versus cancel, the timeout
 * seconds and an optional reason. getActionLayout builds the editor once, and every edit is
 * written straight into the stored data. doAction reads that data at run time and resolves state
 * placeholders in the user and reason. It turns a login name into an id through TwitchApi and
 * sends the request. The JSON reply is only inspected to log errors by HTTP status, and
 * handleVisibilityIdField hides the time and reason controls whenever cancel is selected.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchTimeOutRawAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_TIMEOUT_RAW_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Short storage keys used with addData and getData; renaming one means getData no longer finds
	 * a value stored under the old key.
	 */
	private static final String KEY_USER = "k1";
	private static final String KEY_USER_OPTION = "k3";
	private static final String KEY_ACTION_OPTION = "k2";
	private static final String KEY_TIME_OPTION = "kTO";
	private static final String KEY_MSG = "kMSG";

	/**
	 * Shared dropdown entries whose int keys are what gets stored, so they must match the 0/1
	 * checks in doAction and handleVisibilityIdField.
	 */
	private static ArrayList<IntStringPair> options;
	private static ArrayList<IntStringPair> optionsAction;
	static {
		options = new ArrayList<IntStringPair>();
		options.add(new IntStringPair(0, Messages.getString("Twitch.option.loginname")));
		options.add(new IntStringPair(1, Messages.getString("Twitch.option.id")));

		optionsAction = new ArrayList<IntStringPair>();
		optionsAction.add(new IntStringPair(0, "Start Timeout"));
		optionsAction.add(new IntStringPair(1, "Cancel Timeout"));
	}

	/**
	 * UI nodes kept so handleVisibilityIdField can toggle them; they stay null until
	 * getActionLayout runs.
	 */
	private Label lbl = null;
	private Label lblReason = null;
	private HBox messageTextfield = null;
	private HBox timeTextfield = null;

	public TwitchTimeOutRawAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Time Out (RAW)");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_timeout_user") + " (RAW)");
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-raw-time-out");
		addData(KEY_USER_OPTION, 0); //0 for login name, 1 for id
		addData(KEY_USER, "");
		addData(KEY_ACTION_OPTION, 0); //0 for start, 1 for cancel
		addData(KEY_TIME_OPTION, "");
		addData(KEY_MSG, "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Holds the target user from KEY_USER, either a login name or an id depending on
		// KEY_USER_OPTION, with state placeholders resolved.
		String broadcasterId = StateStore.formatWithStateReplacement((String) getData(KEY_USER), localStates);
		int typeOfUser = (int) getData(KEY_USER_OPTION);
		int typeOfAction = (int) getData(KEY_ACTION_OPTION);
		// The time is read literally, without state replacement, so only plain digits such as
		// "600" parse.
		String rawTime = (String) getData(KEY_TIME_OPTION);
		// Kept only when cancelling with an unparsable time: for example, an empty time field on
		// cancel leaves 10, which is still passed to doTimeoutUser.
		int time = 10;

		try {
			time = Integer.parseInt(rawTime);
		} catch (Exception e) {
			// the time is only needed to start a timeout; its field is hidden when cancelling
			if (typeOfAction == 0) {
				Logger.get().logError("Twitch", "Could not parse the time for the time out, action not executed. Please use only the allowed amount of seconds.");
				return;
			}
		}

		String userMessage = StateStore.formatWithStateReplacement((String) getData(KEY_MSG), localStates);

		//default id, in case of a raw id
		String id = broadcasterId;
		if (typeOfUser == 0) {
			// Login names are lowercased before lookup, so "SomeUser" becomes "someuser"; an id
			// entered with option 1 is sent unchanged.
			id = TwitchApi.getUserIdByLoginName(id.toLowerCase());
		}
		// The boolean is true only for action 0 (start); time and reason are passed in both cases.
		String result = TwitchApi.doTimeoutUser(id, typeOfAction == 0, time, userMessage);

		// A blank reply means nothing to report and logs nothing.
		if (!result.isBlank()) {
			try {
				JSONObject msg = new JSONObject(result);
				// A reply without a status counts as 200 and, like any status not listed below,
				// logs nothing.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message", "");

				switch (status) {
					case 400:
						Logger.get().logError("Twitch", "Timeout user failed. Bad Request: " + message);
						break;
					case 401:
						// getString throws when message is absent, which drops into the catch
						// below; a missing moderator:manage:banned_users scope raises the
						// re-authorization notice instead of a log line.
						if (msg.getString("message").contains("moderator:manage:banned_users")) {
							TwitchApi.createTwitchAuthMissingScopeNotification();
						} else {
							Logger.get().logError("Twitch", "Timeout user failed. " + message);
						}
						break;
					case 403:
						Logger.get().logError("Twitch", "Timeout user failed. You are not allowed: " + message);
						break;
					case 409:
						Logger.get().logError("Twitch", "Timeout user failed. Conflicting actions, please try again later.");
						break;
					case 429:
						Logger.get().logError("Twitch", "Timeout user failed. Too Many requests! : " + message);
						break;
				}

				return;
			} catch (Exception e) {
				// Reached when the reply is not valid JSON or a lookup above throws.
				Logger.get().logError("Twitch", "Timeout user failed. Something went wrong: " + e.getMessage());
			}
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The container is built once and reused, so later calls return the same nodes and
		// listeners.
		if (container != null) {
			return container;
		}
		container = new InlineActionContainer(this);

		// Switching between start and cancel also refreshes which fields are shown.
		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_ACTION_OPTION), optionsAction), optionsAction, (newvalue) -> {
			updateData(KEY_ACTION_OPTION, ((IntStringPair) newvalue).getKey());
			handleVisibilityIdField();
		});
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_USER_OPTION), options), options, (newvalue) -> updateData(KEY_USER_OPTION, ((IntStringPair) newvalue).getKey()));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_USER), (newValue -> updateData(KEY_USER, newValue)));
		lbl = container.addLabel(InlineActionContainer.SECTION_MIDDLE, " -> ", true);
		timeTextfield = container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_TIME_OPTION), (newValue -> updateData(KEY_TIME_OPTION, newValue)));
		lblReason = container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("Twitch.timeout.lbl_reason"), true);
		messageTextfield = container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_MSG), (newValue -> updateData(KEY_MSG, newValue)));
		container.addLabel(InlineActionContainer.SECTION_END, "", true);
		// Called after every field exists, so the initial visibility matches the stored action.
		handleVisibilityIdField();
		return container;
	}

	/**
	 * Cancel (1) hides the time and reason controls, and any other value shows them;
	 * setManaged(false) also takes them out of layout so they leave no gap. The null check skips
	 * all of this until getActionLayout has created the nodes.
	 */
	private void handleVisibilityIdField() {
		if (timeTextfield != null) {
			if ((int) getData(KEY_ACTION_OPTION) == 1) {
				timeTextfield.setVisible(false);
				timeTextfield.setManaged(false);
				lbl.setVisible(false);
				lbl.setManaged(false);
				lblReason.setVisible(false);
				lblReason.setManaged(false);
				messageTextfield.setVisible(false);
				messageTextfield.setManaged(false);
			} else {
				timeTextfield.setVisible(true);
				timeTextfield.setManaged(true);
				lbl.setVisible(true);
				lbl.setManaged(true);
				lblReason.setVisible(true);
				lblReason.setManaged(true);
				messageTextfield.setVisible(true);
				messageTextfield.setManaged(true);
			}
		}
	}
}
