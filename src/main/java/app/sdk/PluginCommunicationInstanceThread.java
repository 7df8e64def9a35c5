/*
 * Serves one plugin socket connection on its own thread. run wraps the socket streams in a reader
 * and writer, reads newline-terminated lines, and passes each line to handleIncomingCommunication.
 * That method starts a handleIncomingPluginCommunicationThread whose callbacks turn parsed plugin
 * requests into calls on the state, variable, notification and SDK managers. Outgoing traffic
 * arrives as PubSub events; most subscribers act only when the event's plugin id matches pluginId,
 * which stays empty until pairing succeeds, and all of them write one JSON line through the shared
 * bufferWriter. closeGracefully closes and nulls the socket, which ends the read loop, and
 * unregisters the instance from PubSub.
 */
package app.sdk;

import app.core.MainJavaFXApp;
import app.core.alert.TpPopupUserInputText;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.dynamictext.DynamicText;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.sdk.localmessages.PluginActionDataChangeMessage;
import app.sdk.localmessages.PluginEventTriggerMsg;
import app.sdk.localmessages.PluginNotificationActionTriggered;
import app.sdk.localmessages.PluginSettingsUpdated;
import app.sdk.localmessages.SendClosePluginMessage;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin Communicator
 * ---
 * This class is a dedicated Thread that operates a single plugin to Touch Portal communication.
 * It reads the lines sent by the plugin over its socket and forwards messages from Touch Portal to the plugin.
 */
public class PluginCommunicationInstanceThread extends Thread {

    /**
     * Set to null by closeGracefully, possibly from another thread; the read loop and the close
     * grace period both test for null as well as isClosed.
     */
    private Socket socket;
    private int id;
    private OutputStream out;
    private InputStream in;

    /**
     * Shared by every outgoing handler and sendMessage; it stays null until run has obtained the
     * socket streams.
     */
    private BufferedWriter bufferWriter = null;

    /**
     * Empty until OnPairSuccess stores the id the plugin paired with; every filtered subscriber
     * compares against it case-insensitively.
     */
    private String pluginId = "";
    /**
     * Written on a handler thread in OnPairSuccess and read on the reader thread each time a new
     * handler thread is created, so it is atomic.
     */
    private AtomicBoolean isPaired = new AtomicBoolean(false);

    /**
     * Maps a connectorId to (last int value, repeat count); a count of 1000 marks a connector
     * whose repeated updates have already been reported.
     */
    private HashMap<String, Pair<Integer, Integer>> sanityUpdateCheck = new HashMap<>();

    /**
     * Registering here means PubSub events can reach this instance before run has created
     * bufferWriter.
     */
    public PluginCommunicationInstanceThread(Socket incomingRequestSocket) {
        Random staticRandInstance = new Random();
        // Per-instance random number in the range 0 to 999998.
        id = staticRandInstance.nextInt(999999);
        this.socket = incomingRequestSocket;
        PubSub.get().register(this);
    }

    @Override
    public void run() {
        // Counts null reads and is never reset, so the eleventh null read in total ends the loop,
        // about one second after end of stream given the 100 ms sleeps.
        int safetyCounter = 0;
        if (socket != null) {
            BufferedReader bufferReader = null;
            try {
                out = socket.getOutputStream();
                in = socket.getInputStream();
                // SDK versions above 2 use UTF-8 in both directions; older versions use the
                // platform default charset.
                if (Sdk.get().getSdkVersion() > 2) {
                    bufferReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    bufferWriter = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                } else {
                    bufferReader = new BufferedReader(new InputStreamReader(in));
                    bufferWriter = new BufferedWriter(new OutputStreamWriter(out));
                }
            } catch (IOException e1) {
                Logger.get().logError("Plugin Instance", "Closing Plugin Instance communicator, Could not retrieve in and out streams: " + e1.getLocalizedMessage());
                // closeGracefully nulls the socket, so the read loop below is skipped when the
                // streams could not be obtained.
                closeGracefully();
            }

            // Ends when the socket is closed or nulled by closeGracefully, for example after a
            // failed pairing or a close request.
            while (socket != null && !socket.isClosed()) {
                try {
                    // Blocks until a full line arrives; the returned text has no line terminator,
                    // and null means end of stream.
                    final String incomingDataline = bufferReader.readLine();
                    //null means stream is closed!
                    if (incomingDataline == null) {
                        if (++safetyCounter > 10) {
                            Logger.get().logError("Plugin Instance", "Plugin Connection has been externally closed... Closing internal communication socket as well.");
                            break;
                        }
                        sleep(100);
                    } else {
                        // Each line is handled on its own new thread, so reading continues while a
                        // slow request such as a user input dialog is pending, and handling of
                        // successive lines may overlap or finish out of order.
                        handleIncomingCommunication(incomingDataline);
                    }
                }
                catch (IOException e) {
                    // A reset connection, a nulled socket or a half-shut socket ends the loop; any
                    // other read error is logged and reading continues.
                    if (e.getMessage() != null && e.getMessage().contains("Connection reset")) {
                        Logger.get().logError("Plugin Instance", "Plugin Connection (1) has been incorrectly closed... ");
                        break;
                    } else if (socket == null) {
                    	Logger.get().log("Plugin Instance", this.pluginId + " - " + "Plugin Connection has been closed, shutting down communication... ");
                        break;
                    } else if (socket.isInputShutdown() || socket.isOutputShutdown()) {
                    	Logger.get().logError("Plugin Instance", "Plugin Connection (2) has been incorrectly closed... ");
                        break;
                    } else {
                    	Logger.get().logError("Plugin Instance", "Error reading communication: " + e.getLocalizedMessage());
                    }
                } catch (Exception e2) {
                    // Non-IO exceptions are logged and the loop keeps reading.
                    Logger.get().logError("Plugin Instance", "General Exception: " + e2.getLocalizedMessage());
                }
            }
            //connection closed
            
            Logger.get().log("Plugin Instance", this.pluginId + " - " +  "Connection has been closed.");
        } else {
        	Logger.get().logError("Plugin Instance", "Closing Plugin Instance communicator, socket is invalid");
        }

    }
    
    /**
     * Closing the socket makes a blocked readLine in run throw, and with the socket then null the
     * loop exits; errors from close are ignored. Unregistering stops further PubSub events from
     * reaching this instance.
     */
    public void closeGracefully() {
    	Logger.get().log("Plugin Instance", this.pluginId + " - " +  "Closing Plugin...");
    	if( socket != null ) {
            try {
            	socket.close();		
            } catch (IOException e) {
            }
            socket = null;
        }
    	//Unregister from messages...
		PubSub.get().unregister(this);
	}


    /**
     * The action happens in here when new data comes in. The line is handled on a separate thread.
     * @param val The data incoming in line format
     */
    public void handleIncomingCommunication(String val) {

    	// The handler gets the pairing flag as it is now; the callbacks below run on the handler
    	// thread and read pluginId at call time.
    	handleIncomingPluginCommunicationThread thread = new handleIncomingPluginCommunicationThread(val, isPaired.get(), new handleIncomingPluginCommunicationThread.CallBackListener() {
			
			@Override
			public void OnPairingFailed() {
                Logger.get().logError("Plugin Instance", "Pairing failed... Closing connection...");
                closeGracefully();
			}

			@Override
			public void OnPairSuccess(String id) {
				// pluginId is set before the flag and before the reply below, so the PubSub
				// filters match this plugin from here on.
				pluginId = id;
                isPaired.set(true);
                Logger.get().log("Plugin Instance", "Succesfully paired with plugin with id " + id);
                JSONObject json = new JSONObject();
                json.put("type", "info");
                json.put("status", "paired");
                json.put("sdkVersion", Sdk.get().getSdkVersion());
                json.put("tpVersionString", MainJavaFXApp.app_version);
                json.put("tpVersionCode", MainJavaFXApp.app_version_code);
                
                // this also sends information to the plugin about the page the main device and secondary devices are currently on
                String pageMain = "";
                // The main device's page path is reported as an empty string when there is no main
                // connection or it has no current page.
                MobileConnection mobCon = MultiConnectionManager.get().getMainMobileConnection();
                if (mobCon != null && mobCon.getCurrentPagePath() != null) {
                    pageMain = mobCon.getCurrentPagePath();
                }
                json.put("currentPagePathMainDevice", pageMain);

                // connection type 1 is skipped, only valid secondary connections are reported
                JSONArray pageSecondaryDevices = new JSONArray();
                // Connections of type 1 are skipped and only valid ones are listed; each entry
                // carries only the fields that are non-null.
                for (MobileConnection m : MultiConnectionManager.get().getConnections()) {
                    if (m.getConnectionType() != 1
                            && m.isValidConnection() ) {
                        JSONObject secondaryDeviceInfoJson = new JSONObject();
                        if (m.getInstanceName() != null)
                            secondaryDeviceInfoJson.put("tpDeviceId", m.getInstanceName());
                        if (m.getDeviceName() != null)
                            secondaryDeviceInfoJson.put("deviceName", m.getDeviceName());
                        if (m.getCurrentPagePath() != null)
                            secondaryDeviceInfoJson.put("currentPagePath", m.getCurrentPagePath());
                        pageSecondaryDevices.put(secondaryDeviceInfoJson);
                    }
                }
                json.put("currentPagePathSecondaryDevices", pageSecondaryDevices);
                // pluginVersion and settings are added only when the paired id resolves to a
                // registered plugin.
                Plugin plugin = Sdk.get().getPluginById(id);
                if (plugin != null) {
                    json.put("pluginVersion", plugin.getVersion());
                }

                if (plugin != null && plugin.hasSettings()) {
                    json.put("settings", plugin.getSettingsJson().getJSONArray("values"));
                }
                // The paired info reply is written first, so the plugin receives it before the
                // short ids resent by the next call.
                sendMessage(json);
                Sdk.get().resendShortIds(pluginId);
                Sdk.get().setPluginIsCommunicating(pluginId);
			}

            // Updates a state's value through non-TP action communication
 			@Override
			public void OnSetState(String stateId, String stateValue) {
                // The update is applied only when the state id is declared by this plugin;
                // otherwise it is logged and dropped.
                Plugin plugin = Sdk.get().getPluginById(pluginId);
                if (plugin != null && plugin.hasStateWithId(stateId)) {
                    StateAwarenessManager.getInstance().updatePluginState(stateId, stateValue);
                } else {
                    Logger.get().logError("Plugin Instance", "Cannot update state '" + stateId + "' as it does not belong to the plugin '" + pluginId + "' ");
                }
			}

 			@Override
			public void OnChoiceChange(String choiceId, ArrayList<String> list, String localId) {
                StateAwarenessManager.getInstance().updateChoiceList(choiceId, list, localId);
			}
 			@Override
			public void OnStateListChange(String stateId, ArrayList<String> listValues) {
                StateAwarenessManager.getInstance().updateStateList(stateId, listValues);
			}
 			@Override
			public void OnCreateState(String stateId, String prettyName, String defaultValue, String parentGroupName, boolean forceUpdate) {
                StateInfo info = new StateInfo(stateId, prettyName);
                // Created states get type 1; the plugin name and group are filled in only when the
                // plugin is known, and the group only when parentGroupName is not blank.
                info.type = 1;
                Plugin plugin = Sdk.get().getPluginById(pluginId);
                if (plugin != null) {
                    info.pluginName = plugin.getName();
                }
                if (plugin != null) {
                    if (parentGroupName != null && !parentGroupName.isBlank()) {
                        info.group = parentGroupName;
                    }
                } else {
                    Logger.get().logError("Plugin Instance", "Failed to connect created state to existing plugin. " + pluginId);
                }
                StateAwarenessManager.getInstance().registerState(info, defaultValue, forceUpdate);
                //Register variable as well
                DynamicText dynamicText = new DynamicText(stateId, prettyName, "${value:" + stateId + "}");
                dynamicText.setParentGroup(parentGroupName);
                Sdk.get().addVariable(dynamicText, pluginId, true);

                // Other state lists are reloaded after both the state and its variable are
                // registered.
                StateAwarenessManager.getInstance().reloadOtherStatesList();
			}
 			@Override
			public void OnRemoveState(String stateId) {
                // Removes both halves created by OnCreateState: the state and its matching
                // variable.
                StateAwarenessManager.getInstance().removeState(stateId);
                Sdk.get().removeVariable(stateId, pluginId);
			}
 			@Override
			public void OnActionDataChange(String instanceId, String dataId, double minValue, double maxValue) {
                PubSub.get().post(new PluginActionDataChangeMessage(pluginId, instanceId, dataId, minValue, maxValue));
			}
 			@Override
			public void OnSettingChange(String name, String value) {
 				Sdk.get().getPluginById(pluginId).updateSetting(name, value, true);
			}
 			@Override
			public void OnConnectorChange(String connectorId, String shortId, int value) {
 				// A shortId beginning with "sic" is swapped for the long connector id it maps to;
 				// an unknown or other shortId is logged and the given connectorId is used instead.
 				// The length limit applies only to ids that did not come from a shortId: a
 				// 203-character id is rejected, a 202-character one is accepted.
 				boolean isUsingShortId = false;

                if (!Tools.isNullOrEmpty(shortId)) {
                    if (shortId.startsWith("sic")) {
                        String remappedShortId = Sdk.get().getLongConnectorId(shortId);
                        if (Tools.isNullOrEmpty(remappedShortId)) {
                            Logger.get().logError("Plugin Instance", "The shortId provided is unknown to Touch Portal. Only use shortIds provided by Touch Portal.");
                        } else {
                            connectorId = remappedShortId;
                            isUsingShortId = true;
                        }
                    } else {
                        Logger.get().logError("Plugin Instance", "Message shortId is invalid. This update may fail if no correct connectorId is given");
                    }
                }

                if (Tools.isNullOrEmpty(connectorId)) {
                    Logger.get().logError("Plugin Instance", "Message is missing the connectorId or the shortId (or is invalid). This attribute is mandatory.");
                    return;
                } else if (!isUsingShortId && connectorId.length() > 202) {
                    Logger.get().logError("Plugin Instance", "The connectorId does not follow specifications. Length is greather than 200 characters. Update message is rejected.");
                    return;
                }
                StateAwarenessManager.getInstance().setConnectorState(connectorId, value, true);
                //Sanity check: count repeated updates with the same value for the same connector

                synchronized (sanityUpdateCheck) {
                Pair<Integer, Integer> sanityPair = sanityUpdateCheck.get(connectorId);
                if (sanityPair == null) {
                    sanityUpdateCheck.put(connectorId, new Pair<>(value, 0));
                } else {
                    // The stored Integer is unboxed, so values are compared numerically.
                    if (sanityPair.getKey() == value) {
                        int count = sanityPair.getValue();
                        if (count <= 900) {
                            if (count < 10) {
                                count++;
                                sanityUpdateCheck.put(connectorId, new Pair<>(value, count));
                            } else {
                                Plugin p = Sdk.get().getPluginById(pluginId);
                                if (p != null) {
                                    Sdk.get().notifyPluginIssue(pluginId, "Plug-in Performance Issue detected", "The plug-in '" + p.getName() + "' is not functioning correctly. It is currently impacting the performance of Touch Portal. We advise you to contact the plug-in dev. The issue code is E3081.");
                                } else {
                                    Sdk.get().notifyPluginIssue(pluginId, "Plug-in Performance Issue detected", "The plug-in '<Cannot Retrieve Plugin>' is not functioning correctly. It is currently impacting the performance of Touch Portal. We advise you to contact the plug-in dev. The issue code is E3081.");
                                }
                                Logger.get().log("Plugin Instance", "Error E3081 - Too many redundant calls. (connectorId: " + connectorId + ") (value: " + value + ")");
                                sanityUpdateCheck.put(connectorId, new Pair<>(value, 1000));
                            }
                        }
                    } else {
                        sanityUpdateCheck.put(connectorId, new Pair<>(value, 0));
                    }
                }
                }
			}
 			@Override
			public void OnConnectorChange(String connectorId, String shortId, double value) {
                // Same shortId resolution and length rule as the int variant, but decimal updates
                // are not counted for repeats.
                boolean isUsingShortId = false;
                if (!Tools.isNullOrEmpty(shortId)) {
                    if (shortId.startsWith("sic")) {
                        String remappedShortId = Sdk.get().getLongConnectorId(shortId);
                        if (Tools.isNullOrEmpty(remappedShortId)) {
                            Logger.get().logError("Plugin Instance", "The shortId provided is unknown to Touch Portal. Only use shortIds provided by Touch Portal.");
                        } else {
                            connectorId = remappedShortId;
                            isUsingShortId = true;
                        }
                    } else {
                        Logger.get().logError("Plugin Instance", "Message shortId is invalid. This update may fail if no correct connectorId is given");
                    }
                }
                if (Tools.isNullOrEmpty(connectorId)) {
                    Logger.get().logError("Plugin Instance", "Message is missing the connectorId or the shortId (or is invalid). This attribute is mandatory.");
                    return;
                } else if (!isUsingShortId && connectorId.length() > 202) {
                    Logger.get().logError("Plugin Instance", "The connectorId does not follow specifications. Length is greather than 200 characters. Update message is rejected.");
                    return;
                }
                StateAwarenessManager.getInstance().setConnectorState(connectorId, value, true);

			}
 			@Override
			public void OnNotificationReceived(String notificationId, String title, String msg, ArrayList<NotificationAction> notificationActions) {
                // Creation and last-update times share one timestamp; the notification starts
                // unread, unpinned, at importance 0 and owned by this plugin.
                Date today = new Date();
                Notification notification = new Notification();
                notification.setId(notificationId);
                notification.setTitle(title);
                notification.setMessage(msg);
                notification.setDateCreated(today);
                notification.setDateLastUpdated(today);
                notification.setImportanceLevel(0);
                notification.setRead(false);
                notification.setPinnedToTop(false);
                notification.setOriginId(pluginId);
                notification.setOwnerPluginId(pluginId);
                notification.setPluginOwner(true);
                // The actions list must not be null, since a for-each over null throws.
                for (NotificationAction notificationAction : notificationActions) {
                    notification.addCustomAction(notificationAction);
                }
                NotificationManager.get().addNotification(notification);
			}
 			@Override
			public void OnEventTriggerRequest(String eventId, LocalStates localStates) {
                // Other subscribers perform the trigger; this thread only posts it.
                PubSub.get().post(new PluginEventTriggerMsg(eventId, localStates));
			}
 			@Override
			public void OnCallbackValue(String id, String val) {
                // Stores the plugin's reply for the callback id on the plugin object.
                Sdk.get().getPluginById(pluginId).setCallbackValue(id, val);
			}
 			@Override
			public void OnUserInputRequest(String id, String message) {
                // Runs on the handler thread, which blocks until the dialog ends, so the reader
                // thread is not held up.
                handleUserInput(pluginId, id, message);
			}
		});
    	thread.start();
    }
    
	/**
	 * Pop up a dialog where a user can input their text.
	 * @param pluginId
	 * @param id
	 * @param message
	 */
	protected void handleUserInput(String pluginId, String id, String message) {
		// A one-element array lets the dialog callbacks, which run on the JavaFX thread, hand the
		// text back to this thread.
		String[] result = new String[1];
		AtomicBoolean done = new AtomicBoolean(false);
		// The dialog must be built on the JavaFX application thread; this thread only waits for
		// it.
		Platform.runLater(() -> {
			// OK stores the text without ending the wait; the close or cancel callback sets done,
			// and cancel clears the result to null.
			TpPopupUserInputText.createAndShow(null, message, () -> { // on close
				done.set(true);
			}, () -> { // on cancel
				result[0] = null;
				done.set(true);
			}, (text) -> { // on ok
				result[0] = text;
			});
		});

		// Polls every 10 ms until the dialog finishes; interruptions are ignored and the wait has
		// no time limit.
		while( !done.get() ) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {}
		}
		
		// The result is null when the user cancelled.
		Sdk.get().sendResultUserInputRequest(pluginId, id, result[0]);
	}

	// ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
	//All pubsub events regarding the Plugin
	//^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^

	@Subscribe
	public void onSendClosePluginMessage(SendClosePluginMessage message) {
		
		//Ask the plugin to close itself first
		if (message.getId().equalsIgnoreCase(this.pluginId)) {
			// The close request is written directly through OnPluginMessage, using the same id
			// filter and writer.
			PluginMessage outMessage = new PluginMessage(message.getId(), "closePlugin");
			Logger.get().log("System", "[Plugin] "+this.pluginId + " - " +  "Sending close message");
			this.OnPluginMessage(outMessage);
			//Create a grace period
			Logger.get().log("System", "[Plugin] "+this.pluginId + " - " +  "Waiting grace period to let the plugin close it self.");
			long startTime = System.currentTimeMillis();
			// Waits up to 1000 ms, polling every 50 ms, for the socket to close or be nulled, then
			// closes this side regardless.
			while( System.currentTimeMillis() < startTime + 1000 && (socket != null && !socket.isClosed())) {
				//Wait for this
				Tools.sleep( 50 );
			}
			Logger.get().log("System", "[Plugin] "+this.pluginId + " - " +  "Closing the plugin object on TPs side.");
			this.closeGracefully();
			
		}
	}

	/**
	 * Send an outgoing message to this plugin
	 * @param message Message to send out
	 */
	@Subscribe
	public void OnPluginOutgoingMessage(PluginOutgoingMessage message) {
		// Only the instance paired with the target plugin writes; other instances ignore the
		// event.
		if (message.getPluginId().equalsIgnoreCase(this.pluginId)) {
			try {
				// Messages are newline-delimited JSON; the flush pushes each line out at once
				// instead of leaving it buffered.
				bufferWriter.write(message.toJsonString() + System.lineSeparator());
				bufferWriter.flush();
				Logger.get().log("Plugin Instance", "Message send: " + message.toJsonString());
			} catch (IOException e) {
				Logger.get().log("Plugin Instance", "Sending outgoing message failed: " + e);
			}
		}
	}
    /**
     * Written the same way as a plain outgoing message; this class takes no part in collecting the
     * callback reply.
     */
    @Subscribe
    public void OnPluginOutgoingMessageWithCallback(PluginOutgoingMessageWithCallback message) {
        if (message.getPluginId().equalsIgnoreCase(this.pluginId)) {
            try {
                bufferWriter.write(message.toJsonString() + System.lineSeparator());
                bufferWriter.flush();
                Logger.get().log("Plugin Instance", "Message send: " + message.toJsonString());
            } catch (IOException e) {
                Logger.get().log("Plugin Instance", "Sending outgoing message failed: " + e);
            }
        }
    }

    /**
     * Unlike the other outgoing handlers it writes without logging the message.
     */
    @Subscribe
    public void OnPluginMessage(PluginMessage message) {
        if (message.getPluginId().equalsIgnoreCase(this.pluginId)) {
            try {
                bufferWriter.write(message.toJsonString() + System.lineSeparator());
                bufferWriter.flush();
            } catch (IOException e) {
                Logger.get().log("Plugin Instance", "Sending outgoing message failed: " + e);
            }
        }
    }

	/**
	 * Handle plugin settings
	 * @param message
	 */
    @Subscribe
    public void OnPluginSettingsUpdated(PluginSettingsUpdated message) {
        // The settings JSON comes ready-made from the event and is written as one line.
        if (message.getId().equalsIgnoreCase(this.pluginId)) {
            Logger.get().log("Plugin Instance", "Sending update for settings This plugin ID: " + this.pluginId + " - Plugin ID of changed settings: " + message.getId());
            try {
                bufferWriter.write(message.getJson() + System.lineSeparator());
                bufferWriter.flush();
            } catch (IOException e) {
                Logger.get().log("Plugin Instance", "Sending outgoing settings message failed: " + e);
            }
        }
    }

    /**
     * Handle triggers coming from the main system
     * @param message
     */
    @Subscribe
    public void OnPluginNotificationActionTriggered(PluginNotificationActionTriggered message) {
        // Logged before the id check, so every instance logs each trigger, including ones meant
        // for other plugins.
        Logger.get().log("Plugin Instance", "Sending notification option '" + message.getActionId() + "' for plugin " + this.pluginId);

        if (message.getPluginId().equalsIgnoreCase(this.pluginId)) {
            try {
                // The line sent is a JSON object of type notificationOptionClicked carrying the
                // notification id and the chosen option id.
                JSONObject msg = new JSONObject();
                msg.put("type", "notificationOptionClicked");
                msg.put("notificationId", message.getNotificationId());
                msg.put("optionId", message.getActionId());
                bufferWriter.write(msg.toString() + System.lineSeparator());
                bufferWriter.flush();
            } catch (IOException e) {
                Logger.get().log("Plugin Instance", "Sending outgoing settings message failed: " + e);
            }
        }
    }

	/**
	 * Handle incoming broadcast messages
	 * @param message
	 */
    @Subscribe
    public void OnPluginBroadcastMessage(PluginBroadcastMessage message) {
        // No id filter: every instance writes the broadcast, whether or not its plugin has paired
        // yet.
        try {
            bufferWriter.write(message.toJsonString() + System.lineSeparator());
            bufferWriter.flush();
        } catch (IOException e) {
            Logger.get().log("Plugin Instance", "Sending outgoing broadcast message failed: " + e);
        }
    }

    /**
     * Writes without any id check; the pairing reply in OnPairSuccess uses this path.
     */
    public void sendMessage(JSONObject json) {
        try {
            bufferWriter.write(json.toString() + System.lineSeparator());
            bufferWriter.flush();
        } catch (IOException e) {
            Logger.get().log("Plugin Instance", "Sending standard outgoing message failed: " + e);
        }
    }
}
