/*
 * Builds and runs the application's undecorated main window, made of a custom title bar, a tab
 * pane of seven or eight sections, and a bottom bar with a network interface chooser, a QR code
 * button and a connection indicator. The constructor wires these in a fixed order, registers the
 * instance on the PubSub bus, and stores itself in the static ref so that handlers and other code
 * reach this one window. Tabs are built lazily: only the tab at currentTabIndex holds live views,
 * and switching unloads the old views before creating new ones. Most bus handlers pass their UI
 * work to Platform.runLater, and shutdown always goes through closeGracefully.
 */
package app.mainscreen;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.alert.TPAlertInfo;
import app.core.alert.TpPopup;
import app.core.alert.TpPopupQr;
import app.core.alert.TpPopupSeverity;
import app.core.api.Api;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.api.actions.msg.OnPremadeControlsIconReceivedMsg;
import app.core.connection.Communication;
import app.core.connection.localevents.ConnectedDeviceDataHasChangedEvent;
import app.core.connection.localevents.UnsecureCommunicationEvent;
import app.core.connection.localevents.UpdateVersionMessageEvent;
import app.core.connection.localevents.UseNewServerIpEvent;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.connection.multiv2.msg.ConnectionStatesChangedMsg;
import app.core.connection.multiv2.msg.MultiConnectionDeviceHandschakeFinished;
import app.core.connection.multiv2.stage.ConnectionsInfoPanel;
import app.core.fileassociation.FileAssociationManager;
import app.core.localevents.AppIsClosingMessage;
import app.core.localevents.BackupDoneMessage;
import app.core.localevents.CloseAppGracefullyEvent;
import app.core.localevents.HideBusyScreenMsg;
import app.core.localevents.RestoreFailedEvent;
import app.core.localevents.RestoreStagesEvent;
import app.core.localevents.ShowBusyScreenMsg;
import app.core.localevents.ShowMessageNeedMobileUpdateEvent;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.objects.DeepLink;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.NetworkObject;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.objects.WindowState;
import app.core.pages.PageManager;
import app.core.states.StateAwarenessManager;
import app.core.themes.AppThemeManager;
import app.core.themes.ThemeUtil;
import app.core.update.AppCheckNewVersionAvailable;
import app.core.update.AppUpdater;
import app.core.update.Version;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.TwitchStates;
import app.integrations.twitch.msg.TwitchNewRaidMessage;
import app.onboarding.tutorials.TutorialManager;
import app.onboarding.tutorials.TutorialStep;
import app.os.macos.AppNapHackStage;
import app.os.macos.MacOs;
import app.os.macos.msg.ListOfActiveBundleIdsAvailableMsg;
import app.os.macos.msg.RequestCloseServicesMsg;
import app.os.windows.FileInfoReceivedMsg;
import app.os.windows.WindowsApi;
import app.sdk.Sdk;
import app.sdk.stages.ImportPluginProgressStage;
import app.section.assets.AssetsInfoView;
import app.section.assets.AssetsMarketView;
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventWithPathInfo;
import app.section.events.GlobalEventsInfoView;
import app.section.events.GlobalEventsScreen;
import app.section.events.msg.ApplicationIsInitializedMsg;
import app.section.flows.FlowsInfoView;
import app.section.flows.GlobalFlowWithPathInfo;
import app.section.flows.TemplateManager;
import app.section.flows.TemplatesScreen;
import app.section.guidesandhelp.GuideAndHelpScreen;
import app.section.guidesandhelp.GuidesAndHelpInfoView;
import app.section.logs.LogInfoView;
import app.section.logs.LogView;
import app.section.pages.PageInfoPlugAndPlayActionsView;
import app.section.pages.PageInfoView;
import app.section.pages.PagesView;
import app.section.pages.autonav.processlist.ListOfProcInfoAvailableMsg;
import app.section.settings.SettingsView;
import app.section.settings.msg.NotifyAppRequiresFullReload;
import app.section.settings.msg.NotifySettingsRequiresRefresh;
import app.section.settings.msg.SettingsItemChangedEvent;
import app.section.values.ValuesInfoView;
import app.section.values.ValuesScreen;
import app.tests.MouseLocationStage;
import app.tests.TestSuite;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.upgrades.model.adjustments.ImageAdjustmentModel;
import app.utils.DebugTools;
import app.utils.DocTools;
import app.utils.FontUtils;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.ResizeHelper;
import app.utils.SettingsUtil;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.MouseInfo;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Built once at startup. The constructor assigns the static ref, so a second instance would
 * repoint ref and every handler and lambda that goes through it.
 */
public class MainStage extends Stage {

    // dimensions
    public static double DEFAULT_WIDTH = 1143.0;
    /**
     * The default size is passed with the saved state string to WindowState, and to ResizeHelper
     * as the minimum window size.
     */
    private static double DEFAULT_HEIGHT = 670.0;

    // offsets
    private double xOffset = 0.0;
    /**
     * Scene coordinates of the mouse press on the title bar. The drag handler subtracts them from
     * the pointer's screen position so the grabbed point stays under the cursor.
     */
    private double yOffset = 0.0;

    /**
     * Shared instance, set on the constructor's first line. The macOS menu, button handlers and
     * deferred lambdas reach the window through it.
     */
    public static MainStage ref = null;
    /**
     * Each item is the interface text followed by the wifi port in parentheses, in the form
     * "<interface> (<port>)".
     */
    private ComboBox<String> ipChooser;
    private BorderPane titleBar;

    /**
     * Round 16 px status dot. updateConnectionIndication turns it green or red and may put a lock
     * icon inside it. getBottomControls replaces this initial pane with a new one.
     */
    private StackPane connectionIndicator = new StackPane();
    private Label connectionStatus;
    /**
     * Top-level scene root. root sits inside it, after the macOS menu bar when there is one.
     * Overlays such as onboarding and the busy screen are added as later children, so they stack
     * above root.
     */
    private StackPane rootContainer = new StackPane();
    private BorderPane root = new BorderPane();

    // tutorial elements
    private StackPane tutorialOverlayContainer;

    // data
    private TemplatePage currentPage;

    /**
     * Raw JSON of the last copied action. It stays null until setActionToClipboard is called and
     * is parsed again through ActionFactory on every read.
     */
    private String clipboardAction = null;
    /**
     * Window geometry stored under the preference key "main". It is loaded in the constructor and
     * again in showTouchPortal, and written back by saveWindowState.
     */
    private WindowState winState;

    /**
     * initialAppSetup resets both 15 by 15 grids, marking every cell unoccupied and setting every
     * base location to (-1, -1).
     */
    private boolean[][] gridOccupation = new boolean[15][15];
    private GridLocation[][] base = new GridLocation[15][15];
    /**
     * While this is true, the title bar's exit button ignores clicks.
     */
    public AtomicBoolean isStagedResized = new AtomicBoolean(false);
    /**
     * The developer Recording menu entry flips this flag.
     */
    public AtomicBoolean isRecordingModeOn = new AtomicBoolean(false);
    public String currentSelectedPageToEdit = "";

    private TabPane mainMenuTabPane;
    /**
     * Index of the only tab whose views are built. switchTabTo, reloadTab and showTouchPortal all
     * load or unload through this index.
     */
    private int currentTabIndex = 0;

    /**
     * Width recorded just before the last manual maximize in toggleMaximize. Pressing on a
     * maximized title bar restores the window and centres this width under the pointer.
     */
    private double stageNonMaximizedWidth = 100;
    /**
     * While false, updateVisuals falls back to selecting tab 0 when no view is loaded.
     */
    private AtomicBoolean isSwitchingTabs = new AtomicBoolean(false);
    public AtomicBoolean isTouchPortalClosing = new AtomicBoolean(false);

    /**
     * The setter copies elements into this list, while the getter returns the live list itself.
     */
    private ArrayList<ImageAdjustmentModel> clipboardIconEdits = new ArrayList<>();

    /**
     * Hover panel above the connection indicator. At most one is kept: it is closed on mouse exit,
     * or before a new one opens.
     */
    private ConnectionsInfoPanel connectionInfoPanel = null;

    /**
     * Last text received through FileInfoReceivedMsg. Each new message overwrites it, and
     * setLastRequestedFileInfoText empties it.
     */
    private String lastRequestedFileInfoText = "";

    /**
     * Builds the window in a set order: state registration, undecorated style, app setup (which
     * also registers on the bus), root styling, fonts, title bar, tabs and bottom bar, then the
     * scene at the saved geometry. For a first run, the onboarding overlay and its steps come last
     * so the overlay lands above everything else.
     */
    public MainStage(boolean isFirstRun) {
        ref = this;
        Logger.get().log("Initializing TP", "Main screen start");
        // Marks when GUI creation started, using a static field on MainJavaFXApp.
        MainJavaFXApp.timingStartGui = System.currentTimeMillis();

        // Keeps the JavaFX runtime alive when every window is hidden. On Windows and Linux the
        // exit button hides the stage instead of closing it, so the process ends only through
        // closeGracefully.
        Platform.setImplicitExit(false);

        initStateSystem();
        // initStyle must run before the stage is first shown. Because the style is undecorated,
        // the class supplies its own title bar, dragging, maximizing and resizing.
        initStyle(StageStyle.UNDECORATED);

        Logger.get().log("Initializing TP", "Initializing general app settings...");
        initialAppSetup();

        Logger.get().log("Initializing TP", "Creating main window...");
        // Replaces the pane from the field initializer before anything has been added to it.
        rootContainer = new StackPane();
        JavaFXUtils.applyBaseStyling(rootContainer, this);

        Logger.get().log("Initializing TP", "Initializing fonts...");
        FontUtils.setup(this);

        Logger.get().log("Initializing TP", "Initializing controls...");
        // The title bar is built first and then made the drag handle for moving the whole window.
        titleBar = getMainTitleBar();
        setDraggable(titleBar);
        root.setTop(titleBar);

        // getNewMenuBase creates the tabs and loads tab 0. getBottomControls ends by calling
        // updateConnectionIndication, so connectionStatus and connectionIndicator exist from this
        // point on.
        root.setCenter(getNewMenuBase());
        root.setBottom(getBottomControls());
        root.setStyle("-fx-background-color: #1e1e1e;");

        // On macOS a menu with Open and Close is added and handed to the system menu bar; on other
        // systems root is the only child.
        if (OSUtils.isMacOs()) {
            MenuBar menuBar = new MenuBar();
            Menu fileMenu = new Menu("Touch Portal");

// Add menu items to the Menu
            MenuItem openItem = new MenuItem("Open");
            openItem.setOnAction(e -> ref.showTouchPortal());
            fileMenu.getItems().add(openItem);

            MenuItem closeItem = new MenuItem("Close");
            // Close first posts AppIsClosingMessage so listeners learn of the shutdown. It then
            // posts CloseAppGracefullyEvent, which reaches onRequestGracefullyExit and
            // closeGracefully.
            closeItem.setOnAction(e -> {
                PubSub.get().post(new AppIsClosingMessage());
                PubSub.get().post(new CloseAppGracefullyEvent());
            });
            fileMenu.getItems().add(closeItem);

// Add the Menu to the MenuBar
            menuBar.getMenus().add(fileMenu);
            menuBar.setUseSystemMenuBar(true);

            rootContainer.getChildren().addAll(menuBar, root);

        } else {
            rootContainer.getChildren().add(root);
        }

        Logger.get().log("Initializing TP", "Initializing main scene...");
        // Reads the saved geometry string from preferences and passes the default size along with
        // it.
        winState = new WindowState(Pref.get().getWindowState("main"), DEFAULT_WIDTH, DEFAULT_HEIGHT);
        winState.logDebug("Load Window");

        // The scene is sized from the saved state. Its fill matches root's background colour.
        Scene scene = new Scene(rootContainer, winState.getWidth(), winState.getHeight());
        scene.setFill(Color.valueOf("#1e1e1e"));

        setX(winState.getLeft());
        setY(winState.getTop());

        setScene(scene);
        // Scene-level shortcuts, dispatched to the view in the selected tab. Every key event is
        // consumed here, whether or not it matched a shortcut.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                BaseMainScreenView view = getCurrentScreen();

                // The shortcut modifier is Control, replaced by Command (meta) on macOS. On macOS,
                // Control alone therefore triggers none of these shortcuts.
                boolean isCtrlDown = event.isControlDown();
                if (OSUtils.isMacOs()) {
                    isCtrlDown = event.isMetaDown();
                }

                // A, C, V, Escape and Delete/Backspace need a loaded view. Ctrl/Cmd+B makes a
                // backup even when no view is loaded.
                if (event.getCode() == KeyCode.A && isCtrlDown && view != null) {
                    view.handleSelectAll();
                }

                if (event.getCode() == KeyCode.B && isCtrlDown) {
                    Tools.createBackup(MainStage.this);
                }

                if (event.getCode() == KeyCode.C && isCtrlDown && view != null) {
                    view.handleCopy();
                }

                if (event.getCode() == KeyCode.V && isCtrlDown && view != null) {
                    view.handlePaste();
                }

                if (event.getCode() == KeyCode.ESCAPE && view != null) {
                    view.handleKeyEscape();
                }

                // Delete and Backspace both map to the same delete handling.
                if ((event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.BACK_SPACE) && view != null) {
                    view.handleKeyDelete();
                }

                event.consume();
            }
        });

        // The listener's parameters hold the old and new focus values. Losing focus (old true, new
        // false) pauses notification blinking. Gaining focus (old false, new true) resumes it.
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
                if (wasFocused) {
                    NotificationManager.get().pauseBlinking();
                }
                if (isFocused) {
                    NotificationManager.get().resumeBlinking();
                }
            }
        });

        // On Linux every scene width change queues a redraw that keeps buttons. toggleMaximize on
        // Linux only calls setMaximized and relies on this listener for the redraw.
        if (OSUtils.isLinuxOs()) { // Linux only
            scene.widthProperty().addListener((ov, oldValue, newValue) -> {
                Platform.runLater(() -> updateVisuals(true));
            });

            // On Linux and macOS, a close request runs the full shutdown.
            setOnCloseRequest(event -> closeGracefully());
        }

        if (OSUtils.isMacOs()) {
            // macOS App Nap workaround stage
            AppNapHackStage hackStage = new AppNapHackStage();
            // The helper stage needs its owner and modality set before show. It is placed at (100,
            // 100).
            hackStage.initOwner(ref);
            hackStage.initModality(Modality.APPLICATION_MODAL);
            hackStage.setX(100);
            hackStage.setY(100);
            hackStage.show();

            setOnCloseRequest(event -> closeGracefully());
        }

        // make the undecorated window resizable
        ResizeHelper.addResizeListener(this, DEFAULT_WIDTH, DEFAULT_HEIGHT, Double.MAX_VALUE, Double.MAX_VALUE);

        // GlobalEventManager.get() forces the manager to be created during startup, before the
        // update check starts.
        GlobalEventManager.get();
        AppUpdater.get().checkForUpdates();

        // After 5 seconds, ApplicationIsInitializedMsg is posted. If FileAssociationManager holds
        // any files at that point, the import popup opens.
        Tools.runDelayed(5000, () -> {
            PubSub.get().post(new ApplicationIsInitializedMsg());

            if (FileAssociationManager.get().getFiles().size() > 0) {
                Platform.runLater(() -> FileAssociationManager.get().showStartupImportPopup());
            }
        });

        Logger.get().log("Initializing TP", "Main Stage Initialized");

        // The overlay is created before the steps because startOnboardingTutorial passes it to
        // showNextStep.
        if (isFirstRun) {
            addOnboardingTutorials();
            startOnboardingTutorial();
        }
    }

    /**
     * Clears any earlier steps, queues six steps in order and shows the first one in the overlay.
     * Locations and arrow side and position values are passed to TutorialStep exactly as given,
     * and titles and bodies come from the message bundle.
     */
    private void startOnboardingTutorial() {
        TutorialManager.get().resetSteps();

        TutorialStep step = new TutorialStep();
        step.setTitle(Messages.getString("Tutorial.step_welcome_title"));
        step.setMsg(Messages.getString("Tutorial.step_welcome_body"));
        step.setLocation(new Point2D(-1, -1.0));
        TutorialManager.get().addStep(step);

        step = new TutorialStep();
        step.setTitle(Messages.getString("MainStage.title_pages"));
        step.setMsg(Messages.getString("Tutorial.step_pages_control"));
        step.setLocation(new Point2D(100, 130));
        step.setArrowPositionSide(1);
        step.setArrowPositionLocation(10);
        TutorialManager.get().addStep(step);

        step = new TutorialStep();
        step.setTitle(Messages.getString("MainStage.title_pages"));
        step.setMsg(Messages.getString("Tutorial.step_pages_field"));
        step.setLocation(new Point2D(300, 300));
        step.setArrowPositionSide(3);
        step.setArrowPositionLocation(11);
        TutorialManager.get().addStep(step);

        step = new TutorialStep();
        step.setTitle(Messages.getString("Tutorial.title_premade_buttons"));
        step.setMsg(Messages.getString("Tutorial.step_premade_buttons_body"));
        step.setLocation(new Point2D(550, 200));
        step.setArrowPositionSide(4);
        step.setArrowPositionLocation(10);
        TutorialManager.get().addStep(step);

        step = new TutorialStep();
        step.setTitle(Messages.getString("Tutorial.title_update"));
        step.setMsg(Messages.getString("Tutorial.step_update_body"));
        step.setLocation(new Point2D(610, 38));
        step.setArrowPositionSide(1);
        step.setArrowPositionLocation(12);
        TutorialManager.get().addStep(step);

        step = new TutorialStep();
        step.setTitle(Messages.getString("Tutorial.step_done_title"));
        step.setMsg(Messages.getString("Tutorial.step_done_body"));
        step.setLocation(new Point2D(-1, -1));
        TutorialManager.get().addStep(step);

        // tutorialOverlayContainer must be non-null here. The constructor ensures this by calling
        // addOnboardingTutorials first.
        TutorialManager.get().showNextStep(tutorialOverlayContainer);
    }

    /**
     * Adds a semi-transparent pane as the last child of rootContainer, so it covers the whole
     * window above root.
     */
    private void addOnboardingTutorials() {
        tutorialOverlayContainer = new StackPane();
        tutorialOverlayContainer.setStyle("-fx-background-color: #00000088;");
        rootContainer.getChildren().add(tutorialOverlayContainer);
    }

    /**
     * Creates seven fixed tabs, plus a settings tab at index 7 when DebugTools allows it. Each
     * tab's handler passes its own index, so the order of the addTab calls must match the cases in
     * loadTab. Only tab 0 is loaded at this point.
     */
    private Node getNewMenuBase() {
        // Create a TabPane
        mainMenuTabPane = new TabPane();
        addTab(mainMenuTabPane, Messages.getString("MainStage.title_pages"), event -> switchTabTo(0));
        addTab(mainMenuTabPane, Messages.getString("MainStage.title_global_states"), event -> switchTabTo(1));
        addTab(mainMenuTabPane, Messages.getString("MainStage.title_global_events"), event -> switchTabTo(2));
        addTab(mainMenuTabPane, Messages.getString("MainStage.title_flow_templates"), event -> switchTabTo(3));
        addTab(mainMenuTabPane, Messages.getString("MainStage.title_asset_gallery"), event -> switchTabTo(4));
        addTab(mainMenuTabPane, Messages.getString("MainStage.title_guides_and_help"), event -> switchTabTo(5));
        addTab(mainMenuTabPane, Messages.getString("MainStage.title_logs"), event -> switchTabTo(6));

        if (DebugTools.isEnabledSettingsAsTab()) {
            addTab(mainMenuTabPane, Messages.getString("SettingsFrame.Screen_Title"), event -> switchTabTo(7));
        }

        loadTab(0);

        // A large preferred height lets the tab pane take all the vertical space between the title
        // bar and the bottom bar.
        mainMenuTabPane.setPrefHeight(8000);
        mainMenuTabPane.getStyleClass().add("MainMenuTabPane");
        mainMenuTabPane.setStyle(AppThemeManager.get().getCurrentColorScheme());
        return mainMenuTabPane;
    }

    /**
     * onSelectionChanged fires for both the tab being left and the tab being entered, and both
     * handlers call this method. Going from tab 0 to tab 3, tab 0's call does nothing because
     * currentTabIndex is already 0; tab 3's call unloads 0, stores 3 and loads 3. The guard also
     * stops repeated calls from rebuilding the same tab.
     */
    private void switchTabTo(int tabIndex) {
        if (currentTabIndex != tabIndex) {
            unloadTab(currentTabIndex);
            currentTabIndex = tabIndex;
            loadTab(currentTabIndex);
        }
    }

    /**
     * Rebuilds the current tab from scratch, for example after a programmatic select.
     */
    public void reloadTab() {
        unloadTab(currentTabIndex);
        loadTab(currentTabIndex);
    }

    /**
     * Reloads the state lists first; a failure there is only logged, so the tab still loads. A
     * container left null by unloadTab is recreated, then fresh views are placed in the centre and
     * on the right. On tab 0 the right-hand panel type depends on expert mode, and
     * handleFullVersionPopup and onPremadeControlsIconReceivedMsg cast to those same types. The
     * method ends with a redraw.
     */
    private void loadTab(int tabIndex) {
        try {
            StateAwarenessManager.getInstance().reloadStatesLists();
        } catch (Exception e) {
            Logger.get().log("System", "Loading tabs has issues - reloading states partly unsuccesfull", true);
        }

        Tab tab = mainMenuTabPane.getTabs().get(tabIndex);

        if (tab != null) {
            BorderPane bp = (BorderPane) tab.getContent();
            if (bp == null) {
                bp = new BorderPane();
                tab.setContent(bp);
            }

            switch (tabIndex) {
                case 0:
                    PagesView pv = new PagesView(ref);
                    if (Pref.get().isExpertMode()) {
                        PageInfoPlugAndPlayActionsView piv2 = new PageInfoPlugAndPlayActionsView();
                        pv.connectPlugAndPlayView(piv2);
                        bp.setRight(piv2);
                    } else {
                        PageInfoView piv = new PageInfoView();
                        pv.connectInfoView(piv);
                        bp.setRight(piv);
                    }
                    bp.setCenter(pv);
                    break;
                case 1:
                    ValuesInfoView view = new ValuesInfoView();
                    bp.setRight(view);
                    bp.setCenter(new ValuesScreen());
                    break;
                case 2:
                    bp.setRight(new GlobalEventsInfoView());
                    bp.setCenter(new GlobalEventsScreen());
                    break;
                case 3:
                    bp.setRight(new FlowsInfoView());
                    bp.setCenter(new TemplatesScreen());
                    break;
                case 4:
                    bp.setRight(new AssetsInfoView());
                    bp.setCenter(new AssetsMarketView());
                    break;
                case 5:
                    bp.setRight(new GuidesAndHelpInfoView());
                    bp.setCenter(new GuideAndHelpScreen());
                    break;
                case 6:
                    bp.setRight(new LogInfoView());
                    bp.setCenter(new LogView());
                    break;
                // The settings tab has no right-hand panel.
                case 7:
                    bp.setCenter(new SettingsView());
                    break;
                default:
                    break;
            }
        }
        updateVisuals(false);
    }

    /**
     * Calls cleanup on the centre view, then drops the tab's content so its views can be released;
     * loadTab builds a new container next time. The centre must be a BaseMainScreenView for the
     * cast. The memory cleanup runs even when nothing was loaded.
     */
    private void unloadTab(int tabIndex) {
        Tab selectedTab = mainMenuTabPane.getTabs().get(tabIndex);
        if (selectedTab != null) {
            BorderPane bp = (BorderPane) selectedTab.getContent();
            if (bp != null) {
                BaseMainScreenView pv = (BaseMainScreenView) bp.getCenter();
                if (pv != null) {
                    pv.cleanup();
                }

                selectedTab.setContent(null);
            }
        }

        // make sure clean up is done!
        Tools.doHardUnsafeMemoryCleanup();
    }

    /**
     * Creates a non-closable tab whose content is a styled, empty BorderPane. The handler is bound
     * to selection changes, which fire for both the deselected and the selected tab.
     */
    private BorderPane addTab(TabPane tabPane, String title, EventHandler<Event> handler) {
        Tab tab = new Tab(title);
        tab.setClosable(false);
        tab.setOnSelectionChanged(handler);

        tabPane.getTabs().add(tab);

        BorderPane sectionContainer = new BorderPane();
        sectionContainer.getStyleClass().add("MainMenuTabPaneContent");
        sectionContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
        tab.setContent(sectionContainer);

        return sectionContainer;
    }

    private BorderPane addTab(TabPane tabPane, Image icon, EventHandler<Event> handler) {
        Tab tab = new Tab("");
        tab.setGraphic(new ImageView(icon));
        tab.setClosable(false);
        tab.setOnSelectionChanged(handler);

        tabPane.getTabs().add(tab);

        BorderPane sectionContainer = new BorderPane();
        sectionContainer.getStyleClass().add("MainMenuTabPaneContent");
        sectionContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
        tab.setContent(sectionContainer);

        return sectionContainer;
    }

    public boolean isFreeMessageShowing() {
        return false;
    }

    /**
     * Registers state definitions with StateAwarenessManager. This runs first in the constructor,
     * before any loadTab reloads those lists.
     */
    private void initStateSystem() {
        StateAwarenessManager.getInstance().registerStates();
    }

    /**
     * Turns the given pane into a drag handle: a press stores the grab offset, and a drag sets the
     * stage origin to the pointer minus that offset. Example: a press at scene (200, 15) followed
     * by a drag to screen (900, 400) moves the stage to (700, 385).
     */
    public void setDraggable(BorderPane root) {
        root.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // macOS skips the restore-on-drag step and always uses the plain press offsets.
                if (OSUtils.isMacOs()) {
                    xOffset = event.getSceneX();
                    yOffset = event.getSceneY();
                } else {
                    // On Windows and Linux, pressing on a maximized window first restores it, then
                    // centres the stored width under the pointer. With stageNonMaximizedWidth 1143
                    // and the pointer at x 1800, xOffset is 571.5 and the stage X becomes 1228.5.
                    // yOffset keeps the press height, so the title bar stays under the cursor.
                    if (isMaximized()) {
                        double mouse = MouseInfo.getPointerInfo().getLocation().x;

                        toggleMaximize();

                        xOffset = stageNonMaximizedWidth * 0.5;
                        yOffset = event.getSceneY();

                        // keep the window centered under the mouse
                        ref.setX(mouse - xOffset);
                    } else {

                        xOffset = event.getSceneX();
                        yOffset = event.getSceneY();
                    }
                }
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

    /**
     * Records wifi as the last connection type, then posts the chosen interface string for the
     * server to switch to.
     */
    private void connectWifi(String newVal) {
        Pref.get().setLastUsedConnectionType("WIFI");
        PubSub.get().post(new UseNewServerIpEvent(newVal));
    }

    /**
     * Builds the bottom bar. The chooser is filled once here from the interfaces found at this
     * moment.
     */
    private HBox getBottomControls() {
        HBox ipContainer = new HBox(10);
        ipContainer.getStyleClass().add("ipContainer");
        ipContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());

        ArrayList<NetworkObject> possibleIps = new ArrayList<>();
        Logger.get().log("Initializing TP", "Get local ips...");
        possibleIps = Tools.getLocalIpAddresses();

        // general
        ipChooser = new ComboBox<>();
        ipContainer.getChildren().add(ipChooser);
        ipChooser.getStyleClass().add("StandardComboBox");
        JavaFXUtils.setNodeExactWidth(ipChooser, 250);

        for (NetworkObject obj : possibleIps) {
            ipChooser.getItems().add(obj.toString() + " (" + Pref.get().getPortWifi() + ")");
        }

        Logger.get().log("Initializing TP", "Loading last connection value...");

        // Preselects the current interface in the same "<interface> (<port>)" format as the items,
        // so a matching item becomes selected. When no interface is found, a placeholder text is
        // shown instead.
        NetworkObject no = Tools.getCurrentNetworkInterface();
        String currentNetworkInterface = "Something went wrong...";
        if (no != null) {
            currentNetworkInterface = no.toString();
        }

        ipChooser.setValue(currentNetworkInterface + " (" + Pref.get().getPortWifi() + ")");
        Logger.get().log("Initializing TP", "Setup selection model...");

        // Acts only on a value that differs from the old one, ignoring case. A string that
        // NetworkObject.parse accepts is saved as the usedNetworkInterface setting and then posted
        // through connectWifi. A string that parse turns into null is ignored.
        ipChooser.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue.equalsIgnoreCase(oldValue)) {
                return;
            }

            String newVal = newValue;
            NetworkObject device = NetworkObject.parse(newVal);
            if (device != null) {
                // set to pref
                SettingsUtil.getInstance().setSetting("usedNetworkInterface", device.toString());

                connectWifi(newVal);
            }
        });

        Logger.get().log("Initializing TP", "Creating simple controls...");
        HBox.setMargin(ipChooser, new Insets(5, 0, 0, 5));

        // The QR button encodes the connection info from QrTools. showQRCodePopup may refuse with
        // an error popup when the port settings conflict.
        Button qrCodeButton = new Button();
        qrCodeButton.setStyle("-fx-background-color: transparent;");
        qrCodeButton.setGraphic(new ImageView(ImagePool.get().getImage("icon_qr_code.png")));
        qrCodeButton.setOnAction(e -> {
            showQRCodePopup(QrTools.generateConnectionInfo());
        });
        ipContainer.getChildren().add(qrCodeButton);
        HBox.setMargin(qrCodeButton, new Insets(3, 0, 0, 0));

        // Arrange controls horizontally
        HBox spanContainer = new HBox();
        HBox.setHgrow(spanContainer, Priority.ALWAYS);
        spanContainer.setAlignment(Pos.CENTER_RIGHT);

        HBox connectedStatesContainer = new HBox();
        connectedStatesContainer.setAlignment(Pos.CENTER);
        connectedStatesContainer.setPadding(new Insets(0, 0, 0, 0));
        HBox.setMargin(connectedStatesContainer, new Insets(6, 10, 6, 0));

        // create connection state
        connectionStatus = new Label("");
        connectionStatus.getStyleClass().add("whiteLabel");
        connectedStatesContainer.getChildren().add(connectionStatus);

        connectionIndicator = new StackPane();
        JavaFXUtils.setNodeExactHeight(connectionIndicator, 16);
        JavaFXUtils.setNodeExactWidth(connectionIndicator, 16);
        connectionIndicator.setStyle("-fx-background-color: red; -fx-background-radius: 8px;");

        connectedStatesContainer.getChildren().add(connectionIndicator);
        HBox.setMargin(connectionIndicator, new Insets(0, 0, 0, 10));

        // show connection info panel
        connectedStatesContainer.setOnMouseEntered(event -> {
            if (connectionInfoPanel != null) {
                connectionInfoPanel.close();
            }

            Point2D p = connectedStatesContainer.localToScreen(0.0, 0.0);
            connectionInfoPanel = new ConnectionsInfoPanel(p);
            // Positions the panel from the container's top-left point on screen so its right edge
            // sits 10 px right of the container's right edge. Example: with p.x 900, container
            // width 120 and panel width 300, x = 900 − 180 + 10 = 730, giving a right edge of
            // 1030. Its bottom sits 6 px above the container's top.
            connectionInfoPanel.setX(p.getX() - (connectionInfoPanel.getCustomWidth() - connectedStatesContainer.getWidth()) + 10);
            connectionInfoPanel.setY(p.getY() - connectionInfoPanel.getCustomHeight() - 6);
            connectionInfoPanel.show();
        });
        // Leaving closes and forgets the panel, so the next hover builds a fresh one.
        connectedStatesContainer.setOnMouseExited(event -> {
            if (connectionInfoPanel != null) {
                connectionInfoPanel.close();
                connectionInfoPanel = null;
            }
        });

        // add it all
        spanContainer.getChildren().add(connectedStatesContainer);
        ipContainer.getChildren().add(spanContainer);
        Logger.get().log("Initializing TP", "Update connection indicator...");
        // Sets the first indicator state once the label and dot both exist. Later updates come
        // from the connection bus events.
        updateConnectionIndication();
        Logger.get().log("Initializing TP", "Done loading main screen...");
        return ipContainer;
    }

    /**
     * Redraws the dot and label from the current connections. The dot's children are cleared first
     * so the lock icon is never added twice. A connection counts as connected when its state is 3
     * and it is valid, as partial when it is valid in any other state, and not at all when it is
     * invalid. Example: two valid connections at state 3 and one valid at state 1 give the
     * combined label with 2 and 1 and a green dot.
     */
    public void updateConnectionIndication() {
        connectionIndicator.getChildren().clear();

        if (Communication.isSecured()) {
            connectionIndicator.getChildren().add(new ImageView(ImagePool.get().getImage("locked10px.png")));
        }

        // With no connections at all, control falls through to the red "not connected" display at
        // the end.
        if (MultiConnectionManager.get().getConnections().size() > 0) {
            int amountConnected = 0;
            int amountPartial = 0;

            for (MobileConnection m : MultiConnectionManager.get().getConnections()) {
                if (m.getCurrentState() == 3 && m.isValidConnection()) {
                    amountConnected++;
                } else if (m.isValidConnection()) {
                    amountPartial++;
                }
            }

            String lbl = "";
            if (amountConnected > 0 && amountPartial > 0) {
                lbl = Messages.getString("MultiConnection.label_amount_connected_devices_and_partial", amountConnected + "", amountPartial + "");
                connectionIndicator.setStyle("-fx-background-color: green; -fx-background-radius: 8px;");
            } else if (amountConnected > 0) {
                lbl = Messages.getString("MultiConnection.label_amount_connected_devices", amountConnected + "");
                connectionIndicator.setStyle("-fx-background-color: green; -fx-background-radius: 8px;");
            } else if (amountPartial > 0) {
                lbl = Messages.getString("MultiConnection.label_amount_partial_connected_devices", amountPartial + "");
                connectionIndicator.setStyle("-fx-background-color: green; -fx-background-radius: 8px;");
            } else {
                lbl = Messages.getString("MainStage.connection_label_device_not_connected");
                connectionIndicator.setStyle("-fx-background-color: red; -fx-background-radius: 8px;");
            }

            connectionStatus.setText(lbl);
            // Returning here skips the fallback below, which would otherwise overwrite the label
            // and the colour.
            return;
        }

        connectionIndicator.setStyle("-fx-background-color: red; -fx-background-radius: 8px;");
        connectionStatus.setText(Messages.getString("MainStage.connection_label_device_not_connected"));
    }

    /**
     * Redraws the view in the selected tab. Only PagesView takes keepButtons; other views redraw
     * fully. With no view loaded, it selects tab 0; if another tab was selected, tab 0's selection
     * handler then loads it.
     */
    public void updateVisuals(boolean keepButtons) {
        BaseMainScreenView view = getCurrentScreen();
        if (view != null) {
            if (view instanceof PagesView) {
                ((PagesView) view).updateVisuals(keepButtons);
            } else {
                view.updateVisuals();
            }
        } else {
            // no view loaded: fall back to the first tab
            if (!isSwitchingTabs.get()) {
                mainMenuTabPane.getSelectionModel().select(0);
            }
        }
    }

    public void setActionToClipboard(String actionJson) {
        clipboardAction = actionJson;
    }

    /**
     * Parses the stored JSON through ActionFactory on each call, so the result depends on what was
     * last copied.
     */
    public BaseAction getActionFromClipboard() {
        return ActionFactory.getActionFromJsonString(clipboardAction);
    }

    /**
     * Applies and saves the change only when the selected tab's centre is a PagesView; otherwise
     * nothing happens.
     */
    public void setAndSaveTouchObject(int x, int y, TouchObject updatedTouchObject) {
        Tab selectedTab = mainMenuTabPane.getSelectionModel().getSelectedItem();
        BorderPane bp = (BorderPane) selectedTab.getContent();
        if (bp != null && bp.getCenter() instanceof PagesView) {
            PagesView pv = (PagesView) bp.getCenter();
            pv.setAndSaveTouchObject(x, y, updatedTouchObject);
        }
    }

    /**
     * Updates the cell in currentPage directly and redraws while keeping buttons. currentPage must
     * be set before this is called.
     */
    public void setTouchObject(int x, int y, TouchObject updatedTouchObject) {
        currentPage.updateTouchObject(x, y, updatedTouchObject);
        updateVisuals(true);
    }

    /**
     * Runs during construction before any UI exists. It resets the grids, registers on PubSub,
     * creates the data folders, sets the title and icon, starts tray setup, loads the theme and,
     * on macOS, loads voices.
     */
    private void initialAppSetup() {
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                gridOccupation[i][j] = false;
                base[i][j] = new GridLocation(-1, -1);
            }
        }

        // From here on the @Subscribe methods can be called. Handlers that use mainMenuTabPane
        // depend on getNewMenuBase, which runs later in the constructor.
        PubSub.get().register(this);

        // create dirs
        File file = new File(Api.getIconsDir());
        // mkdirs also creates missing parent folders and simply returns false when the folder
        // already exists, so these steps repeat without effect on later runs.
        file.mkdirs();
        file = new File(Api.getPagesDir());
        file.mkdirs();
        file = new File(Api.getExportDir());
        file.mkdirs();
        file = new File(Api.getIconPacksDir());
        file.mkdirs();
        // Default icon packs are created only after their folder has been made on the line above.
        Api.createDefaultIconPacks();
        file = new File(Api.getExportedButtonsDir());
        file.mkdirs();

        file = new File(Api.getMiscFilesDir());
        file.mkdirs();

        file = new File(Api.getPremadeControlsFilesDir());
        file.mkdirs();

        file = new File(Api.getInternalPluginDirFor("lightroom"));
        file.mkdirs();

        file = new File(Api.getCacheFolder());
        file.mkdirs();

        setTitle("Touch Portal");
        this.getIcons().add(ImagePool.get().getImage("androidicon.png"));

        // Tray setup runs on its own thread, so the constructor does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OSUtils.addSystemTrayBehaviour();
            }
        }).start();

        // The theme loads before the constructor builds the title bar and tabs that use the colour
        // scheme.
        ThemeUtil.loadCurrentTheme();

        if (OSUtils.isMacOs()) {
            MacOs.get().loadVoices();
        }
    }

    /**
     * Bus entry point for shutdown. The macOS Close item and the Quick Actions shutdown item both
     * post this event.
     */
    @Subscribe
    public void onRequestGracefullyExit(CloseAppGracefullyEvent event) {
        closeGracefully();
    }

    /**
     * Shows a fixed English message saying the communication port is in use by another
     * application.
     */
    @Subscribe
    public void onRestoreFailed(RestoreFailedEvent event) {
        MessageUtil.showErrorMessage("The port that has been set for communication is already in use by a different application. Please use a different port for Touch Portal in the settings. Communication is not possible at this moment because the port is already in use.");
    }

    /**
     * Bus request to bring the window back, handled by showTouchPortal.
     */
    @Subscribe
    public void onRestoreStage(RestoreStagesEvent event) {
        showTouchPortal();
    }

    /**
     * On the JavaFX thread, builds a dimmed overlay with a spinner and the message text. The
     * overlay is stored in tutorialOverlayContainer, replacing whatever that field held, so the
     * next hide removes this latest overlay.
     */
    @Subscribe
    public void onShowBusyScreenMsg(ShowBusyScreenMsg msg) {
        Platform.runLater(() -> {
            tutorialOverlayContainer = new StackPane();
            tutorialOverlayContainer.setStyle("-fx-background-color: #00000088;");
            rootContainer.getChildren().add(tutorialOverlayContainer);

            ProgressIndicator indicator = new ProgressIndicator();
            tutorialOverlayContainer.getChildren().add(indicator);

            Label progressLabel = new Label(msg.getMsg());
            // Top padding of 80 pushes the label below the centred spinner in the StackPane.
            progressLabel.setPadding(new Insets(80, 0, 0, 0));
            progressLabel.setStyle("-fx-text-fill: white;");
            tutorialOverlayContainer.getChildren().add(progressLabel);
        });
    }

    /**
     * Clears, hides and removes whatever overlay tutorialOverlayContainer holds, which may also be
     * the onboarding overlay. The null check covers a hide when no overlay was ever created. The
     * field still points at the removed pane afterwards.
     */
    @Subscribe
    public void onHideBusyScreenMsg(HideBusyScreenMsg msg) {
        Platform.runLater(() -> {
            if (tutorialOverlayContainer != null) {
                tutorialOverlayContainer.getChildren().clear();
                tutorialOverlayContainer.setMouseTransparent(true);
                tutorialOverlayContainer.setVisible(false);
                tutorialOverlayContainer.setManaged(true);
                rootContainer.getChildren().remove(tutorialOverlayContainer);
            }
        });
    }

    /**
     * Shuts down on the JavaFX thread in a fixed order: on macOS a request to close services, then
     * stop plugins, kill plugin processes, stop services, exit JavaFX, and finally System.exit(0).
     * Each step catches and logs its own exception, so a failing step does not prevent the later
     * ones, and the exit code is 0 in every case.
     */
    public void closeGracefully() {
        Platform.runLater(() -> {
            if (OSUtils.isMacOs()) {
                PubSub.get().post(new RequestCloseServicesMsg());
            }

            try {
                Sdk.get().stopAllPlugins();
            } catch (Exception e) {
                Logger.get().logError("System", "Could not stop all plugins gracefully: " + e.getMessage());
            }

            try {
                Sdk.get().killAll();
            } catch (Exception e) {
                Logger.get().logError("System", "Could not kill all plugins: " + e.getMessage());
            }

            try {
                OSUtils.killServices();
            } catch (Exception e) {
                Logger.get().logError("System", "Could not stop Touch Portal services: " + e.getMessage());
            }

            try {
                Platform.exit();
            } catch (Exception e) {
                Logger.get().logError("System", "Could not exit Framework gracefully: " + e.getMessage());
            }

            System.exit(0);
        });
    }

    /**
     * The three connection events each refresh the indicator and redraw the current view, keeping
     * buttons, on the JavaFX thread.
     */
    @Subscribe
    public void onConnectedDeviceDataHasChangedEvent(ConnectedDeviceDataHasChangedEvent event) {
        Platform.runLater(() -> {
            updateConnectionIndication();
            updateVisuals(true);
        });
    }

    @Subscribe
    public void onMultiConnectionDeviceHandschakeFinished(MultiConnectionDeviceHandschakeFinished event) {
        Platform.runLater(() -> {
            updateConnectionIndication();
            updateVisuals(true);
        });
    }

    @Subscribe
    public void onConnectionStatesChangedMsg(ConnectionStatesChangedMsg event) {
        Platform.runLater(() -> {
            updateConnectionIndication();
            updateVisuals(true);
        });
    }

    /**
     * Restores the window on the JavaFX thread. It rereads the saved geometry, places the window
     * at the saved spot if that still overlaps a screen, reapplies size and maximized state,
     * brings the window forward and reloads the current tab.
     */
    public void showTouchPortal() {
        Logger.get().log("System", "Restoring Touch Portal window", true);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                winState = new WindowState(Pref.get().getWindowState("main"), DEFAULT_WIDTH, DEFAULT_HEIGHT);
                winState.logDebug("Restore Window");

                // is the saved location still on a screen?
                Rectangle2D window =
                        new Rectangle2D(winState.getLeft(),
                                winState.getTop(),
                                winState.getWidth(),
                                winState.getHeight());
                // getScreensForRectangle lists the screens the rectangle intersects. An empty list
                // means the window would be off-screen, so it is placed at (300, 100) instead.
                if (Screen.getScreensForRectangle(window).size() > 0) {
                    ref.setX(winState.getLeft());
                    ref.setY(winState.getTop());
                } else {
                    // new screen not available. Lets set something that is visible on default screen
                    ref.setX(300);
                    ref.setY(100);
                }

                ref.setWidth(winState.getWidth());
                ref.setHeight(winState.getHeight());

                if (winState.isMaximized()) {
                    ref.setMaximized(true);
                }

                // A temporary always-on-top setting plus toFront forces the window above others.
                // Always-on-top is switched off again after show and focus.
                ref.setIconified(false);
                ref.setAlwaysOnTop(true);
                ref.toFront();
                ref.show();

                // osx weirdness
                ref.toFront();
                ref.requestFocus();

                ref.setAlwaysOnTop(false);

                Logger.get().log("System", "Restoring Touch Portal window - reloading tab content", true);

                // Rebuilds the current tab, which the exit button unloaded before hiding the
                // window on Windows and Linux.
                loadTab(currentTabIndex);

                // make the undecorated window resizable
                ResizeHelper.addResizeListener(ref, DEFAULT_WIDTH, DEFAULT_HEIGHT, Double.MAX_VALUE, Double.MAX_VALUE);

                Logger.get().log("System", "Restoring Touch Portal window finished", true);
            }
        });
    }

    /**
     * Captures the current geometry, truncating X and Y to whole pixels, and saves it under
     * "main". Width and height are the stage's present size, so saving while maximized stores the
     * maximized size.
     */
    public void saveWindowState() {
        winState.setMaximized(isMaximized());
        winState.setWidth(getWidth());
        winState.setHeight(getHeight());
        winState.setLeft((int) getX());
        winState.setTop((int) getY());
        Pref.get().setWindowState("main", winState.toString());
    }

    /**
     * Forwards the page path to the pages view; on any other tab it does nothing.
     */
    public void setPageByPath(String pagePath) {
        BaseMainScreenView view = getCurrentScreen();
        if (view != null && view instanceof PagesView) {
            ((PagesView) view).setNewPage(pagePath);
        }
    }

    /**
     * Builds the custom title bar: version title, quick-actions menu, notification and help
     * buttons, optional dev tools, and window buttons ordered per OS.
     */
    private BorderPane getMainTitleBar() {
        BorderPane pane = new BorderPane();
        pane.getStyleClass().add("generalTitleBar");
        pane.setStyle(AppThemeManager.get().getCurrentColorScheme());

        // A primary-button double-click anywhere on the bar toggles maximize.
        pane.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    if (mouseEvent.getClickCount() == 2) {
                        toggleMaximize();
                    }
                }
            }
        });

        // Converts the app version string to its user-facing form for the title label.
        Version currentVersion = Version.from(MainJavaFXApp.app_version);
        Label title = new Label("TOUCH PORTAL - v" + currentVersion.getUserFriendlyVersionString());
        title.getStyleClass().add("generalTitleBarText");

        HBox rightContainer = new HBox();
        HBox leftContainer = new HBox();

        Button exitButton = new Button();
        exitButton.getStyleClass().add("exitButton");
        if (OSUtils.isMacOs()) {
            exitButton.getStyleClass().add("exitButtonMac");
        } else {
            exitButton.getStyleClass().add("exitButtonWin");
        }

        // Exit does not end the app. It shows a popup the first time, then clears that preference,
        // and saves the geometry. On macOS it only leaves the maximized state. Elsewhere it
        // iconifies, unloads the current tab to release its views and hides the stage, which stays
        // alive because implicit exit is off; showTouchPortal undoes this.
        exitButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (isStagedResized.get()) {
                    return;
                }

                isStagedResized.set(false);

                if (Pref.get().isFirstTimeClose()) {
                    TpPopup.createAndShow(MainStage.this, Messages.getString("MainStage.first_time_close_title"), Messages.getString("MainStage.first_time_close_body"), TpPopupSeverity.NORMAL);
                    Pref.get().setFirstTimeClose(false);
                }

                MainStage.this.saveWindowState();
                if (OSUtils.isMacOs()) {
                    setMaximized(false);
                } else {
                    setIconified(true);
                    unloadTab(currentTabIndex);
                    hide();
                }
            }
        });

        Button maxButton = new Button();
        maxButton.getStyleClass().add("maxButton");

        if (OSUtils.isMacOs()) {
            maxButton.getStyleClass().add("maxButtonMac");
        } else {
            maxButton.getStyleClass().add("maxButtonWin");
        }

        maxButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ref.toggleMaximize();
            }
        });

        Button minButton = new Button();
        minButton.getStyleClass().add("minButton");
        if (OSUtils.isMacOs()) {
            minButton.getStyleClass().add("minButtonMac");
        } else {
            minButton.getStyleClass().add("minButtonWin");
        }
        minButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                MainStage.this.setIconified(true);
            }
        });

        Button settingsButton = new Button();
        settingsButton.getStyleClass().add("settingsButton");
        Tooltip tooltip = new Tooltip(Messages.getString("MainScreen.tooltip.quick_actions"));
        tooltip.setShowDelay(Duration.millis(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        settingsButton.setTooltip(tooltip);
        // The quick actions menu is built anew on every click.
        settingsButton.setOnAction(event -> {
            ContextMenu popup = new ContextMenu();

            MenuItem importIconPackMenuItem = new MenuItem();
            importIconPackMenuItem.setText(Messages.getString("MainFrame.MenuItem_import_icon_pack"));
            importIconPackMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    // Icon pack import asks for a .tpi file and unzips it into the icon packs
                    // folder, as the icon pack browser does. A cancelled dialog returns null and
                    // nothing happens; on success a popup confirms the import. Any exception
                    // prints a trace and shows an access error.
                    try {
                        File outputfolder = Tools.triggerImportIconPack(MainStage.this);
                        if (outputfolder != null) {
                            TpPopup.createAndShow(MainStage.this, Messages.getString("PageView.import_successful_title"), Messages.getString("PageView.import_successfull_icon_pack_info"), TpPopupSeverity.NORMAL);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MessageUtil.showErrorMessage(Messages.getString("PageView.import_access_error_icon_pack"));
                    }
                }
            });
            popup.getItems().add(importIconPackMenuItem);

            MenuItem importPluginMenuItem = new MenuItem();
            importPluginMenuItem.setText(Messages.getString("MainFrame.MenuItem_import_plugin"));
            importPluginMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    // Plugin import goes through the same Pro check and import stage as the
                    // settings view: the stage opens only when the upgrade warning returns
                    // RESULT_CONTINUE, and it asks for the plugin file itself.
                    int upgradeResult = UpgradePopup.showWarning(2,
                            ProUpgradeModel.getProUpgradeWarningInfo()
                                    .setDetailedMessage(Messages.getString("ProUpgrade.msg_use_plugin_needs_pro")),
                            true, true);

                    if (upgradeResult == UpgradePopup.RESULT_CONTINUE) {
                        ImportPluginProgressStage stage = new ImportPluginProgressStage(MainStage.this);
                        stage.show();
                    }
                }
            });
            popup.getItems().add(importPluginMenuItem);

            popup.getItems().add(new SeparatorMenuItem()); // --

            // Same backup as the Ctrl/Cmd+B shortcut.
            MenuItem createBackupMenuItem = new MenuItem();
            createBackupMenuItem.setText(Messages.getString("MainFrame.MenuItem_create_backup"));
            createBackupMenuItem.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    Tools.createBackup(ref);
                }
            });
            popup.getItems().add(createBackupMenuItem);

            popup.getItems().add(new SeparatorMenuItem()); // --

            // The FAQ and guide items open fixed paths under the base site address held in
            // MainJavaFXApp.
            MenuItem helpFaqMenuItem = new MenuItem();
            helpFaqMenuItem.setText(Messages.getString("General_faq"));
            helpFaqMenuItem.setOnAction(helpEvent -> {
                Tools.openWebsite(MainJavaFXApp.touchPortalUrl + "/faq.php");
            });
            popup.getItems().add(helpFaqMenuItem);

            MenuItem helpGuidesMenuItem = new MenuItem();
            helpGuidesMenuItem.setText(Messages.getString("GuidesAndHelp.tab_label_guides"));
            helpGuidesMenuItem.setOnAction(helpEvent -> {
                Tools.openWebsite(MainJavaFXApp.touchPortalUrl + "/blog/post/tutorials/get_started_with_touch_portal.php");
            });
            popup.getItems().add(helpGuidesMenuItem);

            MenuItem helpDiscordMenuItem = new MenuItem();
            helpDiscordMenuItem.setText("Discord");
            helpDiscordMenuItem.setOnAction(helpEvent -> {
                Tools.openWebsite("https://discord.gg/example-invite");
            });
            popup.getItems().add(helpDiscordMenuItem);

            popup.getItems().add(new SeparatorMenuItem()); // --

            // The update check sets a wait cursor while AppCheckNewVersionAvailable runs. Its
            // callback restores the cursor, adds a notification when a newer version exists, and
            // shows an alert in either case.
            MenuItem checkForUpdatesMenuItem = new MenuItem();
            checkForUpdatesMenuItem.setText(Messages.getString("SettingsStage.button_label_check_for_update"));
            checkForUpdatesMenuItem.setOnAction(helpEvent -> {
                getScene().setCursor(Cursor.WAIT);
                new AppCheckNewVersionAvailable((isAvailable, remoteVersion, url) -> {
                    Platform.runLater(() -> getScene().setCursor(Cursor.DEFAULT));
                    if (isAvailable) {
                        AppUpdater.get().createNewVersionNotification(remoteVersion, url);
                        Platform.runLater(() -> new TPAlertInfo("Update", Messages.getString("SettingsStage.msg_update_available_check_criteria")).showAwareAndWait());
                    } else {
                        Platform.runLater(() -> new TPAlertInfo("Update", Messages.getString("SettingsStage.msg_update_not_available")).showAwareAndWait());
                    }
                }).start();

            });
            popup.getItems().add(checkForUpdatesMenuItem);

            popup.getItems().add(new SeparatorMenuItem()); // --

            // Shutdown posts AppIsClosingMessage before CloseAppGracefullyEvent, so subscribers
            // hear about the closing first. The second event reaches onRequestGracefullyExit.
            MenuItem shutdownMenuItem = new MenuItem();
            shutdownMenuItem.setText(Messages.getString("QuickActions.shutdown_touch_portal"));
            shutdownMenuItem.setOnAction(helpEvent -> {
                Logger.get().log("System", "Shutdown call from Quick Actions menu.");
                Logger.get().log("System", "Signalling all internal processes Touch Portal is closing.");

                PubSub.get().post(new AppIsClosingMessage());

                Logger.get().log("System", "Closing Touch Portal gracefully");
                PubSub.get().post(new CloseAppGracefullyEvent());
            });
            popup.getItems().add(shutdownMenuItem);

            // Places the menu under the button. x is the button's layout X plus the stage X plus
            // its container's layout X, and y is the stage Y plus the button height. Example:
            // stage at (100, 50), container at 800, button at 120 with height 30 gives (1020, 80).
            popup.show(settingsButton, settingsButton.getLayoutX() + getX() + settingsButton.getParent().getLayoutX(), getY() + settingsButton.getHeight());
        });

        //notifications
        int unreadCount = NotificationManager.get().getUnreadNotificationCount();
        // The label starts as the unread count at build time. connectNotificationButton then hands
        // the button to NotificationManager.
        Button notificationButton = new Button("" + unreadCount);
        notificationButton.setGraphic(new ImageView(ImagePool.get().getImage("ic_message.png", 22, 22)));
        notificationButton.setGraphicTextGap(8);
        notificationButton.getStyleClass().add("notificationButton");
        notificationButton.setPadding(new Insets(0, 8, 0, 8));
        notificationButton.setOnAction(event -> {
            JavaFXUtils.showNotificationCenter();
        });
        NotificationManager.get().connectNotificationButton(notificationButton);
        tooltip = new Tooltip(Messages.getString("MainScreen.tooltip.notification_center"));
        tooltip.setShowDelay(Duration.millis(1));
        tooltip.setStyle("-fx-font-size: 12px;");
        notificationButton.setTooltip(tooltip);

        //discord
        Button discordButton = new Button("Discord");
        discordButton.getStyleClass().add("discardButton");
        discordButton.setOnAction(event -> {
            Tools.openWebsite("https://discord.gg/example-invite");
        });

        notificationButton.setGraphicTextGap(8);

        Label emptySpace20 = new Label("");
        emptySpace20.getStyleClass().add("emptyWidth20");

        Label emptySpace20b = new Label("");
        emptySpace20b.getStyleClass().add("emptyWidth20");

        // The dev tools button appears only when the dev tools preference is on.
        if (Pref.get().isDevTools()) {
            rightContainer.getChildren().add(createDevToolsButton());
        }
        rightContainer.getChildren().add(discordButton);
        rightContainer.getChildren().add(notificationButton);
        rightContainer.getChildren().add(settingsButton);
        // On macOS, close, minimize, a 20 px spacer and the title go on the left. Elsewhere the
        // title is on the left, and minimize, maximize (Windows only) and close sit at the far
        // right. Without a maximize button, double-clicking the bar still toggles it.
        if (OSUtils.isMacOs()) { //Order is different
            leftContainer.getChildren().add(exitButton);
            leftContainer.getChildren().add(minButton);
            leftContainer.getChildren().add(emptySpace20);
            leftContainer.getChildren().add(title);
        } else {
            leftContainer.getChildren().add(title);
            rightContainer.getChildren().add(minButton);
            if (OSUtils.isWindowsOs()) {
                rightContainer.getChildren().add(maxButton);
            }
            rightContainer.getChildren().add(exitButton);
        }

        pane.setLeft(leftContainer);
        pane.setRight(rightContainer);

        return pane;
    }

    private MenuItem createItem(String title, EventHandler<ActionEvent> handler) {
        MenuItem item = new MenuItem(title);
        item.setOnAction(handler);
        return item;
    }

    /**
     * Developer menu rebuilt on every click, with Clear, Trigger, Docs, Tests and Recording
     * submenus placed at the same screen spot as the quick actions menu.
     */
    private Button createDevToolsButton() {
        Button devButton = new Button();
        devButton.getStyleClass().add("devToolsButton");

        devButton.setOnAction(event -> {
            ContextMenu popup = new ContextMenu();

            Menu triggerMenu = new Menu("Trigger");
            Menu clearMenu = new Menu("Clear");
            Menu docsMenu = new Menu("Docs");
            Menu testsMenu = new Menu("Tests");
            Menu recordingMenu = new Menu("Recording");
            popup.getItems().addAll(clearMenu, triggerMenu, docsMenu, testsMenu, recordingMenu);

            MenuItem triggerBenchMarks = new MenuItem("Benchmarks");
            triggerBenchMarks.setOnAction(e -> {
                try {
                    // Runs the JMH benchmark class inside this process without forking, with 1
                    // warmup and 5 measured iterations. Errors are only printed.
                    org.openjdk.jmh.Main.main(new String[]{
                            "-f", "0",  // No forking
                            "-i", "5",  // 5 iterations
                            "-wi", "1", // 1 warmup iteration
                            "-p", "jmh.server.port=12662", // port used by JMH for its communication
                            "app._benchmarks.MainBenchmark"
                    });
                } catch (Exception err) {
                    err.printStackTrace();
                }
            });
            triggerMenu.getItems().add(triggerBenchMarks);

            MenuItem triggerObsSettings = new MenuItem("Open OBS Settings");
            triggerObsSettings.setOnAction(e -> {
                // Opens the settings tab at the section keyed "obs".
                ref.openSettingsTab("obs");
            });
            triggerMenu.getItems().add(triggerObsSettings);

            Menu triggerEventsMenu = new Menu("Events");
            triggerMenu.getItems().add(triggerEventsMenu);

            // Posts a simulated raid event with fixed sample names and an amount of 30. In "to me"
            // the current channel id is the raid target; in "from me" it is the raider.
            // Subscribers of TwitchNewRaidMessage receive it like any other raid event.
            triggerEventsMenu.getItems().add(createItem("Twitch Raid to me", e -> {
                LocalStates localState = new LocalStates();

                localState.add(TwitchStates.LOCAL_STATE_RAID_TO_USER_ID.code, TwitchApi.getChannelId());
                localState.add(TwitchStates.LOCAL_STATE_RAID_TO_LOGINNAME.code, "exampledevchannel");
                localState.add(TwitchStates.LOCAL_STATE_RAID_TO_USERNAME.code, "ExampleDevChannel");

                localState.add(TwitchStates.LOCAL_STATE_RAID_USER_ID.code, "1234567890");
                localState.add(TwitchStates.LOCAL_STATE_RAID_LOGINNAME.code, "testlogin");
                localState.add(TwitchStates.LOCAL_STATE_RAID_USERNAME.code, "TestLogin");
                localState.add(TwitchStates.LOCAL_STATE_RAID_AMOUNT.code, "30");

                TwitchNewRaidMessage msg = new TwitchNewRaidMessage("ExampleDevChannel", "30");
                msg.setEventType("ON_TWITCH_NEW_RAID_EVENT");
                msg.setLocalStates(localState);

                PubSub.get().post(msg);
            }));

            triggerEventsMenu.getItems().add(createItem("Twitch Raid from me", e -> {
                LocalStates localState = new LocalStates();

                localState.add(TwitchStates.LOCAL_STATE_RAID_USER_ID.code, TwitchApi.getChannelId());
                localState.add(TwitchStates.LOCAL_STATE_RAID_LOGINNAME.code, "exampledevchannel");
                localState.add(TwitchStates.LOCAL_STATE_RAID_USERNAME.code, "ExampleDevChannel");

                localState.add(TwitchStates.LOCAL_STATE_RAID_TO_USER_ID.code, "1234567890");
                localState.add(TwitchStates.LOCAL_STATE_RAID_TO_LOGINNAME.code, "testlogin");
                localState.add(TwitchStates.LOCAL_STATE_RAID_TO_USERNAME.code, "TestLogin");
                localState.add(TwitchStates.LOCAL_STATE_RAID_AMOUNT.code, "30");

                TwitchNewRaidMessage msg = new TwitchNewRaidMessage("ExampleDevChannel", "30");
                msg.setEventType("ON_TWITCH_NEW_RAID_EVENT");
                msg.setLocalStates(localState);

                PubSub.get().post(msg);
            }));

            docsMenu.getItems().add(createItem("Generate Action Docs", e -> {
                DocTools.generateActionsDocs();
            }));

            Menu testToolsMenu = new Menu("Tools");
            testsMenu.getItems().add(testToolsMenu);
            testsMenu.getItems().add(new SeparatorMenuItem());
            // Prepares the test window layout or runs test batches through TestSuite.
            testsMenu.getItems().add(createItem("Prepare Standard", e -> TestSuite.setToTestWindow()));
            testsMenu.getItems().add(createItem("Run All Tests", e -> TestSuite.runAllTests()));
            testsMenu.getItems().add(new SeparatorMenuItem());
            testsMenu.getItems().add(createItem("Run 4.3 Tests", e -> TestSuite.runTests_v403000()));

            testToolsMenu.getItems().add(createItem("Mouse Location Popup", e -> {
                MouseLocationStage mouseLocationStage = new MouseLocationStage();
                mouseLocationStage.show();
                mouseLocationStage.startTracking();
            }));

            // Flips isRecordingModeOn to its opposite value.
            recordingMenu.getItems().add(createItem("Toggle Recording Mode", e -> {
                ref.isRecordingModeOn.getAndSet(!ref.isRecordingModeOn.get());
            }));

            popup.show(devButton, devButton.getLayoutX() + getX() + devButton.getParent().getLayoutX(), getY() + devButton.getHeight());
        });

        return devButton;
    }

    /**
     * On Linux it only flips setMaximized and relies on the width listener for the redraw.
     * Elsewhere, maximizing first stores the width for the drag-restore, then sizes the stage to
     * the visual bounds of the first screen the window overlaps and marks it maximized. Visual
     * bounds leave out the taskbar or dock. Both non-Linux paths redraw without keeping buttons.
     */
    private void toggleMaximize() {
        if (OSUtils.isLinuxOs()) {
            if (isMaximized()) {
                setMaximized(false);
            } else {
                setMaximized(true);
            }
        } else {
            if (isMaximized()) {
                setMaximized(false);
            } else {
                stageNonMaximizedWidth = getWidth();

                Rectangle2D window =
                        new Rectangle2D(getX(),
                                getY(),
                                getWidth(),
                                getHeight());
                Screen current = Screen.getScreensForRectangle(window).get(0);
                Rectangle2D primaryScreenBounds = current.getVisualBounds();

                setX(primaryScreenBounds.getMinX());
                setY(primaryScreenBounds.getMinY());
                setWidth(primaryScreenBounds.getWidth());
                setHeight(primaryScreenBounds.getHeight());

                setMaximized(true);
            }
            updateVisuals(false);
        }
    }

    private void test() {
        Platform.runLater(() -> {
            Tools.sleep(100);

            System.err.println("Linux Maximize refresh");
            System.err.println("Windo width: " + getWidth());

            updateVisuals(false);
        });

    }

    /**
     * Returns the centre view of the selected tab, or null when the tab was unloaded or has no
     * centre. Every centre that loadTab sets must be a BaseMainScreenView for the cast to hold.
     */
    private BaseMainScreenView getCurrentScreen() {
        Tab selectedTab = mainMenuTabPane.getSelectionModel().getSelectedItem();
        BorderPane bp = (BorderPane) selectedTab.getContent();
        if (bp != null && bp.getCenter() != null) {
            return (BaseMainScreenView) bp.getCenter();
        }

        return null;
    }

    /**
     * Reads the code and name before deferring. On the JavaFX thread, when Api reports the pair as
     * not allowed, Windows shows a tray balloon through the first tray icon, and a pinned
     * notification is added on every OS.
     */
    @Subscribe
    public void onUnsecureCommunicationEvent(UnsecureCommunicationEvent event) {
        String secureConnectionCode = event.getAppCode();
        String secureConnectionName = event.getDeviceName();

        Platform.runLater(() -> {
            if (Api.checkIfConnectionNotAllowedByCode(secureConnectionName, secureConnectionCode)) {
                if (OSUtils.isWindowsOs() && SystemTray.isSupported() && SystemTray.getSystemTray().getTrayIcons().length > 0) {
                    SystemTray.getSystemTray().getTrayIcons()[0].displayMessage("Touch Portal", "Blocked connection from device '" + event.getDeviceName() + "' with code " + event.getAppCode() + ". Click to open Touch Portal.", TrayIcon.MessageType.INFO);
                }
                addSecureConnectionMessage(secureConnectionCode, secureConnectionName);
            }
        });
    }

    /**
     * Logs the error and, where the system tray holds this program's icon, shows it as an error
     * balloon there, so it is seen while the window is hidden.
     */
    public void showTrayError(String title, String message) {
        Logger.get().logError("System", title + ": " + message);
        if (SystemTray.isSupported() && SystemTray.getSystemTray().getTrayIcons().length > 0) {
            SystemTray.getSystemTray().getTrayIcons()[0].displayMessage(title, message, TrayIcon.MessageType.ERROR);
        }
    }

    private void addSecureConnectionMessage(String secureConnectionCode, String secureConnectionName) {
        Date today = new Date();

        Notification notification = new Notification();
        // The id joins code and name, so repeated attempts from the same device and code produce
        // the same id. The Allow action carries the code and name and closes the notification
        // centre when used. A null name or code appears as "Device" or "Unknown Code" in the
        // message.
        notification.setId("SECURE_CODE_" + secureConnectionCode + secureConnectionName);
        notification.setTitle(Messages.getString("SecureConnection.title"));
        notification.setMessage(Messages.getString("SecureConnection.message", (secureConnectionName != null ? secureConnectionName : "Device"), (secureConnectionCode != null ? secureConnectionCode : "Unknown Code")));
        notification.setDateCreated(today);
        notification.setDateLastUpdated(today);
        notification.setImportanceLevel(2);
        notification.setRead(false);
        notification.setPinnedToTop(true);
        notification.setOriginId("TP");
        notification.addCustomAction(new NotificationAction.Builder()
                .id("1")
                .name(Messages.getString("Generic_allow"))
                .type(60)
                .addData(secureConnectionCode, secureConnectionName)
                .shouldCloseNotificationCenter(true)
                .build());

        NotificationManager.get().addNotification(notification);
    }

    /**
     * Bus handler; the panel update runs on the JavaFX thread.
     */
    @Subscribe
    public void onVersionPopup(UpdateVersionMessageEvent event) {
        Platform.runLater(() -> handleFullVersionPopup());
    }

    /**
     * Toggles the free panel on the selected tab's right-hand info view, passing true when pro has
     * not been used before and false otherwise. Only tabs 0 to 4 have such a view; other tabs are
     * left alone. The casts follow the right-hand view types that loadTab chooses, including the
     * expert-mode switch on tab 0, so the two must change together.
     */
    private void handleFullVersionPopup() {
        boolean shouldShow = !MultiConnectionManager.get().hasBeenUsingProInThePast();

        int index = mainMenuTabPane.getSelectionModel().getSelectedIndex();
        Tab selectedTab = mainMenuTabPane.getSelectionModel().getSelectedItem();
        BorderPane bp = (BorderPane) selectedTab.getContent();
        if (bp != null) {

            switch (index) {
                case 0: // pages
                    if (Pref.get().isExpertMode()) {
                        // In expert mode the toggle and a redraw are deferred once more, to a
                        // later pulse.
                        Optional.ofNullable((PageInfoPlugAndPlayActionsView) bp.getRight())
                                .ifPresent(it -> Platform.runLater(() -> {
                                    it.toggleFreePanel(shouldShow);
                                    it.updateVisuals();
                                }));
                    } else {
                        Optional.ofNullable((PageInfoView) bp.getRight())
                                .ifPresent(it -> it.toggleFreePanel(shouldShow));
                    }
                    break;

                case 1: // values
                    Optional.ofNullable((ValuesInfoView) bp.getRight())
                            .ifPresent(it -> it.toggleFreePanel(shouldShow));
                    break;

                case 2: // events
                    Optional.ofNullable((GlobalEventsInfoView) bp.getRight())
                            .ifPresent(it -> it.toggleFreePanel(shouldShow));
                    break;

                case 3: // templates
                    Optional.ofNullable((FlowsInfoView) bp.getRight())
                            .ifPresent(it -> it.toggleFreePanel(shouldShow));
                    break;

                case 4: // assets
                    Optional.ofNullable((AssetsInfoView) bp.getRight())
                            .ifPresent(it -> it.toggleFreePanel(shouldShow));
                    break;
            }
        }
    }

    /**
     * Adds a pinned notification naming the outdated device. The id ends in Date.getDay(), the
     * weekday from 0 to 6, so it is the same for any device on the same weekday.
     */
    @Subscribe
    public void onShowMessageNeedMobileUpdateEvent(ShowMessageNeedMobileUpdateEvent event) {
        Date today = new Date();

        Notification notification = new Notification();
        notification.setId("MOBILE_VERSION_DEPRECATED_" + today.getDay());
        notification.setTitle("Old not supported version detected");
        notification.setMessage("The device ( " + event.getMobileConnection().getDeviceName() + " ) you have connected runs on an old version of Touch Portal. Please update the mobile app to have full functionality. If you do not update you may experience issues while using Touch Portal.");
        notification.setDateCreated(today);
        notification.setDateLastUpdated(today);
        notification.setImportanceLevel(2);
        notification.setRead(false);
        notification.setPinnedToTop(true);
        notification.setOriginId("TP");

        NotificationManager.get().addNotification(notification);
    }

    /**
     * Open the proper page, button, template or global event from the deep link we received.
     */
    @Subscribe
    public void onDeepLink(DeepLink deeplink) {
        // Type 1001 opens a page, 1002 a button on a page, 1003 a global event and 1004 a flow,
        // each on the JavaFX thread. Other types are ignored.
        if (deeplink.getType() == 1001) {
            Platform.runLater(() -> {
                switchTabTo(0);
                setPageByPath(deeplink.getId());
                TemplatePage p = PageManager.get().getPage(deeplink.getId());

                // Checks for an upgrade warning after opening the page. The first branch runs when
                // there are at least 3 pages and the unlimited-pages message has not been shown
                // this session, or when the page does not exist or is 4 columns by 2 rows; inside
                // it, the pages warning shows only if more than 2 pages exist. Any other case
                // shows the bigger-grid warning. Example: 5 pages, message already shown, page
                // 5×3 → grid warning; 2 pages, page 4×2 → first branch, no popup.
                if (PageManager.get().getPageCount() >= 3 && !UpgradePopup.hasShownMessageThisSession(1, ProUpgradeModel.getOptionIdForUnlimitedPages()) || p == null || (p.getColumns() == 4 && p.getRows() == 2)) {
                    if (PageManager.get().getPageCount() > 2) {
                        UpgradePopup.showWarning(
                                3,
                                ProUpgradeModel.getProUpgradeWarningInfo(
                                        ProUpgradeModel.getOptionIdForUnlimitedPages()
                                ).setDetailedMessage(
                                        Messages.getString("ProUpgrade.msg_multiple_pages_needs_pro")
                                ),
                                false, false);
                    }
                } else {
                    UpgradePopup.showWarning(
                            3,
                            ProUpgradeModel.getProUpgradeWarningInfo(
                                    ProUpgradeModel.getOptionIdForBiggerGridSizes()
                            ).setDetailedMessage(
                                    Messages.getString("ProUpgrade.msg_change_grid_size_needs_pro")
                            ),
                            false, false);
                    return;
                }
            });
        } else if (deeplink.getType() == 1002) {
            // Loads tab 0's views, then opens the page and the button at the link's grid location
            // when the pages view is the current screen.
            Platform.runLater(() -> {
                switchTabTo(0);
                BaseMainScreenView view = getCurrentScreen();
                if (view != null && view instanceof PagesView) {
                    PagesView pageView = (PagesView) view;
                    pageView.setNewPage(deeplink.getId());
                    pageView.openButton(deeplink.getLocation().x, deeplink.getLocation().y);
                }
            });
        } else if (deeplink.getType() == 1004) {
            // select(3) fires that tab's selection handler, then reloadTab rebuilds the tab. The
            // lookup is deferred once more so the new screen exists when queried. The id must be
            // an optional minus sign followed by digits: "42" becomes 42, while "abc" becomes null
            // and only an error is logged.
            Platform.runLater(() -> {
                mainMenuTabPane.getSelectionModel().select(3);
                reloadTab();
                updateVisuals(false);
                Integer searchId = (deeplink.getId() != null && deeplink.getId().matches("-?\\d+")) ? Integer.valueOf(deeplink.getId()) : null;
                if (searchId != null) {
                    Platform.runLater(() -> {
                        BaseMainScreenView view = getCurrentScreen();
                        if (view != null && view instanceof TemplatesScreen) {
                            TemplatesScreen flowView = (TemplatesScreen) view;
                            GlobalFlowWithPathInfo info = TemplateManager.get().getFlowInfoById(searchId);
                            if (info != null) {
                                flowView.navigateToFlowPathAndOpen(info);
                            } else {
                                Logger.get().logError("Events", "Could not open Global Event '" + deeplink.getId() + "'");
                            }
                        }
                    });
                } else {
                    Logger.get().logError("System", "Failed to find the given Flow with id '" + deeplink.getId() + "'. Is this a number?");
                }
            });
        } else if (deeplink.getType() == 1003) {
            // Same sequence as the flow link, on tab 2, with the lookup done through
            // GlobalEventManager.
            Platform.runLater(() -> {
                mainMenuTabPane.getSelectionModel().select(2);
                reloadTab();
                updateVisuals(false);
                Integer searchId = (deeplink.getId() != null && deeplink.getId().matches("-?\\d+")) ? Integer.valueOf(deeplink.getId()) : null;
                if (searchId != null) {
                    Platform.runLater(() -> {
                        BaseMainScreenView view = getCurrentScreen();
                        if (view != null && view instanceof GlobalEventsScreen) {
                            GlobalEventsScreen globalEventsView = (GlobalEventsScreen) view;
                            GlobalEventWithPathInfo info = GlobalEventManager.get().getEventInfoById(searchId);
                            if (info != null) {
                                globalEventsView.navigateToEventPathAndOpen(info);
                            } else {
                                Logger.get().logError("Events", "Could not open Global Event '" + deeplink.getId() + "'");
                            }
                        }
                    });
                } else {
                    Logger.get().logError("System", "Failed to find the given event with id '" + deeplink.getId() + "'. Is this a number?");
                }
            });
        }
    }

    /**
     * Test helper. It returns false when the page is unknown or the pages view is not current.
     * Otherwise it queues the page switch on the JavaFX thread and returns true before the switch
     * happens.
     */
    public boolean testHelperOpenPage(String pagePath) {
        TemplatePage p = PageManager.get().getPage(pagePath);
        if (p == null) {
            return false;
        }

        BaseMainScreenView view = getCurrentScreen();
        if (view != null && view instanceof PagesView) {
            PagesView pageView = (PagesView) view;

            Platform.runLater(() -> {
                pageView.setNewPage(pagePath);
            });
            return true;
        }

        return false;
    }

    /**
     * Returns the live list, so callers' changes affect the stored edits.
     */
    public ArrayList<ImageAdjustmentModel> getClipboardIconEdits() {
        return clipboardIconEdits;
    }

    /**
     * Replaces the contents by copying elements, so later changes to the passed list do not alter
     * this one.
     */
    public void setClipboardIconEdits(ArrayList<ImageAdjustmentModel> clipboardIconEdits) {
        this.clipboardIconEdits.clear();
        this.clipboardIconEdits.addAll(clipboardIconEdits);
    }

    /**
     * Only expert mode uses the plug-and-play panel, so other modes return early. The panel
     * reloads only if it is the right-hand view of the selected tab.
     */
    @Subscribe
    public void onPremadeControlsIconReceivedMsg(OnPremadeControlsIconReceivedMsg msg) {
        if (!Pref.get().isExpertMode()) {
            return;
        }

        Tab selectedTab = mainMenuTabPane.getSelectionModel().getSelectedItem();
        BorderPane bp = (BorderPane) selectedTab.getContent();
        if (bp != null && bp.getRight() instanceof PageInfoPlugAndPlayActionsView) {
            PageInfoPlugAndPlayActionsView pv = (PageInfoPlugAndPlayActionsView) bp.getRight();
            pv.reloadPmc();
        }
    }

    /**
     * Forwarded only while the settings view is the current screen; otherwise the event is
     * dropped.
     */
    @Subscribe
    public void onSettingsItemChangedEvent(SettingsItemChangedEvent msg) {
        BaseMainScreenView view = getCurrentScreen();
        if (view instanceof SettingsView) {
            SettingsView settingsView = (SettingsView) view;

            if (settingsView != null) {
                settingsView.onSettingsItemChangedEvent();
            }
        }
    }

    /**
     * On the JavaFX thread, a non-blank plugin name opens that plugin's section and takes priority
     * over the full-reset flag. Otherwise the view does a full reload or a plain refresh.
     */
    @Subscribe
    public void onNotifySettingsRequiresRefresh(NotifySettingsRequiresRefresh msg) {
        BaseMainScreenView view = getCurrentScreen();
        if (view instanceof SettingsView) {
            SettingsView settingsView = (SettingsView) view;

            if (settingsView != null) {
                Platform.runLater(() -> {
                    if (!msg.getPluginName().isBlank()) {
                        settingsView.showSectionForPlugin(msg.getPluginName());
                    } else if (msg.requiresFullReset()) {
                        settingsView.notifySettingsFullReload();
                    } else {
                        settingsView.notifySettingsRequiresRefresh();
                    }
                });
            }
        }
    }

    /**
     * A finished backup refreshes the settings view if it is showing.
     */
    @Subscribe
    public void onBackupDoneMessage(BackupDoneMessage msg) {
        BaseMainScreenView view = getCurrentScreen();
        if (view instanceof SettingsView) {
            SettingsView settingsView = (SettingsView) view;

            if (settingsView != null) {
                settingsView.notifySettingsRequiresRefresh();
            }
        }
    }

    @Subscribe
    public void onNotifyAppRequiresFullReload(NotifyAppRequiresFullReload msg) {
    }

    @Subscribe
    public void onFileInfoReceivedMsg(FileInfoReceivedMsg msg) {
        lastRequestedFileInfoText = msg.getFileInfo();
    }

    public String getLastRequestedFileInfoText() {
        return lastRequestedFileInfoText;
    }

    /**
     * Resets the stored text to empty; it takes no argument.
     */
    public void setLastRequestedFileInfoText() {
        lastRequestedFileInfoText = "";
    }

    /**
     * Refuses with an error popup when the wifi and USB ports are equal, or when the wifi port is
     * 12134, with a different message depending on whether the old port is 12135. Otherwise it
     * encodes the text as a 300 by 300 QR code with error correction level L, converts the ZXing
     * BitMatrix to an AWT image and then to a JavaFX image, and shows it. Encoding errors only
     * print a stack trace.
     */
    private void showQRCodePopup(String text) {
        // check if settings are allowed to connect:
        int wifiPort = Pref.get().getPortWifi();
        int usbPort = Pref.get().getPortUsb();
        int oldPort = Pref.get().getPortOld();

        if (wifiPort == usbPort) {
            TpPopup.createErrorMessageAndShow(this, Messages.getString("QrPopup.SanityChecks.msg_usb_and_wifi_same_port"));
            return;
        } else if (wifiPort == 12134 && oldPort != 12135) {
            TpPopup.createErrorMessageAndShow(this, Messages.getString("QrPopup.SanityChecks.msg_wifi_port_is_old_safe"));
            return;
        } else if (wifiPort == 12134 && oldPort == 12135) {
            TpPopup.createErrorMessageAndShow(this, Messages.getString("QrPopup.SanityChecks.msg_wifi_port_is_old_unsafe"));
            return;
        }

        try {

            QRCodeWriter qrCodeWriter = new QRCodeWriter();

            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L); // Set error correction level

            BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, 300, 300, hints);

            // Convert to a BufferedImage
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);

            // Convert to JavaFX Image
            WritableImage qrImage = SwingFXUtils.toFXImage(bufferedImage, null);

            // Display via ImageView
            ImageView imageView = new ImageView(qrImage);
            TpPopupQr.createAndShow(this, imageView);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Selects tab 7, whose handler loads the settings view, then rebuilds it and clicks a section:
     * "obs" goes to index 7 and "twitch" to index 8. Any other value leaves the default section.
     * Tab 7 exists only when DebugTools enables settings as a tab.
     */
    public void openSettingsTab(String section) {
        Platform.runLater(() -> {
            mainMenuTabPane.getSelectionModel().select(7);
            reloadTab();
            updateVisuals(false);

            BaseMainScreenView view = getCurrentScreen();
            if (view instanceof SettingsView) {
                SettingsView settingsView = (SettingsView) view;

                if (settingsView != null) {
                    switch (section) {
                        case "obs":
                            settingsView.clickOnSectionAtIndex(7);
                            break;
                        case "twitch":
                            settingsView.clickOnSectionAtIndex(8);
                            break;
                    }
                }
            }
        });
    }

    /**
     * On Windows only, each JSON entry's "process" path is cut to its file name, so
     * "C:\Apps\tool.exe" becomes "tool.exe", and passed with its "title" to WindowsApi. optString
     * yields an empty string for missing keys. The forcing flag is cleared afterwards, even when
     * the list is null.
     */
    @Subscribe
    public void onListOfProcInfoAvailableMsg(ListOfProcInfoAvailableMsg msg) {
        if (OSUtils.isWindowsOs()) {
            ArrayList<String> processList = new ArrayList<>();

            JSONArray list = msg.getProcinfoList();
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject procInfoJson = list.getJSONObject(i);
                    if (procInfoJson != null) {
                        String proc = procInfoJson.optString("process");
                        String title = procInfoJson.optString("title");

                        String file = new File(proc).getName();
                        WindowsApi.updateOpenWindowsList(file, title);
                    }
                }
            }

            WindowsApi.isForcingProcessUpdate.set(false);
        }

    }

    /**
     * On macOS only, each bundle id string is added to MacOs's active list, then the forcing flag
     * is cleared, even when the list is null.
     */
    @Subscribe
    public void onListOfActiveBundleIdsAvailableMsg(ListOfActiveBundleIdsAvailableMsg msg) {
        if (OSUtils.isMacOs()) {
            ArrayList<String> processList = new ArrayList<>();

            JSONArray list = msg.getJsonArray();
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    String bundleId = list.getString(i);
                    MacOs.get().addActiveBundleId(bundleId);
                }
            }

            MacOs.isForcingProcessUpdate.set(false);
        }

    }
}
