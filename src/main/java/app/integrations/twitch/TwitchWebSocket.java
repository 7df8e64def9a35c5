/*
 * A short-lived Twitch chat WebSocket client that logs in, sends one stored IRC command, then
 * closes itself. The constructor connects. onOpen sends PASS and NICK. onMessage waits for the 376
 * welcome-end line, sends the command once, and calls kill. The isKilled flag, shared by the
 * callbacks and kill, makes sendMessage and onMessage do nothing after shutdown. An optional
 * handler sees each message that arrives before that point.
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
public class TwitchWebSocket {

	// WebSocket client that sends the command to Twitch
	Session userSession = null;
	private MessageHandler messageHandler;

	/**
	 * Once true, sendMessage drops its input and onMessage returns before the handler runs.
	 */
	boolean isKilled = false;
	private String commandToSend;
	/**
	 * Set just after the command is sent; any later message then kills the socket.
	 */
	private boolean isCommandSend = false;

	/**
	 * A DeploymentException is logged and rethrown. Any other connect failure is only logged, so
	 * the object is returned without a session.
	 */
	public TwitchWebSocket(String command) throws DeploymentException {
		/* Sets the command to execute once this socket is opened and fully initialized */
		commandToSend = command;

		try {
			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
			// use the endpoint with "ws://" or "wss://"
			container.connectToServer(this, new URI("wss://irc-ws.chat.twitch.tv:443"));
		} catch (DeploymentException e) {
			Logger.get().logError("Twitch", "Connecting Twitch WebSocket: " + e.getMessage());
			throw e;
		} catch(Exception e) {
			Logger.get().logError("Twitch", "Twitch WebSocket error: " + e.getMessage());
		}
	}

	/**
	 * Callback executes when this socket connects to the Twitch server.
	 * 
	 * @param userSession
	 */
	@OnOpen
	public void onOpen(Session userSession) {
		Logger.get().log("Twitch", "Twitch connected for action");
		this.userSession = userSession;
		isKilled = false;

		// Sends login name and password 
		sendMessage("PASS oauth:" + TwitchApi.getAccessToken());
		sendMessage("NICK " + TwitchApi.getLoginName());
	}

	/**
	 * Executes if the twitch socket is closed.
	 * 
	 * @param userSession
	 * @param reason
	 */
	@OnClose
	public void onClose(Session userSession, CloseReason reason) {
		Logger.get().log("Twitch", "Twitch closing after action");
		this.userSession = null;
		isKilled = true;
		// The session is already null at this point, so kill only re-sets the flag.
		kill();
	}

	@OnMessage
	public void onMessage(String message) {
		// PING lines are left out of the log to avoid noise.
		if (!message.contains("PING :"))
			Logger.get().log("Twitch", "(NonePersistent) Twitch Chat message received: " + message);

		// Check if we opened the socket but didn't actually get a valid connection
		// :tmi.twitch.tv NOTICE * :Login authentication failed
		if (message.contains("NOTICE * :Login authentication failed")) {
			// Handles the Twitch failed connection message
			TwitchApi.handleNotConnected("Chat Authentication failed. Are you sure the credentials you filled in are correct? Please re-auth your Twitch account.");
			// After kill, isKilled makes the early return below skip the handler and the command.
			kill();
		}

		// Once the command has been sent, any further message ends the socket
		if (isCommandSend) {
			System.out.println("Command send and feedback, ending socket...");
			kill();
		}

		// Ignore messages once the socket has been killed
		if (isKilled)
			return;

		if (messageHandler != null) {
			messageHandler.handleMessage(message);
		}

		// Send the command once the server has finished the login welcome
		if (message.contains("tmi.twitch.tv 376")) {
			// Now we send the command
			sendMessage(commandToSend);
			isCommandSend = true;

			// Now everything is send, we can kill the socket
			kill();
		}
	}

	/**
	 * Registers a callback to handle incoming messages for this socket.
	 * 
	 * @param msgHandler
	 */
	public void addMessageHandler(MessageHandler msgHandler) {
		this.messageHandler = msgHandler;
	}

	/**
	 * Sends the given message over this socket.
	 * 
	 * @param message
	 */
	public void sendMessage(String message) {
		if (isKilled)
			return;
		
		// Any text containing "PASS oauth" is logged with the token replaced.
		if(message.contains("PASS oauth")) {
			Logger.get().log("Twitch", "Twitch sendMessage: PASS oauth: --REMOVED_IN_LOGGING--");
		} else if (message.contains("PONG :")) {
			Logger.get().log("Twitch", "Twitch Chat PING PONG");
		} else {
			Logger.get().log("Twitch", "Twitch Chat send message: " + message);
		}
		
		/* Sends the message to twitch */
		if(userSession != null) {
			try {
				userSession.getBasicRemote().sendText(message);
			} catch (IOException e) {
				Logger.get().logError("Twitch", "Twitch send error: " + e.getMessage());
			}
		}
	}

	public interface MessageHandler {
		public void handleMessage(String message);
	}

	/**
	 * An IOException from close is ignored, and the session and flag are cleared either way, so
	 * calling kill twice does no harm.
	 */
	public void kill() {
		try {
			if (userSession != null)
				userSession.close();
		} catch (IOException e) {
		}
		userSession = null;
		isKilled = true;
	}

	public boolean isKilled() {
		return isKilled;
	}
}
