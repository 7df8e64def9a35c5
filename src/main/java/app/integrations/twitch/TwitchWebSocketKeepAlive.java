/*
 * Keeps one long-lived chat connection open for the logged-in account and turns what arrives on it
 * into app states and bus events. The constructor registers on the PubSub bus, connects and starts
 * a repeating PING. onOpen sends the credentials, and handleMessage, run on the JavaFX thread,
 * follows the replies 376, then JOIN, then CAP REQ, which marks the join as finished. Chat lines,
 * host notices and gift-sub bombs update global states and post messages on the bus. kill stops
 * the pings, closes the session and leaves the bus; unless the connection was flagged as not
 * recoverable, it also posts a disconnect message.
 */
package app.integrations.twitch;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.integrations.twitch.msg.TwitchChatCommandMsg;
import app.integrations.twitch.msg.TwitchChatDisconnectedMessage;
import app.integrations.twitch.msg.TwitchChatMessage;
import app.integrations.twitch.msg.TwitchGiftSubBombMsg;
import app.integrations.twitch.msg.TwitchKillGhostClients;
import app.integrations.twitch.msg.TwitchNewHostMessage;
import app.utils.PubSub;
import app.utils.SettingsUtil;
import app.utils.StringUtils;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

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

/**
 * The container calls the annotated methods on its own threads, and onMessage hands parsing over
 * to the JavaFX thread, so state updates and bus posts always happen there.
 */
@ClientEndpoint
public class TwitchWebSocketKeepAlive {
    private static boolean IS_TEST = false;

    private static final String TEST_RAID_CHAT = "@badge-info=;badges=turbo/1;color=#9ACD32;display-name=TestChannel;emotes=;id=3d830f12-795c-447d-af3c-ea05e40fbddb;login=testchannel;mod=0;msg-id=raid;msg-param-displayName=TestChannel;msg-param-login=testchannel;msg-param-viewerCount=15;room-id=56379257;subscriber=0;system-msg=15\\sraiders\\sfrom\\sTestChannel\\shave\\sjoined\\n!;tmi-sent-ts=1507246572675;tmi-sent-ts=1507246572675;turbo=1;user-id=123456;user-type= :tmi.twitch.tv USERNOTICE #othertestchannel";
    private static final String TEST_HOST_CHAT = ":jtv!jtv@jtv.tmi.twitch.tv PRIVMSG exampledevchannel :ExampleHoster is now hosting you.";
    private static final String TEST_HOST_CHAT_WITH_VIEWERS = ":jtv!jtv@jtv.tmi.twitch.tv PRIVMSG examplestreamer :ExampleHostTwo is now hosting you for up to 5 viewers.";
    private static final String TEST_SUB_BOMB_GIFT = "@badges=subscriber/3;color=#1E90FF;display-name=examplegifter;emotes=;flags=;id=574677eb-081b-482d-bef5-69a1aa4cea36;login=examplegifter;mod=0;msg-id=submysterygift;msg-param-mass-gift-count=1;msg-param-sender-count=12;msg-param-sub-plan=1000;room-id=55935171;subscriber=1;system-msg=examplegifter\\sis\\sgifting\\s1\\sTier\\s1\\sSubs\\sto\\sExampleChannel's\\scommunity!\\sThey've\\sgifted\\sa\\stotal\\sof\\s12\\sin\\sthe\\schannel!;tmi-sent-ts=1538742840725;turbo=0;user-id=103295621;user-type= :tmi.twitch.tv USERNOTICE #examplechannel";

    private static final String TEST_CHAT_WITH_PREDICTION = "@badge-info=predictions/No?\\sthey\\ssuck!!;badges=predictions/pink-2,vip/1,superultracombo-2023/1;client-nonce=abae07d9a6d285f5a34f1b393fe2642d;color=#3FAC21;display-name=ExampleChatter;emotes=emotesv2_52ea72657b044a6cb57a42990d0032eb:5-16;first-msg=0;flags=;id=74cc3a1a-ebe2-45f7-bddd-1d4b3e75d76c;mod=0;returning-chatter=0;room-id=658827285;subscriber=0;tmi-sent-ts=1689663354728;turbo=0;user-id=41590445;user-type=;vip=1 :examplechatter!examplechatter@examplechatter.tmi.twitch.tv PRIVMSG #examplebroadcaster :It's examp2Emotes or nothing! However, in all honestly, probably is Bowser being the best character";

    /**
     * Set by onOpen and cleared by onClose, kill and the ghost check; while it is null,
     * sendMessage logs an error instead of sending.
     */
    private Session userSession = null;
    /**
     * Once true, incoming frames are logged but not handled, and outgoing ones are refused; onOpen
     * resets it to false.
     */
    private boolean isKilled = false;
    /**
     * Sent with TwitchKillGhostClients from onOpen and compared in onTwitchKillGhostClients, so
     * the instance that just opened closes every other instance but not itself.
     */
    private String id = Api.getUniqueId();

    /**
     * Set on an authentication failure or by softKill; it stops kill from posting
     * TwitchChatDisconnectedMessage, so no new connection is requested with the same credentials.
     */
    private boolean doNotRecoverThisConnection = false;

    /**
     * Interval in milliseconds, read once when the class loads (default 60000), so a changed
     * setting only applies after a restart.
     */
    private static final int PING_TIME = SettingsUtil.getInstance().getSetting("twitch_ping_interval", 60000);

    /**
     * pingponger repeats the PING; ensureConnection runs once, 10 seconds after open, to retry the
     * login.
     */
    private Timer pingponger = new Timer();
    private Timer ensureConnection = new Timer();

    /**
     * Written on the JavaFX thread and read by the ensureConnection timer thread, which is why it
     * is atomic.
     */
    private AtomicBoolean isJoinSequenceFinished = new AtomicBoolean(false);

    /**
     * The instance registers on the bus before connecting, so it is already subscribed when onOpen
     * posts its own ghost-kill message; the id check keeps it from closing itself.
     */
    public TwitchWebSocketKeepAlive() throws DeploymentException {
        PubSub.get().register(this);
        try {
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            container.connectToServer(this, new URI(TwitchApi.toServerUrl(TwitchApi.URL_TWITCH_CHAT_WEBSOCKET)));
        } catch (DeploymentException we) {
            Logger.get().logError("Twitch", "Connecting Twitch WebSocket: " + we.getMessage());
            // A failed connect ends this instance without a disconnect message and reaches the
            // caller as a DeploymentException, so the caller decides when to try again.
            softKill();
            throw we;
        } catch (Exception e) {
            Logger.get().logError("Twitch", "Twitch WebSocket error: " + e.getMessage());
            softKill();
            throw new DeploymentException(e.getMessage(), e);
        }

        // ping/pong(keep-alive)
        pingponger.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first PING goes out after one second and then every PING_TIME; the server's
                // PONG is only logged in handleMessage.
                sendMessage("PING :tmi.twitch.tv");
        }}, 1000, PING_TIME);

        if (IS_TEST) {
            java.util.Timer timer = new java.util.Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    Tools.sleep(1000);
                }
            };

            // Start 5 seconds in, do it every 50 minutes
            timer.schedule(task, 5000, 50 * 60 * 1000);
        }
    }

    @OnOpen
    public void onOpen(Session userSession) {
        Logger.get().log("Twitch", "Twitch connected for chat listener");
        // The credentials go out at once; a 376 reply in handleMessage means the login worked.
        this.userSession = userSession;
        isKilled = false;

        sendMessage("PASS oauth:" + TwitchApi.getAccessToken());
        sendMessage("NICK " + TwitchApi.getLoginName());

        // Ensure authorization is happening:
        ensureConnection.schedule(new TimerTask() {
            @Override
            public void run() {
                // A delay-only schedule runs once, so the credentials are resent at most one time,
                // and only if no JOIN confirmation arrived in those 10 seconds.
                if (!isJoinSequenceFinished.get()) {
                    Logger.get().log("Twitch", "Twitch trying to complete join sequence second time...");
                    sendMessage("PASS oauth:" + TwitchApi.getAccessToken());
                    sendMessage("NICK " + TwitchApi.getLoginName());
                }
            }}, 10000);

        // Every other registered instance with a different id closes its session when it receives
        // this.
        PubSub.get().post(new TwitchKillGhostClients(id));
    }

    @OnError
    public void onError(Session userSession, Throwable t) {
        Logger.get().log("Twitch", "Twitch chat error: " + t.getMessage());
        // The error always ends this instance; unless it was flagged earlier, kill posts a
        // disconnect message.
        kill();
    }

    @OnClose
    public void onClose(Session userSession, CloseReason reason) {
        Logger.get().log("Twitch", "Twitch closing chat listener (" + id + "): " + reason);
        this.userSession = null;
        // When kill closes the session itself, the container can come back here, so kill runs a
        // second time; the second run finds a null session and a bus registration already removed.
        isKilled = true;

        kill();
    }

    @OnMessage
    public void onMessage(String message) {
        // PING and PONG traffic stays out of the log; the logging happens before the isKilled
        // check, so late frames still show up there.
        if (!message.contains("PONG tmi.twitch.tv") && !message.contains("PING :tmi.twitch.tv")) {
            Logger.get().log("Twitch", "Twitch Chat received message: " + StringUtils.padMultiline(message, 0, 74));
        }

        if (isKilled) {
            return;
        }

        // Runs later on the JavaFX application thread, queued in arrival order.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                handleMessage(message);
            }
        });
    }

    /**
     * Matches the frame by substring against each branch in order, and only the first matching
     * branch runs, so PING and PONG are handled before anything else is considered.
     */
    private void handleMessage(String message) {
        if (message.contains("PING :tmi.twitch.tv")) {
            sendMessage("PONG :tmi.twitch.tv");
        }
        else if (message.contains("PONG tmi.twitch.tv")) {
            Logger.get().log("Twitch", "Twitch Chat PING PONG (pro-active)");
        }
        else if (message.contains("tmi.twitch.tv 376")) {
            // Authentication ok so connect to my channel
            sendMessage("JOIN #" + TwitchApi.getLoginName());
        }
        else if (message.contains("tmi.twitch.tv JOIN")) {
            // Finish sequence and ask twitch for commands and tags
            sendMessage("CAP REQ :twitch.tv/tags twitch.tv/commands");
            // From here on, the ensureConnection retry does nothing.
            isJoinSequenceFinished.set(true);
        }
        else if (message.startsWith(":tmi.twitch.tv NOTICE * :Login authentication failed") || message.contains("\n:tmi.twitch.tv NOTICE * :Login authentication failed")) {
            TwitchApi.createTwitchNotConnectedNotification();
            // Without this flag, kill would post a disconnect message and a reconnect could be
            // tried with the same rejected token.
            doNotRecoverThisConnection = true;
            kill();
        }
        else if (message.contains("PRIVMSG") && !message.contains("is now hosting you")) {
            // Frames that fromTwitch turns into null are dropped without a log line.
            TwitchIncomingChatMessage incomingChat = TwitchIncomingChatMessage.fromTwitch(message);
            if (incomingChat != null) {
                TwitchApi.addNewChatMessage(incomingChat);

                // If the sender or the text is null, this stays empty, but the chat message is
                // still logged and posted.
                LocalStates localStates = new LocalStates();
                String sender = incomingChat.getSender();
                String msg = incomingChat.getMessage();
                if (sender != null && msg != null) {
                    // A sender can match several roles, and each one updates its own pair of
                    // states; a VIP who is also a subscriber updates both the VIP pair and the sub
                    // pair.
                    if (incomingChat.isVip()) {
                        StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_VIP_NAME.id, sender);
                        StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_VIP_MESSAGE.id, msg);
                    }

                    if (incomingChat.isSub()) {
                        StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_NAME.id, sender);
                        StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_SUB_MESSAGE.id, msg);
                    }

                    if (incomingChat.isStaff()) {
                        StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_STAFF_NAME.id, sender);
                        StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_STAFF_MESSAGE.id, msg);
                    }

                    if (incomingChat.isMod()) {
                        StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_MOD_NAME.id, sender);
                        StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_MOD_MESSAGE.id, msg);
                    }

                    if (incomingChat.isBroadcaster()) {
                        StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_BROADCASTER_NAME.id, sender);
                        StateAwarenessManager.getInstance().updateState(States.TWITCH_LAST_BROADCASTER_MESSAGE.id, msg);
                    }

                    localStates.add(TwitchStates.LOCAL_STATE_CHAT_MESSAGE.code, msg);
                    localStates.add(TwitchStates.LOCAL_STATE_CHAT_ID.code, incomingChat.getId());
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER.code, sender);
                    // Every local-state value is a string: the sub count is turned into text, and
                    // flags become "1" or "0".
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER_SUB_COUNT.code,          "" + incomingChat.getSubCount());
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER_IS_ADMIN.code,           incomingChat.isAdmin() ? "1" : "0");
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER_IS_BROADCASTER.code,     incomingChat.isBroadcaster() ? "1" : "0");
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER_IS_MOD.code,             incomingChat.isMod() ? "1" : "0");
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER_IS_SUB.code,             incomingChat.isSub() ? "1" : "0");
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER_IS_TURBO.code,           incomingChat.isTurbo() ? "1" : "0");
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER_IS_VIP.code,             incomingChat.isVip() ? "1" : "0");
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER_IS_STAFF.code,           incomingChat.isStaff() ? "1" : "0");
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER_IS_AMBASSADOR.code,      incomingChat.isAmbassador() ? "1" : "0");
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER_IS_FIRST_MESSAGE.code,   incomingChat.isFirstMessage() ? "1" : "0");
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER_IS_HIGLIGHTED.code,      incomingChat.isHighlightedMessage() ? "1" : "0");
                    // Compares both values after trimming and ignoring case, so a source of "
                    // 1234" and a channel id of "1234" give "1".
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER_IS_OWN_CHANNEL.code,     incomingChat.getChatroomSource().trim().equalsIgnoreCase(TwitchApi.getChannelId().trim()) ? "1" : "0");
                    localStates.add(TwitchStates.LOCAL_STATE_CHANNEL_ID_RAW.code,            incomingChat.getChatroomSource().trim());
                    localStates.add(TwitchStates.LOCAL_STATE_SENDER_COLOR.code,              incomingChat.getSenderColor().trim());
                }

                Logger.get().log("Twitch", "Incoming processed chat message from " + incomingChat.getSender() + ": " + incomingChat.getMessage());
                // Posted on the JavaFX thread together with whatever local states were collected.
                PubSub.get().post(new TwitchChatMessage(incomingChat, localStates));
            }
        }
        else if (message.contains("PRIVMSG") && message.contains("is now hosting you") && !message.contains("@badge-info")) {
            // Host notices carrying tags are not handled as a host here
            handleHost(message);
        }
        else if (message.contains("USERNOTICE") && message.contains("msg-id=raid;")) {
            // Raid frames end here, and nothing further is done with them.
            handleRaid(message);
        }
        else if (message.contains("USERNOTICE") && message.contains("msg-id=submysterygift;")) {
            // Only frames with the submysterygift tag come here; other USERNOTICE kinds match no
            // branch and are ignored.
            handleGiftSubBomb(message);
        }
    }

    // Hides the OAuth token when a message is written to the log
    private static String maskSecret(String message) {
        // Replaces the whole message when it holds the token prefix; any other input, null
        // included, is returned unchanged.
        if (message != null && message.contains("PASS oauth")) {
            return "PASS oauth: --REMOVED_IN_LOGGING--";
        }
        return message;
    }

    /**
     * Picks a log line by message type (PING sends are not logged), then queues the text without
     * waiting for it to go out.
     */
    public void sendMessage(String message) {
        if (isKilled) {
            Logger.get().logError("Twitch", "Cannot send message on this connection because it is killed (" + id + "): " + maskSecret(message));
            return;
        }

        if (message.contains("PASS oauth")) {
            Logger.get().log("Twitch", "Twitch sendMessage: PASS oauth: --REMOVED_IN_LOGGING--");
        }
        else if (message.contains("PONG :")) {
            Logger.get().log("Twitch", "Twitch Chat PING PONG (react)");
        }
        else if (!message.contains("PING :")) {
            Logger.get().log("Twitch", "Twitch Chat sendMessage: " + message);
        }
        if (userSession != null && message != null) {
            // The Future from sendText is not checked, so a failed send is not reported here.
            userSession.getAsyncRemote().sendText(message);
        } else {
            Logger.get().logError("Twitch", "Sending message failed (" + id + "): " + maskSecret(message) + " - " + "Restart Touch Portal fully if this keeps happening.");
        }
    }

    /**
     * Ends the connection like kill but sets the flag first, so no disconnect message is posted.
     */
    public void softKill() {
        doNotRecoverThisConnection = true;
        kill();
    }

    /**
     * Each step is guarded on its own so that one failure does not skip the rest; a cancelled
     * Timer cannot be scheduled again, so a killed instance cannot start pinging again.
     */
    public void kill() {
        Logger.get().log("Twitch", "Killing twitch chat listener (" + id + ")");
        try {
            pingponger.purge();
        } catch (Exception e) { }

        try {
            pingponger.cancel();
        } catch (Exception e) { }

        try {
            ensureConnection.cancel();
        } catch (Exception e) { }

        try {
            if (userSession != null) {
                userSession.close();
            }
        } catch (IOException ignored) { }
        userSession = null;
        isKilled = true;

        if (!doNotRecoverThisConnection) {
            PubSub.get().post(new TwitchChatDisconnectedMessage());
        }

        try {
            // Guava's EventBus throws IllegalArgumentException when the object is not registered,
            // which happens on the second kill that a close can trigger.
            PubSub.get().unregister(this);
        } catch (IllegalArgumentException ignored) { }
    }

    public boolean isKilled() {
        return isKilled;
    }

    /**
     * Reads raw tag values as strings; for msg-param-mass-gift-count=1 the amount is "1" and the
     * plan stays as it was sent, for example "1000".
     */
    private void handleGiftSubBomb(String message) {
        String gifter = Tools.parseFrom(message, "display-name=", ";");
        String amountGiftedThisTime = Tools.parseFrom(message, "msg-param-mass-gift-count=", ";");
        String tierGiftedThisTime = Tools.parseFrom(message, "msg-param-sub-plan=", ";");
        String amountGiftedEverInChannel = Tools.parseFrom(message, "msg-param-sender-count=", ";");
        // Only the gifter and the count are required; a missing tier or all-time total skips its
        // state update but is still put into the local states and the message.
        if (gifter != null && amountGiftedThisTime != null) {
            StateAwarenessManager.getInstance().updateState(States.TWITCH_GIFTSUBBOMB_GIFTER.id, gifter);
            StateAwarenessManager.getInstance().updateState(States.TWITCH_GIFTSUBBOMB_AMOUNT_GIFTED.id, amountGiftedThisTime);

            if (tierGiftedThisTime != null) {
                StateAwarenessManager.getInstance().updateState(States.TWITCH_GIFTSUBBOMB_TIER.id, tierGiftedThisTime);
            }

            if (amountGiftedEverInChannel != null) {
                StateAwarenessManager.getInstance().updateState(States.TWITCH_GIFTSUBBOMB_AMOUNT_ALL_TIME_GIFTED.id, amountGiftedEverInChannel);
            }

            LocalStates localState = new LocalStates();
            localState.add(TwitchStates.LOCAL_STATE_GIFT_BOMB_DISPLAY_NAME.code, gifter);
            localState.add(TwitchStates.LOCAL_STATE_GIFT_BOMB_AMOUNT_THIS_TIME.code, amountGiftedThisTime);
            localState.add(TwitchStates.LOCAL_STATE_GIFT_BOMB_AMOUNT_ALL_TIME.code, amountGiftedEverInChannel);
            localState.add(TwitchStates.LOCAL_STATE_GIFT_BOMB_TIER_GIFTED_THIS_TIME.code, tierGiftedThisTime);

            TwitchGiftSubBombMsg msg = new TwitchGiftSubBombMsg();
            msg.setWho(gifter);
            msg.setAmount(amountGiftedThisTime);
            msg.setTier(tierGiftedThisTime);
            msg.setAllTimeTotal(amountGiftedEverInChannel);
            msg.setLocalStates(localState);
            PubSub.get().post(msg);
        } else {
            Logger.get().logError("Twitch", "Detected a 'Gift Sub Bomb' but message was not complete. Cannot process the event.");
        }
    }

    private void handleRaid(String message) {
        // Raid notices are currently not processed
    }

    private void handleHost(String message) {
        // Takes the text between the first " :" and " is now hosting you"; for a line ending
        // "PRIVMSG chan :Name is now hosting you." that is "Name".
        String who = Tools.parseFrom(message, " :", " is now hosting you");

        // The value is stored as it was parsed, with no null check.
        StateAwarenessManager.getInstance().updateState(States.TWITCH_HOST_NAME.id, who);

        LocalStates localState = new LocalStates();
        localState.add(TwitchStates.LOCAL_STATE_HOST_USERNAME.code, who);

        TwitchNewHostMessage msg = new TwitchNewHostMessage(who);
        msg.setEventType("ON_TWITCH_NEW_HOST_EVENT");
        msg.setLocalStates(localState);
        PubSub.get().post(msg);
    }

    @Subscribe
    public void onTwitchKillGhostClients(TwitchKillGhostClients msg) {
        // Instances with another id close their session, and the container then normally calls
        // onClose, which runs kill.
        if (!msg.getId().equalsIgnoreCase(id)) {
            Logger.get().log("Twitch", "Kill Ghost with id: " + id + ", triggered from id: " + msg.getId());
            try {
                if (userSession != null) {
                    userSession.close();
                }
            } catch (IOException ignored) { }
            userSession = null;
        } else {
            Logger.get().log("Twitch", "I am not a Ghost with id: " + id + ", triggered from id: " + msg.getId());
        }
    }

    @Subscribe
    public void onTwitchCommand(TwitchChatCommandMsg msg) {
        // Forwards the command from the bus as a raw IRC line; if this instance is killed,
        // sendMessage refuses it and logs an error.
        sendMessage(msg.getCmd());
    }
}
