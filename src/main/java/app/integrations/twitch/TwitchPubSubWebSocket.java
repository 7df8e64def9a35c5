/*
 * Keeps one WebSocket connection to the Twitch PubSub service, subscribes to the channel's topics,
 * and turns incoming subscription and channel-point payloads into global state updates and typed
 * events posted on the application's event bus. The constructor connects, starts a periodic ping
 * and registers on the bus. onOpen builds the topic names, sends the listen request and tells
 * older instances to shut down. Each frame then flows from onMessage through handleIncomingMessage
 * and handleTwitchEvent to a per-topic handler. All paths share userSession, isKilled,
 * doNotRecoverThisConnection and the two timers. kill tears everything down and, unless recovery
 * was disabled, posts a disconnected message so a new connection can be started.
 */
package app.integrations.twitch;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.utilities.Pref;
import app.integrations.twitch.msg.TwitchBitsMsg;
import app.integrations.twitch.msg.TwitchChannelPointsRedemptionMsg;
import app.integrations.twitch.msg.TwitchDebugSimulateEventMsg;
import app.integrations.twitch.msg.TwitchKillGhostClients;
import app.integrations.twitch.msg.TwitchKillPubSubGhostClients;
import app.integrations.twitch.msg.TwitchNewSubscriberEvent;
import app.integrations.twitch.msg.TwitchPubSubDisconnectedMessage;
import app.integrations.twitch.msg.TwitchWhisperMsg;
import app.utils.PubSub;
import app.utils.SettingsUtil;
import app.utils.StringUtils;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitch PubSub WebSocket client.
 */
@Deprecated
@ClientEndpoint
public class TwitchPubSubWebSocket {

    private final boolean IS_TEST_RUN = false;

    // open websocket
    private volatile Session userSession = null;
    /**
     * Set to true by kill, onClose and the ghost-kill handler, and reset to false only in onOpen.
     * While it is true, onMessage logs frames but does not process them, and sendMessage refuses
     * to send.
     */
    private volatile boolean isKilled = false;

    /**
     * Drives the periodic PING frames. Every teardown path cancels it, and a cancelled
     * java.util.Timer cannot accept new tasks, so a killed instance can never resume pinging and a
     * new instance is needed.
     */
    private Timer pingponger = new Timer();
    /**
     * Purged and cancelled together with pingponger in every teardown path.
     */
    private Timer tester = new Timer();

    /**
     * These sample frames are static, so TwitchApi.getChannelId() is read once, when the class
     * loads. If the channel id differs later, their topic no longer matches the topic fields built
     * in onOpen. Each uses the envelope handleIncomingMessage expects: type MESSAGE, then
     * data.topic, then data.message holding the event as a JSON-encoded string.
     */
    public static final String TEST_EVENT_SUBSCRIPTION_MSG = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1."+TwitchApi.getChannelId()+"\",\"message\":\"{\\\"benefit_end_month\\\":0,\\\"user_name\\\":\\\"giftuser01\\\",\\\"display_name\\\":\\\"GiftUserOne\\\",\\\"channel_name\\\":\\\"examplechannel\\\",\\\"user_id\\\":\\\"41819692\\\",\\\"channel_id\\\":\\\"603504122\\\",\\\"recipient_id\\\":\\\"29160791\\\",\\\"recipient_user_name\\\":\\\"recipient01\\\",\\\"recipient_display_name\\\":\\\"recipient01\\\",\\\"time\\\":\\\"2021-01-27T06:39:27.001579043Z\\\",\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},\\\"sub_plan\\\":\\\"1000\\\",\\\"sub_plan_name\\\":\\\"Channel Subscription (examplechannel)\\\",\\\"months\\\":1,\\\"context\\\":\\\"subgift\\\",\\\"is_gift\\\":true,\\\"multi_month_duration\\\":1}\"}}";
    public static final String TEST_EVENT_SUBSCRIPTION_MSG02 = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1."+TwitchApi.getChannelId()+"\",\"message\":\"{\\\"benefit_end_month\\\":3,\\\"user_name\\\":\\\"subuser02\\\",\\\"display_name\\\":\\\"SubUserTwo\\\",\\\"channel_name\\\":\\\"examplechannel\\\",\\\"user_id\\\":\\\"157223031\\\",\\\"channel_id\\\":\\\"603504122\\\",\\\"time\\\":\\\"2021-01-27T08:27:25.176741378Z\\\",\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},\\\"sub_plan\\\":\\\"1000\\\",\\\"sub_plan_name\\\":\\\"Channel Subscription (examplechannel)\\\",\\\"months\\\":0,\\\"cumulative_months\\\":1,\\\"context\\\":\\\"sub\\\",\\\"is_gift\\\":false,\\\"multi_month_duration\\\":0}\"}}";
    public static final String TEST_EVENT_SUBSCRIPTION_MSG03 = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1."+TwitchApi.getChannelId()+"\",\"message\":\"{\\\"benefit_end_month\\\":0,\\\"user_name\\\":\\\"giftuser03\\\",\\\"display_name\\\":\\\"GiftUserThree\\\",\\\"channel_name\\\":\\\"examplechannel\\\",\\\"user_id\\\":\\\"280468270\\\",\\\"channel_id\\\":\\\"603504122\\\",\\\"recipient_id\\\":\\\"535760157\\\",\\\"recipient_user_name\\\":\\\"recipient03\\\",\\\"recipient_display_name\\\":\\\"RecipientThree\\\",\\\"time\\\":\\\"2021-01-27T08:44:02.898516576Z\\\",\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},\\\"sub_plan\\\":\\\"2000\\\",\\\"sub_plan_name\\\":\\\"Channel Subscription (examplechannel)\\\",\\\"months\\\":1,\\\"context\\\":\\\"anonsubgift\\\",\\\"is_gift\\\":true,\\\"multi_month_duration\\\":1}\"}}";
    public static final String TEST_EVENT_SUBSCRIPTION_MSG04 = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1."+TwitchApi.getChannelId()+"\",\"message\":\"{\\\"benefit_end_month\\\":0,\\\"user_name\\\":\\\"giftuser03\\\",\\\"display_name\\\":\\\"ResubUser\\\",\\\"channel_name\\\":\\\"examplechannel\\\",\\\"user_id\\\":\\\"280468270\\\",\\\"channel_id\\\":\\\"603504122\\\",\\\"recipient_id\\\":\\\"535760157\\\",\\\"recipient_user_name\\\":\\\"recipient03\\\",\\\"recipient_display_name\\\":\\\"RecipientThree\\\",\\\"time\\\":\\\"2021-01-27T08:44:02.898516576Z\\\",\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},\\\"sub_plan\\\":\\\"3000\\\",\\\"sub_plan_name\\\":\\\"Channel Subscription (examplechannel)\\\",\\\"months\\\":1,\\\"context\\\":\\\"resub\\\",\\\"is_gift\\\":true,\\\"multi_month_duration\\\":1}\"}}";
    public static final String TEST_EVENT_SUBSCRIPTION_MSG05 = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-subscribe-events-v1."+TwitchApi.getChannelId()+"\",\"message\":\"{\\\"benefit_end_month\\\":0,\\\"user_name\\\":\\\"giftuser05\\\",\\\"display_name\\\":\\\"giftuser05\\\",\\\"channel_name\\\":\\\"samplechannel\\\",\\\"user_id\\\":\\\"508711451\\\",\\\"channel_id\\\":\\\"164328627\\\",\\\"recipient_id\\\":\\\"103367197\\\",\\\"recipient_user_name\\\":\\\"recipient05\\\",\\\"recipient_display_name\\\":\\\"recipient05\\\",\\\"time\\\":\\\"2021-04-22T03:09:44.485434982Z\\\",\\\"sub_message\\\":{\\\"message\\\":\\\"\\\",\\\"emotes\\\":null},\\\"sub_plan\\\":\\\"1000\\\",\\\"sub_plan_name\\\":\\\"Channel Subscription (samplechannel)\\\",\\\"months\\\":1,\\\"context\\\":\\\"subgift\\\",\\\"is_gift\\\":true,\\\"multi_month_duration\\\":1}\"}}";

    /**
     * The inner message has type whisper_received. It carries the payload twice, once as a further
     * escaped string in data and once as the data_object that handleWhisper reads.
     */
    public static final String TEST_EVENT_WHISPER_MSG01 = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"whispers."+TwitchApi.getChannelId()+"\",\"message\":\"{\\\"type\\\":\\\"whisper_received\\\",\\\"data\\\":\\\"{\\\\\\\"message_id\\\\\\\":\\\\\\\"8908bcbc-a833-42ff-b003-c98ea49b7f5e\\\\\\\",\\\\\\\"id\\\\\\\":10,\\\\\\\"thread_id\\\\\\\":\\\\\\\"108665100_426343701\\\\\\\",\\\\\\\"body\\\\\\\":\\\\\\\"hey\\\\\\\",\\\\\\\"sent_ts\\\\\\\":1628273296,\\\\\\\"from_id\\\\\\\":426343701,\\\\\\\"tags\\\\\\\":{\\\\\\\"login\\\\\\\":\\\\\\\"whisper_sender\\\\\\\",\\\\\\\"display_name\\\\\\\":\\\\\\\"Whisper_Sender\\\\\\\",\\\\\\\"color\\\\\\\":\\\\\\\"\\\\\\\",\\\\\\\"emotes\\\\\\\":[],\\\\\\\"badges\\\\\\\":[]},\\\\\\\"recipient\\\\\\\":{\\\\\\\"id\\\\\\\":108665100,\\\\\\\"username\\\\\\\":\\\\\\\"whisperrecipient\\\\\\\",\\\\\\\"display_name\\\\\\\":\\\\\\\"WhisperRecipient\\\\\\\",\\\\\\\"color\\\\\\\":\\\\\\\"\\\\\\\"},\\\\\\\"nonce\\\\\\\":\\\\\\\"6c3597652adc02a26779f84f9d72340e\\\\\\\"}\\\",\\\"data_object\\\":{\\\"message_id\\\":\\\"8908bcbc-a833-42ff-b003-c98ea49b7f5e\\\",\\\"id\\\":10,\\\"thread_id\\\":\\\"108665100_426343701\\\",\\\"body\\\":\\\"hey\\\",\\\"sent_ts\\\":1628273296,\\\"from_id\\\":426343701,\\\"tags\\\":{\\\"login\\\":\\\"whisper_sender\\\",\\\"display_name\\\":\\\"Whisper_Sender\\\",\\\"color\\\":\\\"\\\",\\\"emotes\\\":[],\\\"badges\\\":[]},\\\"recipient\\\":{\\\"id\\\":108665100,\\\"username\\\":\\\"whisperrecipient\\\",\\\"display_name\\\":\\\"WhisperRecipient\\\",\\\"color\\\":\\\"\\\"},\\\"nonce\\\":\\\"6c3597652adc02a26779f84f9d72340e\\\"}}\"}}";

    /** Data sample of anonymous bits */
    public static final String TEST_EVENT_BITS_ANONYMOUS = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-bits-events-v2."+TwitchApi.getChannelId()+"\",\"message\":\"{\\\"data\\\":{\\\"user_name\\\":null,\\\"channel_name\\\":\\\"samplechannel\\\",\\\"user_id\\\":null,\\\"channel_id\\\":\\\"164328627\\\",\\\"time\\\":\\\"2021-10-28T13:43:10.804096212Z\\\",\\\"chat_message\\\":\\\"Anon5\\\",\\\"bits_used\\\":5,\\\"total_bits_used\\\":214,\\\"is_anonymous\\\":true,\\\"context\\\":\\\"cheer\\\",\\\"badge_entitlement\\\":null},\\\"version\\\":\\\"1.0\\\",\\\"message_type\\\":\\\"bits_event\\\",\\\"message_id\\\":\\\"f3d40d58-60ef-55c6-b217-0c0bd98b2cdc\\\"}\"}}";

    /** Data sample of a Channel Points message: headpats */
    public static final String TEST_EVENT_CHANNELPOINTS_01 = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-points-channel-v1."+TwitchApi.getChannelId()+"\",\"message\":\"{\\\"type\\\":\\\"reward-redeemed\\\",\\\"data\\\":{\\\"timestamp\\\":\\\"2022-01-04T20:09:30.757386945Z\\\",\\\"redemption\\\":{\\\"id\\\":\\\"6c2f330d-42d4-4133-9976-3c928c5dee0a\\\",\\\"user\\\":{\\\"id\\\":\\\"29341446\\\",\\\"login\\\":\\\"pointsuser01\\\",\\\"display_name\\\":\\\"PointsUserOne\\\"},\\\"channel_id\\\":\\\"29341446\\\",\\\"redeemed_at\\\":\\\"2022-01-04T20:09:30.757386945Z\\\",\\\"reward\\\":{\\\"id\\\":\\\"fc3a7903-94c4-44c9-bbb7-c51e5b92080d\\\",\\\"channel_id\\\":\\\"29341446\\\",\\\"title\\\":\\\"Headpats\\\",\\\"prompt\\\":\\\"Gib me head pats plz!\\\",\\\"cost\\\":100,\\\"is_user_input_required\\\":false,\\\"is_sub_only\\\":false,\\\"image\\\":null,\\\"default_image\\\":{\\\"url_1x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-1.png\\\",\\\"url_2x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-2.png\\\",\\\"url_4x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-4.png\\\"},\\\"background_color\\\":\\\"#1F69FF\\\",\\\"is_enabled\\\":true,\\\"is_paused\\\":false,\\\"is_in_stock\\\":false,\\\"max_per_stream\\\":{\\\"is_enabled\\\":false,\\\"max_per_stream\\\":0},\\\"should_redemptions_skip_request_queue\\\":false,\\\"template_id\\\":null,\\\"updated_for_indicator_at\\\":\\\"2021-12-21T20:15:07.818481896Z\\\",\\\"max_per_user_per_stream\\\":{\\\"is_enabled\\\":false,\\\"max_per_user_per_stream\\\":0},\\\"global_cooldown\\\":{\\\"is_enabled\\\":true,\\\"global_cooldown_seconds\\\":60},\\\"redemptions_redeemed_current_stream\\\":null,\\\"cooldown_expires_at\\\":\\\"2022-01-04T20:10:30Z\\\"},\\\"status\\\":\\\"UNFULFILLED\\\"}}}\"}}";

    /**
     * Unlike the public samples, this one is an instance field, so the channel id is read each
     * time an instance is constructed.
     */
    private final String TEST_EVENT_WHISPER_THREAD_SPAM_ERROR = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"whispers."+TwitchApi.getChannelId()+"\",\"message\":\"{\\\"type\\\":\\\"thread\\\",\\\"data\\\":\\\"{\\\\\\\"id\\\\\\\":\\\\\\\"42559744_210604653\\\\\\\",\\\\\\\"last_read\\\\\\\":29600,\\\\\\\"archived\\\\\\\":false,\\\\\\\"muted\\\\\\\":false,\\\\\\\"spam_info\\\\\\\":{\\\\\\\"likelihood\\\\\\\":\\\\\\\"low\\\\\\\",\\\\\\\"last_marked_not_spam\\\\\\\":0},\\\\\\\"whitelisted_until\\\\\\\":\\\\\\\"2022-04-09T14:38:04Z\\\\\\\"}\\\",\\\"data_object\\\":{\\\"id\\\":\\\"42559744_210604653\\\",\\\"last_read\\\":29600,\\\"archived\\\":false,\\\"muted\\\":false,\\\"spam_info\\\":{\\\"likelihood\\\":\\\"low\\\",\\\"last_marked_not_spam\\\":0},\\\"whitelisted_until\\\":\\\"2022-04-09T14:38:04Z\\\"}}\"}}";

    /**
     * The inner message of a follow frame has display_name, username and user_id at its top level,
     * with no nested data object.
     */
    private final String TEST_EVENT_FOLLOW_01 = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"following."+TwitchApi.getChannelId()+"\",\"message\":\"{\\\"display_name\\\":\\\"FollowerOne\\\",\\\"username\\\":\\\"followerone\\\",\\\"user_id\\\":\\\"120472046\\\"}\"}}";
    
    /** Data sample of a Channel Points redemption */
    public static final String TEST_EVENT_CHANNELPOINTS_02 = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-points-channel-v1."+TwitchApi.getChannelId()+"\",\"message\":\"{\\\"type\\\":\\\"reward-redeemed\\\",\\\"data\\\":{\\\"timestamp\\\":\\\"2022-05-01T10:00:12.989196044Z\\\",\\\"redemption\\\":{\\\"id\\\":\\\"45c44387-e281-47c3-b334-15ebc7c1d619\\\",\\\"user\\\":{\\\"id\\\":\\\"93159740\\\",\\\"login\\\":\\\"pointsuser02\\\",\\\"display_name\\\":\\\"PointsUserTwo\\\"},\\\"channel_id\\\":\\\"93159740\\\",\\\"redeemed_at\\\":\\\"2022-05-01T10:00:12.989196044Z\\\",\\\"reward\\\":{\\\"id\\\":\\\"ffb8001b-505f-4aec-ab62-08f1b7874717\\\",\\\"channel_id\\\":\\\"93159740\\\",\\\"title\\\":\\\"Chocobo Rush!\\\",\\\"prompt\\\":\\\"\\\",\\\"cost\\\":500,\\\"is_user_input_required\\\":false,\\\"is_sub_only\\\":false,\\\"image\\\":null,\\\"default_image\\\":{\\\"url_1x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-1.png\\\",\\\"url_2x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-2.png\\\",\\\"url_4x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-4.png\\\"},\\\"background_color\\\":\\\"#0013A3\\\",\\\"is_enabled\\\":true,\\\"is_paused\\\":false,\\\"is_in_stock\\\":false,\\\"max_per_stream\\\":{\\\"is_enabled\\\":false,\\\"max_per_stream\\\":0},\\\"should_redemptions_skip_request_queue\\\":false,\\\"template_id\\\":null,\\\"updated_for_indicator_at\\\":\\\"2021-08-10T15:39:07.882032249Z\\\",\\\"max_per_user_per_stream\\\":{\\\"is_enabled\\\":false,\\\"max_per_user_per_stream\\\":0},\\\"global_cooldown\\\":{\\\"is_enabled\\\":true,\\\"global_cooldown_seconds\\\":180},\\\"redemptions_redeemed_current_stream\\\":null,\\\"cooldown_expires_at\\\":\\\"2022-05-01T10:03:12Z\\\"},\\\"status\\\":\\\"UNFULFILLED\\\"}}}\"}}";

    /** Data sample of a Channel Points redemption with a custom image */
    public static final String TEST_EVENT_CHANNELPOINTS_03 = "{\"type\":\"MESSAGE\",\"data\":{\"topic\":\"channel-points-channel-v1."+TwitchApi.getChannelId()+"\",\"message\":\"{\\\"type\\\":\\\"reward-redeemed\\\",\\\"data\\\":{\\\"timestamp\\\":\\\"2024-01-13T13:22:08.348798984Z\\\",\\\"redemption\\\":{\\\"id\\\":\\\"6d5a7c85-942c-4b7e-9229-2d6f3cec4e78\\\",\\\"user\\\":{\\\"id\\\":\\\"199936908\\\",\\\"login\\\":\\\"pointsuser03\\\",\\\"display_name\\\":\\\"PointsUserThree\\\"},\\\"channel_id\\\":\\\"199936908\\\",\\\"redeemed_at\\\":\\\"2024-01-13T13:22:08.348798984Z\\\",\\\"reward\\\":{\\\"id\\\":\\\"98ce7ae2-e4c5-4fad-b667-17217964a78d\\\",\\\"channel_id\\\":\\\"199936908\\\",\\\"title\\\":\\\"Nextevents\\\",\\\"prompt\\\":\\\"Flyer for Upcoming Events\\\",\\\"cost\\\":10,\\\"is_user_input_required\\\":false,\\\"is_sub_only\\\":false,\\\"image\\\":{\\\"url_1x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/199936908/98ce7ae2-e4c5-4fad-b667-17217964a78d/c6de3611-ae97-4a53-adbb-bc64fcb4effc/custom-1.png\\\",\\\"url_2x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/199936908/98ce7ae2-e4c5-4fad-b667-17217964a78d/c6de3611-ae97-4a53-adbb-bc64fcb4effc/custom-2.png\\\",\\\"url_4x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/199936908/98ce7ae2-e4c5-4fad-b667-17217964a78d/c6de3611-ae97-4a53-adbb-bc64fcb4effc/custom-4.png\\\"},\\\"default_image\\\":{\\\"url_1x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-1.png\\\",\\\"url_2x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-2.png\\\",\\\"url_4x\\\":\\\"https://static-cdn.jtvnw.net/custom-reward-images/default-4.png\\\"},\\\"background_color\\\":\\\"#A314CA\\\",\\\"is_enabled\\\":true,\\\"is_paused\\\":false,\\\"is_in_stock\\\":false,\\\"max_per_stream\\\":{\\\"is_enabled\\\":false,\\\"max_per_stream\\\":0},\\\"should_redemptions_skip_request_queue\\\":false,\\\"template_id\\\":null,\\\"updated_for_indicator_at\\\":\\\"2024-01-13T11:08:04.821526395Z\\\",\\\"max_per_user_per_stream\\\":{\\\"is_enabled\\\":false,\\\"max_per_user_per_stream\\\":0},\\\"global_cooldown\\\":{\\\"is_enabled\\\":true,\\\"global_cooldown_seconds\\\":60},\\\"redemptions_redeemed_current_stream\\\":null,\\\"cooldown_expires_at\\\":\\\"2024-01-13T13:23:08Z\\\"},\\\"status\\\":\\\"UNFULFILLED\\\"}}}\"}}";

	// Identifies this instance when ghost clients are killed
	private String id = Api.getUniqueId();

	/**
	 * Ping period in milliseconds, read once at class load from the twitch_ping_interval setting,
	 * with 60000 as the default. With that default, a ping goes out every 60 s, well inside the
	 * 300000 ms idle timeout set in the constructor.
	 */
	private static final int PING_TIME = SettingsUtil.getInstance().getSetting("twitch_ping_interval", 60000);

	/**
	 * The topic fields stay empty until onOpen fills them. handleTwitchEvent matches incoming
	 * topics against them case-insensitively. The moderator topic is keyed by the user id; all the
	 * others use the channel id.
	 */
	private String topicChatModerator = "";
	private String topicSubscriptions = "";
	private String topicChannelPoints = "";
	private String topicBits = "";
	private String topicFollows = "";
	private String topicWhispers = "";
	private String topicPredictions = "";

	/**
	 * Set on an ERR_BADAUTH response, when this instance is shut down as a ghost, or once kill has
	 * posted its disconnected message. When it is true, kill skips posting
	 * TwitchPubSubDisconnectedMessage, so this instance never triggers a reconnect itself.
	 */
	private boolean doNotRecoverThisConnection = false;

	/**
	 * Class for the connection handling of Twitch PubSub events
	 * @param command
	 * @throws DeploymentException
	 */
    public TwitchPubSubWebSocket(String command) throws DeploymentException {
    	// The command argument is only logged. It does not affect how the connection is made.
    	Logger.get().log("Twitch", "Start Twitch PubSub with: " + command);

        try {
            // The idle timeout is set on the container before connecting, so the new session
            // inherits it.
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            container.setDefaultMaxSessionIdleTimeout(300000L);
            // Registers this annotated object as the endpoint. The container invokes onOpen,
            // onMessage, onError and onClose on this same instance.
            container.connectToServer(this, new URI("wss://pubsub-edge.twitch.tv"));
	    } catch (DeploymentException e) {
	    	// A deployment failure is logged and rethrown, so the caller gets no usable instance
	    	// and no ping timer is started.
	    	Logger.get().logError("Twitch", "Connecting Twitch PubSub WebSocket: " + e.getMessage());
	        pingponger.cancel();
	        tester.cancel();
	        throw e;
		} catch (Exception e) {
			// Any other exception, such as an IOException when the client cannot start, ends this
			// instance through kill, which posts the disconnected message, and construction stops
			// before the ping timer starts or the instance registers on the bus. An Error is only
			// logged, and construction continues: the ping timer starts and the instance registers
			// on the bus while userSession stays null.
			Logger.get().logError("Twitch", "Twitch PubSub WebSocket execption error: " + e.getMessage());
			kill();
			return;
		} catch (Error e) {
			Logger.get().logError("Twitch", "Twitch PubSub WebSocket error: " + e.getMessage());
		}

        // Keep the connection alive with periodic pings
        pingponger.schedule(new TimerTask() {
			@Override
			public void run() {
				// The first ping goes out 1 s after construction, then every PING_TIME ms, on the
				// Timer's own background thread. So sendMessage can run at the same time as
				// container callbacks. Because the text contains PING, sendMessage does not log
				// it.
				sendMessage("{\"type\": \"PING\"}");
			}
        }, 1000L, PING_TIME);

        // Registration comes last. After it, the @Subscribe methods receive ghost-kill and
        // debug-simulation messages for this instance.
        PubSub.get().register(this);
    }

    /**
     * Callback hook for Connection open events.
     *
     * @param userSession the userSession which is opened.
     */
    @OnOpen
    public void onOpen(Session userSession) {
        // Runs once the handshake completes. The topic fields must be set here, before any MESSAGE
        // frame can be routed by handleTwitchEvent.
        Logger.get().log("Twitch", "Twitch PubSub connection opened...");

        topicChatModerator = "chat_moderator_actions." + TwitchApi.getUserId();
        topicSubscriptions = "channel-subscribe-events-v1." + TwitchApi.getChannelId();
        topicChannelPoints = "channel-points-channel-v1." + TwitchApi.getChannelId();
        topicBits = "channel-bits-events-v2." + TwitchApi.getChannelId();
        topicFollows = "following." + TwitchApi.getChannelId();
        topicWhispers = "whispers." + TwitchApi.getChannelId();
        topicPredictions = "predictions-channel-v1." + TwitchApi.getChannelId();
        // The session must be stored before the listen request is sent. sendMessage drops messages
        // while userSession is null.
        this.userSession = userSession;
        // Clears a kill flag left from an earlier session, so frames on this connection are
        // processed again.
        isKilled = false;
        // All seven topics go out in a single listen request. Twitch's RESPONSE to it is handled
        // in handleIncomingMessage: an empty error means success, and ERR_BADAUTH ends the
        // connection.
        String[] topics = {topicChatModerator, topicChannelPoints, topicSubscriptions, topicBits, topicFollows, topicWhispers, topicPredictions};

        // After the listen request, this instance posts its own id as a ghost-kill message. Every
        // other registered instance whose id differs shuts itself down. This instance ignores the
        // message because the ids match.
        sendMessage(TwitchApi.getTwitchListenJsonObject(topics).toString());
        // Kill all ghost clients
        PubSub.get().post(new TwitchKillPubSubGhostClients(id));
    }

    /**
     * Callback hook for Message Events. This method will be invoked when a client send a message.
     *
     * @param message The text message
     */
    @OnMessage
    public void onMessage(String message) {
    	// This check matches only this exact spacing of a PONG frame. Any other formatting is
    	// logged as an ordinary return message, though handleIncomingMessage still treats it as
    	// PONG by its type.
    	if (message.contains("{ \"type\": \"PONG\" }")) {
    		Logger.get().log("Twitch", "Twitch PubSub PING PONG");
    	} else {
    		Logger.get().log("Twitch", "Twitch PubSub return message: " + StringUtils.padMultiline(message, 0, 74));
    	}

        // Frames are always logged first. After a kill they are logged but not processed.
        if(isKilled)return;
        handleIncomingMessage(message);
    }

    /**
     * Do the chore of reading the message and handling the events.
     * @param message
     */
    private void handleIncomingMessage(String message) {
        // Parsing is not wrapped in a try block here. A frame that is not valid JSON, or a
        // required field missing in a later getJSONObject call, throws JSONException out of this
        // method.
        JSONObject jsonMessage = new JSONObject(message);
        // A frame without a type field is ignored, and so is a type not listed in the switch.
        if(jsonMessage.has("type")) {
            switch (jsonMessage.getString("type")) {
                case "PONG":
                    break;
                case "MESSAGE":
                    // A MESSAGE frame must carry a data object holding topic and message.
                    // getJSONObject throws if data is absent or is not an object.
                    handleTwitchEvent(jsonMessage.getJSONObject("data"));
                    break;

				case "reward-redeemed":
					// A top-level reward-redeemed frame is wrapped as the message of an object
					// without a topic field, so handleTwitchEvent routes it to
					// handleTwitchChannelPoints.
					handleTwitchEvent(new JSONObject().put("message", message));
					break;
                case "RESPONSE":
                    // A RESPONSE without an error key is ignored. When the key is present, an
                    // empty string means the listen request succeeded.
                    if(jsonMessage.has("error")) {
                        String twitchError = jsonMessage.getString("error");
                        if (!twitchError.isEmpty()) {
                        	// Bad authentication ends this connection for good. The not-recover
                        	// flag is set before kill runs, so kill does not post the disconnected
                        	// message that would start a reconnect.
                        	if (twitchError.equalsIgnoreCase("ERR_BADAUTH")) {
                        		TwitchApi.createTwitchNotConnectedNotification();
                        		// Make sure this is not recovered. Let it die!
                        		doNotRecoverThisConnection = true;
                        		kill();
                        	} else {
                        		// Any other error code is logged, and the connection stays open.
                        		Logger.get().logError("Twitch", "General Twitch error: " + twitchError);
                        	}
                        } else {
                            // Empty error means the listen request succeeded
                            TwitchApi.saveIsUsed();
                        }
                    }
                    break;
                // Twitch asks the client to reconnect. Ghost-kill messages go out with the id
                // "-999", so every registered instance whose id differs, this one included, shuts
                // down without posting a disconnect of its own. TwitchKillGhostClients carries the
                // same id to its own subscribers. The explicit disconnected message is then the
                // single signal to start a new connection.
                case "RECONNECT":
                	Logger.get().logError("Twitch", "Twitch API requested to break connection and reconnect. Starting reconnection protocols...");
                	PubSub.get().post(new TwitchKillPubSubGhostClients("-999"));
                	PubSub.get().post(new TwitchKillGhostClients("-999"));
					PubSub.get().post(new TwitchPubSubDisconnectedMessage());
                	break;
		}
        }
    }

    /**
     * Event handling
     * @param json
     */
    private void handleTwitchEvent(JSONObject json) {
        // A null data object is only logged, and no event is posted.
        if(json != null) {
            if(json.has("topic")) {
                // The topic comparison ignores case. Only the subscriptions topic reaches a
                // handler. Frames on the other known topics, and on unknown topics, are accepted
                // and produce no event.
                String topicName = json.getString("topic");
	            if (topicName.equalsIgnoreCase(topicSubscriptions)) {
	                handleTwitchEventSubscriptions(json);
                } else if (topicName.equalsIgnoreCase(topicChatModerator)) {
					// Not handled
				} else if (topicName.equalsIgnoreCase(topicChannelPoints)) {
					// Not handled
				} else if (topicName.equalsIgnoreCase(topicBits)) {
					// Not handled
	            } else if (topicName.equalsIgnoreCase(topicFollows)) {
		            // Not handled
	            } else if (topicName.equalsIgnoreCase(topicWhispers)) {
	            	// Not handled
				} else {
	                // Other topics, e.g. predictions, are not handled
	            }
            } else {
				// A data object without a topic, as in the reward-redeemed path, is treated as a
				// channel-point redemption.
				handleTwitchChannelPoints(json);
            }
        } else {
        	// A null data object is only logged, and no event is posted.
        	Logger.get().logError("Twitch", "Twitch pubsub data corrupt...");
        }
    }

    /**
     * Handle an incoming whisper message on the whispers topic.
     *
     * @param jsonMessage
     */
    private void handleWhisper( JSONObject jsonMessage) {
	    // The message field is itself a JSON-encoded string, so it is parsed a second time. Only
	    // the data_object copy of the payload is read. The escaped string in data is ignored.
	    try {
		    String messageStr = jsonMessage.getString("message");
		    JSONObject json = new JSONObject(messageStr);
		    // Inner messages of any other type, such as thread updates, are logged and skipped.
		    // Nothing is posted for them.
		    if (json.optString("type", "").equalsIgnoreCase("whisper_received")) {
			    // Display name, login and body are all required here. If any is missing,
			    // getJSONObject or getString throws, and the catch below logs it.
			    String name = json.getJSONObject("data_object").getJSONObject("tags").getString("display_name");
			    String loginName = json.getJSONObject("data_object").getJSONObject("tags").getString("login");
			    String msg = json.getJSONObject("data_object").getString("body");

			    // The global last-whisper states are overwritten by every whisper. The LocalStates
			    // attached to the message keep this whisper's own values for its listeners.
			    StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_WHISPER_NAME.id, name);
			    StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_WHISPER_MESSAGE.id, msg);
				LocalStates localState = new LocalStates();
				localState.add(TwitchStates.LOCAL_STATE_WHISPER_SENDER_LOGIN.code, loginName);
				localState.add(TwitchStates.LOCAL_STATE_WHISPER_SENDER_DISPLAY_NAME.code, name);
				localState.add(TwitchStates.LOCAL_STATE_WHISPER_MESSAGE.code, msg);

			    TwitchWhisperMsg twitchWhisperMsg = new TwitchWhisperMsg(name, msg);
			    twitchWhisperMsg.setLocalStates(localState);
			    PubSub.get().post(twitchWhisperMsg);
		    } else {
			    Logger.get().log("Twitch", "Whisper message received that does not follow documentation. Did not process the message.");
		    }
	    } catch (JSONException e) {
			// Only JSONException is caught. Other runtime exceptions propagate to the caller.
			Logger.get().logError("Twitch", "Received whisper message but could not parse the message.");
		    Logger.get().logError("Twitch", "Issue: " + e.getMessage());
	    }
    }

	/**
	 * Handler for follow events. Not implemented.
	 * @param jsonMessage
	 */
	private void handleFollowing( JSONObject jsonMessage) {
	}

    /**
     * Handle incoming Twitch Channel Points messages
     *
     * @param jsonMessage
     */
	private void handleTwitchChannelPoints(JSONObject jsonMessage) {
		// Expects data.message to be a JSON string containing data.redemption. The redeeming
		// user's display name and the reward title are required; if either is missing, getString
		// throws into the JSONException handler.
		try {
			String messageStr = jsonMessage.getString("message");
			JSONObject json = new JSONObject(messageStr);
			JSONObject dataJson = json.getJSONObject("data");
			JSONObject redemptionJson = dataJson.getJSONObject("redemption");
			String who = redemptionJson.getJSONObject("user").getString("display_name");
			// The trimmed title serves as the redemption id. For a title of " Headpats ", the id
			// is "Headpats", but the REWARD_TITLE local state below stores the untrimmed "
			// Headpats " from optString.
			String idTitle = redemptionJson.getJSONObject("reward").getString("title").trim();

			StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_CHANNEL_POINTS_PERSON.id, who);
			// Without user_input, the global message is reset to "". Text from an earlier
			// redemption therefore does not carry over to one that has none.
			if (redemptionJson.has("user_input")) {
				String messageValue = redemptionJson.getString("user_input");
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE.id, messageValue);
			} else {
				StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE.id, "");
			}

			LocalStates localState = new LocalStates();
			if (redemptionJson.has("user")) {
				JSONObject jsonTemp = redemptionJson.getJSONObject("user");
				localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_LOGIN.code, jsonTemp.optString("login"));
				localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_DISPLAY_NAME.code, jsonTemp.optString("display_name"));
			}
			if (redemptionJson.has("reward")) {
				JSONObject jsonTemp = redemptionJson.getJSONObject("reward");
				localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_REWARD_TITLE.code, jsonTemp.optString("title"));
				// The cost is stored as text, with -1 when it is absent or not numeric. A reward
				// costing 100 yields "100".
				localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_REWARD_COST.code, "" + jsonTemp.optInt("cost", -1));
			}
			// optString yields "" when user_input is absent, so this local state always has a
			// value, unlike the conditional global update above.
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_USER_MESSAGE.code, redemptionJson.optString("user_input"));

			// The redemption id is the trimmed reward title, not the redemption's own id field.
			localState.add(TwitchStates.LOCAL_STATE_CHANNELPOINT_REDEMPTION_ID.code, idTitle);

			TwitchChannelPointsRedemptionMsg msg = new TwitchChannelPointsRedemptionMsg(who, idTitle);
			// Listeners use this event type to tell redemptions apart from other posted messages.
			msg.setEventType("ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT");
			msg.setLocalStates(localState);
			PubSub.get().post(msg);
		} catch (JSONException e) {
			Logger.get().logError("Twitch", "Received channel points redemption but could not parse the message.");
			Logger.get().logError("Twitch", "Issue: " + e.getMessage());
		} catch (Exception e) {
			Logger.get().logError("Twitch", "Received channel points redemption crash (exception).");
			Logger.get().logError("Twitch", "Issue: " + e.getMessage());
		} catch (Error e) {
			Logger.get().logError("Twitch", "Received channel points redemption crash (error).");
			Logger.get().logError("Twitch", "Issue: " + e.getMessage());
		}
	}

    /**
     * Handle incoming Twitch Bits messages
     *
     * @param jsonMessage
     */
    private void handleTwitchBits(JSONObject jsonMessage) {
		// Reads the bits payload from data.message, which is parsed as its own JSON string, then
		// from its data object.
		try {
			String messageStr = jsonMessage.getString("message");
			JSONObject json = new JSONObject(messageStr);
			JSONObject dataobj = json.getJSONObject("data");

			// optString returns the default for both a missing key and a JSON null. The anonymous
			// sample has user_name null, so name becomes "Anonymous".
			String name = dataobj.optString("user_name", "Anonymous");
			// bits_used is required. getInt throws JSONException if it is missing or not numeric,
			// and then nothing is posted.
			int amount = dataobj.getInt("bits_used");
			// isNull is true for a missing key as well as a JSON null. A null, missing or blank
			// chat message leaves the previous global bits message unchanged.
			if (!dataobj.isNull("chat_message")) {
				String bitMessage = dataobj.optString("chat_message", "");
				if (!bitMessage.isBlank()) {
					StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_BITS_MESSAGE.id, bitMessage);
				}
			}

			LocalStates localStates = new LocalStates();
			localStates.add(TwitchStates.LOCAL_STATE_BITS_USER_NAME.code, name);
			localStates.add(TwitchStates.LOCAL_STATE_BITS_USED.code, "" + amount);
			// The total falls back to this event's amount when absent. The anonymous sample gives
			// "5" used and "214" total, with is_anonymous stored as "1".
			localStates.add(TwitchStates.LOCAL_STATE_BITS_TOTAL_USED.code, "" + dataobj.optInt("total_bits_used", amount));
			localStates.add(TwitchStates.LOCAL_STATE_BITS_USER_MESSAGE.code, dataobj.optString("chat_message", ""));
			localStates.add(TwitchStates.LOCAL_STATE_BITS_CONTEXT.code, dataobj.optString("context", ""));
			localStates.add(TwitchStates.LOCAL_STATE_BITS_IS_ANONYMOUS.code, dataobj.optBoolean("is_anonymous", false) ? "1" : "0");

			StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_BITS_PERSON.id, name);
			StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_BITS_AMOUNT.id, "" + amount);

			TwitchBitsMsg msg = new TwitchBitsMsg(name, amount);
			msg.setLocalStates(localStates);
			msg.setEventType("ON_TWITCH_BITS_EVENT");

			PubSub.get().post(msg);
		} catch (JSONException e) {
			Logger.get().logError("Twitch", "Received channel points redemption but could not parse the message.");
			Logger.get().logError("Twitch", "Issue: " + e.getMessage());
		}
    }

    /**
     * Handle incoming Twitch chat moderator events
     *
     * @param jsonMessage
     */
    private void handleTwitchEventChatModerator(JSONObject jsonMessage) {
	    // Payloads without a message field are skipped. The message string is parsed as its own
	    // JSON object.
	    if (jsonMessage.has("message")) {
	    	String messageStr = jsonMessage.getString("message");
	    	JSONObject json = new JSONObject(messageStr);
	    	// optJSONObject returns null when data is absent or not an object. The null check
	    	// skips the switch in that case.
	    	JSONObject dataJson = json.optJSONObject("data");
		    if (dataJson != null) {
		    	String moderationAction = dataJson.optString("moderation_action");
		    	switch (moderationAction) {
				    case "clear":
					    // Messages cleared: nothing to do yet
					    break;
					default:
					    break;
			    }
		    }
		    // The whole inner message is printed to standard error, whether or not a data object
		    // was present.
		    System.err.println("MESSAGE: " + json.toString());
	    }
    }

    /**
     * Handle incoming Twitch subscription messages.
     *
     * @param jsonMessage json of the sub message
     */
    private void handleTwitchEventSubscriptions(JSONObject jsonMessage) {
        // A frame without a message field is dropped, with no state change and no event.
        if(jsonMessage.has("message")) {
            String messageStr = jsonMessage.getString("message");
            JSONObject json = new JSONObject(messageStr);

            // From who
            String displayName = json.optString("display_name");// This is the gifter of a gift sub
            String userName = json.optString("user_name");// This is the gifter of a gift sub
            String recipientDisplayName = json.optString("recipient_display_name");// This is the recipient of a gift sub
            String receipientUserName = json.optString("recipient_user_name");// This is the recipient of a gift sub
            String context = json.optString("context");
            String subPlan = json.optString("sub_plan");

			// The tier stays 0 when sub_plan is missing or empty. Otherwise TwitchApi maps the
			// plan id, such as "1000", to a tier code.
			int subPlanCode = 0;
            if (subPlan != null && !subPlan.isEmpty()) {
				subPlanCode = TwitchApi.getTierFromSubPlanId(subPlan);
			}
            // If the context matches none of the cases, type stays -1, no global state changes,
            // and an event is still posted with the unchanged names.
            int type = -1; //1 sub, 2 resub, 3 subgift, 4 anonymous subgift, 5 resubgift, 6 anonymous resubgift
            switch (context) {
				// For a direct sub, the buyer is also the recipient. So the recipient fields are
				// overwritten with the buyer's names, and the recipient local states are filled.
				// Example: context "sub" from user A gives NEW_SUB A, SUB_GIFTER A, type 1.
				case "sub":
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, displayName);
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, displayName);

	                type = 1;
	                recipientDisplayName = displayName;
	                receipientUserName = userName;
	                break;
				// Same as a direct sub, but LAST_RESUB is also set to the subscriber, and type
				// becomes 2.
				case "resub":
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, displayName);
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, displayName);
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_RESUB.id, displayName);

	                type = 2;
	                recipientDisplayName = displayName;
	                receipientUserName = userName;
	                break;
				// For a gift, the gifter comes from display_name and the recipient from the
				// recipient_ fields. Gifter A giving to B sets NEW_SUB B, SUB_GIFTER A, type 3.
				case "subgift":
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, recipientDisplayName);
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, displayName);

	                type = 3;
	                break;
				// The gifter's display name becomes "Anonymous" for both the global state and the
				// event. userName is not replaced, so the gifter login local state still holds
				// whatever user_name the payload carried.
				case "anonsubgift":
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, recipientDisplayName);
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, "Anonymous");
	                displayName = "Anonymous";

	                type = 4;
	                break;
				// The recipient is recorded as both the new sub and the resub, and the named
				// gifter as SUB_GIFTER. Type becomes 5.
				case "resubgift":
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, recipientDisplayName);
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, displayName);
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_RESUB.id, recipientDisplayName);

	                type = 5;
	                break;
				// Combines the anonymous gifter handling with the resub recording of the
				// recipient. Type becomes 6.
				case "anonresubgift":
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_NEW_SUB.id, recipientDisplayName);
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_GIFTER.id, "Anonymous");
	                StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_RESUB.id, recipientDisplayName);
	                displayName = "Anonymous";

	                type = 6;
	                break;
			}

			// The message stays "" when sub_message is absent. If sub_message is present but is
			// not an object, getJSONObject throws; this method has no catch, so nothing is posted.
			String subMessage = "";
			if (json.has("sub_message")) {
				JSONObject subMessageJson = json.getJSONObject("sub_message");
				subMessage = subMessageJson.optString("message");
			}

			LocalStates localStates = new LocalStates();

			// Listeners get the type as text: "1" to "6", or "-1" for an unrecognised context.
			localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_TYPE.code, "" + type);// Included in context as well, but now as a number

			localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_GIFTER_USER_DISPLAY_NAME.code, displayName);
			localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_GIFTER_USER_LOGIN.code, userName);

			localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_RECIPIENT_USER_DISPLAY_NAME.code, recipientDisplayName);
			localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_RECIPIENT_USER_LOGIN.code, receipientUserName);

			// optInt gives -1 when a key is absent. The direct-sub sample has months 0 and
			// cumulative_months 1, so these read "0" and "1". The gift samples have no
			// cumulative_months, so that reads "-1".
			localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_MONTHS.code, "" + json.optInt("months", -1));// -1 when not present
			localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_MULTI_MONTHS_DURATION.code, "" + json.optInt("multi_month_duration", -1));// -1 when not present
			localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_CUMULATIVE_MONTHS.code, "" + json.optInt("cumulative_months", -1));// -1 when not present

			localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_MESSAGE.code, subMessage);

			// The gift flag comes from the context text, not from the payload's is_gift field. Any
			// context containing "gift" gives "1". The resub sample has is_gift true, yet it
			// yields "0".
			localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_IS_GIFT.code, context.contains("gift") ? "1" : "0");
			localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_PLAN_NAME.code, json.optString("sub_plan_name"));// Like: Channel Subscription (<channel>)
			// The raw plan id is stored as it came, and "" when absent, next to the mapped tier
			// passed to the event below.
			localStates.add(TwitchStates.LOCAL_STATE_SUBSCRIPTION_PLAN_CODE.code, subPlan);// 1000, 2000, 3000

            // The event gets the gifter display name (or "Anonymous"), the recipient display name,
            // the numeric type and the mapped tier.
            TwitchNewSubscriberEvent twitchNewSubscriberEvent = new TwitchNewSubscriberEvent(displayName, recipientDisplayName, type, subPlanCode);
            twitchNewSubscriberEvent.setEventType("ON_TWITCH_NEW_SUB_EVENT");
			twitchNewSubscriberEvent.setLocalStates(localStates);

            PubSub.get().post(twitchNewSubscriberEvent);
        }
    }

    /**
     * Send a message
     *
     * @param message
     */
    public void sendMessage(String message) {
    	// A killed instance refuses every send and logs the dropped text with this instance's id.
    	if (isKilled) {
    		Logger.get().logError("Twitch", "Cannot send PubSub message on this connection because it is killed (" + id + "): " + message);
    		return;
    	}
    	// Any message containing the substring PING is sent without logging, which keeps the
    	// periodic pings out of the log.
    	if (!message.contains("PING")) {
    		Logger.get().log("Twitch", "Twitch PubSub sendMessage: " + message);
    	}
    	// With no session, before onOpen or after teardown, the message is dropped silently. The
    	// send is asynchronous, and its outcome is not checked here.
    	Session session = userSession;
    	if (session != null) {
            session.getAsyncRemote().sendText(message);
        }
    }

    /**
     * Handle an error by killing the connection.
     *
     * @param userSession
     * @param t
     */
    @OnError
    public void onError(Session userSession, Throwable t) {
    	// Every reported error ends the connection through kill. kill posts the disconnected
    	// message unless recovery was disabled.
    	Logger.get().log("Twitch", "Twitch PubSub error: " + t.getMessage());
        kill();

    }

    /**
     * Handle connection close
     *
     * @param userSession
     * @param reason
     */
    @OnClose
    public void onClose(Session userSession, CloseReason reason) {
        Logger.get().log("Twitch", "Twitch PubSub closing (code)   : " + String.valueOf(reason.getCloseCode()));
    	Logger.get().log("Twitch", "Twitch PubSub closing (reason) : " + reason.getReasonPhrase());

        // Each cancel is wrapped separately, so a failure in one cannot stop the rest of the
        // teardown.
        try {pingponger.cancel();} catch(Exception ignored) {}
        try {tester.cancel();} catch(Exception ignored) {}
        // The session is cleared and marked killed before kill runs. kill therefore skips closing
        // a session that is already closing, but still posts the disconnected message if allowed
        // and unregisters from the bus.
        this.userSession = null;
        isKilled = true;
        kill();
    }

    /**
     * Kill the connection
     */
    public void kill() {
    	// kill can be reached from the constructor, onError, onClose and a bad-auth response, so it
    	// may run more than once for one connection. Each step is guarded, so a repeated cancel or
    	// unregister does not throw out of this method.
    	Logger.get().log("Twitch", "Touch Portal is shutting down PubSub listener...");
		try {pingponger.purge();} catch(Exception ignored) {}
		try {pingponger.cancel();} catch(Exception ignored) {}
		try {tester.purge();} catch(Exception ignored) {}
		try {tester.cancel();} catch(Exception ignored) {}
		// If close throws IOException, the assignment to null inside the same try is skipped, so
		// the old session reference remains. isKilled still blocks any further sends.
		try {
			if (userSession != null) {
				userSession.close();
			}
			userSession = null;
		} catch (IOException e) {
			Logger.get().logError("Twitch", "Cannot close user session... - " + e.getMessage());
		}
		isKilled = true;
		// The disconnected message is the signal for the rest of the application to open a new
		// connection. It is suppressed after bad authentication, a ghost kill, or once it has
		// already been posted.
		if (!doNotRecoverThisConnection) {
			doNotRecoverThisConnection = true;
			PubSub.get().post(new TwitchPubSubDisconnectedMessage());
		}
		try {
			// Guava's EventBus throws IllegalArgumentException when unregistering an object that
			// is not registered, as on a second kill. That exception is swallowed here.
			PubSub.get().unregister(this);
		} catch (Exception ex) {
			// Ignore
		}
	}

    /**
     * Do we know the connection is dead
     *
     * @return
     */
	public boolean isKilled() {
		// Becomes true after any teardown path, and false again only when a new session opens on
		// this instance.
		return isKilled;
	}

	/**
	 * Kill all the ghost clients still active not matching the reference id.
	 * @param msg
	 */
	@Subscribe
	public void onTwitchKillGhostClients(TwitchKillPubSubGhostClients msg) {
		// The ids are compared ignoring case. A newer instance posts its own id from onOpen, so
		// every older instance with a different id shuts down, and the newer one only logs.
		if (!msg.getId().equalsIgnoreCase(id)) {
			Logger.get().log("Twitch", "Kill PubSub Ghost with id: " + id + ", triggered from id: " + msg.getId());
			// This handler does not call kill. It posts no disconnected message and stays
			// registered on the bus. The flag also keeps kill from posting one if onClose follows
			// the close below.
			doNotRecoverThisConnection = true;
			pingponger.cancel();
			tester.cancel();
			try {
				if (userSession != null) {
					userSession.close();
				}
			} catch (IOException ex) {
				//noop
			}
			userSession = null;
			isKilled = true;
		} else {
			// A matching id means the message came from this instance's own onOpen, so nothing
			// changes.
			Logger.get().log("Twitch", "Not a PubSub Ghost with id: " + id + ", triggered from id: " + msg.getId());
		}
	}

	/**
	 * Simulate incoming message.
	 *
	 * Only handled when dev tools are enabled.
	 * @param msg
	 */
	@Subscribe
	public void onTwitchDebugSimulateEvent(TwitchDebugSimulateEventMsg msg) {
		// Simulation runs only while dev tools are enabled in preferences. Otherwise the message
		// is ignored.
		if (Pref.get().isDevTools()) {
			Logger.get().log("Twitch", "DEBUG Simulate incoming message: " + msg.getRawMessage());
			// This calls handleIncomingMessage directly, skipping onMessage's logging and kill
			// check, so a killed instance that is still registered would also process it. A
			// simulated frame reaches the subscription handler only if its topic matches the topic
			// fields onOpen set.
			handleIncomingMessage(msg.getRawMessage());
		}
	}


}
