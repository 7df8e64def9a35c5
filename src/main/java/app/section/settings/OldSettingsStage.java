/*
 * Builds an undecorated settings window in which a tree on the left picks a section and each
 * showSection method rebuilds the center pane from scratch. Edits stay in the control fields until
 * saveSettingsTemporary copies them into the setting buffers, which happens on every section
 * switch and again at save, so each rebuilt section is seeded from those buffers. loadSettings
 * fills the buffers and the old snapshots from Pref. saveSettings validates, writes each group
 * back through its save method and compares against the snapshots to decide on restart notices or
 * reconnects, then unregisters from PubSub and hides. Plugin permissions, backups and device
 * revokes act at once when clicked, outside that buffer.
 */
package app.section.settings;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.alert.TPAlertInfo;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.api.actions.ActionManagerV2;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.localevents.ActionThemeHasChangedMsg;
import app.core.localevents.BackupDoneMessage;
import app.core.logging.Logger;
import app.core.objects.InfoListItem;
import app.core.objects.IntStringPair;
import app.core.objects.RichToolTipInfo;
import app.core.pages.PageManager;
import app.core.themes.AppThemeManager;
import app.core.themes.ThemeUtil;
import app.core.update.AppCheckNewVersionAvailable;
import app.core.update.AppUpdater;
import app.core.utilities.Pref;
import app.core.views.InfoListCell;
import app.core.views.RichToolTip;
import app.core.views.Switch;
import app.core.views.TextFieldWithButton;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.hue.PhilipsHueBridge;
import app.integrations.hue.PhilipsHueConnectingStage;
import app.integrations.lightroom.Lightroom;
import app.integrations.obs.v2.Obs;
import app.integrations.photoshop.Photoshop;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.msg.TwitchEventSubDisconnectedMessage;
import app.mainscreen.MainStage;
import app.sdk.Plugin;
import app.sdk.Sdk;
import app.sdk.settings.PluginSettingItem;
import app.sdk.stages.ImportPluginProgressStage;
import app.section.settings.sections.SettingsSectionAdobePhotoshop;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.utils.CryptoUtils;
import app.utils.FileUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.LanguageUtil;
import app.utils.MouseUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.SettingsUtil;
import app.utils.SystemInfo;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Optional;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance registers itself with PubSub in init and stays registered until cleanUp runs. The
 * cancel, save and Escape paths call cleanUp, so a maintainer adding another close path should
 * decide whether it also needs cleanUp.
 */
public class OldSettingsStage extends Stage {

	/**
	 * Width of every labeled row built by the add helpers. The control on the right of each row is
	 * fixed to WIDTH_CONTROL_WORKING_AREA, so with 380 and 150 the label on the left has the
	 * remaining 230 pixels.
	 */
	private int WIDTH_WORKING_AREA = 380; // horizontal 380
	private int WIDTH_CONTROL_WORKING_AREA = 150;

	/**
	 * Alias of the window for the anonymous EventHandler classes below, where this would refer to
	 * the handler object instead of the stage.
	 */
	private OldSettingsStage ref = this;
	/**
	 * Scene-relative point of the last title bar press, recorded by setDraggable and subtracted
	 * from the screen position while dragging so the window keeps the same grab point.
	 */
	private double xOffset = 0;
	private double yOffset = 0;

	/* user updateable controls */
	private TextField editPort;
	/**
	 * Like editPort, these fields point at the controls of the last built instance of their
	 * section and stay null until that section is first shown. Every reader, saveSettingsTemporary
	 * above all, checks for null first. After a section is replaced the field still points at the
	 * detached control, whose value still matches its buffer, so reading it again is harmless.
	 */
	private TextField editPortUsb;
	private TextField editObsPort;
	private TextField editObsIp;
	private PasswordField editObsPw;
	private TextField editXsplitPort;
	private TextField editTwitchChatToken;
	private TextField editTwitchAccessToken;
	private ComboBox<String> comboLanguage;
	private ComboBox<String> comboThemeColors;
	private ComboBox<String> comboTheme;
	private Switch cbStartAtWindowsBoot;
	private Switch cbStartAtWindowsBootMinimized;
	private Switch cbIsSecure;
	private Switch cbNoFirewallCheck;
	private Switch cbShowTagsAsElements;
	private Switch cbCreateBackButtons;
	private Switch cbShowButtonContentCounters;
	private Switch switchLightroomEnable;
	private ListView<InfoListItem> infoListview;
	private ComboBox<IntStringPair> autoNavigationWhenEditingCombobox;
	private ComboBox<IntStringPair> handleIncomingConnectionCombobox;
	private TextFieldWithButton backupFolderControl;

	/* not updatable by user: */
	private int oldPortNumber;
	/**
	 * Snapshots taken in init and loadSettings. The save methods compare the buffered values
	 * against them to decide whether to show a restart notice or rewrite the startup entry, so
	 * they must be captured before any edit is buffered.
	 */
	private int oldPortNumberUsb;
	private boolean oldStartUpAtBootStatus;
	private int oldXsplitPortNumber;
	/**
	 * Parent of the section entries; its children's localized labels are what changeSettingsView
	 * matches against.
	 */
	private TreeItem<String> rootNode;
	/**
	 * Layout whose center every showSection method replaces; top, left and bottom are set once in
	 * init.
	 */
	private BorderPane root;
	private boolean oldStartUpMinimized;
	private boolean oldShowContentButtons;

	/* Settings to store small edits, only save all on save click */
	private int settingTouchPortalPort = 0;
	/**
	 * Buffers between the controls and Pref. The initial values here only matter until
	 * loadSettings runs in init, which overwrites most of them before any section is built.
	 */
	private int settingTouchPortalPortUsb = 0;
	private int settingObsPort = 4455;
	private int settingXsplitPort = 8889;
	private String settingsObsIp = "localhost";
	private String settingObsPw = "";
	/**
	 * Values as loaded; saveOBS compares them with the buffered values, the address ignoring case,
	 * to decide whether a reconnect is needed.
	 */
	private String settingsObsIpOld = "localhost";
	private String settingObsPwOld = "";
	private String settingLanguage = "English";
	private String settingColorTheme = "";
	private String settingActionTheme = "";
	private String settingChatToken = "";
	private String settingAccessToken = "";
	private String oldTwitchChatToken = "";
	private String oldTwitchAccessToken = "";
	private String settingsPhotoshopIp = "127.0.0.1";
	private String settingPhotoshopPw = "";
	private int settingPhotoshopPort = 49494;
	private TextField editPhotoshopIp;
	private PasswordField editPhotoshopPw;
	/**
	 * Values as loaded; savePhotoshop compares them, ignoring case, with the buffered values
	 * before writing anything, to decide on a reconnect.
	 */
	private String oldPhotoshopIp = "127.0.0.1";
	private String oldPhotoshopPw = "";
	/**
	 * Folder chosen in the general section. saveSettings moves the backups when this differs from
	 * oldSettingBackupPath, ignoring case, and the user confirms.
	 */
	private String settingBackupsPath = Api.getBackupFolder();
	private String oldSettingBackupPath = Api.getBackupFolder();
	private boolean settingShouldStartUpAtBoot = false;
	private boolean settingShouldStartUpAtBootMinimized = false;
	private boolean settingIsSecureConnection = false;
	private boolean settingDoNotCheckFirewall = false;
	private boolean settingAutoConnectObs = false;
	private boolean settingAutoCreateBackButtonsForNewPages = false;
	private boolean settingsShowTagsAsElements = true;
	private boolean settingShowButtonContentCounters = false;
	private boolean settingLightroomEnabled = false;
	/**
	 * Key of the IntStringPair picked in the general section: 0, 1, or 2, where 2 is offered only
	 * on Windows. saveOtherSettings stores it and saveSettings passes it to PageManager.
	 */
	private int settingAutoNavigateWhenEditing = 0;
	private int settingHandleIncomingConnection = 0; // 0 = off/reject, 1 = allow/accept

	/* Custom Settings */
	private String dataFolderLocation = Api.getBaseDir();

	/* List data */
	private ArrayList<InfoListItem> infoData = new ArrayList<>();
	/**
	 * Names of plugins whose setting items were edited. The contains checks in every listener keep
	 * each name at most once, and saveSettings hands the list to Sdk.sendUpdatedSettingsFor.
	 */
	private ArrayList<String> pluginsSettingsUpdated = new ArrayList<>();
	
	/* Themes system */
	private ArrayList<SettingPremadeControlTheme> settingsPremadeControlThemes = new ArrayList<>();
	/**
	 * Non-null only once the visuals section has been built. saveSettings persists the theme list
	 * only in that case, so a session that never opens that section leaves the stored themes
	 * untouched.
	 */
	private VBox themeSettingsContainer = null;
	/**
	 * Editor area for the selected theme, created once and then reused; loadTheme clears and
	 * refills it.
	 */
	private VBox themeSetup = null;
	private ComboBox<String> pmcThemesCombo = null;
	/**
	 * Name of the theme last renamed through the editor. The combo action skips loading when its
	 * value equals this, and a mouse click on the combo clears it so that picking the same name
	 * again reloads the editor.
	 */
	private String currentPmcTheme = "";
	
	/* initial deeplink sub section */
	private int deeplink = -1;

	/**
	 * Matches seven colon-terminated groups of one to four hex digits followed by an eighth group,
	 * the compressed forms with a double colon between or around groups, a lone colon, or a double
	 * colon.
	 */
	private static final Pattern IPV6_PATTERN = SettingsSectionAdobePhotoshop.IPV6_PATTERN;

	/**
	 * Opens the settings with the general section shown.
	 */
	public OldSettingsStage() {
		// The field deeplink is still -1 here, so the switch in init falls through to the general
		// section.
		init(deeplink);
	}
	
	/**
	 * Opens the settings with the section of the given deeplink id shown.
	 */
	public OldSettingsStage(int deeplink) {
		// Ids 20 and 21 open the sections built by showSectionObs and showSectionTwitch; any other
		// value opens the general section. The id is kept, and saveTwitch treats 21 as a reason to
		// post a disconnect message.
		init(deeplink);
	}

	private void init(int deeplink) {
		// tell the frame that we don't want a default frame window. This is
		// required because otherwise, we would have two window title bars.
		initStyle(StageStyle.UNDECORATED);
		// Registration lets onBackupDoneMessage receive BackupDoneMessage posts; cleanUp undoes
		// it.
		PubSub.get().register(this);
		oldPortNumber = Pref.get().getPortWifi();
		oldPortNumberUsb = Pref.get().getPortUsb();
		oldXsplitPortNumber = Pref.get().getXsplitPort();
		dataFolderLocation = Pref.get().getDataFolderLocation();

		/* base container for styling baseStageV2 */
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStageV2");
		stageContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
		// The buffers must be loaded before any section is built, because the section builders
		// seed their controls from them.
		this.loadSettings();

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("SettingsFrame.Screen_Title"));
		this.setDraggable(titleBar);

		root = new BorderPane();
		// The bottom bar holds cancel and save, and the left side holds the section tree. The
		// right side is an empty box from getRightControls.
		root.setBottom(addActionBottomControls());
		root.setTop(titleBar);
		root.setLeft(getLeftControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, 700, 690);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);

		// Escape calls cleanUp and hides the window. Every key event that bubbles up to the
		// scene is consumed here, Escape or not.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ESCAPE) {
					cleanUp();
					ref.hide();
				}
				event.consume();
			}
		});

		// Position is computed by Tools.getStartLocation from MainStage.ref and the given size.
		Point pos = Tools.getStartLocation(MainStage.ref, 678, 690);
		setX(pos.x);
		setY(pos.y);

		// Starts the session with no pending plugin setting updates, so sendUpdatedSettingsFor
		// only sees names added while this window is open.
		pluginsSettingsUpdated.clear();

		/* sub section deeplink should open */
		switch (deeplink) {
		// This id is shown directly without going through changeSettingsView, so nothing is copied
		// into the buffers first; at this point the buffers are fresh from loadSettings anyway.
		case 20:
			showSectionObs();
			break;
		case 21:
			showSectionTwitch();
			break;
		default:
			showSectionGeneral();
			break;
		}
		// keep deeplink
		this.deeplink = deeplink;
	}

	/**
	 * Makes the given title bar move the window. Example: a press at scene point (100, 10)
	 * followed by a drag to screen point (600, 300) places the window at (500, 290), keeping the
	 * grab point under the cursor.
	 */
	public void setDraggable(final BorderPane root) {
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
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

	/**
	 * Both buttons get a preferred width of 2500 and Priority.ALWAYS, so the HBox shrinks them to
	 * equal halves of the available width instead of sizing them by their text.
	 */
	public HBox addActionBottomControls() {
		HBox pane = new HBox();
		pane.setAlignment(Pos.BOTTOM_RIGHT);

		Button btnCancel = new Button(Messages.getString("General_cancel"));
		btnCancel.setPrefWidth(2500);
		btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Nothing has been written to Pref yet, so cancelling discards every buffered
				// edit. Plugin permission toggles and removals, backups and revokes were already
				// applied when clicked.
				cleanUp();
				ref.hide();
			}
		});
		btnCancel.getStyleClass().add("tertiaryButton");

		Button btnAdd = new Button(Messages.getString("General_save"));
		btnAdd.setPrefWidth(2500);
		btnAdd.getStyleClass().add("primaryButton");
		btnAdd.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Saving first rejects equal Wi-Fi and USB port texts; saveSettings then does its
				// own range checks and may still abort.
				if (allUserSettingsCorrect()) {
					saveSettings();
				}
			}
		});

		pane.getChildren().add(btnCancel);
		pane.getChildren().add(btnAdd);

		HBox.setHgrow(btnCancel, Priority.ALWAYS);
		HBox.setHgrow(btnAdd, Priority.ALWAYS);

		HBox.setMargin(btnCancel, new Insets(5, 5, 5, 10));
		HBox.setMargin(btnAdd, new Insets(5, 10, 5, 5));

		return pane;
	}

	/**
	 * Compares the trimmed texts ignoring case, so "8080" and " 8080 " count as the same port and
	 * block saving. The check runs only once the general section has been built, which is when
	 * editPort becomes non-null.
	 */
	protected boolean allUserSettingsCorrect() {
		if (editPort != null) {
			if (editPort.getText().trim().equalsIgnoreCase(editPortUsb.getText().trim())) {
				TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("SettingsFrame.ErrMessage_portnumber_same"));
				return false;
			}

		}
		return true;
	}

	/**
	 * Builds the title and the section tree. Entries are identified later only by their localized
	 * label, so a new entry needs both a TreeItem here and a matching branch in
	 * changeSettingsView.
	 */
	private VBox getLeftControls() {
		VBox box = new VBox(0);
		box.prefHeight(Double.MAX_VALUE);

		Label title = new Label(Messages.getString("Settings.menu_title").toUpperCase());
		title.getStyleClass().add("titleAddActions");
		title.getStyleClass().add("whiteLabel");
		title.setPrefHeight(60);
		title.setMaxHeight(60);
		title.setMinHeight(60);
		box.getChildren().add(title);

		rootNode = new TreeItem<String>("Settings");

		ImageView iconGeneral = new ImageView(ImagePool.get().getImage("cat_general.png"));
		ImageView iconVisual = new ImageView(ImagePool.get().getImage("cat_visuals.png"));
		ImageView iconObs = new ImageView(ImagePool.get().getImage("cat_obs.png"));
		ImageView iconSecurity = new ImageView(ImagePool.get().getImage("cat_security.png"));
		ImageView iconxsplit = new ImageView(ImagePool.get().getImage("cat_xsplit.png"));
		ImageView iconTwitch = new ImageView(ImagePool.get().getImage("cat_twitch.png"));
		ImageView iconHue = new ImageView(ImagePool.get().getImage("cat_hue.png"));
		ImageView iconPhotoshop = new ImageView(ImagePool.get().getImage("cat_photoshop.png"));
		ImageView iconLightroom = new ImageView(ImagePool.get().getImage("cat_lightroom.png"));
		ImageView iconInfo = new ImageView(ImagePool.get().getImage("cat_info.png"));
		ImageView iconCredits = new ImageView(ImagePool.get().getImage("cat_credits.png"));
		ImageView iconBackup = new ImageView(ImagePool.get().getImage("cat_backup.png"));
		ImageView iconPlugins = new ImageView(ImagePool.get().getImage("cat_plugin.png"));

		rootNode.getChildren().add(new TreeItem<String>(Messages.getString("Settings.option.general"), iconGeneral));
		rootNode.getChildren().add(new TreeItem<String>(Messages.getString("Settings.option.security"), iconSecurity));
		rootNode.getChildren().add(new TreeItem<String>(Messages.getString("Settings.option.visual"), iconVisual));
		rootNode.getChildren().add(new TreeItem<String>(Messages.getString("Settings.option.obs"), iconObs));
		// The entry for showSectionXsplit exists only on Windows, matching the Windows-only call
		// to saveXsplitPortNumber in saveSettings.
		if (OSUtils.isWindowsOs()) {
			rootNode.getChildren().add(new TreeItem<String>(Messages.getString("Settings.option.xsplit"), iconxsplit));
		}
		rootNode.getChildren().add(new TreeItem<String>(Messages.getString("Settings.option.photoshop"), iconPhotoshop));
		rootNode.getChildren().add(new TreeItem<String>(Messages.getString("Settings.option.lightroom"), iconLightroom));
		rootNode.getChildren().add(new TreeItem<String>(Messages.getString("Settings.option.twitch"), iconTwitch));
		rootNode.getChildren().add(new TreeItem<String>(Messages.getString("Settings.option.philips_hue"), iconHue));
		rootNode.getChildren().add(new TreeItem<String>(Messages.getString("Settings.option.plugin"), iconPlugins));
		rootNode.getChildren().add(new TreeItem<String>(Messages.getString("Settings.option.backup"), iconBackup));
		rootNode.getChildren().add(new TreeItem<String>(Messages.getString("Settings.option.info"), iconInfo));
		rootNode.getChildren().add(new TreeItem<String>(Messages.getString("Settings.option.credits"), iconCredits));

		rootNode.setExpanded(true);

		TreeView<String> treeView = new TreeView<String>(rootNode);
		treeView.setShowRoot(false);
		treeView.setPrefHeight(558);
		treeView.setOnMouseClicked(new EventHandler<MouseEvent>() {
			public void handle(MouseEvent mouseEvent) {

				// Reacts only to single clicks whose picked node is a label's Text, or a TreeCell
				// that shows text. Clicks on empty rows or on other parts of a cell fall outside
				// this test, and double clicks are ignored.
				if (mouseEvent.getClickCount() == 1) {
					Node node = mouseEvent.getPickResult().getIntersectedNode();
					if (node instanceof Text || (node instanceof TreeCell && ((TreeCell<?>) node).getText() != null)) {
						TreeItem<String> item = treeView.getSelectionModel().getSelectedItem();
						if (item != null) {
							changeSettingsView(item.getValue());
						}
					}
				}
			}
		});
		box.getChildren().add(treeView);

		return box;
	}

	/**
	 * Copies the current section's edits into the buffers before the center is replaced, since the
	 * old controls are then detached. Matching uses the localized labels, so the general entry and
	 * any unmatched label both land in the final else branch.
	 */
	protected void changeSettingsView(String value) {
		saveSettingsTemporary();

		if (value.equals(Messages.getString("Settings.option.visual"))) {
			showSectionVisuals();
		} else if (value.equals(Messages.getString("Settings.option.obs"))) {
			showSectionObs();
		} else if (value.equals(Messages.getString("Settings.option.xsplit"))) {
			showSectionXsplit();
		} else if (value.equals(Messages.getString("Settings.option.photoshop"))) {
			showSectionPhotoshop();
		} else if (value.equals(Messages.getString("Settings.option.lightroom"))) {
			showSectionLightroom();
		} else if (value.equals(Messages.getString("Settings.option.twitch"))) {
			showSectionTwitch();
		} else if (value.equals(Messages.getString("Settings.option.philips_hue"))) {
			showSectionPhilipsHue();
		} else if (value.equals(Messages.getString("Settings.option.info"))) {
			showSectionInfo();
		} else if (value.equals(Messages.getString("Settings.option.plugin"))) {
			showSectionPlugin("");
		} else if (value.equalsIgnoreCase(Messages.getString("Settings.option.credits"))) {
			showSectionCredits();
		} else if (value.equalsIgnoreCase(Messages.getString("Settings.option.backup"))) {
			// The backup section is refused while moveBackupFolder's thread holds
			// isMovingBackupFolder. Otherwise it is built under a wait cursor, because building it
			// lists the backup folder on disk.
			if (SettingsUtil.isMovingBackupFolder.get()) {
				TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("SettingsFrame.msgs.cannot_access_because_moving_folder"));
			} else {
				Tools.runCodeWaitCursor(this.getScene(), new Runnable() {
					public void run() {
						showSectionBackup();
					}
				});
			}
		} else if (value.equalsIgnoreCase(Messages.getString("Settings.option.security"))) {
			showSectionSecurity();
		} else {
			showSectionGeneral();
		}
	}

	/**
	 * Only the on/off switch is editable here. Its state goes into settingLightroomEnabled on the
	 * next section switch or save, and saveLightroom applies it.
	 */
	private void showSectionLightroom() {
		VBox box = new VBox(15);
		addSectionTitle(box, Messages.getString("Settings.lightroom.title"));

		Label photoshopExplain = new Label(Messages.getString("Settings.lightroom.explain"));
		photoshopExplain.getStyleClass().add("SettingsExplanation");
		photoshopExplain.setWrapText(true);
		box.getChildren().add(photoshopExplain);

		this.addVerticalSpacer(box, 1);

		switchLightroomEnable = this.addLabeledSwitch(box, Messages.getString("Settings.lightroom.label_switch_turn_onoff"), WIDTH_WORKING_AREA);
		switchLightroomEnable.setState(settingLightroomEnabled);

		root.setCenter(box);
	}

	/**
	 * Appends one row for the plugin with its icon, name, version, a permission toggle, a remove
	 * button and, when plug or dev tools are on, a menu of maintenance actions. The toggle and the
	 * remove button act immediately instead of waiting for save.
	 */
	private void addMainPluginActions(VBox root, Plugin plugin) {
		HBox pluginContainer = new HBox(20);

		ImageView iconPlugin = null;
		// A custom icon is used only when its path is non-blank, the file exists and the path ends
		// in .png, ignoring case. Any other case falls back to the bundled plugin icon.
		if (plugin.getIconPath() != null && !plugin.getIconPath().trim().isEmpty()) {
			/* check if png file exists */
			File file = new File(plugin.getIconPath());
			if (file.exists() && plugin.getIconPath().trim().toLowerCase().endsWith(".png")) {
				iconPlugin = new ImageView(ImagePool.get().getImage(file, 24, 24, Color.WHITE));
			} else {
				iconPlugin = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/" + "cat_plugin.png")));
			}
		} else {
			// handle options of default
			iconPlugin = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/" + "cat_plugin.png")));
		}

		pluginContainer.getChildren().add(iconPlugin);
		HBox.setMargin(iconPlugin, new Insets(5, 0, 0, 0));

		VBox infoBox = new VBox();

		Label prefix = new Label(plugin.getName());
		prefix.getStyleClass().add("SettingsListItemText");
		JavaFXUtils.setNodeExactWidth(prefix, 180);
		infoBox.getChildren().add(prefix);

		Label version = new Label("version " + plugin.getVersion());
		version.getStyleClass().add("SettingsListItemSubText");
		JavaFXUtils.setNodeExactWidth(version, 180);
		infoBox.getChildren().add(version);

		pluginContainer.getChildren().add(infoBox);
		HBox.setHgrow(prefix, Priority.ALWAYS);

		String action = Messages.getString("SettingsFrame.plugin_revoke_btn");
		String actionTooltip = Messages.getString("SettingsFrame.plugin_revoke_tooltip");
		// The initial label reflects isRunning at build time. The handler re-checks isRunning on
		// every click and relabels the button after each confirmed change, so the label follows
		// the plugin's state.
		if (!plugin.isRunning()) {
			/* allow */
			actionTooltip = Messages.getString("SettingsFrame.plugin_allow_tooltip");
			action = Messages.getString("SettingsFrame.plugin_allow_btn");
		}

		Button handlePermissionButton = new Button(action);
		Tooltip tooltip = new Tooltip(actionTooltip);
		tooltip.setShowDelay(Duration.millis(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		handlePermissionButton.setTooltip(tooltip);
		handlePermissionButton.getStyleClass().add("SettingsButton");
		handlePermissionButton.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				// Revoking clears the allow flag before stopping, and allowing sets it before
				// starting. ActionManagerV2 is reloaded after either change so its actions are
				// rebuilt against the new plugin state.
				if (plugin.isRunning()) {
					/* revoke */
					if (MessageUtil.showYesNoMessage(Messages.getString("SettingsFrame.msg_sure_to_stop_plugin"))) {
						plugin.allow(false);
						plugin.stop();
						handlePermissionButton.setText(Messages.getString("SettingsFrame.plugin_allow_btn"));
						ActionManagerV2.get().load();
					}
				} else {
					/* allow */
					if (MessageUtil.showYesNoMessage(Messages.getString("SettingsFrame.msg_sure_to_start_plugin"))) {
						plugin.allow(true);
						plugin.start();
						handlePermissionButton.setText(Messages.getString("SettingsFrame.plugin_revoke_btn"));
						ActionManagerV2.get().load();
					}
				}
			}
		});
		pluginContainer.getChildren().add(handlePermissionButton);

		Image delImage = new Image(this.getClass().getResourceAsStream("/resources/" + "bckup_delete.png"), 16, 16, true, true);
		Button deletePluginButton = new Button();
		deletePluginButton.setGraphic(new ImageView(delImage));
		tooltip = new Tooltip(Messages.getString("SettingsFrame.plugin_remove_tooltip"));
		tooltip.setShowDelay(Duration.millis(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		deletePluginButton.setTooltip(tooltip);
		deletePluginButton.getStyleClass().add("SettingsButton");
		deletePluginButton.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				if (MessageUtil.showYesNoMessage(Messages.getString("SettingsFrame.msg_sure_to_remove_plugin"))) {
					// Removal first revokes and stops the plugin, then calls Pref.setPluginStarted
					// with its id and plugin.remove. The section is rebuilt later on the FX
					// thread, after this handler returns; removed plugins are skipped there, so
					// the row disappears.
					plugin.allow(false);
					plugin.stop();
					Pref.get().setPluginStarted(plugin.getId());
					plugin.remove();
					Platform.runLater(() -> {
						showSectionPlugin("");
					});

					ActionManagerV2.get().load();
				}
			}
		});
		pluginContainer.getChildren().add(deletePluginButton);
		HBox.setMargin(deletePluginButton, new Insets(5, 0, 0, 0));
		HBox.setMargin(handlePermissionButton, new Insets(5, 0, 0, 0));

		// The maintenance menu exists only when Pref reports plug tools or dev tools enabled. It
		// is built fresh on each click and shown at the mouse position reported by MouseUtils.
		if (Pref.get().isPlugTools() || Pref.get().isDevTools()) {
			Button pluginDevToolsButton = new Button("...");
			pluginDevToolsButton.getStyleClass().add("SettingsButton");
			pluginDevToolsButton.setOnAction(event -> {
				ContextMenu menu = new ContextMenu();

				MenuItem removePluginSettings = new MenuItem();
				removePluginSettings.setText("Remove All Plugin Settings");
				removePluginSettings.setOnAction(e -> {
					// Clears the settings both in the plugin object and in Pref under the plugin's
					// name, then rebuilds the section with this plugin preselected so the now
					// empty list is shown.
					plugin.getSettings().clear();
					Pref.get().clearPluginSetting(plugin.getName());
					Platform.runLater(() -> {
						showSectionPlugin(plugin.getName());
					});

				});
				menu.getItems().addAll(removePluginSettings);

				MenuItem defaultPluginSettings = new MenuItem();
				defaultPluginSettings.setText("Reset All Plugin Settings to default");
				defaultPluginSettings.setOnAction(e -> {
					// After resetting to defaults, the section is rebuilt with the same plugin
					// preselected so its fields show the default values.
					plugin.resetSettingsToDefault();
					Platform.runLater(() -> {
						showSectionPlugin(plugin.getName());
					});

				});
				menu.getItems().addAll(defaultPluginSettings);

				MenuItem killProcessPlugin = new MenuItem();
				killProcessPlugin.setText("Detach & Kill Process");
				killProcessPlugin.setOnAction(e -> {
					plugin.detachProcess();
				});
				menu.getItems().addAll(killProcessPlugin);

				MenuItem reloadEntryFileSettings = new MenuItem();
				reloadEntryFileSettings.setText("Reload Entry.tp");
				reloadEntryFileSettings.setOnAction(e -> {
					plugin.reloadFromEntryFile();
				});
				menu.getItems().addAll(reloadEntryFileSettings);

				menu.setX(MouseUtils.getPosXIncorrect());
				menu.setY(MouseUtils.getPosYIncorrect());
				menu.show(this);
			});

			pluginContainer.getChildren().add(pluginDevToolsButton);
			HBox.setMargin(pluginDevToolsButton, new Insets(5, 0, 0, 0));
		}

		root.getChildren().add(pluginContainer);
		VBox.setMargin(pluginContainer, new Insets(15, 20, 0, 20));
	}

	/**
	 * Builds the plugin section. When preloadPlugin matches a plugin's name ignoring case, that
	 * plugin's controls are shown at once; this is how the dev-tools actions reopen the section on
	 * the same plugin. A blank or null name preselects nothing.
	 */
	public void showSectionPlugin(String preloadPlugin) {
		VBox box = new VBox(15);
		Label pluginTitle = new Label(Messages.getString("Settings.option.plugin"));
		pluginTitle.getStyleClass().add("SettingCategoryTitle");
		Label pluginExplain = new Label(Messages.getString("SettingsFrame.plugin_explain"));
		pluginExplain.getStyleClass().add("SettingsExplanation");
		pluginExplain.setWrapText(true);

		VBox pluginContainer = new VBox();

		HBox pluginControls = new HBox(10);

		ComboBox<String> pluginSelector = new ComboBox<String>();
		pluginSelector.getStyleClass().add("StandardComboBox");
		int pluginCount = 0;
		pluginSelector.setValue(Messages.getString("Settings.plugins.label_select_plugin") + "...");
		// Picking a name rebuilds the container for every non-removed plugin whose name equals the
		// selection ignoring case. The selector only holds names, so plugins are looked up again
		// in Sdk on each pick.
		pluginSelector.setOnAction(event -> {
			String selectedPluginName = pluginSelector.getValue();

			for (Plugin plugin : Sdk.get().getPlugins()) {
				if (plugin.isRemoved()) {
					continue;
				}
				if (plugin.getName().equalsIgnoreCase(selectedPluginName)) {
					pluginContainer.getChildren().clear();
					addMainPluginActions(pluginContainer, plugin);
					addPluginSettings(pluginContainer, plugin);
				}
			}

		});
		VBox.setMargin(pluginSelector, new Insets(5, 20, 0, 20));

		for (Plugin plugin : Sdk.get().getPlugins()) {
			if (plugin.isRemoved()) {
				continue;
			}
			pluginSelector.getItems().add(plugin.getName());
			pluginCount++;
			// The preselection runs inside the listing loop, so it also works when the matched
			// plugin is not the first one.
			if (preloadPlugin != null && !preloadPlugin.trim().isEmpty() && preloadPlugin.equalsIgnoreCase(plugin.getName())) {
				pluginSelector.setValue(preloadPlugin);
				pluginContainer.getChildren().clear();
				addMainPluginActions(pluginContainer, plugin);
				addPluginSettings(pluginContainer, plugin);
			}
		}

		Button btnImportPlugin = new Button(Messages.getString("MainFrame.MenuItem_import_plugin"));
		btnImportPlugin.getStyleClass().add("SettingsButton");
		btnImportPlugin.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				// The import stage opens only when UpgradePopup returns RESULT_CONTINUE; any other
				// result leaves the section unchanged.
				int upgradeResult = UpgradePopup.showWarning(2, ProUpgradeModel.getProUpgradeWarningInfo()
						.setDetailedMessage(Messages.getString("ProUpgrade.msg_use_plugin_needs_pro")), true, true);
				if (upgradeResult == UpgradePopup.RESULT_CONTINUE) {
					ImportPluginProgressStage stage = new ImportPluginProgressStage(ref);
					stage.show();
				}
			}
		});

		VBox.setMargin(pluginControls, new Insets(0, 0, 0, 20));

		// With no plugins left after skipping removed ones, the selector is left out and only the
		// import button and an explanation are shown.
		if (pluginCount < 1) {
			pluginControls.getChildren().add(btnImportPlugin);

			Label backupExplain = new Label(Messages.getString("SettingsFrame.no_plugins_message"));
			backupExplain.getStyleClass().add("SettingsExplanation");
			backupExplain.setWrapText(true);
			box.getChildren().addAll(pluginTitle, pluginExplain, pluginControls, backupExplain);
		} else {
			pluginControls.getChildren().addAll(pluginSelector, btnImportPlugin);
			box.getChildren().addAll(pluginTitle, pluginExplain, pluginControls, pluginContainer);
		}

		root.setCenter(box);
	}

	/**
	 * Adds a scrollable list with one row per setting item. Every edit writes straight into the
	 * item and records the plugin's name in pluginsSettingsUpdated; the values reach the plugin
	 * only when saveSettings runs.
	 */
	private void addPluginSettings(VBox root, Plugin plugin) {
		if (!plugin.hasSettings()) {
			return;
		}

		ScrollPane pluginScollview = new ScrollPane();
		pluginScollview.setStyle("-fx-background: transparent; -fx-background-color:transparent;");
		VBox.setVgrow(pluginScollview, Priority.ALWAYS);

		VBox customSettingsContainer = new VBox(15);

		pluginScollview.setContent(customSettingsContainer);

		Label pluginAdditionalSettings = new Label(plugin.getName() + " " + Messages.getString("SettingsFrame.Screen_Title"));
		pluginAdditionalSettings.getStyleClass().add("SettingCategoryTitle");
		root.getChildren().add(pluginAdditionalSettings);
		VBox.setMargin(pluginAdditionalSettings, new Insets(20, 10, 10, 10));

		for (PluginSettingItem item : plugin.getSettings()) {

			HBox settingline = new HBox(10);
			Label prefix = new Label(item.getName());
			prefix.getStyleClass().add("SettingsListItemText");
			JavaFXUtils.setNodeExactWidth(prefix, 180);
			prefix.setWrapText(true);
			settingline.getChildren().add(prefix);

			// The item type picks the control. Type 1 is text or password, 2 numeric text, 3 a
			// switch, 4 a choice box, 5 an open-file picker, 6 a folder picker and 8 a save-file
			// picker; 9 adds a plain button. Any other type adds only the name label.
			switch (item.getType()) {
			case 1:
				if (item.isPassword()) {
					PasswordField passField = new PasswordField();
					passField.getStyleClass().add("StandardTextfield");
					passField.setText(item.getValue());
					settingline.getChildren().add(passField);
					passField.textProperty().addListener((observable, oldValue, newValue) -> {
						// A change is stored only while it fits getMaxLength. With a maximum of 5,
						// typing "abcde" is stored, but the next keystroke "abcdef" is not, so the
						// item keeps "abcde".
						if (item.getMaxLength() >= newValue.length()) {
							item.setValue(newValue);
							if (!pluginsSettingsUpdated.contains(plugin.getName())) {
								pluginsSettingsUpdated.add(plugin.getName());
							}
						}
					});
				} else {
					TextField textfield = new TextField();
					textfield.getStyleClass().add("StandardTextfield");
					textfield.setText(item.getValue());
					settingline.getChildren().add(textfield);
					// Read-only text items are shown disabled and get no listener, so their value
					// can never change here.
					if (item.isReadOnly()) {
						textfield.setDisable(true);
					} else {
						textfield.textProperty().addListener((observable, oldValue, newValue) -> {
							if (item.getMaxLength() >= newValue.length()) {
								item.setValue(newValue);
								if (!pluginsSettingsUpdated.contains(plugin.getName())) {
									pluginsSettingsUpdated.add(plugin.getName());
								}
							}
						});
					}
				}
				break;
			case 2:
				TextField textfield = new TextField();
				textfield.getStyleClass().add("StandardTextfield");
				textfield.setText(item.getValue());
				settingline.getChildren().add(textfield);
				// Only text that parses as a double within the item's min and max is stored. With
				// min 0 and max 100, "50" is stored, while "150" or "abc" leave the item at its
				// last stored value.
				textfield.textProperty().addListener((observable, oldValue, newValue) -> {
					try {
						double val = Double.parseDouble(newValue);
						if (val <= item.getMaxValue() && val >= item.getMinValue()) {
							item.setValue(newValue);
							if (!pluginsSettingsUpdated.contains(plugin.getName())) {
								pluginsSettingsUpdated.add(plugin.getName());
							}
						} else {
							newValue = oldValue;
						}
					} catch (Exception e) {
						newValue = oldValue;
					}
				});
				break;
			case 3:
				// The switch stores "on" or "off". Its initial state is "on" only for that exact
				// text ignoring case, so any other stored value shows as off.
				Switch sw = new Switch(isSet -> {
					item.setValue(isSet ? "on" : "off");
					if (!pluginsSettingsUpdated.contains(plugin.getName())) {
						pluginsSettingsUpdated.add(plugin.getName());
					}
				});
				HBox.setMargin(sw, new Insets(0, 0, 0, 104)); // default 104
				sw.setState(item.getValue().equalsIgnoreCase("on"));
				settingline.getChildren().add(sw);
				break;
			case 4:
				ComboBox<String> cb = new ComboBox<String>();
				cb.getStyleClass().add("RightSectionComboBox");
				cb.setPrefWidth(144);
				cb.setMaxWidth(144);
				cb.setMinWidth(144);
				// Empty cells keep the light.css sheet, while filled cells drop it for the current
				// color scheme and show the item text.
				cb.setCellFactory(param -> new ListCell<String>() {
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						getStyleClass().add("NormalLabel");
						JavaFXUtils.setNodeExactHeight(this, 24);
						setPrefHeight(24);
						setMaxHeight(24);
						setMinHeight(24);
						getStylesheets().add("light.css");

						if (!empty) {
							getStylesheets().clear();
							getStylesheets().add(AppThemeManager.get().getCurrentColorScheme());
							getStyleClass().add("NormalLabelSelected");
							setText(item);
							setGraphic(null);
						}
					}
				});
				cb.getItems().addAll(item.getChoices());
				cb.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
					item.setValue(newValue);
					if (!pluginsSettingsUpdated.contains(plugin.getName())) {
						pluginsSettingsUpdated.add(plugin.getName());
					}
				});
				cb.setValue(item.getValue());
				settingline.getChildren().add(cb);
				break;
			case 5:
				TextFieldWithButton tf2 = new TextFieldWithButton("...");
				// A chosen file replaces the item value and the displayed text. Cancelling the
				// dialog returns null and changes nothing.
				tf2.setButtonHandler((event) -> {
					FileChooser fileChooser = new FileChooser();

					// Set extension filter
					fileChooser.setTitle("Select file");
					fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));

					// Show open file dialog
					File chosenFile = fileChooser.showOpenDialog(null);
					if (chosenFile != null) {
						item.setValue(chosenFile.getAbsolutePath());
						tf2.setTextWithoutAutFitting(item.getValue());
					}
				});
				tf2.setTextWithoutAutFitting(item.getValue());
				tf2.setColor("#333333", "#666666");
				tf2.getTextFieldPart().setPrefWidth(113);
				// Typed text is stored on every change without any checks, unlike types 1 and 2.
				tf2.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
					item.setValue(newValue);
					if (!pluginsSettingsUpdated.contains(plugin.getName())) {
						pluginsSettingsUpdated.add(plugin.getName());
					}
				});
				tf2.setPrefWidth(144);
				// Now adjust(cheat) size of button as well
				JavaFXUtils.setNodeExactWidth(tf2.getButtonPart(), 30);
				settingline.getChildren().add(tf2);
				break;
			case 6:
				TextFieldWithButton tf = new TextFieldWithButton("...");
				tf.setButtonHandler((event) -> {
					// Same pattern as type 5, except the picker chooses a folder and stores its
					// absolute path.
					DirectoryChooser directoryChooser = new DirectoryChooser();
					directoryChooser.setTitle(Messages.getString("SettingsFrame.labels.select_folder"));

					File selectedDirectory = directoryChooser.showDialog(null);
					if (selectedDirectory != null) {
						item.setValue(selectedDirectory.getAbsolutePath());
						tf.setTextWithoutAutFitting(item.getValue());
					}
				});
				tf.setTextWithoutAutFitting(item.getValue());
				tf.setColor("#333333", "#666666");
				tf.getTextFieldPart().setPrefWidth(113);
				tf.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
					item.setValue(newValue);
					if (!pluginsSettingsUpdated.contains(plugin.getName())) {
						pluginsSettingsUpdated.add(plugin.getName());
					}
				});
				tf.setPrefWidth(144);
				// Now adjust(cheat) size of button as well
				JavaFXUtils.setNodeExactWidth(tf.getButtonPart(), 30);
				settingline.getChildren().add(tf);
				break;
			case 8:
				TextFieldWithButton tfSave = new TextFieldWithButton("...");
				// Same as type 5 but uses a save dialog, so a file that does not exist yet can be
				// chosen.
				tfSave.setButtonHandler((event) -> {
					FileChooser fileChooser = new FileChooser();
					// Set extension filter
					fileChooser.setTitle("Select file");
					fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));
					// Show save file dialog
					File chosenFile = fileChooser.showSaveDialog(null);
					if (chosenFile != null) {
						item.setValue(chosenFile.getAbsolutePath());
						tfSave.setTextWithoutAutFitting(item.getValue());
					}
				});
				tfSave.setTextWithoutAutFitting(item.getValue());
				tfSave.setColor("#333333", "#666666");
				tfSave.getTextFieldPart().setPrefWidth(113);
				tfSave.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
					item.setValue(newValue);
					if (!pluginsSettingsUpdated.contains(plugin.getName())) {
						pluginsSettingsUpdated.add(plugin.getName());
					}
				});
				tfSave.setPrefWidth(144);
				// Now adjust(cheat) size of button as well
				JavaFXUtils.setNodeExactWidth(tfSave.getButtonPart(), 30);
				settingline.getChildren().add(tfSave);
				break;
			case 9:
				Button btn = new Button();
				settingline.getChildren().add(btn);
				break;
			}

			// The "?" badge opens a RichToolTip only while the shared info has a reference count
			// below 1, then increments the count. Exit decrements it and hides every window of
			// that info once it drops below 1, so hovering never stacks duplicate tooltips.
			RichToolTipInfo info = item.getTooltip();
			if (info != null) {
				Label lblTooltip = new Label("?");
				JavaFXUtils.setNodeExactHeight(lblTooltip, 24);
				JavaFXUtils.setNodeExactWidth(lblTooltip, 24);
				lblTooltip.setStyle("-fx-background-color: #484848; -fx-text-fill: #ffffff; -fx-background-radius: 12px; ");
				lblTooltip.setAlignment(Pos.CENTER);

				lblTooltip.setOnMouseEntered(event -> {
					if (info.getRefCount() < 1) {
						RichToolTip t = new RichToolTip(info, MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
						info.addWindow(t);
						t.show();
						info.incRef();
					}
				});

				lblTooltip.setOnMouseExited(event -> {
					info.decrementRef();
					if (info.getRefCount() < 1) {
						info.hideWindows();
					}
				});

				settingline.getChildren().add(lblTooltip);
			}

			customSettingsContainer.getChildren().add(settingline);
			VBox.setMargin(settingline, new Insets(0, 20, 0, 20));
		}

		// The scroll view is appended after the header row, so the plugin's settings scroll
		// independently of its action row.
		root.getChildren().add(pluginScollview);

	}

	/**
	 * Rebuilds the backup list from the subfolders of Api.getBackupFolder. It is called again
	 * after creating or deleting a backup and on each BackupDoneMessage, so the list always
	 * reflects what is on disk.
	 */
	private void showSectionBackup() {
		VBox box = new VBox(15);
		Label backupTitle = new Label(Messages.getString("SettingsFrame.Title_backup_settings"));
		backupTitle.getStyleClass().add("SettingCategoryTitle");
		Label backupExplain = new Label(Messages.getString("SettingsFrame.backups_explain"));
		backupExplain.getStyleClass().add("SettingsExplanation");
		backupExplain.setWrapText(true);
		JavaFXUtils.setNodeExactHeight(backupExplain, 64);

		box.getChildren().addAll(backupTitle, backupExplain);

		/* MAKE BACKUPS */
		Button makeBackupButton = new Button(Messages.getString("SettingsStage.button_create_backup"));
		makeBackupButton.getStyleClass().add("SettingsButton");
		makeBackupButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The section is rebuilt right after Tools.createBackup returns, so a backup that
				// already exists on disk at that point shows up at once.
				Tools.createBackup(ref);
				showSectionBackup();
			}
		});
		box.getChildren().add(makeBackupButton);
		VBox.setMargin(makeBackupButton, new Insets(20, 20, 20, 20));

		ScrollPane backupScollview = new ScrollPane();
		backupScollview.setStyle("-fx-background: transparent; -fx-background-color:transparent;");
		box.getChildren().add(backupScollview);
		VBox.setVgrow(backupScollview, Priority.SOMETIMES);

		VBox bckBox = new VBox(15);
		bckBox.setPadding(new Insets(5, 0, 30, 0));
		backupScollview.setContent(bckBox);

		// Marks the folder named auto. It gets a fixed label and only the view button, and the
		// flag is reset at the end of each pass so it never carries over to the next folder.
		boolean isAutoBackupFolder = false;
		File backups = new File(Api.getBackupFolder());
		for (File backup : backups.listFiles()) {
			if (backup.isDirectory()) {
				String name = backup.getName();

				if (name.equalsIgnoreCase("auto")) {
					name = "Auto Backups";
					isAutoBackupFolder = true;
				}

				HBox backupContainer = new HBox(15);

				ImageView iconBackup = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/" + "cat_backup.png")));
				backupContainer.getChildren().add(iconBackup);

				Label prefix = new Label(name);
				prefix.getStyleClass().add("SettingsListItemText");
				JavaFXUtils.setNodeExactWidth(prefix, 110);
				backupContainer.getChildren().add(prefix);

				HBox.setMargin(prefix, new Insets(4, 0, 0, 0));

				Label ip = new Label(Messages.getString("Backups.label_reading_indicator"));
				ip.getStyleClass().add("SettingsListItemText");
				JavaFXUtils.setNodeExactWidth(ip, 60);
				backupContainer.getChildren().add(ip);
				HBox.setMargin(ip, new Insets(4, 0, 0, 0));

				// The size is summed on a separate thread and written back through
				// Platform.runLater, since labels may only change on the FX thread. Until then the
				// row shows the reading indicator.
				Thread sizeCalc = new Thread(new Runnable() {
					public void run() {
						long size = 0;
						try {
							// Sums the lengths of all regular files below the folder. Two files of
							// 1000 and 500 bytes give 1500, which FileUtil.getReadableSize
							// formats. On an IOException the size stays 0.
							size = Files.walk(backup.toPath()).map(f -> f.toFile()).filter(f -> f.isFile()).mapToLong(f -> f.length()).sum();
						} catch (IOException e1) {
							e1.printStackTrace();
						}

						final long finalSize = size;

						Platform.runLater(() -> {
							ip.setText(FileUtil.getReadableSize(finalSize));
						});
					}
				});
				sizeCalc.start();

				/* buttons */
				/* view */
				Image viewImage = new Image(this.getClass().getResourceAsStream("/resources/" + "bckup_view.png"));
				Button viewBackupButton = new Button();
				viewBackupButton.setGraphic(new ImageView(viewImage));
				Tooltip tooltip = new Tooltip(Messages.getString("SettingsFrame.view_backup"));
				tooltip.setShowDelay(Duration.millis(1));
				tooltip.setStyle("-fx-font-size: 12px;");
				viewBackupButton.setTooltip(tooltip);
				viewBackupButton.getStyleClass().add("SettingsButton");
				viewBackupButton.setOnAction(new EventHandler<ActionEvent>() {
					public void handle(ActionEvent event) {
						File backupFolder = backup;
						if (MessageUtil.showYesNoMessage(Messages.getString("SettingsFrame.do_you_want_to_open_backup_folder"))) {
							// On Linux the Desktop call is queued on the AWT event thread;
							// elsewhere it runs directly from the FX handler.
							if (OSUtils.isLinuxOs()) {
								EventQueue.invokeLater(() -> {
									try {
										Desktop.getDesktop().open(backupFolder);
									} catch (IOException e1) {
										e1.printStackTrace();
									}
								});
							} else {
								try {
									Desktop.getDesktop().open(backupFolder);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						}
					}
				});
				backupContainer.getChildren().add(viewBackupButton);

				// Restore and delete are offered only for regular backups, so the auto folder can
				// be viewed but neither restored nor deleted here.
				if (!isAutoBackupFolder) {
					/* restore */
					Image restoreImage = new Image(this.getClass().getResourceAsStream("/resources/" + "bckup_restore.png"));
					Button restoreBackupButton = new Button();
					restoreBackupButton.setGraphic(new ImageView(restoreImage));
					tooltip = new Tooltip(Messages.getString("SettingsFrame.restore_backup"));
					tooltip.setShowDelay(Duration.millis(1));
					tooltip.setStyle("-fx-font-size: 12px;");
					restoreBackupButton.setTooltip(tooltip);
					restoreBackupButton.getStyleClass().add("SettingsButton");
					restoreBackupButton.setOnAction(new EventHandler<ActionEvent>() {
						public void handle(ActionEvent event) {
							File backupFolder = backup;
							if (MessageUtil.showYesNoMessage(Messages.getString("SettingsFrame.are_you_sure_to_restore_backup"))) {
								// The restore first stops plugins, kills any that did not stop and
								// clears settings. Only then does it delete the data folder and
								// copy the backup in, under a wait cursor. The order keeps running
								// plugins and in-memory settings from touching the folder while it
								// is replaced.
								Tools.runCodeWaitCursor(getScene(), new Runnable() {
									public void run() {
										File dataFolder = new File(Api.getBaseDir());
										try {

											Logger.get().log("Auto-Backup", "Stopping plugins...");
											Sdk.get().stopAllPlugins();
											Logger.get().log("Auto-Backup", "Force close not stopped plugins...");
											Sdk.get().killAll();
											
											
											SettingsUtil.getInstance().clearSettings();

											// delete data folder
											Logger.get().log("Auto-Backup", "Delete current data folder...");
											FileUtils.deleteDirectory(dataFolder);
											// copy back backup
											Logger.get().log("Auto-Backup", "Restore backup to data folder...");
											
											// A failed copy is logged and rethrown, so the error
											// popup below is shown instead of the info message and
											// exit.
											try {
												FileUtils.copyDirectory(backupFolder, dataFolder);
												
											} catch (Exception e) {
												Logger.get().log("Auto-Backup", "Restore backup failed: "  + e.getMessage());
												Logger.get().log("Auto-Backup", "Restore backup failed: Try to restore the backup manually, more information check https://www.vendor.example/faq.php?faqId=restoring-app-backups");
												throw new IOException(e);
												
											}
											MessageUtil.showInfoMessageThenExit(Messages.getString("SettingsFrame.backup_is_restored_tp_will_be_closed_please_restart"));
										} catch (IOException e) {
											Logger.get().logError("Auto-Backup", "Backup failed: " + e.getMessage());
											TpPopup.createErrorMessageAndShow(MainStage.ref, "Restoring the backup failed. Please try again. If it fails again, visit our websites FAQ for a guide to restore the backup manually.");
										}
									}
								});
							}
						}
					});
					backupContainer.getChildren().add(restoreBackupButton);

					/* remove */
					Image delImage = new Image(this.getClass().getResourceAsStream("/resources/" + "bckup_delete.png"), 16, 16, true, true);
					Button removeBackupButton = new Button();
					removeBackupButton.setGraphic(new ImageView(delImage));
					tooltip = new Tooltip(Messages.getString("SettingsFrame.delete_backup"));
					tooltip.setShowDelay(Duration.millis(1));
					tooltip.setStyle("-fx-font-size: 12px;");
					removeBackupButton.setTooltip(tooltip);
					removeBackupButton.getStyleClass().add("SettingsButton");
					removeBackupButton.setOnAction(new EventHandler<ActionEvent>() {
						public void handle(ActionEvent event) {
							File backupFolder = backup;
							if (MessageUtil.showYesNoMessage(Messages.getString("SettingsFrame.are_you_sure_to_delete_backup"))) {
								try {
									// A successful delete rebuilds the list. A failure is only
									// logged, and the row stays.
									FileUtils.deleteDirectory(backupFolder);
									showSectionBackup();
								} catch (IOException e) {
									Logger.get().logError("Icon Pack", "Cannot remove the icon pack from " + backupFolder.getAbsolutePath());
								}
							}
						}
					});
					backupContainer.getChildren().add(removeBackupButton);
				}

				// Each row is inserted at index 0, which reverses the listing order: folders
				// listed as A then B show B above A.
				bckBox.getChildren().add(0, backupContainer);
				VBox.setMargin(backupContainer, new Insets(5, 10, 0, 10));
				isAutoBackupFolder = false;
			}
		}

		root.setCenter(box);

	}

	/**
	 * Shows a fixed credits list. Entries with empty texts act as blank spacer rows between
	 * groups.
	 */
	private void showSectionCredits() {
		VBox box = new VBox(15);
		Label backupTitle = new Label(Messages.getString("SettingsFrame.Title_credit_settings"));
		backupTitle.getStyleClass().add("SettingCategoryTitle");
		Label backupExplain = new Label(Messages.getString("SettingsFrame.credits_explain"));
		backupExplain.getStyleClass().add("SettingsExplanation");
		backupExplain.setWrapText(true);
		box.getChildren().addAll(backupTitle, backupExplain);

		infoListview = new ListView<InfoListItem>();
		infoListview.getStyleClass().add("ActionListView");
		infoListview.setStyle("-fx-background: transparent; -fx-background-color:transparent;");
		infoListview.setPrefHeight(450);
		infoListview.setMaxHeight(450);
		infoListview.setMinHeight(450);
		infoListview.setCellFactory(lv -> {
			InfoListCell cell = new InfoListCell();
			cell.setStyle("-fx-background: transparent; -fx-background-color:transparent;");
			return cell;
		});
		infoListview.getItems().clear();

		/* Spanish Translation: */
		infoListview.getItems().add(new InfoListItem("Spanish Translator", "es_translator", "https://es-translator.example"));
		infoListview.getItems().add(new InfoListItem("", ""));

		/* German Translation: */
		infoListview.getItems().add(new InfoListItem("German Translator", "de_translator_1", "https://de-translator-1.example"));
		infoListview.getItems().add(new InfoListItem("German Translator", "de_translator_2", "https://de-translator-2.example"));
		infoListview.getItems().add(new InfoListItem("German Translator", "de_translator_3", "https://de-translator-3.example"));

		infoListview.getItems().add(new InfoListItem("", ""));

		/* French Translation: */
		infoListview.getItems().add(new InfoListItem("French Translator", "fr_translator_1", "https://fr-translator-1.example"));
		infoListview.getItems().add(new InfoListItem("French Translator", "fr_translator_2", "https://fr-translator-2.example"));
		infoListview.getItems().add(new InfoListItem("French Translator", "fr_translator_3", "https://fr-translator-3.example"));

		infoListview.getItems().add(new InfoListItem("", ""));

		/* Portugal translation */
		infoListview.getItems().add(new InfoListItem("Portuguese Translator", "pt_translator", "https://pt-translator.example"));
		infoListview.getItems().add(new InfoListItem("", ""));

		/* Dutch translation */
		infoListview.getItems().add(new InfoListItem("Dutch Translator", "nl_translator", "https://nl-translator.example"));
		infoListview.getItems().add(new InfoListItem("", ""));

		/* Turkish translation */
		infoListview.getItems().add(new InfoListItem("Turkish Translator", "tr_translator", "https://tr-translator.example"));
		infoListview.getItems().add(new InfoListItem("", ""));

		box.getChildren().add(infoListview);

		VBox.setVgrow(infoListview, Priority.ALWAYS);

		root.setCenter(box);
	}

	/**
	 * Builds the info section. The infoData entries added to the list are replaced right away by
	 * fillInfo, which clears the list and adds version, Java and device details.
	 */
	private void showSectionInfo() {
		VBox box = new VBox(15);
		Label backupTitle = new Label(Messages.getString("SettingsFrame.Title_info_settings"));
		backupTitle.getStyleClass().add("SettingCategoryTitle");
		Label backupExplain = new Label(Messages.getString("SettingsFrame.info_explain"));
		backupExplain.getStyleClass().add("SettingsExplanation");
		backupExplain.setWrapText(true);
		box.getChildren().addAll(backupTitle, backupExplain);

		infoListview = new ListView<InfoListItem>();
		infoListview.getStyleClass().add("ActionListView");
		infoListview.setStyle("-fx-background: transparent; -fx-background-color:transparent;");
		infoListview.getItems().addAll(infoData);
		infoListview.setCellFactory(lv -> {
			InfoListCell cell = new InfoListCell();
			cell.setStyle("-fx-background: transparent; -fx-background-color:transparent;");
			return cell;
		});
		box.getChildren().add(infoListview);

		Button copyToClipboard = new Button("Copy to clipboard");
		copyToClipboard.getStyleClass().add("SettingsButton");
		copyToClipboard.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				String data = "Touch Portal desktop data: \n\n";
				for (InfoListItem item : infoListview.getItems()) {
					data += item.getDesc() + ": " + item.getVal() + "\n";
				}
				StringSelection stringSelection = new StringSelection(data);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, stringSelection);
			}
		});
		box.getChildren().add(copyToClipboard);

		root.setCenter(box);

		// fillInfo runs after the list exists and clears it first, so its entries are the only
		// ones shown.
		fillInfo();
	}

	/**
	 * Lists the bridges known to PhilipsHueApi, each with a disconnect button, or a notice when
	 * there are none. The connect button opens a modal stage through startPhilipsHueConnect.
	 */
	public void showSectionPhilipsHue() {
		VBox box = new VBox(15);
		Label hueTitle = new Label(Messages.getString("SettingsFrame.Title_philips_hue_settings"));
		hueTitle.getStyleClass().add("SettingCategoryTitle");
		Label hueExplain = new Label(Messages.getString("SettingsFrame.philips_hue_explain"));
		hueExplain.getStyleClass().add("SettingsExplanation");
		hueExplain.setWrapText(true);
		box.getChildren().addAll(hueTitle, hueExplain);

		VBox.setMargin(hueExplain, new Insets(0, 0, 20, 0));

		if (PhilipsHueApi.bridges.size() > 0) {
			for (PhilipsHueBridge bridge : PhilipsHueApi.bridges) {
				HBox bridgeItemContainer = new HBox(30);

				ImageView iconHue = new ImageView(new Image(this.getClass().getResourceAsStream("/resources/" + "cat_hue.png")));
				bridgeItemContainer.getChildren().add(iconHue);

				Label prefix = new Label(Messages.getString("SettingsFrame.lbl_hue_bridge"));
				prefix.getStyleClass().add("SettingsListItemText");
				bridgeItemContainer.getChildren().add(prefix);

				HBox.setMargin(prefix, new Insets(4, 0, 0, 0));

				Label ip = new Label(bridge.getIp());
				ip.getStyleClass().add("SettingsListItemText");
				bridgeItemContainer.getChildren().add(ip);
				HBox.setMargin(ip, new Insets(4, 0, 0, 0));

				Button removeHueButton = new Button(Messages.getString("SettingsFrame.disconnect_philips_hue"));
				removeHueButton.getStyleClass().add("SettingsButton");
				removeHueButton.setOnAction(new EventHandler<ActionEvent>() {
					public void handle(ActionEvent event) {
						// Removes the bridge by its IP, then rebuilds the section so the row
						// disappears.
						PhilipsHueApi.removeBridgeWithIp(bridge.getIp());
						showSectionPhilipsHue();
					}
				});
				bridgeItemContainer.getChildren().add(removeHueButton);
				box.getChildren().add(bridgeItemContainer);

				VBox.setMargin(bridgeItemContainer, new Insets(5, 20, 0, 20));

			}
		} else {
			Label lblNoBridges = new Label(Messages.getString("SettingsFrame.lbl_no_bridges_found"));
			lblNoBridges.getStyleClass().add("SettingsExplanation");
			lblNoBridges.setWrapText(true);
			box.getChildren().add(lblNoBridges);
			VBox.setMargin(lblNoBridges, new Insets(20, 20, 20, 20));
		}

		HBox settingsHueConnect = new HBox();
		Button connectHueButton = new Button(Messages.getString("SettingsFrame.Label_philips_hue_connect"));
		connectHueButton.getStyleClass().add("SettingsButtonBlue");
		connectHueButton.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				startPhilipsHueConnect();
			}
		});
		settingsHueConnect.getChildren().add(connectHueButton);

		box.getChildren().addAll(settingsHueConnect);
		VBox.setMargin(settingsHueConnect, new Insets(20, 20, 20, 20));

		root.setCenter(box);
	}

	/**
	 * Builds the access and chat token fields seeded from their buffers. The buttons only open
	 * pages in the browser and clear the matching field, so a token copied there has to be typed
	 * or pasted back into the field before saving.
	 */
	private void showSectionTwitch() {
		VBox box = new VBox(15);
		Label twitchTitle = new Label(Messages.getString("SettingsFrame.Title_twitch_settings"));
		twitchTitle.getStyleClass().add("SettingCategoryTitle");
		Label twitchExplain = new Label(Messages.getString("SettingsFrame.twitch_explain"));
		twitchExplain.getStyleClass().add("SettingsExplanation");
		twitchExplain.setWrapText(true);

		HBox settingsTwitchConnect = new HBox();
		Label lblTwitchConnect = new Label(Messages.getString("SettingsFrame.Label_twitch_connect"));
		lblTwitchConnect.getStyleClass().add("SettingsLabel");
		settingsTwitchConnect.getChildren().add(lblTwitchConnect);
		Button connectTwitchButton = new Button(Messages.getString("General_connect"));
		connectTwitchButton.getStyleClass().add("SettingsButton");
		connectTwitchButton.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				// Clearing the field means that saving without entering a new token stores an
				// empty access token. That differs from a non-empty old one, so saveTwitch then
				// posts a disconnect message.
				Tools.openWebsite(TwitchApi.getAuthUrl());
				editTwitchAccessToken.clear();
			}
		});
		settingsTwitchConnect.getChildren().add(connectTwitchButton);

		HBox accessTokenBox = new HBox();
		Label lblTwitchAccessToken = new Label(Messages.getString("SettingsFrame.Twitch_access_token"));
		lblTwitchAccessToken.getStyleClass().add("SettingsLabel");
		accessTokenBox.getChildren().add(lblTwitchAccessToken);
		editTwitchAccessToken = new TextField();
		editTwitchAccessToken.getStyleClass().add("StandardTextfield");
		editTwitchAccessToken.setText(settingAccessToken);
		// The right-click menu of the token fields is suppressed by consuming its request event.
		editTwitchAccessToken.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> event.consume());
		accessTokenBox.getChildren().add(editTwitchAccessToken);

		HBox settingsTwitchGetChatToken = new HBox();
		Label lblTwitchChatTokenRequest = new Label(Messages.getString("SettingsFrame.Label_twitch_get_chat_token"));
		lblTwitchChatTokenRequest.getStyleClass().add("SettingsLabel");
		settingsTwitchGetChatToken.getChildren().add(lblTwitchChatTokenRequest);
		Button getChatTokenTwitchButton = new Button(Messages.getString("SettingsFrame.button_get_chat_token"));
		getChatTokenTwitchButton.getStyleClass().add("SettingsButton");
		getChatTokenTwitchButton.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				Tools.openWebsite("https://twitchapps.com/tmi/");
				editTwitchChatToken.clear();
			}
		});
		settingsTwitchGetChatToken.getChildren().add(getChatTokenTwitchButton);

		HBox chatTokenBox = new HBox();
		Label lblObsPort = new Label(Messages.getString("SettingsFrame.Twitch_chat_token"));
		lblObsPort.getStyleClass().add("SettingsLabel");
		chatTokenBox.getChildren().add(lblObsPort);
		editTwitchChatToken = new TextField();
		editTwitchChatToken.getStyleClass().add("StandardTextfield");
		editTwitchChatToken.setText(settingChatToken);
		editTwitchChatToken.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> event.consume());
		chatTokenBox.getChildren().add(editTwitchChatToken);

		box.getChildren().add(twitchTitle);
		box.getChildren().add(twitchExplain);
		box.getChildren().add(settingsTwitchConnect);
		box.getChildren().add(accessTokenBox);
		box.getChildren().add(settingsTwitchGetChatToken);
		box.getChildren().add(chatTokenBox);

		root.setCenter(box);
	}

	/**
	 * Copies every built control into its buffer and is safe to call at any time. Port texts are
	 * kept only if they parse to 2 through 65535: "8080" is taken, while "abc", "1" or "70000"
	 * leave the previous buffer value in place.
	 */
	private void saveSettingsTemporary() {
		if (editPort != null) {
			try {
				int port = Integer.parseInt(editPort.getText());
				if (port > 1 && port < 65536) {
					settingTouchPortalPort = port;
				}
			} catch (NumberFormatException e) {
				// ignore
			}
		}

		if (editPortUsb != null) {
			try {
				int port = Integer.parseInt(editPortUsb.getText());
				if (port > 1 && port < 65536) {
					settingTouchPortalPortUsb = port;
				}
			} catch (NumberFormatException e) {
				// ignore
			}
		}

		if (cbStartAtWindowsBoot != null) {
			settingShouldStartUpAtBoot = cbStartAtWindowsBoot.getState();
		}

		if (cbStartAtWindowsBootMinimized != null) {
			settingShouldStartUpAtBootMinimized = cbStartAtWindowsBootMinimized.getState();
		}

		if (cbCreateBackButtons != null) {
			settingAutoCreateBackButtonsForNewPages = cbCreateBackButtons.getState();
		}

		if (cbShowTagsAsElements != null) {
			settingsShowTagsAsElements = cbShowTagsAsElements.getState();
		}

		if (switchLightroomEnable != null) {
			settingLightroomEnabled = switchLightroomEnable.getState();
		}

		if (cbNoFirewallCheck != null) {
			settingDoNotCheckFirewall = cbNoFirewallCheck.getState();
		}

		if (cbShowButtonContentCounters != null) {
			settingShowButtonContentCounters = cbShowButtonContentCounters.getState();
		}
		
		// The combo boxes store their selected pair's key, and the string combos store the shown
		// name. The name is mapped back to a code later in saveColorScheme and saveLanguage.
		if (autoNavigationWhenEditingCombobox != null && autoNavigationWhenEditingCombobox.getValue() != null) {
			settingAutoNavigateWhenEditing = autoNavigationWhenEditingCombobox.getValue().getKey();
		}

		if (handleIncomingConnectionCombobox != null) {
			settingHandleIncomingConnection = handleIncomingConnectionCombobox.getValue().getKey();
		}

		if (comboLanguage != null) {
			settingLanguage = comboLanguage.getValue();
		}

		if (comboThemeColors != null) {
			settingColorTheme = comboThemeColors.getValue();
		}

		if (comboTheme != null) {
			settingActionTheme = comboTheme.getValue();
		}

		if (editObsPort != null) {
			try {
				int port = Integer.parseInt(editObsPort.getText());
				if (port > 1 && port < 65536) {
					settingObsPort = port;
				}
			} catch (NumberFormatException e) {
				// ignore
			}
		}

		if (editObsIp != null) {
			settingsObsIp = editObsIp.getText();
		}

		if (editObsPw != null) {
			settingObsPw = editObsPw.getText();
		}

		if (editPhotoshopIp != null) {
			settingsPhotoshopIp = editPhotoshopIp.getText();
		}

		if (editPhotoshopPw != null) {
			settingPhotoshopPw = editPhotoshopPw.getText();
		}

		if (editTwitchChatToken != null) {
			settingChatToken = editTwitchChatToken.getText();
		}

		if (editTwitchAccessToken != null) {
			settingAccessToken = editTwitchAccessToken.getText();
		}

		if (cbIsSecure != null) {
			settingIsSecureConnection = cbIsSecure.getState();
		}
	}

	/**
	 * Only the port is editable here. Nothing copies it into a buffer on a section switch;
	 * saveXsplitPortNumber reads editXsplitPort itself at save.
	 */
	private void showSectionXsplit() {
		VBox box = new VBox(15);
		addSectionTitle(box, Messages.getString("SettingsFrame.Title_xsplit_settings"));

		editXsplitPort = this.addLabeledTextField(box, Messages.getString("SettingsFrame.Label_xsplit_plugin_port"), WIDTH_WORKING_AREA);
		editXsplitPort.setText("" + settingXsplitPort);

		root.setCenter(box);
	}

	/**
	 * The port is not shown here, so the value from loadSettings is written back unchanged in
	 * savePhotoshop.
	 */
	private void showSectionPhotoshop() {
		VBox box = new VBox(15);
		addSectionTitle(box, Messages.getString("SettingsFrame.Photoshop_Settings"));

		Label photoshopExplain = new Label(Messages.getString("SettingsFrame.photoshop_explain"));
		photoshopExplain.getStyleClass().add("SettingsExplanation");
		photoshopExplain.setWrapText(true);
		box.getChildren().add(photoshopExplain);

		this.addVerticalSpacer(box, 1);

		editPhotoshopIp = this.addLabeledTextField(box, Messages.getString("General.ip_address"), WIDTH_WORKING_AREA);
		editPhotoshopPw = this.addLabeledPasswordField(box, Messages.getString("General.password"), WIDTH_WORKING_AREA);

		editPhotoshopIp.setText(settingsPhotoshopIp);
		editPhotoshopPw.setText(settingPhotoshopPw);

		root.setCenter(box);
	}

	/**
	 * Builds the address, port and password fields. The key handlers react to the paste shortcut,
	 * and the fields are seeded from the buffers after the handlers are attached; setText fires no
	 * key events, so seeding never triggers those checks.
	 */
	private void showSectionObs() {
		VBox box = new VBox(15);
		addSectionTitle(box, Messages.getString("SettingsFrame.Title_OBS_Settings"));

		Label obsExplain = new Label(Messages.getString("SettingsFrame.obs_explain"));
		obsExplain.getStyleClass().add("SettingsExplanation");
		obsExplain.setWrapText(true);
		box.getChildren().add(obsExplain);

		this.addVerticalSpacer(box, 1);

		editObsIp = this.addLabeledTextField(box, Messages.getString("SettingsFrame.Label_OBS_websocket_ip"), WIDTH_WORKING_AREA);
		// After a paste, when hasBeenUsingProInThePast holds, an address matching IPV6_PATTERN is
		// rejected and cleared, one listed virtual address only draws a warning, and the numeric
		// loopback address is rewritten to localhost. Otherwise any non-blank text other than
		// localhost only draws a notice, and saveOBS later decides what is stored.
		editObsIp.setOnKeyReleased(event -> {			
			if (event.isShortcutDown() && event.getCode().toString().equals("V")) {
				String text = editObsIp.getText();
				
				if (MultiConnectionManager.get().hasBeenUsingProInThePast()) {				
					if (IPV6_PATTERN.matcher(text).matches()) {
						TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("Obs.settings.msg.ipv6_is_not_supported"));
						editObsIp.clear();
					} else if (text.trim().equalsIgnoreCase("192.168.56.1")) {
						TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("Obs.settings.msg.virtual_address_might_not_be_correct"));
					} else if (text.trim().equalsIgnoreCase("127.0.0.1")) {
						editObsIp.setText("localhost");
					}
				} else {
					if (!text.isBlank() && !text.trim().equalsIgnoreCase("localhost")) {
						TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("Obs.settings.msg.free_tp_use_localhost"));
					}				
				}
			}
		});
		editObsPort = this.addLabeledTextField(box, Messages.getString("SettingsFrame.Label_OBS_websocket_port"), WIDTH_WORKING_AREA);
		editObsPw = this.addLabeledPasswordField(box, Messages.getString("SettingsFrame.Label_OBS_websocket_password"), WIDTH_WORKING_AREA);
		// A pasted password is always cleared with a notice, so this field accepts only typed
		// text.
		editObsPw.setOnKeyReleased(event -> {
			if (event.isShortcutDown() && event.getCode().toString().equals("V")) {
				TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("Obs.settings.msg.cannot_paste_password"));
				editObsPw.clear();
			}
		});

		editObsPort.setText("" + settingObsPort);
		editObsIp.setText(settingsObsIp);
		editObsPw.setText(settingObsPw);

		root.setCenter(box);
	}

	/**
	 * Builds the theme and color selectors and the premade control theme editor, all inside a
	 * scroll pane, because the editor for one theme holds many rows.
	 */
	private void showSectionVisuals() {
		VBox box = new VBox(15);
		addSectionTitle(box, Messages.getString("SettingsFrame.Title_visualisation"));

		comboTheme = this.addLabeledStringComboBox(box, Messages.getString("SettingsFrame.Label_Action_theme"), new ArrayList<String>(),
				WIDTH_WORKING_AREA, null);
		comboThemeColors = this.addLabeledStringComboBox(box, Messages.getString("SettingsFrame.Label_Action_colors"), new ArrayList<String>(),
				WIDTH_WORKING_AREA, null);

		// The fill methods preselect from Pref. The buffers set afterwards override that, so edits
		// made earlier in this session survive switching sections.
		fillColorSchemes();
		fillThemes();

		if (settingColorTheme != null) {
			comboThemeColors.setValue(settingColorTheme);
		}

		if (settingActionTheme != null) {
			comboTheme.setValue(settingActionTheme);
		}

		this.addSectionTitle(box, Messages.getString("SettingsFrame.Title_themes_premade_controls"));
		themeSettingsContainer = new VBox(10);
		box.getChildren().add(themeSettingsContainer);
		VBox.setMargin(themeSettingsContainer, new Insets(20, 0, 50, 0));
		reloadPmcThemes();

		VBox scrollContainer = new VBox();
		ScrollPane backupScollview = new ScrollPane();
		backupScollview.setStyle("-fx-background: transparent; -fx-background-color:transparent;");
		scrollContainer.getChildren().add(backupScollview);
		VBox.setVgrow(backupScollview, Priority.SOMETIMES);
		backupScollview.setContent(box);
		root.setCenter(scrollContainer);
	}

	/**
	 * Rebuilds the theme area from settingsPremadeControlThemes. The combo and themeSetup are
	 * created once and reused across rebuilds, so a theme already open in the editor stays
	 * visible.
	 */
	private void reloadPmcThemes() {
		if (themeSettingsContainer == null) {
			themeSettingsContainer = new VBox(10);
			themeSettingsContainer.setPadding(new Insets(0, 0, 50, 0));
		}

		themeSettingsContainer.getChildren().clear();

		Button btnNew = new Button(Messages.getString("General.new"));
		btnNew.getStyleClass().add("SettingsButton");
		btnNew.setOnAction(event -> {
			System.err.println("New Pressed");

			// The name dialog is placed relative to MainStage.ref and blocks in showAndWait until
			// closed. Cancelling yields an empty Optional, so no theme is created.
			TextInputDialog nameQuestion = new TextInputDialog("");
			nameQuestion.initStyle(StageStyle.UNDECORATED);
			nameQuestion.setContentText(Messages.getString("PremadeControls.create_new_inputbox_lbl_content"));
			nameQuestion.setHeaderText(Messages.getString("PremadeControls.create_new_inputbox_lbl_title"));
			nameQuestion.getDialogPane().getStylesheets().add("dialogs.css");
			nameQuestion.getDialogPane().setPrefWidth(500);
			nameQuestion.getDialogPane().setMinWidth(500);
			nameQuestion.getDialogPane().setMaxWidth(500);
			// Get the Stage.
			Stage stage = (Stage) nameQuestion.getDialogPane().getScene().getWindow();
			// Add a custom icon.
			stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
			Point pos = Tools.getStartLocation(MainStage.ref, 500, 200);
			stage.setX(pos.x);
			stage.setY(pos.y);

			Optional<String> result = nameQuestion.showAndWait();
			result.ifPresent(name -> {
				// A blank name becomes "Unnamed Theme" before generateUniqueName makes it distinct
				// from the existing themes.
				if (name == null || name.isBlank()) {
					name = "Unnamed Theme";
				}

				SettingPremadeControlTheme theme = new SettingPremadeControlTheme();
				theme.setName(name);
				theme.generateUniqueName(settingsPremadeControlThemes);
				settingsPremadeControlThemes.add(theme);

				// The rebuild is deferred to the FX queue, after the dialog has fully closed. It
				// also creates the combo on the first theme, which is why loading the new theme is
				// guarded by a null check.
				Platform.runLater(() -> {
					reloadPmcThemes();
					if (pmcThemesCombo != null) {
						pmcThemesCombo.setValue(theme.getName());
						loadTheme(theme.getName());
					}
				});
			});

		});

		// With no themes, only the new button is shown, and the combo is not created until the
		// first theme exists.
		if (settingsPremadeControlThemes.size() == 0) {
			themeSettingsContainer.getChildren().add(btnNew);
			VBox.setMargin(btnNew, new Insets(0, 0, 0, 20));
		} else {
			HBox container = new HBox(10);

			if (pmcThemesCombo == null) {
				pmcThemesCombo = new ComboBox<String>();
				pmcThemesCombo.getStyleClass().add("SettingsComboBox");
				pmcThemesCombo.setPrefWidth(300);
				pmcThemesCombo.setMaxWidth(300);
				pmcThemesCombo.setMinWidth(300);
				System.err.println("Set Value: default|" );
				pmcThemesCombo.setValue(Messages.getString("PremadeControls.lbl_select_premade_controls_theme"));
				pmcThemesCombo.setOnAction(event -> {
					if (pmcThemesCombo.getValue() == null) {
						return;
					}

					// Skips loading when the value is the name just set by the rename listener, so
					// a rename does not rebuild the editor under the user's typing.
					if (currentPmcTheme.equalsIgnoreCase(pmcThemesCombo.getValue())) {
						return;
					}

					loadTheme(pmcThemesCombo.getValue());
				});
				// A click clears the guard, so picking the currently renamed theme again still
				// reloads its editor.
				pmcThemesCombo.setOnMouseClicked(event -> {
					currentPmcTheme = "";
				});

			}

			reloadPmcCombobox();

			container.getChildren().addAll(pmcThemesCombo, btnNew);
			themeSettingsContainer.getChildren().add(container);

			if (themeSetup == null) {
				themeSetup = new VBox(10);
			}
			themeSettingsContainer.getChildren().add(themeSetup);
			VBox.setMargin(container, new Insets(0, 0, 0, 20));
		}
	}

	/**
	 * Replaces the combo items with the current theme names in list order. The combo's value is
	 * left as is, which is why callers set it themselves afterwards.
	 */
	private void reloadPmcCombobox() {
		if (pmcThemesCombo == null) {
			return;
		}

		ArrayList<String> themes = new ArrayList<>();
		for (SettingPremadeControlTheme theme : settingsPremadeControlThemes) {
			themes.add(theme.getName());
		}

		pmcThemesCombo.getItems().clear();
		pmcThemesCombo.getItems().addAll(themes);
		System.err.println("Readded all themes event");
	}

	/**
	 * Fills themeSetup for the first theme whose name matches ignoring case. There is one editor
	 * block per button state, and the on-hold block adds a toggle for whether it applies at all.
	 * Unknown names leave the editor unchanged.
	 */
	private void loadTheme(String name) {
		for (SettingPremadeControlTheme theme : settingsPremadeControlThemes) {
			if (!theme.getName().equalsIgnoreCase(name)) {
				continue;
			}

			themeSetup.getChildren().clear();
			addSubTitle(themeSetup, Messages.getString("PremadeControls.title_theme_settings"));
			TextField pmcThemeName = addLabeledTextField(themeSetup, Messages.getString("General.name"), WIDTH_WORKING_AREA);
			// A rename is applied only when no theme, this one included, already has the new name
			// ignoring case. Typing "Dark" over "dark" is therefore ignored, and the combo is
			// refreshed on the next FX pulse.
			pmcThemeName.textProperty().addListener((observable, oldValue, newValue) -> {
				if (newValue == null) {
					return;
				}

				if (currentPmcTheme.equalsIgnoreCase(newValue)) {
					return;
				}

				if (!isPremadeThemeExisting(newValue)) {
					theme.setName(newValue);
					currentPmcTheme = newValue;
					Platform.runLater(() -> {
						reloadPmcCombobox();
						pmcThemesCombo.setValue(newValue);
					});

				}
			});
			// Set after the listener is attached. The listener then sees this theme's own name,
			// isPremadeThemeExisting returns true, and nothing is renamed.
			pmcThemeName.setText(theme.getName());

			addSubTitle(themeSetup, Messages.getString("PremadeControls.title_default_button_theme"));
			theme.getButtonDefault().addPreviewButton(themeSetup);
			theme.getButtonDefault().addBackgroundVisibleSwitch(themeSetup);
			theme.getButtonDefault().addBackground1ColorSelector(themeSetup);
			theme.getButtonDefault().addBackground2ColorSelector(themeSetup);
			theme.getButtonDefault().addBackgroundIsRoundedSwitch(themeSetup);
			theme.getButtonDefault().addTextColor(themeSetup);
			theme.getButtonDefault().addTextFontFamily(themeSetup);
			theme.getButtonDefault().addTextSize(themeSetup);
			theme.getButtonDefault().addTextAlignment(themeSetup);
			theme.getButtonDefault().addTextPosition(themeSetup);
			theme.getButtonDefault().addTextVerticalOffset(themeSetup);
			theme.getButtonDefault().addTextHorizontalOffset(themeSetup);

			addSubTitle(themeSetup, Messages.getString("PremadeControls.title_off_state_button_theme"));
			theme.getButtonDisabled().addPreviewButton(themeSetup);
			theme.getButtonDisabled().addBackgroundVisibleSwitch(themeSetup);
			theme.getButtonDisabled().addBackground1ColorSelector(themeSetup);
			theme.getButtonDisabled().addBackground2ColorSelector(themeSetup);
			theme.getButtonDisabled().addBackgroundIsRoundedSwitch(themeSetup);
			theme.getButtonDisabled().addTextColor(themeSetup);
			theme.getButtonDisabled().addTextFontFamily(themeSetup);
			theme.getButtonDisabled().addTextSize(themeSetup);
			theme.getButtonDisabled().addTextAlignment(themeSetup);
			theme.getButtonDisabled().addTextPosition(themeSetup);
			theme.getButtonDisabled().addTextVerticalOffset(themeSetup);
			theme.getButtonDisabled().addTextHorizontalOffset(themeSetup);

			addSubTitle(themeSetup, Messages.getString("PremadeControls.title_on_hold_state_button_theme"));
			theme.getButtonOnHold().addShouldApplyToggle(themeSetup);
			theme.getButtonOnHold().addPreviewButton(themeSetup);
			theme.getButtonOnHold().addBackgroundVisibleSwitch(themeSetup);
			theme.getButtonOnHold().addBackground1ColorSelector(themeSetup);
			theme.getButtonOnHold().addBackground2ColorSelector(themeSetup);
			theme.getButtonOnHold().addBackgroundIsRoundedSwitch(themeSetup);
			theme.getButtonOnHold().addTextColor(themeSetup);
			theme.getButtonOnHold().addTextFontFamily(themeSetup);
			theme.getButtonOnHold().addTextSize(themeSetup);
			theme.getButtonOnHold().addTextAlignment(themeSetup);
			theme.getButtonOnHold().addTextPosition(themeSetup);
			theme.getButtonOnHold().addTextVerticalOffset(themeSetup);
			theme.getButtonOnHold().addTextHorizontalOffset(themeSetup);

			// Removes this theme from the list, rebuilds the area and clears the editor. The
			// removal reaches Pref only when the window is saved.
			Button removeButton = addRedButton(themeSetup, Messages.getString("PremadeControls.button_remove_current_button_theme"), WIDTH_WORKING_AREA,
					new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							if (MessageUtil.showYesNoMessage(Messages.getString("PremadeControls.msg.are_you_sure_to_remove_the_theme"))) {
								settingsPremadeControlThemes.remove(theme);

								reloadPmcThemes();
								reloadPmcCombobox();
								System.err.println("Set Value (del): |" );
								pmcThemesCombo.setValue("");
								themeSetup.getChildren().clear();
							}
						}
					});
			BorderPane.setMargin(removeButton, new Insets(20, 0, 0, 0));

			break;
		}
	}

	/**
	 * Case-insensitive name lookup shared by the rename check.
	 */
	private boolean isPremadeThemeExisting(String name) {
		for (SettingPremadeControlTheme theme : settingsPremadeControlThemes) {
			if (theme.getName().equalsIgnoreCase(name)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Each theme is stored as the JSON object from toJson, in list order; saveSettings hands the
	 * array to Pref.
	 */
	private JSONArray getCurrentPremadeControlsThemesData() {
		JSONArray array = new JSONArray();
		for (SettingPremadeControlTheme theme : settingsPremadeControlThemes) {
			array.put(theme.toJson());
		}
		return array;
	}

	/**
	 * Builds the general section: ports, language, application switches, navigation and connection
	 * modes, the backup folder and Windows-only boot and firewall switches, plus action buttons.
	 * Controls are seeded from the buffers; the port fields are filled at the end, after the
	 * layout is attached.
	 */
	private void showSectionGeneral() {
		VBox box = new VBox(15);
		addSectionTitle(box, Messages.getString("SettingsFrame.Title_General_Settings"));

		editPort = this.addLabeledTextField(box, Messages.getString("SettingsFrame.Label_Port"), WIDTH_WORKING_AREA);
		editPortUsb = this.addLabeledTextField(box, Messages.getString("SettingsFrame.Label_Port_usb"), WIDTH_WORKING_AREA);
		comboLanguage = this.addLabeledStringComboBox(box, Messages.getString("SettingsFrame.Label_language"), new ArrayList<String>(), WIDTH_WORKING_AREA,
				null);

		addVerticalSpacer(box, 20);

		addSectionTitle(box, Messages.getString("SettingsFrame.Title_tp_application_Settings"));
		cbCreateBackButtons = this.addLabeledSwitch(box, Messages.getString("SettingsFrame.Checkbox_auto_create_buttons"), WIDTH_WORKING_AREA);
		cbCreateBackButtons.setState(settingAutoCreateBackButtonsForNewPages);

		cbShowButtonContentCounters = this.addLabeledSwitch(box, Messages.getString("SettingsFrame.Checkbox_show_button_content_counters"), WIDTH_WORKING_AREA);
		cbShowButtonContentCounters.setState(settingShowButtonContentCounters);

		cbShowTagsAsElements = this.addLabeledSwitch(box, Messages.getString("SettingsFrame.Checkbox_show_codes_as_tags"), WIDTH_WORKING_AREA);
		cbShowTagsAsElements.setState(settingsShowTagsAsElements);
		
		// Keys 0 and 1 are offered everywhere and key 2 only on Windows. A stored 2 on another
		// platform matches no option, and the box then starts with no value.
		ArrayList<IntStringPair> navigateEditOptions = new ArrayList<>();
		navigateEditOptions.add(new IntStringPair(0, Messages.getString("General_off")));
		navigateEditOptions.add(new IntStringPair(1, Messages.getString("Navigate.Auto.when_page_editting_edit_only")));
		
		if (OSUtils.isWindowsOs()) {
			navigateEditOptions.add(new IntStringPair(2, Messages.getString("Navigate.Auto.when_page_editting_always")));
		}
		
		autoNavigationWhenEditingCombobox = addSelectionBoxWithDescription(box, "", navigateEditOptions, settingAutoNavigateWhenEditing, Messages.getString("Navigate.Auto.when_page_editting_description"), WIDTH_WORKING_AREA , null);
		OSUtils.isMacOs();
		
		// new option to handle incoming connection
		addSectionTitle(box, Messages.getString("SettingsFrame.Title_communication_settings"));
		// Key 0 rejects and key 1 accepts, as noted at settingHandleIncomingConnection.
		ArrayList<IntStringPair> connHandleOptions = new ArrayList<>();
		connHandleOptions.add(new IntStringPair(0, Messages.getString("Settings.incoming_connection_handler_option_reject")));
		connHandleOptions.add(new IntStringPair(1, Messages.getString("Settings.incoming_connection_handler_option_accept")));
		handleIncomingConnectionCombobox = addSelectionBoxWithDescription(box, "", connHandleOptions, settingHandleIncomingConnection, Messages.getString("Settings.incoming_connection_handler_explanation"), WIDTH_WORKING_AREA , null);
		
		/* Files and folders */
		addSectionTitle(box, Messages.getString("SettingsFrame.Title_files_and_folders"));
		// The chooser starts in the current path when it exists. A selection updates only the
		// buffer and the text field, and the folder move happens in saveSettings.
		backupFolderControl = addFolderSelector(box, Messages.getString("SettingsFrame.option.folders.backup_location_explanation"), new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				DirectoryChooser directoryChooser = new DirectoryChooser();
				File startFilePath = new File(settingBackupsPath);
				if (startFilePath.exists()) {
					directoryChooser.setInitialDirectory(startFilePath);
				}
				directoryChooser.setTitle(Messages.getString("SettingsFrame.labels.select_folder"));

				File selectedDirectory = directoryChooser.showDialog(null);
				if (selectedDirectory != null) {
					settingBackupsPath = selectedDirectory.getAbsolutePath();
					backupFolderControl.getTextFieldPart().setText(settingBackupsPath);
					// The parent of the chosen folder is remembered through
					// Pref.setLastPathFolder, except for a root folder, which has no parent.
					if (selectedDirectory.getParent() != null) {
						Pref.get().setLastPathFolder(selectedDirectory.getParent());
					}
				}
			}
		});
		backupFolderControl.getTextFieldPart().setText(settingBackupsPath);
		
		if (OSUtils.isWindowsOs()) {
			addVerticalSpacer(box, 20);
			addSectionTitle(box, Messages.getString("SettingsFrame.Title_Windows_boot_Settings"));
			cbStartAtWindowsBoot = this.addLabeledSwitch(box, Messages.getString("SettingsFrame.Checkbox_start_at_windows_boot"), WIDTH_WORKING_AREA);
			cbStartAtWindowsBoot.setState(settingShouldStartUpAtBoot);
			cbStartAtWindowsBootMinimized = this.addLabeledSwitch(box, Messages.getString("SettingsFrame.Checkbox_start_at_windows_boot_minimize"),
					WIDTH_WORKING_AREA);
			cbStartAtWindowsBootMinimized.setState(settingShouldStartUpAtBootMinimized);

			addVerticalSpacer(box, 20);
			addSectionTitle(box, Messages.getString("SettingsFrame.Title_Windows_firewall_Settings"));
			cbNoFirewallCheck = this.addLabeledSwitch(box, Messages.getString("SettingsFrame.Checkbox_dont_do_firewall_check"), WIDTH_WORKING_AREA);
			cbNoFirewallCheck.setState(settingDoNotCheckFirewall);
		}

		addVerticalSpacer(box, 30);

		addButton(box, Messages.getString("SettingsFrame.version_history_button"), WIDTH_WORKING_AREA,
				new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						showWhatsNewStage();
					}
				});

		addButton(box, Messages.getString("SettingsStage.button_label_check_for_update"), WIDTH_WORKING_AREA,
				new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						getScene().setCursor(Cursor.WAIT);
						// The check runs on its own thread. The callback restores the cursor and
						// posts the result dialog to the FX thread through Platform.runLater.
						new AppCheckNewVersionAvailable((isAvailable, remoteVersion, url) -> {
							Platform.runLater(() -> getScene().setCursor(Cursor.DEFAULT));

							if (isAvailable) {
								AppUpdater.get().createNewVersionNotification(remoteVersion, url);
								Platform.runLater(() -> {
									new TPAlertInfo("Update", Messages.getString("SettingsStage.msg_update_available_check_criteria")).showAwareAndWait();
								});
							} else {
								Platform.runLater(() -> {
									new TPAlertInfo("Update", Messages.getString("SettingsStage.msg_update_not_available")).showAwareAndWait();
								});
							}
						}).start();
					}
				});

		addVerticalSpacer(box, 10);

		addYellowButton(box, Messages.getString("SettingsFrame.btn_clean_data"), WIDTH_WORKING_AREA, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
			}
		});

		addRedButton(box, Messages.getString("SettingsFrame.btn_reset_to_defaults"), WIDTH_WORKING_AREA, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Reset rewrites Pref to defaults, reloads the buffers from it and restarts the
				// application, so nothing buffered in this window survives.
				if (MessageUtil.showYesNoMessage(Messages.getString("SettingsFrame.are_you_sure_to_reset_settings"))) {
					Pref.get().resetToDefault();
					loadSettings();
					TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("SettingsFrame.please_restart_touch_portal"));
					Tools.restartTouchPortal();
				}
			}
		});

		addVerticalSpacer(box, 50);

		VBox scrollContainer = new VBox();
		ScrollPane backupScollview = new ScrollPane();
		backupScollview.setStyle("-fx-background: transparent; -fx-background-color:transparent;");
		scrollContainer.getChildren().add(backupScollview);
		VBox.setVgrow(backupScollview, Priority.SOMETIMES);
		backupScollview.setContent(box);
		root.setCenter(scrollContainer);

		// Seeded again after the scroll container is attached; the ports are written as plain
		// integers from the buffers.
		if (OSUtils.isWindowsOs()) {
			cbStartAtWindowsBoot.setState(settingShouldStartUpAtBoot);
		}

		editPort.setText(Integer.toString(settingTouchPortalPort));
		editPortUsb.setText(Integer.toString(settingTouchPortalPortUsb));
		
		// Language entries and the selection come from fillLanguages, which reads the stored
		// preference and not settingLanguage.
		this.fillLanguages();
	}

	protected void showWhatsNewStage() {
	}

	/**
	 * Returns the authorized devices as an array of name and code objects. When the newer V2 value
	 * is blank, the legacy pipe-separated codes are converted, each under the name "Mobile
	 * Device".
	 */
	private JSONArray getSecureData() {
		String secureData = Pref.get().getSecuredAllowedV2();

		JSONArray allowedData = new JSONArray();
		if (secureData == null || secureData.trim().isEmpty()) {
			// get old codes and convert it to new
			String oldCodes = Pref.get().getSecuredAllowed();
			// Four passes of collapsing "||" into "|" squeeze runs of up to sixteen pipes into
			// one. For example "a||||b|" becomes "a|b|", which splits into "a" and "b"; split
			// drops the trailing empty entry, and empty pieces are skipped below.
			oldCodes = oldCodes.replace("||", "|").replace("||", "|").replace("||", "|").replace("||", "|");
			String[] oldCodesArray = oldCodes.split("\\|");
			for (String code : oldCodesArray) {
				if (code == null || code.trim().isEmpty() || code.equalsIgnoreCase("|")) {
					continue;
				}

				JSONObject newObj = new JSONObject();
				newObj.put("name", "Mobile Device");
				newObj.put("code", code);
				allowedData.put(newObj);
			}

			return allowedData;
		}

		// If decrypt throws, the stored text is kept as is and parsed as JSON directly.
		try {
			secureData = CryptoUtils.decrypt(secureData);
		} catch (Exception e) {
		}

		allowedData = new JSONArray(secureData);
		return allowedData;
	}

	/**
	 * Shows the secure-connection switch, which is buffered like other switches, and the
	 * authorized devices. Revokes act immediately and rebuild the section.
	 */
	private void showSectionSecurity() {
		VBox box = new VBox(15);
		addSectionTitle(box, Messages.getString("SettingsFrame.Title_Security"));
		cbIsSecure = this.addLabeledSwitch(box, Messages.getString("SettingsFrame.Checkbox_is_secure"), WIDTH_WORKING_AREA);
		cbIsSecure.setState(settingIsSecureConnection);
		
		addSectionTitle(box, Messages.getString("SettingsSecurity.title_authorized_devices"));
		JSONArray secureData = getSecureData();
		ScrollPane revokesScroller = new ScrollPane();
		VBox.setVgrow(revokesScroller, Priority.ALWAYS);
		revokesScroller.setStyle("-fx-background: #1e1e1e; -fx-border-color: #1e1e1e;");
		VBox revokesContainer = new VBox(20);
		revokesContainer.setStyle("-fx-background-color: #1e1e1e;");
		revokesScroller.setContent(revokesContainer);
		if (secureData.length() != 0) {
			for (int i = 0; i < secureData.length(); i++) {
				String code = secureData.getJSONObject(i).optString("code");
				String name = secureData.getJSONObject(i).optString("name");
				// Entries without a code are left out of the list.
				if (!code.isBlank()) {
					HBox secureDataContainer = new HBox();
					
					VBox textContainer = new VBox();
					
					Label deviceNameLabel = new Label(name);
					deviceNameLabel.getStyleClass().add("SettingsLabel");
					
					Label codeLabel = new Label(code);
					codeLabel.getStyleClass().add("SettingsSubLabel");
					
					textContainer.getChildren().addAll(deviceNameLabel, codeLabel);
					
					VBox.setMargin(codeLabel, new Insets(0, 0, 0, 20));

					Button revokeButton = new Button(Messages.getString("Generic_revoke_code_access"));
					revokeButton.getStyleClass().add("SettingsButton");
					revokeButton.setOnAction(new EventHandler<ActionEvent>() {
						public void handle(ActionEvent event) {
							// revokeAccess writes Pref at once, then the section is rebuilt from
							// the updated data.
							revokeAccess(name, code);
							showSectionSecurity();
						}
					});

					secureDataContainer.getChildren().add(textContainer);
					secureDataContainer.getChildren().add(revokeButton);
					HBox.setMargin(revokeButton, new Insets(3, 0, 0, 0));
					
					revokesContainer.getChildren().add(secureDataContainer);
				}
			}
		} else {
			Label revokeLbl = new Label(Messages.getString("Settings_no_codes_to_revoke"));
			revokeLbl.setStyle("-fx-text-fill: #fff");
			box.getChildren().add(revokeLbl);
			VBox.setMargin(revokeLbl, new Insets(0, 20, 0, 20));
		}
		box.getChildren().add(revokesScroller);
		VBox.setMargin(revokesScroller, new Insets(20, 0, 0, 0));

		root.setCenter(box);
	}

	/**
	 * Removes the code from both stores. From the V2 array it drops the last entry whose code
	 * matches ignoring case and stores the array encrypted again. The legacy string is rebuilt
	 * without matching pieces: "a|b|c" minus "b" becomes "a|c|".
	 */
	protected void revokeAccess(String deviceName, String code) {

		// get current allowed codes and convert it
		int index = -1;
		String secureData = Pref.get().getSecuredAllowedV2();
		JSONArray allowedData = new JSONArray();
		if (secureData != null && !secureData.trim().isEmpty()) {
			try {
				secureData = CryptoUtils.decrypt(secureData);
			} catch (Exception e) {
			}
			allowedData = new JSONArray(secureData);

			// The loop does not stop at a match, so with duplicates the last matching index wins.
			for (int i = 0; i < allowedData.length(); i++) {
				if (allowedData.getJSONObject(i).getString("code").equalsIgnoreCase(code)) {
					index = i;
				}
			}
			allowedData.remove(index);
			try {
				Pref.get().setSecuredAllowedV2(CryptoUtils.encrypt(allowedData.toString()));
			} catch (Exception e) {
			}

		}

		String codesraw = Pref.get().getSecuredAllowed();
		String resultCodeString = "";
		String[] codes = codesraw.split("\\|");
		for(String c : codes) {
			if (!c.equalsIgnoreCase(code)) {
				resultCodeString += c + "|";
			}
		}
		Pref.get().setSecuredAllowed(resultCodeString);

	}

	private VBox getRightControls() {
		VBox box = new VBox(10);

		return box;
	}

	/**
	 * Fills every buffer and snapshot from Pref. It runs once in init and again after a reset to
	 * defaults. The access token comes from TwitchApi rather than Pref.
	 */
	private void loadSettings() {
		settingTouchPortalPort = Pref.get().getPortWifi();
		settingTouchPortalPortUsb = Pref.get().getPortUsb();

		settingColorTheme = ThemeUtil.getColorSchemeNameById(Pref.get().getTheme());
		settingActionTheme = ThemeUtil.getActionThemeIntStringPairFromId(Pref.get().getActionTheme()).getValue();

		settingObsPort = Pref.get().getObsPort();
		settingsObsIp = Pref.get().getObsIp();
		settingObsPw = Pref.get().getObsPassword();
		settingsObsIpOld = settingsObsIp;
		settingObsPwOld = settingObsPw;
		settingAutoConnectObs = Pref.get().isObsAutoStart();

		settingShouldStartUpAtBoot = Pref.get().isStartAtBoot();
		oldStartUpAtBootStatus = settingShouldStartUpAtBoot;
		settingShouldStartUpAtBootMinimized = Pref.get().isStartAtBootMinimized();
		settingDoNotCheckFirewall = Pref.get().isSkipFirewallCheck();
		oldStartUpMinimized = settingShouldStartUpAtBootMinimized;
		settingIsSecureConnection = Pref.get().isSecuredClientConnection();

		settingXsplitPort = Pref.get().getXsplitPort();

		settingAccessToken = TwitchApi.getAccessToken();
		oldTwitchChatToken = settingChatToken;
		oldTwitchAccessToken = settingAccessToken;

		settingPhotoshopPort = Pref.get().getPhotoshopPort();
		settingsPhotoshopIp = Pref.get().getPhotoshopIp();
		settingPhotoshopPw = Pref.get().getPhotoshopPassword();

		oldPhotoshopIp = settingsPhotoshopIp;
		oldPhotoshopPw = settingPhotoshopPw;

		settingLightroomEnabled = Pref.get().getLightroomEnabled();
		settingAutoCreateBackButtonsForNewPages = Pref.get().shouldAutoCreateBackButtons();
		settingShowButtonContentCounters = Pref.get().shouldShowButtonContentCounters();
		oldShowContentButtons = settingShowButtonContentCounters;
		settingsShowTagsAsElements = Pref.get().shouldShowCodesAsTags();

		settingAutoNavigateWhenEditing = Pref.get().getAutoNavigateWhenEditingMode();
		settingHandleIncomingConnection = Pref.get().getHandleIncomingConnectionMode();
		
		// A blank stored backups path falls back to Api.getBackupFolder, and the snapshot is taken
		// after that fallback, so opening and saving never triggers a move.
		settingBackupsPath = Pref.get().getBackupsPath();
		if (settingBackupsPath == null || settingBackupsPath.isBlank()) {
			settingBackupsPath = Api.getBackupFolder();
		}
		oldSettingBackupPath = settingBackupsPath;
		
		// The working theme list is rebuilt from the stored JSON array, one object per theme.
		settingsPremadeControlThemes.clear();
		String raw = Pref.get().getCustomPremadeControlThemes();
		JSONArray data = new JSONArray(raw);
		for (int i = 0; i < data.length(); i++) {
			settingsPremadeControlThemes.add(SettingPremadeControlTheme.fromJson(data.getJSONObject(i)));
		}

	}

	/**
	 * Saves in a fixed order. Buffers are refreshed and ports validated first; an invalid port
	 * aborts before anything is written. Then each group is written, the theme is reloaded, themes
	 * and plugin updates follow, PubSub is unregistered, views are refreshed, an optional backup
	 * move starts, and the window hides.
	 */
	private void saveSettings() {
		saveSettingsTemporary();

		/* validate first */
		if (editPort != null && editPortUsb != null) {
			if (!this.isCorrectPortNumber(editPort.getText())) {
				TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("SettingsFrame.ErrMessage_portnumber_incorrect"));
				return;
			} else if (!this.isCorrectPortNumber(editPortUsb.getText())) {
				TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("SettingsFrame.ErrMessage_portnumber_incorrect"));
				return;
			}
		}

		Logger.get().log("Settings", "Saving color scheme...");

		// The color scheme is written before ThemeUtil.loadCurrentTheme runs further down, so that
		// reload picks up the new values.
		saveColorScheme();

		Logger.get().log("Settings", "Saving language...");
		saveLanguage();
		Logger.get().log("Settings", "Saving port information...");
		savePortNumber();
		Logger.get().log("Settings", "Saving OBS settings...");
		saveOBS();
		Logger.get().log("Settings", "Saving Photoshop settings...");
		savePhotoshop();
		
		Logger.get().log("Settings", "Saving Lightroom settings...");
		saveLightroom();
		
		// Boot registration and the port from showSectionXsplit are saved only on Windows, where
		// their controls exist.
		if (OSUtils.isWindowsOs()) {
			Logger.get().log("Settings", "Saving windows startup information...");
			saveStartAtWindowsBoot();
			Logger.get().log("Settings", "Saving XSplit settings...");
			saveXsplitPortNumber();
		}
		Logger.get().log("Settings", "Saving Twitch settings...");
		saveTwitch();
		Logger.get().log("Settings", "Saving misc settings...");
		saveOtherSettings();
		Logger.get().log("Settings", "Updating current theme...");
		ThemeUtil.loadCurrentTheme();
		
		// Themes are written only when the visuals section was opened this session, as noted at
		// themeSettingsContainer.
		if (themeSettingsContainer != null) {
			Pref.get().setCustomPremadeControlThemes(getCurrentPremadeControlsThemesData());
		}
		
		Logger.get().log("Settings", "Updating plugin settings...");

		Sdk.get().sendUpdatedSettingsFor(pluginsSettingsUpdated);

		Logger.get().log("Settings", "Exiting...");
		// cleanUp runs before the confirmation about moving backups, so a BackupDoneMessage posted
		// afterwards no longer rebuilds this window.
		cleanUp();
		
		// The main view is refreshed only when the content counter switch changed compared with
		// the snapshot.
		if (oldShowContentButtons != settingShowButtonContentCounters) {
			MainStage.ref.updateVisuals(false);
		}
		
		PageManager.get().switchAutoNavigateForEditing(settingAutoNavigateWhenEditing);
		
		// A changed folder, ignoring case, is moved only after confirmation. The flag is set
		// before the thread starts, so the backup section is blocked while moving.
		if (!oldSettingBackupPath.equalsIgnoreCase(settingBackupsPath)) {
			if (MessageUtil.showYesNoMessage(Messages.getString("SettingsFrane.options.ask_if_user_is_sure_to_change_backup_locations"))) {
				SettingsUtil.isMovingBackupFolder.set(true);
				moveBackupFolder(oldSettingBackupPath, settingBackupsPath);
			}
		}
		
		ref.hide();
	}

	/**
	 * Stores the flag and tells Lightroom.get() the new state, even when it is unchanged.
	 */
	private void saveLightroom() {
		Pref.get().setLightroomEnabled(settingLightroomEnabled);
		Lightroom.get().onSettingIsEnabledChanged(settingLightroomEnabled);
	}

	/**
	 * Writes the remaining switches and mode keys straight from their buffers.
	 */
	private void saveOtherSettings() {
		Pref.get().setSecuredClientConnection(settingIsSecureConnection);
		Pref.get().setSkipFirewallCheck(settingDoNotCheckFirewall);
		Pref.get().setAutoCreateBackButtons(settingAutoCreateBackButtonsForNewPages);
		Pref.get().setShowCodesAsTags(settingsShowTagsAsElements);
		Pref.get().setShowButtonContentCounters(settingShowButtonContentCounters);
		Pref.get().setAutoNavigateWhenEditingMode(settingAutoNavigateWhenEditing);
		Pref.get().setHandleIncomingConnectionMode(settingHandleIncomingConnection);
	}

	private void saveTwitch() {
		Pref.get().setTwitchAccessToken(settingAccessToken);
		// falls wir ein neues access token haben, holen wir uns damit direkt mal die
		// user info die wir brauchen
		TwitchApi.updateUserInfo();

		boolean shouldReset = false;
		// A reset is needed only when the token changed ignoring case and at least one side is
		// non-blank. Going from "" to "" never resets, while going from "abc" to "" does.
		if (!oldTwitchAccessToken.equalsIgnoreCase(settingAccessToken)) {
			if (!settingAccessToken.trim().isEmpty() || !oldTwitchAccessToken.trim().isEmpty()) {
				shouldReset = true;
			}
		}

		// Opening the window with deeplink 21 always posts the disconnect message on save, even
		// with an unchanged token.
		if (shouldReset || deeplink == 21) {
			PubSub.get().post(new TwitchEventSubDisconnectedMessage());
		}

		
	}

	/**
	 * Accepts 1 through 65535 after a plain parse: "1" and "65535" pass, while "", "0", "65536"
	 * and " 80" with a leading space fail.
	 */
	private boolean isCorrectPortNumber(String inputValue) {
		if (inputValue == null || inputValue.trim().isEmpty()) {
			return false;
		}

		int port = 0;
		try {
			port = Integer.parseInt(inputValue);
		} catch (NumberFormatException nfe) {
			return false;
		}

		if (port < 1 || port > 65535) {
			return false;
		}

		return true;
	}

	/**
	 * Both ports are stored. The restart notice appears once, for a Wi-Fi change or else for a USB
	 * change, even when both changed.
	 */
	private void savePortNumber() {
		Pref.get().setPortWifi(settingTouchPortalPort);
		Pref.get().setPortUsb(settingTouchPortalPortUsb);
		if (oldPortNumber != settingTouchPortalPort) {
			TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("SettingsFrame.Message_restart_app_after_port_number_change"));
		} else if (oldPortNumberUsb != settingTouchPortalPortUsb) {
			TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("SettingsFrame.Message_restart_app_after_port_number_change"));
		}
	}

	/**
	 * Reads the field when the section was built, otherwise keeps the snapshot. Text that does not
	 * parse, such as "abc", stores 8889. The notice appears only when the stored port differs from
	 * the snapshot.
	 */
	private void saveXsplitPortNumber() {
		try {
			if (editXsplitPort != null) {
				settingXsplitPort = Integer.parseInt(editXsplitPort.getText());
			} else {
				settingXsplitPort = oldXsplitPortNumber;
			}
		} catch (NumberFormatException e) {
			settingXsplitPort = 8889; // default value of plugin
		}
		Pref.get().setXsplitPort(settingXsplitPort);
		if (oldXsplitPortNumber != settingXsplitPort) {
			TpPopup.createInfoMessageAndShow(MainStage.ref,
					Messages.getString("SettingsFrame.Message_restart_app_after_port_number_change_of_xsplit"));
		}
	}

	/**
	 * Null buffers are skipped. An action theme name missing from
	 * ThemeUtil.getActionThemeCollection leaves the stored action theme unchanged.
	 */
	private void saveColorScheme() {
		if (settingColorTheme != null) {
			Pref.get().setTheme(ThemeUtil.getColorSchemeCodeFromName(settingColorTheme));
		}
		
		if (settingActionTheme != null) {
			IntStringPair pair = IntStringPair.getPairFromValue(ThemeUtil.getActionThemeCollection(), settingActionTheme);
			if (pair != null) {
				Pref.get().setActionTheme(pair.getKey());
				PubSub.get().post(new ActionThemeHasChangedMsg(pair.getKey()));
			}
		}
	}

	/**
	 * The locale is applied to Messages.currentLocale immediately and stored as a language tag,
	 * which fillLanguages maps back to a display name.
	 */
	private void saveLanguage() {		
		String langObjectString = LanguageUtil.getLocaleFromString(settingLanguage).toLanguageTag();
		Messages.currentLocale = LanguageUtil.getLocaleFromString(settingLanguage);
		Pref.get().setLanguage(langObjectString);
	}

	/**
	 * The loopback names are stored as typed. Any other address is stored only when
	 * hasBeenUsingProInThePast holds; otherwise UpgradePopup is shown and localhost is stored.
	 * Port and password are always stored.
	 */
	private void saveOBS() {
		Pref.get().setObsAutoStart(settingAutoConnectObs);
		Pref.get().setObsPassword(settingObsPw);
		Pref.get().setObsPort(settingObsPort);
		
		if (settingsObsIp.equalsIgnoreCase("localhost") || settingsObsIp.equalsIgnoreCase("127.0.0.1")) {
			Pref.get().setObsIp(settingsObsIp);
		} else {
			if (MultiConnectionManager.get().hasBeenUsingProInThePast()) {				
				Pref.get().setObsIp(settingsObsIp);		
			} else {
				UpgradePopup.showWarning(2,
						ProUpgradeModel.getProUpgradeWarningInfo()
						.setDetailedMessage(Messages.getString("ProUpgrade.msg_remote_obs_needs_pro")),
						true, true);
				Pref.get().setObsIp("localhost");
			}
		}

		// The reconnect is decided from the buffered values against the snapshots, the address
		// ignoring case, so it happens even when the address actually stored fell back to
		// localhost. A port change alone does not reconnect.
		if (!settingObsPw.equals(settingObsPwOld) || !settingsObsIp.equalsIgnoreCase(settingsObsIpOld)) {
			Obs.get().cleanAndReconnect();
		}
	}

	/**
	 * Change detection runs before anything is written. The address rules match saveOBS, with the
	 * numeric loopback address as the fallback.
	 */
	private void savePhotoshop() {
		boolean photoshopSettingsHaveChanged = false;

		if (!oldPhotoshopIp.equalsIgnoreCase(settingsPhotoshopIp) || !oldPhotoshopPw.equalsIgnoreCase(settingPhotoshopPw)) {
			photoshopSettingsHaveChanged = true;
		}

		Pref.get().setPhotoshopPassword(settingPhotoshopPw);
		Pref.get().setPhotoshopPort(settingPhotoshopPort);
		
		if (settingsPhotoshopIp.equalsIgnoreCase("localhost") || settingsPhotoshopIp.equalsIgnoreCase("127.0.0.1")) {
			Pref.get().setPhotoshopIp(settingsPhotoshopIp);
		} else {
			if (MultiConnectionManager.get().hasBeenUsingProInThePast()) {
				Pref.get().setPhotoshopIp(settingsPhotoshopIp);
			} else {
				UpgradePopup.showWarning(2,
						ProUpgradeModel.getProUpgradeWarningInfo()
						.setDetailedMessage(Messages.getString("ProUpgrade.msg_remote_photoshop_needs_pro")),
						true, true);
				Pref.get().setPhotoshopIp("127.0.0.1");			
			}
		}

		if (photoshopSettingsHaveChanged) {
			Logger.get().log("Settings", "Restarting Photoshop integration...");
			Photoshop.get().reconnect();
		}
	}

	/**
	 * Both flags go to Pref every time, but Tools.setRunOnStartUpWindows runs only when either
	 * differs from its snapshot. A failure there shows an error popup and does not stop the save.
	 */
	private void saveStartAtWindowsBoot() {
		Pref.get().setStartAtBoot(settingShouldStartUpAtBoot);
		Pref.get().setStartAtBootMinimized(settingShouldStartUpAtBootMinimized);

		// if the status has changed, we need to write a new entry into the windows
		// registry
		// with the result the windows task manager will start Touch Porta as a new
		// process
		// alson when running is minimized
		if (oldStartUpAtBootStatus != settingShouldStartUpAtBoot || settingShouldStartUpAtBootMinimized != oldStartUpMinimized) {
			oldStartUpAtBootStatus = settingShouldStartUpAtBoot;
			/* change the Windows registry so we are startet at Windows Boot */
			try {
				Tools.setRunOnStartUpWindows(settingShouldStartUpAtBoot, settingShouldStartUpAtBootMinimized);
			} catch (Exception e) {
				TpPopup.createErrorMessageAndShow(MainStage.ref, Messages.getString("SettingsFrame.ErrMessage_failed_to_change_startup_Setting"));
			}
		}
	}

	/**
	 * Fixed list of scheme names. The selection comes from Pref, and showSectionVisuals then
	 * overrides it with the buffer.
	 */
	private void fillColorSchemes() {
		comboThemeColors.getItems().clear();
		comboThemeColors.getItems().add("Multi-Colored");
		comboThemeColors.getItems().add("Blue");
		comboThemeColors.getItems().add("Green");
		comboThemeColors.getItems().add("Grey");
		comboThemeColors.getItems().add("Pastels");
		comboThemeColors.getItems().add("Purple");

		int colorScheme = Pref.get().getTheme();
		comboThemeColors.setValue(ThemeUtil.getColorSchemeNameById(colorScheme));
	}
	
	/**
	 * Lists the names of ThemeUtil.getActionThemeCollection in order and preselects the stored
	 * theme's name.
	 */
	private void fillThemes() {
		comboTheme.getItems().clear();
		for (IntStringPair item : ThemeUtil.getActionThemeCollection()) {
			comboTheme.getItems().add(item.getValue());
		}
		
		int actionTheme = Pref.get().getActionTheme();
		comboTheme.setValue(ThemeUtil.getActionThemeIntStringPairFromId(actionTheme).getValue());
	}

	/**
	 * Fixed display names. The selection maps the stored language tag back to a display name
	 * through LanguageUtil.
	 */
	private void fillLanguages() {
		comboLanguage.getItems().clear();
		comboLanguage.getItems().add("Deutsch");
		comboLanguage.getItems().add("English");
		comboLanguage.getItems().add("Espanol");
		comboLanguage.getItems().add("Francais");
		comboLanguage.getItems().add("Nederlands");
		comboLanguage.getItems().add("Português");
		comboLanguage.getItems().add("Türkçe");
		comboLanguage.getItems().add("Italiano");
		comboLanguage.getItems().add("Suomalainen");

		String langObjectString = Pref.get().getLanguage();
		comboLanguage.setValue(LanguageUtil.getStringFromLocaleString(langObjectString));
	}

	/**
	 * Replaces the list with the version (marked when MainJavaFXApp.isCustomBuild is set), Java
	 * details, the data folder and the last device size from SystemInfo.
	 */
	private void fillInfo() {
		infoListview.getItems().clear();
		String versionName = (MainJavaFXApp.currentVersion.getUserFriendlyVersionString());
		if (MainJavaFXApp.isCustomBuild) {
			versionName += " (Custom Build)";
		}
		infoListview.getItems().add(new InfoListItem(Messages.getString("Info.label_desktop_version"), versionName));

		infoListview.getItems().add(new InfoListItem(Messages.getString("Info.label_java_version"), SystemInfo.getInstance().getJava_version()));
		infoListview.getItems().add(new InfoListItem(Messages.getString("Info.label_java_location"), SystemInfo.getInstance().getJava_location()));
		infoListview.getItems().add(new InfoListItem(Messages.getString("Info.label_javaw_firewall_entry"), SystemInfo.getInstance().getJava_firewall_entry()));

		infoListview.getItems().add(new InfoListItem(Messages.getString("Info.label_data_folder"), Api.getBaseDir()));

		infoListview.getItems().add(
				new InfoListItem(Messages.getString("Info.label_last_device_background_width"), "" + SystemInfo.getInstance().getConnectedDeviceWidth()));
		infoListview.getItems().add(
				new InfoListItem(Messages.getString("Info.label_last_device_background_height"), "" + SystemInfo.getInstance().getConnectedDeviceHeight()));

	}

	/**
	 * The connecting stage is owned by this window and application-modal, so other windows are
	 * blocked until it closes.
	 */
	protected void startPhilipsHueConnect() {
		PhilipsHueConnectingStage connecting = new PhilipsHueConnectingStage();
		connecting.initOwner(this);
		connecting.initModality(Modality.APPLICATION_MODAL);
		connecting.show();
	}

	/**
	 * Delivered through the PubSub registration made in init. The rebuild is posted to the FX
	 * thread whatever thread posted the message. It shows the backup section even when another
	 * section is open.
	 */
	@Subscribe
	public void onBackupDoneMessage(BackupDoneMessage msg) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				showSectionBackup();
			}
		});
	}

	/**
	 * Must run before the window is dropped, or PubSub keeps delivering backup messages to it.
	 */
	public void cleanUp() {
		PubSub.get().unregister(this);
	}

	/**
	 * Builds a row of the given width with a white label on the left and a fixed-width text field
	 * on the right, and appends it to parent. The right-click menu is suppressed. Callers keep the
	 * returned field to read later.
	 */
	public TextField addLabeledTextField(Pane parent, String lblText, int availableWidth) {
		BorderPane box = new BorderPane();
		JavaFXUtils.setNodeExactWidth(box, availableWidth);
		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;");
		box.setLeft(lbl);
		BorderPane.setMargin(lbl, new Insets(5, 0, 0, 0));
		TextField text = new TextField();
		text.setStyle("" + "\t-fx-text-fill: #ffffff;" + "\t-fx-border-width: 1px;" + "\t-fx-border-color: #666666; " + "\t-fx-background-radius: 10; "
				+ "\t-fx-border-radius: 10;" + "\t-fx-background-color: #2a2a2a;");
		text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> event.consume());
		JavaFXUtils.setNodeExactWidth(text, WIDTH_CONTROL_WORKING_AREA);
		box.setRight(text);
		VBox.setMargin(box, new Insets(0, 20, 0, 20));
		parent.getChildren().add(box);
		return text;
	}

	/**
	 * Same layout as addLabeledTextField but with a password field.
	 */
	private PasswordField addLabeledPasswordField(Pane parent, String lblText, int availableWidth) {
		BorderPane box = new BorderPane();
		JavaFXUtils.setNodeExactWidth(box, availableWidth);
		Label lbl = new Label(lblText);
		lbl.setStyle("-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;");
		box.setLeft(lbl);
		BorderPane.setMargin(lbl, new Insets(5, 0, 0, 0));
		PasswordField text = new PasswordField();
		text.setStyle("" + "\t-fx-text-fill: #ffffff;" + "\t-fx-border-width: 1px;" + "\t-fx-border-color: #666666; " + "\t-fx-background-radius: 10; "
				+ "\t-fx-border-radius: 10;" + "\t-fx-background-color: #2a2a2a;");
		text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> event.consume());
		JavaFXUtils.setNodeExactWidth(text, WIDTH_CONTROL_WORKING_AREA);
		box.setRight(text);
		VBox.setMargin(box, new Insets(0, 20, 0, 20));
		parent.getChildren().add(box);
		return text;
	}

	/**
	 * Row with a label and a string combo box of fixed width. The listener, when given, is
	 * attached after the options are added, so filling the options does not trigger it.
	 */
	public ComboBox<String> addLabeledStringComboBox(Pane parent, String lblText, ArrayList<String> options,
			int availableWidth, ChangeListener<String> listener) {
		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, availableWidth);

		Label lblTextSize = new Label(lblText);
		lblTextSize.getStyleClass().add("StandardLabel");
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4, 10, 0, 0));

		ComboBox<String> cb = new ComboBox<String>();
		cb.getStyleClass().add("SettingsComboBox");
		cb.setCellFactory(param -> new ListCell<String>() {
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				getStyleClass().add("NormalLabel");
				JavaFXUtils.setNodeExactHeight(this, 24);
				setPrefHeight(24);
				setMaxHeight(24);
				setMinHeight(24);
				getStylesheets().add("light.css");

				if (!empty) {
					getStylesheets().clear();
					getStylesheets().add(AppThemeManager.get().getCurrentColorScheme());
					getStyleClass().add("NormalLabelSelected");
					setText(item);
					setGraphic(null);
				}
			}
		});
		JavaFXUtils.setNodeExactWidth(cb, WIDTH_CONTROL_WORKING_AREA);
		VBox.setMargin(container, new Insets(0, 20, 0, 20));
		cb.getItems().addAll(options);

		if (listener != null) {
			cb.getSelectionModel().selectedItemProperty().addListener(listener);
		}

		container.setRight(cb);
		parent.getChildren().add(container);

		return cb;
	}

	/**
	 * Row with a wrapped description on top, a title on the left and an IntStringPair combo on the
	 * right. The option whose key equals current is preselected; with no match the box starts with
	 * no value.
	 */
	private ComboBox<IntStringPair> addSelectionBoxWithDescription(Pane parent, String title, ArrayList<IntStringPair> options,
			int current, String description, int availableWidth, ChangeListener<IntStringPair> listener) {
		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, availableWidth);

		Label lblTextSize = new Label(title);
		lblTextSize.getStyleClass().add("StandardLabel");
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4, 10, 0, 0));

		ComboBox<IntStringPair> cb = new ComboBox<IntStringPair>();
		cb.getStyleClass().add("SettingsComboBox");
		cb.setCellFactory(param -> new ListCell<IntStringPair>() {
			protected void updateItem(IntStringPair item, boolean empty) {
				super.updateItem(item, empty);
				getStyleClass().add("NormalLabel");
				JavaFXUtils.setNodeExactHeight(this, 24);
				setPrefHeight(24);
				setMaxHeight(24);
				setMinHeight(24);
				getStylesheets().add("light.css");

				if (!empty) {
					getStylesheets().clear();
					getStylesheets().add(AppThemeManager.get().getCurrentColorScheme());
					getStyleClass().add("NormalLabelSelected");
					setText(item.getValue());
					setGraphic(null);
				}
			}
		});

		cb.setMinWidth(WIDTH_CONTROL_WORKING_AREA);
		VBox.setMargin(container, new Insets(0, 20, 0, 20));
		cb.getItems().addAll(options);

		// If several options share the key, the last one wins.
		for (IntStringPair item : options) {
			if (item.getKey() == current) {
				cb.setValue(item);
			}
		}

		if (listener != null) {
			cb.getSelectionModel().selectedItemProperty().addListener(listener);
		}

		container.setRight(cb);
		
		Label lblDesc = new Label(description);
		lblDesc.setTextAlignment(TextAlignment.JUSTIFY);
		lblDesc.getStyleClass().add("StandardLabel");
		lblDesc.setWrapText(true);
		container.setTop(lblDesc);
		BorderPane.setMargin(lblDesc, new Insets(4, 0, 10, 0));

		parent.getChildren().add(container);

		return cb;
	}

	/**
	 * Same layout as addLabeledStringComboBox for IntStringPair options, showing each pair's
	 * value. Nothing is preselected.
	 */
	public ComboBox<IntStringPair> addLabeledIntStringPairComboBox(Pane parent, String lblText, ArrayList<IntStringPair> options,
			int availableWidth, ChangeListener<IntStringPair> listener) {
		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, availableWidth);

		Label lblTextSize = new Label(lblText);
		lblTextSize.getStyleClass().add("StandardLabel");
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4, 10, 0, 0));

		ComboBox<IntStringPair> cb = new ComboBox<IntStringPair>();
		cb.getStyleClass().add("SettingsComboBox");
		cb.setCellFactory(param -> new ListCell<IntStringPair>() {
			protected void updateItem(IntStringPair item, boolean empty) {
				super.updateItem(item, empty);
				getStyleClass().add("NormalLabel");
				JavaFXUtils.setNodeExactHeight(this, 24);
				setPrefHeight(24);
				setMaxHeight(24);
				setMinHeight(24);
				getStylesheets().add("light.css");

				if (!empty) {
					getStylesheets().clear();
					getStylesheets().add(AppThemeManager.get().getCurrentColorScheme());
					getStyleClass().add("NormalLabelSelected");
					setText(item.getValue());
					setGraphic(null);
				}
			}
		});

		JavaFXUtils.setNodeExactWidth(cb, WIDTH_CONTROL_WORKING_AREA);
		VBox.setMargin(container, new Insets(0, 20, 0, 20));
		cb.getItems().addAll(options);

		if (listener != null) {
			cb.getSelectionModel().selectedItemProperty().addListener(listener);
		}

		container.setRight(cb);
		parent.getChildren().add(container);

		return cb;
	}

	/**
	 * The switch gets an empty callback, so a toggle does nothing immediately;
	 * saveSettingsTemporary reads getState later.
	 */
	public Switch addLabeledSwitch(Pane parent, String lblText, int availableWidth) {
		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, availableWidth);

		Label lblTextSize = new Label(lblText);
		lblTextSize.getStyleClass().add("StandardLabel");
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4, 10, 0, 0));

		Switch sw = new Switch(newValue -> {
		});
		HBox.setMargin(sw, new Insets(2, 0, 0, 0));

		container.setRight(sw);
		parent.getChildren().add(container);
		VBox.setMargin(container, new Insets(0, 20, 0, 20));

		return sw;
	}
	
	/**
	 * Row with a wrapped description on top and a text field with a "..." button filling the full
	 * width. The given listener runs on the button.
	 */
	private TextFieldWithButton addFolderSelector(Pane parent, String title, EventHandler<ActionEvent> buttonListener) {
		BorderPane container = new BorderPane();
		VBox.setMargin(container, new Insets(0, 20, 0, 20));
		JavaFXUtils.setNodeExactWidth(container, WIDTH_WORKING_AREA);

		TextFieldWithButton tf = new TextFieldWithButton(buttonListener, "...");
		tf.setColor("#333333", "#666666");
		tf.getTextFieldPart().setPrefWidth(9999);
		tf.setPrefWidth(9999);
		// Now adjust(cheat) size of button as well
		JavaFXUtils.setNodeExactWidth(tf.getButtonPart(), 30);
		container.setRight(tf);
		
		Label lblDesc = new Label(title);
		lblDesc.setTextAlignment(TextAlignment.JUSTIFY);
		lblDesc.getStyleClass().add("StandardLabel");
		lblDesc.setWrapText(true);
		container.setTop(lblDesc);
		BorderPane.setMargin(lblDesc, new Insets(4, 0, 10, 0));
		
		parent.getChildren().add(container);
		

		return tf;
	}

	/**
	 * Row with a label and a dark-styled color picker of fixed control width.
	 */
	private ColorPicker addLabeledColorPicker(Pane parent, String lblText, int availableWidth) {
		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, availableWidth);

		Label lblTextSize = new Label(lblText);
		lblTextSize.getStyleClass().add("StandardLabel");
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4, 10, 0, 0));

		ColorPicker cp = new ColorPicker();
		cp.setStyle("-fx-background-color: #2a2a2a;" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 1px;" + "-fx-border-color: #666666;"
				+ "-fx-border-radius: 10;" + "-fx-pref-height: 26px;" + "-fx-font-size: 13px;" + "-fx-text-fill: #ffffff;");
		JavaFXUtils.setNodeExactWidth(cp, WIDTH_CONTROL_WORKING_AREA);
		HBox.setMargin(cp, new Insets(2, 0, 0, 0));
		container.setRight(cp);
		parent.getChildren().add(container);
		VBox.setMargin(container, new Insets(0, 20, 0, 20));

		return cp;
	}

	/**
	 * Row with a label and a ValueSpinner built from start, end, step and default.
	 */
	private ValueSpinner addLabeledNumberPicker(Pane parent, String lblText, int availableWidth, int start, int end, int step, int def) {
		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, availableWidth);

		Label lblTextSize = new Label(lblText);
		lblTextSize.getStyleClass().add("StandardLabel");
		container.setLeft(lblTextSize);
		BorderPane.setMargin(lblTextSize, new Insets(4, 10, 0, 0));

		ValueSpinner vs = new ValueSpinner(start, end, step, def);
		vs.setColor("#333333", "#666666");

		JavaFXUtils.setNodeExactWidth(vs, WIDTH_CONTROL_WORKING_AREA);
		HBox.setMargin(vs, new Insets(2, 0, 0, 0));
		container.setRight(vs);
		parent.getChildren().add(container);
		VBox.setMargin(container, new Insets(0, 20, 0, 20));

		return vs;
	}

	/**
	 * Empty box of exactly the given height, used for vertical spacing in a VBox.
	 */
	public void addVerticalSpacer(Pane parent, int height) {
		HBox box = new HBox();
		JavaFXUtils.setNodeExactHeight(box, height);
		parent.getChildren().add(box);
	}

	/**
	 * Right-aligned button in a row of the given width with red styling; the caller supplies the
	 * action.
	 */
	private Button addRedButton(Pane parent, String lblText, int availableWidth, EventHandler<ActionEvent> listener) {
		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, availableWidth);

		Button btn = new Button(lblText);
		btn.getStyleClass().add("SettingsButtonRed");
		btn.setOnAction(listener);

		container.setRight(btn);
		parent.getChildren().add(container);
		VBox.setMargin(container, new Insets(0, 20, 0, 20));

		return btn;
	}

	private Button addYellowButton(Pane parent, String lblText, int availableWidth, EventHandler<ActionEvent> listener) {
		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, availableWidth);

		Button btn = new Button(lblText);
		btn.getStyleClass().add("SettingsButtonYellow");
		btn.setOnAction(listener);

		container.setRight(btn);
		parent.getChildren().add(container);
		VBox.setMargin(container, new Insets(0, 20, 0, 20));

		return btn;
	}

	private Button addButton(Pane parent, String lblText, int availableWidth, EventHandler<ActionEvent> listener) {
		BorderPane container = new BorderPane();
		JavaFXUtils.setNodeExactWidth(container, availableWidth);

		Button btn = new Button(lblText);
		btn.getStyleClass().add("SettingsButtonBig");
		btn.setOnAction(listener);

		container.setRight(btn);
		parent.getChildren().add(container);
		VBox.setMargin(container, new Insets(0, 20, 0, 20));

		return btn;
	}

	/**
	 * Adds a category title label to the end of parent.
	 */
	private void addSectionTitle(Pane parent, String lblText) {
		Label lbl = new Label(lblText);
		lbl.getStyleClass().add("SettingCategoryTitle");
		parent.getChildren().add(lbl);
	}
	
	private void addSubTitle(Pane parent, String lblText) {
		Label lbl = new Label(lblText);
		lbl.getStyleClass().add("SettingCategorySubTitle");
		parent.getChildren().add(lbl);
	}

	/**
	 * Moves the backups on a background thread. Only when the new folder exists are the old
	 * folder's contents copied into it, the old folder deleted and the path stored. On an
	 * IOException the flag is cleared and the path stays unchanged. A missing new folder also leaves
	 * the path unchanged.
	 */
	private void moveBackupFolder(String oldLocationString, String newLocationString) {
		Thread t = new Thread(() -> {
			File newLocation = new File(newLocationString);
			File oldLocation = new File(oldLocationString);
			
			if (newLocation != null && newLocation.exists()) {
				try {
					// a location inside the old folder would be deleted with it, so it is refused
					if (newLocation.getCanonicalPath().startsWith(oldLocation.getCanonicalPath() + File.separator)) {
						throw new IOException("The new location lies inside the old backup folder.");
					}
					// copy into the location, keeping what it already holds, then remove the old one
					FileUtils.copyDirectory(oldLocation, newLocation);
					FileUtils.deleteDirectory(oldLocation);
					Pref.get().setBackupsPath(newLocationString);
				} catch (IOException e) {
					Logger.get().logError("Settings", "Failed to move the backup folders, error: " + e.getMessage());
					e.printStackTrace();
					// we assume there was an error:
					SettingsUtil.isMovingBackupFolder.set(false);
					return;
				}
			}
			
			
			
			// Clearing the flag lets changeSettingsView open the backup section again.
			SettingsUtil.isMovingBackupFolder.set(false);
			Logger.get().log("Settings", "Moving the backup folder from '" + oldLocation.getAbsolutePath() + "' to '" + newLocation.getAbsolutePath() + "' is done!");
		});
		
		t.start();
	}
}
