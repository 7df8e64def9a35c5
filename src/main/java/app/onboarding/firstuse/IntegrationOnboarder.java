/*
 * Starts the first-use wizard for an integration that has not been set up yet, e.g. when an OBS
 * action is dropped into a flow before OBS was ever configured. start builds a three-page
 * FirstTimeUseIntegrationFlow (intro, a page that connects the integration, finished) and shows it
 * in a FirstTimeUseIntegrationStage. The connect page holds the controls the stage works with:
 * a status label (user data 6 for OBS, 20 for Lightroom) and the bridge list (user data 15 for
 * Philips Hue). Its buttons save the settings the integration needs and start the connection; the
 * stage moves on when the integration reports that it is connected.
 */
package app.onboarding.firstuse;

import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueConnectingStage;
import app.integrations.hue.msg.OnboardingStateHueConnected;
import app.integrations.obs.v2.Obs;
import app.integrations.photoshop.Photoshop;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.msg.OnboardingStateTwitchConnectedMsg;
import app.integrations.twitch.msg.TwitchChatDisconnectedMessage;
import app.integrations.twitch.msg.TwitchEventSubDisconnectedMessage;
import app.integrations.twitch.msg.TwitchKillGhostClients;
import app.mainscreen.MainStage;
import app.utils.PubSub;
import app.utils.Tools;

import java.awt.Point;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

public class IntegrationOnboarder {

	/**
	 * The integration ids are the action category ids the stage and ActionsTableView use.
	 */
	public static final int INTEGRATION_OBS = 6;
	public static final int INTEGRATION_TWITCH = 11;
	public static final int INTEGRATION_PHILIPS_HUE = 15;
	public static final int INTEGRATION_PHOTOSHOP = 19;
	public static final int INTEGRATION_LIGHTROOM = 20;

	/**
	 * Shows the wizard for the integration; an id without a wizard is logged and ignored. May be
	 * called from any thread.
	 */
	public static void start(int integrationId) {
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> start(integrationId));
			return;
		}

		FirstTimeUseIntegrationFlow flow = createFlow(integrationId);
		if (flow == null) {
			Logger.get().logError("System", "No first use wizard is available for integration " + integrationId + ".");
			return;
		}

		Logger.get().log("System", "Starting the first use wizard for " + flow.getIntegrationName() + ".");
		FirstTimeUseIntegrationStage stage = new FirstTimeUseIntegrationStage(flow);
		if (MainStage.ref != null) {
			stage.initOwner(MainStage.ref);
		}
		stage.show();
	}

	/**
	 * Null for an id that has no wizard.
	 */
	static FirstTimeUseIntegrationFlow createFlow(int integrationId) {
		String name;
		String codeName;
		VBox connectLayout;

		switch (integrationId) {
			case INTEGRATION_OBS:
				name = Messages.getString("Settings.option.obs");
				codeName = "obs";
				connectLayout = createObsLayout();
				break;
			case INTEGRATION_TWITCH:
				name = Messages.getString("Settings.option.twitch");
				codeName = "twitch";
				connectLayout = createTwitchLayout();
				break;
			case INTEGRATION_PHILIPS_HUE:
				name = Messages.getString("Settings.option.philips_hue");
				codeName = "hue";
				connectLayout = createPhilipsHueLayout();
				break;
			case INTEGRATION_PHOTOSHOP:
				name = Messages.getString("Settings.option.photoshop");
				codeName = "photoshop";
				connectLayout = createPhotoshopLayout();
				break;
			case INTEGRATION_LIGHTROOM:
				name = Messages.getString("Settings.option.lightroom");
				codeName = "lightroom";
				connectLayout = createLightroomLayout();
				break;
			default:
				return null;
		}

		FirstTimeUseIntegrationFlow flow = new FirstTimeUseIntegrationFlow();
		flow.setIntegrationId(integrationId);
		flow.setIntegrationName(name);

		flow.addFlowStep(new FirstTimeUseIntegrationFlowStep(FirstTimeUseIntegrationFlowStep.STEP_TYPE_INTRO, name, codeName, flow.getGuideUrl()));
		flow.addFlowStep(new FirstTimeUseIntegrationFlowStep(FirstTimeUseIntegrationFlowStep.STEP_TYPE_CUSTOM, name, codeName, name, connectLayout));
		flow.addFlowStep(new FirstTimeUseIntegrationFlowStep(FirstTimeUseIntegrationFlowStep.STEP_TYPE_FINISHED, name, codeName, flow.getGuideUrl()));
		return flow;
	}

	// ------------------------------------------------------------------
	// Connect pages

	/**
	 * Port and password of the OBS websocket; the stage reconnects when the page opens, and the
	 * button reconnects with the values entered. The OBS address stays a setting of its own.
	 */
	private static VBox createObsLayout() {
		VBox container = createPageContainer(Messages.getString("SettingsFrame.obs_explain"));

		TextField fieldPort = new TextField("" + Pref.get().getObsPort());
		addField(container, Messages.getString("SettingsFrame.Label_OBS_websocket_port"), fieldPort);

		PasswordField fieldPassword = new PasswordField();
		fieldPassword.setText(Pref.get().getObsPassword());
		addField(container, Messages.getString("SettingsFrame.Label_OBS_websocket_password"), fieldPassword);

		Label lblStatus = createStatusLabel(INTEGRATION_OBS);

		Button btnConnect = createButton(Messages.getString("General_connect"));
		btnConnect.setOnAction(event -> {
			int port;
			try {
				port = Integer.parseInt(fieldPort.getText().trim());
			} catch (NumberFormatException e) {
				lblStatus.setText(Messages.getString("SettingsFrame.ErrMessage_portnumber_is_not_number"));
				return;
			}
			if (port < 1 || port > 65535) {
				lblStatus.setText(Messages.getString("SettingsFrame.ErrMessage_portnumber_incorrect"));
				return;
			}

			Pref.get().setObsPort(port);
			Pref.get().setObsPassword(fieldPassword.getText().trim());
			lblStatus.setText(Messages.getString("IntegrationOnboarder.status_connecting"));
			Obs.get().cleanAndReconnect();
		});

		container.getChildren().add(btnConnect);
		container.getChildren().add(lblStatus);
		return container;
	}

	/**
	 * The request button opens the authorisation page; the access token it shows is pasted into
	 * the field and stored. Once the token gives a user, the stage moves on.
	 */
	private static VBox createTwitchLayout() {
		VBox container = createPageContainer(Messages.getString("SettingsFrame.twitch_explain"));

		Button btnRequest = createButton(Messages.getString("Generic.request"));
		btnRequest.setOnAction(event -> Tools.openWebsite(TwitchApi.getAuthUrl()));
		container.getChildren().add(btnRequest);

		TextField fieldToken = new TextField();
		addField(container, Messages.getString("SettingsFrame.Twitch_access_token"), fieldToken);

		Label lblStatus = createStatusLabel(INTEGRATION_TWITCH);

		Button btnSave = createButton(Messages.getString("General_save"));
		btnSave.setOnAction(event -> {
			String token = fieldToken.getText().trim();
			if (token.isEmpty()) {
				return;
			}

			btnSave.setDisable(true);
			lblStatus.setText(Messages.getString("IntegrationOnboarder.status_connecting"));

			// The user lookup is a web request, so it runs off the FX thread.
			Thread thread = new Thread(() -> {
				Pref.get().setTwitchAccessToken(token);
				String userId = "";
				try {
					userId = TwitchApi.updateUserInfo();
				} catch (Exception e) {
					Logger.get().logError("Twitch", "Could not read the user of the access token: " + e.getMessage());
				}

				// Connections made with an earlier token are dropped, as the Twitch settings do.
				PubSub.get().post(new TwitchEventSubDisconnectedMessage());
				PubSub.get().post(new TwitchKillGhostClients("-999"));
				PubSub.get().post(new TwitchChatDisconnectedMessage());

				boolean connected = userId != null && !userId.isBlank();
				Platform.runLater(() -> {
					btnSave.setDisable(false);
					lblStatus.setText(connected ? "" : Messages.getString("Global.error"));
				});

				if (connected) {
					PubSub.get().post(new OnboardingStateTwitchConnectedMsg());
				}
			});
			thread.setDaemon(true);
			thread.start();
		});

		container.getChildren().add(btnSave);
		container.getChildren().add(lblStatus);
		return container;
	}

	/**
	 * The list shows the bridges the stage finds on the network; connecting pairs with a bridge
	 * (the user presses the bridge's button) and the stage moves on once a bridge is paired.
	 */
	private static VBox createPhilipsHueLayout() {
		VBox container = createPageContainer(Messages.getString("SettingsFrame.philips_hue_explain"));

		ComboBox<String> comboBridges = new ComboBox<>();
		comboBridges.setUserData(INTEGRATION_PHILIPS_HUE);
		comboBridges.setPromptText(Messages.getString("SettingsFrame.lbl_no_bridges_found"));
		comboBridges.getStyleClass().add("StandardComboBox");
		comboBridges.setPrefWidth(250);
		addField(container, Messages.getString("SettingsFrame.lbl_hue_bridge"), comboBridges);

		Button btnConnect = createButton(Messages.getString("SettingsFrame.Label_philips_hue_connect"));
		btnConnect.setOnAction(event -> {
			PhilipsHueConnectingStage connecting = new PhilipsHueConnectingStage();
			connecting.initOwner(MainStage.ref);
			connecting.initModality(Modality.APPLICATION_MODAL);
			Point p = Tools.getStartLocation(MainStage.ref, 428, 150);
			connecting.setX(p.getX());
			connecting.setY(p.getY());
			// The pairing stage closes itself when it is done or gives up.
			connecting.setOnHidden(hiddenEvent -> {
				if (PhilipsHueApi.bridges.size() > 0) {
					PubSub.get().post(new OnboardingStateHueConnected());
				}
			});
			connecting.show();
		});

		container.getChildren().add(btnConnect);
		return container;
	}

	/**
	 * Password of Photoshop's remote connection; connecting stores it and reconnects, and the stage
	 * moves on when Photoshop answers. The address stays a setting of its own.
	 */
	private static VBox createPhotoshopLayout() {
		VBox container = createPageContainer(Messages.getString("SettingsFrame.photoshop_explain"));

		PasswordField fieldPassword = new PasswordField();
		fieldPassword.setText(Pref.get().getPhotoshopPassword());
		addField(container, Messages.getString("General.password"), fieldPassword);

		Label lblStatus = createStatusLabel(INTEGRATION_PHOTOSHOP);

		Button btnConnect = createButton(Messages.getString("General_connect"));
		btnConnect.setOnAction(event -> {
			Pref.get().setPhotoshopPassword(fieldPassword.getText().trim());
			lblStatus.setText(Messages.getString("IntegrationOnboarder.status_connecting"));
			Photoshop.get().reconnect();
		});

		container.getChildren().add(btnConnect);
		container.getChildren().add(lblStatus);
		return container;
	}

	/**
	 * The stage reconnects to the Lightroom plug-in when this page opens and marks the label once
	 * it is connected.
	 */
	private static VBox createLightroomLayout() {
		VBox container = createPageContainer(Messages.getString("Settings.lightroom.explain"));

		Label lblStatus = createStatusLabel(INTEGRATION_LIGHTROOM);
		lblStatus.setText(Messages.getString("IntegrationOnboarder.status_connecting"));
		container.getChildren().add(lblStatus);
		return container;
	}

	// ------------------------------------------------------------------
	// Layout helpers

	private static VBox createPageContainer(String explainText) {
		VBox container = new VBox(8);
		container.setPadding(new Insets(20, 20, 0, 20));

		Label lblExplain = new Label(explainText);
		lblExplain.setWrapText(true);
		lblExplain.getStyleClass().add("IntegrationOnboardingDefaultLabel");
		container.getChildren().add(lblExplain);
		VBox.setMargin(lblExplain, new Insets(0, 0, 10, 0));
		return container;
	}

	private static void addField(VBox container, String title, javafx.scene.control.Control field) {
		HBox line = new HBox(10);
		Label lblTitle = new Label(title);
		lblTitle.getStyleClass().add("IntegrationOnboardingDefaultLabel");
		lblTitle.setMinWidth(180);
		lblTitle.setPrefWidth(180);
		lblTitle.setWrapText(true);
		if (field instanceof TextField) {
			((TextField) field).setPrefWidth(250);
		}
		line.getChildren().addAll(lblTitle, field);
		container.getChildren().add(line);
	}

	/**
	 * The user data lets the stage find the label and show the integration's progress in it.
	 */
	private static Label createStatusLabel(int integrationId) {
		Label lblStatus = new Label("");
		lblStatus.setUserData(integrationId);
		lblStatus.setWrapText(true);
		lblStatus.getStyleClass().add("IntegrationOnboardingDefaultLabel");
		VBox.setMargin(lblStatus, new Insets(10, 0, 0, 0));
		return lblStatus;
	}

	private static Button createButton(String text) {
		Button button = new Button(text);
		button.getStyleClass().add("primaryButton");
		button.setMinWidth(150);
		return button;
	}
}
