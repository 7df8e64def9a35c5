/*
 * Keeps one client WebSocket connection to the Twitch EventSub service and turns the notifications
 * it receives into messages for the rest of the application. The constructor connects, and the
 * container then calls the annotated open, message, error and close callbacks. The welcome message
 * supplies the session id, which every subscription request must carry, and is the trigger that
 * subscribes to the whole list of event types. Each later notification is dispatched on its
 * subscription type to one handler. Handlers copy JSON fields into LocalStates, update global
 * values in StateAwarenessManager, and post to PubSub or to the EventRegistry. A shared flag set
 * during subscription decides whether a later close posts a disconnect message.
 */
package app.integrations.twitch;

import app.core.async.ResultListener;
import app.core.logging.Logger;
import app.core.objects.JsonDataStructure;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.integrations.twitch.events.OnNewSubscriberV2Event;
import app.integrations.twitch.events.OnNewTwitchFollowingEvent;
import app.integrations.twitch.events.OnTwitchBanUnbanEvent;
import app.integrations.twitch.events.OnTwitchChannelAdBreakEvent;
import app.integrations.twitch.events.OnTwitchChannelUpdateEvent;
import app.integrations.twitch.events.OnTwitchCharityCampaignEvent;
import app.integrations.twitch.events.OnTwitchCharityDonationEvent;
import app.integrations.twitch.events.OnTwitchChatNotificationSubEvent;
import app.integrations.twitch.events.OnTwitchCustomRewardRedemptionEvent;
import app.integrations.twitch.events.OnTwitchGoalEvent;
import app.integrations.twitch.events.OnTwitchHypeTrainEvent;
import app.integrations.twitch.events.OnTwitchPollEvent;
import app.integrations.twitch.events.OnTwitchPowerUpEvent;
import app.integrations.twitch.events.OnTwitchPredictionEvent;
import app.integrations.twitch.events.OnTwitchRewardEvent;
import app.integrations.twitch.events.OnTwitchShieldModeEvent;
import app.integrations.twitch.events.OnTwitchShoutOutEvent;
import app.integrations.twitch.events.OnTwitchShoutoutCreateEvent;
import app.integrations.twitch.events.OnTwitchStreamOnlineOfflineEvent;
import app.integrations.twitch.events.OnTwitchSubscriptionEndEvent;
import app.integrations.twitch.msg.TwitchBitsMsg;
import app.integrations.twitch.msg.TwitchChannelPointsRedemptionMsg;
import app.integrations.twitch.msg.TwitchChatEmotesOnlyMsg;
import app.integrations.twitch.msg.TwitchChatFollowersOnlyMsg;
import app.integrations.twitch.msg.TwitchChatSlowModeMsg;
import app.integrations.twitch.msg.TwitchChatSubOnlyModeMsg;
import app.integrations.twitch.msg.TwitchChatUniqueModeMsg;
import app.integrations.twitch.msg.TwitchEventMsg;
import app.integrations.twitch.msg.TwitchEventSubDisconnectedMessage;
import app.integrations.twitch.msg.TwitchFollowingMsg;
import app.integrations.twitch.msg.TwitchNewRaidMessage;
import app.integrations.twitch.msg.TwitchNewSubscriberEvent;
import app.integrations.twitch.msg.TwitchNewSubscriberV2Event;
import app.integrations.twitch.msg.TwitchWhisperMsg;
import app.section.events.EventRegistry;
import app.section.events.msg.EventRegistryTriggerMsg;
import app.section.settings.msg.NotifySettingsRequiresRefresh;
import app.utils.PubSub;

import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.json.JSONArray;
import org.json.JSONObject;

@ClientEndpoint
public class TwitchEventSubWebSocket {

	// ---[ CONSTANTS ]---
	private final boolean IS_TEST_RUN = false;
	
	// ---[ ATTRIBUTES ]---
	private Session userSession;
	/**
	 * Time of the most recent inbound traffic, in epoch milliseconds. It is set at construction,
	 * set again in onOpen, and refreshed by every message, keepalives included, so the gap since
	 * the last traffic can be measured from it.
	 */
	private long millisLastTimeMessageReceived = System.currentTimeMillis();
	/**
	 * Empty until a session_welcome message arrives. Every subscribe call sends this value, so
	 * subscriptions are only made after processWelcomeMessage has stored it.
	 */
	private String sessionId = "";
	/**
	 * Keepalive timeout in seconds, taken from the welcome message. It falls back to 10 when the
	 * field is absent, and 10 is also its starting value.
	 */
	private int sessionKeepAliveSeconds = 10;
	/**
	 * Reconnect URL taken from the welcome message, or empty when the message has none.
	 */
	private String sessionReconnectUrl = "";
	/**
	 * Set to true when a subscription fails with 403, or with repeated 401 responses for
	 * channel.follow. Once true, onClose skips posting the disconnect message. No shown code sets
	 * it back to false, so the effect lasts for the life of this instance.
	 */
	private AtomicBoolean shouldNotReconnect = new AtomicBoolean(false);

	// ---[ CONSTRUCTORS ]---
	public TwitchEventSubWebSocket() throws DeploymentException {
		Logger.get().log("Twitch", "Start Twitch EventSub websocket...");

		// Connect to Twitch EventSub service
		try {
			// The container comes from the javax.websocket ContainerProvider lookup, so the
			// WebSocket implementation on the classpath decides how connections and callbacks are
			// run.
			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
			// 5*60*1000 = 300000 ms, which sets the default idle timeout of sessions from this
			// container to five minutes without traffic.
			container.setDefaultMaxSessionIdleTimeout(5*60*1000); 
			// Registers this instance as the annotated endpoint. When the handshake succeeds,
			// onOpen is called with the new session before any message callback.
			container.connectToServer(this, new URI(TwitchApi.toServerUrl(TwitchApi.URL_TWITCH_EVENTSUB)));
		} catch(DeploymentException e) {
			Logger.get().logError("Twitch", "Connecting Twitch EventSub WebSocket: " + e.getMessage());
			// Only a DeploymentException reaches the caller. Any other Exception or Error is
			// logged and swallowed, so the constructor can return normally with no open session.
			throw e;
		} catch(Exception e) {
			Logger.get().logError("Twitch", "Twitch PubSub WebSocket execption error: " + e.getMessage());
		} catch(Error e) {
			Logger.get().logError("Twitch", "Twitch PubSub WebSocket error: " + e.getMessage());
		}

		// Logged on every path that does not rethrow, including after a swallowed exception, so
		// this line alone does not prove that a connection exists.
		Logger.get().log("Twitch", "Start Twitch EventSub websocket... done!");
	}

	// ---[ METHODS ]---
	/**
	 * When the connection is opened, store the session and reset the last message timestamp.
	 */
	@OnOpen
	public void onOpen(Session userSession) {
		Logger.get().log("Twitch", "Twitch EventSub connection opened...");
		// Keeps the session so that kill() can close it later. A reconnect through a new instance
		// gets its own session.
		this.userSession = userSession;
		millisLastTimeMessageReceived = System.currentTimeMillis();
	}

	/**
	 * When an error has occured just log it for now.
	 */
	@OnError
	public void onError(Session userSession, Throwable t) {
		
		// Only logs. It does not close the session, change shouldNotReconnect or post anything, so
		// any reaction to the failure comes through onClose, if the container then closes the
		// connection.
		Logger.get().log("Twitch", "Twitch EventSub error: " + t.getMessage());
	}

	/**
	 * When the connection is getting closed, log the reason and send a disconnect message unless reconnecting is disabled.
	 */
	@OnClose
	public void onClose(Session userSession, CloseReason reason) {
		// Codes 4000 to 4007 are the EventSub-specific close codes and get a readable explanation.
		// Any other code, such as a normal 1000 closure, goes to the default branch, which logs
		// the raw code and the reason phrase.
		switch(reason.getCloseCode().getCode()) {
		case 4000:
			Logger.get().log("Twitch", "EventSub Closed (4000) - Twitch Server issues (" + reason.getReasonPhrase() + ")");
			break;
		case 4001:
			Logger.get().log("Twitch", "EventSub Closed (4001) - Twitch received custom messages which is not allowed. (" + reason.getReasonPhrase() + ")");
			break;
		case 4002:
			Logger.get().log("Twitch", "EventSub Closed (4002) - Twitch did not receive ping pong commmunication. (" + reason.getReasonPhrase() + ")");
			break;
		case 4003:
			Logger.get().log("Twitch", "EventSub Closed (4003) - Twitch did not receive subscription within timeframe. (" + reason.getReasonPhrase() + ")");
			break;
		case 4004:
			Logger.get().log("Twitch", "EventSub Closed (4004) - This connection has been disconnected within the reconnect procedure. (" + reason.getReasonPhrase() + ")");
			break;
		case 4005:
			Logger.get().log("Twitch", "EventSub Closed (4005) - Transient network timeout. (" + reason.getReasonPhrase() + ")");
			break;
		case 4006:
			Logger.get().log("Twitch", "EventSub Closed (4006) - Transient network error. (" + reason.getReasonPhrase() + ")");
			break;
		case 4007:
			Logger.get().log("Twitch", "EventSub Closed (4007) - Reconnect URL is invalid. (" + reason.getReasonPhrase() + ")");
			break;
		default:
			// String.valueOf prints the CloseCode object itself, whose text depends on the
			// implementation, rather than the bare number used in the cases above.
			Logger.get().log("Twitch", "Twitch EventSub closing: " + String.valueOf(reason.getCloseCode()));
			Logger.get().log("Twitch", "Twitch EventSub closing: " + reason.getReasonPhrase());
			break;
		}

		// Send a message to attempt reconnect
		if(this.shouldNotReconnect.get() == false) {
			// Posted for every close code unless shouldNotReconnect is set. Whatever subscribes to
			// TwitchEventSubDisconnectedMessage on PubSub decides what to do next; this class does
			// not reconnect by itself.
			PubSub.get().post(new TwitchEventSubDisconnectedMessage());
		}
	}

	/**
	 * Closes the current session and clears the reference. It is called from subscribe after the
	 * shouldNotReconnect flag has been raised.
	 */
	private void kill() {
		try {
			// The null check lets kill() run more than once, for example when several
			// subscriptions fail in a row, without touching a session that is already gone.
			if(this.userSession != null) {
				this.userSession.close();
			}
		} catch (IOException e) {
		}
		// The IOException from close() is ignored, and the field is cleared in either case.
		this.userSession = null;
	}

	/**
	 * When a message is received, determine its type and process it.
	 */
	@OnMessage
	public void onMessage(String message) {
		// Store the timestamp of the message, so we know the websocket is still alive and receiving information
		this.millisLastTimeMessageReceived = System.currentTimeMillis();

		// Transform message into an easy to read object
		EventSubMessage msg = new EventSubMessage(message);

		// Process the message
		switch(msg.getMessageType()) {
		// The welcome message is the only place where the session id is learned and the
		// subscriptions are sent. Before it arrives, no notifications can come in for this
		// session.
		case "session_welcome":
			processWelcomeMessage(msg);
			break;
		// Keepalive needs no processing. Its only effect is the timestamp refresh that runs for
		// every message.
		case "session_keepalive":
			break;
		// Notifications carry the actual channel events and are dispatched on their subscription
		// type.
		case "notification":
			processEventMessage(msg);
			break;
		// A reconnect request is accepted but not acted on. The connection stays as it is until
		// the server closes it, and that close goes through onClose.
		case "session_reconnect":
			break;
		// Types not listed here, including any the server may add later, match no case and are
		// dropped without a log line.
		case "revocation":
			processRevokeMessage(msg);
			break;
		}
	}

	/** 
	 * Process the welcome message.
	 * This will grab and store some information from it (like sessionid), and will subscribe to the supported events.
	 * 
	 * @param msg
	 * @return	True when everything went fine, false when something went wrong
	 */
	private boolean processWelcomeMessage(EventSubMessage msg) {
		// Returns false, after logging the raw message, when the payload or its session object is
		// missing. In that case no subscription is attempted and sessionId keeps its previous
		// value.
		JSONObject payload = msg.getPayload();
		if(payload != null) {
			JSONObject session = payload.optJSONObject("session");
			if(session != null) {
				// Grab some details
				this.sessionId = session.optString("id");
				// The session id must be stored before the first subscribe call, because every
				// subscription request sends this.sessionId. With an empty id no subscription
				// could be bound to this socket.
				this.sessionKeepAliveSeconds = session.optInt("keepalive_timeout_seconds", 10);
				this.sessionReconnectUrl = session.optString("reconnect_url", "");

				// Subscribe to all events
				
				// Channel specifics
				subscribe("channel.update", "2");
				// Version 2 of channel.follow takes a moderator_user_id condition as well as the
				// broadcaster id. The channel's own id is used for both, so the channel acts as
				// its own moderator.
				subscribe("channel.follow", "2", new JSONObject()
						.put("broadcaster_user_id", TwitchApi.getChannelId())
						.put("moderator_user_id", TwitchApi.getChannelId()));
				// Calls with only a type and a version use the two-argument overload, whose
				// condition is just broadcaster_user_id set to the channel id.
				subscribe("channel.hype_train.begin", "2");
				subscribe("channel.hype_train.progress", "2");
				subscribe("channel.hype_train.end", "2");
				subscribe("channel.goal.begin", "1");
				subscribe("channel.goal.progress", "1");
				subscribe("channel.goal.end", "1");
				subscribe("channel.charity_campaign.start", "1");
				subscribe("channel.charity_campaign.progress", "1");
				subscribe("channel.charity_campaign.stop", "1");
				subscribe("channel.charity_campaign.donate", "1");
				subscribe("channel.prediction.begin", "1");
				subscribe("channel.prediction.progress", "1");
				subscribe("channel.prediction.lock", "1");
				subscribe("channel.prediction.end", "1");
				subscribe("channel.poll.begin", "1");
				subscribe("channel.poll.progress", "1");
				subscribe("channel.poll.end", "1");
				subscribe("channel.unban", "1");
				subscribe("channel.ban", "1");
				subscribe("channel.cheer", "1");
				// Raids are subscribed twice with opposite conditions: this one matches raids
				// coming into the channel, and the next matches raids the channel sends out. Both
				// arrive as channel.raid and reach the same handleRaid.
				subscribe("channel.raid", "1", new JSONObject()
						.put("to_broadcaster_user_id", TwitchApi.getChannelId()));
				// Outgoing raids. handleRaid reads both the from and the to fields, so its local
				// states tell the two directions apart.
				subscribe("channel.raid", "1", new JSONObject()
						.put("from_broadcaster_user_id", TwitchApi.getChannelId()));
				subscribe("channel.ad_break.begin", "1");
				// Shoutout-received needs both a broadcaster and a moderator id in its condition,
				// and both are filled with the channel id.
				subscribe("channel.shoutout.receive", "1", new JSONObject()
						.put("broadcaster_user_id", TwitchApi.getChannelId())
						.put("moderator_user_id", TwitchApi.getChannelId()));
				subscribe("channel.subscribe", "1");
				subscribe("channel.subscription.end", "1");

				// Chat specifics
				subscribe("channel.chat_settings.update", "1", new JSONObject()
						.put("broadcaster_user_id", TwitchApi.getChannelId())
						.put("user_id", TwitchApi.getChannelId()));
				// Chat notifications are bound to a user_id as well as the broadcaster. Using the
				// channel id for both reads chat as the broadcaster.
				subscribe("channel.chat.notification", "1", new JSONObject()
						.put("broadcaster_user_id", TwitchApi.getChannelId())
						.put("user_id", TwitchApi.getChannelId()));
				// Whispers are a user-level subscription, keyed only by user_id, with no
				// broadcaster condition.
				subscribe("user.whisper.message", "1", new JSONObject()
						.put("user_id", TwitchApi.getChannelId()));

				// Rewards specific
				subscribe("channel.channel_points_custom_reward_redemption.add", "1");
				// Automatic reward redemptions use version 2, while custom reward redemptions
				// above use version 1. The two arrive under different types and go to different
				// handlers.
				subscribe("channel.channel_points_automatic_reward_redemption.add", "2");

				// Misc
				subscribe("channel.shoutout.create", "1", new JSONObject()
						.put("broadcaster_user_id", TwitchApi.getChannelId())
						.put("moderator_user_id", TwitchApi.getChannelId()));
				// Online and offline are separate subscriptions. The handlers both post the same
				// event type and differ only in the isLive value.
				subscribe("stream.online", "1");
				subscribe("stream.offline", "1");
				subscribe("channel.channel_points_custom_reward.remove", "1");
				subscribe("channel.channel_points_custom_reward.update", "1");
				subscribe("channel.channel_points_custom_reward.add", "1");
				// Shield mode begin and end each need the moderator id in their condition, set
				// here to the channel id.
				subscribe("channel.shield_mode.begin", "1", new JSONObject()
						.put("broadcaster_user_id", TwitchApi.getChannelId())
						.put("moderator_user_id", TwitchApi.getChannelId()));
				subscribe("channel.shield_mode.end", "1", new JSONObject()
						.put("broadcaster_user_id", TwitchApi.getChannelId())
						.put("moderator_user_id", TwitchApi.getChannelId()));
				subscribe("channel.custom_power_up_redemption.add", "1");
				
				// Update channel chat settings
				TwitchApi.updateChatSettings();

				// For chat connection's state updates
				TwitchApi.updateStates();
			} else {
				// The raw message is logged so that a welcome with an unexpected shape can be
				// inspected. Returning false stops here, before any subscription or chat setting
				// update.
				Logger.get().logError("Twitch", "Twitch EventSub welcome message does not have a session object. Received:\n" + msg.toString());
				return false;
			}
		} else {
			Logger.get().logError("Twitch", "Twitch EventSub welcome message does not have a payload. Received:\n" + msg.toString());
			return false;
		}
		// True only after all subscribe calls and the two TwitchApi updates have run. A failed
		// subscription does not change this result, because subscribe reports its errors only
		// through logging and side effects.
		return true;
	}

	/** 
	 * Calls the normal subscribe but with the broadcaster user id condition set.
	 * 
	 * @param type
	 * @param version
	 */
	private void subscribe(String type, String version) {
		// Builds the default condition. For example, "stream.online" becomes a request with the
		// condition {"broadcaster_user_id": <channel id>}.
		subscribe(type, version, new JSONObject()
				.put("broadcaster_user_id", TwitchApi.getChannelId()));
	}

	/** 
	 * Subscribe to all sorts of events.
	 * 
	 * @param type
	 * @param version
	 * @param condition	JSONObject with the conditional specifics.
	 */
	private void subscribe(String type, String version, JSONObject condition) {
		// Sends one subscription request, bound to the current session id, and receives a String
		// that is then parsed as JSON. Each call waits for its own reply, so the welcome handler
		// sends the subscriptions one after another.
		String result = TwitchApi.subscribeToEventSub(this.sessionId, type, version, condition);
		try {
			// A reply that is not valid JSON throws here and is handled by the catch at the end,
			// which logs it under this type.
			JSONObject resultObj = new JSONObject(result);
			if(resultObj.has("error")) {
				// The status code is read only when the reply has an error field. It falls back to
				// 0, which takes the generic logging branch.
				int errorCode = resultObj.optInt("status", 0);
				// A 403 means the authorization lacks a scope. It creates a notification for the
				// user, stops reconnecting and closes the socket, since reconnecting with the same
				// credentials would meet the same refusal.
				if(errorCode == 403) {
					TwitchApi.createTwitchAuthMissingScopeNotification();
					Logger.get().logError("Twitch", "Could not subscribe to '" + type + "'. The proper scopes are missing in the connection details. Please re-authenticate with Twitch in the settings.");
					// The flag is set before kill(), so that the close callback triggered by
					// closing the session sees it and does not post a disconnect message.
					shouldNotReconnect.set(true);
					kill();
				} else if(errorCode == 401) {
					// A 401 is counted only for channel.follow. For every other type, a 401 leads
					// to no logging and no state change in this method.
					if(type.equalsIgnoreCase("channel.follow")) {
						// Count times trying; this can go wrong with "401 Subcription Failed, Unauthorized" as well
						int tries = TwitchApi.EvenSubError403Counter.incrementAndGet();
						Logger.get().log("Twitch", "Subscription Failed, Unauthorized, try count: " + tries);
						// The counter is shared through TwitchApi and survives across instances.
						// With "> 4", the first four failures only log, and the fifth (tries = 5)
						// stops reconnecting and closes the socket.
						if(tries > 4) {
							Logger.get().log("Twitch", "Unauthorized check, stop trying");
							shouldNotReconnect.set(true);
							kill();
						}
					}
				} else {
					// Other error statuses only log the error and message fields, with "-" when a
					// field is missing. The subscription is skipped and the connection stays open.
					Logger.get().logError("Twitch", "Could not subscribe to '" + type + "': (" + resultObj.optString("error", "-") + ") " + resultObj.optString("message", "-"));
				}
			}
		} catch(Exception e) {
			// Catches a reply that cannot be parsed, and any exception from the handling above, so
			// that one failed subscription does not stop the remaining subscribe calls in
			// processWelcomeMessage.
			Logger.get().logError("Twitch", "Could not subscribe to '" + type + "': " + e.getMessage());
		}
	}

	/** Process the incoming revoke message.
	 * 
	 * @param msg
	 */
	private void processRevokeMessage(EventSubMessage msg) {
		// A revocation is only logged as a warning with its status and type. Nothing is
		// resubscribed, so events of that type stop arriving until a new welcome runs the
		// subscription list again.
		JSONObject payload = msg.getPayload();
		if(payload != null) {
			JSONObject subscription = payload.optJSONObject("subscription");
			if(subscription != null) {
				String status = subscription.optString("status", "Unknown Status");
				String type = subscription.optString("type", "Unknown Type");
				Logger.get().logWarning("Twitch", "Twitch EventSub subscriptions have partly be revoked: " + status + " -> " + type);
			} else {
				// The raw message is logged when the payload has no subscription object, so the
				// malformed revocation can be inspected.
				Logger.get().logError("Twitch", "Twitch EventSub revoke message does not have a subscription object. Received:\n" + msg.toString());
			}
		} else {
			Logger.get().logError("Twitch", "Twitch EventSub revoke message does not have a payload. Received:\n" + msg.toString());
		}
	}

	/**
	 * Process the incoming event message, determine which event has been triggered and trigger the correct handler.
	 * 
	 * @param msg
	 */
	private void processEventMessage(EventSubMessage msg) {
		// A notification without a payload is logged and dropped before any dispatch.
		JSONObject payload = msg.getPayload();
		if(payload == null) {
			Logger.get().logError("Twitch", "Twitch EventSub notification message does not have a payload. Received:\n" + msg.toString());
			return;
		}
		
		// The subscription object gives the event type to dispatch on, and the event object holds
		// the data passed to the handler. Both must be present, or the message is logged and
		// dropped.
		JSONObject subscription = payload.optJSONObject("subscription");
		JSONObject event = payload.optJSONObject("event");
		if(event != null) {
			if(subscription != null) {
				// Dispatches on the subscription type string. Each case must match a type sent in
				// processWelcomeMessage, and a type with no case here is dropped without a log
				// line.
				switch(subscription.optString("type", "Unknown Type")) {
				
				// Chat specifics
				case "channel.chat_settings.update":	
					handleChannelChatSettingsUpdate(event);
					break;
				case "channel.chat.notification":	
					handleChatNotification(event);
					break;
				case "user.whisper.message":	
					handleWhisper(event);
					break;

				// Rewards specific
				case "channel.channel_points_custom_reward_redemption.add":
					handleCustomRewardReceived(event);
					break;
				case "channel.channel_points_automatic_reward_redemption.add":
					handlNormalRewardReceived(event);
					break;
				// Remove, update and add all lead to the same full refresh of the custom reward
				// list, so the handler does not look at what changed.
				case "channel.channel_points_custom_reward.remove":
				case "channel.channel_points_custom_reward.update":
				case "channel.channel_points_custom_reward.add":
					handleCustomRewardRefresh(event);
					break;
				
				// Channel specifics
				case "channel.update":	
					handleChannelUpdate(event);
					break;
				// Cheers go to handleCheer, which updates the last-bits global states and posts a
				// TwitchBitsMsg.
				case "channel.cheer":	// For Bits
					handleCheer(event);
					break;
				case "channel.follow":	
					handleChannelFollow(event);
					break;
				case "channel.hype_train.begin":	// For HypeTrains
					handleHypeTrainBegin(event);
					break;
				case "channel.hype_train.progress":	// For HypeTrains
					handleHypeTrainProgress(event);
					break;
				case "channel.hype_train.end":	// For HypeTrains
					handleHypeTrainEnd(event);
					break;
				case "channel.goal.begin":
					handleGoalBegin(event);
					break;
				case "channel.goal.progress":
					handleGoalProgress(event);
					break;
				case "channel.goal.end":
					handleGoalEnd(event);
					break;
				case "channel.charity_campaign.start":
					handleCharityCampaignBegin(event);
					break;
				case "channel.charity_campaign.progress":
					handleCharityCampaignProgress(event);
					break;
				case "channel.charity_campaign.stop":
					handleCharityCampaignEnd(event);
					break;
				case "channel.charity_campaign.donate":
					handleCharityCampaignDonation(event);
					break;
				case "channel.prediction.begin":
					handlePredictionBegin(event);
					break;
				case "channel.prediction.progress":
					handlePredictionProgress(event);
					break;
				case "channel.prediction.lock":
					handlePredictionLock(event);
					break;
				case "channel.prediction.end":
					handlePredictionEnd(event);
					break;
				case "channel.poll.begin":
					handlePollBegin(event);
					break;
				case "channel.poll.progress":
					handlePollProgress(event);
					break;
				case "channel.poll.end":
					handlePollEnd(event);
					break;
				case "channel.unban":
					handleChannelUnban(event);
					break;
				case "channel.ban":
					handleChannelBan(event);
					break;
				// Both subscriptions to channel.raid end here, whichever direction matched.
				case "channel.raid":	// If a raid is incoming
					handleRaid(event);
					break;
				case "channel.ad_break.begin":	// If ad break starts
					handleAdBreakBegin(event);
					break;
				case "channel.shoutout.receive":	// If you get a shoutout
					handleShoutoutReceived(event);
					break;
				case "channel.subscription.end":	// If someone's sub ends
					handleSubscriptionEnd(event);
					break;
					
				// Subscription specific
				case "channel.subscribe":	// New Sub event
					handleNewSub(event);
					break;
					
				// Misc
				case "channel.shoutout.create":	// If you do a shoutout to someone
					handleShoutoutCreation(event);
					break;
				case "stream.online":
					handleStreamOnline(event);
					break;
				case "stream.offline":
					handleStreamOffline(event);
					break;
				case "channel.shield_mode.begin":
					handleShieldModeBegin(event);
					break;
				case "channel.shield_mode.end":
					handleShieldModeEnd(event);
					break;
				case "channel.custom_power_up_redemption.add":
					handlePowerUp(event);
					break;
				}
			} else {
				Logger.get().logError("Twitch", "Twitch EventSub revoke message does not have a subscription object. Received:\n" + msg.toString());
			}
		} else {
			Logger.get().logError("Twitch", "Twitch EventSub revoke message does not have an event object. Received:\n" + msg.toString());
		}
	}
	
	/**
	 * Turns one field into a String by its runtime type: an Integer becomes its decimal digits, a
	 * Boolean becomes "1" or "0", and a String is returned as it is. A missing key, a JSON null
	 * (stored by org.json as JSONObject.NULL) or any other type, such as a Long, a Double or a
	 * nested object, gives "". For example, a bits value of 500 gives "500" and is_prime true
	 * gives "1".
	 */
	private String getObjectToStringFromJson(JSONObject obj, String key) {
		if(obj.has(key)) {
			Object attributeObject = obj.opt(key);
			if(attributeObject == null) {
				return "";
			} 
			
			else if(attributeObject instanceof Integer) {
				return "" + (Integer)attributeObject;
			} else if(attributeObject instanceof Boolean) {
				boolean isSet = ((Boolean) attributeObject).booleanValue();
				return isSet ? "1" : "0";
			} else if(attributeObject instanceof String) {
				return (String)attributeObject;
			}
		} 

		return "";
	}
	
	/**
	 * Copies the redeemer and the custom power-up fields into local states and triggers the
	 * registry directly instead of posting to PubSub. Each field is read through
	 * getObjectToStringFromJson, so missing values become "".
	 */
	private void handlePowerUp(JSONObject event) {
		String userId = getObjectToStringFromJson(event, "user_id");
        String userLogin = getObjectToStringFromJson(event, "user_login");
        String userName = getObjectToStringFromJson(event, "user_name");
        String userInput = getObjectToStringFromJson(event, "user_input");
        String status = getObjectToStringFromJson(event, "status");
        
        String powerUpId = "";
        String powerUpTitle = "";
        String powerUpBits = "";
        String powerUpPrompt = "";
        
        // Custom power up data
        JSONObject customPowerUp = event.optJSONObject("custom_power_up");
        // When custom_power_up is absent, the id, title, bits and prompt stay at their empty
        // defaults, and the event is still triggered with those values.
        if(customPowerUp != null) {
        	powerUpId = getObjectToStringFromJson(customPowerUp, "id");
            powerUpTitle = getObjectToStringFromJson(customPowerUp, "title");
            powerUpBits = getObjectToStringFromJson(customPowerUp, "bits");
            powerUpPrompt = getObjectToStringFromJson(customPowerUp, "prompt");
        }
		
		// Create local states
        LocalStates localState = new LocalStates();
        localState.add(TwitchStates.LOCAL_STATE_POWERUP_USER_ID.code, userId);
        localState.add(TwitchStates.LOCAL_STATE_POWERUP_USER_LOGIN.code, userLogin);
        localState.add(TwitchStates.LOCAL_STATE_POWERUP_USER_DISPLAY_NAME.code, userName);
        localState.add(TwitchStates.LOCAL_STATE_POWERUP_USER_INPUT.code, userInput);
        localState.add(TwitchStates.LOCAL_STATE_POWERUP_ID.code, powerUpId);
        localState.add(TwitchStates.LOCAL_STATE_POWERUP_TITLE.code, powerUpTitle);
        localState.add(TwitchStates.LOCAL_STATE_POWERUP_BITS.code, powerUpBits);
        localState.add(TwitchStates.LOCAL_STATE_POWERUP_PROMPT.code, powerUpPrompt);
        localState.add(TwitchStates.LOCAL_STATE_POWERUP_STATUS.code, status);
        
        // Pass event to event registry
        EventRegistryTriggerMsg msg = new EventRegistryTriggerMsg(OnTwitchPowerUpEvent.TYPE);
        // Besides the local states, the title is attached as "title" data, which registry
        // listeners can match on.
        msg.setLocalStates(localState);
        msg.addData("title", powerUpTitle);
        // Unlike most handlers here, this one calls EventRegistry.triggerEvents synchronously and
        // does not go through PubSub.
        EventRegistry.get().triggerEvents(msg);
        
        Logger.get().log("Twitch", "Power Up!" + 
        							"\n          User:           " + userName +
        							"\n          User Input:     " + userInput +
        							"\n          Power Up:       " + powerUpTitle + 
        							"\n          Bits:           " + powerUpBits);
	}
	
	/**
	 * Sets the global shield mode state to "On" and triggers the shield mode event through the
	 * registry.
	 */
	private void handleShieldModeBegin(JSONObject event) {
		// Set the internal state
		StateAwarenessManager.getInstance().updateState(States.TWITCH_SHIELD_MODE.id, "On");
		Logger.get().log("Twitch", "Shield Mode Enabled ");
		
		// Pass event to event registry
        EventRegistryTriggerMsg msg = new EventRegistryTriggerMsg(OnTwitchShieldModeEvent.TYPE);
        // Begin sends state 0 and handleShieldModeEnd sends state 1. Listeners that branch on this
        // value depend on that exact pairing.
        msg.addData("state", 0); 
        EventRegistry.get().triggerEvents(msg);
	}
	
	private void handleShieldModeEnd(JSONObject event) {
		// Set the internal state
		StateAwarenessManager.getInstance().updateState(States.TWITCH_SHIELD_MODE.id, "Off");
		Logger.get().log("Twitch", "Shield Mode Disabled ");
		
		// Pass event to event registry
        EventRegistryTriggerMsg msg = new EventRegistryTriggerMsg(OnTwitchShieldModeEvent.TYPE);
        // The end of shield mode sends state 1, the counterpart of the 0 sent at begin.
        msg.addData("state", 1); 
        EventRegistry.get().triggerEvents(msg);
	}

	/**
	 * Handles only the four subscription-related notice types. A blank notice_type leaves the
	 * method with nothing posted, and any other type logs and returns early. For a handled type,
	 * the type-specific fields are added first, then the chatter, message and source fields that
	 * all four share, and then one TwitchEventMsg is posted.
	 */
	private void handleChatNotification(JSONObject event) {
		String noticeType = event.optString("notice_type", "");
		if(!noticeType.isBlank()) {
			LocalStates localState = new LocalStates();
			// The type code is 0 for sub, 1 for resub, 2 for sub_gift and 3 for
			// community_sub_gift. It stays -1 when the matching nested key is missing, and the
			// notification is still posted with only the shared fields.
			int type = -1;
			switch(noticeType) {
			case "sub":
				// The nested object is read only when its key exists. The inner null check also
				// skips it when the key holds something other than an object.
				if(event.has("sub")) {
					type = 0;
					JSONObject subJson = event.optJSONObject("sub");
					if(subJson != null) {
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TIER.code, getObjectToStringFromJson(subJson, "sub_tier"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_PLAN.code, getObjectToStringFromJson(subJson, "sub_plan"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_ISPRIME.code, (subJson.optBoolean("is_prime", false) ? "1" : "0"));
						// optInt gives 0 when duration_months is missing, so the local state then
						// holds "0" and not an empty string.
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_DURATION_MONTHS.code, "" + subJson.optInt("duration_months"));
					}
				}
				break;
			case "resub":
				if(event.has("resub")) {
					type = 1;
					JSONObject subJson = event.optJSONObject("resub"); 
					if(subJson != null) {
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TIER.code, getObjectToStringFromJson(subJson, "sub_tier"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_PLAN.code, getObjectToStringFromJson(subJson, "sub_plan"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_ISPRIME.code, (subJson.optBoolean("is_prime", false) ? "1" : "0"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_DURATION_MONTHS.code, "" + subJson.optInt("duration_months"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_ISGIFT.code, (subJson.optBoolean("is_gift", false) ? "1" : "0"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_CUMULATIVE_MONTHS.code, "" + subJson.optInt("cumulative_months"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_STREAK_MONTHS.code, "" + subJson.optInt("streak_months"));
						
						// The gifter fields are filled either from the gift data or, for an
						// anonymous gifter, from fixed placeholder texts. The anonymous branch writes
						// the placeholder into the last-sub-gifter and last-resub global states; the
						// other branch writes the gifter for gifts and the resubscriber as last resub.
						boolean isAnonymous = subJson.optBoolean("gifter_is_anonymous", false);
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_ISANONYMOUSE.code, (isAnonymous ? "1" : "0"));
						if(isAnonymous) {
							localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_ID.code, "Anonymous User ID");
							localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_LOGIN.code, "Anonymouse User Login");
							localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_USERNAME.code, "Anonymouse User Name");
							StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, "Anonymouse User Name");
							StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_RESUB.id, "Anonymouse User Name");
						} else {
							localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_ID.code, subJson.optString("gifter_user_id"));
							localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_LOGIN.code, subJson.optString("gifter_user_login"));
							localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_GIFTER_USERNAME.code, subJson.optString("gifter_user_name"));
							if(subJson.optBoolean("is_gift", false)) {
								StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, subJson.optString("gifter_user_name"));
							}
							StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_RESUB.id, event.optString("chatter_user_name"));
						}
					}
				}
				break;
			// For a single gifted sub, the recipient's name is written to the last-resub global
			// state. The gifter, who is the chatter here, is written to last-sub-gifter further
			// down when type is 2.
			case "sub_gift":
				if(event.has("sub_gift")) {
					type = 2;
					JSONObject subJson = event.optJSONObject("sub_gift");
					if(subJson != null) {
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TIER.code, getObjectToStringFromJson(subJson, "sub_tier"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_PLAN.code, getObjectToStringFromJson(subJson, "sub_plan"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_DURATION_MONTHS.code, "" + subJson.optInt("duration_months"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_CUMULATIVE_TOTAL.code, "" + subJson.optInt("cumulative_total"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_RECIPIENT_ID.code, subJson.optString("recipient_user_id"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_RECIPIENT_LOGIN.code, subJson.optString("recipient_user_login"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_RECIPIENT_USERNAME.code, subJson.optString("recipient_user_name"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_COMMUNITY_GIFT_ID.code, subJson.optString("community_gift_id"));
						StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_RESUB.id, subJson.optString("recipient_user_name"));
					}
				}
				break;
			case "community_sub_gift":
				if(event.has("community_sub_gift")) {
					// A community gift carries the number of gifted subs in total, stored as the
					// gift amount. The cumulative_total field is stored separately and defaults to
					// 0 when missing.
					type = 3;
					JSONObject subJson = event.optJSONObject("community_sub_gift");
					if(subJson != null) {
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TIER.code, getObjectToStringFromJson(subJson, "sub_tier"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_PLAN.code, getObjectToStringFromJson(subJson, "sub_plan"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_COMMUNITY_GIFT_AMOUNT.code, "" + subJson.optInt("total"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_COMMUNITY_GIFT_ID.code, subJson.optString("id"));
						localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_CUMULATIVE_TOTAL.code, "" + subJson.optInt("cumulative_total"));
					}
				}
				break;
			default:
				// Unsupported notice types return here, so no local states are posted for them and
				// only this log line remains.
				Logger.get().log("Twitch", "Chat Notification (Notify ID = " + noticeType + ") - Specific notice type is currently not available.");
				return;
			}
			
			// Local state definitions
			localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_TYPE.code, noticeType);
			// The variable named chatterLogin is filled from chatter_user_name. The last-sub-gifter
			// global state therefore receives the display name; the login local state uses
			// chatter_user_login.
			String chatterId = event.optString("chatter_user_id");
			String chatterLogin = event.optString("chatter_user_name");
			// For an anonymous chatter, the id and login are replaced with fixed placeholder texts
			// before they are stored.
			boolean isAnonymous = event.optBoolean("chatter_is_anonymous", false);
			if(isAnonymous) {
				chatterId = "Anonymous User ID";
				chatterLogin = "Anonymouse User Login";
			}
			localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ID.code, chatterId);
			localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_LOGIN.code, isAnonymous ? chatterLogin : event.optString("chatter_user_login"));
			localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_USER_ISANONYMOUS.code, (isAnonymous ? "1" : "0"));
			
			// Only the gift types record the chatter as the last sub gifter. For sub and resub the
			// chatter is the subscriber, so this global state is left alone.
			if(type == 2) {
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, chatterLogin);
			} else if(type == 3) {
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, chatterLogin);
			}
			
			// The chat message text is taken only from message.text when message is an object.
			// Otherwise the local state gets "".
			String message = "";
			if(event.has("message")) {
				JSONObject messageJson = event.optJSONObject("message");
				if(messageJson != null) {
					if(messageJson.has("text")) {
						message = messageJson.optString("text");
					}
				}
			}
			localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_MESSAGE.code, message);
			localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SYSTEM_MESSAGE.code, event.optString("system_message"));
			
			localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_IS_YOU.code, "1"); // Default is '1', becomes '0' as soon as any source broadcaster field is set
			localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_ID.code, "");
			localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_LOGIN.code, "");
			localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_USERNAME.code, "");
			
			// The source fields are taken only when the key is present and not JSON null. A
			// notification whose source fields are null keeps the empty defaults and SOURCE_IS_YOU
			// "1". For example, source_broadcaster_user_id "123" gives SOURCE_ID "123" and a
			// SOURCE_IS_YOU entry of "0".
			if(event.has("source_broadcaster_user_id") && !event.isNull("source_broadcaster_user_id")) {
				localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_ID.code, event.optString("source_broadcaster_user_id"));
				localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_IS_YOU.code, "0");
			}
			if(event.has("source_broadcaster_user_login") && !event.isNull("source_broadcaster_user_login")) {
				localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_LOGIN.code, event.optString("source_broadcaster_user_login"));
				localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_IS_YOU.code, "0");
			}
			if(event.has("source_broadcaster_user_name") && !event.isNull("source_broadcaster_user_name")) {
				localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_USERNAME.code, event.optString("source_broadcaster_user_name"));
				localState.add(TwitchStates.LOCAL_STATE_CHAT_NOTIFICATION_SUBS_SOURCE_IS_YOU.code, "0");
			}
			
			// Trigger the event in the event system
			PubSub.get().post(new TwitchEventMsg("ChatNotificationsSubEvent", OnTwitchChatNotificationSubEvent.TYPE, localState));
			// The log prints the chatter's display name, since chatterLogin holds
			// chatter_user_name.
			Logger.get().log("Twitch", "Chat Notification (Notify ID = " + noticeType + ")" + 
										"\n          Chatter Name:    " + chatterLogin);
		}
	}
	
	/**
	 * Reads the sender fields, with "" when missing, and the message text from the nested whisper
	 * object.
	 */
	private void handleWhisper(JSONObject event) {
		String whisperUserId = event.optString("from_user_id", "");
		String whisperUserLogin = event.optString("from_user_login", "");
		String whisperUserName = event.optString("from_user_name", "");
		String whisperMessage = "";
		
		if(event.has("whisper")) {
			// getJSONObject throws a JSONException if whisper exists but is not an object. Nothing
			// in this method catches it.
			JSONObject wJson = event.getJSONObject("whisper");
			if(wJson != null) {
				whisperMessage = wJson.optString("text");
			}
		}
		
		// Set the internal state
		StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_WHISPER_NAME.id, whisperUserName);
		// The global last-whisper states are set before the message is posted, so listeners
		// reading them on receiving the message see the new values.
		StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_WHISPER_MESSAGE.id, whisperMessage);

		// Local states
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_WHISPER_SENDER_ID.code, whisperUserId);
		localState.add(TwitchStates.LOCAL_STATE_WHISPER_SENDER_LOGIN.code, whisperUserLogin);
		localState.add(TwitchStates.LOCAL_STATE_WHISPER_SENDER_DISPLAY_NAME.code, whisperUserName);
		localState.add(TwitchStates.LOCAL_STATE_WHISPER_MESSAGE.code, whisperMessage);
				
		// Pass the twitch event to the PubSub system
		TwitchWhisperMsg twitchWhisperMsg = new TwitchWhisperMsg(whisperUserName, whisperMessage);
		twitchWhisperMsg.setLocalStates(localState);
		// Posted as a TwitchWhisperMsg that carries both the name and message in its constructor
		// and the local states.
		PubSub.get().post(twitchWhisperMsg);

		Logger.get().log("Twitch", "Whisper received from " + whisperUserName + " with message: " + whisperMessage);
	}

	/**
	 * Handles automatic (built-in) channel point rewards. An event without a reward object is
	 * ignored without a log line. The redemption is published twice: once as the V2 reward event
	 * and once as the older channel-point redemption message, both carrying the same LocalStates
	 * instance.
	 */
	private void handlNormalRewardReceived(JSONObject event) {
		if(event.has("reward")) {
			String userId = event.optString("user_id", "");
			String userLogin = event.optString("user_login", "");
			String userName = event.optString("user_name", "");
			
			JSONObject rewardJson = event.getJSONObject("reward");
			// An automatic reward has no title of its own, so the type code is mapped to a
			// readable title below. A missing type becomes "Unknown".
			String rewardType = rewardJson.optString("type", "Unknown");
			// The cost comes from channel_points, not cost as in custom rewards, and is -1 when
			// missing.
			int rewardCost = rewardJson.optInt("channel_points", -1);
			
			String rewardTitle = "-";
			// The comparisons ignore case. An unrecognized type code is used unchanged as the
			// title, so a new automatic reward type still gets a non-empty title.
			if(rewardType.equalsIgnoreCase("single_message_bypass_sub_mode")) {
				rewardTitle = "Send a Message in Sub Only Mode";
			} else if(rewardType.equalsIgnoreCase("send_highlighted_message")) {
				rewardTitle = "Highlight My Message";
			} else if(rewardType.equalsIgnoreCase("random_sub_emote_unlock")) {
				rewardTitle = "Unlock Random Sub Emote";
			} else if(rewardType.equalsIgnoreCase("chosen_sub_emote_unlock")) {
				rewardTitle = "Choose an Emote to Unlock";
			} else if(rewardType.equalsIgnoreCase("chosen_modified_sub_emote_unlock")) {
				rewardTitle = "Modify a Single Emote";
			} else {
				rewardTitle = rewardType;
			}
			
			StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_CHANNEL_POINTS_PERSON.id, userName);
			String userInput = "";
			// message is read only when it is a JSON object with a text field. A non-object value
			// is logged as a warning, and the user input stays "".
			if(event.has("message") && !event.isNull("message")) {
				if(event.get("message") instanceof JSONObject) {
					JSONObject msgJson = event.getJSONObject("message");
					userInput = msgJson.optString("text");
				} else {
					Logger.get().logWarning("Twitch", "Received unexpected format: " + event.get("message"));
				}
			}
			StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE.id, userInput);
			
			// Local states
			LocalStates localState = new LocalStates();
			// Both the V2 reward keys and the older CHANNELPOINT_REDEMPTION keys go into one
			// LocalStates, because both messages below share it. The reward id slot holds the type
			// code, since automatic rewards have no id.
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_ID.code, userId);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_LOGIN.code, userLogin);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_NAME.code, userName);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_INPUT.code, userInput);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_ID.code, rewardType);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_TITLE.code, rewardTitle);
			// The status local state is never set on this path, unlike handleCustomRewardReceived.
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_PROMPT.code, "");	// There is no prompt for basic rewards
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_COST.code, "" + rewardCost);
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_LOGIN.code, userLogin);
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_DISPLAY_NAME.code, userName);
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_REWARD_TITLE.code, rewardTitle);
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_REWARD_COST.code, "" + rewardCost);
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_MESSAGE.code, userInput);
			// For automatic rewards the older redemption id receives the type code. The custom
			// reward path puts the reward title there instead.
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_ID.code, rewardType);

			// Trigger the event in the event system
			PubSub.get().post(new TwitchEventMsg("CustomRewardRedeemedV2Event", OnTwitchRewardEvent.TYPE, localState));
			Logger.get().log("Twitch", "Default Reward Triggered (id = " +  localState.get(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_ID.code) + ")" + 
					   			   "\n          Reward Title: " + localState.get(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_TITLE.code) +
					   			   "\n          User Name:    " + localState.get(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_NAME.code));
			
			// Old event trigger
			try {
				// The older message is wrapped in try/catch, so a failure building or posting it
				// is logged and does not affect the V2 event already posted above.
				TwitchChannelPointsRedemptionMsg msg = new TwitchChannelPointsRedemptionMsg(userName, rewardTitle);
				msg.setEventType("ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT");
				msg.setLocalStates(localState);
				PubSub.get().post(msg);
				
			} catch (Exception e) {
				Logger.get().logError("Twitch", "Failed to trigger old event for channel points");
			}
		}	
	}

	/**
	 * When a new subscription is received, grab all important information and trigger the correct events.
	 * 
	 * @param event
	 */
	private void handleNewSub(JSONObject event) {
		// Local states
		LocalStates localStates = new LocalStates();
		
		// Subscriber information
		String userId = event.optString("user_id", "");
		// All user fields default to "" when missing. The tier field holds the plan code and is
		// converted to a number below.
		String userLogin = event.optString("user_login", "");
		String userName = event.optString("user_name", "");
		// The plan code string is stored as it is in the plan-code local state and is also used to
		// work out the numeric tier.
		String subplan = event.optString("tier", "");
		boolean isGift = event.optBoolean("is_gift", false);
		int tier = 0;
		
		// Find out the tier from the plan
		if(subplan != null && !subplan.isEmpty()) {
			// The tier number comes from TwitchApi.getTierFromSubPlanId. An empty or missing plan
			// leaves tier at 0.
			tier = TwitchApi.getTierFromSubPlanId(subplan);
		}
		
		// Change internal information
		StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, userName);

		// Sub Type 
		int subType = -1;	// variable for type
		// The subscription type code is 3 for a gift and 1 for a normal new sub. channel.subscribe
		// never produces the resub code here.
		if(isGift) {
			subType = 3;
		} else {
			subType = 1;	// 1 for normal sub, not resub
		}
		
		localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_IS_GIFT.code, (isGift ? "1" : "0"));
		// The same LocalStates instance goes to both messages below, so they carry identical local
		// data.
		localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_PLAN_CODE.code, subplan);
		localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_TYPE.code, "" + subType);
		localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_DISPLAY_NAME.code, userName);
		localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_LOGIN.code, userLogin);
		localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_V2_SUBSCRIBER_ID.code, userId);

		try {
			// Make an event 
			TwitchNewSubscriberEvent msg = new TwitchNewSubscriberEvent("Unknown Gifter", userName, subType, tier);
			msg.setEventType("ON_TWITCH_NEW_SUB_EVENT");
			msg.setLocalStates(localStates);
			PubSub.get().post(msg);
		} catch(Exception e) { }
		
		try {
			// Make an new event
			TwitchNewSubscriberV2Event msg = new TwitchNewSubscriberV2Event(userName, subType, tier, isGift);
			msg.setEventType(OnNewSubscriberV2Event.TYPE);
			msg.setLocalStates(localStates);
			PubSub.get().post(msg);
		} catch(Exception e) { }
		
		// Only the log text shows whether the sub was a gift.
		String logIsGift = isGift ? " (Gift)" : "";
		Logger.get().log("Twitch", "New Subscription" + logIsGift + " from " + userName + " (Tier = " + tier + ") ");
	}

	/**
	 * When the custom rewards get changed on the Twitch side, we should update the local list here.
	 * 
	 * @param event
	 */
	private void handleCustomRewardRefresh(JSONObject event) {
		// Refresh all custom channel rewards
		TwitchApi.updateCustomRewards(new ResultListener() {
			// The first of two custom reward refreshes, called with the flag set to true. Each
			// listener works on its own, so a single change on Twitch can post
			// NotifySettingsRequiresRefresh twice.
			@Override
			public void onSuccess(Object object) {
				Logger.get().log("Twitch", "Twitch Sided change in the Custom Rewards. Custom Rewards List updated.");  
				// A settings refresh is requested only after the list has been updated. The false
				// argument is passed the same way in both listeners.
				PubSub.get().post(new NotifySettingsRequiresRefresh(false));
			}
			@Override
			public void onFailed(int code, String message, Object object) {
				Logger.get().logError("Twitch", "Twitch Sided change in the Custom Rewards. Could not refresh information. Error:\n" + message);  
			}
		}, true);
		
		// Refresh all custom channel rewards
		TwitchApi.updateCustomRewards(new ResultListener() {
			// The second refresh, called with the flag set to false. It is not chained to the
			// first; the two calls are issued one after the other without waiting.
			@Override
			public void onSuccess(Object object) {
				Logger.get().log("Twitch", "Twitch Sided change in the Custom Rewards. Custom Rewards List updated.");  
				PubSub.get().post(new NotifySettingsRequiresRefresh(false));
			}
			@Override
			public void onFailed(int code, String message, Object object) {
				Logger.get().logError("Twitch", "Twitch Sided change in the Custom Rewards. Could not refresh information. Error:\n" + message); 
			}
		}, false);
	}
	
	private void handleStreamOffline(JSONObject event) {
		// Local states
		LocalStates localState = new LocalStates();
		// The stream state uses the literal key "isLive", with "0" for offline and "1" for online.
		// Both handlers post the same event type, and only this value tells them apart.
		localState.add("isLive", "0");
		
		PubSub.get().post(new TwitchEventMsg("StreamOnlineOfflineEvent", OnTwitchStreamOnlineOfflineEvent.TYPE, localState)); 
	}
	
	/**
	 * Mirrors handleStreamOffline, posting the same event type with isLive set to "1".
	 */
	private void handleStreamOnline(JSONObject event) {
		// Local states
		LocalStates localState = new LocalStates();
		localState.add("isLive", "1");
		
		PubSub.get().post(new TwitchEventMsg("StreamOnlineOfflineEvent", OnTwitchStreamOnlineOfflineEvent.TYPE, localState)); 
	}
	
	private void handleShoutoutCreation(JSONObject event) {
		// Grab json items for local state
		LocalStates localState = new LocalStates();
		// For a created shoutout, the to_broadcaster fields are the channel that received the
		// shoutout, and "" is used when a field is missing.
		String userId = event.optString("to_broadcaster_user_id", "");
		String userLogin = event.optString("to_broadcaster_user_login", "");
		String userName = event.optString("to_broadcaster_user_name", "");
		
		localState.add(TwitchStates.LOCAL_STATE_CREATE_SHOUTOUT_TO_USER_ID.code, userId);
		localState.add(TwitchStates.LOCAL_STATE_CREATE_SHOUTOUT_TO_USER_LOGIN.code, userLogin);
		localState.add(TwitchStates.LOCAL_STATE_CREATE_SHOUTOUT_TO_USER_NAME.code, userName);
		
		PubSub.get().post(new TwitchEventMsg("ShoutoutCreatedEvent", OnTwitchShoutoutCreateEvent.TYPE, localState)); 
	}

	/**
	 * When a custom reward is received, grab all important information and trigger the correct event.
	 * 
	 * @param event
	 */
	private void handleCustomRewardReceived(JSONObject event) {
		// Handles custom reward redemptions and publishes them three ways: the V2 reward event,
		// the custom-reward event, and the older channel-point redemption message. Each gets its
		// own LocalStates. An event without a reward object is ignored.
		if(event.has("reward")) {
			String userId = event.optString("user_id", "");
			String userLogin = event.optString("user_login", "");
			String userName = event.optString("user_name", "");
			String userInput = event.optString("user_input", "");
			// A missing status becomes "Error", and a missing reward id, title or prompt becomes
			// "Unknown".
			String statusString = event.optString("status", "Error");

			JSONObject rewardJson = event.getJSONObject("reward");
			String rewardId = rewardJson.optString("id", "Unknown");
			String rewardTitle = rewardJson.optString("title", "Unknown");
			String rewardPrompt = rewardJson.optString("prompt", "Unknown");
			// The custom reward cost is read from cost, with -1 when missing. The automatic reward
			// path reads channel_points instead.
			int rewardCost = rewardJson.optInt("cost", -1);

			// Set the userinfo
			StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_CHANNEL_POINTS_PERSON.id, userName);
			// The last-redeemer global states are written before any event is posted, so listeners
			// reading them see this redemption.
			StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE.id, userInput);

			// Local state updates
			LocalStates localState = new LocalStates();
			// The first LocalStates holds only V2 keys, including the status, for the
			// CustomRewardRedeemedV2Event.
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_ID.code, userId);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_LOGIN.code, userLogin);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_NAME.code, userName);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_INPUT.code, userInput);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_STATUS.code, statusString);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_ID.code, rewardId);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_TITLE.code, rewardTitle);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_PROMPT.code, rewardPrompt);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_COST.code, "" + rewardCost);

			// Trigger the event in the event system
			PubSub.get().post(new TwitchEventMsg("CustomRewardRedeemedV2Event", OnTwitchRewardEvent.TYPE, localState));
			Logger.get().log("Twitch", "Custom Reward Triggered (id = " +  localState.get(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_ID.code) + ")" + 
					   			   "\n          Reward Title:          " + localState.get(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_TITLE.code) +
					   			   "\n          User Input:            " + localState.get(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_INPUT.code) + 
					   			   "\n          User Name:             " + localState.get(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_NAME.code) +
					   			   "\n          Status:             " + localState.get(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_STATUS.code));

			// Just call the old event as well
			localState = new LocalStates();
			// A new LocalStates is created before the custom-reward event, so its keys do not mix
			// with the V2 set posted above.
			localState.add(TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_ID.code, userId);
			localState.add(TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_LOGIN.code, userLogin);
			localState.add(TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_NAME.code, userName);
			localState.add(TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_USER_INPUT.code, userInput);
			localState.add(TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_ID.code, rewardId);
			localState.add(TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_TITLE.code, rewardTitle);
			localState.add(TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_PROMPT.code, rewardPrompt);
			localState.add(TwitchStates.LOCAL_STATE_CUSTOM_REWARD_REDEEMED_REWARD_COST.code, "" + rewardCost);

			// Trigger the event in the event system
			PubSub.get().post(new TwitchEventMsg("CustomRewardRedeemedEvent", OnTwitchCustomRewardRedemptionEvent.TYPE, localState)); 

			// Old event trigger
			localState = new LocalStates();
			// The third LocalStates combines the older channel-point keys with the full V2 set, so
			// listeners of the older message can read either naming.
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_LOGIN.code, userLogin);
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_DISPLAY_NAME.code, userName);
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_REWARD_TITLE.code, rewardTitle);
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_REWARD_COST.code, "" + rewardCost);
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_MESSAGE.code, userInput);
			// For custom rewards the older redemption id holds the reward title, not the reward
			// id.
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_ID.code, rewardTitle);
			// Add all the new state definitions as well
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_ID.code, userId);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_LOGIN.code, userLogin);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_NAME.code, userName);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_USER_INPUT.code, userInput);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_STATUS.code, statusString);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_ID.code, rewardId);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_TITLE.code, rewardTitle);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_PROMPT.code, rewardPrompt);
			localState.add(TwitchStates.LOCAL_STATE_REWARD_V2_REDEEMED_REWARD_COST.code, "" + rewardCost);
		
			// Unlike the automatic reward path, this post is not wrapped in try/catch.
			TwitchChannelPointsRedemptionMsg msg = new TwitchChannelPointsRedemptionMsg(userName, rewardTitle);
			msg.setEventType("ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT");
			msg.setLocalStates(localState);
			PubSub.get().post(msg);
		}
	}
	
	/**
	 * Copies the user fields, the tier and a gift flag into local states and posts the
	 * subscription end event.
	 */
	private void handleSubscriptionEnd(JSONObject event) {
		// Grab json items for local state
		String userId = event.optString("user_id", "");
		String userLogin = event.optString("user_login", "");
		String userName = event.optString("user_name", "");
		// The tier is passed on as the raw string from the event, with no conversion to a number
		// as in handleNewSub.
		String tier = event.optString("tier", "");
		// The boolean is_gift becomes "1" or "0", and false is used when the field is missing.
		String is_gift = event.optBoolean("is_gift", false) ? "1" : "0";
		
		// Create the state for defining local variables known in this event specific scope
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_USER_ID.code, userId);
		localState.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_USER_LOGIN.code, userLogin);
		localState.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_USER_NAME.code, userName);
		localState.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_TIER.code, tier);
		localState.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_END_IS_GIFT.code, is_gift);
		
		// Trigger the event in the event system but first convert to event structure to add the local states
		PubSub.get().post(new TwitchEventMsg("SubscriptionEndEvent", OnTwitchSubscriptionEndEvent.TYPE, localState));
		Logger.get().log("Twitch", userName + "'s subscription Ended ");
	}
	
	/**
	 * Reads the broadcaster who gave the shoutout, the viewer count and the start time, and posts
	 * the shoutout-received event.
	 */
	private void handleShoutoutReceived(JSONObject event) {
		// Grab json items for local state
		String userId = event.optString("from_broadcaster_user_id", "");
		String userLogin = event.optString("from_broadcaster_user_login", "");
		String userName = event.optString("from_broadcaster_user_name", "");
		// A missing viewer_count becomes -1, which ends up in the local state and the log as the
		// text "-1".
		int viewer_count = event.optInt("viewer_count", -1);
		String started_at = event.optString("started_at", "");
		
		// Create the state for defining local variables known in this event specific scope
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_SHOUTOUT_USER_ID.code, userId);
		localState.add(TwitchStates.LOCAL_STATE_SHOUTOUT_USER_LOGIN.code, userLogin);
		localState.add(TwitchStates.LOCAL_STATE_SHOUTOUT_USER_NAME.code, userName);
		localState.add(TwitchStates.LOCAL_STATE_SHOUTOUT_STARTED_AT.code, started_at);
		localState.add(TwitchStates.LOCAL_STATE_SHOUTOUT_VIEWER_COUNT.code, "" + viewer_count);
		
		// Trigger the event in the event system but first convert to event structure to add the local states
		PubSub.get().post(new TwitchEventMsg("ShoutOutEvent", OnTwitchShoutOutEvent.TYPE, localState)); 
		Logger.get().log("Twitch", "Shout Out from " + userName + " with " + viewer_count + " viewers.");
	}
	
	/**
	 * When an ad break is starting, grab all the information and pass it to the event system.
	 * 
	 * @param event
	 */
	private void handleAdBreakBegin(JSONObject event) {
		// Grab json items for local state
		String requesterId = event.optString("requester_user_id", "");
		// The requester fields may refer to the channel or to an automatic scheduler. Each falls
		// back to "" when missing.
		String requesterLogin = event.optString("requester_user_login", "");
		String requesterName = event.optString("requester_user_name", "");
		// A missing duration becomes -1 seconds, which ends up in the local state as "-1".
		int duration_seconds = event.optInt("duration_seconds", -1);
		String timestamp = event.optString("timestamp", "");
		// is_automatic becomes "1" or "0", with false as the default.
		String is_automatic = event.optBoolean("is_automatic", false) ? "1" : "0";
		
		// Create the state for defining local variables known in this event specific scope
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_AD_BREAK_REQUESTER_USER_ID.code, requesterId);
		localState.add(TwitchStates.LOCAL_STATE_AD_BREAK_REQUESTER_USER_LOGIN.code, requesterLogin);
		localState.add(TwitchStates.LOCAL_STATE_AD_BREAK_REQUESTER_USER_NAME.code, requesterName);
		localState.add(TwitchStates.LOCAL_STATE_AD_BREAK_TIMESTAMP.code, timestamp);
		localState.add(TwitchStates.LOCAL_STATE_AD_BREAK_DURATION.code, "" + duration_seconds);
		localState.add(TwitchStates.LOCAL_STATE_AD_BREAK_IS_AUTOMATIC.code, is_automatic);
		
		// Trigger the event in the event system but first convert to event structure to add the local states
		PubSub.get().post(new TwitchEventMsg("AdBreakEvent", OnTwitchChannelAdBreakEvent.TYPE, localState)); 
		Logger.get().log("Twitch", "Ad Break started of " + duration_seconds + " seconds by " + requesterName);
	}
	
	/**
	 * When a raid is happening, just trigger the event
	 * 
	 * @param event
	 */
	private void handleRaid(JSONObject event) {
		// Raider
		String raiderId = event.optString("from_broadcaster_user_id", "");
		String raiderLogin = event.optString("from_broadcaster_user_login", "");
		String raiderName = event.optString("from_broadcaster_user_name", "");
		
		// Receiver of the raid
		String raiderIdTo = event.optString("to_broadcaster_user_id", "");
		// The receiving side of the raid. Together with the from fields it shows whether the raid
		// came in or went out, since both subscriptions arrive under the same type.
		String raiderLoginTo = event.optString("to_broadcaster_user_login", "");
		String raiderNameTo = event.optString("to_broadcaster_user_name", "");
		
		// Viewer count
		String viewers = "" + event.optInt("viewers", 0);
		
		// Set internal states
		StateAwarenessManager.getInstance().updateState(States.TWITCH_RAID_NAME.id, raiderName);
		// The viewer count is stored as a string. A missing count gives "0", and the raider's
		// display name goes to the global raid-name state.
		StateAwarenessManager.getInstance().updateState(States.TWITCH_RAID_AMOUNT.id, viewers);
		
		// Set local states of current event
		LocalStates localState = new LocalStates();
        localState.add(TwitchStates.LOCAL_STATE_RAID_USER_ID.code, raiderId);
        localState.add(TwitchStates.LOCAL_STATE_RAID_LOGINNAME.code, raiderLogin);
        localState.add(TwitchStates.LOCAL_STATE_RAID_USERNAME.code, raiderName);
        localState.add(TwitchStates.LOCAL_STATE_RAID_TO_USER_ID.code, raiderIdTo);
        localState.add(TwitchStates.LOCAL_STATE_RAID_TO_LOGINNAME.code, raiderLoginTo);
        localState.add(TwitchStates.LOCAL_STATE_RAID_TO_USERNAME.code, raiderNameTo);
        localState.add(TwitchStates.LOCAL_STATE_RAID_AMOUNT.code, viewers);
		
        // The raw event is logged in full after the parsed fields, so the exact payload is kept
        // for each raid.
        Logger.get().log("Twitch", "Incoming Raid ");
        Logger.get().log("Twitch", "    from " + raiderLogin + " (id=" + raiderId + ") (name=" + raiderName + ")");
        Logger.get().log("Twitch", "    to   " + raiderLoginTo + " (id=" + raiderIdTo + ") (name=" + raiderNameTo + ")");
        Logger.get().log("Twitch", "    Viewers count: " + viewers);
        Logger.get().log("Twitch", "    Raw Message: " + event.toString());
        
        // Old main message
        TwitchNewRaidMessage msg = new TwitchNewRaidMessage(raiderName, viewers);
        // Only the older raid message is posted, with a fixed event type string and the local
        // states attached.
        msg.setEventType("ON_TWITCH_NEW_RAID_EVENT");
        msg.setLocalStates(localState);
        PubSub.get().post(msg);
	}
	
	/**
	 * When a cheer is happening, handle it.
	 * This does both the internal state update and the event triggering.
	 * 
	 * @param event
	 */
	private void handleCheer(JSONObject event) {
		// Grab some important data
		String cheerUserId = event.optString("user_id", "");
		// Each user field falls back to "" when missing. For anonymous cheers these values are
		// replaced below.
		String cheerUserLogin = event.optString("user_login", "");
		String cheerUserName = event.optString("user_name", "");
		String message = event.optString("message", "");
		// A missing bits count gives -1, which ends up in the local state, the global state and
		// the log.
		int bits = event.optInt("bits", -1);
		String is_anonymous = event.optBoolean("is_anonymous", false) ? "1" : "0";
		
		// Local states
		LocalStates localStates = new LocalStates();
		// For an anonymous cheer, the id, login and name are replaced with fixed placeholder texts
		// before they go into local and global states.
		if(is_anonymous.equalsIgnoreCase("1")) {
			cheerUserId = "Anonymous ID";
			cheerUserLogin = "Anonymous Login";
			cheerUserName = "Anonymous Name";
		}
		localStates.add(TwitchStates.LOCAL_STATE_BITS_USER_ID.code, cheerUserId);
		localStates.add(TwitchStates.LOCAL_STATE_BITS_USER_LOGIN.code, cheerUserLogin);
		localStates.add(TwitchStates.LOCAL_STATE_BITS_USER_NAME.code, cheerUserName);
		localStates.add(TwitchStates.LOCAL_STATE_BITS_USED.code, "" + bits);
		localStates.add(TwitchStates.LOCAL_STATE_BITS_USER_MESSAGE.code, message);
		localStates.add(TwitchStates.LOCAL_STATE_BITS_IS_ANONYMOUS.code, is_anonymous);
		
		// Save the state of the last bits for reference
		StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_BITS_PERSON.id, cheerUserName);
		StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_BITS_AMOUNT.id, "" + bits);
		try {
			// The last-bits message is only updated when the new cheer has non-blank text. A cheer
			// with no text therefore leaves the previous message in place, while the person and
			// amount are always updated.
			if(!message.isBlank()) {
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_BITS_MESSAGE.id, message);
			}
		} catch(Exception e) { }
		
		// Trigger the event
		TwitchBitsMsg msg = new TwitchBitsMsg(cheerUserName, bits);
		// The message carries the name and count in its constructor, plus the local states and a
		// fixed event type string.
		msg.setLocalStates(localStates);
		msg.setEventType("ON_TWITCH_BITS_EVENT");
		PubSub.get().post(msg);
		
		Logger.get().log("Twitch", cheerUserName + " cheered with " + bits + " bits");
	}
	
	/**
	 * When a ban event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handleChannelBan(JSONObject event) {
		// Issuer of the ban
		String issuerId = event.optString("moderator_user_id", "");
		// The moderator fields name who issued the ban, and the user fields name who was banned.
		// Each falls back to "" when missing.
		String issuerLogin = event.optString("moderator_user_login", "");
		String issuerName = event.optString("moderator_user_name", "");
		
		// Target of the ban
		String targetId = event.optString("user_id", "");
		String targetLogin = event.optString("user_login", "");
		String targetName = event.optString("user_name", "");
		
		// The parameter data
		String reason = event.optString("reason", "");
		String banned_at = event.optString("banned_at", "");
		String ends_at = event.optString("ends_at", "");
		// is_permanent becomes "1" or "0". The banned_at and ends_at timestamps are passed on as
		// strings, so a permanent ban can carry an empty ends_at.
		String is_permanent = event.optBoolean("is_permanent", false) ? "1" : "0";
		
		// Create the state for defining local variables known in this event specific scope
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_BAN_UNBAN_ISSUER_USER_ID.code, issuerId);
		localState.add(TwitchStates.LOCAL_STATE_BAN_UNBAN_ISSUER_USER_LOGIN.code, issuerLogin);
		localState.add(TwitchStates.LOCAL_STATE_BAN_UNBAN_ISSUER_USER_NAME.code, issuerName);
		localState.add(TwitchStates.LOCAL_STATE_BAN_UNBAN_TARGET_USER_ID.code, targetId);
		localState.add(TwitchStates.LOCAL_STATE_BAN_UNBAN_TARGET_USER_LOGIN.code, targetLogin);
		localState.add(TwitchStates.LOCAL_STATE_BAN_UNBAN_TARGET_USER_NAME.code, targetName);
		localState.add(TwitchStates.LOCAL_STATE_BAN_REASON.code, reason);
		localState.add(TwitchStates.LOCAL_STATE_BAN_BANNED_AT.code, banned_at);
		localState.add(TwitchStates.LOCAL_STATE_BAN_ENDS_AT.code, ends_at);
		localState.add(TwitchStates.LOCAL_STATE_BAN_IS_PERMANENT.code, is_permanent);
		
		// Trigger the event in the event system but first convert to event structure to add the local states
		PubSub.get().post(new TwitchEventMsg("ChannelBanEvent", OnTwitchBanUnbanEvent.TYPE, localState)); 
		// Ban and unban share OnTwitchBanUnbanEvent.TYPE and differ only in the event name passed
		// to TwitchEventMsg, "ChannelBanEvent" here.
		Logger.get().log("Twitch", issuerName + " banned " + targetName + " because of reason: " + reason);
	}
	
	/**
	 * When an unban event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handleChannelUnban(JSONObject event) {
		// Issuer of the unban
		String issuerId = event.optString("moderator_user_id", "");
		// Reads the same issuer and target fields as handleChannelBan, without the reason, time or
		// permanence fields.
		String issuerLogin = event.optString("moderator_user_login", "");
		String issuerName = event.optString("moderator_user_name", "");
		
		// Target of the unban
		String targetId = event.optString("user_id", "");
		String targetLogin = event.optString("user_login", "");
		String targetName = event.optString("user_name", "");
		
		// Only the shared issuer and target keys are set, so the ban-only keys are absent for an
		// unban.
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_BAN_UNBAN_ISSUER_USER_ID.code, issuerId);
		localState.add(TwitchStates.LOCAL_STATE_BAN_UNBAN_ISSUER_USER_LOGIN.code, issuerLogin);
		localState.add(TwitchStates.LOCAL_STATE_BAN_UNBAN_ISSUER_USER_NAME.code, issuerName);
		localState.add(TwitchStates.LOCAL_STATE_BAN_UNBAN_TARGET_USER_ID.code, targetId);
		localState.add(TwitchStates.LOCAL_STATE_BAN_UNBAN_TARGET_USER_LOGIN.code, targetLogin);
		localState.add(TwitchStates.LOCAL_STATE_BAN_UNBAN_TARGET_USER_NAME.code, targetName);
		
		// Trigger the event in the event system but first convert to event structure to add the local states
		PubSub.get().post(new TwitchEventMsg("ChannelUnbanEvent", OnTwitchBanUnbanEvent.TYPE, localState)); 
		// Posted under the same event type as bans, with "ChannelUnbanEvent" as the event name.
		Logger.get().log("Twitch", issuerName + " unbanned " + targetName);
	}
	
	/**
	 * Construct the local states structure for all poll event types.
	 * 
	 * @param event
	 * @return LocalStates structure filled with poll data
	 */
	private LocalStates constructLocalStatesFromPollEventData(JSONObject event) {
		// Main raw data
		String id = event.optString("id", "");
		// Shared by the poll begin, progress and end handlers. The event is expected to contain
		// bits_voting, channel_points_voting and choices, because they are used below without a
		// null check.
		String title = event.optString("title", "");
		String startedAt = event.optString("started_at", "");
		String endsAt = event.optString("ends_at", "");
		
		// Bits voting specifics
		JSONObject bitsVoting = event.optJSONObject("bits_voting");
		// The defaults "0" (off) and "1" (cost per vote) are kept unless the voting object has an
		// is_enabled key. When it does, is_enabled and amount_per_vote are read with the same
		// fallbacks.
		String isBitsVoting = "0";
		String bitsVotingAmount = "1";
		if(bitsVoting.has("is_enabled")) {
			isBitsVoting = bitsVoting.optBoolean("is_enabled", false) ? "1" : "0";
			bitsVotingAmount = "" + bitsVoting.optInt("amount_per_vote", 1);
		}
		
		// Channel points voting specifics
		JSONObject cpVoting = event.optJSONObject("channel_points_voting");
		String isCpVoting = "0";
		String cpVotingAmount = "1";
		if(cpVoting.has("is_enabled")) {
			isCpVoting = cpVoting.optBoolean("is_enabled", false) ? "1" : "0";
			cpVotingAmount = "" + cpVoting.optInt("amount_per_vote", 1);
		}
		
		// Choices data
		JSONArray choices = event.optJSONArray("choices");
		// The choice count is the length of the choices array, for example "3" for three choices.
		int choicesCount = choices.length();
		
		// Build the local states
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_POLL_ID.code, id);
		localState.add(TwitchStates.LOCAL_STATE_POLL_TITLE.code, title);
		localState.add(TwitchStates.LOCAL_STATE_POLL_STARTED_AT.code, startedAt);
		localState.add(TwitchStates.LOCAL_STATE_POLL_ENDS_AT.code, endsAt);
		localState.add(TwitchStates.LOCAL_STATE_POLL_CHOICE_COUNT.code, "" + choicesCount);
		// Construct the json object
		JsonDataStructure data = new JsonDataStructure(choices, TwitchApi.DATASTRUCTURE_POLL_CHOICES_COLLECTION);
		// The choices array is wrapped in a JsonDataStructure with the poll choices collection
		// definition from TwitchApi, and its string form is stored as a single local state.
		localState.add(TwitchStates.LOCAL_STATE_POLL_CHOICE_ARRAY.code, data.toString());
		// Add the voting stuff
		localState.add(TwitchStates.LOCAL_STATE_POLL_IS_BITS_VOTING.code, isBitsVoting);
		localState.add(TwitchStates.LOCAL_STATE_POLL_BITS_AMOUNT_PER_VOTE.code, bitsVotingAmount);
		localState.add(TwitchStates.LOCAL_STATE_POLL_IS_CP_VOTING.code, isCpVoting);
		localState.add(TwitchStates.LOCAL_STATE_POLL_CP_AMOUNT_PER_VOTE.code, cpVotingAmount);
		
		return localState;
	}
	
	/**
	 * When a Poll Begin event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handlePollBegin(JSONObject event) {
		// Begin, progress and end build the same local states and differ only in the event name
		// given to TwitchEventMsg.
		LocalStates localState = constructLocalStatesFromPollEventData(event);
		
		// Trigger the event in the event system
		PubSub.get().post(new TwitchEventMsg("PollBeginEvent", OnTwitchPollEvent.TYPE, localState));
		Logger.get().log("Twitch", "Poll Begin (id = " + localState.get(TwitchStates.LOCAL_STATE_POLL_ID.code) + ")" +
				   			   		 "\n          Title:          " + localState.get(TwitchStates.LOCAL_STATE_POLL_TITLE.code) +
				   			   		 "\n          Choice count:  " + localState.get(TwitchStates.LOCAL_STATE_POLL_CHOICE_COUNT.code));
	}
	
	/**
	 * When a Poll Progress event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handlePollProgress(JSONObject event) {
		// Same construction as begin, posted as "PollProgressEvent".
		LocalStates localState = constructLocalStatesFromPollEventData(event);
		
		// Trigger the event in the event system
		PubSub.get().post(new TwitchEventMsg("PollProgressEvent", OnTwitchPollEvent.TYPE, localState));
		Logger.get().log("Twitch", "Poll Progress (id = " + localState.get(TwitchStates.LOCAL_STATE_POLL_ID.code) + ")" +
				   			   		 "\n          Title:          " + localState.get(TwitchStates.LOCAL_STATE_POLL_TITLE.code) +
				   			   		 "\n          Choice count:  " + localState.get(TwitchStates.LOCAL_STATE_POLL_CHOICE_COUNT.code));
	}
	
	/**
	 * When a Poll End event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handlePollEnd(JSONObject event) {
		// Same construction as begin, posted as "PollEndEvent".
		LocalStates localState = constructLocalStatesFromPollEventData(event);
		
		// Trigger the event in the event system
		PubSub.get().post(new TwitchEventMsg("PollEndEvent", OnTwitchPollEvent.TYPE, localState));
		Logger.get().log("Twitch", "Poll End (id = " + localState.get(TwitchStates.LOCAL_STATE_POLL_ID.code) + ")" +
				   			   		 "\n          Title:          " + localState.get(TwitchStates.LOCAL_STATE_POLL_TITLE.code) +
				   			   		 "\n          Choice count:  " + localState.get(TwitchStates.LOCAL_STATE_POLL_CHOICE_COUNT.code));
	}
	
	/**
	 * Construct the local states structure for all prediction event types.
	 * 
	 * @param event
	 * @return
	 */
	private LocalStates constructLocalStatesFromPredictionEventData(JSONObject event) {
		// Main raw data
		String id = event.optString("id", "");
		// Shared by the four prediction handlers. The title falls back to "Unknown Prediction
		// Title" and the timestamps to "". locked_at stays "" for events that have none.
		String title = event.optString("title", "Unknown Prediction Title");
		String startedAt = event.optString("started_at", "");
		String locksAt = event.optString("locks_at", "");
		String lockedAt = event.optString("locked_at", "");
		event.optString("winning_outcome_id", "-1");
		
		// Outcomes data
		JSONArray outcomes = event.optJSONArray("outcomes");
		// The outcomes array is required, because its length is read without a null check. The
		// count is stored as a decimal string.
		int outcomesCount = outcomes.length();
		
		// Build the local states
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_PREDICTION_ID.code, id);
		localState.add(TwitchStates.LOCAL_STATE_PREDICTION_TITLE.code, title);
		localState.add(TwitchStates.LOCAL_STATE_PREDICTION_STARTED_AT.code, startedAt);
		localState.add(TwitchStates.LOCAL_STATE_PREDICTION_LOCKS_AT.code, locksAt);
		localState.add(TwitchStates.LOCAL_STATE_PREDICTION_LOCKED_AT.code, lockedAt);
		localState.add(TwitchStates.LOCAL_STATE_PREDICTION_OUTCOMES_COUNT.code, "" + outcomesCount);
		// Construct the json object
		JsonDataStructure data = new JsonDataStructure(outcomes, TwitchApi.DATASTRUCTURE_PRIDICTION_OUTCOMES_COLLECTION);
		// The outcomes are wrapped in a JsonDataStructure with the prediction outcomes collection
		// definition from TwitchApi and stored as one string.
		localState.add(TwitchStates.LOCAL_STATE_PREDICTION_OUTCOMES_ARRAY.code, data.toString());
		
		return localState;
	}
	
	/**
	 * When a prediction begin event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handlePredictionBegin(JSONObject event) {
		// Begin, progress, lock and end share one builder and differ only in the event name passed
		// to TwitchEventMsg.
		LocalStates localState = constructLocalStatesFromPredictionEventData(event);
		
		// Trigger the event in the event system
		PubSub.get().post(new TwitchEventMsg("PredictionBeginEvent", OnTwitchPredictionEvent.TYPE, localState));
		Logger.get().log("Twitch", "Prediction Begin (id = " + localState.get(TwitchStates.LOCAL_STATE_PREDICTION_ID.code) + ")" +
				   			   		 "\n          Title:          " + localState.get(TwitchStates.LOCAL_STATE_PREDICTION_TITLE.code) +
				   			   		 "\n          Outcome count:  " + localState.get(TwitchStates.LOCAL_STATE_PREDICTION_OUTCOMES_COUNT.code));
	}
	
	/**
	 * When a prediction progress event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handlePredictionProgress(JSONObject event) {
		// Same construction as begin, posted as "PredictionProgressEvent".
		LocalStates localState = constructLocalStatesFromPredictionEventData(event);
		
		// Trigger the event in the event system
		PubSub.get().post(new TwitchEventMsg("PredictionProgressEvent", OnTwitchPredictionEvent.TYPE, localState));
		Logger.get().log("Twitch", "Prediction Progress (id = " + localState.get(TwitchStates.LOCAL_STATE_PREDICTION_ID.code) + ")" +
				   			   		 "\n          Title:          " + localState.get(TwitchStates.LOCAL_STATE_PREDICTION_TITLE.code) +
				   			   		 "\n          Outcome count:  " + localState.get(TwitchStates.LOCAL_STATE_PREDICTION_OUTCOMES_COUNT.code));
	}
	
	/**
	 * When a prediction lock event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handlePredictionLock(JSONObject event) {
		// Same construction as begin, posted as "PredictionLockEvent".
		LocalStates localState = constructLocalStatesFromPredictionEventData(event);
		
		// Trigger the event in the event system
		PubSub.get().post(new TwitchEventMsg("PredictionLockEvent", OnTwitchPredictionEvent.TYPE, localState));
		Logger.get().log("Twitch", "Prediction Lock (id = " + localState.get(TwitchStates.LOCAL_STATE_PREDICTION_ID.code) + ")" +
				   			   		 "\n          Title:          " + localState.get(TwitchStates.LOCAL_STATE_PREDICTION_TITLE.code) +
				   			   		 "\n          Outcome count:  " + localState.get(TwitchStates.LOCAL_STATE_PREDICTION_OUTCOMES_COUNT.code));
	}
	
	/**
	 * When a prediction end event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handlePredictionEnd(JSONObject event) {
		// Same construction as begin, posted as "PredictionEndEvent".
		LocalStates localState = constructLocalStatesFromPredictionEventData(event);
		
		// Trigger the event in the event system
		PubSub.get().post(new TwitchEventMsg("PredictionEndEvent", OnTwitchPredictionEvent.TYPE, localState));
		Logger.get().log("Twitch", "Prediction End (id = " + localState.get(TwitchStates.LOCAL_STATE_PREDICTION_ID.code) + ")" +
				   			   		 "\n          Title:          " + localState.get(TwitchStates.LOCAL_STATE_PREDICTION_TITLE.code) +
				   			   		 "\n          Outcome count:  " + localState.get(TwitchStates.LOCAL_STATE_PREDICTION_OUTCOMES_COUNT.code));
	}
	
	/**
	 * When a Charity Donation event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handleCharityCampaignDonation(JSONObject event) {
		// Main raw data
		String name = event.optString("charity_name");
		// The charity and donor fields use optString without a default, so missing fields become
		// "".
		String desc = event.optString("charity_description");
		String logo = event.optString("charity_logo");
		String website = event.optString("charity_website");
		String userId = event.optString("user_id");
		String userLogin = event.optString("user_login");
		String userName = event.optString("user_name");
		
		// Get the amount and transform it
		String amountPrettyString = "";
		// The amount value stays 0.0 and the display string stays "" when the event has no amount
		// object.
		double amountValue = 0d;
		JSONObject amountObject = event.optJSONObject("amount");
		if(amountObject != null) {
			String currentAmountCurrency = amountObject.optString("currency", "?");
			// The amount arrives as an integer plus a count of decimal places. When missing they
			// default to 1 and 2, which gives a value of 0.01.
			int value = amountObject.optInt("value", 1);
			int decimals = amountObject.optInt("decimal_places", 2);
			try {
				// Divides by 10 raised to the number of decimals. For example, value 5000 with
				// decimal_places 2 gives 5000 / 100 = 50.0.
				amountValue = ((double)value) / Math.pow(10, decimals);
				DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
				// The decimal separator is forced to '.' whatever the default locale is, so the
				// display string looks the same on every system.
				symbols.setDecimalSeparator('.');
				// The pattern has as many fixed decimal digits as decimal_places. Two decimals
				// give "#0.00", so 50.0 is shown as "50.00", and zero decimals give "#0".
				String pattern = decimals > 0 ? "#0." + "0".repeat(decimals) : "#0";
				DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
				// With grouping off, large amounts get no thousands separator. For example, value
				// 123456 with 2 decimals gives "1234.56" followed by the currency code.
				decimalFormat.setGroupingUsed(false);
				amountPrettyString = decimalFormat.format(amountValue) + " " + currentAmountCurrency;
			} catch(Exception e) {
				Logger.get().logError("Twitch", "|EventSub| Could not parse charity campaign current amount. " + e.getMessage());
			}
		}
		
		// Create local state
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_DONATION_NAME.code, name);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_DONATION_DESCRIPTION.code, desc);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_DONATION_LOGO.code, logo);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_DONATION_WEBSITE.code, website);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_DONATION_USER_LOGIN.code, userLogin);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_DONATION_USER_DISPLAY_NAME.code, userName);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_DONATION_USER_ID.code, userId);
		// The numeric value is stored through double-to-string conversion, so 50.0 becomes "50.0",
		// while the display string keeps the fixed decimals.
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_DONATION_AMOUNT_VALUE.code, "" + amountValue);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_DONATION_AMOUNT_PRETTY_STRING.code, amountPrettyString);

		// Trigger the event in the event system but first convert to event structure to add the local states
		PubSub.get().post(new TwitchEventMsg("CharityCampaignDonationEvent", OnTwitchCharityDonationEvent.TYPE, localState));
		Logger.get().log("Twitch", "Charity Donation!" +
								   "\n          User:           " + userName +
								   "\n          Amount:         " + amountPrettyString);
	}
	
	/**
	 * Construct a Local States object from a charity event that contains all charity based data the event could provide.
	 * 
	 * @param event
	 * @return
	 */
	private LocalStates constructLocalStatesFromCharityCampaignEventData(JSONObject event) {
		// Main raw data
		String name = event.optString("charity_name");
		// Shared by campaign start, progress and stop. Missing text and timestamp fields become
		// "".
		String desc = event.optString("charity_description");
		String logo = event.optString("charity_logo");
		String website = event.optString("charity_website");
		String started_at = event.optString("started_at");
		String stopped_at = event.optString("stopped_at");
		
		// Get the amount and transform it
		String currentAmountPrettyString = "";
		// The current amount is converted the same way as a donation amount: value /
		// 10^decimal_places, formatted with a '.' separator, fixed decimals and no grouping,
		// followed by the currency code.
		double currentAmountValue = 0d;
		JSONObject currentAmountObject = event.optJSONObject("current_amount");
		if(currentAmountObject != null) {
			String currentAmountCurrency = currentAmountObject.optString("currency", "?");
			int value = currentAmountObject.optInt("value", 1);
			int decimals = currentAmountObject.optInt("decimal_places", 2);
			try {
				currentAmountValue = ((double)value) / Math.pow(10, decimals);
				DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
				symbols.setDecimalSeparator('.');
				String pattern = decimals > 0 ? "#0." + "0".repeat(decimals) : "#0";
				DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
				decimalFormat.setGroupingUsed(false);
				currentAmountPrettyString = decimalFormat.format(currentAmountValue) + " " + currentAmountCurrency;
			} catch(Exception e) {
				Logger.get().logError("Twitch", "|EventSub| Could not parse charity campaign current amount. " + e.getMessage());
			}
		}
		
		// Get the amount and transform it
		String targetAmountPrettyString = "";
		// The target amount uses the same conversion. For example, value 100000 with 2 decimals
		// gives 1000.0 and the string "1000.00" followed by the currency code.
		double targetAmountValue = 0d;
		JSONObject targetAmountObject = event.optJSONObject("target_amount");
		if(targetAmountObject != null) {
			String targetAmountCurrency = targetAmountObject.optString("currency", "?");
			int value = targetAmountObject.optInt("value", 1);
			int decimals = targetAmountObject.optInt("decimal_places", 2);
			try {
				targetAmountValue = ((double)value) / Math.pow(10, decimals);
				DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
				symbols.setDecimalSeparator('.');
				String pattern = decimals > 0 ? "#0." + "0".repeat(decimals) : "#0";
				DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
				decimalFormat.setGroupingUsed(false);
				targetAmountPrettyString = decimalFormat.format(targetAmountValue) + " " + targetAmountCurrency;
			} catch(Exception e) {
				Logger.get().logError("Twitch", "|EventSub| Could not parse charity campaign target amount. " + e.getMessage());
			}
		}
		
		// Build the local states
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_NAME.code, name);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_DESCRIPTION.code, desc);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_LOGO.code, logo);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_WEBSITE.code, website);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_STARTED_AT.code, started_at);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_STOPPED_AT.code, stopped_at);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_CURRENT_AMOUNT_VALUE.code, "" + currentAmountValue);
		// Each value appears twice: the double as text, such as "1000.0", and the formatted
		// display string.
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_CURRENT_AMOUNT_PRETTY_STRING.code, "" + currentAmountPrettyString);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_TARGET_AMOUNT_VALUE.code, "" + targetAmountValue);
		localState.add(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_TARGET_AMOUNT_PRETTY_STRING.code, targetAmountPrettyString);
		
		return localState;
	}
	
	/**
	 * When a Charity Campaign Begin event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handleCharityCampaignBegin(JSONObject event) {
		// Start, progress and stop share one builder and differ only in the event name and in how
		// much of it is logged.
		LocalStates localState = constructLocalStatesFromCharityCampaignEventData(event);

		// Trigger the event in the event system but first convert to event structure to add the local states
		PubSub.get().post(new TwitchEventMsg("CharityCampaignBeginEvent", OnTwitchCharityCampaignEvent.TYPE, localState));
		Logger.get().log("Twitch", "Charity Campaign Start" + 
								   "\n          Name:         " + localState.get(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_NAME.code) +
								   "\n          Logo:         " + localState.get(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_LOGO.code) +
								   "\n          Website:      " + localState.get(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_WEBSITE.code) +
								   "\n          Progress      " + localState.get(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_CURRENT_AMOUNT_PRETTY_STRING.code) + 
								   "/" + localState.get(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_TARGET_AMOUNT_PRETTY_STRING.code));
	}
	
	/**
	 * When a Charity Campaign Progress event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handleCharityCampaignProgress(JSONObject event) {
		// Same construction, posted as "CharityCampaignProgressEvent". Its log shows only the name
		// and progress.
		LocalStates localState = constructLocalStatesFromCharityCampaignEventData(event);

		// Trigger the event in the event system but first convert to event structure to add the local states
		PubSub.get().post(new TwitchEventMsg("CharityCampaignProgressEvent", OnTwitchCharityCampaignEvent.TYPE, localState));
		Logger.get().log("Twitch", "Charity Campaign Progress" + 
								   "\n          Name:         " + localState.get(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_NAME.code) +
								   "\n          Progress      " + localState.get(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_CURRENT_AMOUNT_PRETTY_STRING.code) + 
								   "/" + localState.get(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_TARGET_AMOUNT_PRETTY_STRING.code));
	}
	
	/**
	 * When a Charity Campaign End event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handleCharityCampaignEnd(JSONObject event) {
		// Same construction, posted as "CharityCampaignEndEvent".
		LocalStates localState = constructLocalStatesFromCharityCampaignEventData(event);

		// Trigger the event in the event system but first convert to event structure to add the local states
		PubSub.get().post(new TwitchEventMsg("CharityCampaignEndEvent", OnTwitchCharityCampaignEvent.TYPE, localState));
		Logger.get().log("Twitch", "Charity Campaign Stop" + 
								   "\n          Name:         " + localState.get(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_NAME.code) +
								   "\n          Logo:         " + localState.get(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_LOGO.code) +
								   "\n          Website:      " + localState.get(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_WEBSITE.code) +
								   "\n          Progress      " + localState.get(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_CURRENT_AMOUNT_PRETTY_STRING.code) + 
								   "/" + localState.get(TwitchStates.LOCAL_STATE_CHARITY_CAMPAIGN_TARGET_AMOUNT_PRETTY_STRING.code));
	}
	
	/**
	 * When a Goal Begin event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handleGoalBegin(JSONObject event) {
		// Main raw data
		String type = event.optString("type");
		// Begin, progress and end read the same goal fields and differ only in the event name. A
		// missing type, description or timestamp becomes "".
		String description = event.optString("description");
		boolean is_achieved = event.optBoolean("is_achieved");
		// A missing current amount gives 0 and a missing target gives 1, so a progress display
		// built from them reads "0/1" and not a division by zero.
		int current_amount = event.optInt("current_amount", 0);
		int target_amount = event.optInt("target_amount", 1);
		String started_at = event.optString("started_at");
		String ended_at = event.optString("ended_at");

		// Trigger the event in the event system but first convert to event structure to add the local states
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_GOAL_TYPE.code, type);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_DESCRIPTION.code, description);
		// is_achieved is read with optBoolean, which gives false when the field is missing, and is
		// stored as "1" or "0".
		localState.add(TwitchStates.LOCAL_STATE_GOAL_IS_ACHIEVED.code, is_achieved ? "1" : "0");
		localState.add(TwitchStates.LOCAL_STATE_GOAL_CURRENT_AMOUNT.code, "" + current_amount);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_TARGET_AMOUNT.code, "" + target_amount);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_STARTED_AT.code, started_at);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_ENDED_AT.code, ended_at);
		// All three goal handlers post under OnTwitchGoalEvent.TYPE. Only the name,
		// "GoalBeginEvent" here, tells the phase.
		PubSub.get().post(new TwitchEventMsg("GoalBeginEvent", OnTwitchGoalEvent.TYPE, localState));
		Logger.get().log("Twitch", "Goal Start" + 
								   "\n          Type:            " + type +
								   "\n          Progress         "  + current_amount + "/" + target_amount +
								   "\n          Expires at:      " + ended_at);
	}

	/**
	 * When a Goal Progress event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handleGoalProgress(JSONObject event) {
		// Main raw data
		String type = event.optString("type");
		// Same fields and defaults as handleGoalBegin, posted as "GoalProgressEvent".
		String description = event.optString("description");
		boolean is_achieved = event.optBoolean("is_achieved");
		int current_amount = event.optInt("current_amount", 0);
		int target_amount = event.optInt("target_amount", 1);
		String started_at = event.optString("started_at");
		String ended_at = event.optString("ended_at");

		// Trigger the event in the event system but first convert to event structure to add the local states
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_GOAL_TYPE.code, type);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_DESCRIPTION.code, description);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_IS_ACHIEVED.code, is_achieved ? "1" : "0");
		localState.add(TwitchStates.LOCAL_STATE_GOAL_CURRENT_AMOUNT.code, "" + current_amount);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_TARGET_AMOUNT.code, "" + target_amount);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_STARTED_AT.code, started_at);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_ENDED_AT.code, ended_at);
		PubSub.get().post(new TwitchEventMsg("GoalProgressEvent", OnTwitchGoalEvent.TYPE, localState));
		Logger.get().log("Twitch", "Goal Progress" + 
								   "\n          Type:            " + type +
								   "\n          Progress         "  + current_amount + "/" + target_amount +
								   "\n          Expires at:      " + ended_at);
	}

	/**
	 * When a Goal End event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handleGoalEnd(JSONObject event) {
		// Main raw data
		String type = event.optString("type");
		// Same fields and defaults as handleGoalBegin, posted as "GoalEndEvent".
		String description = event.optString("description");
		boolean is_achieved = event.optBoolean("is_achieved");
		int current_amount = event.optInt("current_amount", 0);
		int target_amount = event.optInt("target_amount", 1);
		String started_at = event.optString("started_at");
		String ended_at = event.optString("ended_at");

		// Trigger the event in the event system but first convert to event structure to add the local states
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_GOAL_TYPE.code, type);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_DESCRIPTION.code, description);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_IS_ACHIEVED.code, is_achieved ? "1" : "0");
		localState.add(TwitchStates.LOCAL_STATE_GOAL_CURRENT_AMOUNT.code, "" + current_amount);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_TARGET_AMOUNT.code, "" + target_amount);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_STARTED_AT.code, started_at);
		localState.add(TwitchStates.LOCAL_STATE_GOAL_ENDED_AT.code, ended_at);
		PubSub.get().post(new TwitchEventMsg("GoalEndEvent", OnTwitchGoalEvent.TYPE, localState)); 
		Logger.get().log("Twitch", "Goal End" + 
								   "\n          Type:            " + type +
								   "\n          Progress         "  + current_amount + "/" + target_amount +
								   "\n          Expires at:      " + ended_at);
	}
	
	/**
	 * When a Hype Train Begin event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handleHypeTrainBegin(JSONObject event) {
		// Main raw data
		int total = event.optInt("total", -1);
		// The numeric hype train fields fall back to -1 when missing and are stored as decimal
		// strings. The top_contributions array is stored as raw JSON text, so it must be present.
		int progress = event.optInt("progress", -1);
		int goal = event.optInt("goal", -1);		
		int level = event.optInt("level", -1);
		String started_at = event.optString("started_at");
		String expires_at = event.optString("expires_at");
		
		// Top contributions data
		JSONArray topContributors = event.optJSONArray("top_contributions");
		
		// Trigger the event in the event system but first convert to event structure to add the local states
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_TOTAL.code, "" + total);
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_PROGRESS.code, "" + progress);
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_GOAL.code, "" + goal);
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_LEVEL.code, "" + level);
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_STARTED_AT.code, started_at);
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_EXPIRES_AT.code, expires_at);
		// Store the raw json array
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_RAW_TOP_CONTRIBUTORS.code, topContributors.toString());
		// Posted under OnTwitchHypeTrainEvent.TYPE, with the phase given by the name
		// "HypeTrainBeginEvent".
		PubSub.get().post(new TwitchEventMsg("HypeTrainBeginEvent", OnTwitchHypeTrainEvent.TYPE, localState)); 
		Logger.get().log("Twitch", "Hypetrain Start" + 
								   "\n          Progress         " + progress + "/" + goal + " at level " + level + 
								   "\n          Total:           " + total + 
								   "\n          Expires at:      " + expires_at);
	}
	
	/**
	 * When a Hype Train Progress event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handleHypeTrainProgress(JSONObject event) {
		// Main raw data
		int total = event.optInt("total", -1);
		// The same fields and defaults as begin, posted as "HypeTrainProgressEvent".
		int progress = event.optInt("progress", -1);
		int goal = event.optInt("goal", -1);		
		int level = event.optInt("level", -1);
		String started_at = event.optString("started_at");
		String expires_at = event.optString("expires_at");
		
		// Top contributions data
		JSONArray topContributors = event.optJSONArray("top_contributions");
		
		// Trigger the event in the event system but first convert to event structure to add the local states
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_TOTAL.code, "" + total);
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_PROGRESS.code, "" + progress);
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_GOAL.code, "" + goal);
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_LEVEL.code, "" + level);
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_STARTED_AT.code, started_at);
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_EXPIRES_AT.code, expires_at);
		// Store the raw json array
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_RAW_TOP_CONTRIBUTORS.code, topContributors.toString());
		PubSub.get().post(new TwitchEventMsg("HypeTrainProgressEvent", OnTwitchHypeTrainEvent.TYPE, localState)); 
		Logger.get().log("Twitch", "Hypetrain Progress" + 
								   "\n          Progress         " + progress + "/" + goal + " at level " + level + 
								   "\n          Total:           " + total + 
								   "\n          Expires at:      " + expires_at);
	}

	/**
	 * When a Hype Train End event occurs, pass the info to the PubSub
	 * 
	 * @param event
	 */
	private void handleHypeTrainEnd(JSONObject event) {
		// Main raw data
		int total = event.optInt("total", -1);
		// The end handler stores only the total, the level, the start time and the raw top
		// contributions. The progress, goal and expiry keys are not set for this phase.
		int level = event.optInt("level", -1);
		String started_at = event.optString("started_at");
		
		// Top contributions data
		JSONArray topContributors = event.optJSONArray("top_contributions");
		
		// Trigger the event in the event system but first convert to event structure to add the local states
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_TOTAL.code, "" + total);
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_LEVEL.code, "" + level);
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_STARTED_AT.code, started_at);
		// Store the raw json array
		localState.add(TwitchStates.LOCAL_STATE_HYPE_TRAIN_RAW_TOP_CONTRIBUTORS.code, topContributors.toString());
		PubSub.get().post(new TwitchEventMsg("HypeTrainEndEvent", OnTwitchHypeTrainEvent.TYPE, localState));  
		Logger.get().log("Twitch", "Hypetrain End" +
								   "\n          End Level        " + level + 
								   "\n          Total:           " + total);
	}
	
	/**
	 * When a channel update happened, process this here.
	 * The classification labels are joined into a comma separated string.
	 * 
	 * @param event
	 */
	private void handleChannelUpdate(JSONObject event) {
		// Main raw data
		String title = event.optString("title");
		// Missing text fields become "" through optString.
		String language = event.optString("language");
		String category_id = event.optString("category_id");
		String category_name = event.optString("category_name");
		
		// Classification labels
		JSONArray array = event.optJSONArray("content_classification_labels");
		// The content classification labels are joined with commas and no spaces. For example,
		// ["A","B"] becomes "A,B", and an empty array gives "". The array itself must be present.
		StringJoiner joiner = new StringJoiner(",");
		for (int i=0; i<array.length(); i++) {
		    joiner.add(array.getString(i));
		}
		String classificationLabel = joiner.toString();
		
		// Create an event object
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_TITLE.code, title);
		localState.add(TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_LANGUAGE.code, language);
		localState.add(TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_CATEGORY_ID.code, category_id);
		localState.add(TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_CATEGORY_NAME.code, category_name);
		localState.add(TwitchStates.LOCAL_STATE_CHANNEL_UPDATE_CLASSIFICATION_LABELS.code, classificationLabel);
		PubSub.get().post(new TwitchEventMsg("ChannelUpdateEvent", OnTwitchChannelUpdateEvent.TYPE, localState));
		Logger.get().log("Twitch", "Channel Info Updated" + 
								   "\n          Title:           " + title +
								   "\n          Language:        " + language +
								   "\n          Category Id:     " + category_id + 
								   "\n          Category Name:   " + category_name +
								   "\n          Classifications: " + classificationLabel);
	}

	/**
	 * When a new channel chat settings update occurs, process this
	 * 
	 * @param event
	 */
	private void handleChannelChatSettingsUpdate(JSONObject event) {
		// Process the folllower only chat
		updateFollowerOnlyChatStateIfChanged(event);
		
		// Process the emote only chat
		updateEmoteOnlyChatStateIfChanged(event);
		
		// Process the slow chat 
		updateSlowChatStateIfChanged(event);
		// Process the uniquie chat mode
		updateUniqueChatStateIfChanged(event);
		
		// Subscriber only has it own message so process that
		boolean subMode = event.optBoolean("subscriber_mode", false);
		// The follower, emote, slow and unique modes above are posted only when they change.
		// Subscriber mode is written and posted on every settings update, even when its value is
		// the same as before.
		StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_SUB_ONLY_STATE.id, (subMode ? "On" : "Off"));
		PubSub.get().post(new TwitchChatSubOnlyModeMsg(subMode));
		Logger.get().log("Twitch", "Channel Setting Updated - Subscriber Mode: " + subMode);
	}

	/**
	 * Posts the unique-chat message only when the new flag differs from the stored state. When the
	 * state is not registered yet, it writes and posts anyway, and the log is marked "(forced)".
	 */
	private void updateUniqueChatStateIfChanged(JSONObject event) {
		boolean uniqueChatMode = event.optBoolean("unique_chat_mode", false);
		StateAwareness uniqueChatState = StateAwarenessManager.getInstance().getStateById(TwitchStates.STATE_UNIQUE_CHAT_STATE.id);
		if(uniqueChatState != null) {
			String oldValString = (String)uniqueChatState.get();
			// The stored value is compared against "On" ignoring case, so any other stored text
			// counts as off. For example, stored "Off" with unique_chat_mode true posts a change,
			// and a second update with true posts nothing.
			boolean oldState = (oldValString.equalsIgnoreCase("On"));
			if(oldState != uniqueChatMode) {
				StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_UNIQUE_CHAT_STATE.id, (uniqueChatMode ? "On" : "Off"));
				PubSub.get().post(new TwitchChatUniqueModeMsg(uniqueChatMode));
				Logger.get().log("Twitch", "Channel Setting Updated - Unique Chat Mode: " + uniqueChatMode);
			}
		} else {
			StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_UNIQUE_CHAT_STATE.id, (uniqueChatMode ? "On" : "Off"));
			PubSub.get().post(new TwitchChatUniqueModeMsg(uniqueChatMode));
			Logger.get().log("Twitch", "Channel Setting Updated (forced) - Unique Chat Mode: " + uniqueChatMode);
		}
	}

	/**
	 * Same change-only pattern as the unique mode, for slow_mode. Only the on/off flag is tracked,
	 * so a change in the slow mode delay alone does not post anything.
	 */
	private void updateSlowChatStateIfChanged(JSONObject event) {
		boolean slowChatMode = event.optBoolean("slow_mode", false);
		StateAwareness slowChatState = StateAwarenessManager.getInstance().getStateById(TwitchStates.STATE_SLOW_CHAT_STATE.id);
		if(slowChatState != null) {
			String oldValString = (String)slowChatState.get();
			boolean oldState = (oldValString.equalsIgnoreCase("On"));
			if(oldState != slowChatMode) {
				StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_SLOW_CHAT_STATE.id, (slowChatMode ? "On" : "Off"));
				PubSub.get().post(new TwitchChatSlowModeMsg(slowChatMode));
				Logger.get().log("Twitch", "Channel Setting Updated - Slow Mode: " + slowChatMode);
			}
		} else {
			StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_SLOW_CHAT_STATE.id, (slowChatMode ? "On" : "Off"));
			PubSub.get().post(new TwitchChatSlowModeMsg(slowChatMode));
			Logger.get().log("Twitch", "Channel Setting Updated (forced) - Slow Mode: " + slowChatMode);
		}
	}

	/**
	 * Same change-only pattern, for emote_mode, written to the emotes-only chat state.
	 */
	private void updateEmoteOnlyChatStateIfChanged(JSONObject event) {
		// Process the emote mode so this will only trigger once when the state is changing
		boolean emoteModee = event.optBoolean("emote_mode", false);
		StateAwareness emoteState = StateAwarenessManager.getInstance().getStateById(TwitchStates.STATE_CHAT_EMOTES_ONLY.id);
		if(emoteState != null) {
			String oldValString = (String)emoteState.get();
			boolean oldState = (oldValString.equalsIgnoreCase("On"));
			if(oldState != emoteModee) {
				StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_CHAT_EMOTES_ONLY.id, (emoteModee ? "On" : "Off"));
				PubSub.get().post(new TwitchChatEmotesOnlyMsg(emoteModee));
				Logger.get().log("Twitch", "Channel Setting Updated - Emote Mode: " + emoteModee);
			}
		} else {
			StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_CHAT_EMOTES_ONLY.id, (emoteModee ? "On" : "Off"));
			PubSub.get().post(new TwitchChatEmotesOnlyMsg(emoteModee));
			Logger.get().log("Twitch", "Channel Setting Updated (forced) - Emote Mode: " + emoteModee);
		}
	}

	/**
	 * Same change-only pattern, for follower_mode. Only the flag is compared, so a change in the
	 * required follow duration alone does not post anything.
	 */
	private void updateFollowerOnlyChatStateIfChanged(JSONObject event) {
		// Process the folllower mode so this will only trigger once when the state is changing
		boolean followerMode = event.optBoolean("follower_mode", false);
		StateAwareness followerState = StateAwarenessManager.getInstance().getStateById(TwitchStates.STATE_CHAT_FOLLOWERS_ONLY.id);
		if(followerState != null) {
			String oldValString = (String)followerState.get();
			boolean oldState = (oldValString.equalsIgnoreCase("On"));
			if(oldState != followerMode) {
				StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_CHAT_FOLLOWERS_ONLY.id, (followerMode ? "On" : "Off"));
				PubSub.get().post(new TwitchChatFollowersOnlyMsg(followerMode));
				Logger.get().log("Twitch", "Channel Setting Updated - Follower Mode: " + followerMode);
			}
		} else {
			StateAwarenessManager.getInstance().updateState(TwitchStates.STATE_CHAT_FOLLOWERS_ONLY.id, (followerMode ? "On" : "Off"));
			PubSub.get().post(new TwitchChatFollowersOnlyMsg(followerMode));
			Logger.get().log("Twitch", "Channel Setting Updated (forced) - Follower Mode: " + followerMode);
		}
	}
	
	/**
	 * Records the new follower's display name as the last follower and posts a following message
	 * with the user's login, name and id as local states.
	 */
	private void handleChannelFollow(JSONObject event) {
		// Grab information
		String userId = event.optString("user_id");
		// Missing user fields become "" through optString. The last-follower global state uses the
		// display name, not the login.
		String userLogin = event.optString("user_login");
		String userName = event.optString("user_name");
		
		// Change internal information
		StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_FOLLOWER.id, userName);
		
		// Local states
		LocalStates localState = new LocalStates();
		localState.add(TwitchStates.LOCAL_STATE_FOLLOW_USER_LOGIN.code, userLogin);
		localState.add(TwitchStates.LOCAL_STATE_FOLLOW_USER_DISPLAY_NAME.code, userName);
		localState.add(TwitchStates.LOCAL_STATE_FOLLOW_USER_ID.code, userId);
				
		// Pass the twitch event to the PubSub system
		Logger.get().log("Twitch", "Received Twitch Follow event: " + event.toString());
		// The whole raw event is logged just before this post. The message gets
		// OnNewTwitchFollowingEvent.TYPE as its event type.
		TwitchFollowingMsg msg = new TwitchFollowingMsg(userName);
		msg.setLocalStates(localState);
		msg.setEventType(OnNewTwitchFollowingEvent.TYPE);
		PubSub.get().post(msg);
	}
}
