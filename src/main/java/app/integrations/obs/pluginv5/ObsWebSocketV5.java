/*
 * Holds one client WebSocket connection to OBS and turns incoming text into ObsV5Message objects
 * dispatched by op. It answers the op 0 greeting with an op 1 identify message, reports op 2 as a
 * completed connection, and hands events (op 5) and request or batch results (op 7, 9) to the
 * Listener. The isKilled flag gates both receiving and sending. It is set when connecting fails,
 * on close and by kill, and cleared only in onOpen.
 */
package app.integrations.obs.pluginv5;

import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.integrations.obs.v2.Obs;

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
public class ObsWebSocketV5 {
	/**
	 * Set by onOpen and cleared on close or kill; while it is null, sendMessage reports failure to
	 * the listener.
	 */
	volatile Session userSession = null;
	volatile boolean isKilled = false;
	private Listener listener;

	public ObsWebSocketV5(URI endpointURI, Listener listener) {
		super();

		this.listener = listener;

		try {
			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
			// Any failure leaves the instance killed; a DeploymentException is dropped without
			// logging, while other exceptions are logged.
			container.connectToServer(this, endpointURI);
		} catch (DeploymentException e) {
			isKilled = true;
		} catch (Exception e) {
			isKilled = true;
			Logger.get().logError("OBS", "Connecting WebSocket failed (General): " + e.getMessage());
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
	}

	/**
	 * Callback hook for Connection close events.
	 *
	 * @param userSession the userSession which is getting closed.
	 * @param reason      the reason for connection close
	 */
	@OnClose
	public void onClose(Session userSession, CloseReason reason) {
		// A close reason containing "Authentication failed" raises the authentication notice
		// instead of logging the lost connection.
		if (reason.getReasonPhrase().contains("Authentication failed")) {
			Obs.notifyAuthenticationIsRequired();
		} else {
			Logger.get().logError("OBS", "Connection lost: " + reason.getReasonPhrase());
		}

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
		// Messages containing these names are only kept out of the log; they are still parsed and
		// dispatched below.
		if (message.contains("GetSourceScreen") || message.contains("GetStats") || message.contains("GetRecordStatus") || message.contains("GetStreamStatus")) {
			//spam
		} else {
			Logger.get().log("OBS", "Incoming message: " + message);
		}

		// Logging happens before this check, so messages arriving after kill are still logged but
		// never dispatched.
		if (isKilled) return;

		if (listener != null) {

			try {
				ObsV5Message msg = new ObsV5Message(message);

				// Ops not listed are ignored. Parse errors, including text without a "d" object,
				// and exceptions thrown by listener callbacks are caught and logged.
				switch (msg.getOp()) {
					case 0:
						//identify, authenticating if required
						handleAuthentication(msg);
						break;

					case 2:
						//successfully registered with RPC
						handleRpc(msg);
						break;

					case 5:
						//handle events
						handleEvent(msg);
						break;

					case 7:
						//results from requests
						handleRequestResult(msg);
						break;

					case 9:
						//results from batch request
						handleBatchResult(msg);
						break;
				}


			} catch (Exception e) {
				Logger.get().logError("OBS", "Incoming message error: " + e.getMessage());
				Logger.get().logError("OBS", "Could not read incoming message: " + message);
			}
		}
	}

	/**
	 * OP0 HANDLER
	 *
	 * @param msg JSON message
	 */
	private void handleAuthentication(ObsV5Message msg) {
		ObsV5Message op1 = new ObsV5Message(1);
		if (msg.requiresAuthentication()) {
			String salt = msg.getSalt();
			String challenge = msg.getChallenge();
			String password = Pref.get().getObsPassword();

			// The identify message always carries rpcVersion 1; when a password is required, the
			// response is hashEncode(hashEncode(password + salt) + challenge), with the password
			// read from preferences.
			String secret = Obs.hashEncode(password + salt);
			String response = Obs.hashEncode(secret + challenge);

			op1.addData("authentication", response);
		}

		sendMessage(op1.toString());
	}

	/**
	 * OP2 HANDLER - RPC successful
	 *
	 * @param msg JSON message
	 */
	private void handleRpc(ObsV5Message msg) {
		// onConnected fires only after the server accepts the identify message, not when the
		// socket opens.
		this.listener.onConnected();
		Obs.removeAuthenticationFailedNotifications();

	}

	/**
	 * OP5 HANDLER - Event
	 *
	 * @param msg JSON message
	 */
	private void handleEvent(ObsV5Message msg) {
		this.listener.onEventReceived(msg);
	}

	/**
	 * OP7 HANDLER - Request Result
	 *
	 * @param msg JSON message
	 */
	private void handleRequestResult(ObsV5Message msg) {
		this.listener.onMessageReceived(msg);
	}

	/**
	 * OP9 HANDLER - Batch Request Result
	 *
	 * @param msg JSON message
	 */
	private void handleBatchResult(ObsV5Message msg) {
		// Single and batch results share onMessageReceived; the listener can tell them apart by
		// getOp.
		this.listener.onMessageReceived(msg);
	}


	/**
	 * Send a message.
	 *
	 */
	public void sendMessage(String message) {
		// Sends are dropped without notice while killed. With no session, the listener is told
		// through onMessageSendFailed instead. The async remote's sendText returns before delivery
		// completes.
		if (isKilled) return;

		Session session = this.userSession;
		if (session != null) {
			//  async remote
			session.getAsyncRemote().sendText(message);
		} else {
			this.listener.onMessageSendFailed(message);
		}
	}

	public void kill() {
		// An IOException from close is ignored, so the instance is always marked killed
		// afterwards.
		try {
			Session session = this.userSession;
			if (session != null) {
				session.close();
			}
		} catch (IOException ex) {}

		this.userSession = null;
		this.isKilled = true;
	}

	public boolean isKilled() {
		return isKilled;
	}

	public interface Listener {
		void onConnected();

		void onConnectionError(int code, String message);

		void onEventReceived(ObsV5Message msg);

		void onMessageReceived(ObsV5Message msg);

		void onMessageSendFailed(String message);
	}
}
