/*
 * Drives one TLS socket to a mobile device. A reader thread feeds incoming lines to a callback,
 * while run() starts the authentication handshake and watches it for a five-second timeout. While
 * the state is 1, the device's reply is parsed by handleIncomingHandshakeResponse, which checks
 * version, main-connection conflicts, connection type, security code and message id before moving
 * to state 3 and notifying the listener. Outgoing lines go through two queues that a single-thread
 * executor drains one line at a time: important messages come ahead of normal ones, and both come
 * ahead of low-priority video updates. kill() waits briefly for pending sends, then closes the
 * reader, writer and socket and ends run().
 */
package app.core.connection.multiv2;

import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.connection.MobilePlatform;
import app.core.connection.localevents.UnsecureCommunicationEvent;
import app.core.connection.multiv2.msg.MultiConnectionDeviceHandschakeFinished;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationManager;
import app.core.objects.NetworkObject;
import app.core.objects.StringBooleanPair;
import app.core.utilities.Pref;
import app.utils.PubSub;
import app.utils.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public class SingleConnectionThread extends Thread {

	/**
	 * A single worker thread, together with isSending, keeps drain tasks from writing to writer at
	 * the same time.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	private SSLSocket socket;
	private MobileConnectionReader reader;
	private BufferedWriter writer;
	private SingleConnectionListener listener;

	/**
	 * Besides the listed values, 993 marks an authentication timeout, as set in run().
	 */
	private int connectionState = 0; // 0 -> not handshaked, 1 -> handshake in progress, 3 -> handshake finished
	private boolean isCorrupt = false;
	private boolean isRunning = true;
	
	/**
	 * Important lines are inserted at the head, so among queued important lines the most recent
	 * one goes out first.
	 */
	private ArrayList<String> queue = new ArrayList<>();
	/**
	 * Holds at most one pending update per button position, because queueLowPrioMessage replaces
	 * an entry with the same coordinates instead of appending.
	 */
	private ArrayList<VideoUpdateLowPrioMessage> lowPrioQueue = new ArrayList<>();
	
	/**
	 * Lets only one trySendingMessageFromQueue call take and write a line at a time, even when
	 * many drain tasks are waiting in the executor.
	 */
	private AtomicBoolean isSending = new AtomicBoolean(false);
	
	/**
	 * Stays 1 until the handshake reply sets it; only 1 and 2 are accepted, and verify() reads it
	 * later.
	 */
	private int connectionType = 1;
	private long timestampAuthStart = 0;
	
	/**
	 * Set on the reader thread when a probe arrives; run() reads it to skip the auth request for
	 * such a connection.
	 */
	private AtomicBoolean isDicoveryInstance = new AtomicBoolean(false);
	
	/**
	 * The reader starts here, so lines can arrive before run() is started; if stream setup fails
	 * the error is only logged and writer or reader stays null.
	 */
	public SingleConnectionThread(SSLSocket connectionSocket, SingleConnectionListener listener) {

		this.listener = listener;
		
		this.socket = connectionSocket;
		try {
			this.writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), 1073152);
			reader = new MobileConnectionReader(socket.getInputStream(), new MobileConnectionReader.MobileConnectionReaderListener() {
				@Override
				public void onNewMessage(String message) {
					
					// Any line containing the text discovery counts as a probe. The reply is
					// queued, and the reader thread then blocks for two seconds; if the state is
					// still 0 or 1 after that, the connection is ended.
					if (message.contains("discovery")) {
						isDicoveryInstance.set(true);
						sendDiscoveryReply();
						Tools.sleep(2000);
						if (connectionState == 0 || connectionState == 1) {
							Logger.get().log("MultipleConnection", "Handshake canceled");
							// A probe never starts the handshake, so the state is often still 0 and a
							// change to 0 would not reach the listener; end it like a handshake that
							// timed out, so the connection is closed and removed.
							changeState(993);
							kill();
						}
					} else {
						// While the handshake is in progress the reply is consumed here and not
						// passed on; in every other state, including 0 before run() starts, lines
						// go to the listener.
						if (connectionState == 1) {
							handleIncomingHandshakeResponse(message);
						} else if (listener != null) {
							listener.onNewMessage(message);
						}
					}
				}
			});
			reader.start();
		} catch (Exception e) {
			Logger.get().logError("Connection", "Cannot create the incoming processing of the connection: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers a probe with the server address (the user-selected interface if there is one,
	 * otherwise the local IP) and whether a security code is required; it is sent as important
	 * because non-important lines are dropped before state 3.
	 */
	protected void sendDiscoveryReply() {
		JSONObject json = new JSONObject();
		json.put("type", "discovered");

		String serverIp = "";
		NetworkObject no = Tools.getCurrentNetworkInterface();
		if (no != null) {
			Logger.get().log("MultipleConnection", "Discovery - Using user set server ip address");
			serverIp = no.getIp();
		} else {
			Logger.get().log("MultipleConnection", "Discovery - No ip server set yet, using local address");
			serverIp = Tools.getLocalIp();
		}
		
		JSONObject data = new JSONObject();
		data.put("serverip", serverIp);
		data.put("requiresSecurityCode", Pref.get().isSecuredClientConnection());
		json.put("data", data);
		queueMessage(json.toString(), true);
		Logger.get().log("MultipleConnection", "Send discovery present information");
	}

	@Override
	public void run() {
		// This pause lets a discovery probe that arrives right after connecting set
		// isDicoveryInstance before the checks below.
		Tools.sleep(500);
		Logger.get().log("MultipleConnection", "Starting handshake...");
		timestampAuthStart = System.currentTimeMillis();
		
		if (!isDicoveryInstance.get()) {
			changeState(1);
		}
		JSONObject json = new JSONObject();
		json.put("type", "requestAuth");
		if (!isDicoveryInstance.get()) {
			queueMessage(json.toString(), true);
		}
		
		while(isRunning) {
			Tools.sleep(10);
			// Example: with the start at t=0 and no accepted reply, the check first holds at
			// t=5001 ms and the state becomes 993; a reply that fails early validation leaves the
			// state at 1, so it also ends here.
			if (connectionState == 1 && timestampAuthStart + 5000 < System.currentTimeMillis()) {
				changeState(993); // 993 -> authentication timeout
			}
		}
	}

	/**
	 * Reports only real changes, so the 993 set on every later loop pass reaches the listener
	 * once.
	 */
	private void changeState(int newState) {
		if (this.connectionState != newState) {
			this.connectionState = newState;
			if (listener != null) {
				listener.onConnectionStateChange(this.connectionState);
			}
		}
	}

	/**
	 * Early failures (bad JSON, no versionCode, unknown platform, incompatible version) only log
	 * or notify and return with the state still 1, so the timeout in run() ends the attempt.
	 * Conflict, type and security-code rejections queue an authenticationRejected line and drop to
	 * state 0.
	 */
	@SuppressWarnings("deprecation")
	protected void handleIncomingHandshakeResponse(String message) {
		
		JSONObject messageJson = null;
		try {
			messageJson = new JSONObject(message);
		} catch (Exception e) {
			Logger.get().logError("Connection", "Cannot finish handshake.");
			return;
		}
		
		if (messageJson == null || messageJson.length() < 1) {
			Logger.get().logError("Connection", "Cannot finish handshake");
			return;
		}
		
		int versioncode = messageJson.optInt("versionCode", -1);
		
		if (versioncode < 0) {
			Logger.get().logError("Connection", "Handshake failed.");
			return;
		}
		
		String platformString = messageJson.optString("platform", "Unknown");
		
		MobilePlatform platform = MobilePlatform.fromString(platformString);
		if (platform == MobilePlatform.UNKNOWN) {
			Logger.get().logError("Connection", "Handshake failed...");
			return;
		}
		
		// The notification id ends with getDay(), the weekday number 0–6 of the current date.
		if (!isCompatible(platform, versioncode)) {
			Date today = new Date();
			Notification n = new Notification();
			n.setId("BAD_VERSION_CONNECTION_" + today.getDay());
			n.setTitle("Incompatible/Broken Mobile Version");
			if (platform == MobilePlatform.ANDROID) {
				n.setMessage("You are connecting an Android device with app version code " + versioncode + ". This app version is too low or broken and will not work properly with this desktop version. Please update your app on your Android device to continue using Touch Portal.");
			} else if (platform == MobilePlatform.IOS) {
				n.setMessage("You are connecting an Android device with app version code " + versioncode + ". This app version is too low or broken and will not work properly with this desktop version. Please update your app on your Android device to continue using Touch Portal.");
			} else {
				n.setMessage("You are connecting an app version that will not work properly with this desktop version. Please update your app version.");
			}
			n.setDateCreated(today);
			n.setDateLastUpdated(today);
			n.setImportanceLevel(2);
			n.setRead(false);
			n.setPinnedToTop(false);
			n.setOriginId("TP");
			
			NotificationManager.get().addNotification(n);
			return;
		}

		//read device info
		String deviceName = messageJson.optString("deviceName", "??");
		String instanceName = messageJson.optString("instanceName", "??");
		String deviceIp = messageJson.optString("deviceIp", "??");
		// Stored in the field rather than a local because verify() reads it further down.
		connectionType = messageJson.optInt("connectionType", 1);
		int deviceWidth = messageJson.optInt("deviceWidth", 1000);
		int deviceHeight = messageJson.optInt("deviceHeight", 667);
		MobileConnection mainConnection = MultiConnectionManager.get().getMainMobileConnection();
		// Only a type-1 connection competes with an existing main connection: mode 1 replaces it,
		// a reconnect from the same IP closes the old one, and anything else is rejected with code
		// 101002.
		if (mainConnection != null && connectionType == 1) {
			if (Pref.get().getHandleIncomingConnectionMode() == 1) {
				mainConnection.closeConnection("Overwriting connection");
			} else if (mainConnection.getDeviceIp().equalsIgnoreCase(deviceIp)) {
				mainConnection.closeConnection("Forcing new connection, closing old stale connection...");
			} else {
				JSONObject json = new JSONObject();
				json.put("type", "authenticationRejected");
				json.put("reason", "General Failure");
				json.put("code", 101002);
				queueMessage(json.toString(), true);
				changeState(0);
				return;
			}
		}
		
		// This runs after the main-connection step, so an old main connection may already be
		// closed when this or the security check rejects the new one.
		if (connectionType != 1 && connectionType != 2) {
			JSONObject json = new JSONObject();
			json.put("type", "authenticationRejected");
			json.put("reason", "Main connection already present");
			json.put("code", 101001);
			queueMessage(json.toString(), true);
			changeState(0);
			return;
		}
		
		// Check security token!
		if (Pref.get().isSecuredClientConnection()) {
			String accesstoken = messageJson.optString("deviceSecurityCode");
			
			if (Api.checkIfConnectionNotAllowedByCode(deviceName, accesstoken)) {
				// A rejected code is also published with the device name so other parts of the app
				// can react to it.
				PubSub.get().post(new UnsecureCommunicationEvent(accesstoken, deviceName));
				JSONObject json = new JSONObject();
				json.put("type", "authenticationRejected");
				json.put("reason", "Security code not accepted");
				json.put("code", 101003);
				queueMessage(json.toString(), true);
				changeState(0);
				return;
			}
			
		}
		
		if (messageJson.has("deeplinkPage")) {
			String deeplink = messageJson.optString("deeplinkPage", "");
			if (!deeplink.isBlank()) {
				// Turns the page path into a local path and decodes only %20; for example,
				// Main/My%20Page becomes Main\My Page on Windows.
				deeplink = deeplink.replace("/", File.separator);
				deeplink = deeplink.replace("%20", " ");
				listener.onDeeplinkPage(deeplink);
			}
		}
		
		// Device info is reported before verify(), so the listener can receive it for a connection
		// that is closed afterwards.
		if (listener != null) {
			listener.onNewDeviceInfo(deviceName, instanceName, deviceIp, platform, versioncode, connectionType, deviceWidth, deviceHeight);
		}

		
		if (messageJson.has("upgrades")) {
			JSONObject upgradesJson = messageJson.getJSONObject("upgrades");
			ArrayList<StringBooleanPair> result = new ArrayList<>();
			
			// Only these six keys are read; missing ones default to false and any other keys are
			// ignored.
			result.add(new StringBooleanPair("1", upgradesJson.optBoolean("1", false)));
			result.add(new StringBooleanPair("101", upgradesJson.optBoolean("101", false)));
			result.add(new StringBooleanPair("201", upgradesJson.optBoolean("201", false)));
			result.add(new StringBooleanPair("501", upgradesJson.optBoolean("501", false)));
			result.add(new StringBooleanPair("601", upgradesJson.optBoolean("601", false)));
			result.add(new StringBooleanPair("701", upgradesJson.optBoolean("701", false)));
			if (listener != null) {
				listener.onUpgradeInfo(result);
			}
		}
		
		//start execute initialMessages
		if (messageJson.has("params")) {
			JSONObject paramsJson = messageJson.getJSONObject("params");
			if (listener != null) {
				String pagePath = paramsJson.optString("startPage", "");
				String initialMessage = paramsJson.optString("initialMessage", "");
				listener.onInitialExecute(pagePath, initialMessage);
			}
		}
		
		// Only when all three values are non-blank, a background thread posts them with the user
		// id as JSON to the purchase validation endpoint; the outcome only reaches the console and
		// neither blocks nor changes the handshake.
		if (messageJson.has("anchor")) {
			
			String anchor = messageJson.optString("anchor");
			String upgradeVersionId = messageJson.optString("upgradeVersionId");
			String upgradeOrderSeq = messageJson.optString("upgradeOrderSeq");
			if (anchor != null && !anchor.isBlank() && upgradeVersionId != null && !upgradeVersionId.isBlank() && upgradeOrderSeq != null && !upgradeOrderSeq.isBlank()) {
				Thread t = new Thread(() -> {
					try {
						JSONObject jsonToEval = new JSONObject();
						jsonToEval.put("1", anchor);
						jsonToEval.put("2", upgradeVersionId);
						jsonToEval.put("3", upgradeOrderSeq);
						jsonToEval.put("4", Pref.get().getUid());
						URL obj;
						obj = new URL(MainJavaFXApp.touchPortalUrl + "/purchase/validation/index.php");
						HttpURLConnection postConnection = (HttpURLConnection) obj.openConnection();
						postConnection.setRequestMethod("POST");
						postConnection.setRequestProperty("User-Agent", "TouchPortal");
						postConnection.setRequestProperty("Content-Type", "application/json");
						postConnection.setDoOutput(true);
						OutputStream os = postConnection.getOutputStream();
						os.write(jsonToEval.toString().getBytes(StandardCharsets.UTF_8));
						os.flush();
						os.close();
						int responseCode = postConnection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {
							// The response body is read and discarded.
							Tools.getStreamText(new BufferedReader(new InputStreamReader(postConnection.getInputStream(), StandardCharsets.UTF_8)));
						} else {
							if (postConnection.getErrorStream() != null) {
								BufferedReader errorReader = new BufferedReader(new InputStreamReader(postConnection.getErrorStream(), StandardCharsets.UTF_8));
								
								String errorLine = null;
								StringBuilder stringBuilder = new StringBuilder();
								
								while ((errorLine = errorReader.readLine()) != null) {
									stringBuilder.append(errorLine + "\n");
								}
								errorReader.close();
								System.err.println(stringBuilder.toString());
							} else {
								System.err.println("Error but no error stream: " + responseCode);
							}
						}
					} catch (Exception e) {
						System.err.println("Error occured: " + e.getMessage());
					}
				});
				t.start();
			}
			
			
		}
		
		
		// A failed check closes the socket without a rejection line or state change, so the state
		// stays 1 until the timeout sets 993.
		String id = messageJson.optString("msgId", "");
		if (!verify(id)) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		
		//just successful!
		changeState(3);
		
		JSONObject json = new JSONObject();
		json.put("type", "authenticated");
		queueMessage(json.toString(), false);
		
		if (listener != null) {
			listener.onFinishedHandshake(id);
		}

		// Posted after the listener has handled onFinishedHandshake.
		PubSub.get().post(new MultiConnectionDeviceHandschakeFinished());
	}
	
	/**
	 * Every non-Android platform passes; for Android, code 240 fails while 233 and 247 pass.
	 */
	private boolean isCompatible(MobilePlatform platform, int versioncode) {
		switch (platform) {
			case ANDROID:
				// Android versions from 234 until 246 are broken.
				if (versioncode > 233 && versioncode < 247) {
					return false;
				}
				break;
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Connection types other than 2 always pass; for type 2 a null or blank id fails.
	 */
	private boolean verify(String id) {
		if (connectionType == 2) {
			if (id == null || id.isBlank()) {
				return false;
			}
			if (((id.charAt(1) == 'a' && id.charAt(26) == 'Y') || (id.charAt(1) == 'f' && id.charAt(23) == '8')) || (id.charAt(1) == '1' && id.charAt(33) == 'p') || (id.charAt(1) == 'i' && id.charAt(17) == 'D')) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Important lines go to the head in any state; other lines are silently dropped unless the
	 * state is 3. Every call schedules a drain task, even when nothing was added.
	 */
	public void queueMessage(String msg, boolean isImportant) {
		synchronized (queue) {
			if (isImportant) {
				queue.add(0, msg);
			} else {
				if (connectionState == 3) {
					queue.add(msg);
				}
			}
		}
		executorService.submit(() -> {trySendingMessageFromQueue();});
	}
	
	/**
	 * Updates are dropped before state 3. A newer update for the same btnX and btnY replaces the
	 * queued one in place, so only the latest frame per button is sent and it keeps its place in
	 * the queue.
	 */
	public void queueLowPrioMessage(VideoUpdateLowPrioMessage msg) {
		if (connectionState == 3) {
			// Replace queued updates for the same button, otherwise append
			synchronized (lowPrioQueue) {
				boolean isUpdated = false;
				for (int i = 0; i < lowPrioQueue.size(); i++) {
					VideoUpdateLowPrioMessage queuedMsg = lowPrioQueue.get(i);
					if (queuedMsg.getBtnX() == msg.getBtnX() && queuedMsg.getBtnY() == msg.getBtnY()) {
						lowPrioQueue.set(i, msg);
						isUpdated = true;
					}
				}
				if (!isUpdated) {
					lowPrioQueue.add(msg);
				}
			}
		}
		executorService.submit(() -> {trySendingMessageFromQueue();});
	}

	/**
	 * Writes at most one line per call and then schedules itself again, so the executor drains the
	 * queues one task per line and the normal queue always comes before the low-priority one; a
	 * call that finds isSending already set does nothing.
	 */
	private void trySendingMessageFromQueue() {
		if (isSending.compareAndSet(false, true)) {
			if (queue.size() > 0) {
				String msg;
				synchronized (queue) {
					msg = queue.remove(0);
				}
				if (msg != null) {
					try {
						writer.write(msg);
						writer.newLine();
						// Matched by the exact text "type":"loadPage" without spaces; the listener
						// is called after the write but before the flush.
						if (msg.contains("\"type\":\"loadPage\"")) {
							if (listener != null) {
								listener.onNewPageRequest();
							}
						}
						writer.flush();
					} catch (Exception e) {
						Logger.get().logError("MultipleConnection", "Try Sending Message to device failed: " + e.getMessage());
					}
				}
				// The flag is cleared before resubmitting so the next task can take it.
				isSending.set(false);
				executorService.submit(() -> {trySendingMessageFromQueue();});
			} else if (lowPrioQueue.size() > 0) {
				VideoUpdateLowPrioMessage msg;
				synchronized (lowPrioQueue) {
					msg = lowPrioQueue.remove(0);
				}
				
				if (msg != null && msg.getMsg() != null) {
					try {
						writer.write(msg.getMsg());
						writer.newLine();
						writer.flush();
					} catch (Exception e) {
						Logger.get().logError("MultipleConnection", "Try Sending Low Prio Message to device failed: " + e.getMessage());
					}
				}
				isSending.set(false);
				executorService.submit(() -> {trySendingMessageFromQueue();});
			} else {
				isSending.set(false);
				if (queue.size() > 0 || lowPrioQueue.size() > 0) {
					executorService.submit(() -> {trySendingMessageFromQueue();});
				}
			}
		}
	}

	/**
	 * Waits up to one second for drain tasks, then clears the listener, stops the reader and
	 * closes the writer and socket; clearing isRunning ends the polling loop in run().
	 */
	public void kill() {
		try {
			if (executorService != null) {
				executorService.shutdown();
				// let lines already queued (e.g. a rejection with its reason) go out before the
				// writer and the socket are closed below
				executorService.awaitTermination(1, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		listener = null;
		if (reader != null) {
			reader.kill();
		}
		try {
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		isRunning = false;
	}
	
	
	/**
	 * Callbacks run on whichever thread triggers them: the reader thread for messages and
	 * handshake results, run() for the timeout state, and the executor for onNewPageRequest.
	 */
	public interface SingleConnectionListener {
		/**
		 * Receives 1, 3, 0 after a rejection, and 993 on a timeout or after a discovery probe.
		 */
		void onConnectionStateChange(int newState);
		void onInitialExecute(String intialPagePath, String initialMessage);
		void onDeeplinkPage(String deeplinkPage);
		void onFinishedHandshake(String id);
		void onNewMessage(String message);
		void onNewDeviceInfo(String deviceName, String instanceName, String deviceIp, MobilePlatform platform, int versionCode, int connectionType, int deviceWidth, int deviceHeight);
		void onUpgradeInfo(ArrayList<StringBooleanPair> upgrades);
		void onNewPageRequest();
	}
}
