/*
 * Keeps a socket connection to Photoshop on port 49494 and turns script replies and subscribed
 * events into connector and state updates. run() loops until kill(). While disconnected, it opens
 * the socket and confirms the link with a build-info script, then queues event subscriptions and
 * initial queries. While connected, it reads waiting events on each pass. Outgoing scripts pass
 * through a queue keyed by message code and are sent one at a time under the isSending flag, and
 * each reply goes to handleIncomingMessage, which may queue more. A null or "disconnecting" reply
 * calls softReboot, which clears isConnected so the next pass reconnects.
 */
package app.integrations.photoshop;

import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.states.StateAwarenessManager;
import app.integrations.photoshop.fromadobe.PhotoshopProtocol;
import app.integrations.photoshop.msg.PhotoshopOnboardingStateConnectedMsg;
import app.utils.PubSub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoshopConnectionThread extends Thread {
	
	/**
	 * Raw socket streams; the Data wrappers below are what PhotoshopProtocol reads and writes, and
	 * softReboot nulls all four.
	 */
	private OutputStream out;
	private InputStream in;
	private DataOutputStream outputStream = null;
	private DataInputStream inputStream = null;
	private Socket socket;
	
	/**
	 * Cleared only by kill(); the run() loop ends after its current pass.
	 */
	private volatile boolean isRunning = true;
	/**
	 * Set only after the build-info script returns a usable result; cleared by softReboot and
	 * kill.
	 */
	private volatile boolean isConnected = false;
	
	/**
	 * True for the whole of a script round trip, so run() does not take the reply off the stream
	 * as an event and trySendingFromQueue starts no second send.
	 */
	private AtomicBoolean isSending = new AtomicBoolean(false);
	private PhotoshopProtocol photoshopProtocol;
	
	/**
	 * Lets the reconnect notice be logged once per run of "disconnecting" replies; any normal
	 * reply arms it again.
	 */
	private AtomicBoolean shouldShowErrorMessage = new AtomicBoolean(true);
	
	private int currentLayerType = PhotoshopLayer.TYPE_DEFAULT;
	
	/**
	 * Code of the message most recently handed to sendMessage.
	 */
	private int lastMessageTypeSend = 1;
	/**
	 * Queue size at the last warning; a new warning needs at least 20 more entries, e.g. warnings
	 * at 20, then 40.
	 */
	private int queueLevel = 0;
	/**
	 * Pending scripts in FIFO order, holding at most one entry per message code.
	 */
	private ArrayList<IntStringPair> queue = new ArrayList<>();

	/**
	 * Only logs; the protocol object and the socket are created later in run().
	 */
	public PhotoshopConnectionThread() {
		Logger.get().log("Photoshop", "Photoshop communication thread has been created.");
	}
	
	/**
	 * On failure, photoshopProtocol keeps its old value, which is null on the first call;
	 * sendMessage then hides the resulting null-field exception message.
	 */
	private void connect() {
		try
		{
			photoshopProtocol = new PhotoshopProtocol(Photoshop.get().getPassword());
			
		} catch (Exception e) {
			Logger.get().logError("Photoshop", "Could not create a valid PhotoShop communication object. Photoshop cannot be used. Please FULLY Restart Touch Portal to try again.");
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns at once when no password is configured, so no protocol object or socket is ever
	 * created.
	 */
	public void run() {
		if (Photoshop.get().getPassword().isEmpty()) {
			Logger.get().log("Photoshop", "Photoshop initialisation canceled, not setup.");
			return;
		}
		
		connect();
		
		// reconnect until killed
		while(isRunning) {
			try {
				if(isConnected) {
					// available() is checked so the read never blocks; skipped while a send is
					// waiting for its own reply.
					if (!isSending.get() && inputStream.available() > 0) {
						String feedback = photoshopProtocol.readIncoming(inputStream);
						handleIncomingMessage(feedback);
					}
					// The 4 s sleep at the end of the loop also runs while connected, so events
					// are polled about every 4 seconds.
					sleep(10);
				} else {

					// A fresh socket and fresh stream wrappers are made on every connection
					// attempt.
					this.socket = new Socket(Photoshop.get().getIp(), 49494);
					this.out = socket.getOutputStream();
					this.in = socket.getInputStream();
					this.outputStream = new DataOutputStream(this.out);
					this.inputStream = new DataInputStream(this.in);
					
					// init value
					String getBuildInfo = sendScriptAndGetResult(PhotoshopScriptBank.getScriptGetBuildInfo());
					// On failure, the protocol object is rebuilt from the current password and the
					// attempt repeats after the 4 s sleep.
					if (getBuildInfo != null) {
						isConnected = true;
						
						// subscribe to events
						addToQueue(501,PhotoshopScriptBank.getScriptSubscribeTo("toolChanged"));
						addToQueue(502,PhotoshopScriptBank.getScriptSubscribeTo("foregroundColorChanged"));
						addToQueue(503,PhotoshopScriptBank.getScriptSubscribeTo("backgroundColorChanged"));
						addToQueue(506,PhotoshopScriptBank.getScriptSubscribeTo("set"));
						addToQueue(507,PhotoshopScriptBank.getScriptSubscribeTo("toggleBrushesFlyout"));

						addToQueue(504,PhotoshopScriptBank.getScriptUpdateCurrentTool());

						addToQueue(605,PhotoshopScriptBank.getScriptSubscribeTo("select"));
						addToQueue(606,PhotoshopScriptBank.getScriptSubscribeTo("add"));
						addToQueue(607,PhotoshopScriptBank.getScriptSubscribeTo("canvasSize"));
						addToQueue(608,PhotoshopScriptBank.getScriptSubscribeTo("imageSize"));

						
						addToQueue(508,PhotoshopScriptBank.getScriptGetOpacityCurrentSelectedLayer());
						
						Photoshop.get().saveIsUsed();

						PubSub.get().post(new PhotoshopOnboardingStateConnectedMsg());
						
						// Each addToQueue above already tries to send; this covers anything still
						// left in the queue.
						trySendingFromQueue();
					} else {
						softReboot();
						connect();
					}

				}
			} catch (Exception e) {
				if (!isConnected) {
					softReboot();
				}
				// Refused connections are expected while Photoshop is not listening, so only other
				// failures are logged.
				String message = e.getMessage();
				if (message == null || (!message.contains("Connection refused: connect") && !message.contains("Connection refused"))) {
					Logger.get().logError("Photoshop", "Could not connect: "+message);
				}
			}
			
			try {
				sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	private void handleIncomingMessage(String msg){

		// "SUCCESS" replies are checked first with contains; the other kinds are then matched by
		// prefix in this order. A message that matches nothing falls to the final branch.
		if(msg.contains("SUCCESS")) {	

			// brush changed
			if(msg.contains("brushSizeSet")) {
				// brush size change completed
				String[] splitMessage = msg.split(" ");
				if(splitMessage.length > 2) {
					String returnedRadius = splitMessage[2];
					StateAwarenessManager.getInstance().updateState("ps_brush_radius_value",""+returnedRadius);
					// The text state is updated before parsing, so a non-numeric value still
					// reaches that state and then throws into the caller's catch.
					int radius = Integer.parseInt(returnedRadius);
					
					boolean sendToMobile = (splitMessage.length > 3 && splitMessage[3].equalsIgnoreCase("false"));
					if(sendToMobile) {
						StateAwarenessManager.getInstance().setConnectorState("ps_brush_radius", radius, true);
					} else {
						// Any other fourth token, or none at all, updates the connector without
						// updating connected devices.
						StateAwarenessManager.getInstance().updateConnectorStateWithoutUpdatingConnectedDevices("ps_brush_radius", radius);
					}
				}
			} else
			if(msg.contains("brushHardnessSet")) {
				// brush hardness change completed
				String[] splitMessage = msg.split(" ");
				if(splitMessage.length > 2) {
					String returnedHardness = splitMessage[2];
					StateAwarenessManager.getInstance().updateState("ps_brush_hardness_value",""+returnedHardness);
					int hardness = Integer.parseInt(returnedHardness);
					boolean sendToMobile = (splitMessage.length > 3 && splitMessage[3].equalsIgnoreCase("false"));
					if(sendToMobile) {
						StateAwarenessManager.getInstance().setConnectorState("ps_brush_hardness", hardness, true);
					} else {
						StateAwarenessManager.getInstance().updateConnectorStateWithoutUpdatingConnectedDevices("ps_brush_hardness", hardness);
					}
				}
			}
		} else

		if(msg.startsWith("toolChanged")) {	//TOOL CHANGED
			// E.g. "toolChanged paintbrushTool" yields "paintbrushTool".
			String newToolId = msg.substring("toolChanged".length()).trim();
			
			updateToolSpecifics(newToolId);
			
			StateAwarenessManager.getInstance().updateState("ps_current_tool",newToolId);

			Logger.get().log("Photoshop", "Switched to tool: "+PhotoshopTool.getToolPrettyNameFromId(newToolId));
		} else

		if(msg.startsWith("brushInfo")) {	// BRUSH INFO (RADIUS)
			String brushInfo = msg.substring("brushInfo".length()).trim();
			String brushData[] = brushInfo.split(" ");
			// Needs exactly five tokens but uses only the first two; e.g. "brushInfo 30 80 x y z"
			// gives radius 30 and hardness 80.
			if (brushData.length == 5){
				int radius = Integer.parseInt(brushData[0]);
				int hardness = Integer.parseInt(brushData[1]);
				
				System.err.println("Brush size: " + radius);

				StateAwarenessManager.getInstance().setConnectorState("ps_brush_radius", radius, true);
				StateAwarenessManager.getInstance().setConnectorState("ps_brush_hardness", hardness,true);
				
				StateAwarenessManager.getInstance().updateState("ps_brush_radius_value",""+radius);
				StateAwarenessManager.getInstance().updateState("ps_brush_hardness_value",""+hardness);
			}
		} else
			
			
		if(msg.startsWith("setd")) {	//LAYER SELECTED
			// request layer opacity
			addToQueue(508,PhotoshopScriptBank.getScriptGetOpacityCurrentSelectedLayer());
			// Codes 508 and 505 replace any pending request of the same kind, so a burst of set
			// events leaves at most one of each.
			addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo());
		}	else

		if(msg.startsWith("layerInfo")) {	//LAYER INFO
			String layerDataString = msg.substring("layerInfo".length()).trim();
			// Token order: opacity, fill, visibility, locked state, then the name. Each field is
			// parsed in its own try, so one bad or missing field does not stop the rest.
			String[] layerData = layerDataString.split(" ");

			try{
				//current layer opacity
				Double opacity = Double.parseDouble(layerData[0]);
				// intValue truncates, e.g. 55.7 becomes 55.
				StateAwarenessManager.getInstance().setConnectorState("ps_current_layer_opacity", opacity.intValue(), true);
			}catch (Exception e) {
				Logger.get().logError("Photoshop", "Could not parse layer Opacity: "+e.getMessage());
			}
			try{
				//current layer fill
				Double fill = Double.parseDouble(layerData[1]);
				StateAwarenessManager.getInstance().setConnectorState("ps_current_layer_fill", fill.intValue(), true);
			}catch (Exception e) {
				Logger.get().logError("Photoshop", "Could not parse layer Fill: "+e.getMessage());
			}
			try{
				//current layer visibility
				String visibility = layerData[2];
				if(visibility.equalsIgnoreCase("false")){
					StateAwarenessManager.getInstance().updateState("ps_current_layer_visibility", "Hidden");
				}else
				if(visibility.equalsIgnoreCase("true")){
					StateAwarenessManager.getInstance().updateState("ps_current_layer_visibility", "Visible");
				} else{
					Logger.get().logError("Photoshop", "Invalid layer Visibility attribute, could not parse");
				}
			}catch (Exception e) {
				Logger.get().logError("Photoshop", "Could not parse layer Visibility attribute: "+e.getMessage());
			}
			try{
				//current layer locked state
				String lockedState = layerData[3];
				if(lockedState.equalsIgnoreCase("false")){
					StateAwarenessManager.getInstance().updateState("ps_current_layer_lockedstate", "Not Locked");	
				}else
				if(lockedState.equalsIgnoreCase("true")){
					StateAwarenessManager.getInstance().updateState("ps_current_layer_lockedstate", "Locked");
				} else{
					Logger.get().logError("Photoshop", "Invalid layer locked state attribute, could not parse");
				}
			}catch (Exception e) {
				Logger.get().logError("Photoshop", "Could not parse layer Locked State attribute: "+e.getMessage());
			}
			
			//current layer name
			if(layerData.length > 4) {
				// The name can contain spaces, so tokens from index 4 on are joined again;
				// "layerInfo 100 100 true false My Layer" gives "My Layer".
				String name = layerData[4];
				
				for(int i = 5; i < layerData.length; i++) {
					name += " "+layerData[i];
				}
				StateAwarenessManager.getInstance().updateState("ps_current_layer_name", name);
			}

		}	else

		if(msg.startsWith("slct")) {	//LAYER TOOL SELECTED
			// possible layer change
			
			// request layer opacity
			addToQueue(508,PhotoshopScriptBank.getScriptGetOpacityCurrentSelectedLayer());
		}	else

			
		
			
		if(msg.startsWith("subSuccess")) {
			// do nothing
		}	else 
	
		if(msg.startsWith("backgroundColorChanged")) {	// BKG COLOR CHANGED
			// TO DO Listen for color change
		} else
		
		if(msg.startsWith("foregroundColorChanged")) {	//FRG COLOR CHANGED
			// TO DO Listen for color change
		}	else
		
		
		if(msg.startsWith("ImgS")) {
			// do nothing
		} else
		
		if(msg.startsWith("CnvS")) {
			// do nothing
		} else {
		

			System.err.println("Photoshop UNHANDLED EVENT - "+msg.trim());
			
			// A reply that contains the brush-info script text queues no further brush-info
			// request.
			if(!msg.contains("var brsh = {};")) {
				// request brush info
				addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo());
			}
		}
	}
	

	/**
	 * Brush-like tools queue a brush-info request (505); all other tools queue nothing. Because
	 * codes are replaced in place, repeated tool switches leave one pending request.
	 */
	private void updateToolSpecifics(String newToolId) {
		switch(newToolId) {
			case "paintbrushTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "artBrushTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "pencilTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "colorReplacementBrushTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "blurTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "sharpenTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "smudgeTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "wetBrushTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "magicStampTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "eraserTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "backgroundEraserTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "cloneStampTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "patternStampTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "historyBrushTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "spotHealingBrushTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "burnInTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "dodgeTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			case "saturationTool": addToQueue(505,PhotoshopScriptBank.getScriptGetCurrentBrushInfo()); break;
			
			default:
				break;
		}
	}
	
	/**
	 * Closes wrappers, raw streams and the socket, ignoring errors, and nulls each one;
	 * photoshopProtocol is kept, so the next run() pass reconnects with the same object.
	 */
	private void softReboot() {
		try { outputStream.close(); } catch (Exception e) { } finally { outputStream = null; }
		try { inputStream.close(); } catch (Exception e) { } finally { inputStream = null; }
		try { out.close(); } catch (Exception e) { } finally { out = null; }
		try { in.close(); } catch (Exception e) { } finally { in = null; }
		if (socket != null) {
			try { socket.close(); } catch (Exception e) { } finally { socket = null; }
		}
		isConnected = false;
	}
	
	/**
	 * Closing the socket makes blocked socket I/O in the running thread throw, so the loop can
	 * reach its isRunning check.
	 */
	public void kill() {
		PubSub.get().unregister(this);
		isRunning = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		isConnected = false;
	}
	
	/**
	 * Synchronous round trip that bypasses the queue and isSending; returns null for no reply, an
	 * empty reply, any-case "null", or text containing "disconnecting".
	 */
	private String sendScriptAndGetResult(String msg) {
		byte[] bytesStr = photoshopProtocol.processJavaScript(msg, outputStream, inputStream);
		
		//photoshop returns \r for \n
		if (bytesStr != null) {
			
			// Same-length copy that turns every \r (13) into a space (32), e.g. "a\rb" becomes "a
			// b"; the String uses the platform default charset.
			byte[] newBytesStr = new byte[bytesStr.length];
			int j = 0;
			for(int i = 0; i < bytesStr.length; i++) {
				if(bytesStr[i] != 13) {
					newBytesStr[j++] = bytesStr[i];
				} else {
					// replace \r for a space instead
					newBytesStr[j++] = 32;
				}
			}
			
			String returnString = new String(newBytesStr);
			bytesStr = new byte[0];
			newBytesStr = new byte[0];
			if(returnString.isEmpty() || returnString.equalsIgnoreCase("null")) return null;
			// error
			if(returnString.contains("disconnecting")) {
				return null;
			}
			return returnString;
		}

		return null;
	}
	
	/**
	 * Only trySendingFromQueue calls this, and it does so only when isSending is clear.
	 */
	private void sendMessage(IntStringPair msg) {
		if (isSending.get()) {
			trySendingFromQueue();
			return;
		}

		try {
			// Set before writing, so run() cannot read this script's reply as an event.
			isSending.set(true);

			lastMessageTypeSend = msg.getKey();
			
			byte[] bytesStr = photoshopProtocol.processJavaScript(msg.getValue(), outputStream, inputStream);
			// A null result is treated as a lost connection.
			if (bytesStr == null) {
				softReboot();
				isSending.set(false);
				return;
			}
			
			//photoshop returns \r for \n
			byte[] newBytesStr = new byte[bytesStr.length];
			int j = 0;
			for(int i = 0; i < bytesStr.length; i++) {
				if(bytesStr[i] != 13) {
					newBytesStr[j++] = bytesStr[i];
				} else {
					// replace \r for a space instead
					newBytesStr[j++] = 32;
				}
			}
			
			String returnString = new String(newBytesStr);
			bytesStr = new byte[0];
			newBytesStr = new byte[0];
			if(!returnString.isEmpty() && !returnString.equalsIgnoreCase("null")) {
				
				if(returnString.contains("disconnecting")) {
					if(shouldShowErrorMessage.getAndSet(false)) {
						Logger.get().log("Photoshop", "Trying to reconnect after connection error (password may be incorrect)...");
					}
					softReboot();
					isSending.set(false);
					return;
				}
			
				shouldShowErrorMessage.set(true);
				// Scripts queued while handling this reply wait, because isSending is still true;
				// the trySendingFromQueue call at the end then sends them.
				handleIncomingMessage(returnString);

			}

		} catch (Exception e) {
			String message = e.getMessage();
			// This message comes from a failed connect() leaving photoshopProtocol null, and it is
			// not logged.
			if(message == null || !message.contains("\"this.photoshopProtocol\" is null")) {
				Logger.get().logError("Photoshop", "Could not send action to Photoshop: "+message);
				e.printStackTrace();
			}
		}

		isSending.set(false);
		// Each finished send starts the next one, so the queue drains through nested calls until
		// it is empty.
		trySendingFromQueue();
	}

	
	/**
	 * An existing code keeps its place and takes the new script, e.g. [505, 508] plus a new 505
	 * stays [505, 508]. Growing past 200 entries clears the whole queue, including the new one.
	 */
	private synchronized void addToQueue(int messageCode, String msg) {
		for (IntStringPair item : queue) {
			if (item.getKey() == messageCode) {
				// replace if already in queue
				item.setValue(msg);
				return;
			}
		}
		queue.add(new IntStringPair(messageCode, msg));

		if (queue.size() > queueLevel + 19) {
			queueLevel = queue.size();
			Logger.get().logWarning("Photoshop", "Message Queue is at " + queue.size());
			if (queue.size() > 200) {
				queue.clear();
				return;
			}
		}
		
		trySendingFromQueue();
	}
	
	/**
	 * Linear scan by code, the same match addToQueue uses.
	 */
	private synchronized boolean isInQueue(int messageCode) {
		for (IntStringPair item : queue) {
			if (item.getKey() == messageCode) {
				return true;
			}
		}

		return false;
	}
	
	
	private synchronized void trySendingFromQueue() {
		if (isConnected && !isSending.get() && queue.size() > 0) {
			// Takes the oldest entry, which keeps sending in FIFO order.
			IntStringPair newMessage = queue.remove(0);
			sendMessage(newMessage);
		}
	}
	
	
	/**
	 * Entry point for other classes; it shares addToQueue's replace-by-code and overflow rules.
	 */
	public void queueMessage(int messageCode, String msg) {
		addToQueue(messageCode, msg);
	}
}
