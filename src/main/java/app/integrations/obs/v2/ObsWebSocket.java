/*
 * Wraps a javax.websocket client connection to OBS, and the constructor starts connecting right
 * away. When the connection opens, a GetAuthRequired message is handed to the listener and also
 * sent, so authentication starts without further calls. Incoming text goes to the listener and
 * outgoing text goes out through the session's async remote. The container callbacks and callers
 * share the session reference and the isKilled flag: a failed connect, a close or kill sets the
 * flag, and after that receiving and sending are silently skipped.
 */
package app.integrations.obs.v2;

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
public class ObsWebSocket {

	/**
	 * Passed to Listener.onConnectionError when connectToServer throws: a DeploymentException
	 * yields the first code, any other exception the second.
	 */
	public static final int ERROR_CODE_DEPLOYMENT_EXCEPTION = 90001;
	public static final int ERROR_CODE_GENERAL_EXCEPTION = 90002;

	volatile Session userSession = null;
	/**
	 * Reset to false only in onOpen; while true, onMessage and sendMessage return at once.
	 */
	volatile boolean isKilled = false;
	private Listener listener;

	public ObsWebSocket(URI endpointURI, final ObsWebSocket.Listener listener) {
		this.listener = listener;
		try {
			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
			// Registers this annotated instance as the endpoint, so onOpen, onMessage and onClose
			// below are invoked by the container for this connection.
			container.connectToServer(this, endpointURI);
		} catch (DeploymentException e) {
			isKilled = true;
			listener.onConnectionError(ERROR_CODE_DEPLOYMENT_EXCEPTION, e.getMessage());
		} catch (Exception e) {
			isKilled = true;
			Logger.get().logError("OBS", "Connecting WebSocket failed (General): " + e.getMessage());
			listener.onConnectionError(ERROR_CODE_GENERAL_EXCEPTION, e.getMessage());
		}
	}

	/**
	 * Callback hook for Connection open events.
	 *
	 * @param userSession the userSession which is opened.
	 */
	@OnOpen
	public void onOpen(Session userSession) {
		this.userSession = userSession;
		isKilled = false;
		// by default try to authenticate
		ObsMessage authMessage = new ObsMessage("GetAuthRequired");
		if (listener != null) {
			listener.onConnected(authMessage);
		}
		Logger.get().log("OBS", "Connected: trying to authenticate", true);
		// Sent asynchronously; nothing waits for or checks the send result.
		this.userSession.getAsyncRemote().sendText(authMessage.toJsonString());
	}

	/**
	 * Callback hook for Connection close events.
	 *
	 * @param userSession the userSession which is getting closed.
	 * @param reason the reason for connection close
	 */
	@OnClose
	public void onClose(Session userSession, CloseReason reason) {
		Logger.get().log("OBS", "OBS is closing down: " + reason.getReasonPhrase(), true);
		// Clearing the session and setting isKilled makes later sendMessage calls return early
		// instead of using a closed session.
		this.userSession = null;
		isKilled = true;
	}

	/**
	 * Callback hook for Message Events. This method will be invoked when a message is received.
	 *
	 * @param message The text message
	 */
	@OnMessage
	public void onMessage(String message) {
		if (isKilled) {
			return;
		}
		if (listener != null) {
			listener.onMessage(message);
		}
	}

	/**
	 * Send a message.
	 *
	 * @param message the text message to send
	 */
	public void sendMessage(String message) {
		if (isKilled) {
			return;
		}
		Session session = this.userSession;
		if (session != null) {
			session.getAsyncRemote().sendText(message);
		} else {
			// Reached when no session has been opened yet, or it was closed after the killed check.
			listener.onSendFailed();
		}
	}

	public interface Listener {

		void onMessage(String json);

		void onConnected(ObsMessage login);

		void onConnectionError(int errorCode, String msg);

		void onSendFailed();
	}

	public void kill() {
		try {
			// Closing may also cause onClose to run, which sets the same null session and killed
			// flag again; an IOException from close is ignored so the state is still reset.
			Session session = this.userSession;
			if (session != null) {
				session.close();
			}
		} catch (IOException ignore) {}
		this.userSession = null;
		isKilled = true;
	}

	public boolean isKilled() {
		return isKilled;
	}

}
