/*
 * Times out a Twitch user, or lifts an existing timeout. Five data entries hold the user kind (0
 * login name, 1 id), the user text, the action (0 start, 1 cancel), a duration in seconds and a
 * reason message. doAction applies state replacement, turns a login name into an id, calls
 * TwitchApi.doTimeoutUser and treats a blank result as success. Otherwise it reads the error
 * status from the JSON body and logs it, or raises a missing-scope notification. The layout is
 * built once, and handleVisibilityIdField hides the duration and reason fields while "Cancel
 * Timeout" is chosen; it needs the label and field references that getActionLayout assigns.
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

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchTimeOutAction extends BaseAction {
	public static String TYPE = "KEY_TWITCH_TIMEOUT_ACTION";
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
	 * ********************************* initialize the private data
	 * ********************************
	 */
	// the states
	private static final String KEY_USER = "k1";
	private static final String KEY_USER_OPTION = "k3";
	private static final String KEY_ACTION_OPTION = "k2";
	/**
	 * Holds the duration in seconds; it must be one of the optionsTime keys to be preselected, and
	 * it defaults to 10.
	 */
	private static final String KEY_TIME_OPTION = "kTO";
	private static final String KEY_MSG = "kMSG";
	// the dropdown values
	private static ArrayList<IntStringPair> options;
	private static ArrayList<IntStringPair> optionsAction;
	/**
	 * Static lists shared by all instances and built once; optionsTime keys are seconds, for
	 * example 3600 shows "1 hour" and 1209600 (14 × 86400) shows "2 weeks".
	 */
	private static ArrayList<IntStringPair> optionsTime;
	private Label lbl = null;
	private Label lblReason = null;
	private ComboBox<IntStringPair> timeComboxBox = null;
	private HBox messageTextfield = null;
	
	static {
		// user type (login name or id) + action (start, cancel) + time + message
		options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("Twitch.option.loginname")));
		options.add(new IntStringPair(1, Messages.getString("Twitch.option.id")));
		optionsAction = new ArrayList<>();
		optionsAction.add(new IntStringPair(0, "Start Timeout"));
		optionsAction.add(new IntStringPair(1, "Cancel Timeout"));
		optionsTime = new ArrayList<>();
		optionsTime.add(new IntStringPair(1, "1 " + Messages.getString("Time.seconds")));
		optionsTime.add(new IntStringPair(2, "2 " + Messages.getString("Time.seconds")));
		optionsTime.add(new IntStringPair(3, "3 " + Messages.getString("Time.seconds")));
		optionsTime.add(new IntStringPair(4, "4 " + Messages.getString("Time.seconds")));
		optionsTime.add(new IntStringPair(5, "5 " + Messages.getString("Time.seconds")));
		optionsTime.add(new IntStringPair(6, "6 " + Messages.getString("Time.seconds")));
		optionsTime.add(new IntStringPair(7, "7 " + Messages.getString("Time.seconds")));
		optionsTime.add(new IntStringPair(8, "8 " + Messages.getString("Time.seconds")));
		optionsTime.add(new IntStringPair(9, "9 " + Messages.getString("Time.seconds")));
		optionsTime.add(new IntStringPair(10, "10 " + Messages.getString("Time.seconds")));
		optionsTime.add(new IntStringPair(30, "30 " + Messages.getString("Time.seconds")));
		optionsTime.add(new IntStringPair(60, "1 " + Messages.getString("Time.minutes")));
		optionsTime.add(new IntStringPair(120, "2 " + Messages.getString("Time.minutes")));
		optionsTime.add(new IntStringPair(180, "3 " + Messages.getString("Time.minutes")));
		optionsTime.add(new IntStringPair(240, "4 " + Messages.getString("Time.minutes")));
		optionsTime.add(new IntStringPair(300, "5 " + Messages.getString("Time.minutes")));
		optionsTime.add(new IntStringPair(600, "10 " + Messages.getString("Time.minutes")));
		optionsTime.add(new IntStringPair(900, "15 " + Messages.getString("Time.minutes")));
		optionsTime.add(new IntStringPair(1200, "20 " + Messages.getString("Time.minutes")));
		optionsTime.add(new IntStringPair(1500, "25 " + Messages.getString("Time.minutes")));
		optionsTime.add(new IntStringPair(1800, "30 " + Messages.getString("Time.minutes")));
		optionsTime.add(new IntStringPair(3600, "1 hour"));
		optionsTime.add(new IntStringPair(7200, "2 hours"));
		optionsTime.add(new IntStringPair(14400, "4 hours"));
		optionsTime.add(new IntStringPair(28800, "8 hours"));
		optionsTime.add(new IntStringPair(43200, "12 hours"));
		optionsTime.add(new IntStringPair(86400, "1 day"));
		optionsTime.add(new IntStringPair(172800, "2 days"));
		optionsTime.add(new IntStringPair(259200, "3 days"));
		optionsTime.add(new IntStringPair(345600, "4 days"));
		optionsTime.add(new IntStringPair(432000, "5 days"));
		optionsTime.add(new IntStringPair(518400, "6 days"));
		optionsTime.add(new IntStringPair(604800, "1 week"));
		optionsTime.add(new IntStringPair(1209600, "2 weeks"));
	}
	
	/**
	 * Defaults are a login name as the user kind, an empty user, "Start Timeout", 10 seconds and
	 * no reason.
	 */
	public TwitchTimeOutAction() {
		// init info
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Time Out");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_timeout_user"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-time-out");
		// init data with values providing init order
		addData(KEY_USER_OPTION, 0);
		addData(KEY_USER, "");
		addData(KEY_ACTION_OPTION, 0);
		addData(KEY_TIME_OPTION, 10);
		addData(KEY_MSG, "");
	}
	
	/**
	 * ********************************** the method which implement the work
	 * ********************************
	 */
	@Override
	public void doAction(LocalStates localStates) {
		// replace with states
		String broadcasterId = (String) getData(KEY_USER);
		// The user text goes through state replacement before the login-name-or-id decision, so a
		// state may supply either form.
		broadcasterId = StateStore.formatWithStateReplacement(broadcasterId, localStates);
		int typeOfUser = (int) getData(KEY_USER_OPTION);
		int typeOfAction = (int) getData(KEY_ACTION_OPTION);
		int time = (int) getData(KEY_TIME_OPTION);
		String userMessage = (String) getData(KEY_MSG);
		userMessage = StateStore.formatWithStateReplacement(userMessage, localStates);
		// maybe do data transformation (if user is using state for this, which returns username)
		String id = broadcasterId;
		// With kind 0 the replaced text is lowercased and resolved to an id; with kind 1 it is
		// passed on as-is.
		if (typeOfUser == 0){
			// need to get the id
			id = TwitchApi.getUserIdByLoginName(id.toLowerCase());
		}
		// the work
		String result = TwitchApi.doTimeoutUser(id, typeOfAction == 0, time, userMessage);
		// handle result
		if (result.isBlank())
			return; // ok
		// on error
		try {
			// A non-blank result is parsed as an error body; a missing status defaults to 200,
			// matches no case and is not logged.
			JSONObject msg = new JSONObject(result);
			int status = msg.optInt("status", 200);
			String message = msg.optString("message", "");
			switch (status) {
			case 400: Logger.get().logError("Twitch", "Timeout user failed. Bad Request: " + message); break;
			case 401:
				// getString throws when "message" is absent, and the catch below logs that; a
				// message naming the moderator:manage:banned_users scope raises the auth
				// notification instead of a log entry.
				if (msg.getString("message").contains("moderator:manage:banned_users")) {
					TwitchApi.createTwitchAuthMissingScopeNotification();
				} else {
					Logger.get().logError("Twitch", "Timeout user failed. " + message);
				}
				break;
			case 403: Logger.get().logError("Twitch", "Timeout user failed. You are not allowed: " + message); break;
			// The 409 entry omits the server's message text, unlike the other cases.
			case 409: Logger.get().logError("Twitch", "Timeout user failed. Conflicting actions, please try again later."); break;
			case 429: Logger.get().logError("Twitch", "Timeout user failed. Too Many requests! : " + message); break;
			}
		} catch (Exception e) {
			// A result that is not JSON also ends here, and only the exception message is logged.
			Logger.get().logError("Twitch", "Timeout user failed. Something went wrong: " + e.getMessage());
		}
	}
	
	/**
	 * ********************************** the Action GUI implementation
	 * ********************************
	 */
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// reuse
		if (container != null)
			return container;
		// build the new layout
		container = new InlineActionContainer(this);
		// add the elements
		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_ACTION_OPTION), optionsAction), optionsAction,
				newvalue -> {
					// Visibility is refreshed right after the stored option changes, so hiding
					// follows the new value.
					updateData(KEY_ACTION_OPTION, ((IntStringPair) newvalue).getKey());
					handleVisibilityIdField();
				});
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_USER_OPTION), options), options,
				newvalue -> updateData(KEY_USER_OPTION, ((IntStringPair) newvalue).getKey()));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_USER), newValue -> updateData(KEY_USER, newValue));
		
		// The label reference is kept so handleVisibilityIdField can hide it together with the
		// time dropdown.
		lbl = container.addLabel(InlineActionContainer.SECTION_MIDDLE, " -> ", true);
		timeComboxBox = container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, IntStringPair.getFromIntValue((Integer) getData(KEY_TIME_OPTION), optionsTime),
				optionsTime, newvalue -> updateData(KEY_TIME_OPTION, ((IntStringPair) newvalue).getKey()));
		
		lblReason = container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("Twitch.timeout.lbl_reason"), true);
		messageTextfield = container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_MSG), newValue -> updateData(KEY_MSG, newValue));
		
		container.addLabel(InlineActionContainer.SECTION_END, "", true);
		// Applies the stored action's visibility once, after all four hideable elements have been
		// assigned.
		handleVisibilityIdField();
		return container;
	}
	
	/**
	 * Hide elements not relevant when cancelling a timeout. Besides setVisible also setManaged is used, so hidden
	 * elements take no space.
	 */
	private void handleVisibilityIdField() {
		// Does nothing before getActionLayout has built the fields; checking timeComboxBox is
		// enough because the four references are only used together once layout building has
		// finished.
		if (timeComboxBox != null) {
			// Option 1 is "Cancel Timeout", which takes no duration or reason, so
			// setManaged(false) also removes the elements from layout.
			if ((int) getData(KEY_ACTION_OPTION) == 1) {
				// hide for cancel 
				timeComboxBox.setVisible(false);
				timeComboxBox.setManaged(false);
				lbl.setVisible(false);
				lbl.setManaged(false);
				lblReason.setVisible(false);
				lblReason.setManaged(false);
				messageTextfield.setVisible(false);
				messageTextfield.setManaged(false);
			} else {
				// on timeout
				timeComboxBox.setVisible(true);
				timeComboxBox.setManaged(true);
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
