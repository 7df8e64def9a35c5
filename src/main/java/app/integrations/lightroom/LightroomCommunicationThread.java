/*
 * Keeps two TCP connections to a local peer: an outgoing one on port 14157 for sending text lines
 * and an incoming one on port 14158 for reading them. Incoming lines are passed on to the app's
 * state manager and pub/sub bus. A timer sends a "TPPING" heartbeat every two seconds. The run
 * loop reconnects until both sockets are up, then repeatedly reads all available lines, sends one
 * queued message and checks liveness. Any incoming line refreshes the liveness clock; ten seconds
 * of silence tears both sockets down and starts over. Other threads hand in outgoing text through
 * addMessage and stop the loop with kill.
 */
package app.integrations.lightroom;

import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.frames.Messages;
import app.integrations.lightroom.msg.LightroomMsgImageChanged;
import app.integrations.lightroom.msg.LightroomMsgModuleChanged;
import app.integrations.lightroom.msg.OnLightroomIsConnectedMsg;
import app.utils.PubSub;
import app.utils.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The thread itself does the reading, queue draining and reconnecting, but sendMessage is also
 * called from the timer's own thread for heartbeats, so the writer fields are reached from two
 * threads.
 */
public class LightroomCommunicationThread extends Thread {

	/**
	 * These values count how many of the two sockets are up. Each successful connectReader or
	 * connectWriter adds one, so CONNECTION_CONNECTED (2) means both are open and HALF means
	 * exactly one is.
	 */
	private static final int 				CONNECTION_NOT_CONNECTED 	= 0;
	private static final int 				CONNECTION_HALF_CONNECTED 	= 1;
	private static final int 				CONNECTION_CONNECTED 		= 2;

	/**
	 * Cleared only by kill and checked at the top of each loop cycle, so the loop can take up to
	 * one 4-second retry sleep to notice.
	 */
	private volatile boolean 				isRunning 					= true;

	private Socket 							socketWriter 				= null;
	private PrintWriter 					writer 						= null;
	private boolean 						isWriterConnected 			= false;

	private Socket 							socketReader 		 		= null;
	private BufferedReader 					reader 					 	= null;
	private boolean 						isReaderConnected 			= false;

	/**
	 * Unbounded queue filled by addMessage from any thread and drained one entry per loop cycle.
	 * It is drained only while fully connected, so messages wait here during outages.
	 */
	private LinkedBlockingQueue<String>		messages 					= new LinkedBlockingQueue<>();
	private int 							connectionState 			= CONNECTION_NOT_CONNECTED;
	/**
	 * Heartbeat timer, scheduled in the constructor. It fires whether or not a socket is open.
	 */
	private Timer							pingponger					= new Timer();
	/**
	 * Time of the last incoming line or successful socket connect. Starting at -1 means the first
	 * liveness check (now > 9999 ms) always triggers a reconnect unless a connect has already set
	 * it.
	 */
	private long 							timeLastPing				= -1;
	/**
	 * Set for the duration of a connectWriter attempt so that overlapping calls skip instead of
	 * opening a second socket; reconnect and kill also release it.
	 */
	private AtomicBoolean					isConnectingWriter 			= new AtomicBoolean(false);
	private AtomicBoolean					isConnectingReader 			= new AtomicBoolean(false);

	/***************************************************************
	 * 
	 * Main loop
	 * 
	 **************************************************************/
	
	public LightroomCommunicationThread() {

		// First fires after 1000 ms, then every 2000 ms. Before the writer connects, sendMessage
		// drops "TPPING" without logging, so early ticks are harmless.
		pingponger.schedule(new TimerTask() {

			@Override
			public void run() {
				sendMessage("TPPING");
			}
		}, 1000, 2000);
	}

	/**
	 * Tries both sockets once, then loops until kill clears isRunning.
	 */
	public void run() {
		
		// Initial connection
		connect();

		// Main loop
		while (isRunning) {
			
			// While either socket is missing, retry about every 4 seconds instead of running the
			// read/send cycle.
			if (connectionState != CONNECTION_CONNECTED) {
				
				connect();
				Tools.sleep(4000);

				// Check if there was a quick disconnect/reconnect without proper socket-closing etc
				handleConnectionStatusCheck();
				
				continue;
			}
			
			// Reading comes before the status check so that lines that just arrived refresh
			// timeLastPing before it is compared.
			handleReading();
			handleSending();
			handleConnectionStatusCheck();
			
			// With this pause, at most about ten queued messages go out per second, plus the
			// timer's heartbeats.
			Tools.sleep(100);
		}
	}

	/***************************************************************
	 * 
	 * If it is more than 10 seconds since the last ping-pong, let's reconnect.
	 * 
	 **************************************************************/

	private void handleConnectionStatusCheck() {

		// Heartbeats go out every 2 s, so a healthy peer that replies keeps this far below 10 s.
		// About five silent heartbeat periods in a row trigger the reconnect.
		if (System.currentTimeMillis() > timeLastPing + 10000) {

			// Closes both sockets and immediately tries to open them again on this thread.
			reconnect();
		}
	}

	/***************************************************************
	 * 
	 * Read the incoming data from the socket
	 * 
	 **************************************************************/

	private void handleReading() {

		try {

			String line = null;

			// ready() stops the loop as soon as no more buffered input is waiting, so a quiet
			// connection does not hold up sending. A null from readLine means the stream has
			// ended.
			while (reader.ready() && (line = reader.readLine()) != null) {

				if (!line.startsWith("TPPONG")) {
					// Every line except heartbeat replies is echoed to stderr for tracing.
					System.err.println("Incoming message: " + line);
				}
				
				// Any line counts as proof of life, not just heartbeat replies.
				timeLastPing = System.currentTimeMillis();

				onNewMessage(line);
			}

		} catch (IOException ioe) {

			Logger.get().logError("Lightroom", "Failed reading the data from the incoming socket: " + ioe.getMessage());
		}
	}

	/***************************************************************
	 * 
	 * Handle incoming messages
	 * 
	 **************************************************************/

	private void onNewMessage(String line) {

		// A "TPPONG" is answered at once with "TPPING2", sent directly rather than queued. A
		// "TPPONG2" is consumed silently. Every other line is routed by its prefix.
		if (line.equalsIgnoreCase("TPPONG")) {
			sendMessage("TPPING2");
		} else if (!line.equalsIgnoreCase("TPPONG2")) {

			// Format "IAc|key|value". For example, "IAc|Exposure|0.35" gives connector id
			// "LR_DEVELOP_STANDARD_Exposure_" with value 0.35. The line must have both parts and a
			// numeric value. Otherwise the line is logged and skipped.
			if (line.startsWith("IAc|")) {
				
				// replace strips every occurrence of the prefix, not just the leading one.
				String rawData = line.replace("IAc|", "");
				String[] parts = rawData.split("\\|");
				
				String key;
				double actualValue;
				try {
					key = parts[0];
					String value = parts[1];
					
					actualValue = Double.parseDouble(value);
				} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
					Logger.get().logError("Lightroom", "Could not parse the incoming value line: " + line);
					return;
				}
				
				String connectorId = "LR_DEVELOP_STANDARD_" + key + "_";
				
				StateAwarenessManager.getInstance().setConnectorStateWithRange(connectorId, actualValue, true);
				
			} else if (line.startsWith("MOD|")) {
				
				String rawData = line.replace("MOD|", "");
				
				// The module name is stored as a global state and also attached as a local state
				// to the module-changed event, so subscribers get the value with the event itself.
				StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_MODULE.id, rawData);				
				
				LocalStates localState = new LocalStates();
				localState.add(LightroomStates.LOCAL_STATE_CURRENT_MODULE.code, rawData);
				
				LightroomMsgModuleChanged msg = new LightroomMsgModuleChanged(rawData);
				msg.setLocalStates(localState);
				
				PubSub.get().post(msg);
				
			} else if (line.startsWith("E_CAT|")) {
				
				String rawData = line.replace("E_CAT|", "");
				
				// Catalog changes only update the global state; no event is posted.
				StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_CATALOG.id, rawData);
			} else if (line.startsWith("E_PI|")) {
				
				// The payload is one JSON object describing the current photo. Each known field is
				// written both to the global state and to the event's local states.
				String rawData = line.replace("E_PI|", "");
				
				LocalStates localStates = new LocalStates();
				
				// Any parse or type error ends the update at that field. States written before it
				// keep their new values, later ones keep old values, and no event is posted.
				try {
					
					JSONObject json = new JSONObject(rawData);
					
					// Each field either takes the JSON value as text or gets a fixed placeholder
					// ("-", "0", "-1" or the localized unknown text). As a result every photo
					// state is overwritten on each message, and nothing from the previous photo
					// survives.
					if (json.has("path")) {
						
						String photoPath = json.getString("path");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_PATH.id, photoPath);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_PATH.code, photoPath);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_PATH.id, "-");
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_PATH.code, "-");
					}
					
					if (json.has("width")) {
						
						int w = json.getInt("width");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_WIDTH.id, "" + w);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_WIDTH.code, "" + w);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_WIDTH.id, "0");
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_WIDTH.code, "0");
					}
					
					if (json.has("height")) {
						
						int h = json.getInt("height");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_HEIGHT.id, "" + h);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_HEIGHT.code, "" + h);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_HEIGHT.id, "0");
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_HEIGHT.code, "0");
					}
					
					if (json.has("rating")) {
						
						int r = json.getInt("rating");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_RATING.id, "" + r);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_RATING.code, "" + r);
					} else {
						
						// "-1" marks a missing rating so that it is not confused with an actual
						// rating of 0.
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_RATING.id, "-1");
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_RATING.code, "-1");
					}
					
					if (json.has("aspectRatio")) {
						
						double a = json.getDouble("aspectRatio");
						
						// Doubles are stored in Java's default text form, so 1.5 becomes "1.5" and
						// a whole number 3 becomes "3.0".
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_ASPECT_RATIO.id, "" + a);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_ASPECT_RATIO.code, "" + a);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_ASPECT_RATIO.id, "-");
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_ASPECT_RATIO.code, "-");
					}
					
					if (json.has("shutterSpeed")) {
						
						double s = json.getDouble("shutterSpeed");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_SHUTTER_SPEED.id, "" + s);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_SHUTTER_SPEED.code, "" + s);
					} else {
						
						// The placeholder here is a localized string looked up by Messages, unlike
						// the fixed "-" used for other fields.
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_SHUTTER_SPEED.id, Messages.getString("General.unknown"));
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_SHUTTER_SPEED.code, Messages.getString("General.unknown"));
					}
					
					if (json.has("aperture")) {
						
						double a = json.getDouble("aperture");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_APERTURE.id, "" + a);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_APERTURE.code, "" + a);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_APERTURE.id, Messages.getString("General.unknown"));
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_APERTURE.code, Messages.getString("General.unknown"));
					}
					
					if (json.has("isoSpeedRating")) {
						
						int a = json.getInt("isoSpeedRating");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_ISO.id, "" + a);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_ISO.code, "" + a);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_ISO.id, "-");
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_ISO.code, "-");
					}
					
					if (json.has("focalLength")) {
						
						double f = json.getDouble("focalLength");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_FOCAL_LENGTH.id, "" + f);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_FOCAL_LENGTH.code, "" + f);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_FOCAL_LENGTH.id, Messages.getString("General.unknown"));
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_FOCAL_LENGTH.code, Messages.getString("General.unknown"));
					}
					
					if (json.has("altitude")) {
						
						double a = json.getDouble("altitude");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_GPS_ALTITUDE.id, "" + a);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_ALTITUDE.code, "" + a);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_GPS_ALTITUDE.id, "-");
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_ALTITUDE.code, "-");
					}
					
					if (json.has("latitude")) {
						
						double l = json.getDouble("latitude");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LATITUDE.id, "" + l);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LATITUDE.code, "" + l);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LATITUDE.id, "-");
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LATITUDE.code, "-");
					}
					
					if (json.has("longitude")) {
						
						double l = json.getDouble("longitude");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LONGITUDE.id, "" + l);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LONGITUDE.code, "" + l);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LONGITUDE.id, "-");
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_GPS_LONGITUDE.code, "-");
					}
					
					if (json.has("keywords")) {
						
						String keywords = json.getString("keywords");
						
						// Drops the final character of a non-blank list, so "a,b," becomes "a,b".
						// An empty string skips this, which also avoids substring(0, -1).
						if (!keywords.isBlank()) {
							
							// Remove the last character
							keywords = keywords.substring(0, keywords.length() - 1);
						}
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_KEYWORDS.id, keywords);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_KEYWORDS.code, keywords);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_KEYWORDS.id, "");
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_KEYWORDS.code, "");
					}
					
					if (json.has("fileFormat")) {
						
						String fileFormat = json.getString("fileFormat");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_FILE_FORMAT.id, fileFormat);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_FILE_FORMAT.code, fileFormat);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_FILE_FORMAT.id, Messages.getString("General.unknown"));
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_FILE_FORMAT.code, Messages.getString("General.unknown"));
					}
					
					if (json.has("dateTimeOriginal")) {
						
						String dateTime = json.getString("dateTimeOriginal");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_DATE_TIME_ORIGINAL.id, dateTime);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_DATE_TIME_ORIGINAL.code, dateTime);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_DATE_TIME_ORIGINAL.id, "-");
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_DATE_TIME_ORIGINAL.code, "-");
					}
					
					if (json.has("isVirtualCopy")) {
						
						boolean isVirtualCopy = json.getBoolean("isVirtualCopy");
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_IS_VIRTUAL_COPY.id, "" + isVirtualCopy);
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_IS_VIRTUAL_COPY.code, "" + isVirtualCopy);
					} else {
						
						StateAwarenessManager.getInstance().updateState(LightroomStates.LIGHTROOM_CURRENT_PHOTO_INFO_IS_VIRTUAL_COPY.id, "-");
						localStates.add(LightroomStates.LOCAL_STATE_LIGHTROOM_CURRENT_PHOTO_INFO_IS_VIRTUAL_COPY.code, "-");
					}
					
					// Posted only after every field above has been written, so subscribers see a
					// complete snapshot in the local states.
					LightroomMsgImageChanged eventTrigger = new LightroomMsgImageChanged();
					eventTrigger.setLocalStates(localStates);
					
					PubSub.get().post(eventTrigger);
					
				} catch (Exception e) {
					
					Logger.get().logError("Lightroom", "Could not parse the image data, failed to send Image-change-event and update all states: " + e.getMessage());
				}
			}
		}
	}

	/***************************************************************
	 * 
	 * Handle outgoing messages
	 * 
	 **************************************************************/

	private void handleSending() {

		// Non-blocking; returns null on an empty queue, and at most one message is sent per loop
		// cycle.
		String newMessage = messages.poll();

		if (newMessage != null) {

			sendMessage(newMessage);
		}
	}

	/***************************************************************
	 * 
	 * Initial socket connection related actions
	 * 
	 **************************************************************/

	private void connect() {
		
		// Only the missing side is retried, so a half-connected state keeps its open socket.
		if (!isWriterConnected) {

			connectWriter();
		}

		if (!isReaderConnected) {

			connectReader();
		}
	}

	/***************************************************************
	 * 
	 * Create the socket and the reader
	 * 
	 **************************************************************/
	
	private void connectReader() {
		
		// Only one reader connect attempt runs at a time. The flag is released on every path out
		// of this block.
		if (isConnectingReader.compareAndSet(false, true)) {

			try {

				// Blocks until the connection is accepted or fails with an IOException.
				socketReader = new Socket("localhost", 14158);
				
				if (socketReader == null) {

					Logger.get().logError("Lightroom", "Failed to set up a valid scoket to Lightroom for reader");
					
					isConnectingReader.set(false);
					return;
				}

				Logger.get().log("Lightroom", "Connection made with Reader, creating objects...");

				reader = new BufferedReader(new InputStreamReader(socketReader.getInputStream(), StandardCharsets.UTF_8));
				
				if (reader == null) {

					Logger.get().logError("Lightroom", "Failed to get stream from Writer");
					
					isConnectingReader.set(false);
					return;
				}
				
				// Counting happens before the flag is set. When the reader is the second socket to
				// connect, this posts the connected event.
				incrementConnectionState();
				
				isReaderConnected = true;

				Logger.get().log("Lightroom", "Reader Connected!");
				
				// Starts a fresh 10-second liveness window so the next status check does not tear
				// the new socket down right away.
				timeLastPing = System.currentTimeMillis();
				
			} catch (IOException e) {

				// Refused connections are expected while the peer is not listening and are not
				// printed; any other IO failure prints a stack trace. The attempt is simply
				// retried on a later cycle.
				if (!e.getMessage().contains("Connection refused: connect")) {

					e.printStackTrace();
				}
			}
			
			isConnectingReader.set(false);
		}
	}
	
	/***************************************************************
	 * 
	 * Create the socket and the writer
	 * 
	 **************************************************************/

	private void connectWriter() {
		
		if (isConnectingWriter.compareAndSet(false, true)) {

			try {

				// Writer socket on the other port. Its handling mirrors connectReader step for
				// step.
				socketWriter = new Socket("localhost", 14157);
				
				if (socketWriter == null) {

					Logger.get().logError("Lightroom", "Failed to set up a valid scoket to Lightroom for writer");
					
					isConnectingWriter.set(false);
					return;
				}

				Logger.get().log("Lightroom", "Connection made with Writer, creating objects...");

				writer = new PrintWriter(new OutputStreamWriter(socketWriter.getOutputStream(), StandardCharsets.UTF_8));
				
				if (writer == null) {

					Logger.get().logError("Lightroom", "Failed to get stream from Writer");
					
					isConnectingWriter.set(false);
					return;
				}
				
				// When the writer is the second socket to connect, this posts the connected event.
				incrementConnectionState();
				
				isWriterConnected = true;

				Logger.get().log("Lightroom", "Writer Connected!");
				
				timeLastPing = System.currentTimeMillis();
				
			} catch (IOException e) {

				if (!e.getMessage().contains("Connection refused: connect")) {

					e.printStackTrace();
				}
			}
			
			isConnectingWriter.set(false);
		}
	}
	
	/**
	 * The connected event is posted only on the exact step to 2. Because reconnect and kill reset
	 * the count to 0, every later full reconnect posts it again.
	 */
	private void incrementConnectionState() {
		
		connectionState++;
		
		if (connectionState == CONNECTION_CONNECTED) {

			PubSub.get().post(new OnLightroomIsConnectedMsg());
		}
	}

	/**
	 * Each resource is closed in its own try block, so a null or failing one does not stop the
	 * rest. A field whose close throws keeps its old reference until it is overwritten by the next
	 * connect.
	 */
	private void reconnect() {
		
		try { 
			reader.close(); 
			reader = null;
		} catch (Exception e) {}
		
		try { 
			writer.close(); 
			writer = null;
		} catch (Exception e) {}
		
		try { 
			socketWriter.close(); 
			socketWriter = null;
		} catch (Exception e) {}
		
		try { 
			socketReader.close(); 
			socketReader = null;
		} catch (Exception e) {}
		
		isConnectingWriter.set(false);
		isConnectingReader.set(false);
		
		isWriterConnected = false;
		isReaderConnected = false;
		
		// Resetting the count together with both flags means the following connect can raise it
		// from 0 back to 2.
		connectionState = CONNECTION_NOT_CONNECTED;
		
		if (isRunning) {
			connect();
		}
	}

	/***************************************************************
	 * 
	 * Actually send a message to the socket
	 * 
	 **************************************************************/
	
	private void sendMessage(String msg) {

		// The connected flag is checked before touching the writer. Failed heartbeats are dropped
		// silently, matched case-insensitively.
		if (!isWriterConnected) {
			
			// Don't log ping requests when they fail
			if (!msg.equalsIgnoreCase("tpping")) {
				Logger.get().logError("Lightroom", "Could not send message, not connected. MSG=" + msg);
			}

			return;
		}

		try {

			if (socketWriter == null || writer == null) {
				
				Logger.get().logError("Lightroom", "Could not send message because the socket is null.");
				return;
			}
			
			// Don't log ping requests when they succeed
			if (!msg.toLowerCase().contains("tpping")) {
				Logger.get().log("Lightroom", "WRITING! MSG=" + msg);
			}

			// The message goes out as one line, and flush sends it immediately. PrintWriter does
			// not throw IOException on write failures, so a dead link is usually noticed by the
			// liveness timeout rather than this catch.
			writer.println(msg);
			writer.flush();
		} catch (Exception e) {

			Logger.get().logError("Lightroom", "Could not send message: " + e.getMessage());
		}
	}

	/**
	 * Safe to call from any thread. Because the queue is unbounded, offer always accepts, and the
	 * message is sent on a later loop cycle once connected.
	 */
	public void addMessage(String msg) {

		messages.offer(msg);
	}
	
	/***************************************************************
	 * 
	 * Tear down and shut down this thread
	 * 
	 **************************************************************/

	public void kill() {
		
		// Tears everything down the same way reconnect does, but does not reconnect. isRunning is
		// cleared last, and the loop exits at its next check.
		try { 
			reader.close(); 
			reader = null;
		} catch (Exception e) {}
		
		try { 
			writer.close(); 
			writer = null;
		} catch (Exception e) {}
		
		try { 
			socketWriter.close(); 
			socketWriter = null;
		} catch (Exception e) {}
		
		try { 
			socketReader.close(); 
			socketReader = null;
		} catch (Exception e) {}
		
		isConnectingWriter.set(false);
		isConnectingReader.set(false);
		
		isWriterConnected = false;
		isReaderConnected = false;
		
		connectionState = CONNECTION_NOT_CONNECTED;
		
		pingponger.cancel();
		
		isRunning = false;
	}
}
