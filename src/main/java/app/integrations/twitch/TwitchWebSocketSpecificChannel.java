/*
 * Opens a short-lived chat connection, runs one stored command in a given channel, then closes.
 * onOpen sends the credentials, and onMessage follows the replies: 376, then a JOIN of the
 * channel, then the end of the names list, then CAP REQ, then the tags ACK, when it sends the
 * command and kills the connection. An authentication failure, or any frame that arrives after the
 * command went out, also ends it. An optional MessageHandler sees each frame that arrives before
 * the kill.
 */
package app.integrations.twitch;

import app.core.logging.Logger;

import java.io.IOException;
import java.net.URI;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint
public class TwitchWebSocketSpecificChannel {
    Session userSession = null;
    private MessageHandler messageHandler;
    boolean isKilled = false;
    /**
     * Becomes true once the command is sent, and the next frame to arrive makes onMessage call
     * kill.
     */
    private boolean isCommandSend = false;
    private String commandToSend;
    private String channel;

    public TwitchWebSocketSpecificChannel(String channel, String command) throws DeploymentException {
        this.commandToSend = command;
        this.channel = channel;

        try {
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            container.connectToServer(this, new URI(TwitchApi.toServerUrl(TwitchApi.URL_TWITCH_CHAT_WEBSOCKET)));
        } catch (DeploymentException we) {
            Logger.get().logError("Twitch", "Connecting Twitch WebSocket: " + we.getMessage());
            throw we;
        } catch (Exception e) {
            Logger.get().logError("Twitch", "Twitch WebSocket error: " + e.getMessage());
        }
    }

    @OnOpen
    public void onOpen(Session userSession) {
        Logger.get().log("Twitch", "Twitch connected for action (channel specific)");
        this.userSession = userSession;
        isKilled = false;

        sendMessage("PASS oauth:" + TwitchApi.getAccessToken());
        sendMessage("NICK " + TwitchApi.getLoginName());
    }

    @OnClose
    public void onClose(Session userSession, CloseReason reason) {
        Logger.get().log("Twitch", "Twitch closing after action");
        this.userSession = null;
        isKilled = true;

        kill();
    }

    @OnMessage
    public void onMessage(String message) {
        if (!message.contains("PING :")) {
            Logger.get().log("Twitch", "Twitch Chat message received (Channel Specific): " + message);
        }

        // Reports the failure through TwitchApi and closes the connection, so the command is never
        // sent.
        if (message.contains("NOTICE * :Login authentication failed")) {
            TwitchApi.handleNotConnected("Chat Authentication failed. Are you sure the credentials you filled in are correct? Please re-auth your Twitch account.");
            kill();
        }

        if (isCommandSend) {
            System.out.println("Command send and feedback, ending socket...");
            kill();
        }

        // Once killed, frames never reach the handler or the reply steps below.
        if (isKilled) {
            return;
        }

        if (messageHandler != null) {
            messageHandler.handleMessage(message);
        }

        if (message.contains("tmi.twitch.tv 376")) {
            // Authentication ok so connect to the requested channel
            sendMessage("JOIN #" + channel);
        }
        else if (message.contains("End of /NAMES list")) {
            // Ask for additional commands and tags
            sendMessage("CAP REQ :twitch.tv/tags twitch.tv/commands");
        }
        else if (message.contains("ACK :twitch.tv/tags")) {
            // The command is sent only after the channel join and the capability request were
            // acknowledged, so it goes out with tags enabled.
            sendMessage(commandToSend);

            isCommandSend = true;
            kill();
        }
        else if (message.contains("NOTICE") && message.contains("moderators")) {
            if (message.contains("this channel")) {
                // Could not send message because we are not mod
            }
        }
    }

    public interface MessageHandler {
        public void handleMessage(String message);
    }

    /**
     * Only one handler is kept, and a later call replaces the earlier one.
     */
    public void addMessageHandler(MessageHandler msgHandler) {
        this.messageHandler = msgHandler;
    }

    public void sendMessage(String message) {
        // Sends after a kill are dropped without a log line.
        if (isKilled) {
            return;
        }

        if (message.contains("PASS oauth")) {
            Logger.get().log("Twitch", "Twitch sendMessage: PASS oauth: --REMOVED_IN_LOGGING--");
        }
        else if (message.contains("PONG :")) {
            Logger.get().log("Twitch", "Twitch Chat PING PONG");
        }
        else {
            Logger.get().log("Twitch", "Twitch Chat send message: " + message);
        }
        if (userSession != null) {
            userSession.getAsyncRemote().sendText(message);
        }
    }

    /**
     * Only closes the session and sets the flag; this class never registers on the bus, so nothing
     * is unregistered.
     */
    public void kill() {
        try {
            if (userSession != null) {
                userSession.close();
            }
        } catch (IOException ignored) { }
        userSession = null;
        isKilled = true;
    }

    public boolean isKilled() {
        return isKilled;
    }
}
