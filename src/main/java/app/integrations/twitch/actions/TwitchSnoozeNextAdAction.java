/*
 * Asks Twitch through TwitchApi.sendSnoozeNextAd to snooze the next ad and logs any error in the
 * reply. It stores no user data, so doAction only sends the request and reads the result, and its
 * layout is one fixed label.
 */
package app.integrations.twitch.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;

import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchSnoozeNextAdAction extends BaseAction {

	/******************** CONST ********************/

	public static String TYPE = "KEY_TWITCH_SNOOZE_AD_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/******************** LOGIC ********************/


	public TwitchSnoozeNextAdAction() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Snooze Next Ad");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_snooze_next_ad"));
		setInfo("kCI", 11); // CategoryIndex
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("orderNr", 30); // Order used for sorting the actions

		setInfo("link_ref", "twitch-snooze-next-add");
	}

	@Override
	public void doAction(LocalStates localStates) {
		String result = TwitchApi.sendSnoozeNextAd();
		// A blank reply skips all handling, so nothing is printed or logged for it.
		if (!result.isBlank()) {

			// Check what happend
			System.out.println("Snooze result: "+result);
			try {
				JSONObject resultJson = new JSONObject(result);

				// Only replies carrying an error key are examined; any other reply is ignored
				// after printing.
				if(resultJson.has("error")) {
					String errMessage = resultJson.optString("message", "Unknown reason.");
					// A missing status reads as 0 and falls into the default branch, which logs
					// nothing.
					int errStatus = resultJson.optInt("status");
					switch (errStatus) {
						case 400:
							Logger.get().logError("Twitch", "Snooze next Ad failed. Bad Request: " + errMessage);
							break;
						case 401:
							// Missing scope
							Logger.get().logError("Twitch", "Snooze next Ad failed. Missing scope. Please re-authenticate Twitch. ");
							// Every 401 is treated as a missing scope without checking the
							// message, so both the log entry and the notification always follow.
							TwitchApi.createTwitchAuthMissingScopeNotification();
							break;
						case 429:
							Logger.get().logError("Twitch", "Snooze next Ad failed. Too Many requests! : " + errMessage);
							break;
						case 500:
							Logger.get().logError("Twitch", "Snooze next Ad failed. Server Issue! : " + errMessage);
							break;
						default:

							break;
					}
				}

			} catch (Exception e) {
				Logger.get().logError("Twitch", "Snooze next Ad failed. Something went wrong: " + e.getMessage());
			}
		}
	}

	/******************** LAYOUT ********************/

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The container is built once and cached, so later calls reuse the same label.
		if (container != null) {
			return container;
		}

		/* Create Layout */

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("TwitchSnoozeNextAdAction.label_action"), true);
		return container;
	}

}
