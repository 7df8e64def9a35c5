/*
 * Runs first-start onboarding as an undecorated window that walks through up to five steps on one
 * BorderPane. A step counter picks which step view is built into the center and which pair of
 * bottom buttons is shown. Every visit constructs a new view against the same OnboardingModel, so
 * choices persist across Next and Previous. Skip or Finish hands off the model's choices, marks
 * first start as done, opens the main stage and closes this window. Step 4, the firewall step, is
 * shown only on Windows; on macOS and Linux the buttons jump over it.
 */
package app.onboarding;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.os.windows.FirewallCheckThread;
import app.utils.FontUtils;
import app.utils.JavaFXUtils;
import app.utils.LanguageUtil;
import app.utils.OSUtils;
import app.utils.Tools;

import java.util.Locale;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class OnboardingWizard extends Stage {

	/**
	 * Points to the most recently constructed wizard; the drag and button handlers act on it
	 * rather than on this.
	 */
	public static OnboardingWizard ref = null;
	private MainJavaFXApp app = null;

	/**
	 * Mouse position inside the scene at the last title-bar press, used to keep that point under
	 * the cursor while dragging.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	BorderPane root = new BorderPane();

	HBox buttonContainer = new HBox();

	private Button btnLeft = null;
	private Button btnRight = null;

	private Button btnSkip = null;
	private Button btnNext = null;
	private Button btnPrevious = null;
	private Button btnFinish = null;

	/**
	 * Ranges from 1 to 5. For any other value refreshStep clears the buttons and leaves the old
	 * view in place.
	 */
	private int step = 1;

	private OnboardingModel data = new OnboardingModel();

	public OnboardingWizard(MainJavaFXApp app) {
		this.app = app;
		ref = this;
		// Set before any text is fetched, so the title and button labels start in the system
		// language.
		Messages.currentLocale = LanguageUtil.getLocaleFromLanguageCode(Locale.getDefault().getLanguage());
		initStyle(StageStyle.UNDECORATED);
		
		FontUtils.setup(this);
	
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStylesheets().add("onboarding.css");
		stageContainer.getStyleClass().add("baseStage");

		stageContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());

		// Must run before refreshStep, which adds the buttons created here; adding a null child
		// would throw.
		root.setBottom(addActionBottomControls());

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("OnboardingWizard.Title"), new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Ends the JavaFX runtime and then the JVM, so closing the window quits the
				// program without starting it.
				Platform.exit();
				System.exit(0);
			}
		});

		setDraggable(titleBar);
		root.setTop(titleBar);

		stageContainer.getChildren().add(root);
		Scene scene = new Scene(stageContainer, 600, 720);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);

		refreshStep();
	}

	private void refreshStep() {
		System.out.println("Processing Onboarding step: " + step);
		// Clearing first lets each step install exactly its own two buttons. The first call also
		// removes the placeholder pair added by addActionBottomControls.
		buttonContainer.getChildren().clear();

		if (step == 1) {
			buttonContainer.getChildren().add(btnSkip);
			buttonContainer.getChildren().add(btnNext);
			root.setCenter(new OnboardingStepSelectLanguage(data, this));
		} else if (step == 2) {
			buttonContainer.getChildren().add(btnPrevious);
			buttonContainer.getChildren().add(btnNext);
			root.setCenter(new OnboardingStepPremadePages(data));
		} else if (step == 3) {
			buttonContainer.getChildren().add(btnPrevious);
			buttonContainer.getChildren().add(btnNext);
			root.setCenter(new OnboardingStepAdditionalOptions(data));
		} else if (step == 4) {
			buttonContainer.getChildren().add(btnPrevious);
			buttonContainer.getChildren().add(btnNext);
			root.setCenter(new OnboardingStepFirewall(data));

			// Scheduled each time step 4 is shown. Moving back and forth over that step therefore
			// schedules the start of communication services again.
			final MainJavaFXApp mainApp = app;
			Tools.runDelayed(1000, () -> {
				Logger.get().log("Initializing TP", "Starting Communication services...");
				mainApp.initCommunicationThread();
			});
		} else if (step == 5) {
			buttonContainer.getChildren().add(btnPrevious);
			buttonContainer.getChildren().add(btnFinish);
			root.setCenter(new OnboardingStepOutro(data));

		}

		// The grow priority is stored on each node, so it holds for whichever buttons are
		// currently in the container.
		HBox.setHgrow(btnSkip, Priority.ALWAYS);
		HBox.setHgrow(btnNext, Priority.ALWAYS);
		HBox.setHgrow(btnPrevious, Priority.ALWAYS);
		HBox.setHgrow(btnFinish, Priority.ALWAYS);
		data.print();
	}

	public void setDraggable(BorderPane root) {

		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Stores scene coordinates at the press. Example: press at (100, 15), drag to
				// screen point (700, 400), and the window moves to (600, 385).
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}
		});
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}

	public HBox addActionBottomControls() {

		buttonContainer.setAlignment(Pos.BOTTOM_RIGHT);

		btnLeft = new Button("Error");
		// A preferred width far beyond the 600-pixel scene makes the HBox shrink both buttons
		// equally, so the pair splits the bar evenly.
		btnLeft.setPrefWidth(2500);
		btnLeft.getStyleClass().add("secundaryButton");
		HBox.setMargin(btnLeft, new Insets(10, 5, 10, 10));

		btnRight = new Button("Error");
		btnRight.setPrefWidth(2500);
		btnRight.getStyleClass().add("primaryButton");
		HBox.setMargin(btnRight, new Insets(10, 10, 10, 5));

		btnNext = new Button(Messages.getString("General_next"));
		btnNext.setPrefWidth(2500);
		btnNext.getStyleClass().add("primaryButton");
		btnNext.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent value) {
				// Only step 1 can block here. Without a language name, the user gets a message and
				// stays on the step.
				if (canGoToNextStep()) {
					step++;
					// On macOS and Linux step 4 is skipped, so Next from step 3 goes straight to
					// step 5.
					if (OSUtils.isMacOs() || OSUtils.isLinuxOs()) {
						if (step == 4)
							step = 5;
					}
					refreshStep();
				} else {
					MessageUtil.showInfoMessage(Messages.getString("OnboardingWizard.not_selected_language_message"));
				}
			}
		});
		HBox.setMargin(btnNext, new Insets(10, 10, 10, 5));

		btnPrevious = new Button(Messages.getString("General_previous"));
		btnPrevious.setPrefWidth(2500);
		btnPrevious.getStyleClass().add("secundaryButton");
		btnPrevious.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent value) {
				// Mirrors the skip in Next: on macOS and Linux, Previous from step 5 lands on step
				// 3. No lower bound is checked because step 1 shows Skip instead of Previous.
				step--;
				if (OSUtils.isMacOs() || OSUtils.isLinuxOs()) {
					if (step == 4)
						step = 3;
				}
				refreshStep();
			}
		});
		HBox.setMargin(btnPrevious, new Insets(10, 5, 10, 10));

		btnSkip = new Button(Messages.getString("General_skip"));
		btnSkip.setPrefWidth(2500);
		btnSkip.getStyleClass().add("secundaryButton");
		btnSkip.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent value) {
				// Create selected pages.
				data.createSelectedPages();
				// Load pages.
				PageManager.get().load();
				// Skip creates and loads the pages the model holds but does not call process,
				// which Finish does. Both then open the main stage before closing this window.
				startApp();
				ref.close();
			}
		});
		HBox.setMargin(btnSkip, new Insets(10, 5, 10, 10));

		btnFinish = new Button(Messages.getString("General_start"));
		btnFinish.setPrefWidth(2500);
		btnFinish.getStyleClass().add("primaryButton");
		btnFinish.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent value) {
				data.process();
				startApp();
				ref.close();
			}

		});
		HBox.setMargin(btnFinish, new Insets(10, 10, 10, 5));

		buttonContainer.getChildren().add(btnLeft);
		buttonContainer.getChildren().add(btnRight);

		// Make the buttons grow equally.

		HBox.setHgrow(btnLeft, Priority.ALWAYS);
		HBox.setHgrow(btnRight, Priority.ALWAYS);

		return buttonContainer;
	}

	/**
	 * A null model, or a null or empty language name on step 1, blocks Next; every later step
	 * passes.
	 */
	protected boolean canGoToNextStep() {
		if (data == null) {
			return false;
		}

		if (step == 1) {
			if (data.getSelectedLanguage() == null || data.getSelectedLanguage().isEmpty()) {
				return false;
			}
		}

		return true;
	}

	private void startApp() {
		// Records in preferences that the first start is done before the main stage opens.
		Pref.get().setFirstTimeStart(false);

		// Firewall check
		Logger.get().log("Initializing TP", "Checking firewall sanity...");
		// The firewall check thread starts only on Windows, which matches the Windows-only
		// firewall step.
		if (OSUtils.isWindowsOs()) {
			FirewallCheckThread firewallThread = new FirewallCheckThread();
			firewallThread.start();
		}

		// Expand categories.

		Pref.get().setExpandedCategory(0, Messages.getString("ActionManager.main_cat.General"), true);
		Pref.get().setExpandedCategory(1, Messages.getString("ActionManager.main_cat.General"), true);
		Pref.get().setExpandedCategory(6, Messages.getString("ActionManager.main_cat.General"), true);
		Pref.get().setExpandedCategory(8, Messages.getString("ActionManager.main_cat.General"), true);

		// Every category name gets the same four indices: 0, 1, 6 and 8. The names are fetched in
		// the current locale, so the chosen language decides which strings are stored.
		Pref.get().setExpandedCategory(0, Messages.getString("ActionManager.main_cat.Audio"), true);
		Pref.get().setExpandedCategory(1, Messages.getString("ActionManager.main_cat.Audio"), true);
		Pref.get().setExpandedCategory(6, Messages.getString("ActionManager.main_cat.Audio"), true);
		Pref.get().setExpandedCategory(8, Messages.getString("ActionManager.main_cat.Audio"), true);

		Pref.get().setExpandedCategory(0, Messages.getString("ActionManager.main_cat.Streaming"), true);
		Pref.get().setExpandedCategory(1, Messages.getString("ActionManager.main_cat.Streaming"), true);
		Pref.get().setExpandedCategory(6, Messages.getString("ActionManager.main_cat.Streaming"), true);
		Pref.get().setExpandedCategory(8, Messages.getString("ActionManager.main_cat.Streaming"), true);

		Pref.get().setExpandedCategory(0, Messages.getString("ActionManager.main_cat.Content_creation"), true);
		Pref.get().setExpandedCategory(1, Messages.getString("ActionManager.main_cat.Content_creation"), true);
		Pref.get().setExpandedCategory(6, Messages.getString("ActionManager.main_cat.Content_creation"), true);
		Pref.get().setExpandedCategory(8, Messages.getString("ActionManager.main_cat.Content_creation"), true);

		Pref.get().setExpandedCategory(0, Messages.getString("ActionManager.main_cat.Home_automation"), true);
		Pref.get().setExpandedCategory(1, Messages.getString("ActionManager.main_cat.Home_automation"), true);
		Pref.get().setExpandedCategory(6, Messages.getString("ActionManager.main_cat.Home_automation"), true);
		Pref.get().setExpandedCategory(8, Messages.getString("ActionManager.main_cat.Home_automation"), true);

		Pref.get().setExpandedCategory(0, Messages.getString("ActionManager.main_cat.Misc"), true);
		Pref.get().setExpandedCategory(1, Messages.getString("ActionManager.main_cat.Misc"), true);
		Pref.get().setExpandedCategory(6, Messages.getString("ActionManager.main_cat.Misc"), true);
		Pref.get().setExpandedCategory(8, Messages.getString("ActionManager.main_cat.Misc"), true);

		MainStage w = new MainStage(true);
		// Application modal by default. On macOS, modality and style are reset before show,
		// because a stage accepts both only before it is first shown.
		w.initModality(Modality.APPLICATION_MODAL);

		if (OSUtils.isMacOs()) {
			w.initModality(Modality.NONE);
			w.initStyle(StageStyle.UNDECORATED);
		}

		w.show();
		w.updateVisuals(false);
		// Drops the reference to the application once the main stage is up.
		app = null;
	}

	public void rerender() {
		// Resizes the root to its preferred size.
		root.autosize();

	}

	public void updateLanguageOnInterface() {
		// The title bar is rebuilt rather than relabelled, so the drag handlers must be attached
		// to the new bar again.
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("OnboardingWizard.Title"), new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Platform.exit();
				System.exit(0);
			}
		});

		setDraggable(titleBar);
		root.setTop(titleBar);

		// Only the title and the four navigation buttons change here; the current step updates its
		// own labels.
		btnNext.setText(Messages.getString("General_next"));
		btnPrevious.setText(Messages.getString("General_previous"));
		btnSkip.setText(Messages.getString("General_skip"));
		btnFinish.setText(Messages.getString("General_start"));
	}

}
