/*
 * Shows a small undecorated progress window that finds a bridge on the local network and pairs
 * with it, with all the slow work done off the JavaFX thread. The constructor builds the layout
 * and then starts retrieveBridgeList on a daemon thread. That thread either takes a forced IP from
 * settings or lets the user pick one of the IPs from the discovery response, and then calls
 * connectToBridge. connectToBridge uses a second daemon thread that polls the bridge's pairing
 * endpoint until it returns a username, then registers and saves the bridge and closes the window.
 * Background code touches the UI only through setState and exit, which both hand work to the FX
 * thread, and selectedIp carries the chosen address from the first phase to the second.
 */
package app.integrations.hue;

import app.core.alert.TPAlertChoice;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.logging.Logger;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.settings.msg.NotifySettingsRequiresRefresh;
import app.utils.HttpUtils;
import app.utils.JavaFXUtils;
import app.utils.PubSub;
import app.utils.SettingsUtil;
import app.utils.Tools;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhilipsHueConnectingStage extends Stage{
	/**
	 * Anonymous handlers use ref to reach the stage, because inside them `this` is the handler
	 * object.
	 */
	private PhilipsHueConnectingStage ref = this;
	/**
	 * xOffset and yOffset hold the cursor position inside the scene at mouse press, so a drag
	 * keeps that same point under the cursor.
	 */
	private double xOffset = 0;
    private double yOffset = 0;
	private Label progress;
	/**
	 * The close button uses these thread handles to stop a search or pairing loop that is still
	 * running; a null means that phase has not started yet.
	 */
	private Thread searchBridgesThread;
	private Thread connectToBridgeThread;
	/**
	 * The search thread sets selectedIp directly when an override exists; otherwise the dialog
	 * sets it on the FX thread. The connect thread reads it.
	 */
	private String selectedIp;

	public PhilipsHueConnectingStage() {
		super();
		this.initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();
		

		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");
		
		BorderPane root = new BorderPane();
		
		BorderPane titleBar = JavaFXUtils.addTitleBar(MainStage.ref, Messages.getString("PhilipsHueConnectingStage.title"), new EventHandler<ActionEvent>() {
	        @Override
	        public void handle(ActionEvent event) {
	        	if(searchBridgesThread != null) {
	        		searchBridgesThread.stop();
				}
				if(connectToBridgeThread != null) {
					connectToBridgeThread.stop();
				}

				ref.hide();

	        
	        }
	    });


		setDraggable(titleBar);
		root.setTop(titleBar);
		
		
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());
		
		stageContainer.getChildren().add(root);
		
		// The 428x150 size matches the size passed to Tools.getStartLocation when the bridge
		// choice dialog is placed.
		Scene scene = new Scene(stageContainer, 428, 150);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);
		// The search starts last, so the progress label already exists when the first setState
		// runs.
		retrieveBridgeList();
	}
	
	/**
	 * Example: a press at scene point (30,10) and then a drag to screen point (500,300) moves the
	 * window to (470,290).
	 */
	public void setDraggable(BorderPane root) {
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
	        @Override public void handle(MouseEvent mouseEvent) {
	            xOffset = mouseEvent.getSceneX();
	            yOffset = mouseEvent.getSceneY();
	        }
	    });
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
	        @Override public void handle(MouseEvent mouseEvent) { 
	            ref.setX(mouseEvent.getScreenX() - xOffset);
	            ref.setY(mouseEvent.getScreenY() - yOffset);
	        }
	    });
	}

	/**
	 * The left and right boxes hold no children and only take up space in the BorderPane.
	 */
	private VBox getLeftControls() {
		VBox box = new VBox(20);
		
		return box;
	}
	
	private VBox getMiddelControls() {
		VBox box = new VBox(10);
		
		progress = new Label("Loading...");
		progress.getStyleClass().add("SettingCategoryTitle");
		progress.setWrapText(true);
		VBox.setMargin(progress, new Insets(20,10, 10, 10));

		
		
		box.getChildren().add(progress);

		
		return box;
	}
	
	private VBox getRightControls() {
		VBox box = new VBox(10);
		
		return box;
	}
	
	
	/**
	 * This can be called from any thread because the update is queued with runLater. The null
	 * check skips updates that arrive before the label exists.
	 */
	public void setState(String val) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if(progress != null) {
					progress.setText(val);
				}
			}
		});
	}
	
	private void retrieveBridgeList() {
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() {
				setState(Messages.getString("PhilipsHue.searching_for_bridges"));
				Logger.get().log("Philips Hue", "Searching for philip hue bridges...");
				// The discovery response is parsed below as a JSON array of objects, each with an
				// internalipaddress field.
				String hueRepsonse = HttpUtils.doGetRequest("https://discovery.meethue.com", "","","", null);
				
				Logger.get().log("Philips Hue", "Search results: " + hueRepsonse);
				
				// A non-blank hueBridgeOverride skips both the delay and the parsing of the
				// discovery result, even if the request returned bridges.
				String forcedIp = SettingsUtil.getInstance().getSetting("hueBridgeOverride", "");
				if(!forcedIp.isBlank()) {
					selectedIp = forcedIp;
					Logger.get().log("Philips Hue", "Forcing connection to bridge on ip " + forcedIp);

					connectToBridge();
				}else {

					try {
						// This holds the searching message for two seconds before parsing starts,
						// and an interrupt only ends the wait early.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					
					}
					
					

					setState(Messages.getString("PhilipsHue.parse_bridges_information"));
					// An empty array, or a reply that is no JSON array, goes to the else branch,
					// which shows the no-bridges message for two seconds and then closes the window.
					JSONArray bridges;
					try {
						bridges = new JSONArray(hueRepsonse);
					} catch (Exception e) {
						Logger.get().logError("Philips Hue", "Could not read the bridge search results.");
						bridges = new JSONArray();
					}
					if(bridges.length() > 0) {
					
						ArrayList<String> foundBridgeIps = new ArrayList<String>();
						
						for (int i = 0; i < bridges.length(); i++) {
							JSONObject bridgeJson = bridges.getJSONObject(i);
							// Entries that are null are skipped. If none remain, a placeholder
							// text is added so the dialog still has an item to show.
							if(bridgeJson != null) {
								foundBridgeIps.add(bridges.getJSONObject(i).getString("internalipaddress"));
							}
						}
						if(foundBridgeIps.size() == 0) {
							logForceConnectInfo();	
							foundBridgeIps.add("No Philips Hue Bridges found...");						
						}
						// The dialog has to be built on the FX thread. showAndWait blocks there
						// until the user picks an entry or cancels, and a cancel closes the window
						// without pairing.
						Platform.runLater(() -> {
							// Make bridge choice and connect
							TPAlertChoice alert = new TPAlertChoice("Select a Hue Bridge:", "Ip of Hue Bridge:" , foundBridgeIps);
							
							Point p = Tools.getStartLocation(MainStage.ref, 428, 150);
							alert.setX(p.getX());
							alert.setY(p.getY());
							
							Optional<String> result = alert.showAndWait();

							if (result.isPresent()){
								selectedIp = result.get();
								connectToBridge();
							}else {
								Logger.get().log("Philips Hue", "Not selected a Bridge. Connection process canceled.");
								exit();
							}
						});
						
					}else {
						logForceConnectInfo();		
						setState(Messages.getString("PhilipsHue.msg_no_bridges_found"));
						Tools.sleep(2000);
						exit();
					}	
				}
				return null;

			}

		};
		
		// A daemon thread does not keep the JVM alive if the app exits during a search.
		searchBridgesThread = new Thread(task );
		searchBridgesThread.setDaemon(true);
		searchBridgesThread.start();
		
	}

	/**
	 * This logs how to set hueBridgeOverride, the setting that retrieveBridgeList reads to skip
	 * discovery.
	 */
	private void logForceConnectInfo() {
		Logger.get().log("Philips Hue", "No Philips Hue Bridges found. ");
		Logger.get().log("Philips Hue", " ");
		Logger.get().log("Philips Hue", "** If you want to force connect a Philips Hue Bridge by its ip address you can do the following:");
		Logger.get().log("Philips Hue", "** ");
		Logger.get().log("Philips Hue", "** 1.) Fully Close Touch Portal desktop. (using the icon in the system tray)");
		Logger.get().log("Philips Hue", "** 2.) Open the config.properties file in the data directory of Touch Portal (" + Api.getBaseDataDir() + ") ");
		Logger.get().log("Philips Hue", "** 3.) Add the following line: 'hueBridgeOverride=<ip>' without the qoutes and use the ip of the Bridge without the brackets.");
		Logger.get().log("Philips Hue", "**     Example: hueBridgeOverride=192.168.1.100");
		Logger.get().log("Philips Hue", "** 4.) Save the file and restart Touch Portal.");
		Logger.get().log("Philips Hue", "** 5.) During the Hue connection process it will force try to connect on the ip given. ");
		Logger.get().log("Philips Hue", "** ");
	}
	
	protected void connectToBridge() {
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() {
				// An empty IP skips pairing and instead logs an error, shows an error popup and
				// closes the window.
				if(!selectedIp.isEmpty()) {
					PhilipsHueBridge bridge = new PhilipsHueBridge();
					bridge.setIp(selectedIp);
					
					setState("Connecting to Bridge: " + selectedIp);
					Tools.sleep(2000);
					setState(Messages.getString("PhilipsHue.press_the_hue_bridge_button") + " - Bridge ip address("+selectedIp+")");

					boolean authenticated = false;					
					// Each pass POSTs a devicetype to /api and reads only the first element of the
					// reply array. Until that element has a success key, the loop waits two
					// seconds and tries again. There is no attempt limit, so the loop ends only on
					// success, on a reply that is no JSON array (an error is shown), or when the
					// close button stops the thread.
					while(!authenticated) {

						JSONObject data = new JSONObject();
						data.put("devicetype", "Touch_Portal");
						JSONObject response;
						try {
							String authResult = PhilipsHueApiV2.doHttpCall("POST", bridge, "/api", data.toString()).getRawResult();
										
							//if we did not receive the success values than we retry the push button.
							JSONArray responseArray = new JSONArray(authResult);
							response = responseArray.getJSONObject(0);
						} catch (Exception e) {
							Logger.get().logError("Philips Hue", "Could not connect to bridge at ip " + selectedIp);
							Platform.runLater(() -> TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("PhilipsHue.could_not_connect")));
							exit();
							return null;
						}
						if(!response.has("success")) {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}else {
							JSONObject success = response.getJSONObject("success");
							bridge.setUsername(success.getString("username"));
							
							// The bridge is added, saved and has its entities loaded before the
							// event listeners start.
							PhilipsHueApi.addBridge(bridge);
							PhilipsHueApi.saveBridges();
							PhilipsHueApi.loadHueEntities();
							
							PhilipsHueApiV2.startListeners();
										
							Logger.get().log("Philips Hue", "Succesfully connected bridge " + bridge.getUsername() + " at ip " + selectedIp);
							authenticated = true;
							break;
						}					
					}
						setState(Messages.getString("PhilipsHue.connected_to_bridge"));
						
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						exit();
					
				}else {

					Logger.get().logError("Philips Hue", "No valid ip address found, could not connect.");
					TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("PhilipsHue.could_not_connect"));
					exit();
				}
				return null;
			}

		};
		
		connectToBridgeThread = new Thread(task );
		connectToBridgeThread.setDaemon(true);
		connectToBridgeThread.start();
	}
	
	
	/**
	 * This queues a settings-refresh notification and hides the window on the FX thread. The
	 * constructor always sets progress before any thread starts, so the guard passes once the
	 * window is built.
	 */
	private void exit() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if(progress != null) {
					PubSub.get().post(new NotifySettingsRequiresRefresh(false));
					ref.hide();
				}
				
			}
		});
	}
}
