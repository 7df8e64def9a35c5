/*
 * Starts a raid on a channel or cancels a pending one through TwitchApi.doStartStopRaid, then logs
 * any error in the JSON reply. Three data values drive it: the action choice, whether the user
 * text is a login name or an id, and the text itself. The layout writes those values, and choosing
 * cancel hides the user controls through setVisualsForOption, which toggles the two fields built
 * in getActionLayout; those fields stay null until the layout is built.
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

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchStartStopRaidAction extends BaseAction {

	/******************** CONST ********************/

	public static String TYPE = "KEY_TWITCH_RAID_UNRAID_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/*************** KEYS FOR JSON ****************/

	private static final String KEY_USER = "k1";
	private static final String KEY_USER_OPTION = "k3";
	private static final String KEY_ACTION_OPTION = "k2";

	/******************** LOGIC ********************/

	private ComboBox<IntStringPair> userBox = null;
	/**
	 * Both user controls are assigned only in getActionLayout and are read only by
	 * setVisualsForOption.
	 */
	private HBox userNameField = null;

	private static ArrayList<IntStringPair> options = new ArrayList<>();
	static {
		options.add(new IntStringPair(0, Messages.getString("Twitch.option.loginname")));
		options.add(new IntStringPair(1, Messages.getString("Twitch.option.id")));
	}

	private static ArrayList<IntStringPair> optionsAction = new ArrayList<>();
	static {
		optionsAction.add(new IntStringPair(0, Messages.getString("Twitch.option.start_raid")));
		optionsAction.add(new IntStringPair(1, Messages.getString("Twitch.option.cancel_raid")));
	}

	public TwitchStartStopRaidAction() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Start/Stop Raid");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_start_stop_raid"));
		setInfo("kCI", 11); // CategoryIndex
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 10); // Order used for sorting the actions

		setInfo("link_ref", "twitch-start-stop-raid");

		// Defaults
		addData(KEY_USER_OPTION, 0); // Login name
		addData(KEY_USER, "");
		// 0 starts a raid and 1 cancels one, matching the keys in optionsAction.
		addData(KEY_ACTION_OPTION, 0); // Start raid
	}

	@Override
	public void doAction(LocalStates localStates) {

		String broadcasterId = (String) getData(KEY_USER);
		// Placeholders are filled even when cancelling, because the id is still resolved and
		// passed along.
		broadcasterId = StateStore.formatWithStateReplacement(broadcasterId, localStates);

		int typeOfUser = (int) getData(KEY_USER_OPTION);
		int typeOfAction = (int) getData(KEY_ACTION_OPTION);

		if (typeOfUser == 0) {
			// Lowercased before the lookup, so "MyChannel" resolves as "mychannel"; with type 1
			// the text is used directly as the id.
			broadcasterId = TwitchApi.getUserIdByLoginName(broadcasterId.toLowerCase());
		}

		// Key 0 passes true to start the raid; any other key passes false to cancel.
		String result = TwitchApi.doStartStopRaid(broadcasterId, typeOfAction == 0);

		if (!result.isBlank()) {
			try {
				JSONObject msg = new JSONObject(result);

				// A reply without a status counts as 200 and reaches the default branch, so
				// nothing is logged.
				int status = msg.optInt("status", 200);
				String message = msg.optString("message", "");
				
				switch (status) {
					case 400:
						Logger.get().logError("Twitch", "Raid/Unraid user failed. Bad Request: " + message);
						break;
					case 401:

						if(msg.getString("message").contains("channel:manage:raids")) {
							TwitchApi.createTwitchAuthMissingScopeNotification();
						} else {
							Logger.get().logError("Twitch", "Raid/Unraid user failed. " + message);	
						}

						break;
					case 404:
						// This entry and the 409 one use fixed text and leave out the reply's
						// message.
						Logger.get().logError("Twitch", "Raid/Unraid user failed. Channel not found or no pending raids.");
						break;
					case 409:
						Logger.get().logError("Twitch", "Raid/Unraid user failed. Conflicting actions, probably already a raid in progress.");
						break;
					case 429:
						Logger.get().logError("Twitch", "Raid/Unraid user failed. Too Many requests! : " + message);
						break;
					default:

						break;
				}

			} catch (Exception e) {
				Logger.get().logError("Twitch", "Raid/Unraid user failed. Something went wrong: " + e.getMessage());
			}
		}
	}

	/******************** LAYOUT ********************/

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}

		/* Create Layout */

		container = new InlineActionContainer(this);

		container.addList(InlineActionContainer.SECTION_START, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData(KEY_ACTION_OPTION), optionsAction),
				optionsAction,
				newvalue -> {
					// Changing the action updates the user controls' visibility at once, not only
					// on the next build.
					updateData(KEY_ACTION_OPTION, ((IntStringPair) newvalue).getKey());
					// Set visuals for selection
					setVisualsForOption(((IntStringPair) newvalue).getKey());
		});

		userBox = container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class,
				IntStringPair.getFromIntValue((int) getData(KEY_USER_OPTION), options),
				options,
				newvalue -> {
					updateData(KEY_USER_OPTION, ((IntStringPair) newvalue).getKey());
				});

		userNameField = container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_USER), newValue -> {
			updateData(KEY_USER, newValue);
		});

		// This call must come after userBox and userNameField are assigned, because the deferred
		// task dereferences both.
		setVisualsForOption( (int)getData(KEY_ACTION_OPTION));
		container.addLabel(InlineActionContainer.SECTION_END, "", true);

		return container;
	}

	private void setVisualsForOption(int option){
		// runLater queues the change on the JavaFX application thread, so it runs after
		// getActionLayout has returned.
		Platform.runLater(() -> {
			if(option == 0) {
				userBox.setVisible(true);
				userBox.setManaged(true);

				userNameField.setVisible(true);
				userNameField.setManaged(true);
			} else {
				// setManaged(false) together with hiding takes the controls out of the layout, so
				// no empty gap is left where they were.
				userBox.setVisible(false);
				userBox.setManaged(false);

				userNameField.setVisible(false);
				userNameField.setManaged(false);
			}
		});
	}

}
