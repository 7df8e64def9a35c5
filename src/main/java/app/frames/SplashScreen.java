/*
 * Shows an undecorated startup window with a status label, then runs the whole application
 * start-up on a background thread so the label can repaint between steps. Once the window is
 * shown, loadApp checks that the config and main page files can be read, starts the core services
 * in a fixed order and starts two more threads for slower loaders, then blocks until pages finish
 * loading. Its last block runs on the FX thread: it opens either the onboarding wizard on first
 * start or the main stage, then closes the splash. The app field is only kept so that block can
 * start communication and hand the app to the wizard.
 */
package app.frames;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.alert.TPAlertTwoOptions;
import app.core.api.Api;
import app.core.audio.AudioManager;
import app.core.dynamictext.AutoTextUpdaterThread;
import app.core.dynamicvar.DynamicVarManager;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.core.premadecontrols.PremadeControlManager;
import app.core.states.HandleStateChangesService;
import app.core.utilities.AutoBackupService;
import app.core.utilities.Pref;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.lightroom.Lightroom;
import app.mainscreen.MainStage;
import app.onboarding.OnboardingWizard;
import app.os.windows.FirewallCheckThread;
import app.os.windows.WindowsApi;
import app.sdk.Sdk;
import app.section.values.ValueManager;
import app.upgrades.UpgradeApi;
import app.utils.FileUtil;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.SettingsUtil;
import app.utils.Tools;

import java.io.File;
import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SplashScreen extends Stage {

	private static int SCREEN_WIDTH = 500;

	/**
	 * Consumed once by the main-stage branch of loadApp and then cleared, so the minimized start
	 * applies only to that first main stage.
	 */
	private boolean isMinimizedAtStartup = false;

	private MainJavaFXApp app = null;

	/**
	 * Created in getLeftControls, which the constructor calls before any status update can run.
	 */
	private Label tpStatus = null;

	public SplashScreen(MainJavaFXApp mainJavaFXApp, boolean isMinimizedAtStartup) {
		this.isMinimizedAtStartup = isMinimizedAtStartup;
		app = mainJavaFXApp;

		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		BorderPane root = new BorderPane();
		root.setLeft(getLeftControls());
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, SCREEN_WIDTH, 300);
		scene.setFill(Color.valueOf("#2a2a2a"));
		setScene(scene);

		// handle window on show
		this.setOnShown((event) -> {
			Platform.runLater(() -> {
				this.getScene().getRoot().layout();

				Thread r = new Thread(() -> loadApp());
				r.start();
			});
		});
	}

	private VBox getLeftControls() {
		VBox box = new VBox(20);

		Image logo = new Image(getClass().getResourceAsStream("/resources/androidicon.png"), 128, 128, true, true);
		ImageView iconLogo = new ImageView(logo);
		box.getChildren().add(iconLogo);
		// The left inset centres the 128-pixel logo: (500 - 128) * 0.5 = 186.
		VBox.setMargin(iconLogo, new Insets(40, 0, 0, (SCREEN_WIDTH - 128) * 0.5));

		Label tpName = new Label("Touch Portal");
		// Two pixels narrower than the window so the centred label fits inside it (500 - 2 = 498).
		JavaFXUtils.setNodeExactWidth(tpName, SCREEN_WIDTH - 2);
		tpName.setAlignment(Pos.CENTER);
		tpName.setStyle("-fx-text-fill: white;-fx-font-size: 30;");
		box.getChildren().add(tpName);
		VBox.setMargin(tpName, new Insets(0, 0, 0, 0));

		tpStatus = new Label("Loading...");
		JavaFXUtils.setNodeExactWidth(tpStatus, SCREEN_WIDTH - 2);
		tpStatus.setAlignment(Pos.CENTER);
		tpStatus.setStyle("-fx-text-fill: white");
		box.getChildren().add(tpStatus);
		VBox.setMargin(tpStatus, new Insets(10, 0, 0, 0));

		return box;
	}

	/**
	 * Called from the loader thread: it logs the step, queues the label change on the FX thread
	 * and then sleeps 50 ms on the caller's thread so the new text can be drawn before the next
	 * step starts.
	 */
	private void updateStatus(String newStatus) {
		Logger.get().log("Initializing TP", newStatus);
		Platform.runLater(() -> {
			tpStatus.setText(newStatus);
			Tools.sleep(1);
		});

		Tools.sleep(50);
	}

	/**
	 * Unlike updateStatus it changes the label on the calling thread, so it needs to be called on
	 * the FX thread.
	 */
	private void updateStatusDirect(String newStatus) {
		Logger.get().log("Initializing TP", newStatus);
		tpStatus.setText(newStatus);
		Tools.sleep(50);
	}

	private VBox getMiddelControls() {
		return new VBox(10);
	}

	private VBox getRightControls() {
		return new VBox(10);
	}

	/**
	 * Runs on a worker thread, not the FX thread. The order matters: the language and settings
	 * steps come before the parallel loaders start, and pages must finish loading before
	 * communication starts and before the main stage is built.
	 */
	final void loadApp() {
		//Check os
		if(OSUtils.isMacOs()) {
			System.setProperty("apple.laf.useScreenMenuBar", "false");
		}

		// Check config file...
		updateStatus("Checking config file...");
		File configFile = new File(Api.getBaseDir() + File.separator + "config.properties");
		// A missing file passes this check; only an existing file that can't be read stops
		// start-up. The return keeps later steps from running if the exit message returns control.
		if (configFile.exists()) {
			if (!configFile.canRead()) {
				String errorMessage = Messages.getString("InitMessage.properties_file_locked");
				Logger.get().logError("Initializing TP", errorMessage);
				MessageUtil.showInfoMessageThenExit(errorMessage);
				return;
			}
		}

		// Check main page file...
		updateStatus("Checking main page integrity file...");
		File mainPageFile = new File(Api.getPagesDir() + Api.BASE_TEMPLATE_PATH);
		if (mainPageFile.exists()) {
			if (!mainPageFile.canRead()) {
				String errorMessage = Messages.getString("InitMessage.main_page_file_locked");
				Logger.get().logError("Initializing TP", errorMessage);
				MessageUtil.showInfoMessageThenExit(errorMessage);
				return;
			}
		}

		updateStatus("Auto backup...");
		new AutoBackupService().start();

		updateStatus("Initializing Page Manager...");
		DynamicVarManager.get();
		PageManager.get();


		updateStatus("Checking language settings...");
		String langObjectString = Pref.get().getLanguage();
		// Sets the locale used for messages after this point; earlier status texts are fixed
		// strings.
		Messages.currentLocale = Locale.forLanguageTag(langObjectString);

		updateStatus("Checking settings file...");
		SettingsUtil.getInstance().createSettingsFileIfNoneExisting();

		// Runs in parallel with the steps below, and nothing here waits for it, so its loaders may
		// still be running when the main stage opens.
		Thread asyncLoadThread = new Thread(() -> loadAsync(this));
		asyncLoadThread.start();

		updateStatus("Starting State Services v1...");
		HandleStateChangesService stateService = new HandleStateChangesService();
		stateService.start();

		updateStatus("Initializing Auto Text Updater system...");
		initAutoTextUpdater();

		updateStatus("Initializing upgrades...");
		UpgradeApi.initUpgrades();

		updateStatus("Initializing Custom state system services...");
		ValueManager.get();

		// Load plugins here!

		updateStatus("Start Loading plug-ins & dynamic var system...");
		// Plugins also load in parallel and are not awaited; only the page load below is waited
		// for.
		Thread asyncLoadThread2 = new Thread(() -> Sdk.get().loadPlugins());
		asyncLoadThread2.start();


		updateStatus("Loading Pages...");
		// Blocks this worker thread until the page manager finishes loading, so the main page
		// check further down sees loaded pages.
		PageManager.get().waitIfLoading();

		updateStatus("Starting Communication services...");
		app.initCommunicationThread();

		// complete
		updateStatus("Loading complete!");

		// Window creation has to happen on the FX thread, so the final decision is queued here.
		Platform.runLater(() -> {
			// add main window to app

			if(Pref.get().isFirstTimeStart()) {
				OnboardingWizard wizard = new OnboardingWizard(app);
				wizard.initModality(Modality.APPLICATION_MODAL);
				wizard.show();
			}else {
				// Check firewall stuff
				Logger.get().log("Initializing TP", "Checking firewall sanity...");
				tpStatus.setText("Checking firewall sanity...");
				if(OSUtils.isWindowsOs()) {
					new FirewallCheckThread().start();
				}

				//Sanity check: the (main) page must be usable, otherwise offer to create it or exit
				if(FileUtil.isFileNotUsableForTouchPortal(mainPageFile)) {

					String errorMessage = "It seems the (main) page has been removed or is locked. If you have not yet created a (main) page you can do so with the option below. If you have a (main) page already, it is probably locked by the system. You need to unlock it first (pc restart). If you still want to create a new page, it will overwrite the existing (main) page.";
					Logger.get().logError("Initializing TP", errorMessage);

					TPAlertTwoOptions alertMainPageBroken = new TPAlertTwoOptions(
							"(main) could not be found", errorMessage,
							new ButtonType("Exit", ButtonBar.ButtonData.CANCEL_CLOSE), () -> {
							},
							new ButtonType("Create (main)", ButtonBar.ButtonData.OK_DONE), () -> {
								// create main
								PageManager.get().createPage("(main)", new File(Api.getPagesDir() + Api.BASE_TEMPLATE_PATH));
								PageManager.get().load(); // reload
							}
							);

					// Blocks until the user picks an option; choosing Exit yields false and ends
					// the process with status 1, while Create builds a new main page and reloads
					// all pages before continuing.
					boolean canContinue = alertMainPageBroken.showAndWaitForResult();
					if(! canContinue) {
						app = null;
						this.close();
						Platform.exit();
						System.exit(1);
						return;
					}
				}

				MainStage w = new MainStage(false);
				w.initModality(Modality.APPLICATION_MODAL);

				// A minimized start only applies on Windows. The stage is created but left hidden,
				// so the user doesn't see a main window.
				if(isMinimizedAtStartup && OSUtils.isWindowsOs()) {

					w.setIconified(true);
					w.hide();
					isMinimizedAtStartup = false; // reset the startup flag

				}else {
					// On macOS the second initModality call replaces APPLICATION_MODAL, which is
					// allowed because the stage has not been shown yet.
					if(OSUtils.isMacOs()) {
						w.initModality(Modality.NONE);
						w.initStyle(StageStyle.UNDECORATED);
					}
					w.show();
					w.updateVisuals(false);
				}

				// Saves the current version code only when this is not a first start.
				Pref.get().setFirstTimeNewVersion(MainJavaFXApp.app_version_code);
			}

			// Both branches reach this point, so the splash always closes once the wizard or main
			// stage has been created.
			app = null; // unref this object
			this.close();
		});
	}

	/**
	 * The splash stage is passed so the integration loader has a stage to use; the other calls
	 * load singletons that need nothing from the caller.
	 */
	private void loadAsync(Stage ref) {
		AudioManager.get();

		Logger.get().log("Initializing TP", "Checking Philips Hue configuration...");
		PhilipsHueApi.load(ref);

		Lightroom.get();

		PremadeControlManager.get();

		if(OSUtils.isWindowsOs()) {
			WindowsApi.loadWindowsAppsRunInformation();
		}

	}

	private void initAutoTextUpdater() {
		AutoTextUpdaterThread thread = new AutoTextUpdaterThread();
		thread.start();
	}
}
