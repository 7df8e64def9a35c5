/*
 * Shows a borderless window listing running applications by process and window title. The
 * constructor marks the window shown, subscribes it to the PubSub bus, builds a title bar and list
 * view, then posts a RequestProfInfoListMsg. The answer comes back as a
 * ListOfProcInfoAvailableMsg; onListOfProcInfoAvailableMsg turns its JSON entries into
 * ProcInfoItem objects, choosing the keys by operating system. The list is replaced on the JavaFX
 * thread. The title-bar close button is what clears the shown flag and unsubscribes.
 */
package app.section.pages.autonav.processlist;

import app.core.logging.Logger;
import app.frames.Messages;
import app.frames.TPStage;
import app.mainscreen.MainStage;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcInfoListStage extends TPStage {
	
	/**
	 * Static, so every instance shares one flag: set true in the constructor and false only in
	 * closeStage.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false); // Thread-safe
	
	private ListView<ProcInfoItem> listView;
	
	public static final int WIDTH  = 700;
	public static final int HEIGHT = 400;
	
	
	public ProcInfoListStage() {
		super();
		isShown.set(true);
		
		// Registering before the request is posted means the handler is already subscribed when
		// the reply is published.
		PubSub.get().register(this);
		
		// Stage setup:
		this.initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		
		BorderPane root = new BorderPane();
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("AutoNavigation.window_title_list_of_current_processes_and_titles"), new EventHandler<Event>() {
            @Override
            public void handle(Event e) {
            	closeStage();
            }
        });
        setDraggable(titleBar);
		root.setTop(titleBar);
		root.setCenter(getMainView());
		
		stageContainer.getChildren().add(root);
		
		this.setTitle(Messages.getString("AutoNavigation.window_title_list_of_current_processes_and_titles"));
		Scene scene = new Scene(stageContainer, WIDTH, HEIGHT);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);
		
		// Request a new list with process and title info:
		PubSub.get().post(new RequestProfInfoListMsg());
	}
	
	
	/**
	 * Clears the flag and unsubscribes before closing, so a closed window no longer receives list
	 * messages.
	 */
	private void closeStage() {
		isShown.set(false);
		PubSub.get().unregister(this);
		this.close();
	}
	
	
	private Node getMainView() {
		// Main view/container:
		VBox vbox = new VBox();
		
		// Process list:
		this.listView = new ListView<ProcInfoItem>();
		// Cells are reused while scrolling, so every non-empty update builds a fresh row: a column
		// of labels next to a column of read-only values.
		listView.setCellFactory(param -> new ListCell<ProcInfoItem>() {
			@Override
            protected void updateItem(final ProcInfoItem item, final boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle(null);
                } else {
                	setStyle("-fx-background-color: #3e3e3e;");
                	HBox view = new HBox();
                	view.setStyle("-fx-background-color: #3e3e3e;");
                	
                	// The HBox has 2 parts; 1. the descriptions and 2. the actual values.
                	VBox descs = new VBox();
                	descs.setPadding(new Insets(5, 20, 5, 10));
                	Label titleDesc = new Label("Process:");
                	titleDesc.setStyle("-fx-text-fill: #dddddd;");
            		Label subtitleDesc = new Label(OSUtils.isMacOs() ? "Name" : "Title:");
            		subtitleDesc.setStyle("-fx-text-fill: #dddddd;");
            		// On Windows the process row comes first; elsewhere the title or name row
            		// leads. The value column follows the same order, so labels stay aligned with
            		// their values.
            		if (OSUtils.isWindowsOs())
            			descs.getChildren().addAll(titleDesc, subtitleDesc);
            		else
            			descs.getChildren().addAll(subtitleDesc, titleDesc);
            		
            		
            		VBox values = new VBox();
            		values.setPadding(new Insets(5, 0, 5, 0));
            		TextField titleField =  new TextField(item.getProcess() != null ? item.getProcess() : "");
            		Tools.autoResizeTextField(titleField);
            		// Keeps the process field at least 10 px wider than the preferred width it has
            		// after auto-resizing.
            		titleField.setMinWidth(titleField.getPrefWidth() + 10);
            		titleField.setPadding(new Insets(0, 0, 0, 0));
            		titleField.setStyle("-fx-background-color: transparent; -fx-text-fill: #ffffff;");
            		// An empty context menu replaces the default edit menu; with editing off, the
            		// text can still be selected but not changed.
            		titleField.setContextMenu(new ContextMenu());
            		titleField.setEditable(false);
            		TextField subtitleField = new TextField(item.getTitle() != null ? item.getTitle() : "");
            		Tools.autoResizeTextField(subtitleField);
            		subtitleField.setPadding(new Insets(0, 0, 0, 0));
            		subtitleField.setStyle("-fx-background-color: transparent; -fx-text-fill: #ffffff;");
            		subtitleField.setContextMenu(new ContextMenu());
            		subtitleField.setEditable(false);
            		if (OSUtils.isWindowsOs())
            			values.getChildren().addAll(titleField, subtitleField);
            		else
            			values.getChildren().addAll(subtitleField, titleField);
            		
            		view.getChildren().addAll(descs, values);
            		setGraphic(view);
                }
            }
        });
		
		listView.setPrefHeight(5000); // Set this high, so it fills up the Stage.
		
		vbox.getChildren().add(listView);
		
		return vbox;
	}


	/**
	 * Builds the item list off the UI thread, then hands it to Platform.runLater. A null or empty
	 * array is logged as an error but still reaches the UI step, which then clears the list view.
	 */
	@Subscribe
	public void onListOfProcInfoAvailableMsg(final ListOfProcInfoAvailableMsg msg) {
		if (msg.getProcinfoList() != null) {
			Logger.get().log("System", "Processing raw process and title data: " + msg.getProcinfoList());
		}
		
		int processedItems = 0; // For logging
		int failedItems = 0; // For logging
		
		final ArrayList<ProcInfoItem> items = new ArrayList<ProcInfoItem>();
		JSONArray list = msg.getProcinfoList();

		if (list == null) {
			Logger.get().logError("System", "Did not receive a list from the services. Can't show list of processes.");
		} else if (list.length() < 1) {
			Logger.get().logError("System", "Received an empty list from the services. Can't show list of processes.");
		} else {
			// optString gives an empty string for a missing key, so absent fields reach
			// ProcInfoItem as empty text; only items passing isValid are kept.
			for (int i = 0; i < list.length(); i++) {
				JSONObject procInfoJson = list.getJSONObject(i);
				
				if (procInfoJson != null) {
					ProcInfoItem item = null;
					// The JSON keys differ by platform: Windows uses process and title, macOS uses
					// process and name, and Linux uses processpath and title.
					if (OSUtils.isWindowsOs()) {
						item = new ProcInfoItem(
							procInfoJson.optString("process"),
							procInfoJson.optString("title")
						);
					} else if (OSUtils.isMacOs()) {
						item = new ProcInfoItem(
							procInfoJson.optString("process"),
							procInfoJson.optString("name")
						);
					} else if (OSUtils.isLinuxOs()) {
						item = new ProcInfoItem(
								procInfoJson.optString("processpath"),
								procInfoJson.optString("title")
						);
					}
					
					processedItems++;
					if (item.isValid())
						items.add(item);
				} else {
					// Counts only null entries; the total is reported in the log line after the
					// loop.
					failedItems++;
				}
			}
		}
		
		Logger.get().log("System", "Processed " + processedItems + " open applications in list. " +
								   "Failed to process " + failedItems + " from the list.");
		
		// Must be run on UI thread:
		Platform.runLater(() -> {
			// The null check covers a message that arrives after registration but before
			// getMainView has assigned the list view.
			if (this.listView != null) {
				this.listView.getItems().clear();
				
				// Recording mode shows a fixed sample list instead of the real processes.
				if (MainStage.ref.isRecordingModeOn.get()) {
					// The real items are discarded here, on the UI thread, and nine fixed entries
					// take their place.
					items.clear();
					items.add(new ProcInfoItem("\\Device\\HarddiskVolume1\\Windows\\Notepad.exe", "Notepad - Naamloos"));
					items.add(new ProcInfoItem("\\Device\\HarddiskVolume1\\Program Files\\Mozilla Firefox\\firefox.exe", "personal-site.example - Mozilla Firefox"));
					items.add(new ProcInfoItem("\\Device\\HarddiskVolume1\\Program Files\\Touch Portal\\TouchPortal.exe", "Touch Portal"));
					items.add(new ProcInfoItem("\\Device\\HarddiskVolume1\\Windows\\explorer.exe", "Explorer - C:\\Tmp"));
					items.add(new ProcInfoItem("\\Device\\HarddiskVolume1\\Windows\\System32\\cmd.exe", "Command Prompt - C:\\Tmp"));
					items.add(new ProcInfoItem("\\Device\\HarddiskVolume1\\Program Files\\LibreOffice\\program\\soffice.bin", "Manuscript Book 01 - Touch Portal Unlocked.odt - LibreOffice Writer"));
					items.add(new ProcInfoItem("\\Device\\HarddiskVolume1\\Users\\username\\AppData\\Local\\Programs\\Microsoft VS Code\\Code.exe", "Project - Plugin - OBS The Second"));
					items.add(new ProcInfoItem("\\Device\\HarddiskVolume1\\Program Files\\Mozilla Firefox\\firefox.exe", "product-site.example - Mozilla Firefox"));
					items.add(new ProcInfoItem("\\Device\\HarddiskVolume1\\Program Files\\Blackmagic Design\\DaVinci Resolve\\Resolve.exe", "DaVinci Resolve - Video 001 - Create App Buttons"));
				}
				
				// Items are added after the clear, so the view shows exactly one result set per
				// message.
				this.listView.getItems().addAll(items);
			}
		});
	}

}
