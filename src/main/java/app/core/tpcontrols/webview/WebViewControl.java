/*
 * Builds the editor for a web view button: a main section with a live TpWebView preview and fields
 * for URL, margins, zoom, background removal and keep-alive, plus a right section whose four tabs
 * hold text, background, grid/id and graphics upgrade settings. Every widget listener writes
 * straight into the inherited currentTemporaryTouchObject and then calls updatePreview, which
 * scales the button to fit a 450 by 150 box and redraws the preview. updateVisuals runs the other
 * way, copying the object's values back into the widgets, so getMainSection and getRightSection
 * must both have built their widgets before it is called. The constructor registers the instance
 * on PubSub so that onSaveGraphicsUpgradeSettingsMessage can store the current upgrade's JSON on
 * the object.
 */
package app.core.tpcontrols.webview;

import app.core.alert.MessageUtil;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.api.actions.ActionInfo;
import app.core.fonts.FontApi;
import app.core.logging.Logger;
import app.core.objects.MultiButtonBox;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.snapshot.SnapshotProgressStage;
import app.core.themes.AppThemeManager;
import app.core.tpcontrols.ControlUtil;
import app.core.tpcontrols.base.BaseControl;
import app.core.utilities.Pref;
import app.core.views.Switch;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.UpgradePopup;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.MouseUtils;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.imageio.ImageIO;

public class WebViewControl extends BaseControl {

	/** Name of the Control to be used in names, resources, etc */
	public static final String NAME = Messages.getString("controls.name_webview");
	/**
	 * Preferred width shared by the font and text size combo boxes and passed to the image and
	 * text button collections.
	 */
	int CONTROL_SIZE = 103;

	/**
	 * Set to true in the constructor; no shown method reads or clears it.
	 */
	private AtomicBoolean isLoading = new AtomicBoolean(false);

	private TextField tfUrl;

	private TextField tfMarginTop;
	private TextField tfMarginRight;
	private TextField tfMarginBottom;
	private TextField tfMarginLeft;
	private TextField tfZoomFactor;

	/**
	 * Holds the four settings tabs in a fixed order, text (0), background (1), grid/id (2) and
	 * graphics upgrade (3); switchPageSettings relies on these positions.
	 */
	private TabPane optionsTabPane;
	private Tab tabButtonGeneral;
	private Tab tabButtonText;
	private Tab tabButtonBg;
	private Tab tabGu;
	/**
	 * Outer box of the graphics upgrade tab; its managed state is bound to its visibility, and the
	 * upgrade warning popup is only shown while it is visible.
	 */
	private VBox buttonGraphicsUpgradeContainer;
	/**
	 * Receives the settings widgets that the selected upgrade model creates; it is created once
	 * and cleared and refilled whenever the upgrade changes or updateVisuals reloads it.
	 */
	private VBox graphicsUpgradeOptionsContainer;

	// Options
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
	private MultiButtonBox textLocationContainer;
	private MultiButtonBox bgDirectionContainer;
	private MultiButtonBox textAlignmentContainer;
	private Switch bgTransparentSwitch;
	private VBox bgSettingsBox;
	private Switch roundnessSwitch;
	private TextField labelId;
	private Switch swKeepAlive;
	private Switch swRemoveBackground;

	/**
	 * Preview of the edited button, rebuilt by updatePreview after every change.
	 */
	private TpWebView preview;

	/**
	 * Upgrade model matching the object's graphics upgrade id, or null when no upgrade is chosen;
	 * updateVisuals reuses it while the id stays the same.
	 */
	private BaseUpgradeModel currentUpgrade;

	/**
	 * Pixel size of the tab icons; each tab has a normal and a dark icon, the normal one marking
	 * the selected tab.
	 */
	private static int ICON_SIZE = 16;
	private ImageView iconGuNormal = new ImageView(
			ImagePool.get().getImage("ic_option_gu.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconGuDark = new ImageView(
			ImagePool.get().getImage("ic_option_gu_dark.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconGridNormal = new ImageView(
			ImagePool.get().getImage("ic_button_settings.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconGridDark = new ImageView(
			ImagePool.get().getImage("ic_button_settings_dark.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconBgNormal = new ImageView(
			ImagePool.get().getImage("ic_option_bg.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconBgDark = new ImageView(
			ImagePool.get().getImage("ic_option_bg_dark.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconTextNormal = new ImageView(
			ImagePool.get().getImage("ic_text_settings.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconTextDark = new ImageView(
			ImagePool.get().getImage("ic_text_settings_dark.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconImageNormal = new ImageView(
			ImagePool.get().getImage("ic_icon_settings.png", ICON_SIZE, ICON_SIZE));
	private ImageView iconImageDark = new ImageView(
			ImagePool.get().getImage("ic_icon_settings_dark.png", ICON_SIZE, ICON_SIZE));

	/**
	 * Create the standard control
	 * 
	 * @param parentStage
	 */
	public WebViewControl(Stage parentStage) {
		// The base constructor receives the parent stage, which is later used as owner for
		// dialogs, popups and color pickers and as the height reference for the upgrade tab.
		super(parentStage);

		// Registration makes the @Subscribe method below receive messages posted through PubSub.
		PubSub.get().register(this);
		isLoading.set(true);
	}

	@Override
	public void cleanUp() {
		PubSub.get().unregister(this);
	}

	@Override
	public void prepareForSaving() {
	}

	@Override
	public Pane getRightSection() {
		// Transparent outer box whose right padding is zero so the panel sits against the window
		// edge; the themed panel inside is fixed at 290 wide.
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

	/**
	 * Creates the four tabs in the order switchPageSettings expects, gives each a tooltip that
	 * shows after 1 ms and fills each with its settings box; the tab pane starts 480 high, the
	 * height used for the first (text) tab.
	 */
	private void addOptionsTab(VBox container) {
		Tooltip tooltip;
		optionsTabPane = new TabPane();
		optionsTabPane.getStyleClass().add("WebviewOptionsTabPane");
		optionsTabPane.setStyle(AppThemeManager.get().getCurrentColorScheme());

		tabButtonText = new Tab();
		tabButtonText.setClosable(false);
		tabButtonText.setGraphic(iconTextNormal);
		// Each tab's selection handler passes its position so switchPageSettings can swap icons
		// and resize the pane.
		tabButtonText.setOnSelectionChanged(event -> {
			switchPageSettings(0);
		});
		tooltip = new Tooltip(Messages.getString("WebView.config.Label_title"));
		tooltip.setShowDelay(Duration.millis(1));
		tabButtonText.setTooltip(tooltip);
		optionsTabPane.getTabs().add(tabButtonText);
		tabButtonText.setContent(getButtonTextSettings());

		tabButtonBg = new Tab();
		tabButtonBg.setClosable(false);
		// Only the first tab starts with its normal icon; the rest start dark because the first
		// tab is the one selected initially.
		tabButtonBg.setGraphic(iconBgDark);
		tabButtonBg.setOnSelectionChanged(event -> {
			switchPageSettings(1);
		});
		tooltip = new Tooltip(Messages.getString("TouchObjectFrame.Label_background_settings"));
		tooltip.setShowDelay(Duration.millis(1));
		tabButtonBg.setTooltip(tooltip);
		optionsTabPane.getTabs().add(tabButtonBg);
		tabButtonBg.setContent(getButtonBgSettings());

		tabButtonGeneral = new Tab();
		tabButtonGeneral.setClosable(false);
		tabButtonGeneral.setGraphic(iconGridDark);
		tabButtonGeneral.setOnSelectionChanged(event -> {
			switchPageSettings(2);
		});
		tooltip = new Tooltip("Webview Misc settings");
		tooltip.setShowDelay(Duration.millis(1));
		tabButtonGeneral.setTooltip(tooltip);
		optionsTabPane.getTabs().add(tabButtonGeneral);
		tabButtonGeneral.setContent(getButtonSettings());

		tabGu = new Tab();
		tabGu.setClosable(false);
		tabGu.setGraphic(iconGuDark);
		tabGu.setOnSelectionChanged(event -> {
			switchPageSettings(3);
		});
		tooltip = new Tooltip(Messages.getString("WebView.config.label_graphics_upgrade"));
		tooltip.setShowDelay(Duration.millis(1));
		tabGu.setTooltip(tooltip);
		optionsTabPane.getTabs().add(tabGu);
		tabGu.setContent(getButtonGraphicsUpgradeSettins());

		container.getChildren().add(optionsTabPane);

		JavaFXUtils.setNodeExactHeight(optionsTabPane, 480);
	}

	/**
	 * Highlights the selected tab's icon, darkens the others and sets the pane height for that
	 * tab's content: 480 for text, 320 for grid/id, 330 or 160 for background, and 400 or a stage
	 * based height for graphics upgrades.
	 */
	protected void switchPageSettings(int index) {
		// Returns early if any of the four tabs does not exist yet, which covers a selection
		// change fired while addOptionsTab is still adding them.
		if (tabButtonGeneral == null || tabGu == null || tabButtonText == null || tabButtonBg == null) {
			return;
		}
		if (index == 0) {
			tabButtonText.setGraphic(iconTextNormal);
			JavaFXUtils.setNodeExactHeight(optionsTabPane, 480);
		} else {
			tabButtonText.setGraphic(iconTextDark);
		}
		if (index == 1) {
			tabButtonBg.setGraphic(iconBgNormal);
			// The switch is on when the background is visible (it holds the inverse of the
			// transparent flag), so the taller 330 height leaves room for the color and shape
			// settings and 160 fits the switch alone.
			if (bgTransparentSwitch.getState()) {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 330);
			} else {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 160);
			}
		} else {
			tabButtonBg.setGraphic(iconBgDark);
		}
		if (index == 2) {
			tabButtonGeneral.setGraphic(iconGridNormal);
			JavaFXUtils.setNodeExactHeight(optionsTabPane, 320);
		} else {
			tabButtonGeneral.setGraphic(iconGridDark);
		}
		if (index == 3) {
			tabGu.setGraphic(iconGuNormal);
			// With no upgrade only the warning, explanation and combo box are shown, so 400 is
			// enough; a chosen upgrade adds its own settings and the pane grows with the window.
			if (guPack.getValue().equalsIgnoreCase("No Upgrade") || guPack.getValue().isBlank()) {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 400);
			} else {
				// Example: a 900 pixel high stage gives 900 - 124 = 776; at 724 or less the pane
				// stays at 550, so heights between 550 and 600 are never used.
				if (parentStage.getHeight() > 724) {
					JavaFXUtils.setNodeExactHeight(optionsTabPane, (int) (parentStage.getHeight() - 124));
				} else {
					JavaFXUtils.setNodeExactHeight(optionsTabPane, 550);
				}
			}
		} else {
			tabGu.setGraphic(iconGuDark);
		}
	}

	@Override
	public Pane getMainSection() {
		// Preview sits in a fixed 250 by 250 stack at the top; the URL, margin, zoom and switch
		// fields sit below it in a scroll pane.
		BorderPane box = new BorderPane();

		StackPane previewButtonContainer = new StackPane();
		JavaFXUtils.setNodeExactHeight(previewButtonContainer, 250);
		JavaFXUtils.setNodeExactWidth(previewButtonContainer, 250);

		// Starts at 150 by 150; updatePreview later sets its exact width to the scaled button
		// width.
		preview = new TpWebView();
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
		// Renders the button through SnapshotProgressStage and puts the image on the system
		// clipboard, showing the wait cursor while the stage is being built.
		btnSnapShotClipboard.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				Tools.runCodeWaitCursor(parentStage.getScene(), new Runnable() {

					@Override
					public void run() {
						SnapshotProgressStage stage = new SnapshotProgressStage(parentStage, new SnapshotProgressStage.ProgressListener() {

							@Override
							public void onFailed(SnapshotProgressStage stage, int code) {
								// The callbacks hand UI work to the FX thread with
								// Platform.runLater; the pointer is reset right away, before that
								// queued work runs.
								Platform.runLater(() -> {
									updateVisuals();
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

						}, SnapshotProgressStage.SnapshotForType.SNAPSHOT_FOR_BUTTON);
						MouseUtils.showWaitingPointer(stage);
						// Places the progress stage 250 pixels left of and 16 pixels below the
						// pointer position reported by MouseUtils.
						stage.setX(MouseUtils.getPosXIncorrect() - 250);
						stage.setY(MouseUtils.getPosYIncorrect() + 16);
						stage.show();
					}
				});
			}
		});

		Button btnSnapShot = new Button("");
		btnSnapShot.getStyleClass().add("btnSnapshotToFile");
		btnSnapShot.setTooltip(new Tooltip(Messages.getString("Snapshot.to_file")));
		// Asks for a PNG file first and only then starts the snapshot; cancelling the chooser
		// returns before any snapshot stage is created.
		btnSnapShot.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				FileChooser fileChooser = new FileChooser();

				// Set title for FileChooser
				fileChooser.setTitle(Messages.getString("Snapshot.title_dialog_file_chooser"));

				// Set Extension Filter
				fileChooser.getExtensionFilters().addAll(
						new FileChooser.ExtensionFilter(Messages.getString("Snapshot.file_snapshot_title"), "*.png"));

				// Default file name is the current time in epoch milliseconds, for example
				// 1700000000000.png.
				fileChooser.setInitialFileName(new Date().getTime() + ".png");
				// The export directory becomes the start folder only when it already exists;
				// otherwise the chooser uses its own default.
				File exportPath = new File(Api.getExportedButtonsDir());
				if (exportPath.exists()) {
					fileChooser.setInitialDirectory(exportPath);
				}

				// Choose file
				File chosenFile = fileChooser.showSaveDialog(parentStage);
				if (chosenFile == null) {
					return;
				}

				Tools.runCodeWaitCursor(parentStage.getScene(), new Runnable() {

					@Override
					public void run() {
						SnapshotProgressStage stage = new SnapshotProgressStage(parentStage, new SnapshotProgressStage.ProgressListener() {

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
									// Write image to file
									try {
										// A write failure is only printed; updateVisuals still
										// runs and no error message is shown.
										ImageIO.write(SwingFXUtils.fromFXImage(img, null), "png", chosenFile);
									} catch (IOException e) {
										e.printStackTrace();
									}
									updateVisuals();
								});
								MouseUtils.showDefaultPointer(stage);
							}

						}, SnapshotProgressStage.SnapshotForType.SNAPSHOT_FOR_BUTTON);
						MouseUtils.showWaitingPointer(stage);
						stage.setX(MouseUtils.getPosXIncorrect() - 250);
						stage.setY(MouseUtils.getPosYIncorrect() + 16);
						stage.show();
					}
				});
			}
		});

		StackPane.setAlignment(buttonActions, Pos.TOP_RIGHT);
		previewButtonContainer.getChildren().add(buttonActions);
		box.setTop(previewButtonContainer);
		BorderPane.setAlignment(previewButtonContainer, Pos.CENTER);

		ScrollPane scrollContainer = new ScrollPane();
		scrollContainer.setStyle("-fx-background-color: transparent");
		scrollContainer.setStyle("-fx-background: transparent");
		scrollContainer.getStyleClass().add("OnPressActionScrollPane");
		scrollContainer.setFitToWidth(true);

		VBox bottom = new VBox(10);
		bottom.setStyle("-fx-background-radius: 20px 0px 0px 20px; -fx-background-color: #313131;");

		BorderPane.setMargin(scrollContainer, new Insets(0, 20, 16, 20));
		scrollContainer.setContent(bottom);

		box.setCenter(scrollContainer);

		Label lbl = new Label(Messages.getString("WebView.config.label_url"));
		lbl.setStyle(
				"-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;" + "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
		bottom.getChildren().add(lbl);
		VBox.setMargin(lbl, new Insets(20, 0, 0, 30));

		tfUrl = new TextField("");
		tfUrl.setStyle(
				"	-fx-text-fill: #ffffff;" + "	-fx-border-width: 1px;"
						+ "	-fx-border-color: #666666; -fx-background-radius: 10; -fx-border-radius: 10; -fx-font-family: 'Poppins'; -fx-font-size: 14px;"
						+ "	-fx-background-color: #2a2a2a;");
		// Consuming the context menu request stops the text field's built-in menu from opening;
		// the same is done for the margin, zoom and id fields.
		tfUrl.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});
		tfUrl.textProperty().addListener((observable, oldValue, newValue) -> {
			// The comparison is case sensitive, so an edit that only changes letter case is written
			// to the object. Setting the text from updateVisuals also lands here and writes the
			// same value back before redrawing the preview.
			if (!oldValue.equals(newValue)) {
				if (this.currentTemporaryTouchObject != null) {
					this.currentTemporaryTouchObject.setWebViewUrl(newValue);
					updatePreview();
				}
			}

		});
		JavaFXUtils.setNodeExactWidth(tfUrl, 500);
		bottom.getChildren().add(tfUrl);
		VBox.setMargin(tfUrl, new Insets(6, 0, 0, 30));

		
		Label lblMargins = new Label(Messages.getString("WebView.config.label_margin"));
		lblMargins.setStyle(
				"-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;" + "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
		bottom.getChildren().add(lblMargins);
		VBox.setMargin(lblMargins, new Insets(20, 0, 0, 30));
		
		HBox marginContainer = new HBox(20);
		VBox.setMargin(marginContainer, new Insets(6, 0, 0, 30));
		
		// The four margin boxes share one row; each listener parses its text and stores it on the
		// object as a double.
		tfMarginTop = createMarginBox(marginContainer, Messages.getString("TextAlignment.top"),"0" );
		tfMarginTop.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equalsIgnoreCase(newValue)) {
				if (this.currentTemporaryTouchObject != null) {
					// Text that does not parse stores 0: an empty field or a lone "." gives 0,
					// while "12." parses as 12.0.
					double val = 0;
					try {
						val = Double.parseDouble(newValue);
					} catch(Exception ignored) {}
					this.currentTemporaryTouchObject.setMarginTop(val);
					updatePreview();
				}
			}

		});
		
		tfMarginRight = createMarginBox(marginContainer, Messages.getString("TextAlignment.right"), "0");
		tfMarginRight.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equalsIgnoreCase(newValue)) {
				if (this.currentTemporaryTouchObject != null) {
					double val = 0;
					try {
						val = Double.parseDouble(newValue);
					} catch(Exception ignored) {}
					this.currentTemporaryTouchObject.setMarginRight(val);
					updatePreview();
				}
			}

		});
		
		tfMarginBottom = createMarginBox(marginContainer, Messages.getString("TextAlignment.bottom"), "0");
		tfMarginBottom.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equalsIgnoreCase(newValue)) {
				if (this.currentTemporaryTouchObject != null) {
					double val = 0;
					try {
						val = Double.parseDouble(newValue);
					} catch(Exception ignored) {}
					this.currentTemporaryTouchObject.setMarginBottom(val);
					updatePreview();
				}
			}

		});
		
		tfMarginLeft = createMarginBox(marginContainer, Messages.getString("TextAlignment.left"), "0");
		tfMarginLeft.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equalsIgnoreCase(newValue)) {
				if (this.currentTemporaryTouchObject != null) {
					double val = 0;
					try {
						val = Double.parseDouble(newValue);
					} catch(Exception ignored) {}
					this.currentTemporaryTouchObject.setMarginLeft(val);
					updatePreview();
				}
			}

		});
		bottom.getChildren().add(marginContainer);
		
		Label lblZoom = new Label(Messages.getString("WebView.config.label_zoom_factor"));
		lblZoom.setStyle(
				"-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;" + "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
		bottom.getChildren().add(lblZoom);
		VBox.setMargin(lblZoom, new Insets(20, 0, 0, 30));
		// Unlike the margin boxes the zoom field has no key filter, so any text can be typed; text
		// that does not parse stores a zoom of 1.
		tfZoomFactor = new TextField("");
		tfZoomFactor.setStyle(
				"	-fx-text-fill: #ffffff;" + "	-fx-border-width: 1px;"
						+ "	-fx-border-color: #666666; -fx-background-radius: 10; -fx-border-radius: 10; -fx-font-family: 'Poppins'; -fx-font-size: 14px;"
						+ "	-fx-background-color: #2a2a2a;");
		tfZoomFactor.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});
		tfZoomFactor.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equalsIgnoreCase(newValue)) {
				if (this.currentTemporaryTouchObject != null) {
					// Example: "1.5" stores 1.5, while "" or "abc" stores the default of 1.
					double val = 1;
					try {
						val = Double.parseDouble(newValue);
					} catch(Exception ignored) {}
					this.currentTemporaryTouchObject.setWebViewZoomFactor(val);
					updatePreview();
				}
			}

		});
		JavaFXUtils.setNodeExactWidth(tfZoomFactor, 100);
		bottom.getChildren().add(tfZoomFactor);
		VBox.setMargin(tfZoomFactor, new Insets(6, 0, 0, 30));

		Label lblTransparentBackground = new Label(Messages.getString("WebView.config.label_transparent_background"));
		lblTransparentBackground.setStyle(
				"-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;" + "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
		bottom.getChildren().add(lblTransparentBackground);
		VBox.setMargin(lblTransparentBackground, new Insets(20, 0, 0, 30));

		// Writes the flag straight to the object without calling updatePreview, so the preview
		// does not change when it is toggled; the keep-alive switch below behaves the same way.
		swRemoveBackground = new Switch(new Switch.SwitchListener() {

			@Override
			public void onValueChanged(boolean newValue) {
				currentTemporaryTouchObject.setWebviewBackgroundRemovalEnabled(newValue);
			}
		});
		bottom.getChildren().add(swRemoveBackground);
		VBox.setMargin(swRemoveBackground, new Insets(6, 0, 0, 30));

		Label lblKeepAlive = new Label(Messages.getString("WebView.config.label_keep_alive"));
		lblKeepAlive.setStyle(
				"-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-weight: bold;" + "-fx-font-family: 'Poppins';" + "-fx-font-size: 14px;");
		bottom.getChildren().add(lblKeepAlive);
		VBox.setMargin(lblKeepAlive, new Insets(20, 0, 0, 30));

		swKeepAlive = new Switch(new Switch.SwitchListener() {

			@Override
			public void onValueChanged(boolean newValue) {
				currentTemporaryTouchObject.setWebviewKeepAliveEnabled(newValue);
			}
		});
		bottom.getChildren().add(swKeepAlive);
		VBox.setMargin(swKeepAlive, new Insets(6, 0, 0, 30));
		
		// Fixed 50 pixel gap so the last switch is not flush with the bottom edge of the scroll
		// area.
		VBox spacer = new VBox();
		spacer.setMinHeight(50);
		bottom.getChildren().add(spacer);
		return box;
	}

	/**
	 * Adds a small labelled text field to the given row and returns the field so the caller can
	 * attach its own listener.
	 */
	private TextField createMarginBox(Pane parent, String label, String value) {
		
		VBox container = new VBox(2);
		Label lblMargins = new Label(label);
		lblMargins.setStyle(
				"-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 0;" + "-fx-font-family: 'Poppins';" + "-fx-font-size: 12px;");
		container.getChildren().add(lblMargins);

		TextField tf = new TextField("");
		tf.setStyle(
				"	-fx-text-fill: #ffffff;" + "	-fx-border-width: 1px;"
						+ "	-fx-border-color: #666666; -fx-background-radius: 10; -fx-border-radius: 10; -fx-font-family: 'Poppins'; -fx-font-size: 14px;"
						+ "	-fx-background-color: #2a2a2a;");
		tf.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});
		// Keyboard filter: only digits and a single dot may be typed, e.g. with "1.5" in the field
		// another "." or a "-" is dropped; minus signs and exponents can never be entered by
		// typing.
		tf.addEventFilter(KeyEvent.KEY_TYPED, event -> {
			String character = event.getCharacter();
			if (!character.matches("[0-9.]") || (character.equals(".") && tf.getText().contains("."))) {
				event.consume();
			}
		});
		JavaFXUtils.setNodeExactWidth(tf, 100);
		container.getChildren().add(tf);
		parent.getChildren().add(container);
		return tf;
	}

	/**
	 * Pushes every stored value of the edited object back into the widgets of both sections, so it
	 * must only run after both sections have been built. Each setter can fire the widget's own
	 * listener, which writes the same value back to the object and redraws the preview.
	 */
	@Override
	public void updateVisuals() {
		// If Our object is null we shouldn't attempt to refresh
		if (currentTemporaryTouchObject == null) {
			return;
		}
		
		// Margins and zoom are shown with Java's default double formatting, e.g. a margin of 5
		// appears as "5.0".
		tfUrl.setText(currentTemporaryTouchObject.getWebViewUrl());
		tfMarginTop.setText("" + currentTemporaryTouchObject.getMarginTop());
		tfMarginRight.setText("" + currentTemporaryTouchObject.getMarginRight());
		tfMarginBottom.setText("" + currentTemporaryTouchObject.getMarginBottom());
		tfMarginLeft.setText("" + currentTemporaryTouchObject.getMarginLeft());
		tfZoomFactor.setText("" + currentTemporaryTouchObject.getWebViewZoomFactor());
		
		swKeepAlive.setState(currentTemporaryTouchObject.isWebviewKeepAliveEnabled());
		swRemoveBackground.setState(currentTemporaryTouchObject.isWebviewBackgroundRemovalEnabled());

		editTitle.setText(currentTemporaryTouchObject.getTitle());

		fontSelectionComboBox.setValue(currentTemporaryTouchObject.getFontFamily());

		if(colorPickerBackground != null) {
			colorPickerBackground.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor()));
		}
		if(colorPickerBackgroundGradient != null) {
			if(currentTemporaryTouchObject.getBackgroundEndColor() != null) {
				colorPickerBackgroundGradient.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundEndColor()));
			}
		}
		if(colorPickerText != null) {
			colorPickerText.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getTextColor()));
		}
		// The switch shows background visibility, the inverse of the stored transparent flag, and
		// the background settings box is hidden and unmanaged when transparent.
		bgTransparentSwitch.setState(!currentTemporaryTouchObject.isBackgroundTransparent());
		
		bgSettingsBox.setVisible(!currentTemporaryTouchObject.isBackgroundTransparent());
		bgSettingsBox.setManaged(!currentTemporaryTouchObject.isBackgroundTransparent());

		labelId.setText(currentTemporaryTouchObject.getId());

		titleShadowSwitch.setState(currentTemporaryTouchObject.useTextShadow());

		roundnessSwitch.setState(currentTemporaryTouchObject.hasRoundedCorners());

		// Stored text positions 1 to 3 map to button indices 0 to 2, matching the switch in the
		// location listener.
		textLocationContainer.switchToIndex(currentTemporaryTouchObject.getTextPosition() - 1);

		// Alignment is stored as 4 to 6 and shown at indices 0 to 2, the inverse of the + 4 in the
		// alignment listener.
		textAlignmentContainer.switchToIndex(currentTemporaryTouchObject.getTextAlignment() - 4);

		// Background direction is stored from 1, so subtracting 1 gives the button index; the
		// direction listener adds the 1 back.
		bgDirectionContainer.switchToIndex(currentTemporaryTouchObject.getBackgroundDirection() - 1);

		textOffset.setValue(currentTemporaryTouchObject.getTextOffset());
		textHorizontalOffset.setValue(currentTemporaryTouchObject.getTextHorizontalOffset());
		
		sliderSpanColumnControl.setValue(currentTemporaryTouchObject.getSpanColumns());

		sliderSpanRowControl.setValue(currentTemporaryTouchObject.getSpanRows());
	
		

		// A stored size of -1 is shown as "Auto"; any other value is shown as its number, matching
		// the 6 to 100 choices in the combo box.
		int txtSize = currentTemporaryTouchObject.getTextSize();
		if (txtSize == -1) {
			comboTextSize.setValue("Auto");
		} else {
			comboTextSize.setValue("" + txtSize);
		}

		if (currentTemporaryTouchObject != null) {
			// An id of -1 means no upgrade, and then the upgrade widgets are left as they are.
			int id = currentTemporaryTouchObject.getGraphicsUpgradeId();
			if (id != -1) {
				// The model is looked up again only when the id changed. Setting the combo value
				// fires its listener, which sees the same id on the object and does nothing, so
				// stored settings are not cleared.
				if (currentUpgrade == null || currentUpgrade.getId() != id) {
					currentUpgrade = UpgradeApi.getUpgradeModel(id);
					guPack.setValue(currentUpgrade.getTitle());
				}
				// The container is cleared before the model recreates its widgets so they are not
				// added twice, then the stored data is loaded into them and shown.
				graphicsUpgradeOptionsContainer.getChildren().clear();
				currentUpgrade.createSettingsVisuals(graphicsUpgradeOptionsContainer, 1, parentStage);
				currentUpgrade.loadData(currentTemporaryTouchObject.getGraphicsUpgradeData());
				currentUpgrade.updateVisuals();
			}
		}
		
		if (optionsTabPane.getSelectionModel().getSelectedIndex() == 4) {
			if (parentStage.getHeight() > 724) {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, (int) (parentStage.getHeight() - 124));
			} else {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 550);
			}
		}

		// With developer tools enabled, logs the object's image name on every refresh.
		if (Pref.get().isDevTools()) {
			Logger.get().log("Edit Control", "Icon Image: " + currentTemporaryTouchObject.getImageName());
		}
	}

	/**
	 * Keyboard shortcut hooks from the base class do nothing here; the Esc and Enter hooks report
	 * false.
	 */
	@Override
	public void handleKeyDelete() {

	}

	@Override
	public void handleKeyCtrlC() {

	}

	@Override
	public void handleKeyCtrlV() {

	}

	@Override
	public boolean handleKeyEsc() {
		return false;
	}

	@Override
	public void handleKeyCtrlA() {

	}

	@Override
	public boolean handleEnter() {
		return false;
	}

	@Override
	public int getActionListType() {
		return 7;
	}

	@Override
	public void onSelectedActionInfo(ActionInfo item) {

	}

	@Override
	protected void onTouchObjectSet(TouchObject tempObject) {

	}
	
	@Override
	protected void clearAltIcon() {

	}

	@Override
	public void onFinishedLoading() {

	}

	public Node getPreview() {
		return null;
	}

	/**
	 * Builds the text tab: title text, font, color, alignment, vertical location, offsets, size
	 * and shadow, each writing to the object and redrawing the preview.
	 */
	private VBox getButtonTextSettings() {
		VBox attributeContainer = new VBox(10);
		attributeContainer.setStyle("-fx-background-color:  transparent;" + "-fx-focus-color: transparent;"
				+ "-fx-faint-focus-color: transparent;" + "-fx-border-width: 0px;");
		attributeContainer.setPrefWidth(268);
		attributeContainer.setPadding(new Insets(10, 0, 30, 0));
		attributeContainer.setFocusTraversable(false);

		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("WebView.config.Label_title"), 210);

		editTitle = ControlUtil.addLabeledTextAreaForRightSections(attributeContainer,
				Messages.getString("Global.text"), 0, 280, 3,
				(observable, oldValue, newValue) -> {
			currentTemporaryTouchObject.setTitle(newValue);
			updatePreview();
				});

		// The combo box starts on "Default" and stores its current value as the object's font
		// family.
		fontSelectionComboBox = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer,
				Messages.getString("Global.font"), FontApi.getAvailableFontsInSimpleNames(), 
				"Default", 280, true, (options, oldValue, newValue) -> {
					currentTemporaryTouchObject.setFontFamily(fontSelectionComboBox.getValue());
					updatePreview();
				}, null, null);
		fontSelectionComboBox.setPrefWidth(CONTROL_SIZE);

		colorPickerText = ControlUtil.addLabeledColorPickerForRightSections(attributeContainer, 280,
				Messages.getString("Slider.label_text_color"), event -> {
					currentTemporaryTouchObject.setTextColor(ColorUtil.convertFromJavaFXColor(colorPickerText.getValue()));
					updatePreview();
		}, parentStage);

		// Text alignment
		ArrayList<String> iconNamesAlignment = new ArrayList<String>();
		// The order of these icons fixes the index each button reports: left 0, center 1, right 2.
		iconNamesAlignment.add("text_left.png");
		iconNamesAlignment.add("text_center.png");
		iconNamesAlignment.add("text_right.png");
		textAlignmentContainer = ControlUtil.addImageButtonCollection(attributeContainer, 0,
				Messages.getString("Slider.label_text_alignment"), 280, CONTROL_SIZE, iconNamesAlignment, 1,
				(selectedIndex, btn) -> {
					// Indices 0 to 2 are stored as 4 to 6, e.g. center (1) stores 5; updateVisuals
					// subtracts 4 to show it again.
					currentTemporaryTouchObject.setTextAlignment(selectedIndex + 4);
					updateVisuals();
					updatePreview();
				});

		// 1 Top
		// 2 Middle
		// 3 Bottom
		ArrayList<String> iconNames = new ArrayList<String>();
		iconNames.add("text_top.png");
		iconNames.add("text_middle.png");
		iconNames.add("text_bottom.png");
		textLocationContainer = ControlUtil.addImageButtonCollection(attributeContainer, 0,
				Messages.getString("Global.location"), 280, CONTROL_SIZE, iconNames, 1, (selectedIndex, btn) -> {
					// Maps button indices 0 to 2 onto stored positions 1 to 3 (top, middle,
					// bottom); switchTextPosition then refreshes the widgets and the preview.
					switch (selectedIndex) {
					case 0:
						switchTextPosition(1);
						break;
					case 1:
						switchTextPosition(2);
						break;
					case 2:
						switchTextPosition(3);
						break;
					}
				});

		// Text Vertical offset
		textOffset = ControlUtil.addLabeledNumberPickerForRightSections(attributeContainer,
				Messages.getString("Global.text_vertical_offset"), 280, 0, 50, 1, 0, 1,
				(value, oldValue) -> {
					currentTemporaryTouchObject.setTextOffset((int) value);
					updatePreview();
						});
		
		// Text Horizontal offset
		textHorizontalOffset = ControlUtil.addLabeledNumberPickerForRightSections(attributeContainer,
				Messages.getString("Global.text_horizontal_offset"), 280, 0, 50, 1, 0, 1,
				(value, oldValue) -> {
					currentTemporaryTouchObject.setTextHorizontalOffset((int) value);
					updatePreview();
						});

		// "Auto" comes first, then sizes 6 through 100; the loop's end bound of 101 is exclusive.
		ArrayList<String> textSizeOptions = new ArrayList<String>();
		textSizeOptions.add("Auto");
		for (int i = 6; i < 101; i++) {
			textSizeOptions.add("" + i);
		}
		comboTextSize = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer,
				Messages.getString("SettingsFrame.Label_text_size"), textSizeOptions, 
				"Auto", 280, true, (options, oldValue, newValue) -> {
					String newVal = newValue;
					// "Auto" stores -1 and any other choice is parsed as an integer, e.g. "24"
					// stores 24.
					int val = newVal.contains("Auto") ? -1 : Integer.parseInt(newVal);
					currentTemporaryTouchObject.setTextSize(val);
					updatePreview();
				}, null, null);
		comboTextSize.setPrefWidth(CONTROL_SIZE);

		titleShadowSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 280,
				Messages.getString("Slider.shadow_switch"), isOn -> {
					currentTemporaryTouchObject.setUseTextShadow(isOn);
					updatePreview();
				});

		return attributeContainer;
	}

	/**
	 * Scales the button to fit in 450 by 150 while keeping its aspect ratio and redraws the
	 * preview; it needs the edited object and nonzero start spans from the base class.
	 */
	public void updatePreview() {

		// Define the maximum values we can scale to
		final double MAX_HEIGHT = 150;
		final double MAX_WIDTH = 450;

		// Calculate sizes
		double oneSizeX = this.currentRealButtonWidth / this.startSpanX;
		// Size of one grid cell, the real button size divided by the spans it started with; the
		// cell size is truncated to a whole pixel before multiplying by the current spans.
		double oneSizeY = this.currentRealButtonHeight / this.startSpanY;
		// Example: a 200 wide button that started at 2 columns gives a 100 pixel cell, so 3
		// columns make a 300 wide button; 100 high over 1 row with 2 rows gives 200.
		double width = (int) oneSizeX * currentTemporaryTouchObject.getSpanColumns();
		double height = (int) oneSizeY * currentTemporaryTouchObject.getSpanRows();

		// Figure out how much we need to shrink it to fit
		double maxedWidth = width / MAX_WIDTH;
		// Each ratio tells how many times too large the button is on that axis: 300 / 450 = 0.667
		// and 200 / 150 = 1.333.
		double maxedHeight = height / MAX_HEIGHT;

		// Use whichever one shrinks it the most
		double lowest = Math.max(maxedWidth, maxedHeight);

		// Shrink our final results
		height = height / lowest;
		// Dividing both sides by the larger ratio keeps the aspect ratio and hits one limit
		// exactly: 300 / 1.333 = 225 by 150. A ratio below 1 enlarges a small button, e.g. 90 by
		// 30 gives 0.2 and becomes 450 by 150.
		width = width / lowest;

		JavaFXUtils.setNodeExactWidth(preview, (int) width);
		// The scale factor and the truncated cell width are passed along so the preview can size
		// its content to the scaled button.
		preview.setVisualsFrom(currentTemporaryTouchObject, (int) width, (int) height, -1, -1, false, lowest,
				(int) (oneSizeX), 0);

	}

	/**
	 * Stores the new text position, then refreshes both widgets and preview so the image buttons
	 * show the new choice.
	 */
	protected void switchTextPosition(int textPosition) {
		currentTemporaryTouchObject.setTextPosition(textPosition);
		updateVisuals();
		updatePreview();
	}

	protected void switchTextAlignment(int textAlign) {
		currentTemporaryTouchObject.setTextAlignment(textAlign);
		updateVisuals();
		updatePreview();
	}

	protected void switchBgDirection(int directionType) {
		currentTemporaryTouchObject.setBackgroundDirection(directionType);
		updateVisuals();
		updatePreview();
	}

	/**
	 * Builds the background tab: a visibility switch and, inside bgSettingsBox, the gradient
	 * colors, swap and sync buttons, direction and rounded corners.
	 */
	private VBox getButtonBgSettings() {
		VBox attributeContainer = new VBox(10);
		attributeContainer.setStyle("-fx-background-color:  transparent;" + "-fx-focus-color: transparent;"
				+ "-fx-faint-focus-color: transparent;" + "-fx-border-width: 0px;");
		attributeContainer.setPrefWidth(268);
		attributeContainer.setPadding(new Insets(10, 0, 30, 0));
		attributeContainer.setFocusTraversable(false);

		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("General.background_settings"),
				210);

		// The switch is on when the background is visible, so its state is stored inverted as
		// transparency; the settings box is shown and laid out only while on, and the tab height
		// matches switchPageSettings (330 or 160).
		bgTransparentSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 280,
				Messages.getString("Slider.label_background_visibility"), isOn -> {
					currentTemporaryTouchObject.setBackgroundTransparency(!isOn);
			bgSettingsBox.setVisible(isOn);
			bgSettingsBox.setManaged(isOn);
			updatePreview();
			if (isOn) {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 330);
			} else {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 160);
			}
				});

		// Created after the switch's listener is defined, but the listener only runs on toggles,
		// by which time this box exists.
		bgSettingsBox = new VBox(10);

		colorPickerBackground = ControlUtil.addLabeledColorPickerForRightSections(bgSettingsBox, 280,
				Messages.getString("General.begin"), event -> {
					currentTemporaryTouchObject
				.setBackgroundColor(ColorUtil.convertFromJavaFXColor(colorPickerBackground.getValue()));
					updatePreview();
				}, parentStage);

		colorPickerBackgroundGradient = ControlUtil.addLabeledColorPickerForRightSections(bgSettingsBox, 280,
				Messages.getString("General.end"),
				event -> {
					currentTemporaryTouchObject.setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(colorPickerBackgroundGradient.getValue()));
					updatePreview();
				}, parentStage);
		
		ArrayList<String> colorActions = new ArrayList<String>();
		colorActions.add(Messages.getString("Button.Swap_colors"));
		colorActions.add(Messages.getString("Button.Sync_colors"));
		// Swap exchanges the begin and end colors in both pickers and in the object; sync copies
		// the begin color to the end color.
		ControlUtil.addTextButtonCollection(bgSettingsBox, 0, " ", 280, CONTROL_SIZE, colorActions, 1,
				(selectedIndex, btn) -> {
					switch (selectedIndex) {
					case 0:
						// Both colors are read from the object before any picker is changed, so
						// the swap still works if a picker listener writes to the object in
						// between.
						Color bgcolor = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor());
						Color bgEndcolor = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundEndColor());
						colorPickerBackground.setValue(bgEndcolor);
						colorPickerBackgroundGradient.setValue(bgcolor);
						currentTemporaryTouchObject.setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(bgcolor));
						currentTemporaryTouchObject.setBackgroundColor(ColorUtil.convertFromJavaFXColor(bgEndcolor));
						updatePreview();
					    break;
					case 1:
						Color bgcolor2 = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor());
						colorPickerBackgroundGradient.setValue(bgcolor2);
						currentTemporaryTouchObject.setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(bgcolor2));
						updatePreview();
						break;
					}
				});

		ArrayList<String> iconNamesBgDir = new ArrayList<String>();
		iconNamesBgDir.add("bg_gradient_vertical.png");
		iconNamesBgDir.add("bg_gradient_horizontal.png");
		iconNamesBgDir.add("bg_gradient_diagonal.png");
		bgDirectionContainer = ControlUtil.addImageButtonCollection(bgSettingsBox, 0,
				Messages.getString("General.Orientation"), 280, CONTROL_SIZE, iconNamesBgDir, 1,
				(selectedIndex, btn) -> {
					// Button indices 0 to 2 are stored as directions 1 to 3; updateVisuals
					// subtracts 1 to show them again.
					currentTemporaryTouchObject.setBackgroundDirection(selectedIndex + 1);
					updateVisuals();
					updatePreview();
				});

		roundnessSwitch = ControlUtil.addLabeledSwitchForRightSections(bgSettingsBox, 280,
				Messages.getString("TouchObjectFrame.Checkbox_label_rounded_corner"), isOn -> {
					currentTemporaryTouchObject.setRoundedCorners(isOn);
					updatePreview();
				});

		// Only bgSettingsBox is hidden when transparent; the title and the visibility switch stay
		// visible.
		attributeContainer.getChildren().add(bgSettingsBox);

		return attributeContainer;
	}

	/**
	 * Builds the grid/id tab: column and row span spinners side by side and the id field with a
	 * click menu for copying or changing the id.
	 */
	private VBox getButtonSettings() {
		// VERTICAL BOX
		VBox attributeContainer = new VBox(10);
		attributeContainer.setStyle("-fx-background-color:  transparent;" + "-fx-focus-color: transparent;"
				+ "-fx-faint-focus-color: transparent;" + "-fx-border-width: 0px;");
		attributeContainer.setPrefWidth(268);
		attributeContainer.setPadding(new Insets(10, 0, 30, 0));
		attributeContainer.setFocusTraversable(false);

		// Button sizes.
		ControlUtil.addSubTitleForRightSections(attributeContainer,
				Messages.getString("TouchObjectFrame.Label_size_on_grid"), 270);

		HBox gridBox = new HBox();
		gridBox.setSpacing(10);

		Label empty = new Label("");
		JavaFXUtils.setNodeExactWidth(empty, 0);

		Label cross = new Label("x");
		cross.getStyleClass().add("whiteLabel");
		cross.setAlignment(Pos.CENTER);
		cross.setPrefWidth(80);
		HBox.setMargin(cross, new Insets(4,0,0,0));

		// Falls back to a span of 1 when no object is set yet while the tab is built;
		// updateVisuals later sets the real span.
		int spanCols = 1;
		if (currentTemporaryTouchObject != null) {
			spanCols = currentTemporaryTouchObject.getSpanColumns();
		}
		// The spinner runs from 1 to 15 in steps of 1; each change stores the span and redraws the
		// preview at its new aspect ratio.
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
		
		ControlUtil.addSubTitleForRightSections(attributeContainer,
				Messages.getString("WebView.config.label_logic"), 270);
		
		// Id field whose text is set by updateVisuals; the usual context menu is blocked and a
		// left click opens this control's own menu instead.
		labelId = ControlUtil.addTextValue(attributeContainer, "Id", "", 280);
		labelId.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});
		labelId.setOnMouseClicked(event -> {
			ContextMenu contextMenu = new ContextMenu();
			
			MenuItem copyItem = new MenuItem();
			copyItem.setText(Messages.getString("General_copy"));
			// Copies the id through the AWT system clipboard.
			copyItem.setOnAction((menuItemEvent) -> {
				StringSelection stringSelection = new StringSelection(currentTemporaryTouchObject.getId());
			    java.awt.datatransfer.Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			    clipboard.setContents(stringSelection, stringSelection);
			});
			contextMenu.getItems().add(copyItem);
			
			MenuItem editItem = new MenuItem();
			editItem.setText("Edit");
			// Changing the id needs a yes/no confirmation first; declining leaves everything
			// unchanged.
			editItem.setOnAction((menuItemEvent) -> {
				
				if(MessageUtil.showYesNoMessage(Messages.getString("ButtonEditor.do_you_want_to_change_the_id"))) {
					// The old id is saved first so references can be moved from it to the new one
					// after setId.
					String oldId = currentTemporaryTouchObject.getId();
					TextInputDialog nameQuestion = new TextInputDialog(currentTemporaryTouchObject.getId());
					nameQuestion.setContentText(Messages.getString("ButtonEditor.message_change_id"));
					nameQuestion.initStyle(StageStyle.UNDECORATED);
					nameQuestion.setHeaderText(Messages.getString("ButtonEditor.title_change_id"));
					nameQuestion.getDialogPane().getStylesheets().add("dialogs.css");
					nameQuestion.getDialogPane().setPrefWidth(500);
					nameQuestion.getDialogPane().setMinWidth(500);
					nameQuestion.getDialogPane().setMaxWidth(500);
					// The dialog's window is styled, given an icon and placed at
					// Tools.getStartLocation for a 500 by 200 box on MainStage.ref before
					// showAndWait blocks.
					Stage stage = (Stage) nameQuestion.getDialogPane().getScene().getWindow();
					stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));
					Point pos = Tools.getStartLocation(MainStage.ref, 500,
							200);
					stage.setX(pos.x);
					stage.setY(pos.y);
					
					Optional<String> result = nameQuestion.showAndWait();
					result.ifPresent(name -> {
						// Cancelling the dialog does nothing. A blank entry and an id already
						// reported in use by PageManager are refused with an info popup; the blank
						// check trims, but an accepted name is stored as typed, spaces included.
						if(name.trim().isEmpty()) {
							TpPopup.createInfoMessageAndShow(MainStage.ref,
									Messages.getString("ButtonEditor.message_not_change_because_empty"));
						} else if(PageManager.get().isButtonIdInUse(name)) {
							TpPopup.createInfoMessageAndShow(MainStage.ref,
									Messages.getString("ButtonEditor.message_not_change_because_already_in_use"));
						} else {
							currentTemporaryTouchObject.setId(name);
							// Updating references is a separate question, so the id can be changed
							// without changing references to the old id.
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
			
			// The menu is shown at the pointer position from MouseUtils, and consuming the click
			// stops it from going further.
			contextMenu.show(parentStage, MouseUtils.getPosXIncorrect(), MouseUtils.getPosYIncorrect());
			event.consume();
		});
		Tooltip tooltip = new Tooltip(Messages.getString("General.tooltip.click_for_options"));
		tooltip.setShowDelay(Duration.millis(1));
		tooltip.setStyle("-fx-font-size: 12px;");
		labelId.setTooltip(tooltip);
		
		
		return attributeContainer;
	}

	/**
	 * Wraps the graphics upgrade options in a box that grows vertically; binding managed to
	 * visible lets the box drop out of layout when hidden.
	 */
	private Node getButtonGraphicsUpgradeSettins() {
		buttonGraphicsUpgradeContainer = new VBox(10);
		// Hiding the box also takes it out of layout.
		buttonGraphicsUpgradeContainer.managedProperty()
				.bind(buttonGraphicsUpgradeContainer.visibleProperty());
		VBox.setVgrow(buttonGraphicsUpgradeContainer, Priority.ALWAYS);
		buttonGraphicsUpgradeContainer.setStyle(
				"-fx-background-color: transparent;");
		buttonGraphicsUpgradeContainer.setPrefWidth(226);
		buttonGraphicsUpgradeContainer.setPadding(new Insets(0, 0, 16, 0));

		addGraphicsUpgradeOptions(buttonGraphicsUpgradeContainer);

		return buttonGraphicsUpgradeContainer;
	}

	/**
	 * Adds the warning banner, a scroll pane with the explanation, the upgrade combo box and the
	 * container for the chosen upgrade's settings.
	 */
	private void addGraphicsUpgradeOptions(VBox root) {
		Label upgradeWarning = new Label(
				Messages.getString("TouchObjectFrame.graphic_upgrades_no_full_representation"));
		upgradeWarning.setStyle("-fx-text-fill: #000000;-fx-pref-width:270;" + "-fx-background-color: #ffea00;"
				+ "-fx-padding: 15;" + "-fx-background-radius: 10;");
		upgradeWarning.setMinHeight(120);
		upgradeWarning.setWrapText(true);
		VBox.setMargin(upgradeWarning, new Insets(10, 10, 0, 10));
		VBox.setVgrow(upgradeWarning, Priority.ALWAYS);
		root.getChildren().add(upgradeWarning);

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

		ControlUtil.addSubTitleForRightSections(box, Messages.getString("TouchObjectFrame.Label_graphic_upgrades"),
				210);

		Label explain = new Label(Messages.getString("SettingsFrame.Label_graphics_upgrade_explain"));
		explain.getStyleClass().add("StandardLabel");
		explain.setWrapText(true);
		box.getChildren().add(explain);
		VBox.setMargin(explain, new Insets(0, 10, 10, 10));

		// Created only once, so later calls keep the same container instance that updateVisuals
		// and the combo listener fill.
		if (graphicsUpgradeOptionsContainer == null) {
			graphicsUpgradeOptionsContainer = new VBox(5);
		}

		guPack = new ComboBox<>();
		guPack.getStyleClass().add("StandardComboBox");
		guPack.setPrefWidth(180);
		guPack.setMaxWidth(180);
		guPack.setMinWidth(180);

		// The list is filled and "No Upgrade" chosen before the listener is attached, so building
		// the tab never changes the object.
		UpgradeApi.fillGraphicsUpdateList(guPack, 1);
		guPack.setValue("No Upgrade");

		guPack.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
			// A name with no model, such as "No Upgrade", takes the else branch and removes any
			// upgrade from the object.
			BaseUpgradeModel model = UpgradeApi.getUpgradeModel(newValue);
			if (model != null) {
				// Nothing happens when the chosen model already matches the object's id, which is
				// what happens when updateVisuals sets the combo value.
				if (model.getId() != currentTemporaryTouchObject.getGraphicsUpgradeId()) {
					currentUpgrade = model;
					// The new model's settings are reset before its widgets are created, and its
					// id is stored with empty upgrade data, so the old model's data is not read
					// as the new one's.
					currentTemporaryTouchObject.setGraphicsUpgradeData("");
					currentUpgrade.clearSettings();
					currentUpgrade.createSettingsVisuals(graphicsUpgradeOptionsContainer,
							1, parentStage);
					currentTemporaryTouchObject.setGraphicsUpgradeId(model.getId());
					// The warning popup appears only when the upgrade tab is visible.
					if (buttonGraphicsUpgradeContainer.isVisible()) {
						UpgradePopup.showWarning(2, model.getUpgradeWarningInfo(), false, false);
					}
					// Grows the pane to fit the upgrade settings using the same stage based rule
					// as switchPageSettings.
					if (parentStage.getHeight() > 724) {
						JavaFXUtils.setNodeExactHeight(optionsTabPane, (int) (parentStage.getHeight() - 124));
					} else {
						JavaFXUtils.setNodeExactHeight(optionsTabPane, 550);
					}
				}
			} else {
				// Clears the settings widgets, stores id -1 with empty data and drops the model,
				// then shrinks the pane to the 400 used when no upgrade is chosen.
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

	/**
	 * Runs when a SaveGraphicsUpgradeSettingsMessage is posted on PubSub; stores the current
	 * upgrade's settings as JSON on the edited object and redraws the preview, and does nothing if
	 * no object or no upgrade is set.
	 */
	@Subscribe
	public void onSaveGraphicsUpgradeSettingsMessage(SaveGraphicsUpgradeSettingsMessage msg) {
		if (currentTemporaryTouchObject != null && currentUpgrade != null) {
			currentTemporaryTouchObject.setGraphicsUpgradeData(currentUpgrade.toJsonString());
			updatePreview();
		}
	}

}
