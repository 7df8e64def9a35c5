/*
 * Receives raw client requests and turns them into replies or background work. A restore request,
 * or JSON carrying file-association or file-flow keys, goes to handleRestoreRequest. Pings are
 * answered with "pongtp", and all other text is parsed into a Message and routed by type through
 * processRequest. Most handlers start a worker thread and return at once. The page-navigation
 * methods resolve the target connection, and the literal "(Previous Page)" means popping that
 * connection's history. keyStatesMap is shared with the button threads, which write 1 into it on
 * press-down.
 */
package app.core.connection;

import app.categories.navigation.GoToPageAction;
import app.categories.navigation.GoToPageOnDeviceAction;
import app.core.api.ExecuteFlowThread;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.fileassociation.FileAssociationManager;
import app.core.localevents.RestoreStagesEvent;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.Message;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.states.LocalStatesManager;
import app.core.tpcontrols.dial.HandleDialValueChangedThread;
import app.core.tpcontrols.slider.HandleSliderValueChangedThread;
import app.core.utilities.Pref;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.utils.PubSub;
import app.utils.Tools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

import org.json.JSONArray;
import org.json.JSONObject;

public class Communication {
	
	// button states keyed by grid location, 1 = pressed
	public final static Map<String, Integer> keyStatesMap = new ConcurrentHashMap<String, Integer>();
		
	/**
	 * Handles the request data received from a client and returns the answer
	 * to send back.
	 * 
	 * @param msg the raw request
	 * @return the answer for the client, empty if there is none
	 */
	public static String handleMessage(String msg) {
		// A null request is only logged and falls through to the empty answer at the end.
		if (msg != null) {
			// Matches the exact word "restore", or text that starts with a brace and mentions
			// either key. For example, {"fileFlow_flow_id":"3"} goes here, and the empty string is
			// returned after the restore work.
			if (msg.equals("restore") || (msg.trim().startsWith("{") && (msg.contains("\"fileAssociations\"") || msg.contains("\"fileFlow_flow_id\"")))) {
				handleRestoreRequest(msg);
			} else if (msg.equals("pingtp")) {
				return "pongtp";
			} else if (msg.contains("pingtp")) { // some pings with some extra data have been received...
				Message m = Message.fromJsonString(msg);
				
				return "pongtp"; 
			} else {
				// No connection is passed from here, so the handlers that accept one fall back to
				// the main connection or skip sending.
				Message message = Message.fromJsonString(msg);
				return processRequest(message, null);
			}
		} else {
			Logger.get().log("Connection", "No request found from mobile device, returning empty data");
		}
		return "";
	}
	

	/**
	 * Compares the type case-insensitively. Only "EMPTY" yields a non-empty answer ("ERROR01"),
	 * and unknown or ignored types return "". PAGE runs on the calling thread, while button,
	 * slider and dial messages each start a new thread.
	 */
	public static String processRequest(Message message, MobileConnection mobileConnection) {
		if (message.getType().equalsIgnoreCase("PAGE")) {
			handlePageRequest(message, mobileConnection);
		} else if (message.getType().equalsIgnoreCase("BTN")) {
			// plain button messages are ignored
		} else if (message.getType().equalsIgnoreCase("BTNU")) {
			handleButtonPressUp(message.getData(), mobileConnection);
		} else if (message.getType().equalsIgnoreCase("BTND")) {
			handleButtonPressDown(message.getData(), mobileConnection);
		} else if (message.getType().equalsIgnoreCase("IMG")) {
			handleImageRequest(message.getData(), mobileConnection);
		} else if (message.getType().equalsIgnoreCase("SLI")) {
			handleSliderValChangedRequest(message.getData(), mobileConnection);
		} else if (message.getType().equalsIgnoreCase("KNOB")) {
			handleDialValChangedRequest(message.getData(), mobileConnection);
		} else if (message.getType().equalsIgnoreCase("EMPTY")) {
			return "ERROR01";
		}
		
		return "";
	}

	/**
	 * Each press starts its own thread, so the caller is not held up while actions run.
	 */
	private static void handleButtonPressUp(JSONObject btnData, MobileConnection mobileConnection) {
		HandleButtonUpThread bp = new HandleButtonUpThread(btnData, mobileConnection);
		bp.start();
	}

	private static void handleButtonPressDown(JSONObject btnData, MobileConnection mobileConnection) {
		HandleButtonDownThread bp = new HandleButtonDownThread(btnData, mobileConnection);
		bp.start();
	}

	private static void handleSliderValChangedRequest(JSONObject jsonObject, MobileConnection mobileConnection) {
		HandleSliderValueChangedThread th = new HandleSliderValueChangedThread(jsonObject, mobileConnection);
		th.start();

	}
	
	private static void handleDialValChangedRequest(JSONObject jsonObject, MobileConnection mobileConnection) {
		HandleDialValueChangedThread th = new HandleDialValueChangedThread(jsonObject, mobileConnection);
		th.start();

	}

	/**
	 * Navigates one connection, which is the given one or else the main one, to the action's page.
	 * If there is no connection at all, it logs and does nothing.
	 */
	public static void requestNewPageClient(GoToPageAction action, MobileConnection mobileConnection) {
		String pagePath = action.getPage();
		// The path is migrated before it is compared with the "(Previous Page)" literal, so
		// old-format paths reach the same checks.
		pagePath = Tools.migratePagePathV23ToV24(pagePath);
		if (mobileConnection == null) {
			mobileConnection = MultiConnectionManager.get().getMainMobileConnection();
		}
		if (mobileConnection == null) {
			Logger.get().logError("Page Navigation", "Cannot navigate page, no reference to a connection nor an active main connection.");
			return;
		} else {
			if (pagePath.equals("(Previous Page)")) {
				pagePath = mobileConnection.popPageFromHistory();
				// An empty history ends navigation here with a log message, which differs by
				// whether the connection reports hasPro.
				if (pagePath == null || pagePath.trim().isEmpty()) {
					
					if (mobileConnection.hasPro()) {
						Logger.get().logError("Page Navigation", "Cannot navigate, no history available. You seem to be at the root of the history.");
					} else {
						Logger.get().logError("Page Navigation", "Cannot navigate, You have used up the two free pages");
					}
					
					return;
				} else {
					mobileConnection.setCurrentPagePath(pagePath); // set this before getting the page
				}
			}	
		}
		
		// If the page cannot be found, nothing is sent and nothing is logged.
		TemplatePage page = PageManager.get().getPage(pagePath);
		
		if (page != null) {
			mobileConnection.openPageOnMobile(page);
		}
		
	}
	
	/**
	 * Sends the page to every connection whose instance name equals the resolved device id,
	 * ignoring case, and that is valid. Two devices with the same name both get it. The page path
	 * is used as given, without the migration step used above.
	 */
	public static void requestNewPageClientOnDevice(GoToPageOnDeviceAction action, LocalStates localStates) {
		boolean hasBeenSend = false;
		
		String deviceId = action.getDeviceId(localStates);
		for (MobileConnection m : MultiConnectionManager.get().getConnections()) {
			if (m.getInstanceName().equalsIgnoreCase(deviceId) && m.isValidConnection()) {
				// found a connected device!
				String pagePath = action.getPage();
				if (pagePath.equals("(Previous Page)")) {
					pagePath = m.popPageFromHistory();
					if (pagePath == null || pagePath.trim().isEmpty()) {
						if (m.hasPro()) {
							Logger.get().logError("Page Navigation", "Cannot navigate, no history available. You seem to be at the root of the history.");
						} else {
							Logger.get().logError("Page Navigation", "Cannot navigate, You have used up the two free pages");
						}
						
						// This return leaves the loop at once, so later matching devices are
						// skipped and the final error log does not run.
						return;
					} else {
						m.setCurrentPagePath(pagePath); // set this before getting the page
					}
				}	
				TemplatePage page = PageManager.get().getPage(pagePath);
				if (page != null) {
					m.openPageOnMobile(page);
					hasBeenSend = true;
				} else {
					Logger.get().logError("Page Navigation", "Cannot navigate, The Page does not exist or cannot be found: " + pagePath);
				}
			}
		}
		// Also fires when a device matched but its page lookup failed, so two errors are logged in
		// that case.
		if (!hasBeenSend) {
			Logger.get().logError("Page Navigation", "Cannot navigate, The device with id '" + deviceId + "' is not available. Be sure to check the name of the device and use a custom name and not the default.");
		}
	}
	
	/**
	 * getString throws if "imageName" is missing, while x and y default to 0 when absent. The
	 * image is sent only through a given connection, so a request arriving through handleMessage,
	 * which passes null, sends nothing.
	 */
	private static void handleImageRequest(JSONObject data, MobileConnection mobileConnection) {
		
		JSONObject resultObject = new JSONObject();
		
		String imageName = data.getString("imageName");
		
		if (imageName.trim().isEmpty()) {
			return; // no image name = nothing to send
		}
		
		int x = data.optInt("x");
		int y = data.optInt("y");

		resultObject.put("COMMUNICATION_RESULT_IMAGE_NAME", imageName);

		if (mobileConnection != null) {
			mobileConnection.sendBestImage(x, y, imageName);
		}
	}

	/**
	 * Refreshes through the given connection or else the main one, and logs an error if neither
	 * exists.
	 */
	private static void handlePageRequest(Message message, MobileConnection mobileConnection) {
		if (mobileConnection == null) {
			mobileConnection = MultiConnectionManager.get().getMainMobileConnection();
		}
		if (mobileConnection == null) {
			Logger.get().logError("Page Navigation", "Cannot refresh page, no reference to a connection nor an active main connection.");
			return;
		}
		mobileConnection.refreshPageOnMobile(message);
	}
	
	/**
	 * The restore event is posted first, whatever the message contains. For the plain "restore"
	 * word the JSON parse throws and is caught, so only the event and the popup check run.
	 */
	private static void handleRestoreRequest(String msg) {
		Logger.get().log("System", "Restore visibility of stages event send...");
		PubSub.get().post(new RestoreStagesEvent());
		
		try {
			Logger.get().log("System", "Restore INFO: " + msg);
			JSONObject obj = new JSONObject(msg);
			if (obj != null) {
				JSONArray assocs = obj.optJSONArray("fileAssociations");
				if (assocs != null) {
					Logger.get().log("System", "Restore INFO: has files");
						for (int i = 0; i < assocs.length(); i++) {
							// Each array entry is itself a JSON string and is parsed again. A
							// missing "file" key passes "" to processFile.
							JSONObject fileObj = new JSONObject(assocs.getString(i));
							if (FileAssociationManager.get().processFile(fileObj.optString("file", ""))) {
								Logger.get().log("System", "Restore INFO: found & processed -> " + fileObj.optString("file", ""));
							} else {
								Logger.get().log("System", "Restore INFO: found & FAILED -> " + fileObj.optString("file", ""));
							}
					}
				}
				if (obj.has("fileFlow_flow_id")) {
					try {
						String flowIdString = obj.optString("fileFlow_flow_id");
						// A non-numeric id throws here and is caught by the inner handler, so
						// associations already processed above are kept.
						int flowId = Integer.parseInt(flowIdString.trim());
						String flowFilepath = obj.optString("fileFlow_filepath");	
							
						String pageId = MultiConnectionManager.get().getCurrentPagePathOfMainConnection();
						String pageName = PageManager.get().getPageNameFromPath(pageId);
						
						FlowTemplate flow = TemplateManager.get().getFlowById(flowId);
						if (flow != null) {
							LocalStates ls = new LocalStates();
							ls.add(LocalStatesManager.LOCAL_STATE_FILEFLOW_FILEPATH.code, flowFilepath);
							// The flow runs on the main connection's current page at grid location
							// (-1,-1), so it is not tied to any button. The file path reaches it
							// through the local state.
							ExecuteFlowThread eft = new ExecuteFlowThread(flow.getFlow(), pageId, new GridLocation(-1, -1), false, pageName, ls, null, pageId);
							eft.start();
						} else {
							Logger.get().logError("Actions", "Cannot run template flow with id " + flowId + " as it does not exist.");
						}
					} catch (Exception e) {
						Logger.get().logError("System", "Failed to trigger the given flow from File Trigger. Reason: " + e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			Logger.get().logError("System", "Could not load file. Error: " + e.getMessage());
		}
		// The popup check is queued on the JavaFX application thread because it may show UI. It
		// runs whether or not parsing succeeded, and it sees files added above.
		Platform.runLater(() -> {
			if (FileAssociationManager.get().getFiles().size() > 0) {
				Logger.get().log("System", "Restore INFO: Show import file popup...");
				FileAssociationManager.get().showStartupImportPopup();
			} else {
				Logger.get().log("System", "Restore INFO: no files need to be imported...");
			}
		});
	}

	/**
	 * Checks if the client connection has been secured.
	 * @return true if the client connection is secured
	 */
	public static boolean isSecured() {
		return Pref.get().isSecuredClientConnection();
	}
	
	/**
	 * Stores the device name with its secure code in the preferences.
	 */
	public static void addAllowedAppId(String deviceName, String secureCode) {
		Pref.get().addAllowedAppId(deviceName, secureCode);
	}
	
}
