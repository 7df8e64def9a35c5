/*
 * Shows an undecorated wizard window that pages through a FirstTimeUseIntegrationFlow, with the
 * current page in the centre of a BorderPane and a button row below it. The step index is the only
 * navigation state. Next, Previous and the event-bus handlers that react to integration progress
 * messages change it and then call refreshStep, which rebuilds the page and the buttons. The stage
 * registers on PubSub when built and unregisters on every close path. Handlers filter on the
 * flow's integration id and find widgets in the current page by their user data.
 */
package app.onboarding.firstuse;

import app.core.tpcontrols.msg.ContinueAddActionMsg;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.msg.OnboardingStateHueBridgesListMsg;
import app.integrations.hue.msg.OnboardingStateHueConnected;
import app.integrations.lightroom.Lightroom;
import app.integrations.lightroom.msg.OnLightroomIsConnectedMsg;
import app.integrations.obs.msg.ObsOnboardingStateAuthenticationFailedMsg;
import app.integrations.obs.msg.ObsOnboardingStateConnectedMsg;
import app.integrations.obs.msg.ObsOnboardingStateDoneMsg;
import app.integrations.obs.msg.ObsOnboardingStateRetrievingDataMsg;
import app.integrations.obs.v2.Obs;
import app.integrations.photoshop.msg.PhotoshopOnboardingStateConnectedMsg;
import app.integrations.twitch.msg.OnboardingStateTwitchConnectedMsg;
import app.mainscreen.MainStage;
import app.utils.HttpUtils;
import app.utils.JavaFXUtils;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.awt.Point;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstTimeUseIntegrationStage extends Stage  {

	public static final double WIDTH = 600;
	/**
	 * The cursor position within the scene at mouse press, used while dragging to keep that point
	 * under the cursor.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	
	BorderPane root = new BorderPane();
	private HBox buttonContainer = null;
	private VBox bottomBox = null;
	private HBox guideBox = null;

	private Button btnLeft = null;
	private Button btnRight = null;
	private Button btnCancel = null;
	private Button btnNext = null;
	private Button btnPrevious = null;
	private Button btnFinish = null;
	private Button btnPlaceholder = null;
	private VBox currentLayout = null;

	
	/**
	 * An index into the flow's step list. Previous is never shown on page 0, so the buttons cannot
	 * push this below 0.
	 */
	private int step = 0;
	private FirstTimeUseIntegrationFlow flow = null;
	
	public FirstTimeUseIntegrationStage(FirstTimeUseIntegrationFlow wizardFlow) {
		PubSub.get().register(this);
		flow = wizardFlow;
		
		initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStylesheets().add("onboarding.css");
		stageContainer.getStyleClass().add("baseStage");

		// Built before refreshStep runs, because refreshStep fills buttonContainer and uses the
		// buttons created here. It also needs flow to be set first for the guide URL check.
		root.setBottom(addActionBottomControls());
		
		// Closing from the title bar unregisters from PubSub first, as Cancel does, so the
		// handlers stop receiving messages.
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, "", (e) -> {
			PubSub.get().unregister(this);
			close();
		});
		setDraggable(titleBar);
		root.setTop(titleBar);
		
		//add the baseborder to the container
		stageContainer.getChildren().add(root);
		
		Scene scene = new Scene(stageContainer, WIDTH, 720);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
		
		// The position comes from Tools.getStartLocation relative to the main stage, using the
		// same 600 by 720 size as the scene.
		Point p = Tools.getStartLocation(MainStage.ref, WIDTH, 720);
		setX(p.x);
		setY(p.y);
		
		refreshStep();
	}
	
	private void refreshStep() {
		// Clamps the index to the last step, so a handler that advances while on the last page
		// stays there. The flow must hold at least one step, because an empty list gives index -1.
		if (step > flow.getSteps().size()-1) {
			step = flow.getSteps().size()-1;
		}
		
		currentLayout = flow.getSteps().get(step).getLayout();
		root.setCenter(currentLayout);
		
		// The row is rebuilt each time, which also drops the two Error buttons added during
		// construction.
		buttonContainer.getChildren().clear();
		
		if (guideBox != null) {
			guideBox.setVisible(false);
			guideBox.setManaged(false);
		}
		
		// The first-page test comes before the last-page test, so in a one-step flow page 0 gets
		// Cancel and Next.
		if (step == 0) {
			buttonContainer.getChildren().add(btnCancel);
			buttonContainer.getChildren().add(btnNext);
			
			//only show the guide on the first screen and when a guide is defined
			if (guideBox != null) {
				guideBox.setVisible(true);
				guideBox.setManaged(true);
			}
		} else if (step == flow.getSteps().size()-1) {
			// The invisible placeholder keeps its layout slot, so Finish sits in the right half,
			// where Next sits on other pages.
			buttonContainer.getChildren().add(btnPlaceholder);
			buttonContainer.getChildren().add(btnFinish);
		} else {
			buttonContainer.getChildren().add(btnPrevious);
			buttonContainer.getChildren().add(btnNext);
		}

		HBox.setHgrow(btnCancel, Priority.ALWAYS);
		HBox.setHgrow(btnNext, Priority.ALWAYS);
		HBox.setHgrow(btnPrevious, Priority.ALWAYS);
		HBox.setHgrow(btnFinish, Priority.ALWAYS);
		
		// Next is re-enabled on every refresh. The integration branches below may disable it again
		// for pages that wait on a connection.
		btnNext.setDisable(false);
		
		// 6 = OBS
		if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_OBS && step == 1) {
			//if OBS already reports one or more scenes the integration is up and 
			//running and we jump to the next step automatically. Otherwise we 
			//reconnect and lock the next button until OBS reports back.
			if (Obs.get().getScenes().size() > 0) {
				// Skips the waiting page when scenes are already known; the recursive refresh
				// draws the following page.
				step++;
				refreshStep();
			} else {
				//clean up and reconnect
				Obs.get().cleanAndReconnect();
				// Next stays disabled until the done message handler advances the page itself.
				btnNext.setDisable(true);
			}
		// 15 = Philips Hue
		} else if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_PHILIPS_HUE && step == 1) {
			if (PhilipsHueApi.bridges.size() > 0) {
				step++;
				refreshStep();
			} else {
				// The discovery request runs off the FX thread. Found IPs reach the UI only
				// through the bridges-list message, whose handler switches back with
				// Platform.runLater.
				Thread tmpThread = new Thread(() -> {
					//search for Hue bridges through the meethue discovery page
					String hueRepsonse = HttpUtils.doGetRequest("https://discovery.meethue.com", "" , "", "", null);
					JSONArray bridges = new JSONArray(hueRepsonse);

					// An empty reply array posts nothing and leaves the page unchanged.
					if (bridges.length() > 0) { 
						//collect the internal IPs of the found bridges
						ArrayList<String> foundBridgeIps = new ArrayList<String>();
						
						for (int i = 0; i < bridges.length(); i++) {
							JSONObject bridgeJson = bridges.getJSONObject(i);
							if (bridgeJson != null) {
								foundBridgeIps.add(bridges.getJSONObject(i).getString("internalipaddress"));
							}
						}
						
						if (foundBridgeIps.size() != 0) {
							//dispatch message to handlers that bridges were found
							PubSub.get().post(new OnboardingStateHueBridgesListMsg(foundBridgeIps));
						}
						return;
					}
				});
				tmpThread.start();			
			}
		// 11 = Twitch
		} else if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_TWITCH && step == 1) {
			// A blank id or the value 0000 counts as not connected; any other value skips this
			// page.
			if (!Pref.get().getTwitchUserId().isBlank() && !Pref.get().getTwitchUserId().equalsIgnoreCase("0000")) {
				step++;
				refreshStep();
			} else {
				// Only the Twitch connected message advances from here.
				btnNext.setDisable(true);
			}
		// 20 = Lightroom
		} else if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_LIGHTROOM && step == 1) {
			// Advancing from this page is left to onLightroomIsConnectedMsg, though Next stays
			// enabled.
			Lightroom.get().reconnect();
		} else if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_LIGHTROOM && step == 2) {
			// These settings are written each time page 2 is refreshed.
			Pref.get().setLightroomEnabled(true);
			Pref.get().setLightroomUsed(true);
		// 19 = Photoshop
		} else if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_PHOTOSHOP && step == 1) {
			// Only the Photoshop connected message moves past this page.
			btnNext.setDisable(true);
		}
	}
	
	/**
	 * Make the stage draggable and remember the old position to avoid jumping while dragging
	 * @param root
	 */
	public void setDraggable(BorderPane root) {
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
            	// For example, pressing at scene x 100 and dragging to screen x 700 puts the stage
            	// at x 600, so the grabbed point stays under the cursor.
            	xOffset = event.getSceneX();
            	yOffset = event.getSceneY();
            }
		});
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
            	setX(event.getScreenX() - xOffset);
            	setY(event.getScreenY() - yOffset);
            }
		});
	}
	
	public VBox addActionBottomControls() {
		bottomBox = new VBox();
		
		buttonContainer = new HBox();
		buttonContainer.setAlignment(Pos.BOTTOM_RIGHT);

		// Left and Right, both labelled Error, fill the row only until refreshStep replaces its
		// contents.
		btnLeft = new Button("Error");
		// All row buttons use the same oversized preferred width with Hgrow ALWAYS, so whichever
		// two are shown get matching sizes.
		btnLeft.setPrefWidth(2500);
		btnLeft.getStyleClass().add("secundaryButton");
		
		btnRight = new Button("Error");
		btnRight.setPrefWidth(2500);
		btnRight.getStyleClass().add("primaryButton");

		btnNext = new Button(Messages.getString("General_next"));
		btnNext.setPrefWidth(2500);
		btnNext.getStyleClass().add("primaryButton");
		btnNext.setOnAction(event -> {
			// Next is refused on the last page, where Finish takes its place anyway.
			if (canGoToNextStep()) {
				step++;
				refreshStep();
			}
		});

		btnPrevious = new Button(Messages.getString("General_previous"));
		btnPrevious.setPrefWidth(2500);
		btnPrevious.getStyleClass().add("secundaryButton");
		btnPrevious.setOnAction(event -> {
			step--;
			refreshStep();
		});

		btnCancel = new Button(Messages.getString("General_cancel"));
		btnCancel.setPrefWidth(2500);
		btnCancel.getStyleClass().add("secundaryButton");
		// Cancel closes without posting ContinueAddActionMsg, unlike Finish and the guide button.
		btnCancel.setOnAction(event -> {
			PubSub.get().unregister(this);
			close();
		});

		btnFinish = new Button(Messages.getString("General.close"));
		btnFinish.setPrefWidth(2500);
		btnFinish.getStyleClass().add("primaryButton");
		btnFinish.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				PubSub.get().post(new ContinueAddActionMsg());
				PubSub.get().unregister(FirstTimeUseIntegrationStage.this);
				close();
			}
		});
		
		btnPlaceholder = new Button("");
		btnPlaceholder.setPrefWidth(2500);
		btnPlaceholder.setVisible(false);
		
		buttonContainer.getChildren().add(btnLeft);
		buttonContainer.getChildren().add(btnRight);

		HBox.setHgrow(btnLeft, Priority.ALWAYS);
		HBox.setHgrow(btnRight, Priority.ALWAYS);
		
		HBox.setMargin(btnCancel, new Insets(0, 5, 10, 10));
		HBox.setMargin(btnFinish, new Insets(0, 10, 10, 5));
		HBox.setMargin(btnLeft, new Insets(0, 5, 10, 10));
		HBox.setMargin(btnRight, new Insets(0, 10, 10, 5));
		HBox.setMargin(btnPrevious, new Insets(0, 5, 10, 10));
		HBox.setMargin(btnNext, new Insets(0, 10, 10, 5));

		// The guide box exists only when the guide URL is not blank. refreshStep shows it on page
		// 0 and hides it elsewhere through both visible and managed, so it takes no space when
		// hidden.
		if (!flow.getGuideUrl().isBlank()) {
			guideBox = new HBox();
			guideBox.getStyleClass().add("IntegrationOnboardingGuideBox");

			Label lblGuide = new Label(Messages.getString("IntegrationOnboarder.guide_text"));
			lblGuide.setWrapText(true);
			lblGuide.getStyleClass().add("IntegrationOnboardingGuideLabel");

			guideBox.getChildren().add(lblGuide);

			StackPane centerPane = new StackPane();
			centerPane.setMinWidth(150);

			Button btnToGuide = new Button(Messages.getString("General.guide"));
			btnToGuide.getStyleClass().add("IntegrationOnboardingGuideButton");
			btnToGuide.setMinWidth(130);
			
			// After Tools.openWebsite, opening the guide ends the wizard the same way Finish does.
			btnToGuide.setOnAction(event -> {
				Tools.openWebsite(flow.getGuideUrl());
				PubSub.get().post(new ContinueAddActionMsg());
				PubSub.get().unregister(this);
				close();
			});
			
			centerPane.getChildren().add(btnToGuide);

			guideBox.getChildren().add(centerPane);

			bottomBox.getChildren().add(guideBox);
			
			VBox.setMargin(guideBox, new Insets(0, 20, 30, 20));
		}
		
		bottomBox.getChildren().add(buttonContainer);
		return bottomBox;
	}
	
	protected boolean canGoToNextStep() {
		//no next step after the last one
		if (step == flow.getSteps().size()-1) {
			return false;
		}
		return true;
	}
	
	
	public void rerender() {
		//recalculate the size of the root
		root.autosize();
	}
	
	
	@Subscribe
	public void onLightroomIsConnectedMsg(OnLightroomIsConnectedMsg msg) {
		if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_LIGHTROOM) {
			// The message may be posted from a non-FX thread, as the Hue discovery thread shows,
			// so label and page changes are pushed onto the FX thread.
			Platform.runLater(() -> {
				// Looks for the node tagged with user data 20 in the current page and treats it as
				// a Label.
				Node n = findNode(currentLayout, IntegrationOnboarder.INTEGRATION_LIGHTROOM);
				if (n != null) {
					Label progressLabel = (Label)n;
					progressLabel.setText("Connected!");
				}
				
				step++;
				refreshStep();
			});
		}		
	}
	
	
	
	/* ██████╗ ██████╗ ███████╗
	 *██╔═══██╗██╔══██╗██╔════╝
	 *██║   ██║██████╔╝███████╗
	 *██║   ██║██╔══██╗╚════██║
	 *╚██████╔╝██████╔╝███████║
	 * ╚═════╝ ╚═════╝ ╚══════╝
	 */
	@Subscribe
	public void onObsOnboardingStateAuthenticationFailedMsg(ObsOnboardingStateAuthenticationFailedMsg msg) {
		// Each OBS handler updates the status label tagged 6 in the current page, if there is one;
		// a page without it is left as it is.
		if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_OBS) {
			Platform.runLater(() -> {
				Node n = findNode(currentLayout, IntegrationOnboarder.INTEGRATION_OBS);
				if (n != null) {
					Label progressLabel = (Label)n;
					progressLabel.setText(Messages.getString("IntegrationOnboarder.Obs.status_authentication_failed"));
				}
			});
		}
	}
	
	@Subscribe
	public void onObsOnboardingStateConnectedMsg(ObsOnboardingStateConnectedMsg msg) {
		if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_OBS) {
			Platform.runLater(() -> {
				Node n = findNode(currentLayout, IntegrationOnboarder.INTEGRATION_OBS);
				if (n != null) {
					Label progressLabel = (Label)n;
					progressLabel.setText(Messages.getString("IntegrationOnboarder.status_connecting"));
				}
			});
		}
	}
	
	@Subscribe
	public void onObsOnboardingStateRetrievingDataMsg(ObsOnboardingStateRetrievingDataMsg msg) {
		if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_OBS) {
			Platform.runLater(() -> {
				Node n = findNode(currentLayout, IntegrationOnboarder.INTEGRATION_OBS);
				if (n != null) {
					Label progressLabel = (Label)n;
					progressLabel.setText(Messages.getString("IntegrationOnboarder.Obs.status_connected_retrieving_data"));
				}
			});
		}
	}

	@Subscribe
	public void onObsOnboardingStateDoneMsg(ObsOnboardingStateDoneMsg msg) {
		if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_OBS) {
			Platform.runLater(() -> {
				Node n = findNode(currentLayout, IntegrationOnboarder.INTEGRATION_OBS);
				if (n != null) {
					Label progressLabel = (Label)n;
					progressLabel.setText(Messages.getString("IntegrationOnboarder.Obs.status_done"));
				}
				
				// Only the done message advances the page; the other OBS messages just change the
				// status text.
				step++;
				refreshStep();
				
			});
		}
	}
	
	@Subscribe
	public void onPhotoshopOnboardingStateConnectedMsg(PhotoshopOnboardingStateConnectedMsg msg) {
		if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_PHOTOSHOP) {
			Platform.runLater(() -> {
				step++;
				refreshStep();
			});
		}
	}

	@Subscribe
	public void onOnboardingStateHueBridgesListMsg(OnboardingStateHueBridgesListMsg msg) {
		if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_PHILIPS_HUE) {
			Platform.runLater(() -> {
				Node n = findNode(currentLayout, IntegrationOnboarder.INTEGRATION_PHILIPS_HUE);
				if (n != null) {
					@SuppressWarnings("unchecked")
					ComboBox<String> cb = (ComboBox<String>) n;
					// The items are replaced rather than appended, so a repeated discovery result
					// does not duplicate entries.
					cb.getItems().clear();
					cb.getItems().addAll(msg.getBridgesIps());
				}
			});
		}
	}
	
	@Subscribe
	public void onOnboardingStateHueConnected(OnboardingStateHueConnected msg) {
		if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_PHILIPS_HUE) {
			Platform.runLater(() -> {
				step++;
				refreshStep();
			});
		}
	}

	@Subscribe
	public void onOnboardingStateTwitchConnectedMsg(OnboardingStateTwitchConnectedMsg msg) {
		if (flow.getIntegrationId() == IntegrationOnboarder.INTEGRATION_TWITCH) {
			Platform.runLater(() -> {
				step++;
				refreshStep();
			});
		}
	}
	
	/**
	 * Recursively search the node whose user data equals the given id
	 */
	private Node findNode(Pane origin, int id) {
		for (Node n: origin.getChildren()) {
			// User data is cast to int, so any user data set on nodes in these layouts must be an
			// Integer, or the cast throws.
			if (n.getUserData() != null && (int)n.getUserData() == id) {
				return n;
			}
			// Each node's own tag is checked before descending, and only Pane children are
			// searched, which gives a depth-first, first-match result.
			if (n instanceof Pane) {
				Node result = findNode((Pane) n, id);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}
}
