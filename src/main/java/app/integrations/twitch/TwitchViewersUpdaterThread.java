/*
 * A background thread that polls Twitch every five seconds and pushes the results into
 * StateAwarenessManager. Each pass refreshes the chatters through TwitchApi, then reads the
 * stream, follower and subscriber JSON strings in turn. The viewer and subscriber counts are
 * pushed on every pass. The follower count and last follower name are pushed only when they differ
 * from the values stored in this object. Bad JSON is dropped without logging, and the loop carries
 * on.
 */
package app.integrations.twitch;

import app.core.logging.Logger;
import app.core.states.StateAwarenessManager;
import app.core.states.States;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitchViewersUpdaterThread extends Thread {

	/**
	 * Time to sleep between polls, in milliseconds.
	 */
	private final static int TWITCH_UPDATE_INTERVAL = 5000; // = 5 seconds interval
	/**
	 * Filled only by parseData, which clears and refills it when a viewers array is present.
	 */
	private ArrayList<String> chatters = new ArrayList<>();
	/**
	 * Starting at -1 means the first count read is always pushed, even when it is 0.
	 */
	private int lastFollowerCount = -1;
	/**
	 * Starting empty means the first non-blank name is always pushed. Later names are compared
	 * ignoring case.
	 */
	private String lastFollowerName = "";

	@Override
	public void run() {
		// The loop has no exit condition, and an interrupt during the sleep is swallowed, so
		// polling resumes.
		while (true) {
			TwitchApi.updateChatters();

			// Fetch the viewer count and send to state awareness
			String streamData = TwitchApi.getViewers();
			parseStreamData(streamData);

			// Fetch the follower data and send to state awareness
			String followerData = TwitchApi.getUserFollowersJson();
			parseUserFollowers(followerData);

			// Fetch the subscriber data and send to state awareness
			String subscriberData = TwitchApi.getUsersSubscribedJson();
			parseSubscribers(subscriberData);

			try {
				Thread.sleep(TWITCH_UPDATE_INTERVAL);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Parses the given JSON string and retrieves the viewer count for the stream
	 * 
	 * @param streamData
	 */
	private void parseStreamData(String streamData) {
		try {
			JSONObject response = new JSONObject(streamData);

			if (response.has("data")) {
				JSONArray data = response.getJSONArray("data");

				// An empty data array leaves the viewer state untouched; only the first entry is
				// read.
				if (data.length() > 0) {
					JSONObject info = data.getJSONObject(0);
					if (info.has("viewer_count")) {
						int count = info.getInt("viewer_count");
						StateAwarenessManager.getInstance().updateState(States.TWITCH_VIEWER_COUNT.id, count + "");
					} else {
						Logger.get().logError("Twitch", "Cannot retrieve the viewer count. Information is not provided by Twitch context.");
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	private void parseUserFollowers(String followerData) {
		try {
			JSONObject data = new JSONObject(followerData);

			if (data.has("total")) {
				int count = data.getInt("total");
				// An unchanged total is not pushed again, which avoids repeat state updates every
				// five seconds.
				if (count != lastFollowerCount) {
					StateAwarenessManager.getInstance().updateState(States.TWITCH_FOLLOWER_COUNT.id, "" + count);
					lastFollowerCount = count;
				}
			} else {
				Logger.get().logError("Twitch", "Cannot retrieve the follower count. Information is not provided by Twitch context.");
			}

			// Now get the last follower from the first entry of the list
			if (data.has("data")) {
				JSONArray followers = data.getJSONArray("data");
				if (followers.length() > 0) {
					// The first entry of the list is taken as the most recent follower.
					JSONObject lastFollower = followers.getJSONObject(0);
					if (lastFollower != null) {
						// optString gives an empty string when the field is missing, so the blank
						// check covers that case too.
						String userName = lastFollower.optString("user_name");
						if (userName != null && (!userName.isBlank()) && (!userName.equalsIgnoreCase(lastFollowerName))) {
							// Set the new user name
							StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_FOLLOWER.id, userName);
							lastFollowerName = userName;
						}
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	private void parseSubscribers(String json) {
		try {
			JSONObject data = new JSONObject(json);

			if (data.has("total")) {
				int count = data.getInt("total");
				// Unlike the follower count, this is pushed on every successful pass, even when it
				// has not changed.
				StateAwarenessManager.getInstance().updateState(States.TWITCH_SUBSCRIBER_COUNT.id, "" + count);
			} else {
				Logger.get().logError("Twitch", "Cannot retrieve the subscriber count. Information is not provided by Twitch context.");
			}
		} catch (JSONException e) {
		}
	}

	private void parseData(String jsonData) {
		try {
			JSONObject data = new JSONObject(jsonData);

			if (data.has("chatter_count")) {
				int count = data.getInt("chatter_count");
				StateAwarenessManager.getInstance().updateState(States.TWITCH_CHATTER_COUNT.id, count + "");
			} else {
				Logger.get().logError("Twitch", "Cannot retrieve the viewer count. Information is not provided by Twitch context.");
			}
			if (data.has("chatters")) {
				JSONObject chattersObject = data.getJSONObject("chatters");

				if (chattersObject.has("viewers")) {
					// The old list is cleared only when a new viewers array exists, so a response
					// without one keeps the previous chatters.
					chatters.clear();
					JSONArray viewers = chattersObject.getJSONArray("viewers");
					for (int i = 0; i < viewers.length(); i++) {
						chatters.add(viewers.getString(i));
					}
				} else {
					Logger.get().logError("Twitch", "Cannot retrieve the viewers list as it is not provided by the Twitch context.");
				}
			} else {
				Logger.get().logError("Twitch", "Cannot retrieve the viewers information because the data returned from the twitch server is different than expected.");
			}
		} catch (JSONException e) {
		}
	}
}
