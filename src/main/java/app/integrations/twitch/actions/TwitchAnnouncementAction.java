/*
 * Sends a chat announcement to Twitch when the action runs, and gives an inline editor for the
 * text and the colour. doAction reads the stored text and fills in states with StateStore. It
 * turns the stored colour index into a colour word and passes both to TwitchApi.doAnnouncement.
 * The raw reply is logged, and a JSON 401 reply that names the moderator:manage:announcements
 * scope raises a missing-scope notification. The editor saves each change with updateData, and
 * doAction reads it back with getData.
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

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchAnnouncementAction extends BaseAction {

	public static String TYPE = "KEY_TWITCH_ANNOUNCEMENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private static final String KEY_COLOR = "k1";
	private static final String KEY_CHAT = "k2";

	/**
	 * Colour choices for the editor. Each key must match a case in getColorNameById, so the entry
	 * with key 3 (orange) is sent as "orange".
	 */
	private static ArrayList<IntStringPair> options;

	static {
		options = new ArrayList<>();
		options.add(new IntStringPair(0, Messages.getString("TwitchAnnouncementAction.color_primary")));
		options.add(new IntStringPair(1, Messages.getString("TwitchAnnouncementAction.color_blue")));
		options.add(new IntStringPair(2, Messages.getString("TwitchAnnouncementAction.color_green")));
		options.add(new IntStringPair(3, Messages.getString("TwitchAnnouncementAction.color_orange")));
		options.add(new IntStringPair(4, Messages.getString("TwitchAnnouncementAction.color_purple")));

	}

	public TwitchAnnouncementAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Twitch Announcement");
		setInfo("kMN", Messages.getString("Twitch.MenuItem_announcement"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 10);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		setInfo("link_ref", "twitch-announcement");
		setInfo("orderNr", 4);
		addData(KEY_COLOR, 0);
		addData(KEY_CHAT, "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		String txt = StateStore.formatWithStateReplacement((String)getData(KEY_CHAT), localStates);
		// The int is the key the list last saved, 0 by default, so a new action sends "primary".
		String colorId = getColorNameById((int)getData(KEY_COLOR));

		String result = TwitchApi.doAnnouncement(txt, colorId);

		Logger.get().log("Twitch", "Call Announcement Result: " + result);

		// Parsing comes after the log line, so the raw reply is always logged even when it is not
		// JSON and the constructor throws. The notification needs both a status and a message in
		// the reply.
		try {
			JSONObject msg = new JSONObject(result);
			if (msg.has("status") && msg.optInt("status") == 401) {
				if (msg.has("message") && msg.getString("message").contains("moderator:manage:announcements")) {
					TwitchApi.createTwitchAuthMissingScopeNotification();
				}
			}
		} catch (Exception e) {
		}

	}

	private String getColorNameById(int data) {
		switch (data) {
			case 1:
				return "blue";
			case 2:
				return "green";
			case 3:
				return "orange";
			case 4:
				return "purple";
			// Index 0 and any other value, for example 7, return the default colour word.
			case 0:
			default:
				return "primary";
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		// The pane is built once and kept in container. Later calls return the same pane with its
		// controls as they were first filled from the data.
		if (container != null)
			return container;

		container = new InlineActionContainer(this);

		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TwitchAnnouncementAction.prefix_announcement_msg"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_CHAT), newValue -> updateData(KEY_CHAT, newValue));

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TwitchAnnouncementAction.prefix_color"));
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((int)getData(KEY_COLOR), options), options, newvalue -> updateData(KEY_COLOR, ((IntStringPair)newvalue).getKey()));

		return container;
	}
}
