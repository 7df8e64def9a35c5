/*
 * Shows a borderless popup window that lists the primary device and each valid secondary
 * connection from MultiConnectionManager. Each device gets a rounded card with its name, protocol,
 * network address, platform, screen size and upgrade tags. The constructor builds all content once
 * through getConnectionsOverview, which fills the shared container box. A height listener on that
 * box then moves and resizes the window, so its bottom edge stays at the given point while it
 * grows upward. Losing focus hides the window through tryClose.
 */
package app.core.connection.multiv2.stage;

import app.core.connection.multiv2.ConnectionProtocol;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.frames.Messages;
import app.utils.JavaFXUtils;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ConnectionsInfoPanel extends Stage {

	/**
	 * Side inset in pixels; addLabel subtracts it twice, so headings are 300 - 15 - 15 = 270 wide.
	 */
	private final int DEFAULT_MARGIN=15;

	/**
	 * Content width in pixels; row captions take 30 percent of it, so each is (int)(300 * 0.3) =
	 * 90 wide.
	 */
	private int width=300;
	/**
	 * Only read by getCustomHeight; the window's real height is set by the container listener.
	 */
	private int height=300;
	/**
	 * Receives every heading and card; its laid-out height drives the window height and position.
	 */
	private VBox container = new VBox();
	/**
	 * Y coordinate that the window's bottom edge is anchored to.
	 */
	private double startYposition = 0;

	public ConnectionsInfoPanel(Point2D bottomPosition) {
		super();
		this.startYposition = bottomPosition.getY();
		this.initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer,this);

		BorderPane root = new BorderPane();
		root.setTop(this.getConnectionsOverview());
		stageContainer.getChildren().add(root);

		// Starts 10 pixels tall; the container height listener replaces this once the content is
		// laid out.
		Scene scene = new Scene(stageContainer,width,10);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);

		// grow the stage upwards from its bottom position as the content grows
		container.heightProperty().addListener( (observable, oldValue, newValue) -> {
			 // Adds 20 pixels around the content. For example, a content height of 180 gives h =
			 // 200, so the window top moves to startYposition - 200 and the bottom stays put. Both
			 // panes get the same exact height so they fill the resized window.
			 double h = newValue.doubleValue()+20;
			 this.setY(startYposition-h);
			 this.setHeight(h);
			 JavaFXUtils.setNodeExactHeight(stageContainer, (int)h);
			 JavaFXUtils.setNodeExactHeight(root, (int)h);
		});

		this.focusedProperty().addListener(new ChangeListener<Boolean>() {
		    @Override
		    public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
		            // The second argument carries the previous focus value, so true here means
		            // focus was just lost.
		            if (wasFocused) {
		                tryClose();
		            }
		    }
		});
	}

	/**
	 * Hides the window on a later pass of the JavaFX thread rather than inside the focus callback
	 * that calls it.
	 */
	protected void tryClose() {
		Platform.runLater(()->{
			this.hide();
		});
	}

	/**
	 * Appends to the container field rather than to a new box, so a second call would add every
	 * heading and card again. Secondary entries skip connections whose type is 1 or that are not
	 * valid. The empty message shows only when the manager holds no connections at all, so a list
	 * of only skipped entries leaves a bare heading.
	 */
	private VBox getConnectionsOverview() {
		addLabel(this.container, Messages.getString("MultiConnection.label_primary_device"));

		MobileConnection main = MultiConnectionManager.get().getMainMobileConnection();
		if (main == null) {
			addLabelMessage(container, Messages.getString("MultiConnection.primary_device_connected"));
		} else {
			addConnectionIndicator(container, main);
		}

		// Keeps the returned label to add 5 pixels of top padding between the primary and
		// secondary sections.
		Label lbl = addLabel(this.container, Messages.getString("MultiConnection.label_secondary_devices"));
		lbl.setPadding(new Insets(5,0,0,0));

		if (MultiConnectionManager.get().getConnections().size() > 0) {
			for (MobileConnection m : MultiConnectionManager.get().getConnections()) {
				if (m.getConnectionType() != 1 && m.isValidConnection()) {
					addConnectionIndicator(container, m);
				}
			}
		} else {
			addLabelMessage(container, Messages.getString("MultiConnection.no_secondary_devices_connected"));
		}
		return container;
	}

	private void addLabelMessage(VBox container, String text) {
		Label lbl = new Label(text);
		lbl.setStyle("-fx-text-fill: grey;");
		VBox.setMargin(lbl,new Insets(4,0,0,DEFAULT_MARGIN));
		container.getChildren().add(lbl);
	}

	/**
	 * Builds one card as a column of rows and appends it to the given box. Each row is a fixed
	 * 90-pixel caption followed by its value.
	 */
	private void addConnectionIndicator(VBox container, MobileConnection m) {
		VBox info = new VBox();
		info.setStyle("-fx-background-radius: 10px;-fx-background-color: #2f2f2f;");
		info.setPadding(new Insets(4,4,4,4));
		VBox.setMargin(info, new Insets(8, DEFAULT_MARGIN, 0, DEFAULT_MARGIN));

		// HEADER
		HBox topLine = new HBox();
		info.getChildren().add(topLine);
		//   Configured?
		if (m.getInstanceName() == null || m.getInstanceName().isBlank() || m.getInstanceName().equalsIgnoreCase("??")) {
			Label deviceName = new Label(m.getDeviceName());
			deviceName.setStyle("-fx-text-fill: white;-fx-font-size:14px;");
			topLine.getChildren().add(deviceName);
			HBox.setMargin(deviceName, new Insets(5,0,0,10));
		} else {
			Label instanceName = new Label(m.getInstanceName());
			instanceName.setStyle("-fx-text-fill: white;-fx-font-size:14px;");
			topLine.getChildren().add(instanceName);
			instanceName.setMaxWidth(Integer.MAX_VALUE);
			HBox.setMargin(instanceName, new Insets(5,0,0,10));
			
			// show the device name unless it is an iPad or iPhone
			if (!(m.getDeviceName().toLowerCase().contains("ipad") || m.getDeviceName().toLowerCase().contains("iphone"))) {
				
				// line Device Name
				HBox lineTwo = new HBox();
				info.getChildren().add(lineTwo);
				Label descDeviceName = new Label(Messages.getString("MultiConnection.label_device_name"));
				descDeviceName.setStyle("-fx-text-fill: #777777;-fx-font-size: 10px;");
				JavaFXUtils.setNodeExactWidth(descDeviceName, (int) (width * 0.3));
				HBox.setMargin(descDeviceName, new Insets(0, 0, 0, 10));
				lineTwo.getChildren().add(descDeviceName);

				Label valueDeviceIp = new Label(m.getDeviceName());
				valueDeviceIp.setStyle("-fx-text-fill: #aaaaaa;-fx-font-size: 10px;");
				lineTwo.getChildren().add(valueDeviceIp);
			}
		}

		// line Connection Type
		HBox lineTwo = new HBox();
		info.getChildren().add(lineTwo);
		Label descDeviceIp = new Label("Type");
		descDeviceIp.setStyle("-fx-text-fill: #777777;-fx-font-size: 10px;");
		JavaFXUtils.setNodeExactWidth(descDeviceIp, (int) (width * 0.3));
		HBox.setMargin(descDeviceIp, new Insets(0, 0, 0, 10));
		lineTwo.getChildren().add(descDeviceIp);

		Label valueDeviceIp = new Label(m.getProtocol().toString());
		valueDeviceIp.setStyle("-fx-text-fill: #aaaaaa;-fx-font-size: 10px;");
		lineTwo.getChildren().add(valueDeviceIp);

		
		// line Network IP
		HBox lineNetworking = new HBox();
		info.getChildren().add(lineNetworking);
		Label descNetworkingIp = new Label(Messages.getString("MultiConnection.label_network_ip"));
		descNetworkingIp.setStyle("-fx-text-fill: #777777;-fx-font-size: 10px;");
		JavaFXUtils.setNodeExactWidth(descNetworkingIp, (int) (width * 0.3));
		HBox.setMargin(descNetworkingIp, new Insets(0, 0, 0, 10));
		lineNetworking.getChildren().add(descNetworkingIp);

		String ip = m.getNetworkingIp();
		// A USB connection reporting the loopback address is shown as "Local using ADB" instead.
		// The comparison needs a non-null IP for USB connections.
		if (m.getProtocol()==ConnectionProtocol.USB && ip.equalsIgnoreCase("127.0.0.1")) { ip = "Local using ADB"; }
		Label valueNetworkingIp = new Label(ip);
		valueNetworkingIp.setStyle("-fx-text-fill: #aaaaaa;-fx-font-size: 10px;");
		lineNetworking.getChildren().add(valueNetworkingIp);
		
		
		// line Platform
		HBox lineThree = new HBox();
		info.getChildren().add(lineThree);
		Label descPlatform = new Label(Messages.getString("General.platform"));
		descPlatform.setStyle("-fx-text-fill: #777777;-fx-font-size: 10px;");
		JavaFXUtils.setNodeExactWidth(descPlatform, (int) (width * 0.3));
		HBox.setMargin(descPlatform, new Insets(0, 0, 0, 10));
		lineThree.getChildren().add(descPlatform);

		Label valuePlatform = new Label(m.getPlatform().toString());
		valuePlatform.setStyle("-fx-text-fill: #aaaaaa;-fx-font-size: 10px;");
		lineThree.getChildren().add(valuePlatform);
		
		// line Device Size
		HBox lineFour = new HBox();
		info.getChildren().add(lineFour);
		Label descSize = new Label(Messages.getString("General.button_field_size"));
		descSize.setStyle("-fx-text-fill: #777777;-fx-font-size: 10px;");
		JavaFXUtils.setNodeExactWidth(descSize, (int) (width * 0.3));
		HBox.setMargin(descSize, new Insets(0, 0, 0, 10));
		lineFour.getChildren().add(descSize);

		Label valueSize = new Label(m.getDeviceWidth()+" x "+m.getDeviceHeight());
		valueSize.setStyle("-fx-text-fill: #aaaaaa;-fx-font-size: 10px;");
		lineFour.getChildren().add(valueSize);
		
		final int PADDING = 7;



		info.getChildren().add(this.createUpgradeIndicatorView(m));


		container.getChildren().add(info);
	}

	/**
	 * Adds six fixed-width tags in a fixed order, each tied to a numeric upgrade id looked up in
	 * the connection's upgrade map.
	 */
	private HBox createUpgradeIndicatorView(MobileConnection m) {
		HBox result = new HBox();
		VBox.setMargin(result,new Insets(6,0,6,10));
		result.getChildren().add(createUpgradeIndicator(m,1,"Pro"));
		result.getChildren().add(createUpgradeIndicator(m,701,"Multi"));
		result.getChildren().add(createUpgradeIndicator(m,601,"Icon"));
		result.getChildren().add(createUpgradeIndicator(m,101,"Edge"));
		result.getChildren().add(createUpgradeIndicator(m,201,"RGB"));
		result.getChildren().add(createUpgradeIndicator(m,501,"LC"));
		return result;
	}

	/**
	 * A tag is highlighted only when the map holds an entry for the id and that entry is active; a
	 * missing entry looks the same as an inactive one. The empty ellipsis string means text wider
	 * than 36 pixels is cut with no trailing mark.
	 */
	private Node createUpgradeIndicator(MobileConnection m, int upgradeId, String val) {
		String css = "-fx-font-size: 9px; -fx-text-fill: white; -fx-pref-width:36px; -fx-background-radius:6px;";
		if (m.getUpgrades().get(upgradeId)!=null && m.getUpgrades().get(upgradeId).isActive()) {
			css += "-fx-background-color: #2e81dd77;";
		} else {
			css += "-fx-background-color: #67676777;";
		}


		Label tag = new Label(val);
		tag.setStyle(css);
		tag.setPadding(new Insets(4,0,4,0));
		tag.setEllipsisString("");
		tag.setAlignment(Pos.CENTER);
		HBox.setMargin(tag, new Insets(0,4,0,0));

		return tag;
	}

	/**
	 * Returns the label so callers can adjust it further, as the secondary heading does.
	 */
	private Label addLabel(VBox parent, String lblText) {
		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-text-fill: #ffffff;");
		JavaFXUtils.setNodeExactWidth(lbl, width-DEFAULT_MARGIN-DEFAULT_MARGIN);
		VBox.setMargin(lbl,new Insets(10,DEFAULT_MARGIN,0,DEFAULT_MARGIN));
		parent.getChildren().add(lbl);
		return lbl;
	}

	/**
	 * Returns the fixed 300 from the field, not the window's current height.
	 */
	public double getCustomHeight() {
		return height;
	}

	public double getCustomWidth() {
		return width;
	}
	
	

}
