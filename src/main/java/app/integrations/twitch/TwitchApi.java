/*
 * Talks to the Twitch Helix REST API on behalf of the logged-in broadcaster and keeps the app's
 * Twitch-related state in step with it. The token, user id and login come from Pref on every call.
 * Requests go either through the java.net.http helpers doGet/doPost/doPut/doPatch/doDelete, which
 * return the raw body or "" on a transport error, or through HttpURLConnection blocks that branch
 * on the status code. Results are written to StateAwarenessManager states, passed to
 * ResultListener callbacks or returned as raw strings. The class also holds the last chat messages
 * and two custom reward lists as shared static state, and it registers the dynamic variables that
 * expose all of this.
 */
package app.integrations.twitch;

import app.core.MainJavaFXApp;
import app.core.alert.TpPopup;
import app.core.alert.TpPopupSeverity;
import app.core.api.Api;
import app.core.async.ResultListener;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.dynamicvar.SimpleDynamicVarStringStateFormatter;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.objects.JsonDataStructure;
import app.core.objects.LocalStates;
import app.core.states.LocalStatesManager;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.twitch.msg.TwitchDebugSimulateEventMsg;
import app.mainscreen.MainStage;
import app.utils.PubSub;
import app.utils.SettingsUtil;
import app.utils.Tools;

import com.google.common.net.UrlEscapers;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.DeploymentException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and is never instantiated here, so every field below is shared by the
 * whole process. That includes the chat buffer, the reward lists and the isUsed flag, and every
 * caller on every thread sees the same values.
 */
public class TwitchApi {

	/**
	 * Sent as the Client-ID header on every Helix request below and as client_id in both authorize
	 * URLs, so it has to match the application that issued the access token stored in Pref.
	 */
	public static final String CLIENTID = "YOUR_TWITCH_CLIENT_ID";
	/**
	 * Built once at class load by appending a fixed path to MainJavaFXApp.touchPortalUrl. Both
	 * auth URLs concatenate it without escaping as the redirect_uri value.
	 */
	public static final String CALLBACK_URL = MainJavaFXApp.touchPortalUrl + "/twitchcallback/index.php";
	public static final String URL_POST_CREATE_MARKER = "https://api.twitch.tv/helix/streams/markers";
	public static final String URL_GET_USERS = "https://api.twitch.tv/helix/users";
	public static final String URL_CREATE_CLIP = "https://api.twitch.tv/helix/clips";
	/**
	 * The three websocket endpoints are not opened in this class; the socket classes started from
	 * startTwitchListening open the chat and EventSub ones through toServerUrl.
	 */
	public static final String URL_TWITCH_CHAT_WEBSOCKET = "wss://irc-ws.chat.twitch.tv:443";
	public static final String URL_TWITCH_PUBSUB = "wss://pubsub-edge.twitch.tv";
	public static final String URL_TWITCH_EVENTSUB = "wss://eventsub.wss.twitch.tv/ws";
	/**
	 * config.properties key (read through SettingsUtil) holding a base address such as
	 * http://127.0.0.1:8095. When it is set, every Helix, chat and EventSub address is sent to that
	 * base instead of the Twitch hosts; when it is blank, nothing changes.
	 */
	public static final String SETTING_BASE_URL = "twitch_base_url";
	
	/**
	 * Caps the chatMessages buffer in addNewChatMessage. It also sets how many indexed chat
	 * message/sender variable pairs loadDynamicVars creates (indices 0 to 4), so changing it
	 * changes both.
	 */
	public static final int MAX_RECORDED_CHAT_MESSAGES = 5;
	/**
	 * Newest message first, at index 0. It is filled only by addNewChatMessage and read by
	 * getChatMessage, which the chat dynamic-variable formatters call whenever text is rendered.
	 */
	public final static ArrayList<TwitchIncomingChatMessage> chatMessages = new ArrayList<TwitchIncomingChatMessage>();
	/**
	 * Rewards that this application can manage (fetched with only_manageable_rewards=true).
	 * listOfAllCustomRewards below holds every reward on the channel (fetched with false).
	 * updateCustomRewards replaces their contents, and addCustomReward and
	 * removeCustomRewardLocally edit both lists together.
	 */
	public final static ArrayList<TwitchCustomRewardModel> listOfOurCustomRewards = new ArrayList<TwitchCustomRewardModel>();
	public final static ArrayList<TwitchCustomRewardModel> listOfAllCustomRewards = new ArrayList<TwitchCustomRewardModel>();
	
	public static AtomicInteger EvenSubError403Counter = new AtomicInteger(0);
	
	/**
	 * Numeric codes for the kinds of subscription event, running from 1 to 6. Nothing in this
	 * class branches on them.
	 */
	public static final int SUB_TYPE_NORMAL = 1;
	public static final int SUB_TYPE_RESUB = 2;
	public static final int SUB_TYPE_GIFT = 3;
	public static final int SUB_TYPE_ANONYMOUS_GIFT = 4;
	public static final int SUB_TYPE_REGIFT = 5;
	public static final int SUB_TYPE_ANONYMOUS_REGIFT = 6;
	
	/**
	 * Tier codes. getTierFromSubPlanId returns ONE/TWO/THREE, PRIME or NONE. SUB_TIER_ALL (99) is
	 * never produced by that mapping. PRIME (1) is kept apart from SUB_TIER_ONE (1000), so the two
	 * compare unequal even though both are first-tier plans.
	 */
	public static final int SUB_TIER_ALL = 99;
	public static final int SUB_TIER_NONE = 0;
	public static final int SUB_TIER_PRIME = 1;
	public static final int SUB_TIER_ONE = 1000;
	public static final int SUB_TIER_TWO = 2000;
	public static final int SUB_TIER_THREE = 3000;
	
	/**
	 * String identifiers for the event kinds this integration raises. Each constant's value is
	 * also its lookup key, so renaming a value breaks anything already stored under the old one.
	 */
	public static final String EVENT_ID_CHANNEL_UPDATE = "ChannelUpdateEvent";
	public static final String EVENT_ID_HYPETRAIN_BEGIN = "HypeTrainBeginEvent";
	public static final String EVENT_ID_HYPETRAIN_PROGRESS = "HypeTrainProgressEvent";
	public static final String EVENT_ID_HYPETRAIN_END = "HypeTrainEndEvent";
	public static final String EVENT_ID_GOAL_BEGIN = "GoalBeginEvent";
	public static final String EVENT_ID_GOAL_PROGRESS = "GoalProgressEvent";
	public static final String EVENT_ID_GOAL_END = "GoalEndEvent";
	public static final String EVENT_ID_CHARITY_CAMPAIGN_BEGIN = "CharityCampaignBeginEvent";
	public static final String EVENT_ID_CHARITY_CAMPAIGN_PROGRESS = "CharityCampaignProgressEvent";
	public static final String EVENT_ID_CHARITY_CAMPAIGN_END = "CharityCampaignEndEvent";
	public static final String EVENT_ID_CHARITY_CAMPAIGN_DONATION = "CharityCampaignDonationEvent";
	public static final String EVENT_ID_PREDICTION_BEGIN = "PredictionBeginEvent";
	public static final String EVENT_ID_PREDICTION_PROGRESS = "PredictionProgressEvent";
	public static final String EVENT_ID_PREDICTION_END = "PredictionEndEvent";
	public static final String EVENT_ID_PREDICTION_LOCK = "PredictionLockEvent";
	public static final String EVENT_ID_POLL_BEGIN = "PollBeginEvent";
	public static final String EVENT_ID_POLL_PROGRESS = "PollProgressEvent";
	public static final String EVENT_ID_POLL_END = "PollEndEvent";
	public static final String EVENT_ID_CHANNEL_BAN = "ChannelBanEvent";
	public static final String EVENT_ID_CHANNEL_UNBAN = "ChannelUnbanEvent";
	public static final String EVENT_ID_CHANNEL_AD_BREAK = "AdBreakEvent";
	public static final String EVENT_ID_SHOUTOUT = "ShoutOutEvent";
	public static final String EVENT_ID_SUBSCRIPTION_END = "SubscriptionEndEvent";
	public static final String EVENT_ID_CUSTOM_REWARD_REDEEMED = "CustomRewardRedeemedEvent";
	public static final String EVENT_ID_REWARD_REDEEMED_V2 = "CustomRewardRedeemedV2Event";
	public static final String EVENT_ID_SHOUTOUT_CREATION = "ShoutoutCreatedEvent";
	public static final String EVENT_ID_STREAM_ONLINE_STATE = "StreamOnlineOfflineEvent";
	public static final String EVENT_ID_CHAT_NOTIFICATION_SUB = "ChatNotificationsSubEvent";
	
	/**
	 * Describes one element of a prediction outcomes array as a small tree: an "arr" node with
	 * empty key whose "leaf" children name the fields id, title, color, users and channel_points.
	 * The title goes through Messages.getString in the static initializer, so the localized text
	 * is fixed when the class loads.
	 */
	public static final JSONObject DATASTRUCTURE_PRIDICTION_OUTCOMES_COLLECTION = new JSONObject()
			 .put("type","arr")
			 .put("key","")
			 .put("title",Messages.getString("Twitch.response_structure.title_prediction_outcome"))
			 .put("children",new JSONArray()
					 .put(new JSONObject().put("type","leaf").put("key","id").put("title","ID"))
					 .put(new JSONObject().put("type","leaf").put("key","title").put("title","Title"))
					 .put(new JSONObject().put("type","leaf").put("key","color").put("title","Color"))
					 .put(new JSONObject().put("type","leaf").put("key","users").put("title","Number of Users"))
					 .put(new JSONObject().put("type","leaf").put("key","channel_points").put("title","Channel Points used"))
					 );
	
	/**
	 * Same tree shape as the prediction descriptor, here for one poll choice: leaves for id,
	 * title, bits_votes, channel_points_votes and the total votes field.
	 */
	public static final JSONObject DATASTRUCTURE_POLL_CHOICES_COLLECTION = new JSONObject()
			 .put("type","arr")
			 .put("key","")
			 .put("title",Messages.getString("Twitch.response_structure.title_poll_choice"))
			 .put("children",new JSONArray()
					 .put(new JSONObject().put("type","leaf").put("key","id").put("title","ID"))
					 .put(new JSONObject().put("type","leaf").put("key","title").put("title","Title"))
					 .put(new JSONObject().put("type","leaf").put("key","bits_votes").put("title","Votes by Bits"))
					 .put(new JSONObject().put("type","leaf").put("key","channel_points_votes").put("title","Votes by Channel Points"))
					 .put(new JSONObject().put("type","leaf").put("key","votes").put("title","Total Votes"))
					 );

	/**
	 * Builds the implicit-grant authorize URL (response_type=token), so the token comes back to
	 * CALLBACK_URL rather than being exchanged here. Scopes are space-separated and concatenated
	 * without escaping. Every Helix call below needs its scope in this list; a token granted
	 * before a scope was added still lacks it until the user logs in again.
	 */
	public static String getAuthUrl() {
		return "https://id.twitch.tv/oauth2/authorize?client_id=" + CLIENTID + "&redirect_uri=" + CALLBACK_URL
				+ "&response_type=token&scope=chat:edit chat:read clips:edit user:edit:broadcast user:manage:whispers user:read:chat user:write:chat channel:moderate channel:edit:commercial channel:manage:broadcast channel:manage:videos channel:manage:vips channel:manage:raids channel:manage:moderators channel:manage:redemptions channel:manage:ads channel:read:subscriptions channel:read:redemptions channel:read:hype_train channel:read:goals channel:read:charity channel:read:predictions channel:read:polls channel:read:ads moderator:manage:announcements moderator:manage:shoutouts moderator:manage:shield_mode moderator:manage:chat_messages moderator:manage:chat_settings moderator:manage:announcements moderator:manage:banned_users moderator:manage:shoutouts moderator:manage:shield_mode moderator:read:chatters moderator:read:followers moderation:read whispers:read bits:read";
	}
	
	/**
	 * Same authorize URL as getAuthUrl, but asks only for the two chat scopes, so a token from it
	 * can read and send chat and nothing else.
	 */
	public static String getAuthIrcUrl() {
		return "https://id.twitch.tv/oauth2/authorize?client_id=" + CLIENTID + "&redirect_uri=" + CALLBACK_URL
				+ "&response_type=token&scope=chat:read chat:edit";
	}
	
	/**
	 * Queues a persistent in-app notification that the Twitch login failed. The id ends with
	 * Date.getDay(), the day of the week from 0 to 6, so the same id repeats on the same weekday.
	 * Action id "1" with type 21 is the button shown to the user; NotificationManager decides what
	 * type 21 does.
	 */
	public static void createTwitchNotConnectedNotification() {
		Date today = new Date();
		Notification newNotification = new Notification();
		newNotification.setId("TWITCH_AUTH_FAILED_" + today.getDay());
		newNotification.setTitle(Messages.getString("Twitch.authentication_failed_title"));
		newNotification.setMessage(Messages.getString("Twitch.authentication_failed_body"));
		newNotification.setDateCreated(today);
		newNotification.setDateLastUpdated(today);
		newNotification.setImportanceLevel(2);
		newNotification.setRead(false);
		newNotification.setPinnedToTop(false);
		newNotification.setOriginId("TP");

		// Option to go to the settings page
		newNotification
				.addCustomAction(new NotificationAction.Builder().id("1")
						.name(Messages.getString("Twitch.notification_option_go_to_settings"))
						.type(21).build());

		NotificationManager.get().addNotification(newNotification);
	}
	
	/**
	 * Same layout as the not-connected notification, but with the missing-scope texts, a different
	 * id prefix and action id "2", so both can be shown at once and told apart when clicked.
	 */
	public static void createTwitchAuthMissingScopeNotification() {
		Date today = new Date();
		Notification newNotification = new Notification();
		newNotification.setId("TWITCH_SCOPE_MISSING_" + today.getDay());
		newNotification.setTitle(Messages.getString("Twitch.scope_missing_title"));
		newNotification.setMessage(Messages.getString("Twitch.scope_missing_body"));
		newNotification.setDateCreated(today);
		newNotification.setDateLastUpdated(today);
		newNotification.setImportanceLevel(2);
		newNotification.setRead(false);
		newNotification.setPinnedToTop(false);
		newNotification.setOriginId("TP");

		// Option to go to the settings page
		newNotification
				.addCustomAction(new NotificationAction.Builder().id("2")
						.name(Messages.getString("Twitch.notification_option_go_to_settings"))
						.type(21).build());

		NotificationManager.get().addNotification(newNotification);
	}
	
	/**
	 * Moves a Twitch address onto the base from SETTING_BASE_URL, keeping its path and query:
	 * with base http://127.0.0.1:8095, "https://api.twitch.tv/helix/users" becomes
	 * "http://127.0.0.1:8095/helix/users" and "wss://eventsub.wss.twitch.tv/ws" becomes
	 * "ws://127.0.0.1:8095/ws". Without the setting the address is returned as it is.
	 */
	public static String toServerUrl(String url) {
		String base = SettingsUtil.getInstance().getSetting(SETTING_BASE_URL, "").trim();
		if (base.isEmpty() || !base.contains("://")) {
			return url;
		}
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		String path = pathStart < 0 ? "" : url.substring(pathStart);
		// Websocket addresses keep their kind: http becomes ws and https becomes wss.
		if (url.startsWith("ws")) {
			base = base.replaceFirst("^http", "ws");
		}
		return base + path;
	}

	/**
	 * Sends an authenticated GET and returns the response body for any HTTP status, so a Twitch
	 * error JSON such as {"error":...,"status":401} comes back like a success. The result is ""
	 * only when an exception was caught. A new HttpClient is built on every call.
	 */
	private static String doGet(String url, boolean shouldEncodeUrl) {
		url = toServerUrl(url);
		String result = "";
		try {
			String encodedUrl = url;
			if (shouldEncodeUrl) {
				// Guava's fragment escaper keeps ':', '/', '?', '&' and '=' but escapes spaces and
				// '%'. For example "...?name=Just Chatting" becomes "...?name=Just%20Chatting". An
				// already-encoded URL would have its '%' turned into "%25", which is why
				// queryGameId passes false.
				encodedUrl = UrlEscapers.urlFragmentEscaper().escape(url);
			}

			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder().uri(new URI(encodedUrl))
					.GET()
					.header("Authorization", "Bearer " + getAccessToken())
					.header("Client-ID", CLIENTID)
					.header("Content-Type", "application/json")
					.build();
			// The call is synchronous and blocks the calling thread until Twitch answers. A caller
			// on the UI thread therefore stalls for the whole round trip.
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

			return response.body();
		} catch (IOException e) {
			if (e != null && e.getMessage() != null) {
				Logger.get().logError("Twitch", "Twitch API GET failed (io): " + e.getMessage());
				if (e.getMessage().contains("GOAWAY")) {
				}
			}
		} catch (InterruptedException e) {
			Logger.get().logError("Twitch", "Twitch API GET failed (ie): " + e.getMessage());
			e.printStackTrace();
		} catch (URISyntaxException e) {
			Logger.get().logError("Twitch", "Twitch API GET failed (use): " + e.getMessage());
			e.printStackTrace();
		}
		// Reached only after a caught exception. Callers test the returned string with isBlank, or
		// build a JSONObject from it, which throws on "".
		return result;
	}

	/**
	 * POST counterpart of doGet. The URL is always escaped, and a null data sends no body, as the
	 * VIP, moderator, raid and snooze calls do. The body string is returned whatever the status,
	 * and "" after a caught exception.
	 */
	private static String doPost(String url, String data) {
		url = toServerUrl(url);
		String result = "";
		try {

			String encodedUrl = UrlEscapers.urlFragmentEscaper().escape(url);
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder().uri(new URI(encodedUrl))
					.POST(data == null ? BodyPublishers.noBody() : BodyPublishers.ofString(data))
					.header("Authorization", "Bearer " + getAccessToken()).header("Client-ID", CLIENTID)
					.header("Content-Type", "application/json").build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			return response.body();
		} catch (IOException e) {
			Logger.get().logError("Twitch", "Twitch API GET failed (io): " + e.getMessage());
		} catch (InterruptedException e) {
			Logger.get().logError("Twitch", "Twitch API GET failed (ie): " + e.getMessage());
			e.printStackTrace();
		} catch (URISyntaxException e) {
			Logger.get().logError("Twitch", "Twitch API GET failed (use): " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * PUT with the same headers and return contract as doPost. A null data becomes an empty body,
	 * which is how doPinMessage sends its request with everything in the query string.
	 */
	private static String doPut(String url, String data) {
		url = toServerUrl(url);
		String result = "";
		try {

			String encodedUrl = UrlEscapers.urlFragmentEscaper().escape(url);
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = null;
			if (data != null) {
				request = HttpRequest.newBuilder().uri(new URI(encodedUrl))
						.PUT(BodyPublishers.ofString(data))
						.header("Authorization", "Bearer " + getAccessToken()).header("Client-ID", CLIENTID)
						.header("Content-Type", "application/json").build();
			} else {
				request = HttpRequest.newBuilder().uri(new URI(encodedUrl))
						.PUT(BodyPublishers.noBody())
						.header("Authorization", "Bearer " + getAccessToken()).header("Client-ID", CLIENTID)
						.header("Content-Type", "application/json").build();
			}
			
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			return response.body();
		} catch (IOException e) {
			Logger.get().logError("Twitch", "Twitch API PUT failed (io): " + e.getMessage());
		} catch (InterruptedException e) {
			Logger.get().logError("Twitch", "Twitch API PUT failed (ie): " + e.getMessage());
			e.printStackTrace();
		} catch (URISyntaxException e) {
			Logger.get().logError("Twitch", "Twitch API PUT failed (use): " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * HttpRequest.Builder has no PATCH shortcut, so the verb is set through method("PATCH", ...).
	 * A null data sends no body, which doUpdatePinnedMessage relies on. Used for chat settings,
	 * reward updates and redemption status changes.
	 */
	private static String doPatch(String url, String data) {
		url = toServerUrl(url);
		String result = "";
		try {

			String encodedUrl = UrlEscapers.urlFragmentEscaper().escape(url);
			HttpRequest.BodyPublisher bp = BodyPublishers.noBody();
			if (data != null) {
				bp = BodyPublishers.ofString(data);
			}
			
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder().uri(new URI(encodedUrl))
					.method("PATCH", bp)
					.header("Authorization", "Bearer " + getAccessToken()).header("Client-ID", CLIENTID)
					.header("Content-Type", "application/json").build();
			
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			return response.body();
		} catch (IOException e) {
			Logger.get().logError("Twitch", "Twitch API PATCH failed (io): " + e.getMessage());
		} catch (InterruptedException e) {
			Logger.get().logError("Twitch", "Twitch API PATCH failed (ie): " + e.getMessage());
			e.printStackTrace();
		} catch (URISyntaxException e) {
			Logger.get().logError("Twitch", "Twitch API PATCH failed (use): " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * DELETE also goes through method() so a body can be attached. removeCustomReward passes ""
	 * and so sends an empty string body, while the other callers pass null for no body. Twitch
	 * answers a successful delete with an empty body, so callers read "" as success.
	 */
	private static String doDelete(String url, String data) {
		url = toServerUrl(url);
		String result = "";
		try {

			String encodedUrl = UrlEscapers.urlFragmentEscaper().escape(url);
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder().uri(new URI(encodedUrl))
					.method("DELETE", (data == null ? BodyPublishers.noBody() : BodyPublishers.ofString(data)))
					.header("Authorization", "Bearer " + getAccessToken()).header("Client-ID", CLIENTID)
					.header("Content-Type", "application/json").build();
			
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			return response.body();
		} catch (IOException e) {
			Logger.get().logError("Twitch", "Twitch API DELETE failed (io): " + e.getMessage());
		} catch (InterruptedException e) {
			Logger.get().logError("Twitch", "Twitch API DELETE failed (ie): " + e.getMessage());
			e.printStackTrace();
		} catch (URISyntaxException e) {
			Logger.get().logError("Twitch", "Twitch API DELETE failed (use): " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches the profile of the user who owns the token (no query parameters) using
	 * HttpURLConnection with 1 second connect and read timeouts. It returns the body with a "\n"
	 * after every line only for 200/201. Any other status, a timeout or any exception gives "",
	 * which updateUserInfo treats as "could not connect".
	 */
	public static String getUserInfo() {
		try {

			URL endpoint = new URL(toServerUrl(URL_GET_USERS));
			HttpURLConnection con = (HttpURLConnection) endpoint.openConnection();

			con.setRequestMethod("GET");
			con.setRequestProperty("Content-length", "0");
			con.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			con.setRequestProperty("Client-ID", CLIENTID);
			con.setUseCaches(false);
			con.setAllowUserInteraction(false);
			con.setConnectTimeout(1000);
			con.setReadTimeout(1000);
			con.connect();
	        int status = con.getResponseCode();

	        // Only 2xx codes are read. Other statuses fall out of the switch without touching the
	        // error stream and end in the empty return below.
	        switch (status) {
	        case 200:
	        case 201:
	            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
	            StringBuilder sb = new StringBuilder();
	            String line;
	            while ((line = br.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            br.close();
	            return sb.toString();
	        }

		} catch (Exception e) {
			// NOTHING; Just fail
		}
		return "";
	}
	
	/**
	 * Same request pattern and 1 second timeouts as getUserInfo, against the channel followers
	 * endpoint for the broadcaster id from Pref. It returns the raw JSON for 200/201 and ""
	 * otherwise.
	 */
	public static String getUserFollowersJson() {
		try {
			String url = "https://api.twitch.tv/helix/channels/followers?broadcaster_id=" + getChannelId();
			
			URL endpoint = new URL(toServerUrl(url));
			HttpURLConnection con = (HttpURLConnection) endpoint.openConnection();

			con.setRequestMethod("GET");
			con.setRequestProperty("Content-length", "0");
			con.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			con.setRequestProperty("Client-ID", CLIENTID);
			con.setUseCaches(false);
			con.setAllowUserInteraction(false);
			con.setConnectTimeout(1000);
			con.setReadTimeout(1000);
			con.connect();
	        int status = con.getResponseCode();

	        switch (status) {
	        case 200:
	        case 201:
	            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
	            StringBuilder sb = new StringBuilder();
	            String line;
	            while ((line = br.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            br.close();
	            return sb.toString();
	        }

		} catch (Exception e) {
			// NOTHING; Just fail
		}
		return "";
	}
	
	/**
	 * Same pattern for the broadcaster's subscriptions list. The result is raw JSON on 200/201, ""
	 * on any other status or failure.
	 */
	public static String getUsersSubscribedJson() {
		try {
			String url = "https://api.twitch.tv/helix/subscriptions?broadcaster_id=" + getChannelId();
			
			URL endpoint = new URL(toServerUrl(url));
			HttpURLConnection con = (HttpURLConnection) endpoint.openConnection();

			con.setRequestMethod("GET");
			con.setRequestProperty("Content-length", "0");
			con.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			con.setRequestProperty("Client-ID", CLIENTID);
			con.setUseCaches(false);
			con.setAllowUserInteraction(false);
			con.setConnectTimeout(1000);
			con.setReadTimeout(1000);
			con.connect();
	        int status = con.getResponseCode();

	        switch (status) {
	        case 200:
	        case 201:
	            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
	            StringBuilder sb = new StringBuilder();
	            String line;
	            while ((line = br.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            br.close();
	            return sb.toString();
	        }

		} catch (Exception e) {
			// NOTHING; Just fail
		}
		return "";
	}
	
	/**
	 * Same pattern for the global chat badge catalogue. It needs no broadcaster id, but it still
	 * sends the bearer token and Client-ID.
	 */
	public static String getAllGlobalBadges() {
		try {
			String url = "https://api.twitch.tv/helix/chat/badges/global";
			
			URL endpoint = new URL(toServerUrl(url));
			HttpURLConnection con = (HttpURLConnection) endpoint.openConnection();

			con.setRequestMethod("GET");
			con.setRequestProperty("Content-length", "0");
			con.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			con.setRequestProperty("Client-ID", CLIENTID);
			con.setUseCaches(false);
			con.setAllowUserInteraction(false);
			con.setConnectTimeout(1000);
			con.setReadTimeout(1000);
			con.connect();
	        int status = con.getResponseCode();

	        switch (status) {
	        case 200:
	        case 201:
	            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
	            StringBuilder sb = new StringBuilder();
	            String line;
	            while ((line = br.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            br.close();
	            return sb.toString();
	        }

		} catch (Exception e) {
			// NOTHING; Just fail
		}
		return "";
	}
	
	/**
	 * Read live from Pref each time, so a Disconnect, or an updateUserInfo storing a new id, takes
	 * effect at once for every later request.
	 */
	public static String getUserId() {
		return Pref.get().getTwitchUserId();
	}
	
	public static String getChannelId() {
		// The broadcaster's channel id is the same as its user id
		return getUserId();
	}

	/**
	 * Every request header and every token guard below calls this, so clearing the stored token
	 * through Disconnect makes later calls fall into their "no token" branches.
	 */
	public static String getAccessToken() {
		return Pref.get().getTwitchAccessToken();
	}
	
	public static String getLoginName() {
		return Pref.get().getTwitchLoginName();
	}

	/**
	 * Creates a stream marker for the broadcaster's live stream with the given description. The
	 * JSON body is written before connect(). For 2xx it logs the marker's position, for
	 * 400/401/404 it logs the error body, and on 401 it also shows a popup. Other statuses are
	 * ignored and nothing is returned.
	 */
	public static void setStreamMarker(String description) {
		try {
			// Send data
			URL myurl = new URL(toServerUrl(URL_POST_CREATE_MARKER));
			HttpURLConnection con = (HttpURLConnection) myurl.openConnection();
			con.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			con.setRequestProperty("Client-ID", CLIENTID);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");

			JSONObject markerData = new JSONObject();
			markerData.put("user_id", getUserId());
			markerData.put("description", description);
			String data = markerData.toString();

			// Writing to getOutputStream implicitly opens the connection and sends the body. The
			// try-with-resources closes the stream so the request is complete before
			// getResponseCode is read, which makes the later connect() a no-op.
			try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
				wr.write(data.getBytes(StandardCharsets.UTF_8));
			}

			con.connect();
	        int status = con.getResponseCode();

	        switch (status) {
	        case 200:
	        case 201:
	            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
	            StringBuilder sb = new StringBuilder();
	            String line;
	            while ((line = br.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            
	            br.close();
	            System.out.println(sb.toString());
	            
	            try {
	            	// Logs only. A 2xx status already means the marker exists, so a body that does
	            	// not parse still reaches the catch below and is logged as success.
	            	JSONObject result = new JSONObject(sb.toString());
	    			JSONArray dataArray = result.getJSONArray("data");
	    			if (dataArray != null) {
	    				JSONObject obj = dataArray.optJSONObject(0);
	    				if (obj != null) {
	    					String id = obj.optString("id");
	    					String time = obj.optString("created_at");
	    					String position = obj.optString("position_seconds");
	    					String desc = obj.optString("description");
	    					Logger.get().log("Twitch", "Set Marker success at " + position + " seconds with description '" + desc + "' (id=" + id + ")");
	    				} else {
	    					Logger.get().log("Twitch", "Set Marker success (1)! " + sb.toString());
	    				}
	    			} else {
	    				Logger.get().log("Twitch", "Set Marker success (2)! " + sb.toString());
	    			}
	            } catch (Exception e) {
	            	Logger.get().log("Twitch", "Set Marker success! ");
	            }
	            return;
	        case 400:
	        case 401:
	        case 404:
	            BufferedReader errorReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
	            StringBuilder stringBuilder = new StringBuilder();
	            String errorLine;
	            while ((errorLine = errorReader.readLine()) != null) {
	                    stringBuilder.append(errorLine).append("\n");
	            }
	            errorReader.close();
	            System.out.println(stringBuilder.toString());
	            Logger.get().logError("Twitch", "Set Marker failed! " + stringBuilder.toString());
	            
	            // On 401 the user gets a popup only if the error body is JSON with a "message"
	            // field. getString throws on a missing key, and the empty catch turns that into no
	            // popup.
	            if (status == 401) {
	            	try {
	            		JSONObject json = new JSONObject(stringBuilder.toString()); 
	            		if (json != null) {
	            			String errMessage = json.getString("message");
	            			//LOGIN EXPIRED / LOGOUT 
	            			handleNotConnected("Could not set a Stream Marker. No access: " + errMessage);
	            		}
	            	} catch (Exception e) { } // anything really - no json structure
	            }
	            return;
	        }

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Returns the raw streams JSON for the broadcaster's user id. Error bodies for 400/401/404
	 * come back through the same return value. Network or URL failures, and any other status, give
	 * "no value...", so callers have to parse the text to tell these cases apart.
	 */
	public static String getViewers() {
		try {
			String url = "https://api.twitch.tv/helix/streams?user_id=" + getUserId();
			URL myurl = new URL(toServerUrl(url));
			HttpURLConnection con = (HttpURLConnection) myurl.openConnection();
			con.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			con.setRequestProperty("Client-ID", CLIENTID);
			con.setDoOutput(true);
			con.setRequestMethod("GET");
			con.connect();
			
	        int status = con.getResponseCode();

	        switch (status) {
	        case 200:
	        case 201:
	            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
	            StringBuilder sb = new StringBuilder();
	            String line;
	            while ((line = br.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            br.close();
	            return sb.toString();
	        case 400:
	        case 401:
	        case 404:
	            BufferedReader errorReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
	            StringBuilder stringBuilder = new StringBuilder();
	            String errorLine;
	            while ((errorLine = errorReader.readLine()) != null) {
	                    stringBuilder.append(errorLine).append("\n");
	            }
	            errorReader.close();
	            return stringBuilder.toString();
	        }
			
		} catch (UnknownHostException e) {
			Logger.get().logError("Twitch", "Retrieving the viewer counts failed (Host issue): " + e.getMessage());
		} catch (MalformedURLException e) {
			Logger.get().logError("Twitch", "Retrieving the viewer counts failed (malformed url): " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Logger.get().logError("Twitch", "Retrieving the viewer counts failed (io issue): " + e.getMessage());
			e.printStackTrace();
		}
		return "no value...";
	}
	
	
	/**
	 * Clears the stored token, display name, login and user id, so isConnected turns false and
	 * every token guard below short-circuits. The Pref "used" flag is not reset, so isSetupByUser
	 * keeps returning true.
	 */
	public static void Disconnect() {
		Pref.get().setTwitchAccessToken("");
		Pref.get().setTwitchDisplayName("");
		Pref.get().setTwitchLoginName("");
		Pref.get().setTwitchUserId("");
	}
	
	/**
	 * Trims before the empty check, so a token of only spaces counts as disconnected here. The
	 * guards in the other methods use isEmpty and would let such a token through. A null token
	 * would throw here.
	 */
	public static boolean isConnected() {
		String accesstoken = Pref.get().getTwitchAccessToken();
		return !accesstoken.trim().isEmpty();
	}

	/**
	 * Resolves the category name to an id first and then PATCHes only game_id. When the lookup
	 * finds nothing, the body becomes {"game_id":""}, because the id is spliced into the JSON as
	 * plain text. When the lookup gets no response, nothing is sent.
	 */
	public static void changeChannelGameName(String gameName) {

		/*
		 * {"broadcaster_id":"<broadcaster id>","game_id":"<game id>",
		 * "broadcaster_language":"<broadcaster language>","title":"<title>",
		 * "delay":<delay>} PATH PARAMS: broadcaster_id BODY PARAMS: game_id,
		 * broadcaster_language, title, delay, tags
		 */

		/*
		 * Response: 200 - Success 400 - Error 401 - Authorization failure 500 - Service
		 * Error
		 */
		String gameId = queryGameId(gameName);
		if (gameId == null) {
			return;
		}
		String data = "{\"game_id\":\"" + gameId + "\"}";
		changeChannelData(data);
	}
	
	/**
	 * Looks up a category by name and returns the id of the first entry in "data", or "" when
	 * there is none, or null when the lookup got no response.
	 */
	private static String queryGameId(String gameName) {
		// The escaper keeps '&', so it is replaced right after. That keeps a name like "Rock &
		// Roll" as one query value: "...games?name=Rock%20%26%20Roll". The base URL has no '&' of
		// its own, so only the name is affected.
		String encodedUrl = UrlEscapers.urlFragmentEscaper().escape("https://api.twitch.tv/helix/games?name=" + gameName);
		encodedUrl = encodedUrl.replace("&", "%26");
		
		// Already encoded above, so no further encoding here
		String response = doGet(encodedUrl, false);
		// An empty response from a failed transport would make this constructor throw
		// JSONException, so it gives null and changeChannelGameName sends nothing.
		if (response.isBlank()) {
			return null;
		}
		JSONObject json = new JSONObject(response);
		
		if (json.has("data")) {
			JSONArray array = json.getJSONArray("data");
			if (array.length() > 0) {
				JSONObject gameData = array.getJSONObject(0);
				if (gameData.has("id")) {
					return gameData.getString("id");
				}
			} else {
				Logger.get().logError("Twitch", "The name of the category (or game) you provided is not known within Twitch. No results were found.");
			}
		}
		return "";
	}
	

	/**
	 * Builds the body with JSONObject so quotes or backslashes in the title are escaped, then
	 * sends only the title field through changeChannelData.
	 */
	public static void changeChannelStatus(String title) {

		/*
		 * {"broadcaster_id":"<broadcaster id>","game_id":"<game id>",
		 * "broadcaster_language":"<broadcaster language>","title":"<title>",
		 * "delay":<delay>} PATH PARAMS: broadcaster_id BODY PARAMS: game_id,
		 * broadcaster_language, title, delay, tags
		 */

		/*
		 * Response: 200 - Success 400 - Error 401 - Authorization failure 500 - Service
		 * Error
		 */

		JSONObject titleData = new JSONObject();
		titleData.put("title", title);
		String data = titleData.toString();
		changeChannelData(data);
	}
	
	/**
	 * Sends the given JSON as a PATCH to the broadcaster's channel. data must be a valid Helix
	 * channel body; it is sent as is. The outcome is only logged, sorted as success (200/201/204),
	 * a known failure (400/401/404/410/422) or anything else, so callers cannot see whether the
	 * change was applied.
	 */
	public static void changeChannelData(String data) {
		try {
			// Send data
			String url = "https://api.twitch.tv/helix/channels?broadcaster_id=" + getUserId();
			// Unlike the do* helpers, the URL here is passed to URI.create unescaped, which works
			// because it holds only the numeric broadcaster id.
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest request = HttpRequest.newBuilder(URI.create(toServerUrl(url)))
					.method("PATCH", HttpRequest.BodyPublishers.ofString(data))
					.header("Authorization", "Bearer " + getAccessToken()).header("Client-ID", CLIENTID)
					.header("Content-Type", "application/json").build();

			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			
			switch (response.statusCode()) {
			case 200: case 201: case 204:
				Logger.get().log("Twitch", "Twitch changing channel info result (" + response.statusCode() + "):  SUCCESS");
				break;
			case 400: case 401: case 404: case 410: case 422:
				Logger.get().log("Twitch", "Twitch changing channel info result (" + response.statusCode() + "):  FAILED");
				Logger.get().log("Twitch", "More info: " + response.body());
				break;
			default:
				Logger.get().log("Twitch", "Twitch changing channel info result (" + response.statusCode() + "):  UNSUCCESSFULL");
				Logger.get().log("Twitch", "More info: " + response.body());
				break;
			}
		} catch (MalformedURLException e) {
			Logger.get().logError("Twitch", "Twitch changing channel info Malformed URL: " + e.getMessage());
		} catch (IOException e) {
			Logger.get().logError("Twitch", "Twitch changing channel info Exception: " + e.getMessage());
		} catch (InterruptedException e) {
			Logger.get().logError("Twitch", "Twitch changing channel interrupt Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Queries the streams endpoint for the broadcaster's own user id and returns the raw JSON, or
	 * "" on transport failure.
	 */
	public static String getStreamInfo() {
		return doGet("https://api.twitch.tv/helix/streams?user_id=" + getUserId(), true);
	}
	
	/**
	 * Queries the channels endpoint for any broadcaster id, unlike getStreamInfo, which queries
	 * streams for the logged-in user. The id is escaped by doGet.
	 */
	public static String getStreamInfoNotYourSelf(String userId) {
		return doGet("https://api.twitch.tv/helix/channels?broadcaster_id=" + userId, true);
	}
	
	
	/**
	 * Same channels endpoint as getStreamInfoNotYourSelf, fixed to the logged-in broadcaster's own
	 * id.
	 */
	public static String getChannelInfo() {
		return doGet("https://api.twitch.tv/helix/channels?broadcaster_id=" + getUserId(), true);
	}
	
	/**
	 * Starts a commercial of adTime length for the broadcaster. The response body from doPost is
	 * thrown away, so a failure shows up only in the logs doPost writes for transport errors.
	 */
	public static void showAdOnChannel(int adTime) {
		JSONObject data = new JSONObject();
		data.put("broadcaster_id", getUserId());
		data.put("length", adTime);
		doPost("https://api.twitch.tv/helix/channels/commercial", data.toString());
	}
	
	/**
	 * Requests a clip of the broadcaster's live stream with the HttpURLConnection pattern. A 202
	 * (the accepted, still-processing reply) carries the clip id and edit URL, from which the
	 * last-clip-URL state is set. 200/201 only log. 400/401/404 log the error, and 401 also shows
	 * a popup.
	 */
	public static void createClip() {
		try {
			// Send data
			URL myurl = new URL(toServerUrl(URL_CREATE_CLIP));
			HttpURLConnection con = (HttpURLConnection) myurl.openConnection();
			con.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			con.setRequestProperty("Client-ID", CLIENTID);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");

			// The id is spliced into the JSON text directly. That is fine only because the stored
			// user id is digits.
			String data = "{\"broadcaster_id\":\"" + getUserId() + "\"}";

			try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
				wr.write(data.getBytes(StandardCharsets.UTF_8));
			}

			con.connect();
	        int status = con.getResponseCode();

	        switch (status) {
	        case 200:
	        case 201:
	            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
	            StringBuilder sb = new StringBuilder();
	            String line;
	            while ((line = br.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	            
	            br.close();
	            Logger.get().log("Twitch", "Twitch Create Clip: Success - " + sb.toString());
	            return;
	        case 202:
	        	BufferedReader acceptBr = new BufferedReader(new InputStreamReader(con.getInputStream()));
	            StringBuilder acceptSb = new StringBuilder();
	            String acceptLine;
	            while ((acceptLine = acceptBr.readLine()) != null) {
	            	acceptSb.append(acceptLine + "\n");
	            }
	            acceptBr.close();
	            Logger.get().log("Twitch", "Twitch Create Clip: 202 - " + acceptSb.toString());
	            JSONObject result = new JSONObject(acceptSb.toString());
				if (result.has("data")) {
					JSONArray array = result.getJSONArray("data");
					if (array.length() > 0) {
						JSONObject clip = array.getJSONObject(0);
						// Outputs the id and the url to edit the Clip
						Logger.get().log("Twitch", "Twitch Clip ID: " + clip.getString("id"));
						Logger.get().log("Twitch", "Twitch Clip edit url: " + clip.getString("edit_url"));
						// Stores the viewer URL by removing "/edit". For example
						// ".../clip/AbcDef/edit" becomes ".../clip/AbcDef". String.replace removes
						// every "/edit" in the URL, not only the last one.
						StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_CLIP_URL.id, clip.getString("edit_url").replace("/edit", ""));
					}
				}
	            return;
	        case 400: case 401: case 404:
	            BufferedReader errorReader = new BufferedReader(new InputStreamReader(con.getErrorStream()));
	            StringBuilder stringBuilder = new StringBuilder();
	            String errorLine;
	            while ((errorLine = errorReader.readLine()) != null) {
	                    stringBuilder.append(errorLine).append("\n");
	            }
	            errorReader.close();
	            System.out.println(stringBuilder.toString());
	            
	            if (status == 401) {
	            	try {
	            		JSONObject json = new JSONObject(stringBuilder.toString()); 
	            		if (json != null) {
	            			String errMessage = json.getString("message");
	            			//LOGIN EXPIRED / LOGOUT 
	            			handleNotConnected("Could not create a Twitch Clip. No access: " + errMessage);
	            		}
	            	} catch (Exception e) { } // anything really - no json structure
	               }
	            Logger.get().logError("Twitch", "Twitch Create Clip error code: " + status + " - " + stringBuilder.toString());
	            return;
	        }
	        
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Builds a LISTEN frame for a websocket topic subscription: {"type":"LISTEN","nonce":<unique
	 * id>,"data":{"topics":[...],"auth_token":<token>}}. The nonce comes from Api.getUniqueId so a
	 * reply can be matched to this frame. Topics keep the order of the array passed in.
	 */
	public static JSONObject getTwitchListenJsonObject(String[] topics) {
		JSONObject listenObject = new JSONObject();
		listenObject.put("type", "LISTEN");
		listenObject.put("nonce", Api.getUniqueId());
		JSONObject data = new JSONObject();
		JSONArray topicsArray = new JSONArray();
		for (String topic : topics) {
			topicsArray.put(topic);
		}
		data.put("topics", topicsArray);
		data.put("auth_token", getAccessToken());
		listenObject.put("data", data);
		return listenObject;
	}
	

	public static void startTwitchListening() {
		
		// Starts the whole integration only when a token and a non-blank user id are stored.
		// Order: two synchronous custom-reward fetches (which block this thread), then the
		// EventSub socket, the viewer updater thread and the chat socket. Nothing here checks for
		// an earlier start, so calling it again creates new sockets and another thread.
		if (isConnected() && !getUserId().trim().isEmpty()) {
			// Twitch Integration is enabled 

			updateCustomRewards(new ResultListener() {
				@Override
				public void onSuccess(Object params) {
					Logger.get().log("Twitch", "Custom Rewards List (Ours) updated.");
				}
				@Override
				public void onFailed(int errorCode, String errorMessage, Object params) {
					Logger.get().logError("Twitch", "Could not load Custom Rewards information (Ours). Error:" + errorMessage);
				}
			}, true); // Get our rewards
			
			updateCustomRewards(new ResultListener() {
				@Override
				public void onSuccess(Object params) {
					Logger.get().log("Twitch", "Custom Rewards List (All) updated.");
				}
				@Override
				public void onFailed(int errorCode, String errorMessage, Object params) {
					Logger.get().logError("Twitch", "Could not load Custom Rewards information (All). Error:" + errorMessage);
				}
			}, false); // Get all rewards
			
			//Start Twitch EventSub Listener
			startTwitchEventSubListener();
			
			// Start updates of viewers (thread)
			TwitchViewersUpdaterThread viewersUpdater = new TwitchViewersUpdaterThread();
			// A new viewer updater thread is started on every call of this method. Its reference
			// is not kept in this class.
			viewersUpdater.start();
			
			// Twitch chat
			startTwitchChatListener();
		} else {
			Logger.get().log("Twitch", "Cannot start Twitch integration as Twitch is not setup in Touch Portal.");
		}
	}
	
	/**
	 * Get last messages. Index '0' is the most recent message, whereas the highest is the least recent message that we kept.
	 * @param twitchMessageIndex
	 * @return
	 */
	public static TwitchIncomingChatMessage getChatMessage(int twitchMessageIndex) {
		// Index 0 is the newest message. An index at or past the buffer size returns null, and the
		// formatters then leave their token untouched. A negative index reaches ArrayList.get and
		// throws, which the formatters catch.
		if (twitchMessageIndex < chatMessages.size()) {
			return chatMessages.get(twitchMessageIndex);
		} 
		return null;
	}
	
	/**
	 * Is called as a new message is received.
	 * We only keep a predetermined amount of messages - as set in MAX_RECORDED_CHAT_MESSAGES
	 * @param msg
	 */
	public static void addNewChatMessage(TwitchIncomingChatMessage msg) {
		// Inserts at the front and trims from the back. With the cap of 5, the sixth message
		// shifts the others down and the while loop removes index 5, the oldest. The loop also
		// shrinks a longer list in one call. ArrayList itself is not synchronized.
		chatMessages.add(0, msg); //add to top
		while (chatMessages.size() > MAX_RECORDED_CHAT_MESSAGES) {
			chatMessages.remove(MAX_RECORDED_CHAT_MESSAGES);
		}
	}
	
	/**
	 * Builds the chat keep-alive socket and returns it, or returns null after logging when
	 * deployment fails. startTwitchListening ignores the return value, so the socket reference is
	 * held only by callers that keep it.
	 */
	public static TwitchWebSocketKeepAlive startTwitchChatListener() {
		Logger.get().log("Twitch", "Starting Chat listener...");
		try {
			return new TwitchWebSocketKeepAlive();
		} catch (DeploymentException e) {
			Logger.get().logError("Twitch", "Cannot connect to chat :-(");
		}
		return null;
	}
	
	public static void startTwitchEventSubListener() {
		// isBlank also rejects a whitespace-only token. The new socket object is not stored in
		// this class, so this method cannot close or replace it later.
		if (getAccessToken() != null && !getAccessToken().isBlank()) {
			try {
				new TwitchEventSubWebSocket();
			} catch (DeploymentException e) {
				Logger.get().logError("Twitch", "Cannot connect socket for EventSub: " + e.getMessage());
			}
		} else {
			Logger.get().log("Twitch", "EventSub not started because Twitch has not been set up in Touch Portal");
		}
	}
	
	/**
	 * Shows a popup owned by MainStage.ref with the fixed title "Twitch Error". setStreamMarker
	 * and createClip call it on 401 replies.
	 */
	public static void handleNotConnected(String msg) {
		TpPopup.createAndShow(MainStage.ref, "Twitch Error", msg, TpPopupSeverity.NORMAL);
	}
	
	/**
	 * Maps a subscription plan id to its tier value
	 * @param subplan
	 * @return
	 */
	public static int getTierFromSubPlanId(String subplan) {
		// Lowercases first, so "Prime" and "PRIME" both map to SUB_TIER_PRIME. For example "2000"
		// maps to 2000, and an unknown plan such as "4000" maps to SUB_TIER_NONE (0). A null plan
		// throws NullPointerException.
		switch (subplan.toLowerCase()) {
		case "1000": return SUB_TIER_ONE;
		case "2000": return SUB_TIER_TWO;
		case "3000": return SUB_TIER_THREE;
		case "prime":return SUB_TIER_PRIME;
		default:
			return SUB_TIER_NONE;
		}
	}
	
	/**
	 * Builds the global Twitch dynamic variables, category by category. Each category group is
	 * registered with DynamicVarManager under the key "twitch" as soon as it is filled, and every
	 * var gets a formatter that reads the matching state. It ends by registering the local
	 * per-event variables. Running it twice registers each group again.
	 */
	public static void loadDynamicVars() {
		DynamicGroup group = new DynamicGroup(Messages.getString("Settings.option.twitch"));

		// TWITCH EVENT COUNTERS 
		DynamicGroup bGroup = new DynamicGroup(Messages.getString("Twitch.cat_bits"));
		// SimpleDynamicVarStringStateFormatter takes the same token as code(), so the formatter
		// replaces exactly the text users type. Changing one of the two strings without the other
		// would leave the token unreplaced.
		bGroup.add(new DynamicVar.Builder().id("twitch_bits_person").name(Messages.getString("DynamicText.twitch_last_bits_person")).code("$twitch_last_bits_person")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_bits_person", States.TWITCH_LAST_BITS_PERSON.id))
				.excludeFromEvents().build());
		bGroup.add(new DynamicVar.Builder().id("twitch_bits_amount").name(Messages.getString("DynamicText.twitch_last_bits_amount")).code("$twitch_last_bits_amount")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_bits_amount", States.TWITCH_LAST_BITS_AMOUNT.id))
				.excludeFromEvents().build());
		// Takes both code and token from States.TWITCH_LAST_BITS_MESSAGE.code, so they cannot
		// drift apart the way the hand-typed literals in the two vars above could.
		bGroup.add(new DynamicVar.Builder().id("twitch_bits_message").name(Messages.getString("DynamicText.twitch_last_bits_message")).code(States.TWITCH_LAST_BITS_MESSAGE.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_BITS_MESSAGE.code, States.TWITCH_LAST_BITS_MESSAGE.id))
				.excludeFromEvents().build());

		group.add(bGroup);
		
		// Registered as a global group before the loop below. The third argument, false, is passed
		// the same way for every group in this class.
		DynamicVarManager.get().addGlobalGroupForKey("twitch", bGroup, false);
		
		DynamicGroup cpGroup = new DynamicGroup(Messages.getString("Twitch.cat_channel_points"));
		cpGroup.add(new DynamicVar.Builder().id("twitch_channel_point_redeemer").name(Messages.getString("DynamicText.twitch_last_channel_redeemer")).code("$twitch_last_channel_point_redeemer")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_channel_point_redeemer", States.TWITCH_LAST_CHANNEL_POINTS_PERSON.id))
				.excludeFromEvents().build());
		cpGroup.add(new DynamicVar.Builder().id("twitch_channel_point_message").name(Messages.getString("DynamicText.twitch_last_channel_message")).code("$twitch_last_channel_point_message")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_channel_point_message", States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE.id))
				.excludeFromEvents().build());

		group.add(cpGroup);
		
		DynamicVarManager.get().addGlobalGroupForKey("twitch", cpGroup, false);
		
		// TWITCH CHAT
		DynamicGroup mGroup = new DynamicGroup(Messages.getString("Twitch.cat_messages"));
		// Creates one message var and one sender var per buffer slot, with tokens
		// "${twitch-chat0}" to "${twitch-chat4}" and "${twitch-sender0}" to "${twitch-sender4}"
		// for a cap of 5. index and the token strings are copied into finals because the lambdas
		// cannot capture the changing loop variable i.
		for (int i = 0; i < MAX_RECORDED_CHAT_MESSAGES; i++) {
			// NOTE: We need a final variable within looking scope.
			final int index = i; 
			final String tokenMessage = "${twitch-chat" + i + "}";
			// The formatter reads the buffer when text is rendered, not when the var is built, so
			// it always shows the message now at that index. When the slot is empty or the lookup
			// throws, the text comes back unchanged and the raw token stays visible.
			mGroup.add(new DynamicVar.Builder().id("twitch_chat_message_" + i).name(Messages.getString("DynamicText.twitch_chat_message_prefix") + i).code(tokenMessage).setFormatter((var, text) -> {
				try {
					TwitchIncomingChatMessage msg = TwitchApi.getChatMessage(index);
					if (msg == null) {
						return text;
					}
					return text.replace(tokenMessage, msg.getMessage());
				} catch (Exception e) {
				}
				return text;
			}).excludeFromEvents().build());
			final String tokenSender = "${twitch-sender" + i + "}";
			mGroup.add(new DynamicVar.Builder().id("twitch_chat_sender_" + i).name(Messages.getString("DynamicText.twitch_chat_sender_prefix") + i).code(tokenSender).setFormatter((var, text) -> {
				
				try {
					TwitchIncomingChatMessage msg = TwitchApi.getChatMessage(index);
					if (msg == null) {
						return text;
					}
					return text.replace(tokenSender, msg.getSender());
				} catch (Exception e) {
				}
				return text;
			}).excludeFromEvents().build());
		}
		group.add(mGroup);
		
		// CHAT STATE
		LocalStatesManager.addDynamicVarToGroup(mGroup, TwitchStates.STATE_SLOW_CHAT_STATE);
		// These chat-mode vars take the "On"/"Off" values that processChatSettings writes to the
		// same TwitchStates ids.
		LocalStatesManager.addDynamicVarToGroup(mGroup, TwitchStates.STATE_UNIQUE_CHAT_STATE);
		LocalStatesManager.addDynamicVarToGroup(mGroup, TwitchStates.STATE_SUB_ONLY_STATE);
		LocalStatesManager.addDynamicVarToGroup(mGroup, TwitchStates.STATE_CHAT_EMOTES_ONLY);
		LocalStatesManager.addDynamicVarToGroup(mGroup, TwitchStates.STATE_CHAT_FOLLOWERS_ONLY);
		
		// Shows the chatters total that updateChatters stores under TWITCH_CHATTER_COUNT.
		mGroup.add(new DynamicVar.Builder().id("twitch_chatter_count").name(Messages.getString("DynamicText.twitch_chatters_count")).code("$twitch_chatter_count")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_chatter_count", States.TWITCH_CHATTER_COUNT.id))
				.excludeFromEvents().build());
		// A type 2 choice var with the fixed choices "On" and "Off", which are the exact strings
		// updateStates writes for shield mode. It is kept out of dynamic text and events, so it
		// appears only where values are compared against its choices.
		mGroup.add(new DynamicVar.Builder().type(2).id(States.TWITCH_SHIELD_MODE.id).name(States.TWITCH_SHIELD_MODE.prettyName)
				.choiceClass(String.class).choices(Arrays.asList(new Object[]{"On", "Off"})).excludeFromDynamicText().excludeFromEvents().build()); // Very boring, we only use for comparing
		
		
		// The last-message and last-person groups below are nested inside mGroup and reach
		// DynamicVarManager only through mGroup's registration after both are filled.
		DynamicGroup slmGroup = new DynamicGroup(Messages.getString("Twitch.cat_last_message_of"));
		slmGroup.add(new DynamicVar.Builder().id("TWITCH_LAST_BC_MESSAGE").name(Messages.getString("TwitchStates.last_broadcaster_message"))
				.code(States.TWITCH_LAST_BROADCASTER_MESSAGE.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_BROADCASTER_MESSAGE.code, States.TWITCH_LAST_BROADCASTER_MESSAGE.id))
				.excludeFromEvents().build());
		slmGroup.add(new DynamicVar.Builder().id("TWITCH_LAST_MOD_MESSAGE").name(Messages.getString("TwitchStates.last_mod_message"))
				.code(States.TWITCH_LAST_MOD_MESSAGE.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_MOD_MESSAGE.code, States.TWITCH_LAST_MOD_MESSAGE.id))
				.excludeFromEvents().build());
		slmGroup.add(new DynamicVar.Builder().id("TWITCH_LAST_STAFF_MESSAGE").name(Messages.getString("TwitchStates.last_staff_message"))
				.code(States.TWITCH_LAST_STAFF_MESSAGE.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_STAFF_MESSAGE.code, States.TWITCH_LAST_STAFF_MESSAGE.id))
				.excludeFromEvents().build());
		slmGroup.add(new DynamicVar.Builder().id("TWITCH_LAST_SUB_MESSAGE").name(Messages.getString("TwitchStates.last_sub_message"))
				.code(States.TWITCH_LAST_SUB_MESSAGE.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_SUB_MESSAGE.code, States.TWITCH_LAST_SUB_MESSAGE.id))
				.excludeFromEvents().build());
		slmGroup.add(new DynamicVar.Builder().id("TWITCH_LAST_VIP_MESSAGE").name(Messages.getString("TwitchStates.last_vip_message"))
				.code(States.TWITCH_LAST_VIP_MESSAGE.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_VIP_MESSAGE.code, States.TWITCH_LAST_VIP_MESSAGE.id))
				.excludeFromEvents().build());
		mGroup.add(slmGroup);

		DynamicGroup slpGroup = new DynamicGroup(Messages.getString("Twitch.cat_last_person_of"));
		slpGroup.add(new DynamicVar.Builder().id("TWITCH_LAST_BC_NAME").name(Messages.getString("TwitchStates.last_broadcaster_sender"))
				.code(States.TWITCH_LAST_BROADCASTER_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_BROADCASTER_NAME.code, States.TWITCH_LAST_BROADCASTER_NAME.id))
				.excludeFromEvents().build());
		slpGroup.add(new DynamicVar.Builder().id("TWITCH_LAST_MOD_NAME").name(Messages.getString("TwitchStates.last_mod_sender"))
				.code(States.TWITCH_LAST_MOD_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_MOD_NAME.code, States.TWITCH_LAST_MOD_NAME.id))
				.excludeFromEvents().build());
		slpGroup.add(new DynamicVar.Builder().id("TWITCH_LAST_STAFF_NAME").name(Messages.getString("TwitchStates.last_staff_sender"))
				.code(States.TWITCH_LAST_STAFF_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_STAFF_NAME.code, States.TWITCH_LAST_STAFF_NAME.id))
				.excludeFromEvents().build());
		slpGroup.add(new DynamicVar.Builder().id("TWITCH_LAST_SUB_NAME").name(Messages.getString("TwitchStates.last_sub_sender"))
				.code(States.TWITCH_LAST_SUB_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_SUB_NAME.code, States.TWITCH_LAST_SUB_NAME.id))
				.excludeFromEvents().build());
		slpGroup.add(new DynamicVar.Builder().id("TWITCH_LAST_VIP_NAME").name(Messages.getString("TwitchStates.last_vip_sender"))
				.code(States.TWITCH_LAST_VIP_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_VIP_NAME.code, States.TWITCH_LAST_VIP_NAME.id))
				.excludeFromEvents().build());
		mGroup.add(slpGroup);
		
		DynamicVarManager.get().addGlobalGroupForKey("twitch", mGroup, false);
		
		// TWITCH WHISPERS
		DynamicGroup wGroup = new DynamicGroup(Messages.getString("Twitch.cat_whispers"));
		// fromState takes id, name and code from the States entry, so these two whisper vars need
		// no hand-written formatter.
		wGroup.add(new DynamicVar.Builder().fromState(States.TWITCH_LAST_WHISPER_NAME).excludeFromEvents().build());
		wGroup.add(new DynamicVar.Builder().fromState(States.TWITCH_LAST_WHISPER_MESSAGE).excludeFromEvents().build());

		DynamicVarManager.get().addGlobalGroupForKey("twitch", wGroup, false);
		
		group.add(wGroup);

		// SUBSCRIBERS
		DynamicGroup sGroup = new DynamicGroup(Messages.getString("Twitch.cat_subscribers"));
		// SUB BOMB
		DynamicGroup gsbGroup = new DynamicGroup(Messages.getString("Twitch.cat_giftsub_bomb"));
		// DynamicVar.fromStateObject builds each gift-bomb var straight from its States entry.
		// This group is then nested in sGroup and registered with it.
		gsbGroup.add(DynamicVar.fromStateObject(States.TWITCH_GIFTSUBBOMB_GIFTER));
		gsbGroup.add(DynamicVar.fromStateObject(States.TWITCH_GIFTSUBBOMB_AMOUNT_GIFTED));
		gsbGroup.add(DynamicVar.fromStateObject(States.TWITCH_GIFTSUBBOMB_TIER));
		gsbGroup.add(DynamicVar.fromStateObject(States.TWITCH_GIFTSUBBOMB_AMOUNT_ALL_TIME_GIFTED));
		
		sGroup.add(gsbGroup);
		//SUB EVENT INFO
		sGroup.add(new DynamicVar.Builder().id("twitch_last_sub_count").name(Messages.getString("TwitchStates.last_subscriber")).code("$twitch_last_sub")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_sub", States.TWITCH_LAST_NEW_SUB.id))
				.excludeFromEvents().build());
		sGroup.add(new DynamicVar.Builder().id("twitch_last_resub_count").name(Messages.getString("TwitchStates.last_resubscriber")).code("$twitch_last_resub")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_resub", States.TWITCH_LAST_RESUB.id))
				.excludeFromEvents().build());
		sGroup.add(new DynamicVar.Builder().id("TWITCH_LAST_SUB_GIFTER").name(Messages.getString("TwitchStates.last_sub_recipient")).code("$twitch_last_recipient_sub")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_recipient_sub", States.TWITCH_LAST_SUB_GIFTER.id))
				.excludeFromEvents().build());
		sGroup.add(new DynamicVar.Builder().id(States.TWITCH_SUBSCRIBER_COUNT.id).name(States.TWITCH_SUBSCRIBER_COUNT.prettyName)
				.code(States.TWITCH_SUBSCRIBER_COUNT.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_SUBSCRIBER_COUNT.code, States.TWITCH_SUBSCRIBER_COUNT.id))
				.excludeFromEvents().build());
		group.add(sGroup);
		
		DynamicVarManager.get().addGlobalGroupForKey("twitch", sGroup, false);
		
		// FOLLOWERS
		DynamicGroup fGroup = new DynamicGroup(Messages.getString("Twitch.cat_followers"));
		fGroup.add(new DynamicVar.Builder().id("twitch_follow_count").name(Messages.getString("DynamicText.twitch_followers_count")).code("$twitch_follow_count")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_follow_count", States.TWITCH_FOLLOWER_COUNT.id))
				.excludeFromEvents().build());
		fGroup.add(new DynamicVar.Builder().id("twitch_last_follower").name(Messages.getString("TwitchStates.follower")).code(States.TWITCH_LAST_FOLLOWER.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_LAST_FOLLOWER.code, States.TWITCH_LAST_FOLLOWER.id))
				.excludeFromEvents().build());
		group.add(fGroup);
		
		DynamicVarManager.get().addGlobalGroupForKey("twitch", fGroup, false);
		
		//RAIDS
		DynamicGroup rGroup = new DynamicGroup(Messages.getString("Twitch.cat_raid"));
		rGroup.add(new DynamicVar.Builder().id("twitch_raid_name").name(Messages.getString("DynamicText.twitch_raid_name")).code(States.TWITCH_RAID_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_RAID_NAME.code, States.TWITCH_RAID_NAME.id))
				.excludeFromEvents().build());
		rGroup.add(new DynamicVar.Builder().id("twitch_raid_amount").name(Messages.getString("DynamicText.twitch_raid_amount")).code(States.TWITCH_RAID_AMOUNT.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_RAID_AMOUNT.code, States.TWITCH_RAID_AMOUNT.id))
				.excludeFromEvents().build());
		group.add(rGroup);
				
		DynamicVarManager.get().addGlobalGroupForKey("twitch", rGroup, false);
		
		// CLIPS
		DynamicVar lastClip = new DynamicVar.Builder().id("twitch_last_clip_url").name(Messages.getString("DynamicText.twitch_last_clip_url")).code("$twitch_last_clip_url")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_last_clip_url", States.TWITCH_LAST_CLIP_URL.id))
				.excludeFromEvents().excludeFromIfStatements().build();

		// Registered as a single global var instead of a group. It is also excluded from if
		// statements, so it is offered only as text. createClip fills the state behind it.
		DynamicVarManager.get().addGlobalVarForKey("twitch", lastClip, false);
		
		// HOSTS
		DynamicVar hostName = new DynamicVar.Builder().id("twitch_host_name").name(Messages.getString("DynamicText.twitch_host_name"))
				.code(States.TWITCH_HOST_NAME.code)
				.setFormatter(new SimpleDynamicVarStringStateFormatter(States.TWITCH_HOST_NAME.code, States.TWITCH_HOST_NAME.id))
				.excludeFromEvents().build();

		DynamicVarManager.get().addGlobalVarForKey("twitch", hostName, false);
		
		// VIEWS
		String viewCountVarId = "twitch_view_count";
		DynamicVar viewCount = new DynamicVar.Builder().id(viewCountVarId).name(Messages.getString("DynamicText.twitch_view_count")).code("$twitch_view_count")
				.setFormatter(new SimpleDynamicVarStringStateFormatter("$twitch_view_count", States.TWITCH_VIEWER_COUNT.id))
				.excludeFromEvents().build();
		DynamicVarManager.get().addGlobalVarForKey("twitch", viewCount, false);
		
		group.add(viewCount);
		
		// Local event vars are registered last, after all global groups.
		loadLocalDynamicVars();
		
	}
	
	/**
	 * Registers the variables scoped to a single event, one subgroup per event type, each through
	 * addLocalGroupForKey under "twitch". Boolean-like states get the choices "1"/"0" so they can
	 * be compared. Some states appear in more than one subgroup because more than one event fills
	 * them.
	 */
	private static void loadLocalDynamicVars() {
		DynamicGroup group = new DynamicGroup(Messages.getString("Settings.option.twitch"));
		// The choice values are the strings "1" and "0", not booleans, and match the text these
		// local states hold.
		List<Object> trueFalseOptions = Arrays.asList(new Object[]{"1", "0"});
		
		DynamicGroup subGroup = new DynamicGroup(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_chat_message"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHAT_MESSAGE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHAT_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER_IS_FIRST_MESSAGE, trueFalseOptions);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER_IS_HIGLIGHTED, trueFalseOptions);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER_IS_OWN_CHANNEL, trueFalseOptions);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHANNEL_ID_RAW);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER_COLOR);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER_SUB_COUNT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER_IS_MOD, trueFalseOptions);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER_IS_VIP, trueFalseOptions);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER_IS_ADMIN, trueFalseOptions);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER_IS_BROADCASTER, trueFalseOptions);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER_IS_SUB, trueFalseOptions);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER_IS_TURBO, trueFalseOptions);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER_IS_STAFF, trueFalseOptions);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SENDER_IS_AMBASSADOR, trueFalseOptions);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		
		// The REWARD_V2 states registered here are registered again, in a different order, in the
		// custom-reward-redeemed group further down, so both event menus list the same values.
		subGroup = new DynamicGroup(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_channel_point_redeem"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_TITLE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_COST);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_PROMPT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_INPUT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_STATUS);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		
		subGroup = new DynamicGroup(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_new_subscription"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_DISPLAY_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_TYPE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_PLAN_CODE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_IS_GIFT);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);

		subGroup = new DynamicGroup(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_bits"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BITS_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BITS_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BITS_USER_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BITS_USED);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BITS_USER_MESSAGE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BITS_IS_ANONYMOUS);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		
		subGroup = new DynamicGroup(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_following"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_FOLLOW_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_FOLLOW_USER_DISPLAY_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_FOLLOW_USER_ID);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_when_channel_info_updates_event"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_TITLE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_LANGUAGE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_CATEGORY_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_CATEGORY_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_CLASSIFICATION_LABELS);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_twitch_hype_train_event"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_HYPE_TRAIN_TOTAL);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_HYPE_TRAIN_PROGRESS);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_HYPE_TRAIN_GOAL);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_HYPE_TRAIN_LEVEL);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_HYPE_TRAIN_STARTED_AT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_HYPE_TRAIN_EXPIRES_AT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_HYPE_TRAIN_RAW_TOP_CONTRIBUTORS);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_twitch_goal_event"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_GOAL_TYPE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_GOAL_DESCRIPTION);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_GOAL_CURRENT_AMOUNT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_GOAL_TARGET_AMOUNT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_GOAL_IS_ACHIEVED);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_GOAL_STARTED_AT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_GOAL_ENDED_AT);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_twitch_charity_campaign_event"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_DESCRIPTION);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_LOGO);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_WEBSITE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_STARTED_AT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_STOPPED_AT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_CURRENT_AMOUNT_VALUE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_CURRENT_AMOUNT_PRETTY_STRING);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_TARGET_AMOUNT_VALUE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_TARGET_AMOUNT_PRETTY_STRING);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_twitch_donation_event"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_DONATION_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_DONATION_DESCRIPTION);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_DONATION_LOGO);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_DONATION_WEBSITE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_DONATION_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_DONATION_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_DONATION_USER_DISPLAY_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_DONATION_AMOUNT_VALUE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CHARITY_DONATION_AMOUNT_PRETTY_STRING);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);

		subGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_twitch_prediction_event"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_PREDICTION_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_PREDICTION_TITLE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_PREDICTION_STARTED_AT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_PREDICTION_LOCKED_AT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_PREDICTION_LOCKS_AT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_PREDICTION_OUTCOMES_COUNT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_PREDICTION_OUTCOMES_ARRAY);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_twitch_poll_event"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_POLL_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_POLL_TITLE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_POLL_STARTED_AT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_POLL_ENDS_AT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_POLL_IS_BITS_VOTING);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_POLL_BITS_AMOUNT_PER_VOTE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_POLL_IS_CP_VOTING);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_POLL_CP_AMOUNT_PER_VOTE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_POLL_CHOICE_COUNT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_POLL_CHOICE_ARRAY);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_twitch_ban_unban_event"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BAN_UNBAN_ISSUER_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BAN_UNBAN_ISSUER_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BAN_UNBAN_ISSUER_USER_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BAN_UNBAN_TARGET_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BAN_UNBAN_TARGET_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BAN_UNBAN_TARGET_USER_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BAN_REASON);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BAN_BANNED_AT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BAN_ENDS_AT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_BAN_IS_PERMANENT);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);

		subGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_twitch_ad_break_event"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_AD_BREAK_REQUESTER_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_AD_BREAK_REQUESTER_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_AD_BREAK_REQUESTER_USER_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_AD_BREAK_DURATION);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_AD_BREAK_TIMESTAMP);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_AD_BREAK_IS_AUTOMATIC);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_twitch_shoutout_event"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SHOUTOUT_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SHOUTOUT_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SHOUTOUT_USER_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SHOUTOUT_VIEWER_COUNT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SHOUTOUT_STARTED_AT);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_twitch_subscription_end_event"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_USER_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_TIER);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_IS_GIFT);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_new_whisper"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_WHISPER_SENDER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_WHISPER_SENDER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_WHISPER_SENDER_DISPLAY_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_WHISPER_MESSAGE);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_raid"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_RAID_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_RAID_USERNAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_RAID_LOGINNAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_RAID_AMOUNT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_RAID_TO_USERNAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_RAID_TO_LOGINNAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_RAID_TO_USER_ID);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_host"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_HOST_USERNAME);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_gift_sub_bomb"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_GIFT_BOMB_DISPLAY_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_GIFT_BOMB_AMOUNT_THIS_TIME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_GIFT_BOMB_TIER_GIFTED_THIS_TIME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_GIFT_BOMB_AMOUNT_ALL_TIME);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		// Same nine REWARD_V2 states as the channel-point-redeem group above, listed user-first.
		// The two groups share the same state objects.
		subGroup = new DynamicGroup(Messages.getString("TouchObjectFrame.MenuItem_twitch_on_custom_reward_redeemed"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_INPUT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_STATUS);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_TITLE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_COST);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_PROMPT);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_twitch_create_shoutout_event"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CREATE_SHOUTOUT_TO_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CREATE_SHOUTOUT_TO_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_CREATE_SHOUTOUT_TO_USER_NAME);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		subGroup = new DynamicGroup(Messages.getString("Action.Twitch.get_custom_reward_info_action"));
		group.add(subGroup);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_INFO_INSTANCE_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_INFO_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_INFO_USER_NAME);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_INFO_USER_INPUT);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_INFO_STATUS);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_INFO_REWARD_ID);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_INFO_REWARD_TITLE);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_INFO_REWARD_COST);
		LocalStatesManager.addDynamicVarToGroup(subGroup, TwitchStates.LOCAL_STATE_REWARD_INFO_REWARD_PROMPT);
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		// Holds four nested groups (new sub, resub, gift sub, community gift) that share the
		// common subscription states and each add the fields only that kind carries. Only this
		// outer group is registered, after all four are filled, so the nested groups reach the
		// manager only through it.
		subGroup = new DynamicGroup(Messages.getString("Twitch.Events.ChatNotificationSubs.menu_title"));
		group.add(subGroup);
		
		DynamicGroup subscribeGroup = new DynamicGroup(Messages.getString("Twitch.sub_type_normal"));
		subGroup.add(subscribeGroup);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ISANONYMOUS);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_MESSAGE);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SYSTEM_MESSAGE);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TYPE);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TIER);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_PLAN);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_ISPRIME);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_DURATION_MONTHS);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_ID);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_USERNAME);
		LocalStatesManager.addDynamicVarToGroup(subscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_IS_YOU);
		
		// Adds the gift flag, the cumulative and streak month counts, and the gifter identity on
		// top of the common fields.
		DynamicGroup resubscribeGroup = new DynamicGroup(Messages.getString("Twitch.sub_type_resub"));
		subGroup.add(resubscribeGroup);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ISANONYMOUS);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_MESSAGE);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SYSTEM_MESSAGE);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TYPE);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TIER);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_PLAN);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_ISPRIME);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_DURATION_MONTHS);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_ISGIFT);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_CUMULATIVE_MONTHS);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_STREAK_MONTHS);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_ISANONYMOUSE);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_ID);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_USERNAME);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_ID);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_USERNAME);
		LocalStatesManager.addDynamicVarToGroup(resubscribeGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_IS_YOU);
		
		// Adds the cumulative gift total, the recipient identity and the community gift id.
		DynamicGroup subscribeGiftGroup = new DynamicGroup(Messages.getString("Twitch.sub_type_gift_sub"));
		subGroup.add(subscribeGiftGroup);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ISANONYMOUS);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_MESSAGE);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SYSTEM_MESSAGE);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TYPE);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TIER);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_PLAN);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_DURATION_MONTHS);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_CUMULATIVE_TOTAL);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_RECIPIENT_ID);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_RECIPIENT_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_RECIPIENT_USERNAME);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_COMMUNITY_GIFT_ID);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_ID);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_USERNAME);
		LocalStatesManager.addDynamicVarToGroup(subscribeGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_IS_YOU);
		
		// Carries the community gift id and the amount gifted in one batch, and no recipient,
		// since that event covers many recipients.
		DynamicGroup comSubGiftGroup = new DynamicGroup(Messages.getString("Twitch.sub_type_community_sub_gift"));
		subGroup.add(comSubGiftGroup);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ISANONYMOUS);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_MESSAGE);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SYSTEM_MESSAGE);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TYPE);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TIER);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_PLAN);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_CUMULATIVE_TOTAL);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_COMMUNITY_GIFT_ID);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_COMMUNITY_GIFT_AMOUNT);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_ID);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_USERNAME);
		LocalStatesManager.addDynamicVarToGroup(comSubGiftGroup, TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_IS_YOU);
		
		
		// Finalize category/group 
		DynamicVarManager.get().addLocalGroupForKey("twitch", subGroup, false);
		
		DynamicGroup powerupGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_twitch_power_up_event"));
		group.add(powerupGroup);
		LocalStatesManager.addDynamicVarToGroup(powerupGroup, TwitchStates.LOCAL_STATE_POWERUP_ID);
		LocalStatesManager.addDynamicVarToGroup(powerupGroup, TwitchStates.LOCAL_STATE_POWERUP_TITLE);
		LocalStatesManager.addDynamicVarToGroup(powerupGroup, TwitchStates.LOCAL_STATE_POWERUP_BITS);
		LocalStatesManager.addDynamicVarToGroup(powerupGroup, TwitchStates.LOCAL_STATE_POWERUP_PROMPT);
		LocalStatesManager.addDynamicVarToGroup(powerupGroup, TwitchStates.LOCAL_STATE_POWERUP_STATUS);
		LocalStatesManager.addDynamicVarToGroup(powerupGroup, TwitchStates.LOCAL_STATE_POWERUP_USER_ID);
		LocalStatesManager.addDynamicVarToGroup(powerupGroup, TwitchStates.LOCAL_STATE_POWERUP_USER_LOGIN);
		LocalStatesManager.addDynamicVarToGroup(powerupGroup, TwitchStates.LOCAL_STATE_POWERUP_USER_DISPLAY_NAME);
		LocalStatesManager.addDynamicVarToGroup(powerupGroup, TwitchStates.LOCAL_STATE_POWERUP_USER_INPUT);
		DynamicVarManager.get().addLocalGroupForKey("twitch", powerupGroup, false);
		
		// Exposes a single value, the pinned message id, to actions in this menu.
		DynamicGroup sendPinnedMessageGroup = new DynamicGroup(Messages.getString("Twitch.MenuItem_send_pinned_message"));
		group.add(sendPinnedMessageGroup);
		LocalStatesManager.addDynamicVarToGroup(sendPinnedMessageGroup, TwitchStates.LOCAL_STATE_PINNED_MESSAGE_ID);
		DynamicVarManager.get().addLocalGroupForKey("twitch", sendPinnedMessageGroup, false);
	}
	
	// == Make sure that we remember somehow we are connected or did the auth token ==
	public static AtomicBoolean isUsed = new AtomicBoolean(isUsed());

	/** Returns if we are undertaking any Twitch action in the past */
	public static boolean isUsed() {
		// Reads Pref on every call, not the isUsed AtomicBoolean field, so a Pref changed
		// elsewhere shows up here at once.
		return Pref.get().isTwitchUsed();
	}

	/** Save that we are have auth AND undertook some actions */
	public static void saveIsUsed() {
		// Check-then-set: the first call that sees false sets the flag and persists true, and
		// later calls write nothing. Two threads racing here can both write, but both write true.
		if (!isUsed.get()) {
			isUsed.set(true);
			Pref.get().setTwitchUsed(true);
		}
	}
	
	/**
	 * If a user is actively used we will know it through an access token or any action undertaken
	 * so we can trust this answer to determine the Twitch events connections etc.
	 * This method might give a true a little to easily but also still trust that the auth still works.
	 * @return
	 */
	public static boolean isSetupByUser() {
		// True when the persisted "used" flag is set or a non-blank token is stored. After
		// Disconnect the flag still holds, so this keeps returning true.
		if (isUsed()) {
			return true;
		}
		if (getAccessToken() != null && !getAccessToken().isBlank()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Fetches the token owner's profile and stores id, display name and login in Pref. It returns
	 * the id, or "" when there is no token or no response. That stored id is what
	 * getUserId/getChannelId and every broadcaster_id below depend on, so this must succeed before
	 * the other calls work.
	 */
	public static String updateUserInfo() {
		
		String result = "";
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			String data = TwitchApi.getUserInfo();
			// getUserInfo returns "" for every non-2xx status, so an expired token ends here and
			// is logged, not parsed.
			if (!data.trim().isEmpty()) {
				
				JSONObject msgObject = new JSONObject(data);
				if (msgObject.has("data")) {
					// Takes the first element without checking the array length, so a "data" array
					// with no elements throws JSONException out of this method.
					JSONObject dataObject = msgObject.getJSONArray("data").getJSONObject(0);
					
					if (dataObject.has("id")) {
						//We are logged in 
						Pref.get().setTwitchUserId(dataObject.getString("id"));
						result = dataObject.getString("id");
					} else {
						Logger.get().logError("Twitch", "Could not get all user information. User object returned but is missing id token.");
					}
					if (dataObject.has("display_name")) {
						Pref.get().setTwitchDisplayName(dataObject.getString("display_name"));
					}
					
					if (dataObject.has("login")) {
						Pref.get().setTwitchLoginName(dataObject.getString("login"));
					} else {
						Logger.get().logError("Twitch", "Could not get all user information. User object returned but is missing id name.");
					}
				}
				
			} else {
				Logger.get().logError("Twitch", "Could not get user information. Cannot create proper connection. Maybe accesstoken is invalid.");
			}
		}
		
		return result;
	}
	
	/**
	 * Posts a chat announcement as both broadcaster and moderator, using the broadcaster's own id.
	 * It returns the raw response, "" on transport failure, or "Error 01" without a token.
	 */
	public static String doAnnouncement(String txt, String colorId) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject data = new JSONObject();
			data.put("message", txt);
			data.put("color", colorId);
			return doPost("https://api.twitch.tv/helix/chat/announcements?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId(), data.toString());
		}
		return "Error 01";
	}

	public static String getProfileImageUrl(int imageTypeChoice, String userId) {
		// imageTypeChoice: 0 = profile image, 1 = offline image
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) { 
			// The parameter is sent as login=, so it must hold a login name, not a numeric id. The
			// URL is not escaped. imageTypeChoice 0 returns profile_image_url and 1 returns
			// offline_image_url. Any other value, or a missing field, ends at the final return
			// with "".
			String result = doGet("https://api.twitch.tv/helix/users?login=" + userId, false);
			try {
				JSONObject obj = new JSONObject(result);
				if (!obj.has("data")) {
					return "";
				}
				if (obj.getJSONArray("data").length() > 0) {
					JSONObject userObj = obj.getJSONArray("data").getJSONObject(0);
					if (imageTypeChoice == 0) {
						if (userObj.has("profile_image_url")) {
							return userObj.getString("profile_image_url");
						}
					} else if (imageTypeChoice == 1) {
						if (userObj.has("offline_image_url")) {
							return userObj.getString("offline_image_url");
						}
					}
				} else {
					Logger.get().logError("Twitch", "The call for this user returned no results. User does not seem to exist.");
					return "";
				}
				
			} catch (Exception e) {
				Logger.get().logError("Twitch", "Could not parse the user information to get the image url: " + e.getMessage());
				return "";
			}
		}
		return "";
	}
	
	/**
	 * Posts the raw text on the PubSub bus as a debug event. Whatever subscribes to that message
	 * type treats it like incoming Twitch traffic.
	 */
	public static void debugTriggerIncomingMessage(String rawmsg) {
		PubSub.get().post(new TwitchDebugSimulateEventMsg(rawmsg));
	}
	
	/**
	 * Looks up users by login and returns the id of the element whose login equals the argument,
	 * ignoring case. It returns "" when there is no match, no data or a parse error, each with its
	 * own log line.
	 */
	public static String getUserIdByLoginName(String loginName) {
		String result = doGet("https://api.twitch.tv/helix/users?login=" + loginName, true);
		if (result == null || result.isBlank()) {
			return "";
		}
		
		try {
			JSONObject json = new JSONObject(result);
			if (json.has("data")) {
				JSONArray array = json.getJSONArray("data");
				if (array.length() > 0) {
					// Only accept an exact login match, as similar login names may be returned as well
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						// optString returns "" for a missing login, so an element without one
						// never matches a non-empty name.
						if (item != null && item.optString("login").equalsIgnoreCase(loginName)) {
							return item.optString("id");
						}
					}
					Logger.get().logError("Twitch", "Failed to get userid from loginname. User not found in data: "  + loginName);
				} else {
					Logger.get().logError("Twitch", "Failed to get userid from loginname. List is empty for "  + loginName);
				}
			} else {
				Logger.get().logError("Twitch", "Failed to get userid from loginname. Result empty for "  + loginName);
			}
		} catch (Exception e) {
			Logger.get().logError("Twitch", "Failed to get userid from loginname. " + e.getMessage());
		}
		return "";
	}
	
	/**
	 * DELETE with no message_id clears all chat messages in the broadcaster's channel. It returns
	 * "{}" when no token is stored.
	 */
	public static String clearChat() {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			return doDelete("https://api.twitch.tv/helix/moderation/chat?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId(), null);
		}
		return "{}";
	}
	
	/**
	 * A blank id returns "err" before the token is checked, so the Helix call is never sent with
	 * an empty message_id, which would otherwise clear the whole chat like clearChat.
	 */
	public static String clearChatMessage(String msgId) {
		if (msgId == null || msgId.isBlank()) {
			return "err";
		}
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			return doDelete("https://api.twitch.tv/helix/moderation/chat?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId() + "&message_id=" + msgId, null);
		}
		return "{}";
	}
	
	/**
	 * Fetches the current chat settings and mirrors them into the chat-mode states. It returns
	 * false only when there is no token or the response is null or blank.
	 */
	public static boolean updateChatSettings() {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			String result = doGet("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + getChannelId(), true);
			return processChatSettings(result);
			
		}
		return false;
	}
	
	/**
	 * Reads shield mode status and stores "On" or "Off" in TWITCH_SHIELD_MODE, returning right
	 * after the update. A response without data, without the is_active field or with an empty
	 * array falls through to the warning at the end. A parse failure logs its own warning instead.
	 * In both cases the state keeps its old value.
	 */
	public static void updateStates() {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			String result = doGet("https://api.twitch.tv/helix/moderation/shield_mode?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId(), true);
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("data")) {
					JSONArray data = json.getJSONArray("data");
					if (data.length() > 0) {
						JSONObject chatSettings = data.getJSONObject(0);
						if (chatSettings.has("is_active")) {
							StateAwarenessManager.getInstance().updateState(States.TWITCH_SHIELD_MODE.id, (chatSettings.optBoolean("is_active", false)) ? "On" : "Off");
							return;
						}
					}
				}
			} catch (Exception e) {
				Logger.get().logWarning("Twitch", "Could not retrieve current shieldmode status. Default will be used. Failed: " + e.getMessage());
				return;
			} 
		}
		Logger.get().logWarning("Twitch", "Could not retrieve current shieldmode status. Default will be used.");
	}
	
	/**
	 * Mirrors each chat setting present in data[0] into its state as "On"/"Off", leaving the
	 * others unchanged. It returns true for any non-blank input, even when the JSON lacks data or
	 * fails to parse, so true means "response received", not "states updated".
	 */
	private static boolean processChatSettings(String result) {
		if (result == null) {
			return false;
		}
		if (result.isBlank()) {
			return false;
		}
		try {
			JSONObject json = new JSONObject(result);
			if (json.has("data")) {
				JSONArray data = json.getJSONArray("data");
				if (data.length() > 0) {
					JSONObject chatSettings = data.getJSONObject(0);
				
					// optBoolean also accepts the strings "true"/"false" and falls back to false
					// for anything else, so a non-boolean value shows up as "Off".
					if (chatSettings.has("slow_mode")) {
						StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_SLOW_CHAT_STATE.id, (chatSettings.optBoolean("slow_mode", false)) ? "On" : "Off");
					}
					if (chatSettings.has("unique_chat_mode")) {
						StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_UNIQUE_CHAT_STATE.id, (chatSettings.optBoolean("unique_chat_mode", false)) ? "On" : "Off");
					}
					if (chatSettings.has("emote_mode")) {
						StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_CHAT_EMOTES_ONLY.id, (chatSettings.optBoolean("emote_mode", false)) ? "On" : "Off");
					}
					if (chatSettings.has("follower_mode")) {
						StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_CHAT_FOLLOWERS_ONLY.id, (chatSettings.optBoolean("follower_mode", false)) ? "On" : "Off");
					}
					if (chatSettings.has("subscriber_mode")) {
						StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_SUB_ONLY_STATE.id, (chatSettings.optBoolean("subscriber_mode", false)) ? "On" : "Off");
					}
				}
			}
		} catch (Exception e) {
			
		}
		
		return true;
	}
	
	/**
	 * Example: 30 sends {"slow_mode":true,"slow_mode_wait_time":30}, and -1 sends
	 * {"slow_mode":false} with no wait time. It returns the raw PATCH response, or "{}" when no
	 * token is stored.
	 */
	public static String setSlowMode(int value) {
		// A value of -1 disables slow mode; otherwise it is the wait time
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject data = new JSONObject();
			data.put("slow_mode", value == -1 ? false:true);
			if (value != -1) {
				data.put("slow_mode_wait_time", value);
			}
			return doPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId(), data.toString());
		}
		return "{}";
	}
	
	/**
	 * PATCHes only emote_mode, so the other chat settings are left as they are. The result is the
	 * raw response or "{}" without a token.
	 */
	public static String setEmotesOnly(boolean isOn) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject data = new JSONObject();
			data.put("emote_mode", isOn);
			return doPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId(), data.toString());
		}
		return "{}";
	}

	/**
	 * PATCHes only subscriber_mode and returns the raw response, or "{}" without a token.
	 */
	public static String setSubscribersOnly(boolean isOn) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject data = new JSONObject();
			data.put("subscriber_mode", isOn);
			return doPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId(), data.toString());
		}
		return "{}";
	}
	
	/**
	 * Same -1 rule as setSlowMode: -1 sends {"follower_mode":false}, and any other value enables
	 * follower mode with that number as follower_mode_duration.
	 */
	public static String setFollowersOnly(int value) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject data = new JSONObject();
			data.put("follower_mode", value == -1 ? false:true);
			if (value != -1) {
				data.put("follower_mode_duration", value);
			}
			return doPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId(), data.toString());
		}
		return "{}";
	}
	
	/**
	 * Sends a whisper from the broadcaster's own id to the given user id. The message text goes in
	 * the JSON body, so quotes are escaped. It returns the raw response or "{}".
	 */
	public static String sendWhisper(String id, String chatMessage) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject data = new JSONObject();
			data.put("message", chatMessage);
			return doPost("https://api.twitch.tv/helix/whispers?to_user_id=" + id + "&from_user_id=" + getChannelId(), data.toString());
		}
		return "{}";		
	}
	
	public static String isModInChannel(String id) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			// Returns the raw chatters list for the given broadcaster id, with the logged-in user
			// as moderator and up to 1000 entries. The caller has to search that JSON for the
			// user. The URL is not escaped.
			return doGet("https://api.twitch.tv/helix/chat/chatters?broadcaster_id=" + id + "&moderator_id=" + getChannelId() + "&first=1000", false);
		}
		return "{}";
	}
	
	/**
	 * Adds (POST) or removes (DELETE) VIP status for a user in the broadcaster's channel, with
	 * everything in the query string and no body. It returns the raw response, or "Error 01"
	 * without a token.
	 */
	public static String setVipState(String id, boolean shouldSet) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			String result = "";
			if (shouldSet) {
				result = doPost("https://api.twitch.tv/helix/channels/vips?broadcaster_id=" + getChannelId() + "&user_id=" + id, null);
			} else {
				result = doDelete("https://api.twitch.tv/helix/channels/vips?broadcaster_id=" + getChannelId() + "&user_id=" + id, null);
			}
			return result;
		}
		return "Error 01";
	}
	
	/**
	 * PATCHes only unique_chat_mode. The result is the raw response or "{}" without a token.
	 */
	public static String setUniqueChat(boolean isOn) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject data = new JSONObject();
			data.put("unique_chat_mode", isOn);
			return doPatch("https://api.twitch.tv/helix/chat/settings?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId(), data.toString());
		}
		return "{}";
	}
	
	/**
	 * Banning POSTs {"data":{"user_id":...,"reason":...}} with no duration, and the wrapping
	 * "data" object is required by the request. Unbanning is a DELETE with user_id in the query.
	 */
	public static String doBanUser(String id, boolean shouldBan, String userMessage) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			String result = "";
			if (shouldBan) {
				JSONObject data = new JSONObject();
				data.put("user_id", id);
				// A blank or null reason is left out of the body entirely rather than sent as an
				// empty string.
				if (userMessage != null && !userMessage.isBlank()) {
					data.put("reason", userMessage);
				}
				JSONObject message = new JSONObject();
				message.put("data", data);
				result = doPost("https://api.twitch.tv/helix/moderation/bans?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId(), message.toString());	
			} else {
				result = doDelete("https://api.twitch.tv/helix/moderation/bans?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId() + "&user_id=" + id, null);
			}
			return result;
		}
		return "Error 01";
	}
	
	/**
	 * Starting a raid POSTs from the broadcaster to the given id. Stopping DELETEs the pending
	 * raid by broadcaster_id alone, so id is not used in that branch.
	 */
	public static String doStartStopRaid(String id, boolean isStartRaid) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			String result = "";
			if (isStartRaid) {
				result = doPost("https://api.twitch.tv/helix/raids?from_broadcaster_id=" + getChannelId() + "&to_broadcaster_id=" + id, null);	
			} else {
				result = doDelete("https://api.twitch.tv/helix/raids?broadcaster_id=" + getChannelId(), null);
			}
			return result;
		}
		return "Error 01";
	}
	
	/**
	 * Adds or removes a channel moderator, following the same POST/DELETE pattern as setVipState.
	 */
	public static String setModState(String id, boolean shouldSet) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			String result = "";
			if (shouldSet) {
				result = doPost("https://api.twitch.tv/helix/moderation/moderators?broadcaster_id=" + getChannelId() + "&user_id=" + id, null);
			} else {
				result = doDelete("https://api.twitch.tv/helix/moderation/moderators?broadcaster_id=" + getChannelId() + "&user_id=" + id, null);
			}
			return result;
		}
		return "Error 01";
	}
	
	public static String doShoutOut(String broadcasterId) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject data = new JSONObject();
			// Sends an empty JSON object "{}" as the body. All parameters are in the query, with
			// the broadcaster acting as its own moderator.
			return doPost("https://api.twitch.tv/helix/chat/shoutouts?from_broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId() + "&to_broadcaster_id=" + broadcasterId, data.toString());
		}
		return "{}";
	}
	
	/**
	 * Here the target channel is the id argument, while the moderator is always the logged-in
	 * user, so this can toggle shield mode in another channel the user moderates.
	 */
	public static String doSetShieldMode(boolean isSet, String id) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject data = new JSONObject();
			data.put("is_active", isSet);
			return doPut("https://api.twitch.tv/helix/moderation/shield_mode?broadcaster_id=" + id + "&moderator_id=" + getChannelId(), data.toString());
		}
		return "{}";
	}
	
	/**
	 * Uses the same bans endpoint as doBanUser, adding a duration to make it a timeout. For
	 * example id "42", time 600 and reason "spam" sends
	 * {"data":{"user_id":"42","duration":600,"reason":"spam"}}.
	 */
	public static String doTimeoutUser(String id, boolean shouldTimeout, int time, String userMessage) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			String result = "";
			if (shouldTimeout) {
				JSONObject data = new JSONObject();
				data.put("user_id", id);
				data.put("duration", time);
				if (userMessage != null && !userMessage.isBlank()) {
					data.put("reason", userMessage);
				}
				JSONObject message = new JSONObject();
				message.put("data", data);
				result = doPost("https://api.twitch.tv/helix/moderation/bans?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId(), message.toString());	
			} else {
				// Shorthand, shouldnt happen as we ask to timeout, not untimeout/unban, which the method is build for.
				JSONObject data = new JSONObject();
				data.put("user_id", id);
				// With shouldTimeout false, the user gets a new timeout of duration 1 in place of
				// the current one, so the restriction ends almost at once.
				data.put("duration", 1);
				JSONObject message = new JSONObject();
				message.put("data", data);
				result = doPost("https://api.twitch.tv/helix/moderation/bans?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId(), message.toString());
			}
			return result;
		}
		return "Error 01";
	}
	
	public static void updateChatters() {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			// We only need the "total" count, so a single result is enough
			String result = doGet("https://api.twitch.tv/helix/chat/chatters?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId() + "&first=1", false);
			// Requests only one chatter (first=1) because the "total" field gives the full count
			// anyway, which keeps the response small. A body without "total" leaves
			// TWITCH_CHATTER_COUNT unchanged.
			if (result != null && !result.isBlank()) {
				try {
					JSONObject resultJson = new JSONObject(result);
					if (resultJson.has("total")) {
						int count = resultJson.getInt("total");
						StateAwarenessManager.getInstance().updateState(States.TWITCH_CHATTER_COUNT.id, count + "");
					}
				} catch (Exception e) {
					// If bad gateway exception - we have an issue on the Twitch API end.
					if (result != null && result.contains("502 Bad Gateway")) {
						// A gateway error page is HTML, not JSON, so parsing it lands in this
						// catch. Checking for the "502 Bad Gateway" text gives a shorter log line
						// than dumping the raw page.
						Logger.get().logError("Twitch", "Could not retrieve Twitch chatter information because the Twitch endpoint returned an issue with their servers.");
					} else {
						Logger.get().logError("Twitch", "Could not retrieve Twitch chatter information: " + e.getMessage() + " || RAW Twitch API message: " + result);
					}
				}
			}
		}
	}
	
	/**
	 * Subscribes the given EventSub websocket session to a subscription type.
	 * @param sessionId
	 * @param subscriptionName
	 * @param version
	 * @param condition
	 * @return
	 */
	public static String subscribeToEventSub(String sessionId, String subscriptionName, String version, JSONObject condition) {
		// Registers one EventSub subscription bound to a websocket session. Example body:
		// {"type":"channel.follow","version":"2","condition":{...},"transport":{"method":"websocket","session_id":<id>}}.
		// It returns the raw response, or "Error 01" without a token.
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject transport = new JSONObject();
			transport.put("method", "websocket");
			transport.put("session_id", sessionId);
			
			JSONObject message = new JSONObject();
			message.put("type", subscriptionName);
			message.put("version", version);
			message.put("condition", condition);
			message.put("transport", transport);
			
			// With SETTING_BASE_URL set, this goes to the same local server as the EventSub socket.
			return doPost("https://api.twitch.tv/helix/eventsub/subscriptions", message.toString());
		}
		return "Error 01";
	}
	
	/**
	 * Reads a value out of a JSON array stored in a local state, using a user-written path. Only
	 * "TwitchPredictionOutcomes" and "TwitchPollChoices" are mapped to a state key. A missing or
	 * blank stored value, or any exception, returns "<Error parsing subKey>".
	 */
	public static String processLocalObject(LocalStates localStates, String subKey, String userVal) {
		String dataKey = "";
		switch (subKey) {
		case "TwitchPredictionOutcomes": dataKey = TwitchStates.LOCAL_STATE_PREDICTION_OUTCOMES_ARRAY.code; break;
		case "TwitchPollChoices": dataKey = TwitchStates.LOCAL_STATE_POLL_CHOICE_ARRAY.code; break;
		}
		
		String dataString = localStates.get(dataKey);
		if (!(dataString != null && !dataString.isBlank())) {
			return "<Error parsing " + subKey + ">";
		}
		try {
			JsonDataStructure data = JsonDataStructure.fromJsonString(dataString);
			if (data != null) {
				// The walk starts at the stored object's "data" entry. For example the path
				// "[1].title" on outcomes returns the title of the second outcome.
				return getValueFromJsonDataByPath(data.opt("data"), userVal);
			}
		} catch (Exception e) {
			System.err.println("Error processing local object: " + e.getMessage());
		}
		return "<Error parsing " + subKey + ">";
	}
	
	/**
	 * Splits the path on '.' and steps through one segment at a time. An object segment with "[n]"
	 * picks the nth key, and one without brackets is a key lookup; an array segment must be "[n]".
	 * Failures return marker strings such as "<Path Incorrect>" or "<Index Not Available>".
	 */
	private static String getValueFromJsonDataByPath(Object root, String path) {
		
		String[] segments = path.split("\\.");

		for (String segment : segments) {
			
			// A segment reached while root is a string or number returns "<Incorrect Root>". For
			// example "[0].title.x" stops at "x" because the title is a string.
			if (root instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) root;
				if (segment.contains("[")) {
					int index = getIndexFromSegment(segment);
					if (jsonObject.length() <= index) return "<Index Not Available>";
					// Picks the nth key in the order JSONObject.names() returns. org.json does not
					// promise that this order matches the order in the source JSON.
					root = jsonObject.get(jsonObject.names().getString(index));
				} else {
					if (!jsonObject.has(segment)) return "<Path Incorrect>";
					root = jsonObject.get(segment);
				}
			}
			else if (root instanceof JSONArray) {
				// A segment without brackets on an array gives indexOf -1, and substring then
				// throws StringIndexOutOfBoundsException. An index of -1 passes the length check
				// and jsonArray.get throws. Both reach the catch in processLocalObject.
				JSONArray jsonArray = (JSONArray) root;
				int index = getIndexFromSegment(segment);
				if (jsonArray.length() <= index) return "<Index Not Available>";
				root = jsonArray.get(index);
			} else {
				return "<Incorrect Root>";
			}
		}

		// Any leaf or subtree is turned into its JSON text. For example a stopping point on an
		// object returns its whole JSON, and a JSON null prints as "null".
		if (root != null) {
			return root + "";
		} else {
			return "<Path Not Found>";
		}
	}

	/**
	 * Parses the number between the first '[' and the first ']', trimming spaces: "[2]" gives 2
	 * and "[ 3 ]" gives 3. Non-numeric content such as "[x]" returns -1. A segment without both
	 * brackets throws from substring, which the caller's catch handles.
	 */
	private static int getIndexFromSegment(String segment) {
		int startIndexTag = segment.indexOf("[");
		int endIndexTag = segment.indexOf("]");
		String indexRaw = segment.substring(startIndexTag + 1, endIndexTag);
		int index = -1;
		try {
			index = Integer.parseInt(indexRaw.trim());
		} catch (Exception e) {
			// no index provided; Just stop
		}
		return index;
	}

	/**
	 * Returns the live shared list, not a copy, so callers see later refreshes and their own edits
	 * change this class's state.
	 */
	public static ArrayList<TwitchCustomRewardModel> getCustomRewards() {
		return listOfOurCustomRewards;
	}
	
	/**
	 * Same live-list behaviour for the full list of channel rewards.
	 */
	public static ArrayList<TwitchCustomRewardModel> getAllCustomRewards() {
		return listOfAllCustomRewards;
	}
	
	/**
	 * @param rewardId -- ID of the parent reward (the configured channel reward)
	 * @param rewardStatus -- 0 = Unfulfilled , 1 = Fulfilled, 2 = Canceled.
	 * @param sortId -- 0 = newest, 1 = oldest
	 * @return
	 */
	public static String doGetCustomRewardsListItem(String rewardId, int rewardStatus, int sortId) {
		// Any rewardStatus other than 1 or 2 counts as UNFULFILLED, and any sortId other than 0
		// sorts OLDEST. At most 50 redemptions come back in one response. The URL is escaped by
		// doGet. It returns "" when no token is stored.
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			String status = "UNFULFILLED";
			if (rewardStatus == 1) {
				status = "FULFILLED";
			} else if (rewardStatus == 2) {
				status = "CANCELED";
			}
			String sort = "OLDEST";
			if (sortId == 0) {
				sort = "NEWEST";
			}
			
			String url = "https://api.twitch.tv/helix/channel_points/custom_rewards/redemptions?status=" + status + "&sort=" + sort + "&reward_id=" + rewardId + "&first=50&broadcaster_id=" + getUserId();
			return doGet(url, true);
		}
		return "";
	}
	
	/**
	 * @param instanceRewardId -- ID of the redeemed Channel Point (per reward)
	 * @param parentRewardId -- ID of the parent reward
	 * @param action -- 0 = FULFILLED, 1 = CANCELED
	 * @return 
	 */
	public static String doFulfillCancelCustomReward(String instanceRewardId, String parentRewardId, int action) {
		// Any action other than 1 marks the redemption FULFILLED, and 1 marks it CANCELED. The
		// change is sent as a PATCH with {"status":...}.
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			String actionString = "FULFILLED";
			if (action == 1) {
				actionString = "CANCELED";
			}
			
			String url = "https://api.twitch.tv/helix/channel_points/custom_rewards/redemptions?id=" + instanceRewardId + "&reward_id=" + parentRewardId + "&broadcaster_id=" + getUserId();
			// The full request URL, including all ids, is printed to standard output on every
			// call.
			System.out.println("URL: " + url);
			
			JSONObject data = new JSONObject();
			data.put("status", actionString);
			return doPatch(url, data.toString());
		}
		return "";
	}
	
	/**
	 * Runs synchronously and calls the listener once per path. Success has a "data" array; errors
	 * are coded 1 (no data, no error), 2 (parse failure), 3 (empty body), 4 (no token) and 5 to 8
	 * by Twitch status. useOnlyManaged picks both the query flag and which list is refreshed.
	 */
	public static void updateCustomRewards(ResultListener listener, boolean useOnlyManaged) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			String isOnlyManagedString = useOnlyManaged ? "true" : "false"; 
			String result = doGet("https://api.twitch.tv/helix/channel_points/custom_rewards?only_manageable_rewards=" + isOnlyManagedString + "&broadcaster_id=" + getUserId(), false);
			if (result != null && !result.isBlank()) {
				try {
					JSONObject resultJson = new JSONObject(result);
					if (resultJson.has("data")) {
						// The list is cleared only after a "data" key is confirmed, so error
						// responses leave the previous contents in place. If
						// TwitchCustomRewardModel.fromJson throws partway, the list stays partly
						// filled and the listener gets code 2.
						if (useOnlyManaged) {
							listOfOurCustomRewards.clear();
						} else {
							listOfAllCustomRewards.clear();
						}
						JSONArray arr = resultJson.getJSONArray("data");
						for (int i = 0; i < arr.length(); i++) {
							TwitchCustomRewardModel reward = TwitchCustomRewardModel.fromJson(arr.getJSONObject(i));
							if (useOnlyManaged) {
								listOfOurCustomRewards.add(reward);
							} else {
								listOfAllCustomRewards.add(reward);
							}
						}
						listener.onSuccess(null);
					} else {
						if (resultJson.has("error")) {
							String errMessage = resultJson.optString("message", "Unknown reason.");
							int errStatus = resultJson.optInt("status");
							if (errStatus == 400) {
								listener.onFailed(5, "It seems Twitch rejected the request. Usually this means you have not specified the required fields. Check the Touch Portal logs for more information. (Twitch message: " + errMessage + ")", resultJson);
							} else 
							if (errStatus == 401) {
								listener.onFailed(6, "It seems you have no access. Can you log out from Twitch in Touch Portal and re-authenticate? This will get you the appropiate access to create, update and delete custom rewards.", resultJson);
							} else 
							if (errStatus == 403) {
								listener.onFailed(7, "Twitch indicates that this request has failed because you are not a partner or affiliate.", resultJson);
							} else {
								listener.onFailed(8, "Unkown Twitch error occurs (" + errStatus + ") - " + errMessage, resultJson);
							}
						} else {
							listener.onFailed(1, "Response does not have expected custom rewards", resultJson);
						}
					}
				} catch (Exception e) {
					listener.onFailed(2, "Could not parse the result from Twitch Api for get all custom rewards.", result);
				}
			} else {
				listener.onFailed(3, "Empty result from Twitch Api for get all custom rewards.", result);
			}
		} else {
			listener.onFailed(4, "No Twitch Access Token found, cannot communicate with API.", null);
		}
	}
	
	/**
	 * Adds the same instance to both lists, so an edit made through one list is visible in the
	 * other.
	 */
	public static void addCustomReward(TwitchCustomRewardModel reward) {
		listOfOurCustomRewards.add(reward);
		listOfAllCustomRewards.add(reward);
	}
	
	/**
	 * ArrayList.remove uses the model's equals. Both lists are edited, but only the result for the
	 * managed list is returned.
	 */
	public static boolean removeCustomRewardLocally(TwitchCustomRewardModel reward) {
		listOfAllCustomRewards.remove(reward);
		return listOfOurCustomRewards.remove(reward);
	}
	
	/**
	 * Creates a reward from the model. The optional limits (max per stream, max per user per
	 * stream, global cooldown) are sent only when their setting is enabled, and background_color
	 * only when non-blank. It does not touch the local lists; callers add the reward themselves.
	 */
	public static void sendNewCustomRewardToTwitch(TwitchCustomRewardModel reward, ResultListener listener) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject data = new JSONObject();
			data.put("title", reward.getTitle());
			data.put("cost", reward.getCost()); // points amount
			data.put("prompt", reward.getPrompt()); // information text
			if (!reward.getBackground_color().isBlank()) {
				data.put("background_color", reward.getBackground_color()); //hex main color
			} 
			data.put("is_user_input_required", reward.getIs_user_input_required());
			data.put("is_max_per_stream_enabled", reward.getMax_per_stream_setting().getIs_enabled());
			if (reward.getMax_per_stream_setting().getIs_enabled()) {
				data.put("max_per_stream", reward.getMax_per_stream_setting().getMax_per_stream());
			}
			data.put("is_max_per_user_per_stream_enabled", reward.getMax_per_user_per_stream_setting().getIs_enabled());	
			if (reward.getMax_per_user_per_stream_setting().getIs_enabled()) {
				data.put("max_per_user_per_stream", reward.getMax_per_user_per_stream_setting().getMax_per_user_per_stream());	
			}
			
			data.put("is_global_cooldown_enabled", reward.getGlobal_cooldown_setting().getIs_enabled());	
			if (reward.getGlobal_cooldown_setting().getIs_enabled()) {
				data.put("global_cooldown_seconds", reward.getGlobal_cooldown_setting().getGlobal_cooldown_seconds());
			}
			// Twitch marks success with a "data" array, and an "error" field for a rejected
			// request. Listener codes match updateCustomRewards: 1 unexpected shape, 2 parse
			// failure, 3 empty body, 4 no token.
			String result = doPost("https://api.twitch.tv/helix/channel_points/custom_rewards?broadcaster_id=" + getUserId(), data.toString());
			if (result != null && !result.isBlank()) {
				try {
					JSONObject resultJson = new JSONObject(result);
					if (resultJson.has("data")) {
						listener.onSuccess(null);
					} else {
						if (resultJson.has("error")) {
							String errorType = resultJson.optString("error", "error");
							String errMessage = resultJson.optString("message", "Unknown reason.");
							int errStatus = resultJson.optInt("status");
							if (errStatus == 400) {
								listener.onFailed(5, "It seems Twitch rejected the request. Usually this means you have not specified the required fields. Check the Touch Portal logs for more information. (Twitch message: " + errMessage + ")", resultJson);
							} else 
							if (errStatus == 401) {
								listener.onFailed(6, "It seems you have no access. Can you log out from Twitch in Touch Portal and re-authenticate? This will get you the appropiate access to create, update and delete custom rewards.", resultJson);
							} else 
							if (errStatus == 403) {
								listener.onFailed(7, "Twitch indicates that this request has failed because you are not a partner or affiliate.", resultJson);
							} else {
								listener.onFailed(8, "Unkown Twitch error occurs (" + errStatus + ") - " + errMessage, resultJson);
							}
						} else {
							listener.onFailed(1, "Create New Custom Reward Response does not indicate success.", resultJson);
						}
					}
				} catch (Exception e) {
					listener.onFailed(2, "Could not parse the result from Twitch Api when creating custom rewards.", result);
				}
			} else {
				listener.onFailed(3, "An empty result is received when creating a custom reward.", result);
			}
		} else {
			listener.onFailed(4, "No Twitch Access Token found, cannot communicate with API.", null);
		}
	}
	
	/**
	 * Unlike creation, every field is sent, including the limit values while their setting is off,
	 * and also is_enabled and is_paused. The reward is picked by id in the query, so the model
	 * must carry the id Twitch assigned.
	 */
	public static void sendUpdateCustomRewardToTwitch(TwitchCustomRewardModel reward, ResultListener listener) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject data = new JSONObject();
			data.put("title", reward.getTitle());
			data.put("cost", reward.getCost()); // points amount
			data.put("prompt", reward.getPrompt());
			if (!reward.getBackground_color().isBlank()) {
				data.put("background_color", reward.getBackground_color()); //hex main color
			} 
			data.put("is_user_input_required", reward.getIs_user_input_required());
			data.put("is_max_per_stream_enabled", reward.getMax_per_stream_setting().getIs_enabled());
			data.put("max_per_stream", reward.getMax_per_stream_setting().getMax_per_stream());
			data.put("is_max_per_user_per_stream_enabled", reward.getMax_per_user_per_stream_setting().getIs_enabled());	
			data.put("max_per_user_per_stream", reward.getMax_per_user_per_stream_setting().getMax_per_user_per_stream());	
			data.put("is_global_cooldown_enabled", reward.getGlobal_cooldown_setting().getIs_enabled());	
			data.put("global_cooldown_seconds", reward.getGlobal_cooldown_setting().getGlobal_cooldown_seconds());
			data.put("is_enabled", reward.getIs_enabled());
			data.put("is_paused", reward.getIs_paused());

			// Sent as a PATCH with the full body, so each field in the model overwrites its value
			// on Twitch.
			String result = doPatch("https://api.twitch.tv/helix/channel_points/custom_rewards?broadcaster_id=" + getUserId() + "&id=" + reward.getId(), data.toString());
			if (result != null && !result.isBlank()) {
				try {
					JSONObject resultJson = new JSONObject(result);
					if (resultJson.has("data")) {
						listener.onSuccess(null);
					} else {
						if (resultJson.has("error")) {
							String errorType = resultJson.optString("error", "error");
							String errMessage = resultJson.optString("message", "Unknown reason.");
							int errStatus = resultJson.optInt("status");
							if (errStatus == 400) {
								listener.onFailed(5, "It seems Twitch rejected the request. Usually this means you have not specified the required fields. Check the Touch Portal logs for more information. (Twitch message: " + errMessage + ")", resultJson);
							} else 
							if (errStatus == 401) {
								listener.onFailed(6, "It seems you have no access. Can you log out from Twitch in Touch Portal and re-authenticate? This will get you the appropiate access to create, update and delete custom rewards.", resultJson);
							} else 
							if (errStatus == 403) {
								listener.onFailed(7, "Twitch indicates that this request has failed because you are not a partner or affiliate.", resultJson);
							} else 
							if (errStatus == 404) {
								listener.onFailed(8, "Twitch indicates that this request has failed because the given id of the reward does not match a reward on Twitch.", resultJson);
							} else {
								listener.onFailed(9, "Unknown state. (Twitch message: " + errMessage + ") (Status: " + errStatus + ")", resultJson);
							}
						} else {
							listener.onFailed(1, "Update Custom Reward Response does not indicate success.", resultJson);
						}
					}
				} catch (Exception e) {
					listener.onFailed(2, "Could not parse the result from Twitch Api when updating this custom rewards.", result);
				}
			} else {
				listener.onFailed(3, "An empty result is received when updating a custom reward.", result);
			}
		} else {
			listener.onFailed(4, "No Twitch Access Token found, cannot communicate with API.", null);
		}
	}
	
	/**
	 * Deletes the reward by id on Twitch. An empty body counts as success. A JSON body with
	 * "error" maps to codes 5 to 9, and any other JSON gives code 1. Local lists are untouched, so
	 * callers pair this with removeCustomRewardLocally.
	 */
	public static void removeCustomReward(TwitchCustomRewardModel reward, ResultListener listener) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			String result = doDelete("https://api.twitch.tv/helix/channel_points/custom_rewards?broadcaster_id=" + getUserId() + "&id=" + reward.getId(), "");
			// Twitch replies to a successful delete with no content, so the empty-string branch
			// below is the success path and not a failure.
			if (result != null && !result.isBlank()) {
				try {
					JSONObject resultJson = new JSONObject(result);
					if (resultJson.has("error")) {
						String errorType = resultJson.optString("error", "error");
						String errMessage = resultJson.optString("message", "Unknown reason.");
						int errStatus = resultJson.optInt("status");
						if (errStatus == 400) {
							listener.onFailed(5, "It seems Twitch rejected the request.\n" + 
									"(Twitch message: " + errMessage + ")", resultJson);
						} else 
						if (errStatus == 401) {
							listener.onFailed(6, "It seems you have no access. Can you log out from Twitch in Touch Portal and re-authenticate? This will get you the appropiate access to create, update and delete custom rewards.", resultJson);
						} else 
						if (errStatus == 403) {
							listener.onFailed(7, "Twitch indicates that this request has failed because you are not a partner or affiliate.", resultJson);
						} else 
						if (errStatus == 404) {
							listener.onFailed(8, "Twitch indicates that this request has failed because the given id of the reward does not match a reward on Twitch.", resultJson);
						} else {
							listener.onFailed(9, "Unknown state. (Twitch message: " + errMessage + ") (Status: " + errStatus + ")", resultJson);
						}
					} else {
						listener.onFailed(1, "Deleting Custom Reward Response unexpected result. (Twitch message: " + resultJson.toString() + ")", resultJson);
					}
				} catch (Exception e) {
					listener.onFailed(2, "Could not parse the result from Twitch Api when deleting this custom rewards.", result);
				}
			} else {
				// An empty result means the reward was deleted
				listener.onSuccess(null);
			}
		} else {
			listener.onFailed(4, "No Twitch Access Token found, cannot communicate with API.", null);
		}
	}
	
	/**
	 * Sends a caller-built JSON body as a PATCH to one reward, picked by currentId. It is used for
	 * partial updates, and the listener codes are the same as in sendUpdateCustomRewardToTwitch.
	 */
	public static void updateCustomRewardState(String currentId, String dataString, ResultListener listener) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			String result = doPatch("https://api.twitch.tv/helix/channel_points/custom_rewards?broadcaster_id=" + getUserId() + "&id=" + currentId, dataString);
			if (result != null && !result.isBlank()) {
				try {
					JSONObject resultJson = new JSONObject(result);
					if (resultJson.has("data")) {
						listener.onSuccess(null);
					} else {
						if (resultJson.has("error")) {
							String errMessage = resultJson.optString("message", "Unknown reason.");
							int errStatus = resultJson.optInt("status");
							if (errStatus == 400) {
								listener.onFailed(5, "It seems Twitch rejected the request. (Twitch message: " + errMessage + ")", resultJson);
							} else 
							if (errStatus == 401) {
								listener.onFailed(6, "It seems you have no access. Can you log out from Twitch in Touch Portal and re-authenticate? This will get you the appropiate access to create, update and delete custom rewards.", resultJson);
							} else 
							if (errStatus == 403) {
								listener.onFailed(7, "Twitch indicates that this request has failed because you are not a partner or affiliate.", resultJson);
							} else 
							if (errStatus == 404) {
								listener.onFailed(8, "Twitch indicates that this request has failed because the given id of the reward does not match a reward on Twitch.", resultJson);
							} else {
								listener.onFailed(9, "Unknown state. (Twitch message: " + errMessage + ") (Status: " + errStatus + ")", resultJson);
							}
						} else {
							listener.onFailed(1, "Update Custom Reward Response does not indicate success.", resultJson);
						}
					}
				} catch (Exception e) {
					listener.onFailed(2, "Could not parse the result from Twitch Api when updating this custom rewards.", result);
				}
			} else {
				listener.onFailed(3, "An empty result is received when updating a custom reward.", result);
			}
		} else {
			listener.onFailed(4, "No Twitch Access Token found, cannot communicate with API.", null);
		}
	}
	
	/**
	 * Snoozes the broadcaster's next scheduled ad with a bodiless POST. It returns the raw
	 * response, or "{}" when no token is stored.
	 */
	public static String sendSnoozeNextAd() {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			return doPost("https://api.twitch.tv/helix/channels/ads/schedule/snooze?broadcaster_id=" + getChannelId(), null);
		}
		return "{}";
	}
	
	/**
	 * Two steps: step 1 sends a chat message as the broadcaster, and step 2 pins it by the
	 * returned message_id. Failures in step 1 return {"step":1,"ok":false,...}. Success returns
	 * doPinMessage's step 2 JSON. Without a token the result is null, not a JSON string.
	 */
	public static String doSendPinnedMessage(String chatmsg, int seconds) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject resultObj = new JSONObject();
			// STEP 1: send the chat message
			JSONObject data = new JSONObject();
			data.put("broadcaster_id", getUserId());
			data.put("sender_id", getUserId());
			data.put("message", chatmsg);
			String result = doPost("https://api.twitch.tv/helix/chat/messages", data.toString());
			if (result.isBlank()) {
				resultObj.put("step", 1);
				resultObj.put("ok", false);
				resultObj.put("message", "Empty result from Twitch when sending the chat message.");
				return resultObj.toString();
			}
			
			JSONObject msg = new JSONObject(result);
			// Helix success bodies carry no "status" field, so the default 200 marks success.
			// Error bodies do carry one, and any status of 400 or above stops before pinning.
			int status = msg.optInt("status", 200);
			String message = msg.optString("message", "");
			
			resultObj.put("step", 1);
			resultObj.put("status", status);
			resultObj.put("message", message);
			
			if (status > 399) {
				resultObj.put("ok", false);
				return resultObj.toString();
			} else { 
				if (msg.has("data")) {
					JSONObject dataObj = msg.getJSONArray("data").getJSONObject(0);
					if (dataObj == null) {
						//error!
						resultObj.put("ok", false);
						resultObj.put("message", "Unexpected result from Twitch: " + result);
						return resultObj.toString();
					}
					boolean isSent = false;
					// A missing is_sent counts as not sent, so the pin step runs only when Twitch
					// confirms delivery.
					if (dataObj.has("is_sent")) {
						isSent = dataObj.getBoolean("is_sent");
					}
					
					if (!isSent) {
						resultObj.put("ok", false);
						resultObj.put("message", "Request was send and accepted, Twitch returned with the message it was not actually sent.");
						return resultObj.toString();
					}
					
					// The message id is the only link between the two steps. Without it the method
					// reports failure instead of pinning.
					resultObj.put("msgId", dataObj.getString("message_id"));
				}
			}
			
			// STEP 2: pin the sent message to chat
			if (resultObj.has("msgId")) {
				// Returns the pin result as is, so the final JSON has step 2 and drops the step 1
				// fields gathered above.
				return doPinMessage(resultObj.optString("msgId"), seconds);
			} else {
				resultObj.put("ok", false);
				resultObj.put("message", "No Message ID returned, chat message might not be sent as well. Raw: " + result);
				return resultObj.toString();
			}
		}
		return null;
		
	}
	
	/**
	 * Pins an existing chat message in the broadcaster's channel. The JSON result reports status
	 * 204 and ok true for an empty reply body. Any returned body is reported as status 999 and ok
	 * false, with the raw text under "error". Returns null when no token is stored.
	 */
	public static String doPinMessage(String msgId, int seconds) {
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject resultObj = new JSONObject();
			String secondsString = "";

			// Duration is clamped between 30 and 1800 seconds; -1 means no duration
			if (seconds != -1) { 
				seconds = Tools.minmax(30, seconds, 1800);
				secondsString = "&duration_seconds=" + seconds;
			}
				
			// With seconds 120 the query ends "&message_id=<id>&duration_seconds=120". With -1 no
			// duration parameter is sent. msgId is trimmed, so ids copied with surrounding spaces
			// still match.
			String result = doPut("https://api.twitch.tv/helix/chat/pins?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId() + "&message_id=" + msgId.trim() + secondsString, null);
			// Empty result if okay
			if (result.isBlank()) {
				resultObj.put("step", 2);
				resultObj.put("status", 204);
				resultObj.put("msgId", msgId);
				resultObj.put("ok", true);
				
			} else {
				resultObj.put("step", 2);
				resultObj.put("status", 999);
				resultObj.put("msgId", msgId);
				resultObj.put("error", "Unknown error: " + result);
				resultObj.put("ok", false);
			}
			return resultObj.toString();
			
		}
		return null;
	}
	
	
	/**
	 * Updates the duration of the pinned message. You do have to provide the current pinned id. 
	 * @param msgId
	 * @param seconds
	 * @return
	 */
	public static String doUpdatePinnedMessage(String msgId, int seconds) {
		// Changes the duration of a pin that already exists, by message id. It uses the same
		// clamp, query and 204/999 result JSON as doPinMessage, but sends a PATCH with no body.
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject resultObj = new JSONObject();
			String secondsString = "";

			// Duration is clamped between 30 and 1800 seconds; -1 means no duration
			if (seconds != -1) { 
				seconds = Tools.minmax(30, seconds, 1800);
				secondsString = "&duration_seconds=" + seconds;
			}
			
			// The pinned message must already exist under this id. The new duration goes only in
			// the query string.
			String result = doPatch("https://api.twitch.tv/helix/chat/pins?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId() + "&message_id=" + msgId.trim() + secondsString, null);
			// Empty result if okay
			if (result.isBlank()) {
				resultObj.put("step", 2);
				resultObj.put("status", 204);
				resultObj.put("msgId", msgId);
				resultObj.put("ok", true);
				
			} else {
				resultObj.put("step", 2);
				resultObj.put("status", 999);
				resultObj.put("msgId", msgId);
				resultObj.put("error", "Unknown error: " + result);
				resultObj.put("ok", false);
			}
			return resultObj.toString();
			
		}
		return null;
	}
	
	/**
	 * Unpins the pinned message with the given id.
	 * @param msgId
	 * @return
	 */
	public static String doUnpinPinnedMessage(String msgId) {
		// Removes the pin from a message, using the same result JSON convention as doPinMessage:
		// an empty reply body is reported as ok true with status 204.
		if (TwitchApi.getAccessToken() != null && !TwitchApi.getAccessToken().isEmpty()) {
			JSONObject resultObj = new JSONObject();
			// No duration here; broadcaster and moderator are both the logged-in user, and the
			// trimmed message id picks the pin to remove.
			String result = doDelete("https://api.twitch.tv/helix/chat/pins?broadcaster_id=" + getChannelId() + "&moderator_id=" + getChannelId() + "&message_id=" + msgId.trim(), null);
			
			if (result.isBlank()) {
				resultObj.put("step", 2);
				resultObj.put("status", 204);
				resultObj.put("msgId", msgId);
				resultObj.put("ok", true);
				
			} else {
				resultObj.put("step", 2);
				resultObj.put("status", 999);
				resultObj.put("msgId", msgId);
				resultObj.put("error", "Unknown error: " + result);
				resultObj.put("ok", false);
			}
			return resultObj.toString();
		}
		return null;
	}
	

}
