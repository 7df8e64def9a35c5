/*
 * Builds the editor for a dial touch object: a right-hand panel of five option tabs and a main
 * section holding a scaled live preview and two action tables, one for connectors and one for
 * events. Each widget listener writes its value into the inherited currentTemporaryTouchObject and
 * then calls updatePreview. Listeners that change which fields apply also call updateVisuals,
 * which pushes every stored value back into the widgets and shows or hides the sub-panels for dial
 * type, style, flat theme and background type. An isLoading flag is set in the constructor and
 * cleared only by onFinishedLoading, and every listener returns early while it is set. Event-bus
 * handlers, registered in the constructor and removed in cleanUp, take care of upgrade saves,
 * theme changes and delayed action adds.
 */
package app.core.tpcontrols.dial;

import app.categories.input.RawKeyInfo;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.core.alert.MessageUtil;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.api.actions.msg.CategoryExpandedEventMsg;
import app.core.enums.ActionListVariant;
import app.core.fonts.FontApi;
import app.core.localevents.ActionColorSchemaHasChangedMsg;
import app.core.localevents.ActionThemeHasChangedMsg;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.MultiButtonBox;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.snapshot.SnapshotProgressStage;
import app.core.themes.AppThemeManager;
import app.core.themes.ThemeUtil;
import app.core.tpcontrols.ControlUtil;
import app.core.tpcontrols.base.BaseControl;
import app.core.tpcontrols.msg.ContinueAddActionMsg;
import app.core.utilities.MultiActionSelectManager;
import app.core.utilities.Pref;
import app.core.views.Switch;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.mainscreen.MainStage;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.UpgradePopup;
import app.upgrades.model.IconEditorGraphicsUpgradeModel;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import app.upgrades.stages.IconEditStageV2;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.Files;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.Pair;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

/**
 * The stage passed to the constructor becomes parentStage. It sizes the option tab pane and owns
 * every popup, dialog and snapshot window this editor opens.
 */
public class DialControl extends BaseControl {

	/**
	 * Resolved through Messages once, when the class loads, so it holds the label in the language
	 * active at that time.
	 */
	public static final String NAME = Messages.getString("controls.name_dial");

	/**
	 * Fixed height in pixels for the option tab pane when the stage is at least 864 tall. Shorter
	 * stages get their height minus 124 instead, so at exactly 864 both rules give 740 and the
	 * size does not jump.
	 */
	public static final int HEIGHT_DIAL_SETTINGS_AREA = 740;

	/**
	 * The int key of each pair is the value stored on the touch object, and the string is only the
	 * label shown. Combo listeners store getKey(), and updateVisuals turns stored ints back into
	 * pairs with IntStringPair.getFromIntValue on the matching list.
	 */
	public static ArrayList<IntStringPair> dialModes = new ArrayList<IntStringPair>();
	public static ArrayList<IntStringPair> dialTypes = new ArrayList<IntStringPair>();
	public static ArrayList<IntStringPair> dialStyles = new ArrayList<IntStringPair>();
	public static ArrayList<IntStringPair> dialFlatColorStyles = new ArrayList<IntStringPair>();
	/**
	 * The keys here go with the literal numbers updateVisuals branches on: dial type 1, dial style
	 * 0, flat themes 0 to 3 and background types 1 and 2. Renumbering a key without changing those
	 * branches would show the wrong sub-panels.
	 */
	public static ArrayList<IntStringPair> dialRotatorIndicatorStyle = new ArrayList<IntStringPair>();
	public static ArrayList<IntStringPair> dialBackgroundTypes = new ArrayList<IntStringPair>();

	static {
		dialModes.add(new IntStringPair(0, Messages.getString("Dial.Mode.Left_and_right")));
		dialModes.add(new IntStringPair(1, Messages.getString("Dial.Mode.Up_and_down")));
		dialModes.add(new IntStringPair(2, Messages.getString("Dial.Mode.Direct")));
		dialModes.add(new IntStringPair(3, Messages.getString("Dial.Mode.Relative")));

		dialTypes.add(new IntStringPair(0, Messages.getString("Dial.Type.Smooth")));
		dialTypes.add(new IntStringPair(1, Messages.getString("Dial.Type.Ticks")));

		dialStyles.add(new IntStringPair(0, Messages.getString("Dial.Style.flat_color")));
		dialStyles.add(new IntStringPair(1, Messages.getString("Dial.Style.images")));

		// The four flat-colour style labels come from one localized word plus a suffix, giving for
		// example "Style 01". Which colour pickers each style shows is decided by the switch over
		// getDialFlatTheme in updateVisuals.
		dialFlatColorStyles.add(new IntStringPair(0, Messages.getString("Generic.style") + " 01"));
		dialFlatColorStyles.add(new IntStringPair(1, Messages.getString("Generic.style") + " 02"));
		dialFlatColorStyles.add(new IntStringPair(2, Messages.getString("Generic.style") + " 03"));
		dialFlatColorStyles.add(new IntStringPair(3, Messages.getString("Generic.style") + " 04"));

		dialRotatorIndicatorStyle.add(new IntStringPair(0, Messages.getString("Dial.Rotator.Style.line")));
		dialRotatorIndicatorStyle.add(new IntStringPair(1, Messages.getString("Dial.Rotator.Style.dot")));
		dialRotatorIndicatorStyle.add(new IntStringPair(2, Messages.getString("Dial.Rotator.Style.circle")));
		dialRotatorIndicatorStyle.add(new IntStringPair(3, Messages.getString("Dial.Rotator.Style.triangle")));
		dialRotatorIndicatorStyle.add(new IntStringPair(4, Messages.getString("Dial.Rotator.Style.bar")));
		dialRotatorIndicatorStyle.add(new IntStringPair(5, Messages.getString("Dial.Rotator.Style.bar_rounded")));

		// Key 0 hides both the flat-colour and the image background sub-panels in updateVisuals,
		// because only keys 1 and 2 make either one visible.
		dialBackgroundTypes.add(new IntStringPair(0, Messages.getString("General.none")));
		dialBackgroundTypes.add(new IntStringPair(1, Messages.getString("Dial.Style.flat_color")));
		dialBackgroundTypes.add(new IntStringPair(2, Messages.getString("Dial.Style.images")));

	}

	// -------- OPTIONS TAB SETTINGS ----------------
	int CONTROL_SIZE = 103;

	/**
	 * Holds the whole graphics upgrade tab. Its managed property is bound to visible, and the
	 * guPack listener shows the upgrade warning popup only while this container is visible.
	 */
	private VBox buttonGraphicsUpgradeContainer;
	/**
	 * Created only once and reused: upgrade models render their own settings widgets into it.
	 * updateVisuals clears it before each rebuild, and choosing "No Upgrade" clears it as well.
	 */
	private VBox graphicsUpgradeOptionsContainer;
	/**
	 * Grid span spinners limited to 1 through 15. updatePreview multiplies the cell size by these
	 * spans to size the preview.
	 */
	private ValueSpinner sliderSpanColumnControl;
	private ValueSpinner sliderSpanRowControl;
	private ValueSpinner textOffset;
	private ValueSpinner textHorizontalOffset;
	private TextArea editTitle;
	private ColorPicker colorPickerBackground;
	private ColorPicker colorPickerBackgroundGradient;
	private ColorPicker colorPickerText;
	private ComboBox<String> comboTextSize;
	private ComboBox<String> buttonStateComboBox;
	private ComboBox<String> guPack;
	private ComboBox<String> fontSelectionComboBox;
	private Switch titleShadowSwitch;

	/**
	 * These three button rows are switched by index, and the stored values are offset from that
	 * index. Text position 1 to 3 maps to index 0 to 2, text alignment 4 to 6 maps to index 0 to
	 * 2, and background direction 1 to 3 maps to index 0 to 2.
	 */
	private MultiButtonBox textLocationContainer;
	private MultiButtonBox bgDirectionContainer;
	private MultiButtonBox textAlignmentContainer;
	private Switch roundnessSwitch;
	private TextField labelId;

	private Switch fullsizeIconSwitch;
	private ComboBox<IntStringPair> dialTypeSelector;
	private ComboBox<IntStringPair> dialModeSelector;
	private ComboBox<IntStringPair> dialStyleSelector;
	private ComboBox<IntStringPair> dialFlatThemeSelector;
	private ComboBox<IntStringPair> dialRotatorIndicatorSelector;
	private ComboBox<IntStringPair> bgTypeSelector;
	/**
	 * The numeric dial fields store their values on the touch object as text. Each listener first
	 * checks that the text parses as a double, and most also clamp it to a range.
	 */
	private TextField dialStepCountTextField;
	private TextField dialRangeStartTextField;
	private TextField dialRangeEndTextField;
	private TextField dialMaxRotationTextField;
	private TextField dialSensitivityTextField;
	private TextField dialRotatorScaleTextField;
	private TextField dialRotatorAngleOffsetTextField;
	private TextField dialScaleTextField;
	private TextField dialThicknessTextField;

	private ColorPicker colorPickerDialStyle1;
	private ColorPicker colorPickerDialStyle2;
	private ColorPicker colorPickerDialStyle3;

	/**
	 * Each colour picker sits in its own row container so that updateVisuals can hide or show the
	 * whole row. It sets managed to false along with visible, so a hidden row takes no space in
	 * the layout.
	 */
	private HBox colorPickerDialStyle1Container;
	private HBox colorPickerDialStyle2Container;
	private HBox colorPickerDialStyle3Container;

	/**
	 * Hidden in updateVisuals whenever the dial type is 1 (ticks), even while the flat-colour
	 * style is active.
	 */
	private BorderPane dialRotatorIndicatorSelectorContainer;
	/**
	 * The step count, snap and zero-is-no-tick rows apply only to dial type 1, and updateVisuals
	 * toggles all three together.
	 */
	private BorderPane dialStepCountContainer;
	private Switch stepSnapSwitch;
	private VBox snapToValueContainer;
	private VBox includeZeroContainer;
	private Switch dialZeroIsNoTickSwitch;
	private VBox dialImageSettingsContainer;
	private VBox dialFlatColorSettingsContainer;
	private VBox dialBackgroundImageSettingsContainer;
	private VBox dialBackgroundFlatColorSettingsContainer;

	// -------- ACTIONS TAB SETTINGS ----------------
	private TabPane actionsPane;
	/**
	 * The connectors table is the content of actions tab 0 and the events table the content of tab
	 * 1. getCurrentActionsListView and the keyboard handlers pick between them by the selected
	 * tab.
	 */
	private ActionsTableView connectorTableView;
	private ActionsTableView eventsTableView;

	/**
	 * Rebuilt by updatePreview from the touch object's current values each time a setting changes.
	 */
	private DialView preview;

	/**
	 * Cached model for the touch object's graphics upgrade id, or null when "No Upgrade" is
	 * chosen. updateVisuals fetches it again only when the stored id differs from this model's id.
	 */
	private BaseUpgradeModel currentUpgrade;
	/**
	 * Static, so it already holds 16 when the instance field initializers below load the tab icons
	 * at that size.
	 */
	private static int ICON_SIZE = 16;

	/**
	 * The tab order set in addOptionsTab fixes the indices 0 to 4 that switchPageSettings and
	 * updateVisuals test: dial, text, background, general, graphics upgrade.
	 */
	private TabPane optionsTabPane;
	private Tab tabButtonGeneral;
	private Tab tabButtonText;
	private Tab tabButtonBg;
	private Tab tabDialSettings;
	private Tab tabGu;

	/**
	 * Each tab has two icons. switchPageSettings gives the selected tab its "normal" icon and
	 * every other tab its "dark" one.
	 */
	private ImageView iconGuNormal = new ImageView(ImagePool.get().getImage("ic_option_gu.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconGuDark = new ImageView(
			ImagePool.get().getImage("ic_option_gu_dark.png", ICON_SIZE, ICON_SIZE));

	private ImageView iconGridNormal = new ImageView(
			ImagePool.get().getImage("ic_button_settings.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconGridDark = new ImageView(
			ImagePool.get().getImage("ic_button_settings_dark.png", ICON_SIZE, ICON_SIZE));

	private ImageView iconBgNormal = new ImageView(ImagePool.get().getImage("ic_option_bg.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconBgDark = new ImageView(ImagePool.get().getImage("ic_option_bg_dark.png", ICON_SIZE, ICON_SIZE));

	private ImageView iconTextNormal = new ImageView(
			ImagePool.get().getImage("ic_text_settings.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconTextDark = new ImageView(
			ImagePool.get().getImage("ic_text_settings_dark.png", ICON_SIZE, ICON_SIZE));

	private ImageView iconImageNormal = new ImageView(
			ImagePool.get().getImage("ic_icon_settings.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconImageDark = new ImageView(
			ImagePool.get().getImage("ic_icon_settings_dark.png", ICON_SIZE, ICON_SIZE));

	private ImageView iconDialNormal = new ImageView(ImagePool.get().getImage("ic_dial.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconDialDark = new ImageView(ImagePool.get().getImage("ic_dial_dark.png", ICON_SIZE, ICON_SIZE));

	/**
	 * While true, every widget listener returns at once, so filling the widgets from a touch
	 * object does not write values back or redraw the preview. It is set in the constructor and
	 * cleared only in onFinishedLoading.
	 */
	private AtomicBoolean isLoading = new AtomicBoolean(false);

	public DialControl(Stage parentStage) {
		// Registering with PubSub here means the @Subscribe handlers can run from the moment the
		// control exists, before the panels are built, which is why several of them check fields
		// for null. cleanUp must be called to unregister.
		super(parentStage);
		PubSub.get().register(this);
		isLoading.set(true);
	}

	@Override
	public void cleanUp() {
		// Undoes the registration made in the constructor. Without it the bus would keep sending
		// messages to this control after the editor closes.
		PubSub.get().unregister(this);
	}

	@Override
	public Pane getRightSection() {
		// Wraps the option tabs in a transparent container padded 16 pixels on every side except
		// the left, with a 290-wide themed panel inside.
		VBox container = new VBox(0);
		container.setStyle("-fx-background-color: transparent;");
		container.setPadding(new Insets(16, 16, 16, 0));

		VBox mainPanel = new VBox(0);
		mainPanel.getStyleClass().add("panel");
		mainPanel.setStyle(AppThemeManager.get().getCurrentColorScheme());
		mainPanel.setPrefWidth(290);
		mainPanel.setFocusTraversable(false);

		addOptionsTab(mainPanel);

		container.getChildren().add(mainPanel);
		return container;
	}

	// ----------------------------------------------------------------------
	// ------ Options Tab
	// ----------------------------------------------------------------------

	private void addOptionsTab(VBox container) {
		// Creates all five option tabs and sets their starting height. Only the dial settings tab
		// is wrapped in a scroll pane, because it holds the most rows. The other tabs use their
		// VBox directly.
		optionsTabPane = new TabPane();
		optionsTabPane.getStyleClass().add("ButtonOptionsTabPane");
		optionsTabPane.setStyle(AppThemeManager.get().getCurrentColorScheme());

		// -----

		tabDialSettings = new Tab();
		tabDialSettings.setClosable(false);
		tabDialSettings.setGraphic(iconDialNormal);
		// JavaFX fires this handler when the tab is deselected as well as when it is selected.
		// While the tabs are still being added, the calls it makes stop at the null guard in
		// switchPageSettings.
		tabDialSettings.setOnSelectionChanged((event) -> {
			switchPageSettings(0);
		});

		Tooltip tooltip = new Tooltip(Messages.getString("Dial.settings.label_dial_settings"));
		tooltip.setShowDelay(Duration.millis(1));
		tabDialSettings.setTooltip(tooltip);
		optionsTabPane.getTabs().add(tabDialSettings);

		ScrollPane scrollPane = new ScrollPane();
		VBox.setVgrow(scrollPane, Priority.SOMETIMES);
		scrollPane.getStyleClass().add("PanelScrollBar");
		scrollPane.setStyle(AppThemeManager.get().getCurrentColorScheme());
		scrollPane.setBorder(null);
		scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		scrollPane.setFitToWidth(true);
		// Building the dial settings content creates the dial widgets and containers that
		// updateVisuals later reads without null checks.
		scrollPane.setContent(getDialSettings());
		tabDialSettings.setContent(scrollPane);

		// -----
		tabButtonText = new Tab();
		tabButtonText.setClosable(false);
		tabButtonText.setGraphic(iconTextDark);
		tabButtonText.setOnSelectionChanged((event) -> {
			switchPageSettings(1);
		});

		tooltip = new Tooltip(Messages.getString("TouchObjectFrame.Label_title"));
		tooltip.setShowDelay(Duration.millis(1));
		tabButtonText.setTooltip(tooltip);
		optionsTabPane.getTabs().add(tabButtonText);
		tabButtonText.setContent(getButtonTextSettings());

		// -----
		tabButtonBg = new Tab();
		tabButtonBg.setClosable(false);
		tabButtonBg.setGraphic(iconBgDark);
		tabButtonBg.setOnSelectionChanged((event) -> {
			switchPageSettings(2);
		});

		tooltip = new Tooltip(Messages.getString("TouchObjectFrame.Label_background_settings"));
		tooltip.setShowDelay(Duration.millis(1));
		tabButtonBg.setTooltip(tooltip);
		optionsTabPane.getTabs().add(tabButtonBg);
		tabButtonBg.setContent(getButtonBgSettings());

		// -----

		tabButtonGeneral = new Tab();
		tabButtonGeneral.setClosable(false);
		tabButtonGeneral.setGraphic(iconGridDark);
		tabButtonGeneral.setOnSelectionChanged((event) -> {
			switchPageSettings(3);
		});

		tooltip = new Tooltip("Button Misc settings");
		tooltip.setShowDelay(Duration.millis(1));
		tabButtonGeneral.setTooltip(tooltip);
		optionsTabPane.getTabs().add(tabButtonGeneral);
		tabButtonGeneral.setContent(getButtonSettings());

		// -----

		tabGu = new Tab();
		tabGu.setClosable(false);
		tabGu.setGraphic(iconGuDark);
		tabGu.setOnSelectionChanged((event) -> {
			switchPageSettings(4);
		});

		tooltip = new Tooltip(Messages.getString("TouchObjectFrame.Label_graphic_upgrades"));
		tooltip.setShowDelay(Duration.millis(1));
		tabGu.setTooltip(tooltip);
		optionsTabPane.getTabs().add(tabGu);
		// Building this tab creates guPack, which switchPageSettings reads when tab index 4 is
		// chosen.
		tabGu.setContent(getButtonGraphicsUpgradeSettins());

		// -----

		container.getChildren().add(optionsTabPane);

		// The height is NaN while the stage has not been laid out yet, and then a fixed 540 is
		// used. A stage 800 tall gets 800 - 124 = 676, and a stage of 864 or more gets
		// HEIGHT_DIAL_SETTINGS_AREA.
		if (Double.isNaN(parentStage.getHeight())) {
			JavaFXUtils.setNodeExactHeight(optionsTabPane, 540);
		} else if (parentStage.getHeight() < 864) {
			// smaller screen
			JavaFXUtils.setNodeExactHeight(optionsTabPane, (int) (parentStage.getHeight() - 124));
		} else {
			// bigger screen
			JavaFXUtils.setNodeExactHeight(optionsTabPane, HEIGHT_DIAL_SETTINGS_AREA);
		}
	}

	/**
	 * Swaps tab icons so that only the tab at index has its normal icon, and sets the tab pane
	 * height that tab needs. The text tab gets 480 and the general tab 320. The dial tab gets
	 * stage height minus 124, or 740 on tall stages. The upgrade tab gets 400 with no upgrade
	 * chosen, otherwise stage height minus 124 above 724 and 550 below. For example, a 900-tall
	 * stage on the upgrade tab with an upgrade chosen gives 776.
	 */
	protected void switchPageSettings(int index) {
		// The tabs may not have been created yet
		if (tabButtonGeneral == null || tabGu == null || tabButtonText == null || tabButtonBg == null)
			return;

		// The five if/else blocks are independent. Each one resets its own tab's icon, so the
		// outcome depends only on index and not on which tab was selected before.
		if (index == 0) {
			tabDialSettings.setGraphic(iconDialNormal);

			if (parentStage.getHeight() < 864) {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, (int) (parentStage.getHeight() - 124));
			} else {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, HEIGHT_DIAL_SETTINGS_AREA);
			}
		} else {
			tabDialSettings.setGraphic(iconDialDark);
		}

		if (index == 1) {
			tabButtonText.setGraphic(iconTextNormal);
			JavaFXUtils.setNodeExactHeight(optionsTabPane, 480);
		} else {
			tabButtonText.setGraphic(iconTextDark);
		}

		if (index == 2) {
			tabButtonBg.setGraphic(iconBgNormal);
		} else {
			tabButtonBg.setGraphic(iconBgDark);
		}

		if (index == 3) {
			tabButtonGeneral.setGraphic(iconGridNormal);
			JavaFXUtils.setNodeExactHeight(optionsTabPane, 320);
		} else {
			tabButtonGeneral.setGraphic(iconGridDark);
		}

		if (index == 4) {
			tabGu.setGraphic(iconGuNormal);
			// A blank combo value is treated the same as "No Upgrade", which gets the short 400
			// height.
			if (guPack.getValue().equalsIgnoreCase("No Upgrade") || guPack.getValue().isBlank()) {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 400);
			} else {
				if (parentStage.getHeight() > 724)
					JavaFXUtils.setNodeExactHeight(optionsTabPane, (int) (parentStage.getHeight() - 124));
				else
					JavaFXUtils.setNodeExactHeight(optionsTabPane, 550);
			}
		} else {
			tabGu.setGraphic(iconGuDark);
		}
	}

	// ----------------------------------------------------------------------
	// ------ Left region ---------------------
	// ----------------------------------------------------------------------

	/**
	 * The main section
	 */

	@Override
	public Pane getMainSection() {

		// Builds the left area: a 250 by 250 stack holding the 150 by 150 preview with two
		// snapshot buttons in its top-right corner, and below it the connectors/events tab pane.
		BorderPane box = new BorderPane();

		StackPane previewButtonContainer = new StackPane();
		JavaFXUtils.setNodeExactHeight(previewButtonContainer, 250);
		JavaFXUtils.setNodeExactWidth(previewButtonContainer, 250);

		preview = new DialView();
		preview.setPrefSize(150, 150);
		JavaFXUtils.setNodeExactHeight(preview, 150);
		JavaFXUtils.setNodeExactWidth(preview, 150);
		previewButtonContainer.getChildren().add(preview);

		HBox buttonActions = new HBox();
		JavaFXUtils.setNodeExactWidth(buttonActions, 64);
		JavaFXUtils.setNodeExactHeight(buttonActions, 32);

		Button btnSnapShotClipboard = new Button("");
		btnSnapShotClipboard.getStyleClass().add("btnSnapshotToClipboard");
		btnSnapShotClipboard.setTooltip(new Tooltip(Messages.getString("Snapshot.to_clipboard")));
		btnSnapShotClipboard.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The snapshot window is created under a wait cursor. Its callbacks post their UI
				// work with Platform.runLater so that work runs on the JavaFX thread, while the
				// pointer is reset on the snapshot stage directly. Both the failure and the
				// success path call updateVisuals.
				Tools.runCodeWaitCursor(parentStage.getScene(), new Runnable() {
					@Override
					public void run() {
						SnapshotProgressStage stage = new SnapshotProgressStage(parentStage,
								new SnapshotProgressStage.ProgressListener() {
									@Override
									public void onFailed(SnapshotProgressStage stage, int code) {
										Platform.runLater(() -> {
											updateVisuals();
											// The failure code from the snapshot stage is shown to
											// the user as the reference number in this message.
											MessageUtil.showErrorMessage("Could not create SnapShot. Ref = " + code);
										});
										MouseUtils.showDefaultPointer(stage);
									}

									@Override
									public void onDone(SnapshotProgressStage stage, WritableImage img) {
										Platform.runLater(() -> {
											ClipboardContent cc = new ClipboardContent();
											cc.putImage(img);
											Clipboard.getSystemClipboard().setContent(cc);
											updateVisuals();
										});
										MouseUtils.showDefaultPointer(stage);
									}

								}, SnapshotProgressStage.SnapshotForType.SNAPSHOT_FOR_DIAL);
						MouseUtils.showWaitingPointer(stage);

						// The snapshot window opens 250 pixels left of and 16 pixels below the
						// position MouseUtils reports, so it appears near the clicked button.
						stage.setX(MouseUtils.getPosXIncorrect() - 250);
						stage.setY(MouseUtils.getPosYIncorrect() + 16);
						stage.show();
					}
				});
			}
		});
		buttonActions.getChildren().add(btnSnapShotClipboard);

		Button btnSnapShot = new Button("");
		btnSnapShot.getStyleClass().add("btnSnapshotToFile");
		btnSnapShot.setTooltip(new Tooltip(Messages.getString("Snapshot.to_file")));
		btnSnapShot.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The file is chosen before any rendering starts. Cancelling the dialog returns
				// null, and the handler stops without creating a snapshot window. The suggested
				// name is the current time in milliseconds plus ".png".
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(Messages.getString("Snapshot.title_dialog_file_chooser"));

				fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(
						Messages.getString("Snapshot.file_snapshot_title"), "*.png"));

				fileChooser.setInitialFileName("" + new Date().getTime() + ".png");

				// The exported-buttons folder becomes the starting directory only if it already
				// exists. Otherwise the chooser uses its own default.
				File exportPath = new File(Api.getExportedButtonsDir());
				if (exportPath.exists()) {
					fileChooser.setInitialDirectory(exportPath);
				}
				File chosenFile = fileChooser.showSaveDialog(parentStage);
				if (chosenFile == null)
					return;

				Tools.runCodeWaitCursor(parentStage.getScene(), new Runnable() {
					@Override
					public void run() {
						SnapshotProgressStage stage = new SnapshotProgressStage(parentStage,
								new SnapshotProgressStage.ProgressListener() {
									@Override
									public void onFailed(SnapshotProgressStage stage, int code) {
										Platform.runLater(() -> {
											updateVisuals();
											MessageUtil.showErrorMessage("Could not create SnapShot. Ref = " + code);
										});
										MouseUtils.showDefaultPointer(stage);
									}

									@Override
									public void onDone(SnapshotProgressStage stage, WritableImage img) {
										Platform.runLater(() -> {
											// A failed write is printed and shown to the user, and
											// updateVisuals still runs afterwards.
											try {
												ImageIO.write(SwingFXUtils.fromFXImage(img, null), "png", chosenFile);
											} catch (IOException e) {
												e.printStackTrace();
												MessageUtil.showErrorMessage("Could not create SnapShot. " + e.getLocalizedMessage());
											}
											updateVisuals();
										});
										MouseUtils.showDefaultPointer(stage);
									}
								}, SnapshotProgressStage.SnapshotForType.SNAPSHOT_FOR_DIAL);
						MouseUtils.showWaitingPointer(stage);

						stage.setX(MouseUtils.getPosXIncorrect() - 250);
						stage.setY(MouseUtils.getPosYIncorrect() + 16);
						stage.show();
					}
				});
			}
		});
		buttonActions.getChildren().add(btnSnapShot);

		StackPane.setAlignment(buttonActions, Pos.TOP_RIGHT);
		previewButtonContainer.getChildren().add(buttonActions);

		box.setTop(previewButtonContainer);
		BorderPane.setAlignment(previewButtonContainer, Pos.CENTER);

		VBox bottom = new VBox(10);

		// -- Actions: 2 tabs: Connectors and Events

		actionsPane = new TabPane();
		Tab tabConnectors = new Tab(Messages.getString("General.connectors"));
		tabConnectors.setClosable(false);
		// Ignored while loading. When this tab becomes selected, all action selections are cleared
		// and the category list is reloaded with list type 8, the value getActionListType returns
		// for tab 0.
		tabConnectors.setOnSelectionChanged(new EventHandler<Event>() {
			@Override
			public void handle(Event t) {
				if (isLoading.get()) return;

				if (tabConnectors.isSelected()) {
					clearSelection();
					if (DialControl.this.actionCategoryControl != null) {
						DialControl.this.actionCategoryControl
								.reloadWithNewActionListType(8);
					}
				}
			}
		});

		Tab tabEvents = new Tab(Messages.getString("TouchButtons.on_event"));
		tabEvents.setClosable(false);
		// Same as the connectors handler, except the category list is reloaded with type 9.
		tabEvents.setOnSelectionChanged(new EventHandler<Event>() {
			@Override
			public void handle(Event t) {
				if (isLoading.get()) return;

				if (tabEvents.isSelected()) {
					clearSelection();
					DialControl.this.actionCategoryControl
							.reloadWithNewActionListType(9);
				}
			}
		});

		actionsPane.getTabs().add(tabConnectors);
		actionsPane.getTabs().add(tabEvents);

		// A very large preferred height makes the tab pane ask for all the vertical space its
		// parent can give it.
		actionsPane.setPrefHeight(8000);
		actionsPane.getStyleClass().add("ButtonEditTabPane");
		actionsPane.setStyle(AppThemeManager.get().getCurrentColorScheme());

		// The connectors table is built for the dial connector list variant, and the events table
		// uses the button event variant.
		connectorTableView = new ActionsTableView(ActionListVariant.FOR_DIAL_CONNECTOR);
		tabConnectors.setContent(connectorTableView);

		eventsTableView = new ActionsTableView(ActionListVariant.FOR_BUTTON_EVENT);
		tabEvents.setContent(eventsTableView);

		bottom.getChildren().add(actionsPane);
		VBox.setMargin(actionsPane, new Insets(0, 20, 20, 20));

		box.setCenter(bottom);
		return box;
	}

	/**
	 * Get the index of the currently selected actions tab
	 * 
	 * @return the index of the selected tab - 0 = connectors, 1 = events
	 */
	private int getCurrentTab() {
		// Falls back to 0 when the actions pane or its selection model does not exist yet. With
		// nothing selected the index is -1, which callers treat as neither tab 0 nor tab 1.
		int currentTab = 0;

		if (actionsPane != null) {
			if (actionsPane.getSelectionModel() != null) {
				currentTab = actionsPane.getSelectionModel().getSelectedIndex();
			}
		}

		return currentTab;
	}

	/**
	 * This control manually receives the data to populate the content. So to reset
	 * or clear it out again, use this method. It will go through all relevant
	 * fields to update their values.
	 */
	@Override
	public void updateVisuals() {
		if (currentTemporaryTouchObject == null)
			return;

		// -- get the current icon from the currentTouchObject
		currentIconPath = currentTemporaryTouchObject.getImagePath();

		// -- update the data representation according to the content of
		// currentTemporaryObject

		editTitle.setText(currentTemporaryTouchObject.getTitle());
		// currentIconPath is refreshed here, and prepareForSaving reads it later. That method
		// therefore depends on this one having run with a touch object.
		fontSelectionComboBox.setValue(currentTemporaryTouchObject.getFontFamily());

		if (colorPickerBackground != null)
			colorPickerBackground
					.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor()));

		// The gradient end colour is copied only when one is stored. Otherwise the picker keeps
		// its previous value.
		if (colorPickerBackgroundGradient != null
				&& currentTemporaryTouchObject.getBackgroundEndColor() != null)
			colorPickerBackgroundGradient
					.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundEndColor()));

		if (colorPickerText != null)
			colorPickerText.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getTextColor()));

		labelId.setText(currentTemporaryTouchObject.getId());
		titleShadowSwitch.setState(currentTemporaryTouchObject.useTextShadow());
		roundnessSwitch.setState(currentTemporaryTouchObject.hasRoundedCorners());
		// Subtracts the offsets the listeners add. For example, a stored alignment of 5 selects
		// index 1, the centre button, and a text position of 3 selects index 2, the bottom button.
		textLocationContainer.switchToIndex(currentTemporaryTouchObject.getTextPosition() - 1);
		textAlignmentContainer.switchToIndex(currentTemporaryTouchObject.getTextAlignment() - 4);
		bgDirectionContainer.switchToIndex(currentTemporaryTouchObject.getBackgroundDirection() - 1);
		textOffset.setValue(currentTemporaryTouchObject.getTextOffset());
		textHorizontalOffset.setValue(currentTemporaryTouchObject.getTextHorizontalOffset());

		sliderSpanColumnControl.setValue(currentTemporaryTouchObject.getSpanColumns());
		sliderSpanRowControl.setValue(currentTemporaryTouchObject.getSpanRows());

		// getFromIntValue looks up the pair whose key equals the stored int, so the combo shows
		// the same object that is in its item list.
		dialModeSelector.setValue(IntStringPair.getFromIntValue(currentTemporaryTouchObject.getDialMode(), dialModes));
		dialTypeSelector.setValue(IntStringPair.getFromIntValue(currentTemporaryTouchObject.getDialType(), dialTypes));
		dialStyleSelector.setValue(IntStringPair.getFromIntValue(currentTemporaryTouchObject.getDialStyle(), dialStyles));
		dialFlatThemeSelector.setValue(IntStringPair.getFromIntValue(currentTemporaryTouchObject.getDialFlatTheme(), dialFlatColorStyles));
		dialRotatorIndicatorSelector
				.setValue(IntStringPair.getFromIntValue(currentTemporaryTouchObject.getDialRotatorIndicatorStyle(), dialRotatorIndicatorStyle));
		dialRangeStartTextField.setText(currentTemporaryTouchObject.getDialRangeStart());
		dialRangeEndTextField.setText(currentTemporaryTouchObject.getDialRangeEnd());
		dialMaxRotationTextField.setText(currentTemporaryTouchObject.getDialMaxRotation());
		dialSensitivityTextField.setText(currentTemporaryTouchObject.getDialSensitivity());
		dialScaleTextField.setText(currentTemporaryTouchObject.getDialScale());
		dialThicknessTextField.setText(currentTemporaryTouchObject.getDialRotatorThickness());
		dialRotatorAngleOffsetTextField.setText(currentTemporaryTouchObject.getDialRotatorAngleOffset());
		dialRotatorScaleTextField.setText(currentTemporaryTouchObject.getDialRotatorImageScale());
		colorPickerDialStyle1.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getDialFlatColor1()));
		colorPickerDialStyle2.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getDialFlatColor2()));
		colorPickerDialStyle3.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getDialFlatColor3()));
		dialStepCountTextField.setText(currentTemporaryTouchObject.getDialStepCount());
		bgTypeSelector.setValue(IntStringPair.getFromIntValue(currentTemporaryTouchObject.getDialBackgroundType(), dialBackgroundTypes));

		fullsizeIconSwitch.setState(currentTemporaryTouchObject.isIconStretched());
		stepSnapSwitch.setState(currentTemporaryTouchObject.isSnapToValue());
		dialZeroIsNoTickSwitch.setState(currentTemporaryTouchObject.isDialZeroNoTick());

		// background type: 1 = flat color, 2 = image
		dialBackgroundFlatColorSettingsContainer
				.setVisible(currentTemporaryTouchObject.getDialBackgroundType() == 1);
		dialBackgroundFlatColorSettingsContainer
				.setManaged(currentTemporaryTouchObject.getDialBackgroundType() == 1);
		dialBackgroundImageSettingsContainer
				.setVisible(currentTemporaryTouchObject.getDialBackgroundType() == 2);
		dialBackgroundImageSettingsContainer
				.setManaged(currentTemporaryTouchObject.getDialBackgroundType() == 2);

		// Dial type 1 (ticks) is the only type whose step count, snap-to-tick and zero-is-no-tick
		// rows are shown.
		if (currentTemporaryTouchObject.getDialType() == 1) {
			dialStepCountContainer.setManaged(true);
			dialStepCountContainer.setVisible(true);
			snapToValueContainer.setManaged(true);
			snapToValueContainer.setVisible(true);
			includeZeroContainer.setManaged(true);
			includeZeroContainer.setVisible(true);
		} else {
			dialStepCountContainer.setManaged(false);
			dialStepCountContainer.setVisible(false);
			snapToValueContainer.setManaged(false);
			snapToValueContainer.setVisible(false);
			includeZeroContainer.setManaged(false);
			includeZeroContainer.setVisible(false);
		}

		// Style 0 is flat colour and shows the flat-colour panel. Any other style shows the image
		// panel. Within flat colour, all three colour rows are first hidden and then switched back
		// on according to the flat theme.
		if (currentTemporaryTouchObject.getDialStyle() == 0) {
			dialFlatColorSettingsContainer.setManaged(true);
			dialFlatColorSettingsContainer.setVisible(true);

			dialImageSettingsContainer.setManaged(false);
			dialImageSettingsContainer.setVisible(false);

			// not for ticks
			if (currentTemporaryTouchObject.getDialType() == 1) {
				dialRotatorIndicatorSelectorContainer.setManaged(false);
				dialRotatorIndicatorSelectorContainer.setVisible(false);
			} else {
				dialRotatorIndicatorSelectorContainer.setManaged(true);
				dialRotatorIndicatorSelectorContainer.setVisible(true);
			}

			colorPickerDialStyle1Container.setManaged(false);
			colorPickerDialStyle1Container.setVisible(false);
			colorPickerDialStyle2Container.setManaged(false);
			colorPickerDialStyle2Container.setVisible(false);
			colorPickerDialStyle3Container.setManaged(false);
			colorPickerDialStyle3Container.setVisible(false);

			// Theme 0 shows colours 1 and 2, plus 3 for ticks. Theme 1 shows 1 and 2, theme 2
			// shows all three, and theme 3 only colour 1. Any other value matches no case and
			// leaves all three hidden.
			switch (currentTemporaryTouchObject.getDialFlatTheme()) {
			case 0:
				colorPickerDialStyle1Container.setManaged(true);
				colorPickerDialStyle1Container.setVisible(true);
				colorPickerDialStyle2Container.setManaged(true);
				colorPickerDialStyle2Container.setVisible(true);
				if (currentTemporaryTouchObject.getDialType() == 1) {
					// Ticks do show a 3rd color.
					colorPickerDialStyle3Container.setManaged(true);
					colorPickerDialStyle3Container.setVisible(true);
				}
				break;
			case 1:
				colorPickerDialStyle1Container.setManaged(true);
				colorPickerDialStyle1Container.setVisible(true);
				colorPickerDialStyle2Container.setManaged(true);
				colorPickerDialStyle2Container.setVisible(true);
				break;
			case 2:
				colorPickerDialStyle1Container.setManaged(true);
				colorPickerDialStyle1Container.setVisible(true);
				colorPickerDialStyle2Container.setManaged(true);
				colorPickerDialStyle2Container.setVisible(true);
				colorPickerDialStyle3Container.setManaged(true);
				colorPickerDialStyle3Container.setVisible(true);
				break;
			case 3:
				colorPickerDialStyle1Container.setManaged(true);
				colorPickerDialStyle1Container.setVisible(true);
				break;
			}

		} else {
			dialFlatColorSettingsContainer.setManaged(false);
			dialFlatColorSettingsContainer.setVisible(false);

			dialImageSettingsContainer.setManaged(true);
			dialImageSettingsContainer.setVisible(true);

		}

		int txtSize = currentTemporaryTouchObject.getTextSize();
		// A stored size of -1 means automatic sizing and is shown as "Auto". The text size combo
		// listener maps "Auto" back to -1.
		if (txtSize == -1) {
			comboTextSize.setValue("Auto");
		} else {
			comboTextSize.setValue("" + txtSize);
		}

		buttonStateComboBox.setValue(currentTemporaryTouchObject.isInitialBooleanState() ? "On" : "Off");

		if (currentTemporaryTouchObject != null) {

			int id = currentTemporaryTouchObject.getGraphicsUpgradeId();

			// -1 means no graphics upgrade, and then the options container is left untouched.
			// Setting guPack's value here reaches its listener, which finds the same id already
			// stored and changes nothing.
			if (id != -1) {
				// -- check if the model needs recreation
				if (currentUpgrade == null || currentUpgrade.getId() != id) {
					currentUpgrade = UpgradeApi.getUpgradeModel(id);
					guPack.setValue(currentUpgrade.getTitle());
				}

				// -- calling updateVisuals() does not load the data again, so
				// we
				// should!

				graphicsUpgradeOptionsContainer.getChildren().clear();
				currentUpgrade.createSettingsVisuals(graphicsUpgradeOptionsContainer, 1, parentStage);
				currentUpgrade.loadData(currentTemporaryTouchObject.getGraphicsUpgradeData());
				currentUpgrade.updateVisuals();
			}

		}

		// --
		connectorTableView.redraw();
		eventsTableView.redraw();

		// Keeps the upgrade tab's height in step with the stage, using the same rule as
		// switchPageSettings: stage height minus 124 above 724, otherwise 550.
		if (optionsTabPane.getSelectionModel().getSelectedIndex() == 4) {
			if (parentStage.getHeight() > 724)
				JavaFXUtils.setNodeExactHeight(optionsTabPane, (int) (parentStage.getHeight() - 124));
			else
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 550);
		}
		if (optionsTabPane.getSelectionModel().getSelectedIndex() == 0) {
			// Before the stage is shown its height is NaN. For a TouchButtonStage the intended
			// height is used instead, and only if that is also NaN does the fixed 540 apply. For
			// example, an intended height of 700 gives 576.
			Double checkHeight = parentStage.getHeight();
			if (Double.isNaN(checkHeight) && parentStage instanceof TouchButtonStage) {
				checkHeight = ((TouchButtonStage) parentStage).getIntentionalHeight();
			}
			if (Double.isNaN(checkHeight)) {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 540);
			} else if (checkHeight < 864) {
				// smaller screen
				JavaFXUtils.setNodeExactHeight(optionsTabPane, (int) (checkHeight - 124));
			} else {
				// bigger screen
				JavaFXUtils.setNodeExactHeight(optionsTabPane, HEIGHT_DIAL_SETTINGS_AREA);
			}
		}

		if (Pref.get().isDevTools()) {
			Logger.get().log("Edit Control", "Icon Image: " + currentTemporaryTouchObject.getImageName());
		}
	}

	@Override
	public int getCurrentWidthLeftSection() {
		return this.currentLeftSectionWidth;
	}

	private VBox getDialSettings() {

		// Builds the dial tab. Every listener follows the same pattern: return while loading,
		// validate the input, store it on the touch object, refresh the preview, and call
		// updateVisuals where the change alters which rows apply.
		VBox attributeContainer = new VBox(10);
		attributeContainer.setStyle(
				"-fx-background-color:  transparent;-fx-focus-color: transparent;-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
		attributeContainer.setPrefWidth(258);
		attributeContainer.setPadding(new Insets(10, 0, 30, 0));
		attributeContainer.setFocusTraversable(false);

		// --------------------------------------------------------------------
		// -- Dial Settings Start
		// --------------------------------------------------------------------

		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("Dials.settings.label_dial_settings"), 210);

		// **********************************************************
		dialTypeSelector = ControlUtil.addLabeledIntStringComboBoxForRightSections(attributeContainer,
				275, true, Messages.getString("Dial.settings.label_type"), dialTypes, dialTypes.get(0),
				(options, oldValue, newValue) -> {
					if (isLoading.get()) return;

					if (oldValue != newValue) {
						// The key of the selected pair is stored. updateVisuals is needed so the
						// tick-only rows appear or disappear with the new type.
						int id = dialTypeSelector.getValue().getKey();
						currentTemporaryTouchObject.setDialType(id);
						updatePreview();
						updateVisuals();
					}
				});

		// **********************************************************
		dialStepCountContainer = new BorderPane();
		// The value is stored as the text typed, after checking that it parses as a double, so
		// "5.0" stays "5.0". Text that does not parse is only logged, and the previous stored
		// value stays. Passing dialStepCountContainer lets updateVisuals toggle this row through
		// that container.
		dialStepCountTextField = ControlUtil.addLabeledNumberTextWithMouseSupportForRightSections(attributeContainer,
				275, true, true, Messages.getString("Dial.settings.label_step_count"), "0", (observable, oldVal, newObj) -> {
					if (isLoading.get()) return;

					final String newValue = newObj;
					if (oldVal != newValue) {
						try {
							@SuppressWarnings("unused")
							Double test = Double.valueOf(newValue);
							currentTemporaryTouchObject.setDialStepCount(newValue);
							updatePreview();
						} catch (Exception e) {

							Logger.get().logError("Edit Control",
									"You have not entered a correct numeric value. Only numbers are allowed.");
						}
					}
				}, dialStepCountContainer);

		// **********************************************************
		snapToValueContainer = new VBox();
		attributeContainer.getChildren().add(snapToValueContainer);

		stepSnapSwitch = ControlUtil.addLabeledSwitchForRightSections(snapToValueContainer, 275,
				Messages.getString("Dial.settings.label_snap_value_to_tick"), (isOn) -> {
					if (isLoading.get()) return;

					// Only the flag changes here, and the preview is not redrawn.
					currentTemporaryTouchObject.setSnapToValue(isOn);
				});

		// **********************************************************
		includeZeroContainer = new VBox();
		attributeContainer.getChildren().add(includeZeroContainer);

		dialZeroIsNoTickSwitch = ControlUtil.addLabeledSwitchForRightSections(includeZeroContainer, 275,
				Messages.getString("Dial.settings.label_zero_is_no_tick"), (isOn) -> {
					if (isLoading.get()) return;

					currentTemporaryTouchObject.setDialZeroIsNoTick(isOn);
				});

		// **********************************************************
		dialRangeStartTextField = ControlUtil.addLabeledNumberTextWithMouseSupportForRightSections(attributeContainer,
				275, true, true, Messages.getString("Dial.settings.label_range_start"), "0", (observable, oldVal, newObj) -> {
					if (isLoading.get()) return;

					final String newValue = newObj;
					if (oldVal != newValue) {
						try {
							@SuppressWarnings("unused")
							Double test = Double.valueOf(newValue);
							currentTemporaryTouchObject.setDialRangeStart(newValue);
							updatePreview();
						} catch (Exception e) {
							Logger.get().logError("Edit Control",
									"You have not entered a correct numeric value. Only numbers are allowed.");
						}
					}
				});

		// **********************************************************
		dialRangeEndTextField = ControlUtil.addLabeledNumberTextWithMouseSupportForRightSections(attributeContainer,
				275, true, true, Messages.getString("Dial.settings.label_range_end"), "100", (observable, oldVal, newObj) -> {
					if (isLoading.get()) return;

					final String newValue = newObj;
					if (oldVal != newValue) {
						try {
							@SuppressWarnings("unused")
							Double test = Double.valueOf(newValue);
							currentTemporaryTouchObject.setDialRangeEnd(newValue);
							updatePreview();
						} catch (Exception e) {

							Logger.get().logError("Edit Control",
									"You have not entered a correct numeric value. Only numbers are allowed.");
						}
					}
				});

		// **********************************************************
		dialRotatorAngleOffsetTextField = ControlUtil.addLabeledNumberTextWithMouseSupportForRightSections(attributeContainer,
				275, true, true, Messages.getString("Dial.settings.label_rotator_angle_offset"), "0", (observable, oldVal, newObj) -> {
					if (isLoading.get()) return;

					final String newValue = newObj;
					if (oldVal != newValue) {
						try {
							// Values below -180 or above 180 are stored as the bound. For example,
							// typing 200 stores "180.0". The field is corrected with
							// Platform.runLater so its text is not changed during its own change
							// notification. The corrected text fires this listener again, this
							// time with an in-range value.
							Double test = Double.parseDouble(newValue);
							if (test < -180) {
								currentTemporaryTouchObject.setDialRotatorAngleOffset("-180.0");
								Platform.runLater(() -> {
									dialRotatorAngleOffsetTextField.setText("-180.0");
								});
							} else if (test > 180) {
								currentTemporaryTouchObject.setDialRotatorAngleOffset("180.0");

								Platform.runLater(() -> {
									dialRotatorAngleOffsetTextField.setText("180.0");
								});
							} else {
								currentTemporaryTouchObject.setDialRotatorAngleOffset(newValue);
							}
							updatePreview();
						} catch (Exception e) {
							Logger.get().logError("Edit Control",
									"You have not entered a correct numeric value. Only numbers are allowed.");
						}
					}
				});

		// **********************************************************
		dialMaxRotationTextField = ControlUtil.addLabeledNumberTextWithMouseSupportForRightSections(attributeContainer,
				275, true, true, Messages.getString("Dial.settings.label_max_rotation_degree"), "360", (observable, oldVal, newObj) -> {
					if (isLoading.get()) return;

					final String newValue = newObj;
					if (oldVal != newValue) {
						try {
							// Clamped to 1 through 360 degrees in the same way, so 0 becomes "1"
							// and 400 becomes "360". Values in range are stored exactly as typed.
							Double test = Double.parseDouble(newValue);
							if (test < 1) {
								currentTemporaryTouchObject.setDialRotationMax("1");

								Platform.runLater(() -> {
									dialMaxRotationTextField.setText("1");
								});
							} else if (test > 360) {
								currentTemporaryTouchObject.setDialRotationMax("360");

								Platform.runLater(() -> {
									dialMaxRotationTextField.setText("360");
								});
							} else {
								currentTemporaryTouchObject.setDialRotationMax(newValue);
							}
							updatePreview();
						} catch (Exception e) {
							Logger.get().logError("Edit Control",
									"You have not entered a correct numeric value. Only numbers are allowed.");
						}
					}
				});

		// **********************************************************
		dialSensitivityTextField = ControlUtil.addLabeledNumberTextWithMouseSupportForRightSections(attributeContainer,
				275, true, true, Messages.getString("Dial.settings.label_sensitivity"), "25.0", (observable, oldVal, newObj) -> {
					if (isLoading.get()) return;

					final String newValue = newObj;
					if (oldVal != newValue) {
						try {
							// Clamped to 1.0 through 100.0. For example, 0.5 is stored and shown
							// as "1.0".
							Double test = Double.parseDouble(newValue);
							if (test < 1) {
								currentTemporaryTouchObject.setDialSensitivity("1.0");

								Platform.runLater(() -> {
									dialSensitivityTextField.setText("1.0");
								});
							} else if (test > 100) {
								currentTemporaryTouchObject.setDialSensitivity("100.0");

								Platform.runLater(() -> {
									dialSensitivityTextField.setText("100.0");
								});
							} else {
								currentTemporaryTouchObject.setDialSensitivity(newValue);
							}
							updatePreview();
						} catch (Exception e) {
							Logger.get().logError("Edit Control",
									"You have not entered a correct numeric value. Only numbers are allowed.");
						}
					}
				});

		// **********************************************************
		dialModeSelector = ControlUtil.addLabeledIntStringComboBoxForRightSections(attributeContainer,
				275, true, Messages.getString("Dial.settings.label_mode"), dialModes, dialModes.get(2),
				(options, oldValue, newValue) -> {
					if (isLoading.get()) return;

					if (oldValue != newValue) {
						// Mode does not change which rows apply, so only the preview is refreshed.
						// The default selection is position 2 of dialModes.
						int id = dialModeSelector.getValue().getKey();
						currentTemporaryTouchObject.setDialMode(id);
						updatePreview();
					}
				});

		// **********************************************************
		dialStyleSelector = ControlUtil.addLabeledIntStringComboBoxForRightSections(attributeContainer,
				275, true, Messages.getString("Dial.settings.label_style"), dialStyles, dialStyles.get(0),
				(options, oldValue, newValue) -> {
					if (isLoading.get()) return;

					if (oldValue != newValue) {
						int id = dialStyleSelector.getValue().getKey();
						currentTemporaryTouchObject.setDialStyle(id);
						// updateVisuals runs first so the flat-colour and image panels swap before
						// the preview is redrawn with the new style.
						updateVisuals();
						updatePreview();
					}
				});

		fullsizeIconSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 275,
				Messages.getString("Dial.settings.label_ignore_text_location"), (isOn) -> {
					if (isLoading.get()) return;

					currentTemporaryTouchObject.setIsIconStretched(isOn);
					updatePreview();
				});

		// **********************************************************
		// sub page for flat color
		dialFlatColorSettingsContainer = new VBox(10);
		attributeContainer.getChildren().add(dialFlatColorSettingsContainer);

		ControlUtil.addSubTitleForRightSections(dialFlatColorSettingsContainer, Messages.getString("Dials.settings.label_flat_color_settings"), 210);

		// **********************************************************

		dialScaleTextField = ControlUtil.addLabeledNumberTextWithMouseSupportForRightSections(dialFlatColorSettingsContainer,
				275, true, true, Messages.getString("Dial.settings.label_dial_scale"), "100", (observable, oldVal, newObj) -> {
					if (isLoading.get()) return;

					final String newValue = newObj;
					if (oldVal != newValue) {
						try {
							// Scale is clamped to 1 through 100, so 150 becomes "100".
							Double test = Double.parseDouble(newValue);
							if (test < 1) {
								currentTemporaryTouchObject.setDialScale("1");

								Platform.runLater(() -> {
									dialScaleTextField.setText("1");
								});
							} else if (test > 100) {
								currentTemporaryTouchObject.setDialScale("100");

								Platform.runLater(() -> {
									dialScaleTextField.setText("100");
								});
							} else {
								currentTemporaryTouchObject.setDialScale(newValue);
							}
							updatePreview();
						} catch (Exception e) {
							Logger.get().logError("Edit Control",
									"You have not entered a correct numeric value. Only numbers are allowed.");
						}
					}
				});

		// **********************************************************
		dialThicknessTextField = ControlUtil.addLabeledNumberTextWithMouseSupportForRightSections(dialFlatColorSettingsContainer,
				275, true, true, Messages.getString("Dial.settings.label_dial_rotator_thickness"), "10.0", (observable, oldVal, newObj) -> {
					if (isLoading.get()) return;

					final String newValue = newObj;
					if (oldVal != newValue) {
						try {
							// Thickness is clamped to 1.0 through 40.0.
							Double test = Double.parseDouble(newValue);
							if (test < 1) {
								currentTemporaryTouchObject.setDialRotatorThickness("1.0");

								Platform.runLater(() -> {
									dialThicknessTextField.setText("1.0");
								});
							} else if (test > 40) {
								currentTemporaryTouchObject.setDialRotatorThickness("40.0");

								Platform.runLater(() -> {
									dialThicknessTextField.setText("40.0");
								});
							} else {
								currentTemporaryTouchObject.setDialRotatorThickness(newValue);
							}
							updatePreview();
						} catch (Exception e) {
							Logger.get().logError("Edit Control",
									"You have not entered a correct numeric value. Only numbers are allowed.");
						}
					}
				});

		// **********************************************************
		dialFlatThemeSelector = ControlUtil.addLabeledIntStringComboBoxForRightSections(dialFlatColorSettingsContainer,
				275, true, Messages.getString("Dial.settings.label_flat_color_style"), dialFlatColorStyles, dialFlatColorStyles.get(0),
				(options, oldValue, newValue) -> {
					if (isLoading.get()) return;

					if (oldValue != newValue) {
						int id = dialFlatThemeSelector.getValue().getKey();
						currentTemporaryTouchObject.setDialFlatTheme(id);
						// A new flat theme changes how many colour rows apply, so updateVisuals
						// must run to show or hide them.
						updateVisuals();
						updatePreview();
					}
				});

		// **********************************************************
		dialRotatorIndicatorSelectorContainer = new BorderPane();

		dialRotatorIndicatorSelector = ControlUtil.addLabeledIntStringComboBoxForRightSections(
				dialFlatColorSettingsContainer,
				275, true, Messages.getString("Dial.settings.label_rotator_indicator_style"), dialRotatorIndicatorStyle, dialRotatorIndicatorStyle.get(0),
				(options, oldValue, newValue) -> {
					if (isLoading.get()) return;

					if (oldValue != newValue) {
						int id = dialRotatorIndicatorSelector.getValue().getKey();
						currentTemporaryTouchObject.setDialRotatorIndicatorStyle(id);
						updatePreview();
					}
				},
				dialRotatorIndicatorSelectorContainer);

		// **********************************************************
		colorPickerDialStyle1Container = new HBox();

		colorPickerDialStyle1 = ControlUtil.addLabeledColorPickerForRightSections(dialFlatColorSettingsContainer, 275,
				Messages.getString("Dial.settings.label_indicator_color"), (event) -> {
					if (isLoading.get()) return;

					// The picker's JavaFX colour is converted with ColorUtil before it is stored.
					// Colour 2 and colour 3 below work the same way.
					currentTemporaryTouchObject.setDialFlatColor1(
							ColorUtil.convertFromJavaFXColor(colorPickerDialStyle1.getValue()));
					updatePreview();
				}, parentStage,
				colorPickerDialStyle1Container);

		// **********************************************************
		colorPickerDialStyle2Container = new HBox();

		colorPickerDialStyle2 = ControlUtil.addLabeledColorPickerForRightSections(dialFlatColorSettingsContainer, 275,
				Messages.getString("General.color") + " 2", (event) -> {
					if (isLoading.get()) return;

					currentTemporaryTouchObject.setDialFlatColor2(
							ColorUtil.convertFromJavaFXColor(colorPickerDialStyle2.getValue()));
					updatePreview();
				}, parentStage,
				colorPickerDialStyle2Container);

		// **********************************************************
		colorPickerDialStyle3Container = new HBox();

		colorPickerDialStyle3 = ControlUtil.addLabeledColorPickerForRightSections(dialFlatColorSettingsContainer, 275,
				Messages.getString("General.color") + " 3", (event) -> {
					if (isLoading.get()) return;

					currentTemporaryTouchObject.setDialFlatColor3(
							ColorUtil.convertFromJavaFXColor(colorPickerDialStyle3.getValue()));
					updatePreview();
				}, parentStage,
				colorPickerDialStyle3Container);

		// **********************************************************
		// sub page for images
		dialImageSettingsContainer = new VBox(10);
		attributeContainer.getChildren().add(dialImageSettingsContainer);

		ControlUtil.addSubTitleForRightSections(dialImageSettingsContainer, Messages.getString("Dials.settings.label_dial_image_rotator"), 210);

		ArrayList<String> imageActions = new ArrayList<String>();
		imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_file"));
		imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_icon_pack"));
		imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_edit_icon") + "...");
		imageActions.add(Messages.getString("Button.Remove"));

		// The button position selects the action, in the order of imageActions: 0 from file, 1
		// from icon pack, 2 edit, 3 remove.
		ControlUtil.addTextButtonCollection(dialImageSettingsContainer, 10, "", 275, 265, imageActions, 1,
				(selectedIndex, btn) -> {
					if (isLoading.get()) return;

					switch (selectedIndex) {
					case 0:
						// --- from file
						String newImage = requestImageFromFile(false);
						if (newImage != null) {
							File imageFile = new File(newImage);
							if (imageFile != null && imageFile.exists()) {
								currentTemporaryTouchObject.getDialIndicatorImage().fromNewImage(newImage);
								currentTemporaryTouchObject.getDialIndicatorImage().deleteAndClearEditImage();
							}
						}
						updatePreview();
						break;

					case 1:
						// --- from icon pack
						requestImageFromIconpacks(result -> {
							if (result != null && !result.isBlank()) {
								currentTemporaryTouchObject.getDialIndicatorImage().fromNewImage(result);
								currentTemporaryTouchObject.getDialIndicatorImage().deleteAndClearEditImage();
							}
							updatePreview();
						});
						break;

					case 2:
						// --- edit current

						if (!currentTemporaryTouchObject.getDialIndicatorImage().getFilename().contains(".png")
								&& !currentTemporaryTouchObject.getDialIndicatorImage().getFilename().contains(".jpg")) {
							TpPopup.createInfoMessageAndShow(parentStage,
									Messages.getString("Upgrade.icon_editor.msg_only_pngs_and_jpgs_can_be_edited"));
							return;
						}

						// upgrades
						int hasUpgradeResult = UpgradePopup.showWarning(2,
								IconEditorGraphicsUpgradeModel.getUpgradeWarningInfo(), true, true);

						// The editor opens only when the upgrade warning returns RESULT_CONTINUE.
						// Its callback applies the adjustments, drops the old edited image and
						// rebuilds the images before refreshing the preview.
						if (hasUpgradeResult == UpgradePopup.RESULT_CONTINUE) {

							final IconEditStageV2 stage = new IconEditStageV2(
									currentTemporaryTouchObject.getDialIndicatorImage(),
									parentStage,
									(adjustments) -> {
										currentTemporaryTouchObject.getDialIndicatorImage().setAdjustments(adjustments);
										currentTemporaryTouchObject.getDialIndicatorImage().deleteAndClearEditImage();
										currentTemporaryTouchObject.getDialIndicatorImage().recreateImages();
										updatePreview();
									});

							stage.initOwner(parentStage);
							stage.show();
						}
						break;
					case 3:
						// -- remove
						currentTemporaryTouchObject.getDialIndicatorImage().clearAndMarkForDeletion();
						updatePreview();
						break;
					}
				});

		// **********************************************************

		dialRotatorScaleTextField = ControlUtil.addLabeledNumberTextWithMouseSupportForRightSections(dialImageSettingsContainer,
				275, true, true, Messages.getString("Dial.settings.label_rotator_scale"), "100", (observable, oldVal, newObj) -> {
					if (isLoading.get()) return;

					final String newValue = newObj;
					if (oldVal != newValue) {
						try {
							// The rotator image scale is clamped to 10 through 150, so 5 is stored
							// and shown as "10".
							Double test = Double.parseDouble(newValue);
							if (test < 10) {
								currentTemporaryTouchObject.setDialRotatorScale("10");

								Platform.runLater(() -> {
									dialRotatorScaleTextField.setText("10");
								});
							} else if (test > 150) {
								currentTemporaryTouchObject.setDialRotatorScale("150");

								Platform.runLater(() -> {
									dialRotatorScaleTextField.setText("150");
								});
							} else {
								currentTemporaryTouchObject.setDialRotatorScale(newValue);
							}
							updatePreview();
						} catch (Exception e) {
							Logger.get().logError("Edit Control",
									"You have not entered a correct numeric value. Only numbers are allowed.");
						}
					}
				});

		return attributeContainer;
	}

	private VBox getButtonTextSettings() {
		// Builds the text tab: title, font, colour, alignment, location, offsets, size and shadow.
		// Each listener stores its value and refreshes the preview.
		VBox attributeContainer = new VBox(10);
		attributeContainer.setStyle(
				"-fx-background-color:  transparent;-fx-focus-color: transparent;-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
		attributeContainer.setPrefWidth(268);
		attributeContainer.setPadding(new Insets(10, 0, 30, 0));
		attributeContainer.setFocusTraversable(false);

		// --------------------------------------------------------------------
		// -- Text Settings Start
		// --------------------------------------------------------------------

		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_title"), 210);

		editTitle = ControlUtil.addLabeledTextAreaForRightSections(attributeContainer, Messages.getString("Global.text"), 0, 280, 3,
				(observable, oldValue, newObj) -> {
					if (isLoading.get()) return;

					final String newValue = newObj;
					currentTemporaryTouchObject.setTitle(newValue);
					updatePreview();
				});

		// -------

		fontSelectionComboBox = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer,
				Messages.getString("Global.font"),
				FontApi.getAvailableFontsInSimpleNames(),
				"Default",
				280, true,
				(options, oldValue, newValue) -> {
					if (isLoading.get()) return;

					currentTemporaryTouchObject.setFontFamily(fontSelectionComboBox.getValue());
					updatePreview();
				},
				null,
				null);
		fontSelectionComboBox.setPrefWidth(CONTROL_SIZE);
		// --- text color

		colorPickerText = ControlUtil.addLabeledColorPickerForRightSections(attributeContainer, 280,
				Messages.getString("Slider.label_text_color"), (event) -> {
					if (isLoading.get()) return;

					currentTemporaryTouchObject
							.setTextColor(ColorUtil.convertFromJavaFXColor(colorPickerText.getValue()));
					updatePreview();
				}, parentStage);

		// --- text alignment

		ArrayList<String> iconNamesAlignment = new ArrayList<String>();
		iconNamesAlignment.add("text_left.png");
		iconNamesAlignment.add("text_center.png");
		iconNamesAlignment.add("text_right.png");

		textAlignmentContainer = ControlUtil.addImageButtonCollection(attributeContainer, 0,
				Messages.getString("Slider.label_text_alignment"), 280, CONTROL_SIZE, iconNamesAlignment, 1,
				(selectedIndex, btn) -> {
					if (isLoading.get()) return;

					// Button positions 0, 1 and 2 are stored as 4, 5 and 6. Choosing centre,
					// position 1, stores 5, and updateVisuals later subtracts 4 to select the
					// button again.
					currentTemporaryTouchObject.setTextAlignment(selectedIndex + 4);
					updateVisuals();
					updatePreview();
				});

		// --- text location

		ArrayList<String> iconNames = new ArrayList<String>();
		iconNames.add("text_top.png");
		iconNames.add("text_middle.png");
		iconNames.add("text_bottom.png");

		textLocationContainer = ControlUtil.addImageButtonCollection(attributeContainer, 0,
				Messages.getString("Global.location"), 280, CONTROL_SIZE, iconNames, 1,
				(selectedIndex, btn) -> {
					if (isLoading.get()) return;

					// text positions: 1 = top, 2 = middle, 3 = bottom
					switch (selectedIndex) {
					case 0:
						this.switchTextPosition(1);
						break;
					case 1:
						this.switchTextPosition(2);
						break;
					case 2:
						this.switchTextPosition(3);
						break;
					}
				});

		// --- text vertical offset

		textOffset = ControlUtil.addLabeledNumberPickerForRightSections(attributeContainer,
				Messages.getString("Global.text_vertical_offset"), 280, 0, 50, 1, 0, 1, (value, oldValue) -> {
					if (isLoading.get()) return;

					// The picker's value is cast to int before it is stored, dropping any
					// fraction.
					currentTemporaryTouchObject.setTextOffset((int) value);
					updatePreview();
				});

		// --- text horizontal offset

		textHorizontalOffset = ControlUtil.addLabeledNumberPickerForRightSections(attributeContainer,
				Messages.getString("Global.text_horizontal_offset"), 280, 0, 50, 1, 0, 1, (value, oldValue) -> {
					if (isLoading.get()) return;

					currentTemporaryTouchObject.setTextHorizontalOffset((int) value);
					updatePreview();
				});

		// --- text size

		ArrayList<String> textSizeOptions = new ArrayList<String>();
		// "Auto" comes first, followed by sizes 6 through 100, because the loop stops before 101.
		textSizeOptions.add("Auto");
		for (int i = 6; i < 101; i++) {
			textSizeOptions.add("" + i);
		}

		comboTextSize = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer,
				Messages.getString("SettingsFrame.Label_text_size"), textSizeOptions, "Auto",
				280, true,
				(options, oldValue, newObj) -> {
					if (isLoading.get()) return;

					String newValue = newObj;
					int val = 0;
					String newVal = newValue;
					// Any value containing "Auto" is stored as -1. Every other entry in the list
					// is a whole number, so Integer.parseInt accepts it.
					if (newVal.contains("Auto"))
						val = -1;
					else
						val = Integer.parseInt(newVal);
					currentTemporaryTouchObject.setTextSize(val);
					updatePreview();
				}, null,
				null);
		comboTextSize.setPrefWidth(CONTROL_SIZE);

		// -----

		comboTextSize.setOnShown(event -> {
			// When the popup opens, the list scrolls so the current size is visible. The skin is
			// null until the combo has been shown, and an index of -1 means no size is selected,
			// so nothing is scrolled.
			ComboBoxListViewSkin<?> skin = (ComboBoxListViewSkin<?>) comboTextSize.getSkin();
			if (skin != null) {
				ListView<?> listView = (ListView<?>) skin.getPopupContent();
				int selectedIndex = comboTextSize.getSelectionModel()
						.getSelectedIndex();
				if (selectedIndex != -1) {
					listView.scrollTo(selectedIndex);
				}
			}
		});

		// --- shadow on text

		titleShadowSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 280,
				Messages.getString("Slider.shadow_switch"), (isOn) -> {
					if (isLoading.get()) return;

					currentTemporaryTouchObject.setUseTextShadow(isOn);
					updatePreview();
				});

		return attributeContainer;
	}

	private VBox getButtonBgSettings() {
		// Builds the background tab: a type selector, an image sub-panel and a flat-colour
		// sub-panel. updateVisuals shows at most one of the two sub-panels.
		VBox attributeContainer = new VBox(10);
		attributeContainer.setStyle(
				"-fx-background-color:  transparent;-fx-focus-color: transparent;-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
		attributeContainer.setPrefWidth(268);
		attributeContainer.setPadding(new Insets(10, 0, 30, 0));
		attributeContainer.setFocusTraversable(false);

		// --------------------------------------------------------------------
		// -- Background Settings Start
		// --------------------------------------------------------------------
		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("General.background_settings"), 210);

		// **********************************************************
		// background type
		bgTypeSelector = ControlUtil.addLabeledIntStringComboBoxForRightSections(attributeContainer,
				280, true, Messages.getString("Dial.settings.label_backgrond_type"), dialBackgroundTypes, dialBackgroundTypes.get(0),
				(options, oldValue, newValue) -> {
					if (isLoading.get()) return;

					if (oldValue != newValue) {
						int id = bgTypeSelector.getValue().getKey();
						currentTemporaryTouchObject.setDialBackgroundType(id);
						// The preview is redrawn first, then updateVisuals switches which
						// background sub-panel is shown.
						updatePreview();
						updateVisuals();
					}
				});

		// **********************************************************
		// sub page for images
		dialBackgroundImageSettingsContainer = new VBox(10);
		attributeContainer.getChildren().add(dialBackgroundImageSettingsContainer);

		ArrayList<String> imageActions = new ArrayList<String>();
		imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_file"));
		imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_icon_pack"));
		imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_edit_icon") + "...");
		imageActions.add(Messages.getString("Button.Remove"));

		// Works like the indicator image buttons but acts on the background image and uses
		// fromNewImageHiRes when a new image is loaded.
		ControlUtil.addTextButtonCollection(dialBackgroundImageSettingsContainer, 10, "", 280, 270, imageActions, 1,
				(selectedIndex, btn) -> {
					if (isLoading.get()) return;

					switch (selectedIndex) {
					case 0:
						// --- from file
						String newImage = requestImageFromFile(false);
						if (newImage != null) {
							File imageFile = new File(newImage);
							if (imageFile != null && imageFile.exists()) {
								currentTemporaryTouchObject.getDialBackgroundImage().fromNewImageHiRes(newImage);
								currentTemporaryTouchObject.getDialBackgroundImage().deleteAndClearEditImage();
							}
						}
						updatePreview();
						break;

					case 1:
						// --- from icon pack
						requestImageFromIconpacks(result -> {
							if (result != null && !result.isBlank()) {
								currentTemporaryTouchObject.getDialBackgroundImage().fromNewImageHiRes(result);
								currentTemporaryTouchObject.getDialBackgroundImage().deleteAndClearEditImage();
							}
							updatePreview();
						});
						break;

					case 2:
						// --- edit current

						if (!currentTemporaryTouchObject.getDialBackgroundImage().getFilename().contains(".png")
								&& !currentTemporaryTouchObject.getDialBackgroundImage().getFilename().contains(".jpg")) {
							TpPopup.createInfoMessageAndShow(parentStage,
									Messages.getString("Upgrade.icon_editor.msg_only_pngs_and_jpgs_can_be_edited"));
							return;
						}

						// upgrades
						int hasUpgradeResult = UpgradePopup.showWarning(2,
								IconEditorGraphicsUpgradeModel.getUpgradeWarningInfo(), true, true);

						if (hasUpgradeResult == UpgradePopup.RESULT_CONTINUE) {

							final IconEditStageV2 stage = new IconEditStageV2(
									currentTemporaryTouchObject.getDialBackgroundImage(),
									parentStage,
									(adjustments) -> {
										currentTemporaryTouchObject.getDialBackgroundImage().setAdjustments(adjustments);
										currentTemporaryTouchObject.getDialBackgroundImage().deleteAndClearEditImage();
										currentTemporaryTouchObject.getDialBackgroundImage().recreateImages();
										updatePreview();
									});

							stage.initOwner(parentStage);
							stage.show();
						}
						break;
					case 3:
						// -- remove
						currentTemporaryTouchObject.getDialBackgroundImage().clearAndMarkForDeletion();
						updatePreview();
						break;
					}
				});

		// **********************************************************
		// sub page for flat color
		dialBackgroundFlatColorSettingsContainer = new VBox(10);
		attributeContainer.getChildren().add(dialBackgroundFlatColorSettingsContainer);
		// ***********************************************************************

		colorPickerBackground = ControlUtil.addLabeledColorPickerForRightSections(dialBackgroundFlatColorSettingsContainer, 280,
				Messages.getString("General.begin"), (event) -> {
					if (isLoading.get()) return;

					currentTemporaryTouchObject.setBackgroundColor(
							ColorUtil.convertFromJavaFXColor(colorPickerBackground.getValue()));
					updatePreview();
				}, parentStage);

		// ***********************************************************************

		colorPickerBackgroundGradient = ControlUtil.addLabeledColorPickerForRightSections(dialBackgroundFlatColorSettingsContainer, 280,
				Messages.getString("General.end"), (event) -> {
					if (isLoading.get()) return;

					currentTemporaryTouchObject.setBackgroundEndColor(
							ColorUtil.convertFromJavaFXColor(colorPickerBackgroundGradient.getValue()));
					updatePreview();
				}, parentStage);

		// ----------------------------------
		// Flat Color Actions for both 2 colors
		// ----------------------------------
		ArrayList<String> colorActions = new ArrayList<String>();
		colorActions.add(Messages.getString("Button.Swap_colors"));
		colorActions.add(Messages.getString("Button.Sync_colors"));

		ControlUtil.addTextButtonCollection(dialBackgroundFlatColorSettingsContainer, 0, " ", 280, CONTROL_SIZE, colorActions, 1,
				(selectedIndex, btn) -> {
					if (isLoading.get()) return;

					switch (selectedIndex) {
					case 0:
						// swap button
						Color bgcolor = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor());
						Color bgEndcolor = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundEndColor());

						colorPickerBackground.setValue(bgEndcolor);
						colorPickerBackgroundGradient.setValue(bgcolor);

						currentTemporaryTouchObject.setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(bgcolor));
						currentTemporaryTouchObject.setBackgroundColor(ColorUtil.convertFromJavaFXColor(bgEndcolor));
						updatePreview();
						break;

					case 1:
						// sync button
						Color bgcolor2 = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor());
						colorPickerBackgroundGradient.setValue(bgcolor2);

						currentTemporaryTouchObject
								.setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(bgcolor2));
						updatePreview();
						break;
					}

				});

		// ***********************************************************************

		ArrayList<String> iconNamesBgDir = new ArrayList<String>();
		iconNamesBgDir.add("bg_gradient_vertical.png");
		iconNamesBgDir.add("bg_gradient_horizontal.png");
		iconNamesBgDir.add("bg_gradient_diagonal.png");

		bgDirectionContainer = ControlUtil.addImageButtonCollection(dialBackgroundFlatColorSettingsContainer, 0,
				Messages.getString("General.Orientation"), 280, CONTROL_SIZE, iconNamesBgDir, 1,
				(selectedIndex, btn) -> {
					if (isLoading.get()) return;

					// Button positions 0 to 2 are stored as directions 1 to 3, matching the
					// minus-one mapping in updateVisuals.
					currentTemporaryTouchObject.setBackgroundDirection(selectedIndex + 1);
					updateVisuals();
					updatePreview();
				});

		// --- rounded corner button
		roundnessSwitch = ControlUtil.addLabeledSwitchForRightSections(dialBackgroundFlatColorSettingsContainer, 280,
				Messages.getString("TouchObjectFrame.Checkbox_label_rounded_corner"), (isOn) -> {
					if (isLoading.get()) return;

					currentTemporaryTouchObject.setRoundedCorners(isOn);
					updatePreview();
				});

		return attributeContainer;
	}

	private VBox getButtonSettings() {
		// Builds the general tab: the grid span, the id with its copy and edit menu, and the
		// initial boolean state.
		VBox attributeContainer = new VBox(10);
		attributeContainer.setStyle(
				"-fx-background-color:  transparent;-fx-focus-color: transparent;-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
		attributeContainer.setPrefWidth(268);
		attributeContainer.setPadding(new Insets(10, 0, 30, 0));
		attributeContainer.setFocusTraversable(false);

		// ---------------------------------------------------------
		// -- General settings
		// ---------------------------------------------------------

		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_size_on_grid"), 270);

		// --- size in grid

		HBox gridBox = new HBox();
		gridBox.setSpacing(10);
		Label empty = new Label("");
		JavaFXUtils.setNodeExactWidth(empty, 0);
		Label cross = new Label("x");
		cross.getStyleClass().add("whiteLabel");
		cross.setAlignment(Pos.CENTER);
		cross.setPrefWidth(80);
		HBox.setMargin(cross, new Insets(4, 0, 0, 0));

		// This tab can be built before a touch object is set, and in that case both spinners start
		// at 1. Their listeners do not check isLoading, so every change reaches the touch object
		// and the preview.
		int spanCols = 1;
		if (currentTemporaryTouchObject != null) {
			spanCols = currentTemporaryTouchObject.getSpanColumns();
		}
		sliderSpanColumnControl = new ValueSpinner(1, 15, 1, spanCols);
		sliderSpanColumnControl.setListener((value, oldValue) -> {
			currentTemporaryTouchObject.setSpanColumns((int) value);
			updatePreview();
		});
		sliderSpanColumnControl.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(),
				AppThemeManager.get().getCurrentTheme().getAccentColor());

		int spanRows = 1;
		if (currentTemporaryTouchObject != null) {
			spanRows = currentTemporaryTouchObject.getSpanRows();
		}
		sliderSpanRowControl = new ValueSpinner(1, 15, 1, spanRows);
		sliderSpanRowControl.setListener((value, oldValue) -> {
			currentTemporaryTouchObject.setSpanRows((int) value);
			updatePreview();
		});
		sliderSpanRowControl.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(),
				AppThemeManager.get().getCurrentTheme().getAccentColor());
		gridBox.getChildren().addAll(empty, sliderSpanColumnControl, cross, sliderSpanRowControl);
		attributeContainer.getChildren().add(gridBox);

		// labelId

		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_button_logic_info"), 270);
		labelId = ControlUtil.addTextValue(attributeContainer, "Id", "", 280);
		// The standard context menu of the id field is swallowed. Any mouse click opens the custom
		// menu below instead, at the pointer position.
		labelId.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);
		labelId.setOnMouseClicked(event -> {
			final ContextMenu contextMenu = new ContextMenu();
			MenuItem copyItem = new MenuItem();
			copyItem.setText(Messages.getString("General_copy"));
			copyItem.setOnAction((menuItemEvent) -> {
				// Copies the id through the AWT system clipboard, which is not the JavaFX
				// Clipboard used by the snapshot button.
				StringSelection stringSelection = new StringSelection(currentTemporaryTouchObject.getId());
				java.awt.datatransfer.Clipboard clipboard = Toolkit.getDefaultToolkit()
						.getSystemClipboard();
				clipboard.setContents(stringSelection, stringSelection);
			});
			contextMenu.getItems().add(copyItem);

			MenuItem editItem = new MenuItem();
			editItem.setText("Edit");
			editItem.setOnAction((menuItemEvent) -> {
				// Changing the id needs a confirmation first. The dialog is filled with the
				// current id, and a blank id or one already used anywhere in PageManager is
				// refused with an info popup. oldId is captured beforehand so that, if the user
				// agrees, every reference can be moved from the old id to the new one.
				if (MessageUtil
						.showYesNoMessage(Messages.getString("ButtonEditor.do_you_want_to_change_the_id"))) {

					String oldId = currentTemporaryTouchObject.getId();
					TextInputDialog nameQuestion = new TextInputDialog(
							currentTemporaryTouchObject.getId());
					nameQuestion.setContentText(Messages.getString("ButtonEditor.message_change_id"));
					nameQuestion.initStyle(StageStyle.UNDECORATED);
					nameQuestion.setHeaderText(Messages.getString("ButtonEditor.title_change_id"));
					nameQuestion.getDialogPane().getStylesheets().add("dialogs.css");
					nameQuestion.getDialogPane().setPrefWidth(500);
					nameQuestion.getDialogPane().setMinWidth(500);
					nameQuestion.getDialogPane().setMaxWidth(500);
					Stage stage = (Stage) nameQuestion.getDialogPane().getScene()
							.getWindow();
					stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));

					// The 500 by 200 dialog is placed at the start location Tools computes against
					// the main stage.
					Point pos = Tools.getStartLocation(MainStage.ref, 500, 200);
					stage.setX(pos.x);
					stage.setY(pos.y);

					Optional<String> result = nameQuestion.showAndWait();
					result.ifPresent(name -> {
						if (name.trim().isEmpty()) {
							TpPopup.createInfoMessageAndShow(MainStage.ref,
									Messages.getString("ButtonEditor.message_not_change_because_empty"));
						} else if (PageManager.get().isButtonIdInUse(name)) {
							TpPopup.createInfoMessageAndShow(MainStage.ref,
									Messages.getString("ButtonEditor.message_not_change_because_already_in_use"));
						} else {
							currentTemporaryTouchObject.setId(name);
							if (MessageUtil.showYesNoMessage(
									Messages.getString("ButtonEditor.do_you_want_to_update_all_references"))) {
								PageManager.get().updateReferencesToButtonId(oldId, name);
							}
							updateVisuals();

						}
					});

				}
			});
			contextMenu.getItems().add(editItem);
			contextMenu.show(parentStage, MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
			event.consume();
		});
		Tooltip tooltip = new Tooltip(Messages.getString("General.tooltip.click_for_options"));
		tooltip.setShowDelay(Duration.millis(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		labelId.setTooltip(tooltip);

		// --- boolean button state

		ArrayList<String> buttonStates = new ArrayList<String>();
		buttonStates.add("On");
		buttonStates.add("Off");

		// The list holds only "On" and "Off". The stored flag is true only for "On", compared
		// without regard to case.
		buttonStateComboBox = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer,
				Messages.getString("SettingsFrame.Label_Initial_state_boolean"), buttonStates, "Default",
				280, true,
				(options, oldValue, newObj) -> {
					if (isLoading.get()) return;

					String newValue = newObj;
					currentTemporaryTouchObject.setInitialBooleanState(newValue.equalsIgnoreCase("ON"));
				}, null,
				null);
		buttonStateComboBox.setPrefWidth(CONTROL_SIZE);

		return attributeContainer;
	}

	private Node getButtonGraphicsUpgradeSettins() {

		buttonGraphicsUpgradeContainer = new VBox(10);
		// Binding managed to visible means that hiding this container also frees its space in the
		// layout.
		buttonGraphicsUpgradeContainer.managedProperty().bind(buttonGraphicsUpgradeContainer.visibleProperty());
		VBox.setVgrow(buttonGraphicsUpgradeContainer, Priority.ALWAYS);
		buttonGraphicsUpgradeContainer.setStyle("-fx-background-color: transparent;");
		buttonGraphicsUpgradeContainer.setPrefWidth(226);
		buttonGraphicsUpgradeContainer.setPadding(new Insets(0, 0, 16, 0));

		addGraphicsUpgradeOptions(buttonGraphicsUpgradeContainer);
		return buttonGraphicsUpgradeContainer;
	}

	private void addGraphicsUpgradeOptions(VBox root) {

		Label upgradeWarning = new Label(
				Messages.getString("TouchObjectFrame.graphic_upgrades_no_full_representation"));
		upgradeWarning.setStyle(
				"-fx-text-fill: #000000;-fx-pref-width:270;-fx-background-color: #ffea00;-fx-padding: 15;-fx-background-radius: 10;");
		upgradeWarning.setMinHeight(120);
		upgradeWarning.setWrapText(true);
		VBox.setMargin(upgradeWarning, new Insets(10, 10, 0, 10));
		VBox.setVgrow(upgradeWarning, Priority.ALWAYS);
		root.getChildren().add(upgradeWarning);

		// ------

		ScrollPane guScrollPane = new ScrollPane();
		VBox.setVgrow(guScrollPane, Priority.SOMETIMES);
		guScrollPane.getStyleClass().add("PanelScrollBar");
		guScrollPane.setStyle(AppThemeManager.get().getCurrentColorScheme());
		guScrollPane.setBorder(null);
		guScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);

		root.getChildren().add(guScrollPane);
		VBox.setMargin(guScrollPane, new Insets(0, 0, 16, 0));

		VBox box = new VBox(10);
		VBox.setVgrow(box, Priority.ALWAYS);
		box.setStyle("-fx-background-color: " + AppThemeManager.get().getCurrentTheme().getPanelColor() + ";");
		box.setPrefWidth(266);
		box.setPadding(new Insets(0, 0, 30, 0));

		guScrollPane.setContent(box);

		ControlUtil.addSubTitleForRightSections(box, Messages.getString("TouchObjectFrame.Label_graphic_upgrades"), 210);

		Label explain = new Label(Messages.getString("SettingsFrame.Label_graphics_upgrade_explain"));
		explain.getStyleClass().add("StandardLabel");
		explain.setWrapText(true);
		box.getChildren().add(explain);
		VBox.setMargin(explain, new Insets(0, 10, 10, 10));

		if (graphicsUpgradeOptionsContainer == null) {
			graphicsUpgradeOptionsContainer = new VBox(5);
		}

		guPack = new ComboBox<String>();
		guPack.getStyleClass().add("StandardComboBox");
		guPack.setPrefWidth(180);
		guPack.setMaxWidth(180);
		guPack.setMinWidth(180);
		// The list is filled through UpgradeApi before "No Upgrade" is set, so the initial value
		// is set after the list has its entries.
		UpgradeApi.fillGraphicsUpdateList(guPack, 1);
		guPack.setValue("No Upgrade");
		guPack.getSelectionModel().selectedItemProperty()
				.addListener((options, oldValue, newObj) -> {
					if (isLoading.get()) return;

					String newValue = newObj;
					// Models are looked up by their shown title. If the title gives a model with a
					// different id, it becomes currentUpgrade, its settings are reset and built
					// into the options container, the id is stored, and the tab is resized. If the
					// model's id matches the stored one, nothing happens.
					BaseUpgradeModel model = UpgradeApi.getUpgradeModel(newValue);
					if (model != null) {
						if (model.getId() != currentTemporaryTouchObject.getGraphicsUpgradeId()) {
							currentUpgrade = model;
							currentUpgrade.clearSettings();
							currentUpgrade.createSettingsVisuals(graphicsUpgradeOptionsContainer, 1, parentStage);
							currentTemporaryTouchObject.setGraphicsUpgradeId(model.getId());

							// The warning popup appears only while the upgrade tab's container is
							// visible.
							if (buttonGraphicsUpgradeContainer.isVisible()) {
								UpgradePopup.showWarning(2,
										model.getUpgradeWarningInfo(), false,
										false);
							}

							if (parentStage.getHeight() > 724)
								JavaFXUtils.setNodeExactHeight(optionsTabPane, (int) (parentStage.getHeight() - 124));
							else
								JavaFXUtils.setNodeExactHeight(optionsTabPane, 550);

						}
					} else {
						// A title with no model, such as "No Upgrade", removes the upgrade. The id
						// becomes -1, the stored data is emptied, and the tab shrinks to 400.
						graphicsUpgradeOptionsContainer.getChildren().clear();
						currentTemporaryTouchObject.setGraphicsUpgradeId(-1);
						currentTemporaryTouchObject.setGraphicsUpgradeData("");
						currentUpgrade = null;
						JavaFXUtils.setNodeExactHeight(optionsTabPane, 400);
					}
				});
		box.getChildren().add(guPack);
		VBox.setMargin(guPack, new Insets(0, 0, 0, 10));

		box.getChildren().add(graphicsUpgradeOptionsContainer);

	}

	public void updatePreview() {

		final double MAX_HEIGHT = 150;
		final double MAX_WIDTH = 450;

		double oneSizeX = currentRealButtonWidth / startSpanX;
		double oneSizeY = currentRealButtonHeight / startSpanY;

		// The cast applies to the cell size before the multiplication, so a cell width of 99.6
		// counts as 99 for every spanned column.
		double width = (int) oneSizeX * currentTemporaryTouchObject.getSpanColumns();
		double height = (int) oneSizeY * currentTemporaryTouchObject.getSpanRows();

		double maxedWidth = width / MAX_WIDTH;
		double maxedHeight = height / MAX_HEIGHT;

		double lowest = Math.max(maxedWidth, maxedHeight);

		height = height / lowest;
		width = width / lowest;

		// Only the width is fixed on the node. The height is passed to setVisualsFrom together
		// with the scale factor and the cell width.
		JavaFXUtils.setNodeExactWidth(preview, (int) width);

		preview.setVisualsFrom(currentTemporaryTouchObject, (int) width, (int) height, -1, -1, false, lowest,
				(int) oneSizeX, 0.0f);
	}

	/**
	 * Stores the text position, 1 to 3, then refreshes both the widgets and the preview so the
	 * location buttons follow the new value.
	 */
	protected void switchTextPosition(int textPosition) {
		currentTemporaryTouchObject.setTextPosition(textPosition);
		updateVisuals();
		updatePreview();
	}

	/**
	 * Follows the same store-then-refresh order as switchTextPosition, here for the alignment
	 * value.
	 */
	protected void switchTextAlignment(int textAlign) {
		currentTemporaryTouchObject.setTextAlignment(textAlign);
		updateVisuals();
		updatePreview();
	}

	/**
	 * Follows the same store-then-refresh order as switchTextPosition, here for the background
	 * direction.
	 */
	protected void switchBgDirection(int directionType) {
		currentTemporaryTouchObject.setBackgroundDirection(directionType);
		updateVisuals();
		updatePreview();
	}

	// -------------------------------------------------------------
	// ------ Action helpers ---------------
	// --------------------------------------------------------------

	/** A helper method to clear a current selection. */
	protected void clearSelection() {
		// Clears the shared multi-select manager and the selected flag on every action and event
		// of the touch object, whichever tab is showing. It then calls updateVisuals, which
		// redraws both tables.
		MultiActionSelectManager.getInstance().clearSelected();
		if (currentTemporaryTouchObject != null) {
			for (BaseAction action : currentTemporaryTouchObject.getActions()) {
				action.setSelected(false);
			}
			for (BaseAction action : currentTemporaryTouchObject.getEvents()) {
				action.setSelected(false);
			}
		}
		updateVisuals();
	}

	public void reloadActionsAndEvents() {
		// Only the table of the selected tab is redrawn, and the redraw is posted to the JavaFX
		// thread.
		Platform.runLater(() -> {
			getCurrentActionsListView().redraw();
		});
	}

	@Subscribe
	public void onContinueAddActionMsg(ContinueAddActionMsg msg) {
		// A delayed action add is completed in whichever table belongs to the selected tab when
		// the message arrives.
		getCurrentActionsListView().processDelayedAction();
	}

	// ************************************************************************
	// Upgrades

	@Subscribe
	public void onSaveGraphicsUpgradeSettingsMessage(SaveGraphicsUpgradeSettingsMessage msg) {
		// Saves the upgrade model's current settings as JSON on the touch object and redraws the
		// preview. The message is ignored when no touch object or upgrade is present.
		if (currentTemporaryTouchObject != null && currentUpgrade != null) {
			currentTemporaryTouchObject.setGraphicsUpgradeData(currentUpgrade.toJsonString());
			updatePreview();
		}
	}

	// -------------------------------------------------------------
	// ------ Keyboard actions ---------------
	// --------------------------------------------------------------

	@Override
	public void handleKeyDelete() {
		// Deletion needs a confirmation and applies only to the selected items of the current
		// tab's table.
		if (MessageUtil.showYesNoMessage(Messages.getString("MultiActionSelection.sure_to_delete_all_selected"))) {
			getCurrentActionsListView().deleteSelectedItems();
		}
	}

	@Override
	public boolean handleKeyEsc() {
		// Returns whatever the current table reports after trying to clear its selection.
		return getCurrentActionsListView().doClearSelection();
	}

	@Override
	public boolean handleEnter() {
		// Enter is not handled by this control, so false is always returned.
		return false;
	}

	@Override
	public void handleKeyCtrlC() {
		// Copies the current table's selection, then clears every selection through
		// clearSelection.
		ActionsTableView list = getCurrentActionsListView();
		if (list != null) {
			list.copySelected(null);
			clearSelection();
		}
	}

	@Override
	public void handleKeyCtrlV() {
		// Pasting needs a confirmation, then the current table starts the paste and is redrawn.
		if (MessageUtil.showYesNoMessage(Messages.getString("MultiActionSelection.sure_to_paste_the_selected_actions"))) {
			ActionsTableView view = getCurrentActionsListView();
			if (view != null) {
				view.initiatePaste(99999);
				view.redraw();
			}
		}
	}

	@Override
	public void handleKeyCtrlA() {
		// Select-all acts on the current table only when a touch object exists. updateVisuals runs
		// in either case.
		if (currentTemporaryTouchObject != null) {
			getCurrentActionsListView().doSelectAll();
		}
		updateVisuals();
	}

	@Override
	public void prepareForSaving() {
		boolean resizeIcon = true;
		// ------ check for possible new icon image
		if (!currentIconPath.contains(Api.getIconsDir())) {
			String extension = ".png";

			if (currentIconPath.toLowerCase().contains(".jpg"))
				extension = ".jpg";

			// The GIF test comes after the JPG test, so a path containing both ".jpg" and ".gif"
			// ends up with the GIF extension and is copied without resizing.
			if (currentIconPath.toLowerCase().contains(".gif")) {
				extension = ".gif";
				resizeIcon = false;
			}

			String filename = new Date().getTime() + extension;
			String destinationPath = Api.getIconsDir() + File.separator + filename;

			// copy image into icon dir
			try {
				if (resizeIcon) {
					Thumbnails.of(currentIconPath).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB)
							.toFile(destinationPath);
				} else {
					Files.copy(new File(currentIconPath), new File(destinationPath));
				}
				currentTemporaryTouchObject.setImage(filename);
			} catch (IOException e) {
				destinationPath = "";
				Logger.get().logError("Edit Control", "Could not copy icon image: " + e.getLocalizedMessage());
			}
		}

		currentTemporaryTouchObject.setEvents(eventsTableView.getActions());
		currentTemporaryTouchObject.setConnectors(connectorTableView.getActions());
	}

	public void updateHoldPressEndWithId(String id, ArrayList<RawKeyInfo> buttons) {
		// Every HoldKeyPressEndAction among the touch object's actions whose id matches, ignoring
		// case, gets its key list emptied and refilled in the order of buttons. More than one
		// matching action is updated.
		for (BaseAction action : currentTemporaryTouchObject.getActions()) {
			if (action instanceof HoldKeyPressEndAction) {
				HoldKeyPressEndAction endaction = (HoldKeyPressEndAction) action;
				if (endaction.getId().equalsIgnoreCase(id)) {
					endaction.getKeysToPress().clear();
					for (RawKeyInfo key : buttons) {
						endaction.addKeyValue(key);
					}
				}
			}
		}
	}

	/**
	 * Adds the selected action to the events list or to the list of the current
	 * tab.
	 * 
	 * @param item the selected action
	 */

	@Override
	public void onSelectedActionInfo(ActionInfo item) {
		// An event action always goes into the events table, and the pane switches to the events
		// tab if the connectors tab was showing. Any other action goes into the table of the
		// selected tab, so with tab index -1 it is added nowhere.
		if (item.isEvent()) {
			// open the events tab?
			eventsTableView.addAction(item);
			if (getCurrentTab() == 0 && actionsPane != null) {
				if (actionsPane.getSelectionModel() != null) {
					actionsPane.getSelectionModel().select(1);
				}
			}
		} else {
			if (getCurrentTab() == 0) {
				connectorTableView.addAction(item);
			} else if (getCurrentTab() == 1) {
				eventsTableView.addAction(item);
			}
		}

	}

	public void setOnHoldAction(BaseAction a) {
		// Stores the hold action, then refreshes the widgets and tables.
		currentTemporaryTouchObject.setHoldAction(a);
		updateVisuals();
	}

	public boolean isOnHoldViewActive() {
		// True only when the actions pane reports selected index 2.
		if (getCurrentTab() == 2)
			return true;
		return false;
	}

	/**
	 * Helper creation method. Opens a popup window
	 * 
	 * @param window          The class of the action edit window
	 * @param constructorVar  The variables for the constructor of the edit window
	 * @param fieldsAndValues Not used
	 * @param actionListId    Appended as last constructor variable
	 */
	private void showCreationPopupForAction(Class<?> window, Object[] constructorVar,
			ArrayList<Pair<String, Object>> fieldsAndValues, int actionListId) {
		// A null argument array is treated as empty. actionListId is appended as the last element,
		// and the window class must have a public constructor taking a Stage and an Object array.
		// The new stage is owned by parentStage and window-modal. Any failure is logged with its
		// message and the method names of the stack, leaving out the last entry, and no window
		// opens.
		try {
			if (constructorVar == null)
				constructorVar = new Object[0];

			constructorVar = Arrays.copyOf(constructorVar, constructorVar.length + 1);
			constructorVar[constructorVar.length - 1] = actionListId;

			Window w = parentStage;

			Constructor<?> cons = window.getConstructor(new Class[] { Stage.class, Object[].class });
			Object object = cons.newInstance(w, constructorVar);
			((Stage) object).initOwner(w);
			((Stage) object).initModality(Modality.WINDOW_MODAL);
			((Stage) object).show();
		} catch (Exception e1) {
			Logger.get().log("Edit Control", "Failed to create action edit window: " + e1.getLocalizedMessage());
			Logger.get().log("Edit Control", "Failed to create action edit window: " + e1.toString());
			StackTraceElement[] stacktrace = e1.getStackTrace();
			Logger.get().log("Edit Control", "Method history:");
			for (int i = 0; i < (stacktrace.length - 1); i++) {
				Logger.get().log("Edit Control", "[" + i + "] " + stacktrace[i].getMethodName());
			}
			return;
		}

	}

	@Override
	public int getActionListType() {
		// Connectors, tab 0, map to list type 8 and tab 1 to 0. Index 2 maps to 1, and anything
		// else, including -1, falls back to 8.
		switch (getCurrentTab()) {
		case 0:
			return 8;
		case 1:
			return 0;
		case 2:
			return 1;
		default:
			return 8;

		}
	}

	@Override
	protected void onTouchObjectSet(TouchObject tempObject) {

		// The tables exist only after getMainSection has run, so each one is loaded from the new
		// object only if it is already built. The preview is refreshed in either case.
		if (connectorTableView != null)
			connectorTableView.setActions(tempObject.getConnectors());

		if (eventsTableView != null)
			eventsTableView.setActions(tempObject.getEvents());

		updatePreview();
	}

	@Override
	public void updateActionLists() {
		// Reloads both tables from the current touch object, then refreshes every widget.
		if (connectorTableView != null)
			connectorTableView.setActions(currentTemporaryTouchObject.getConnectors());

		if (eventsTableView != null)
			eventsTableView.setActions(currentTemporaryTouchObject.getEvents());

		updateVisuals();
	}

	@Subscribe
	public void onActionColorSchemaHasChangedMsg(ActionColorSchemaHasChangedMsg msg) {
		// The redraw is posted with Platform.runLater, and each table is checked for null since
		// the message can arrive before the main section is built.
		Platform.runLater(() -> {
			if (connectorTableView != null)
				connectorTableView.redraw();

			if (eventsTableView != null)
				eventsTableView.redraw();
		});
	}

	@Subscribe
	public void onActionThemeHasChangedMsg(ActionThemeHasChangedMsg msg) {
		// The renderer matching the message's index is installed in both tables before they are
		// redrawn, so they use the new action theme.
		Platform.runLater(() -> {
			if (connectorTableView != null) {
				connectorTableView.setCurrentRenderer(ThemeUtil.getActionRendererFromId(msg.getIndex()));
				connectorTableView.redraw();
			}

			if (eventsTableView != null) {
				eventsTableView.setCurrentRenderer(ThemeUtil.getActionRendererFromId(msg.getIndex()));
				eventsTableView.redraw();
			}
		});
	}

	@Subscribe
	public void onCategoryExpandedEventMsg(CategoryExpandedEventMsg msg) {
		// Saves the category control's state whenever a category is expanded, if that control
		// exists.
		if (actionCategoryControl != null)
			actionCategoryControl.save();
	}

	// ----------------------------------------------------------------------------------
	// Getters
	// ----------------------------------------------------------------------------------

	public ActionsTableView getConnectorsTableView() {
		return connectorTableView;
	}

	public ActionsTableView getEventsTableView() {
		return eventsTableView;
	}

	@Override
	public ActionsTableView getCurrentActionsListView() {
		// Returns null for any selected index other than 0 or 1, so callers that call a method on
		// the result directly rely on one of the two tabs being selected.
		if (getCurrentTab() == 0)
			return connectorTableView;
		if (getCurrentTab() == 1)
			return eventsTableView;
		return null;
	}

	public Node getPreview() {
		return preview;
	}

	@Override
	protected void clearAltIcon() {
		// Removing the alternative icon stores an empty name on the touch object.
		currentTemporaryTouchObject.setAltIcon("");
	}

	@Override
	public void onFinishedLoading() {
		// The only place isLoading is cleared. Until this runs, every widget listener ignores
		// changes, so it must come after the widgets have been filled from the touch object.
		isLoading.set(false);
	}

}
