/*
 * Builds the button editor page: a scaled live preview with snapshot buttons, a tabbed settings
 * panel for text, icon, background, grid span and graphics upgrades, and a tabbed action area for
 * press actions, events and the on-hold slots. Every settings widget writes straight into
 * currentTemporaryTouchObject and then calls updatePreview, while updateVisuals copies the
 * object's values back into every widget, so that object is the state both directions share. Press
 * actions and events live in two ActionsTableView instances that prepareForSaving writes back into
 * the object. The control joins the PubSub bus when constructed and leaves it in cleanUp, and
 * action-tab selection handlers do nothing until onFinishedLoading clears isLoading.
 */
package app.core.tpcontrols.touchbutton;

import app.categories.input.RawKeyInfo;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.alert.MessageUtil;
import app.core.alert.TpPopup;
import app.core.api.Api;
import app.core.api.actions.ActionApi;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionsTableView;
import app.core.api.actions.BaseAction;
import app.core.api.actions.msg.CategoryExpandedEventMsg;
import app.core.enums.ActionListVariant;
import app.core.fonts.FontApi;
import app.core.localevents.ActionColorSchemaHasChangedMsg;
import app.core.localevents.ActionThemeHasChangedMsg;
import app.core.logging.Logger;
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
import app.core.views.TouchButton;
import app.core.views.ValueSpinner;
import app.frames.EditActionFactory;
import app.frames.Messages;
import app.frames.SelectIconFromIconPackStage;
import app.frames.TPStage;
import app.mainscreen.MainStage;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.UpgradePopup;
import app.upgrades.model.IconEditorGraphicsUpgradeModel;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import app.upgrades.stages.IconEditStage;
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
import javafx.scene.control.ListCell;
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
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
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

/*
 * Page control to show a page for a button editor
 * This provides a preview an all settings and controls to change anything
 */
public class TouchButtonControl extends BaseControl {

	/**
	 * Localized display name, looked up once when the class is loaded.
	 */
	public static final String NAME = Messages.getString("controls.name_touchbutton"); //$NON-NLS-1$

	// Control Vars
	int CONTROL_SIZE = 103;

	/**
	 * Root of the graphics-upgrade tab; its managed flag is bound to its visibility, and the
	 * warning popup on a pack change is shown only while it is visible.
	 */
	private VBox buttonGraphicsUpgradeContainer;
	/**
	 * Host for the settings widgets that the selected upgrade model builds; it is cleared and
	 * refilled on every upgrade change and in updateVisuals, and is created only once, so
	 * rebuilding the tab keeps the same box.
	 */
	private VBox graphicsUpgradeOptionsContainer;

	/**
	 * Grid span spinners; their listeners write the span into the object and resize the preview
	 * through updatePreview.
	 */
	private ValueSpinner sliderSpanColumnControl;
	private ValueSpinner sliderSpanRowControl;
	/**
	 * Text offset pickers; each change is cast to int, stored on the object and redrawn in the
	 * preview.
	 */
	private ValueSpinner textOffset;
	private ValueSpinner textHorizontalOffset;
	
	/**
	 * Title editor; its change listener copies every edit into the object, so the stored title
	 * always tracks the text area.
	 */
	private TextArea editTitle;
	
	private ColorPicker colorPickerBackground;
	private ColorPicker colorPickerBackgroundGradient;
	private ColorPicker colorPickerText;	
	
	private ComboBox<String> comboTextSize;
	/**
	 * Holds "On" or "Off", mapped to the object's initial boolean state by a case-insensitive
	 * compare with "ON".
	 */
	private ComboBox<String> buttonStateComboBox;
	/**
	 * Lists graphics upgrade packs by title; "No Upgrade" or a blank value means no upgrade, which
	 * switchPageSettings uses to choose the upgrade tab's height.
	 */
	private ComboBox<String> guPack;
	private ComboBox<String> fontSelectionComboBox;
	
	private Switch titleShadowSwitch;
	
	/**
	 * Text position selector: button index 0..2 maps to stored position 1..3, and updateVisuals
	 * maps back by subtracting 1.
	 */
	private MultiButtonBox textLocationContainer;
	/**
	 * Gradient direction selector: button index plus 1 is the stored direction, so the diagonal
	 * button at index 2 stores 3.
	 */
	private MultiButtonBox bgDirectionContainer;
	/**
	 * Text alignment selector: button index plus 4 is the stored alignment, so index 1 stores 5
	 * and updateVisuals turns 5 back into index 1.
	 */
	private MultiButtonBox textAlignmentContainer;

	/**
	 * Its state is the inverse of the object's transparency flag: on means the background is
	 * drawn. Its state also picks the background tab's height.
	 */
	private Switch bgTransparentSwitch;
	/**
	 * Holds every background row below the switch; it is visible and managed only while the
	 * background is drawn, so hidden rows take no layout space.
	 */
	private VBox bgSettingsBox;

	private Switch roundnessSwitch;
	private Switch fullsizeIconSwitch;

	/**
	 * Shows the button id; a click opens a menu to copy it or change it.
	 */
	private TextField labelId;
	
	/**
	 * Tab index 0 is on press, 1 is on event and 2 is on hold; getCurrentTab, the key handlers and
	 * onSelectedActionInfo all branch on this index.
	 */
	private TabPane actionsPane;
	private ScrollPane onHoldScrollView;
	/**
	 * Table for press actions; onTouchObjectSet loads it from the object and prepareForSaving
	 * writes it back.
	 */
	private ActionsTableView actionsTableView;
	/**
	 * Table for event actions, filled and saved the same way as the press table.
	 */
	private ActionsTableView eventsTableView;
	/**
	 * Content of the on-hold tab; its presence, together with tab 2 being selected, triggers
	 * loadOnholdInList.
	 */
	private VBox onHoldContent;
	/**
	 * Drop target and display for the single hold action; loadOnholdInList swaps it between a
	 * dashed empty box and the action's layout.
	 */
	private HBox actionContainer;
	private HBox visualsContainer;
	
	/**
	 * Preview button; updatePreview resizes it and renders the object into it.
	 */
	private TouchButton preview;
	
	/**
	 * Upgrade model whose settings are shown; its id is compared with the object's upgrade id to
	 * skip rebuilding, and it is null when no upgrade is chosen.
	 */
	private BaseUpgradeModel currentUpgrade;
	
	/**
	 * Static, so it is set before the instance ImageView initializers below read it.
	 */
	private static int ICON_SIZE = 16;

	/**
	 * Its exact height is reset on each tab switch so the panel fits the tab being shown.
	 */
	private TabPane optionsTabPane; 
	private Tab tabButtonGeneral;
	private Tab tabButtonText;
	private Tab tabButtonBg;
	private Tab tabButtonImage;
	private Tab tabGu;  

	/**
	 * Each settings tab has a Normal icon, shown while it is selected, and a Dark icon for all
	 * other times; switchPageSettings swaps them.
	 */
	private ImageView iconGuNormal = new ImageView(ImagePool.get().getImage("ic_option_gu.png",
			ICON_SIZE, ICON_SIZE));
	private ImageView iconGuDark = new ImageView(ImagePool.get().getImage("ic_option_gu_dark.png",
			ICON_SIZE, ICON_SIZE));

	private ImageView iconGridNormal = new ImageView(
			ImagePool.get().getImage("ic_button_settings.png",
					ICON_SIZE, ICON_SIZE));
	private ImageView iconGridDark = new ImageView(
			ImagePool.get().getImage("ic_button_settings_dark.png",
					ICON_SIZE, ICON_SIZE));

	private ImageView iconBgNormal = new ImageView(ImagePool.get().getImage("ic_option_bg.png",
			ICON_SIZE, ICON_SIZE));
	private ImageView iconBgDark = new ImageView(ImagePool.get().getImage("ic_option_bg_dark.png",
			ICON_SIZE, ICON_SIZE));

	private ImageView iconTextNormal = new ImageView(
			ImagePool.get().getImage("ic_text_settings.png",
					ICON_SIZE, ICON_SIZE));
	private ImageView iconTextDark = new ImageView(
			ImagePool.get().getImage("ic_text_settings_dark.png",
					ICON_SIZE, ICON_SIZE));

	private ImageView iconImageNormal = new ImageView(
			ImagePool.get().getImage("ic_icon_settings.png",
					ICON_SIZE, ICON_SIZE));
	private ImageView iconImageDark = new ImageView(
			ImagePool.get().getImage("ic_icon_settings_dark.png",
					ICON_SIZE, ICON_SIZE));

	/**
	 * True from construction until onFinishedLoading; while it is set the action tab handlers
	 * ignore selection changes, so building and filling the page neither clears selections nor
	 * reloads the category list.
	 */
	private AtomicBoolean isLoading = new AtomicBoolean(false);
		
	public TouchButtonControl(Stage parentStage) {
		super(parentStage);
		
		PubSub.get().register(this);
		
		isLoading.set(true);
	}

	/**
	 * Unregisters from the bus, balancing the registration in the constructor.
	 */
	@Override
	public void cleanUp() {
		// Unregister this control
		PubSub.get().unregister(this);
	}

	/**
	 * Builds the right column: a transparent padded wrapper around a themed 290 px panel that
	 * holds the settings tab pane.
	 */
	@Override
	public Pane getRightSection() {
		
		VBox container = new VBox();
		container.setStyle("-fx-background-color: transparent;");
		// No left padding, so the panel sits directly against the main section.
		container.setPadding(new Insets(16,16,16,0));

		VBox mainPanel = new VBox();
		mainPanel.getStyleClass().add("panel");
		mainPanel.setStyle(AppThemeManager.get().getCurrentColorScheme());
		mainPanel.setPrefWidth(290);
		mainPanel.setFocusTraversable(false);
		
		addOptionsTab(mainPanel);

		container.getChildren().add(mainPanel);
		
		return container;
	}

	/**
	 * Tab order fixes the index each tab passes to switchPageSettings: 0 text, 1 image, 2
	 * background, 3 general, 4 graphics upgrades. Text is added first and starts selected, which
	 * is why only its icon starts in the Normal variant.
	 */
	private void addOptionsTab(VBox container) {

		optionsTabPane = new TabPane();
		optionsTabPane.getStyleClass().add("ButtonOptionsTabPane");
		optionsTabPane.setStyle(AppThemeManager.get().getCurrentColorScheme());

		tabButtonText = new Tab();
		tabButtonText.setClosable(false);
		tabButtonText.setGraphic(iconTextNormal);
		// Runs whenever this tab's selection state changes, whether it gains or loses selection.
		tabButtonText.setOnSelectionChanged(event -> {
			switchPageSettings(0);
		});
		Tooltip t = new Tooltip(Messages.getString("TouchObjectFrame.Label_title"));
		t.setShowDelay(Duration.millis(1));
		tabButtonText.setTooltip(t);
		optionsTabPane.getTabs().add(tabButtonText);
		// The content builders run here, in tab order, so each widget field is created as its tab
		// is set up.
		tabButtonText.setContent(getButtonTextSettings());

		tabButtonImage = new Tab();
		tabButtonImage.setClosable(false);
		tabButtonImage.setGraphic(iconImageDark);
		tabButtonImage.setOnSelectionChanged(event -> {
			switchPageSettings(1);
		});
		t = new Tooltip(Messages.getString("TouchObjectFrame.Label_icon"));
		t.setShowDelay(Duration.millis(1));
		tabButtonImage.setTooltip(t);
		optionsTabPane.getTabs().add(tabButtonImage);
		tabButtonImage.setContent(getButtonImageSettings());

		tabButtonBg = new Tab();
		tabButtonBg.setClosable(false);
		tabButtonBg.setGraphic(iconBgDark);
		tabButtonBg.setOnSelectionChanged(event -> {
			switchPageSettings(2);
		});
		t = new Tooltip(Messages.getString("TouchObjectFrame.Label_background_settings"));
		t.setShowDelay(Duration.millis(1));
		tabButtonBg.setTooltip(t);
		optionsTabPane.getTabs().add(tabButtonBg);
		tabButtonBg.setContent(getButtonBgSettings());

		tabButtonGeneral = new Tab();
		tabButtonGeneral.setClosable(false);
		tabButtonGeneral.setGraphic(iconGridDark);
		tabButtonGeneral.setOnSelectionChanged(event -> {
			switchPageSettings(3);
		});
		t = new Tooltip("Button Misc settings");
		t.setShowDelay(Duration.millis(1));
		tabButtonGeneral.setTooltip(t);
		optionsTabPane.getTabs().add(tabButtonGeneral);
		tabButtonGeneral.setContent(getButtonSettings());

		tabGu = new Tab();
		tabGu.setClosable(false);
		tabGu.setGraphic(iconGuDark);
		tabGu.setOnSelectionChanged(event -> {
			switchPageSettings(4);
		});
		t = new Tooltip(Messages.getString("TouchObjectFrame.Label_graphic_upgrades"));
		t.setShowDelay(Duration.millis(1));
		tabGu.setTooltip(t);
		optionsTabPane.getTabs().add(tabGu);
		// This builder also creates guPack, which switchPageSettings reads for the upgrade tab.
		tabGu.setContent(getButtonGraphicsUpgradeSettins());

		container.getChildren().add(optionsTabPane);
		// Starting height 480 matches the text tab, which is selected first.
		JavaFXUtils.setNodeExactHeight(optionsTabPane, 480);

	}

	/**
	 * Sets each tab's icon from the index and gives the tab pane an exact height for the chosen
	 * tab. The null guard is needed because selection handlers can fire while addOptionsTab is
	 * still adding tabs and the later tab fields are still null.
	 */
	protected void switchPageSettings(int index) {
		if(tabButtonGeneral == null || tabGu == null || tabButtonText == null || tabButtonImage == null || tabButtonBg == null)
			return;
		
		if(index == 0) {
			tabButtonText.setGraphic(iconTextNormal);			
			JavaFXUtils.setNodeExactHeight(optionsTabPane, 480);
		} else {
			tabButtonText.setGraphic(iconTextDark);
		}
		if(index == 1){
			tabButtonImage.setGraphic(iconImageNormal);
			JavaFXUtils.setNodeExactHeight(optionsTabPane, 270);
		} else {
			tabButtonImage.setGraphic(iconImageDark);
		}
		if(index == 2) {
			tabButtonBg.setGraphic(iconBgNormal);
			// Same 330 or 160 rule as the background switch listener, so the height matches
			// whether the rows are shown or hidden.
			if(bgTransparentSwitch.getState()) {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 330);
			} else {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 160);
			}
		} else {
			tabButtonBg.setGraphic(iconBgDark);
		}
		if(index == 3) {
			tabButtonGeneral.setGraphic(iconGridNormal);
			JavaFXUtils.setNodeExactHeight(optionsTabPane, 320);
		} else {
			tabButtonGeneral.setGraphic(iconGridDark);
		}
		if(index == 4) {
			tabGu.setGraphic(iconGuNormal);
			// With no upgrade the tab holds only the warning, the explanation and the combo, so a
			// fixed 400 is used.
			if(guPack.getValue().equalsIgnoreCase("No Upgrade") || guPack.getValue().isBlank()) {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 400);
			} else {
				// Tall windows size the tab to the stage minus 124, for example 900 gives 776; at
				// 724 or less it is fixed at 550. The same rule appears in updateVisuals and the
				// guPack listener, so change all three together.
				if(parentStage.getHeight() > 724) {
					JavaFXUtils.setNodeExactHeight(optionsTabPane, (int)(parentStage.getHeight()-124));
				} else {
					JavaFXUtils.setNodeExactHeight(optionsTabPane, 550);
				}
			}
		} else {
			tabGu.setGraphic(iconGuDark);
		}
	}

	/**
	 * Builds the centre: a 250 by 250 preview box with two snapshot buttons at its top right, and
	 * below it the three action tabs with their tables and on-hold drop zones.
	 */
	@Override
	public Pane getMainSection() {
		BorderPane box = new BorderPane();

		StackPane previewButtonContainer = new StackPane();
		JavaFXUtils.setNodeExactHeight(previewButtonContainer, 250);
		JavaFXUtils.setNodeExactWidth(previewButtonContainer, 250);
		// Starts at 150 by 150; updatePreview later sets the width from the grid span.
		preview = new TouchButton();
		preview.setPrefSize(150, 150);
		JavaFXUtils.setNodeExactHeight(preview, 150);
		JavaFXUtils.setNodeExactWidth(preview, 150);
		previewButtonContainer.getChildren().add(preview);
		
		HBox buttonActions = new HBox();
		JavaFXUtils.setNodeExactWidth(buttonActions, 64);
		JavaFXUtils.setNodeExactHeight(buttonActions, 32);
		
		// Copies a snapshot of the button to the system clipboard through a SnapshotProgressStage.
		Button btnSnapShotClipboard = new Button("");
		btnSnapShotClipboard.getStyleClass().add("btnSnapshotToClipboard");
		btnSnapShotClipboard.setTooltip(new Tooltip(Messages.getString("Snapshot.to_clipboard")));
		btnSnapShotClipboard.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Shows the wait cursor while the progress stage is created and shown.
				Tools.runCodeWaitCursor(parentStage.getScene(), new Runnable() {

					@Override
					public void run() {
						// Both listener callbacks defer their UI work with Platform.runLater onto
						// the FX thread, then restore the default pointer on the progress stage.
						SnapshotProgressStage stage = new SnapshotProgressStage(parentStage,
								new SnapshotProgressStage.ProgressListener() {
							@Override
							public void onFailed(SnapshotProgressStage stage, int code) {
								Platform.runLater(() -> {
									// The page is refreshed from the object after a failed
									// snapshot as well, before the error code is shown.
									updateVisuals();
									MessageUtil.showErrorMessage("Could not create SnapShot. Ref = " + code);
								});
								MouseUtils.showDefaultPointer(stage);
							}

							@Override
							public void onDone(SnapshotProgressStage stage, WritableImage img) {
								Platform.runLater(() -> {
									final ClipboardContent cc = new ClipboardContent();
									cc.putImage(img);
									Clipboard.getSystemClipboard().setContent(cc);

									updateVisuals();
								});
								MouseUtils.showDefaultPointer(stage); 
							}
						}, SnapshotProgressStage.SnapshotForType.SNAPSHOT_FOR_BUTTON);

						MouseUtils.showWaitingPointer(stage);
						// Places the progress stage 250 px left of and 16 px below the position
						// MouseUtils reports.
						stage.setX(MouseUtils.getPosXIncorrect()-250);
						stage.setY(MouseUtils.getPosYIncorrect()+16);
						stage.show();
					}

				});
			}

		}); 
	
		buttonActions.getChildren().add(btnSnapShotClipboard);
		

		// Saves a snapshot of the button as a PNG file that the user picks.
		Button btnSnapShot = new Button("");
		btnSnapShot.getStyleClass().add("btnSnapshotToFile");
		btnSnapShot.setTooltip(new Tooltip(Messages.getString("Snapshot.to_file")));
		btnSnapShot.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {

				FileChooser fileChooser = new FileChooser();

				// Set title for FileChooser
				fileChooser.setTitle(Messages.getString("Snapshot.title_dialog_file_chooser"));

				fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getString("Snapshot.file_snapshot_title"), "*.png")
				);

				// The default file name is the current time in milliseconds followed by .png.
				fileChooser.setInitialFileName(new Date().getTime() + ".png"); //$NON-NLS-1$
				// The exported-buttons folder is used as the starting folder only when it exists.
				File exportPath = new File(Api.getExportedButtonsDir());
				if (exportPath.exists()) {
					fileChooser.setInitialDirectory(exportPath);
				}

				// Show Save Dialog
				File chosenFile = fileChooser.showSaveDialog(parentStage);
				// A cancelled dialog returns null, and no snapshot is taken.
				if (chosenFile == null) {
					return;
				}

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

									try {
										// A write failure is printed and shown to the user;
										// updateVisuals still runs.
										ImageIO.write(SwingFXUtils.fromFXImage(img, null), "png", chosenFile); //$NON-NLS-1$
									} catch (IOException e1) {
										e1.printStackTrace();
										MessageUtil.showErrorMessage("Could not save SnapShot: " + e1.getLocalizedMessage());
									}

									updateVisuals();
								});
								MouseUtils.showDefaultPointer(stage);
							}
						}, SnapshotProgressStage.SnapshotForType.SNAPSHOT_FOR_BUTTON);

						MouseUtils.showWaitingPointer(stage);
						stage.setX(MouseUtils.getPosXIncorrect()-250);
						stage.setY(MouseUtils.getPosYIncorrect()+16);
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

		// ----------------------------------------------------------
		// Actions Part
		// ----------------------------------------------------------
		VBox bottom = new VBox(10);
		
		// The three action tabs share one pattern: skip while loading, otherwise clear the
		// selection and reload the category list for the tab's index.
		actionsPane = new TabPane();
		Tab tabActions = new Tab(Messages.getString("TouchButtons.on_press"));
		tabActions.setClosable(false);
		tabActions.setOnSelectionChanged(new EventHandler<Event>() {
		    @Override
		    public void handle(Event t) {
		    	// Adding and selecting tabs during setup fires this handler, and isLoading stops
		    	// that from clearing selections.
		    	if(isLoading.get()) {
		    		return;
		    	}
		    	
		        if (tabActions.isSelected()) {
		        	clearSelection();
		        	
		        	// The argument matches the tab index, so the category list shows entries for
		        	// press actions.
		        	if(actionCategoryControl != null) {
			        	actionCategoryControl.reloadWithNewActionListType(0);
		        	}
		        }  
		    } 
		});	
		Tab tabEvents = new Tab(Messages.getString("TouchButtons.on_event"));
		tabEvents.setClosable(false);
		tabEvents.setOnSelectionChanged(new EventHandler<Event>() {
		    @Override
		    public void handle(Event t) {
		    	if(isLoading.get()) {
		    		return;
		    	}		    	
		    	
		        if (tabEvents.isSelected()) {	  
		        	clearSelection();
		        	
		        	actionCategoryControl.reloadWithNewActionListType(1);
		        }  
		    } 
		});	
		Tab tabHold = new Tab(Messages.getString("TouchButtons.on_hold"));
		tabHold.setClosable(false);
		tabHold.setOnSelectionChanged(new EventHandler<Event>() {
		    @Override
		    public void handle(Event t) {
		    	if(isLoading.get()) {
		    		return;
		    	}		    	
		    	
		        if (tabHold.isSelected()) {	   
		        	clearSelection();
		        	
		        	actionCategoryControl.reloadWithNewActionListType(2);
		        }  
		    } 
		});			
		actionsPane.getTabs().add(tabActions);
		actionsPane.getTabs().add(tabEvents);
		actionsPane.getTabs().add(tabHold); 
		// The large preferred height lets the tab pane take all the vertical space the VBox
		// offers.
		actionsPane.setPrefHeight(8000);
		actionsPane.getStyleClass().add("ButtonEditTabPane");
		actionsPane.setStyle(AppThemeManager.get().getCurrentColorScheme()); 
		
		// Only prints a warning if this method runs again; the tables are then replaced with new
		// ones.
		if(actionsTableView != null) {
			System.err.println("Old tableview is still in memory???");
		}
		
		// Each table gets its own list variant, so the press and event tables can behave
		// differently for the same action.
		actionsTableView = new ActionsTableView(ActionListVariant.FOR_BUTTON_PRESSED); 
		tabActions.setContent(actionsTableView);
		eventsTableView = new ActionsTableView(ActionListVariant.FOR_BUTTON_EVENT);
		tabEvents.setContent(eventsTableView);		
		
		onHoldScrollView = new ScrollPane();
		onHoldScrollView.getStyleClass().add("ActionListPane");
		onHoldScrollView.setStyle(AppThemeManager.get().getCurrentColorScheme()); 

		onHoldContent = new VBox();
		onHoldContent.setStyle("-fx-background-color: "+AppThemeManager.get().getCurrentTheme().getPanelColor()+";");
		
		Label actionTitle = new Label(Messages.getString("TouchButtonStage.on_hold_action_title"));
		actionTitle.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
		actionContainer = new HBox();
		actionContainer.setStyle("-fx-border-color: #777777;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;");
		actionContainer.setAlignment(Pos.CENTER);
		Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_on_hold_action"));
		noActionLbl.setStyle("-fx-text-fill: #cccccc;-fx-padding: 10px 20px 10px 20px;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
		actionContainer.getChildren().add(noActionLbl);
		
		// Accepts only drags that carry plain text, and consumes them so parent nodes do not
		// handle them too.
		actionContainer.setOnDragOver(event -> {
		    Dragboard db = event.getDragboard();
		    if (db.hasContent(DataFormat.PLAIN_TEXT)) {
		        event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		        event.consume();
		    }
		});
		actionContainer.setOnDragDropped(event -> {
		    Dragboard db = event.getDragboard();
		    if (db.hasContent(DataFormat.PLAIN_TEXT)) {
		        String data = db.getString();
		        // The dragged text is parsed as an ActionInfo and sent through
		        // onSelectedActionInfo, so the item's class, not which box it lands on, decides
		        // whether it becomes the hold action or the visual change.
		        ActionInfo a = ActionInfo.fromJsonString(data);
		        onSelectedActionInfo(a);
		        event.setDropCompleted(true);
		        event.consume();
		    }
		});		
		
		Label visualsTitle = new Label(Messages.getString("TouchButtonStage.on_hold_visuals_title"));
		visualsTitle.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
		visualsContainer = new HBox();
		visualsContainer.setStyle("-fx-border-color: #777777;-fx-padding: 10px 20px 10px 20px;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;");
		visualsContainer.setAlignment(Pos.CENTER);
        visualsContainer.setOnDragOver(event -> {
		    Dragboard db = event.getDragboard();
		    if (db.hasContent(DataFormat.PLAIN_TEXT)) {
		        event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		        event.consume();
		    }
		});
        // Same drop handling as the action box; both boxes route drops through
        // onSelectedActionInfo.
        visualsContainer.setOnDragDropped(event -> {
		    Dragboard db = event.getDragboard();
		    if (db.hasContent(DataFormat.PLAIN_TEXT)) {
		        String data = db.getString();
		        ActionInfo a = ActionInfo.fromJsonString(data);
		        onSelectedActionInfo(a);
		        event.setDropCompleted(true);
		        event.consume();
		    }
		});        
		Label noVisualsLbl = new Label(Messages.getString("TouchButtonStage.no_on_hold_visuals"));
		noVisualsLbl.setStyle("-fx-text-fill: #cccccc;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
		visualsContainer.getChildren().add(noVisualsLbl);
		
		// The margins set here apply to the empty state; loadOnholdInList changes the box margins
		// once a slot is filled.
		VBox.setMargin(actionTitle, new Insets(30,20,10,20));
		VBox.setMargin(visualsTitle, new Insets(10,20,10,20));
		VBox.setMargin(actionContainer, new Insets(20,30,20,30));
		VBox.setMargin(visualsContainer, new Insets(20,30,20,30));
		
		onHoldContent.getChildren().addAll(actionTitle, actionContainer, visualsTitle, visualsContainer);
		onHoldScrollView.setContent(onHoldContent);
		tabHold.setContent(onHoldScrollView);
		
		bottom.getChildren().add(actionsPane);
		VBox.setMargin(actionsPane, new Insets(0,20,20,20));
		box.setCenter(bottom);
		
		return box;
	}

	/**
	 * Returns 0 before actionsPane exists, otherwise the selected action tab index.
	 */
	private int getCurrentTab() {
		int currentTab = 0;
		if(actionsPane != null && actionsPane.getSelectionModel()!=null) {
			currentTab = actionsPane.getSelectionModel().getSelectedIndex();
		}
		return currentTab;
	}


	/**
	 * Copies every value from the object into the widgets and refreshes the action tables and
	 * on-hold boxes. Many handlers call it after changing the object; it does nothing when no
	 * object is set.
	 */
	@Override
	public void updateVisuals() {
		if(currentTemporaryTouchObject == null) {
			return;
		}
		
		// Keeps currentIconPath in step with the object so prepareForSaving works from the latest
		// image path.
		currentIconPath = currentTemporaryTouchObject.getImagePath();

		// basics
		editTitle.setText(currentTemporaryTouchObject.getTitle());
		fontSelectionComboBox.setValue(currentTemporaryTouchObject.getFontFamily()); 
		
		// set colors
		if(colorPickerBackground != null) {
			colorPickerBackground.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor()));
		}
		if(colorPickerBackgroundGradient != null) {
			// With no end color stored, the gradient picker keeps whatever value it already shows.
			if(currentTemporaryTouchObject.getBackgroundEndColor() != null) {
				colorPickerBackgroundGradient.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundEndColor()));
			}
		}
		if(colorPickerText != null) {
			colorPickerText.setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getTextColor()));			
		}

		// background
		bgTransparentSwitch.setState(!currentTemporaryTouchObject.isBackgroundTransparent());
		bgSettingsBox.setVisible(!currentTemporaryTouchObject.isBackgroundTransparent());
		bgSettingsBox.setManaged(!currentTemporaryTouchObject.isBackgroundTransparent());

		// icon
		fullsizeIconSwitch.setState(currentTemporaryTouchObject.isIconStretched());

		labelId.setText(currentTemporaryTouchObject.getId());

		titleShadowSwitch.setState(currentTemporaryTouchObject.useTextShadow());
		roundnessSwitch.setState(currentTemporaryTouchObject.hasRoundedCorners());
		// Stored positions 1..3 become indices 0..2; for example, middle (2) selects index 1.
		textLocationContainer.switchToIndex(currentTemporaryTouchObject.getTextPosition()-1);
		// Stored alignments 4..6 become indices 0..2; for example, 6 selects the right-aligned
		// button at index 2.
		textAlignmentContainer.switchToIndex(currentTemporaryTouchObject.getTextAlignment()-4);
		// Stored directions 1..3 become indices 0..2.
		bgDirectionContainer.switchToIndex(currentTemporaryTouchObject.getBackgroundDirection()-1);

		textOffset.setValue(currentTemporaryTouchObject.getTextOffset());
		textHorizontalOffset.setValue(currentTemporaryTouchObject.getTextHorizontalOffset());
		
		sliderSpanColumnControl.setValue(currentTemporaryTouchObject.getSpanColumns()); 
		sliderSpanRowControl.setValue(currentTemporaryTouchObject.getSpanRows());
		
		// Text Size
		int txtSize = currentTemporaryTouchObject.getTextSize();
		// A size of -1 is the "Auto" entry; any other size is shown as its number, for example 24
		// becomes "24".
		if(txtSize == -1) {
			comboTextSize.setValue("Auto");
		} else {
			comboTextSize.setValue("" + txtSize);
		}
				
		buttonStateComboBox.setValue(currentTemporaryTouchObject.isInitialBooleanState()?"On":"Off");

		if(currentTemporaryTouchObject != null) {
			int id = currentTemporaryTouchObject.getGraphicsUpgradeId();
			// An id of -1 means no upgrade. Otherwise the model is fetched only when the id
			// changed, and its title is put in guPack; the guPack listener then sees the matching
			// id and returns early, so it does not clear the settings loaded here.
			if(id != -1) {
				if(currentUpgrade == null || currentUpgrade.getId() != id) {
					currentUpgrade = UpgradeApi.getUpgradeModel(id);
					guPack.setValue(currentUpgrade.getTitle());					
				}
				graphicsUpgradeOptionsContainer.getChildren().clear();
				// Settings widgets are rebuilt and the stored upgrade data is loaded into them on
				// every call.
				currentUpgrade.createSettingsVisuals(graphicsUpgradeOptionsContainer, 1, parentStage);
				currentUpgrade.loadData(currentTemporaryTouchObject.getGraphicsUpgradeData());
				currentUpgrade.updateVisuals();
			}
		}
		
		// Actions / Events
		actionsTableView.redraw();
		eventsTableView.redraw(); 

		// on hold
		if(onHoldContent != null && actionsPane.getSelectionModel().getSelectedIndex()==2) {
			loadOnholdInList();
		}

		// Same height rule as switchPageSettings for the upgrade tab, applied again so the pane
		// follows the stage height.
		if(optionsTabPane.getSelectionModel().getSelectedIndex() == 4) {
			if(parentStage.getHeight() > 724) {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, (int)(parentStage.getHeight()-124));
			} else {
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 550);
			}
		}

		// With developer tools on, the icon image name is logged on every refresh.
		if(Pref.get().isDevTools()) {
			Logger.get().log("Edit Control", "Icon Image: " + currentTemporaryTouchObject.getImageName());
		}
	}

	/**
	 * Returns currentLeftSectionWidth unchanged.
	 */
	@Override
	public int getCurrentWidthLeftSection() {
		return currentLeftSectionWidth;
	}
	
	/**
	 * Builds the text tab: title, font, color, alignment, location, offsets, size and shadow. Each
	 * widget writes its value into the object and redraws the preview.
	 */
	private VBox getButtonTextSettings() {
		VBox attributeContainer = new VBox(10);
		attributeContainer.setStyle("-fx-background-color:  transparent;-fx-focus-color: transparent;-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
		attributeContainer.setPrefWidth(268);
		attributeContainer.setPadding(new Insets(10, 0, 30, 0));
		attributeContainer.setFocusTraversable(false);
		
		
		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_title"), 210);
		
		editTitle = ControlUtil.addLabeledTextAreaForRightSections(attributeContainer, Messages.getString("Global.text"), 0, 280, 3,
				(observable, oldValue, newValue) -> {
					currentTemporaryTouchObject.setTitle(newValue);
					updatePreview();					
				});
		
		// A value change stores the font. The cell mouse handler previews the font under the
		// pointer with temporaryShowDifferentFont without storing it, and the last handler calls
		// updatePreview, which redraws with the stored font.
		fontSelectionComboBox = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer, Messages.getString("Global.font"),
				FontApi.getAvailableFontsInSimpleNames(), "Default", 280, true, (options,oldValue,newValue)-> {
					currentTemporaryTouchObject.setFontFamily(fontSelectionComboBox.getValue());
					updatePreview();					
				}, (event) -> {
					ListCell<?> cell = (ListCell<?>)event.getSource();
					String item = (String)cell.getItem();
					if ((item != null) && !cell.isEmpty()) {
						temporaryShowDifferentFont(item); 
					}
		        }, (event) -> {
		        	updatePreview();
				});
		// CONTROL_SIZE, 103, is the shared width for the compact combo boxes and button
		// collections.
		fontSelectionComboBox.setPrefWidth(CONTROL_SIZE);
		
		colorPickerText = ControlUtil.addLabeledColorPickerForRightSections(attributeContainer, 280, Messages.getString("Slider.label_text_color"),
				(event) -> {
					// The picker's JavaFX color is converted before it is stored on the object.
					currentTemporaryTouchObject.setTextColor(ColorUtil.convertFromJavaFXColor(colorPickerText.getValue()));
					updatePreview();
				}, parentStage);
		
		// Icon order left, center, right gives stored alignments 4, 5 and 6.
		ArrayList<String> iconNamesAlignment = new ArrayList<>();
		iconNamesAlignment.add("text_left.png");
		iconNamesAlignment.add("text_center.png");
		iconNamesAlignment.add("text_right.png");
		
		textAlignmentContainer = ControlUtil.addImageButtonCollection(attributeContainer, 0, Messages.getString("Slider.label_text_alignment"), 280,
				CONTROL_SIZE, iconNamesAlignment, 1, (selectedIndex, btn) -> {
					// updateVisuals runs after the change so the selector moves to the button that
					// matches the stored value.
					currentTemporaryTouchObject.setTextAlignment(selectedIndex+4);
					updateVisuals();
					updatePreview();
				});

		// Text location
		ArrayList<String> iconNames = new ArrayList<>();
		iconNames.add("text_top.png");
		iconNames.add("text_middle.png");
		iconNames.add("text_bottom.png");

		textLocationContainer = ControlUtil.addImageButtonCollection(attributeContainer,
				0, Messages.getString("Global.location"), 280, CONTROL_SIZE, iconNames, 1,
				(selectedIndex, btn) -> {
					// Maps button 0..2 to position 1..3; any other index changes nothing.
					switch(selectedIndex) {
					case 0: switchTextPosition(1); break;
					case 1: switchTextPosition(2); break;
					case 2: switchTextPosition(3); break;
					}
				});
		
		textOffset = ControlUtil.addLabeledNumberPickerForRightSections(attributeContainer, Messages.getString("Global.text_vertical_offset"), 280, 0, 50, 1, 0,
				1, (value, oldvalue)-> {
					currentTemporaryTouchObject.setTextOffset((int)value);
					updatePreview();
				});

		textHorizontalOffset = ControlUtil.addLabeledNumberPickerForRightSections(attributeContainer, Messages.getString("Global.text_horizontal_offset"), 280,
				0, 50, 1, 0, 1, (value, oldvalue)-> {
					currentTemporaryTouchObject.setTextHorizontalOffset((int)value);
					updatePreview();
				});
		
		// Text size
		ArrayList<String> textSizeOptions = new ArrayList<>();
		textSizeOptions.add("Auto");
		for (int i = 6; i < 101; i++) {
			textSizeOptions.add("" + i);
		}
		comboTextSize = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer, 
				Messages.getString("SettingsFrame.Label_text_size"), textSizeOptions, "Auto", 
				280, true, 
				(options, oldValue, newValue)-> {
					String newVal = newValue;
					// "Auto" is stored as -1; any other entry is parsed, for example "14" becomes
					// 14.
					int val = newVal.contains("Auto") ? -1 : Integer.parseInt(newVal);
					currentTemporaryTouchObject.setTextSize(val);
					updatePreview();
				}, (event)-> {
					// The size under the pointer is shown in the preview only; the last handler
					// redraws with the stored size.
					ListCell<?> cell = (ListCell<?>)event.getSource();
					String item = (String)cell.getItem();
					if ((item != null) && !cell.isEmpty()) {
						int val = item.contains("Auto") ? -1 : Integer.parseInt(item);
						preview.setTempFontSize(val);
					}
				}, (event)-> {
					updatePreview();
				});
		comboTextSize.setPrefWidth(CONTROL_SIZE);
		
		// When the popup opens, the list is scrolled to the selected size so it is visible among
		// the 96 entries.
		comboTextSize.setOnShown(e -> {
			@SuppressWarnings("unchecked")
			ComboBoxListViewSkin<String> skin = (ComboBoxListViewSkin<String>) comboTextSize.getSkin();
			if (skin != null) {
				ListView<?> listView = (ListView<?>) skin.getPopupContent();
				int selectedIndex = comboTextSize.getSelectionModel().getSelectedIndex();
				if (selectedIndex != -1) {
					listView.scrollTo(selectedIndex);
				}
			}
		});		
		
		// Writes the shadow flag to the object and redraws the preview.
		titleShadowSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 280, Messages.getString("Slider.shadow_switch"),
				isOn-> {
					currentTemporaryTouchObject.setUseTextShadow(isOn);
					updatePreview();
				});		
		
		return attributeContainer;
	}
	
	/**
	 * Builds the background tab: the visibility switch, then a box with the two gradient colors,
	 * swap and sync buttons, direction and rounded corners.
	 */
	private VBox getButtonBgSettings() {
		VBox attributeContainer = new VBox(10);
		attributeContainer.setStyle("-fx-background-color:  transparent;-fx-focus-color: transparent;-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
		attributeContainer.setPrefWidth(268); 
		attributeContainer.setPadding(new Insets(10, 0, 30, 0));
		attributeContainer.setFocusTraversable(false);

		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("General.background_settings"), 210);
		
		// On means the background is drawn, so transparency is stored as the inverse. The rows and
		// the tab height, 330 or 160, follow the same flag.
		bgTransparentSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 280, Messages.getString("Slider.label_background_visibility"),
				isOn-> {
					currentTemporaryTouchObject.setBackgroundTransparency(!isOn);
					bgSettingsBox.setVisible(isOn);
					bgSettingsBox.setManaged(isOn);
					updatePreview();
					if(isOn) {
						JavaFXUtils.setNodeExactHeight(optionsTabPane, 330);
					} else {
						JavaFXUtils.setNodeExactHeight(optionsTabPane, 160);
					}
				});
		
		// Every row after the switch goes in this box so a single visibility change hides or shows
		// them together.
		bgSettingsBox = new VBox(10);

		// background color
		colorPickerBackground = ControlUtil.addLabeledColorPickerForRightSections(bgSettingsBox, 280, Messages.getString("General.begin"),
				(event) -> {
					currentTemporaryTouchObject.setBackgroundColor(ColorUtil.convertFromJavaFXColor(colorPickerBackground.getValue()));
					updatePreview();
				}, parentStage);

		// background color end
		colorPickerBackgroundGradient = ControlUtil.addLabeledColorPickerForRightSections(bgSettingsBox, 280, Messages.getString("General.end"),
				(event) -> {
					currentTemporaryTouchObject.setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(colorPickerBackgroundGradient.getValue()));
					updatePreview();
				}, parentStage);
		
		// action buttons
		ArrayList<String> colorActions = new ArrayList<>();
		colorActions.add(Messages.getString("Button.Swap_colors"));
		colorActions.add(Messages.getString("Button.Sync_colors"));
		
		// Button 0 swaps the begin and end colors; button 1 copies the begin color into the end
		// color.
		ControlUtil.addTextButtonCollection(bgSettingsBox, 0 , " ", 280, CONTROL_SIZE, colorActions, 1, (selectedIndex, btn)-> {
			switch (selectedIndex) {
			// Both colors are read from the object before anything is written, so neither is lost;
			// for example, begin red and end blue become begin blue and end red, in both the
			// pickers and the object.
			case 0: {
				Color bgcolor = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor());
				Color bgEndcolor = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundEndColor());
				
				colorPickerBackground.setValue(bgEndcolor);
				colorPickerBackgroundGradient.setValue(bgcolor);
	
				currentTemporaryTouchObject.setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(bgcolor));
				currentTemporaryTouchObject.setBackgroundColor(ColorUtil.convertFromJavaFXColor(bgEndcolor));
				updatePreview();
				} break;
			// Sync makes the end equal to the begin color, which gives a flat fill.
			case 1: {
				Color bgcolor2 = ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor());
	
				colorPickerBackgroundGradient.setValue(bgcolor2);
				currentTemporaryTouchObject.setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(bgcolor2));
				updatePreview();
				} break;
			}
		});
		
		// Direction
		ArrayList<String> iconNamesBgDir = new ArrayList<>();
		iconNamesBgDir.add("bg_gradient_vertical.png");
		iconNamesBgDir.add("bg_gradient_horizontal.png"); 
		iconNamesBgDir.add("bg_gradient_diagonal.png"); 

		bgDirectionContainer = ControlUtil.addImageButtonCollection(bgSettingsBox, 0, Messages.getString("General.Orientation"), 280, CONTROL_SIZE, iconNamesBgDir,
				1, (selectedIndex, btn)-> {
					// updateVisuals runs after the change so the selector matches the stored
					// direction.
					currentTemporaryTouchObject.setBackgroundDirection(selectedIndex + 1);
					updateVisuals();
					updatePreview();
				});
		
		// rounded corners
		roundnessSwitch = ControlUtil.addLabeledSwitchForRightSections(bgSettingsBox, 280,
				Messages.getString("TouchObjectFrame.Checkbox_label_rounded_corner"), isOn-> {
					currentTemporaryTouchObject.setRoundedCorners(isOn);
					updatePreview();
				});

		attributeContainer.getChildren().add(bgSettingsBox);
		
		return attributeContainer;
	}
	
	/**
	 * Builds the icon tab: four buttons (from file, from icon pack, edit, remove) and the
	 * full-size switch.
	 */
	private VBox getButtonImageSettings() {
		VBox attributeContainer = new VBox(10);
		attributeContainer.setStyle("-fx-background-color:  transparent;-fx-focus-color: transparent;-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
		attributeContainer.setPrefWidth(268);
		attributeContainer.setPadding(new Insets(10, 0, 30, 0));
		attributeContainer.setFocusTraversable(false);
		
		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_icon"), 210);		

		ArrayList<String> imageActions = new ArrayList<>();
		imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_file"));
		imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_icon_pack"));
		imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_edit_icon") + "...");
		imageActions.add(Messages.getString("Button.Remove"));

		ControlUtil.addTextButtonCollection(attributeContainer, 10, "", 280, 270, imageActions, 1,
				(selectedIndex, btn) -> {
					switch (selectedIndex) {
					case 0:
						// Picks an image file, then redraws the preview with it.
						actionAddIconFile();
						updatePreview();
						break;
					case 1:
						// The icon pack stage updates the preview from its own callback.
						actionOpenIconPackFile();
						break;
					case 2:
						// Editing is offered only when the image name contains ".png" or ".jpg";
						// the test is case-sensitive, so other names get the info message.
						if(currentTemporaryTouchObject.getImageName().contains(".png") ||
								currentTemporaryTouchObject.getImageName().contains(".jpg")) {

							// Get upgrade warning
							int hasUpgradeResult = UpgradePopup.showWarning(2, IconEditorGraphicsUpgradeModel.getUpgradeWarningInfo(), true, true);
							if(hasUpgradeResult == UpgradePopup.RESULT_CONTINUE) {
								IconEditStage stage = new IconEditStage(currentTemporaryTouchObject.getImagePath(), parentStage, 
										currentTemporaryTouchObject, null, (filepath, adjustments) -> {
											// The edited file's name, without its folder, is
											// stored as the alternate icon; the original image
											// reference is left unchanged.
											currentTemporaryTouchObject.setAltIcon(new File(filepath).getAbsoluteFile().getName());
										});
								stage.initOwner(parentStage);
								stage.show();
							}
						} else {
							TpPopup.createInfoMessageAndShow(parentStage, Messages.getString("Upgrade.icon_editor.msg_only_pngs_and_jpgs_can_be_edited"));
						}
						break;
					case 3: 
						// Both the object's image and currentIconPath are cleared, so the preview
						// and prepareForSaving see no icon.
						currentTemporaryTouchObject.setImage("");
						currentIconPath = "";
						updatePreview(); 
						break;
					}
				});
		
		// Writes the stretch flag to the object and redraws the preview.
		fullsizeIconSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, 280, Messages.getString("TouchObjectFrame.Checkbox_label_icon_full_button_size"),
				isOn-> {
					currentTemporaryTouchObject.setIsIconStretched(isOn);
					updatePreview();
				});	
		
		return attributeContainer;
	}
	
	/**
	 * Builds the general tab: grid span spinners, the id field with its copy and edit menu, and
	 * the initial boolean state.
	 */
	private VBox getButtonSettings() {
		VBox attributeContainer = new VBox(10);
		attributeContainer.setStyle("-fx-background-color:  transparent;-fx-focus-color: transparent;-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
		attributeContainer.setPrefWidth(268);
		attributeContainer.setPadding(new Insets(10, 0, 30, 0));
		attributeContainer.setFocusTraversable(false);
		
		ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_size_on_grid"), 270);		

		// Row layout is a zero-width spacer, the column spinner, an "x" label and the row spinner.
		HBox gridBox = new HBox();
		gridBox.setSpacing(10);
		Label empty = new Label("");
		JavaFXUtils.setNodeExactWidth(empty, 0);
		Label cross = new Label("x");
		cross.getStyleClass().add("whiteLabel");
		cross.setAlignment(Pos.CENTER);
		cross.setPrefWidth(80);
		HBox.setMargin(cross, new Insets(4,0,0,0));
		
		// The spinner starts at the object's span when an object is already set, otherwise at 1.
		int spanCols = 1;
		if(currentTemporaryTouchObject != null) {
			spanCols = currentTemporaryTouchObject.getSpanColumns();
		}
		sliderSpanColumnControl = new ValueSpinner(1,15, 1, spanCols);
		sliderSpanColumnControl.setListener((value, oldvalue)-> {
				currentTemporaryTouchObject.setSpanColumns((int) value);
				updatePreview();
		});
		
		sliderSpanColumnControl.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(),
				AppThemeManager.get().getCurrentTheme().getAccentColor());
		
		int spanRows = 1;
		if(currentTemporaryTouchObject != null) {
			spanRows = currentTemporaryTouchObject.getSpanRows();
		}
		sliderSpanRowControl = new ValueSpinner(1,15, 1, spanRows);
		sliderSpanRowControl.setListener((value, oldvalue)-> {
				currentTemporaryTouchObject.setSpanRows((int) value);
				updatePreview(); 
		});
		
		sliderSpanRowControl.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(),
				AppThemeManager.get().getCurrentTheme().getAccentColor());
		
		gridBox.getChildren().addAll(empty, sliderSpanColumnControl, cross, sliderSpanRowControl);
		attributeContainer.getChildren().add(gridBox);
		
		ControlUtil.addSubTitleForRightSections(attributeContainer,
				Messages.getString("TouchObjectFrame.Label_button_logic_info"), 270);
		
		labelId = ControlUtil.addTextValue(attributeContainer, "Id", "", 280);
		// The text field's own context menu request is consumed, so a click opens only the custom
		// menu below.
		labelId.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> event.consume()); 
		// A new menu is built on each click and shown at the position MouseUtils reports.
		labelId.setOnMouseClicked(event -> {
			ContextMenu contextMenu = new ContextMenu();
			
			MenuItem copyItem = new MenuItem();
			copyItem.setText(Messages.getString("General_copy"));
			copyItem.setOnAction((menuItemEvent) -> {
				// The id is placed on the system clipboard through AWT.
				StringSelection stringSelection = new StringSelection(currentTemporaryTouchObject.getId());
				java.awt.datatransfer.Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, stringSelection);
			});
			contextMenu.getItems().add(copyItem);		
			
			MenuItem editItem = new MenuItem();
			editItem.setText("Edit");
			editItem.setOnAction((menuItemEvent) -> {
				// The user confirms before the rename dialog opens.
				if(MessageUtil.showYesNoMessage(Messages.getString("ButtonEditor.do_you_want_to_change_the_id"))) {
					final String oldId = currentTemporaryTouchObject.getId();
					TextInputDialog nameQuestion = new TextInputDialog(currentTemporaryTouchObject.getId());
					nameQuestion.setContentText(Messages.getString("ButtonEditor.message_change_id"));
					nameQuestion.initStyle(StageStyle.UNDECORATED);
					nameQuestion.setHeaderText(Messages.getString("ButtonEditor.title_change_id"));
					nameQuestion.getDialogPane().getStylesheets().add("dialogs.css");
					nameQuestion.getDialogPane().setPrefWidth(500);
					nameQuestion.getDialogPane().setMinWidth(500);
					nameQuestion.getDialogPane().setMaxWidth(500);
					// The dialog's stage is reached to add the window icon and to place a 500 by
					// 200 window with Tools.getStartLocation against MainStage.ref.
					Stage stage = (Stage) nameQuestion.getDialogPane().getScene().getWindow();
					stage.getIcons().add(ImagePool.get().getImage("androidicon.png"));

					Point pos = Tools.getStartLocation(MainStage.ref, 500, 200);
					stage.setX(pos.x);
					stage.setY(pos.y);

					Optional<String> result = nameQuestion.showAndWait();
					// The result is present only when the dialog is confirmed. A name that is
					// blank after trimming, or one PageManager reports as in use, is refused with
					// a message. Otherwise the id changes, references to the old id are updated if
					// the user agrees, and updateVisuals shows the new id.
					result.ifPresent(name -> {
						if(name.trim().isEmpty()) {
							TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("ButtonEditor.message_not_change_because_empty"));
						} else if(PageManager.get().isButtonIdInUse(name)) {
							TpPopup.createInfoMessageAndShow(MainStage.ref, Messages.getString("ButtonEditor.message_not_change_because_already_in_use"));
						} else {
							currentTemporaryTouchObject.setId(name);
							if(MessageUtil.showYesNoMessage(Messages.getString("ButtonEditor.do_you_want_to_update_all_references"))) {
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
		
		ArrayList<String> buttonStates = new ArrayList<>();
		buttonStates.add("On");
		buttonStates.add("Off");

		// The selection maps to the object's initial boolean state; this combo has no mouse
		// preview handlers, hence the two nulls.
		buttonStateComboBox = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer, Messages.getString("SettingsFrame.Label_Initial_state_boolean"), buttonStates, "Default", 280, true,
				(options,oldValue,newValue)-> {	
					currentTemporaryTouchObject.setInitialBooleanState(newValue.equalsIgnoreCase("ON"));
				}, null, null);
		buttonStateComboBox.setPrefWidth(CONTROL_SIZE);
		
		return attributeContainer;
	}
	
	/**
	 * Builds the graphics-upgrade tab root and fills it through addGraphicsUpgradeOptions.
	 */
	private Node getButtonGraphicsUpgradeSettins() {
		buttonGraphicsUpgradeContainer = new VBox(10);
		// Binding managed to visible lets hiding this container also remove it from layout.
		buttonGraphicsUpgradeContainer.managedProperty().bind(buttonGraphicsUpgradeContainer.visibleProperty());
		VBox.setVgrow(buttonGraphicsUpgradeContainer, Priority.ALWAYS);
		buttonGraphicsUpgradeContainer.setStyle("-fx-background-color: transparent;");
		buttonGraphicsUpgradeContainer.setPrefWidth(226);
		buttonGraphicsUpgradeContainer.setPadding(new Insets(0, 0, 16, 0));
		addGraphicsUpgradeOptions(buttonGraphicsUpgradeContainer);

		return buttonGraphicsUpgradeContainer;
	}
	
	/**
	 * Lays out a warning label and a scroll pane holding the explanation, the pack combo and the
	 * upgrade options container.
	 */
	private void addGraphicsUpgradeOptions(VBox root) {
		Label upgradeWarning = new Label(Messages.getString("TouchObjectFrame.graphic_upgrades_no_full_representation"));
		upgradeWarning.setStyle(
				"-fx-text-fill: #000000;-fx-pref-width:270;-fx-background-color: #ffea00;-fx-padding: 15;-fx-background-radius: 10;");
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
		VBox.setMargin(guScrollPane, new Insets(0,0,16,0));
		
		VBox box = new VBox(10);
		VBox.setVgrow(box, Priority.ALWAYS);
		box.setStyle("-fx-background-color: "+AppThemeManager.get().getCurrentTheme().getPanelColor()+";");
		box.setPrefWidth(266);
		box.setPadding(new Insets(0, 0, 30, 0));
		guScrollPane.setContent(box);
		
		ControlUtil.addSubTitleForRightSections(box, Messages.getString("TouchObjectFrame.Label_graphic_upgrades"), 210);
		
		Label explain = new Label(Messages.getString("SettingsFrame.Label_graphics_upgrade_explain"));
		explain.getStyleClass().add("StandardLabel");
		explain.setWrapText(true);
		box.getChildren().add(explain);		
		VBox.setMargin(explain, new Insets(0,10,10,10));
		
		// An existing options container is reused, so references to it stay valid.
		if(graphicsUpgradeOptionsContainer == null) {
			graphicsUpgradeOptionsContainer = new VBox(5);
		}
		
		guPack = new ComboBox<>();
		guPack.getStyleClass().add("StandardComboBox");
		
		guPack.setPrefWidth(180);
		guPack.setMaxWidth(180);
		guPack.setMinWidth(180);
		
		// The list is filled first and "No Upgrade" is selected as the default.
		UpgradeApi.fillGraphicsUpdateList(guPack, 1);
		guPack.setValue("No Upgrade");
		// Looks up the model by the selected title. A found model is set up as the current
		// upgrade; when none is found the upgrade is cleared from the object and the tab shrinks
		// to 400.
		guPack.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
			BaseUpgradeModel model = UpgradeApi.getUpgradeModel(newValue);
			if(model != null) {
				// Returning when the ids match keeps updateVisuals, which sets this combo itself,
				// from having its freshly loaded settings cleared.
				if(model.getId() == currentTemporaryTouchObject.getGraphicsUpgradeId()) {
					return;
				}
				
				currentUpgrade = model;

				// Settings are reset and their widgets rebuilt before the new id is stored. The old
				// model's data is dropped; new data is written when
				// onSaveGraphicsUpgradeSettingsMessage arrives.
				currentTemporaryTouchObject.setGraphicsUpgradeData("");
				currentUpgrade.clearSettings();
				currentUpgrade.createSettingsVisuals(graphicsUpgradeOptionsContainer, 1, parentStage);
				currentTemporaryTouchObject.setGraphicsUpgradeId(model.getId());

				if(buttonGraphicsUpgradeContainer.isVisible()) {
					UpgradePopup.showWarning(2, model.getUpgradeWarningInfo(), false, false);
				}
				
				if(parentStage.getHeight() > 724) {
					JavaFXUtils.setNodeExactHeight(optionsTabPane, (int)(parentStage.getHeight()-124));
				} else {
					JavaFXUtils.setNodeExactHeight(optionsTabPane, 550);
				}
			} else {
				// With no model the options are cleared, the id is set to -1, the data to an empty
				// string and currentUpgrade to null.
				graphicsUpgradeOptionsContainer.getChildren().clear();
				currentTemporaryTouchObject.setGraphicsUpgradeId(-1);
				currentTemporaryTouchObject.setGraphicsUpgradeData("");
				currentUpgrade = null;
				JavaFXUtils.setNodeExactHeight(optionsTabPane, 400);
			}
		});		

		box.getChildren().add(guPack);
		VBox.setMargin(guPack, new Insets(0,0,0,10));
		box.getChildren().add(graphicsUpgradeOptionsContainer);
	}
	
	/**
	 * Scales the preview so the spanned button fits within 450 by 150. Example: real width 200
	 * over start span 2 gives a 100 px cell; 3 columns give width 300. A 100 px row with 2 rows
	 * gives height 200. The ratios are 0.67 and 1.33, so the scale is 1.33 and the preview is 225
	 * by 150.
	 */
	public void updatePreview() {
		final double MAX_HEIGHT = 150;
		final double MAX_WIDTH = 450;
		
		// The size of one grid cell comes from the button's real size divided by the span it
		// started with.
		double oneSizeX = currentRealButtonWidth / startSpanX;
		double oneSizeY = currentRealButtonHeight / startSpanY;

		// The cast applies to the cell size before the multiply, so a 100.7 px cell counts as 100
		// per column.
		double width = (int) oneSizeX * currentTemporaryTouchObject.getSpanColumns();
		double height = (int) oneSizeY * currentTemporaryTouchObject.getSpanRows();

		double maxedWidth = width / MAX_WIDTH;
		double maxedHeight = height / MAX_HEIGHT;
		// Taking the larger ratio makes the tighter limit decide; when both ratios are below 1 the
		// preview is scaled up instead, for example 90 by 75 becomes 180 by 150.
		double lowest = Math.max(maxedWidth, maxedHeight);

		height = height / lowest;
		width = width / lowest;
		
		JavaFXUtils.setNodeExactWidth(preview, (int)width);
		
		// The scale factor and the integer cell width are passed on to the preview's render.
		preview.setVisualsFrom(currentTemporaryTouchObject, (int) width, (int) height, -1, -1, false, lowest, (int) oneSizeX, 0);
	}

	/**
	 * Shows a font on the preview without storing it; the next updatePreview draws with the stored
	 * font again.
	 */
	public void temporaryShowDifferentFont(String fontname) {
		preview.setTempFont(fontname);
	}
		
	/**
	 * Stores a position from 1 to 3, syncs the selector and redraws.
	 */
	protected void switchTextPosition(int textPosition) {
		currentTemporaryTouchObject.setTextPosition(textPosition);
		updateVisuals();
		updatePreview();
	}
	
	/**
	 * Takes the stored alignment value (4 to 6), not a selector index.
	 */
	protected void switchTextAlignment(int textAlign) {
		currentTemporaryTouchObject.setTextAlignment(textAlign);
		updateVisuals();
		updatePreview();
	}
	
	/**
	 * Takes the stored direction value (1 to 3), not a selector index.
	 */
	protected void switchBgDirection(int directionType) {
		currentTemporaryTouchObject.setBackgroundDirection(directionType);
		updateVisuals();
		updatePreview();
	}
	
	/**
	 * Clears the multi-select manager and the selected flag on every press action and event, then
	 * refreshes the page.
	 */
	protected void clearSelection() {
		MultiActionSelectManager.getInstance().clearSelected();
		if(currentTemporaryTouchObject != null) {

			for (BaseAction action : currentTemporaryTouchObject.getActions()) {
				action.setSelected(false);	
			}
			
			for (BaseAction action : currentTemporaryTouchObject.getEvents()) {
				action.setSelected(false);	
			}
		}
		updateVisuals();
	}
	
	/**
	 * Rebuilds both on-hold boxes from the object: a filled slot shows the action, an empty slot
	 * shows the dashed placeholder.
	 */
	public void loadOnholdInList() {
		if(actionContainer != null) {
			actionContainer.getChildren().clear();
			if(currentTemporaryTouchObject.getHoldAction() != null) {
				
				Pane actionBody = null;				
				// The action's own hold layout is preferred; when it returns null the general
				// action layout is used.
				actionBody = currentTemporaryTouchObject.getHoldAction().getHoldLayout();
				if(actionBody == null) {
					actionBody = currentTemporaryTouchObject.getHoldAction().getActionLayout(10, 2, 2, 10, 10);
				}
				
				actionBody.setOnMouseClicked(new EventHandler<MouseEvent>() { 
					@Override
					public void handle(MouseEvent event) {
						// A primary double click opens the editor for the hold action; a secondary
						// click opens the delete menu.
						if(event.getClickCount() > 1 && event.getButton() == MouseButton.PRIMARY) {
							EditActionFactory.show(currentTemporaryTouchObject.getHoldAction(), parentStage);
						} else if(event.getButton() == MouseButton.SECONDARY) {
							createHoldActionContextMenu(false).show(parentStage.getScene().getWindow(),
									event.getScreenX(), event.getScreenY());
							event.consume();
						}							
					}
				});
				actionContainer.getChildren().add(actionBody);
				// The dashed border is removed when filled; the empty state restores it with a 100
				// px height and a 480 px minimum width.
				actionContainer.setStyle("");
				actionContainer.setAlignment(Pos.CENTER_LEFT);
				VBox.setMargin(actionContainer, new Insets(0,30,0,30));
			} else {
				Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_on_hold_action"));
				noActionLbl.setStyle("-fx-text-fill: #cccccc;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
				actionContainer.getChildren().add(noActionLbl);
				actionContainer.setStyle("-fx-border-color: #777777;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;-fx-pref-height: 100px;-fx-min-width: 480px;");
				actionContainer.setAlignment(Pos.CENTER);
			}
		}
		
		if(visualsContainer != null) {
			visualsContainer.getChildren().clear();
			if(currentTemporaryTouchObject.getHoldChangeVisualAction() != null) {
				// The visual change is drawn as a single action line with the on-hold variant; any
				// click on it opens the delete menu.
				HBox line = ActionApi.createActionLineWithoutLevels(currentTemporaryTouchObject.getHoldChangeVisualAction(),
						null, null, ActionListVariant.FOR_BUTTON_ONHOLD);
				line.setOnMouseClicked(new EventHandler<MouseEvent>() { 
					@Override
					public void handle(MouseEvent event) {
						createHoldActionContextMenu(true).show(parentStage.getScene().getWindow(),
								event.getScreenX(), event.getScreenY());
						event.consume();						
					}
				});				
				visualsContainer.getChildren().add(line);
				visualsContainer.setStyle("-fx-max-width: auto;");
				visualsContainer.setAlignment(Pos.CENTER_LEFT);
				VBox.setMargin(visualsContainer, new Insets(0,30,0,30));
			} else {
				Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_on_hold_visuals"));
				noActionLbl.setStyle("-fx-text-fill: #cccccc;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
				visualsContainer.getChildren().add(noActionLbl);
				visualsContainer.setStyle("-fx-border-color: #777777;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;-fx-pref-height: 100px;-fx-min-width: 480px;");
				visualsContainer.setAlignment(Pos.CENTER);
			}
		}
	}
	
	/**
	 * On the hold tab the boxes are rebuilt now; otherwise the current table redraws later on the
	 * FX thread.
	 */
	public void reloadActionsAndEvents() {
		if(onHoldContent != null && actionsPane.getSelectionModel().getSelectedIndex()==2) {
			loadOnholdInList();
		} else {
			Platform.runLater(() -> {	
				getCurrentActionsListView().redraw(); 
			});
		}
	}
	
	/**
	 * The flag picks which slot delete clears: true clears the visual change, false clears the
	 * hold action.
	 */
	private ContextMenu createHoldActionContextMenu(boolean isChangeVisualAction) {
		ContextMenu contextMenu = new ContextMenu();
		
		MenuItem deleteItem = new MenuItem();
		deleteItem.setText(Messages.getString("ActionsMenu_delete_action"));
		deleteItem.setOnAction(event -> {
			// The slot is cleared only after the user confirms, and updateVisuals then redraws the
			// boxes.
			if (MessageUtil.showYesNoMessage(Messages.getString("MainFrame.really_want_to_delete_action"))) {
				if(isChangeVisualAction) {
					currentTemporaryTouchObject.setHoldChangeVisualAction(null);
				} else {
					currentTemporaryTouchObject.setHoldAction(null);
				}
				updateVisuals();
			}
		});
		contextMenu.getItems().add(deleteItem);
		
		return contextMenu;
	}
	/**
	 * Hands a waiting action to the table of the current tab.
	 */
	@Subscribe
	public void onContinueAddActionMsg(ContinueAddActionMsg msg) {
		getCurrentActionsListView().processDelayedAction();
	}
	
	/**
	 * Serializes the current upgrade settings into the object and redraws the preview; it does
	 * nothing without an object or an upgrade.
	 */
	@Subscribe
	public void onSaveGraphicsUpgradeSettingsMessage(SaveGraphicsUpgradeSettingsMessage msg) {
		if(currentTemporaryTouchObject != null && currentUpgrade != null) {
			currentTemporaryTouchObject.setGraphicsUpgradeData(currentUpgrade.toJsonString());
			updatePreview();
		}
	}
	
	/**
	 * Deletes the selected items in the current table after the user confirms; on the hold tab
	 * there is no table, so nothing happens.
	 */
	@Override
	public void handleKeyDelete() {
		ActionsTableView view = getCurrentActionsListView();
		if(view != null && MessageUtil.showYesNoMessage(Messages.getString("MultiActionSelection.sure_to_delete_all_selected"))) {
			view.deleteSelectedItems();
		}
	}
	
	/**
	 * Returns false on the hold tab; otherwise returns whatever the table reports for clearing its
	 * selection.
	 */
	@Override
	public boolean handleKeyEsc() {
		ActionsTableView view = getCurrentActionsListView();
		if(view == null) {
			return false;
		}
		return view.doClearSelection();
	}
	
	/**
	 * Enter is not handled on this page.
	 */
	@Override
	public boolean handleEnter() {
		return false;
	}
	
	/**
	 * Copies the selected items of the current table, then clears every selection.
	 */
	@Override
	public void handleKeyCtrlC() {
		ActionsTableView list = getCurrentActionsListView();
		if(list != null) {
			list.copySelected(null);
			clearSelection();
		}		
	}

	/**
	 * Pastes into the current table only after the user confirms, then redraws it.
	 */
	@Override
	public void handleKeyCtrlV() {
		if(MessageUtil.showYesNoMessage(Messages.getString("MultiActionSelection.sure_to_paste_the_selected_actions"))) {
			ActionsTableView view = getCurrentActionsListView();
			if(view != null) {
				view.initiatePaste(99999);
				view.redraw();
			}
		}
	} 
	
	/**
	 * Select-all does nothing on the hold tab.
	 */
	@Override
	public void handleKeyCtrlA() {
		if(actionsPane.getSelectionModel().getSelectedIndex()==2) {
			return;
		}
		
		if(currentTemporaryTouchObject != null) {
			getCurrentActionsListView().doSelectAll();
		}
		updateVisuals();
	}

	/**
	 * Copies an icon that lies outside the icons folder into it under a time-based name, then
	 * writes both action tables back into the object.
	 */
	@Override
	public void prepareForSaving() {	
		boolean resizeIcon = true;
		// The test is a substring match of the icons folder in the path.
		if(!currentIconPath.isEmpty() && !currentIconPath.contains(Api.getIconsDir())) {
			String extension = ".png";
			// The extension defaults to .png; a lowercase match on ".jpg" gives .jpg, and ".gif"
			// is checked last so it wins; for example "a.JPG" becomes .jpg.
			if(currentIconPath.toLowerCase().contains(".jpg")) {
				extension = ".jpg";
			} 
			if(currentIconPath.toLowerCase().contains(".gif")) {
				extension = ".gif";
				resizeIcon = false;
			}
			// The file name is the current time in milliseconds plus the extension.
			String filename = new Date().getTime() + extension;
			String destinationPath = Api.getIconsDir() + File.separator + filename;

			try {				
				if(resizeIcon) {
					// Thumbnailator scales the image to fit 128 by 128 as ARGB.
					Thumbnails.of(currentIconPath)
						.size(128, 128)
						.imageType(BufferedImage.TYPE_INT_ARGB)
						.toFile(destinationPath);
				} else {
					// GIFs are copied unchanged with Guava Files.copy, without resizing.
					Files.copy(new File(currentIconPath), new File(destinationPath));
				}
				// Only the file name is stored, not the full path.
				currentTemporaryTouchObject.setImage(filename);
			} catch (IOException e) {
				destinationPath = "";
				Logger.get().logError("Edit Control", "Failed to copy icon: " + e.getLocalizedMessage());
			}
		}		

		// The tables hold the edited lists, so they are written back here before saving.
		currentTemporaryTouchObject.setActions(actionsTableView.getActions());
		currentTemporaryTouchObject.setEvents(eventsTableView.getActions());
	}
	
	/**
	 * Every press action of type HoldKeyPressEndAction in the press table whose id matches
	 * case-insensitively has its keys replaced, in order, by the given list.
	 */
	public void updateHoldPressEndWithId(String id, ArrayList<RawKeyInfo> buttons) {
		for(BaseAction action : actionsTableView.getActions()) {
			if(action instanceof HoldKeyPressEndAction) {
				HoldKeyPressEndAction endaction = (HoldKeyPressEndAction) action;
				if(endaction.getId().equalsIgnoreCase(id)) {
					endaction.getKeysToPress().clear();
					for(RawKeyInfo key : buttons) {
						endaction.addKeyValue(key);
					}
					endaction.resetActionLineViews();
				}
			}
		}
	}
	
	/**
	 * Places a chosen action by type and current tab: events always go to the event table; on tab
	 * 0 or 1 the item goes to that tab's table; on the hold tab it fills the visual change or the
	 * hold action.
	 */
	@Override
	public void onSelectedActionInfo(ActionInfo item) {
		if (item.isEvent()) {
			eventsTableView.addAction(item);
			// An event picked while the press tab is showing switches the view to the event tab so
			// the new entry is visible.
			if(getCurrentTab() == 0 && actionsPane != null && actionsPane.getSelectionModel() != null) {
				actionsPane.getSelectionModel().select(1);
			}
		} else if (getCurrentTab() == 0) {
			actionsTableView.addAction(item);
		} else if (getCurrentTab() == 1) {
			eventsTableView.addAction(item);
		} else {
			// A ChangeButtonVisualsAction fills the visual-change slot; anything else becomes the
			// hold action.
			if(item.getActionWindowClass() == ChangeButtonVisualsAction.class) {
				currentTemporaryTouchObject.setHoldChangeVisualAction(ActionApi.createActionFromInfo(item, item.getArgs()));
			} else {			
				if(item.getActionWindowClass() != null) {
					// Only window classes whose direct superclass is Stage or TPStage open a
					// creation window; that path returns before updateVisuals.
					if (item.getActionWindowClass().getSuperclass() == Stage.class ||
							item.getActionWindowClass().getSuperclass() == TPStage.class) {
						// Index -1 is appended to the arguments for the creation window.
						showCreationPopupForAction(item.getActionWindowClass(), item.getArgs(), item.getParams(), -1);
						return;
					} else {
						currentTemporaryTouchObject.setHoldAction(ActionApi.createActionFromInfo(item, item.getArgs()));
					}
				} else {
					currentTemporaryTouchObject.setHoldAction(ActionApi.createActionFromInfo(item, item.getArgs()));
				}
			}
	 		// Redraws the page so the filled slot shows.
	 		updateVisuals();
		}
	}
	
	/**
	 * Replaces the hold action and refreshes the page.
	 */
	public void setOnHoldAction(BaseAction a) {
		currentTemporaryTouchObject.setHoldAction(a);
		updateVisuals();
	}	
	
	/**
	 * True only while the on-hold tab is selected.
	 */
	public boolean isOnHoldViewActive() {
		if(getCurrentTab() == 2) {
			return true; 
		}
		return false;
	}
	
	/**
	 * Opens an action's creation window by reflection with the constructor (Stage, Object[]),
	 * owned by this stage and modal to it. Any failure is logged, with the stack's method names,
	 * instead of being thrown.
	 */
	@SuppressWarnings("unused")
	private void showCreationPopupForAction(Class<?> window, Object[] args, ArrayList<Pair<String, Object>> r, int index) {
		try {
			if (args == null) {
				args = new Object[0];
			}
			// The index is added as the last argument; for example, args [a, b] with index -1
			// become [a, b, -1], and null args become [-1].
			args = Arrays.copyOf(args, args.length + 1);
			args[args.length - 1] = index;
			
			Window w = parentStage;
			Constructor<?> cons = window.getConstructor(Stage.class, Object[].class);
			Object object = cons.newInstance(w, args);
			((Stage) object).initOwner(w);
			((Stage) object).initModality(Modality.WINDOW_MODAL);
			((Stage) object).show();
		} catch (Exception e1) {
			Logger.get().log("Edit Control", "Failed to create action edit window: " + e1.getLocalizedMessage());
			Logger.get().log("Edit Control", "Failed to create action edit window: " + e1.toString());
			StackTraceElement[] e = e1.getStackTrace();
			Logger.get().log("Edit Control", "Method history:");
			for (int i = 0; i < e.length - 1; i++) {
				Logger.get().log("Edit Control", "[" + i + "] " + e[i].getMethodName());
			} 			
		}
	}
	
	/**
	 * The action list type equals the current tab index, 0, 1 or 2.
	 */
	@Override
	public int getActionListType() {
		return getCurrentTab();
	}	
	
	/**
	 * Fills both tables from the object; prepareForSaving later writes the tables back.
	 */
	@Override
	protected void onTouchObjectSet(TouchObject tempObject) {
		actionsTableView.setActions(tempObject.getActions());
		eventsTableView.setActions(tempObject.getEvents());
	}
	
	/**
	 * Redraws both tables on the FX thread when the action color scheme changes.
	 */
	@Subscribe 
	public void onActionColorSchemaHasChangedMsg(ActionColorSchemaHasChangedMsg msg) {
		Platform.runLater(() -> {	
			if(actionsTableView != null) {
				actionsTableView.redraw();
			}
			if(eventsTableView != null) {
				eventsTableView.redraw();
			}
		});
	}
	
	/**
	 * Applies the renderer chosen by the message's index to both tables and redraws them on the FX
	 * thread.
	 */
	@Subscribe 
	public void onActionThemeHasChangedMsg(ActionThemeHasChangedMsg msg) {
		Platform.runLater(() -> {	
			if(actionsTableView != null) {
				actionsTableView.setCurrentRenderer(ThemeUtil.getActionRendererFromId(msg.getIndex()));
				actionsTableView.redraw();
			} 
			if(eventsTableView != null) {
				eventsTableView.setCurrentRenderer(ThemeUtil.getActionRendererFromId(msg.getIndex()));
				eventsTableView.redraw();
			}
		});
	}

	/**
	 * Saves the category control's state whenever a category expands.
	 */
	@Subscribe
	public void onCategoryExpandedEventMsg(CategoryExpandedEventMsg msg) {
		if(actionCategoryControl != null) {
			actionCategoryControl.save();
		}
	}
	
	public ActionsTableView getActionsTableView() {
		return actionsTableView;
	}
	
	public ActionsTableView getEventsTableView() {
		return eventsTableView;
	}
	
	/**
	 * Returns null on the hold tab, so callers must check for null.
	 */
	@Override
	public ActionsTableView getCurrentActionsListView() {
		if(getCurrentTab() == 0) {
			return actionsTableView;
		} else if(getCurrentTab() == 1) {
			return eventsTableView;
		} else {
			return null;
		}
	}
	
	public Node getPreview() {
		return preview;
	}
	
	public VBox getOnHoldView() {
		return onHoldContent;
	}
	
	/**
	 * Clears the alternate icon.
	 */
	@Override
	protected void clearAltIcon() {
		currentTemporaryTouchObject.setAltIcon("");
	}
	
	/**
	 * Opens the icon pack picker as an application-modal window; a chosen icon replaces the image,
	 * clears the alternate icon and redraws the preview.
	 */
	@Override
	protected void actionOpenIconPackFile() {
		SelectIconFromIconPackStage stage = new SelectIconFromIconPackStage(parentStage, (result) -> {
			setNewImage(result);
			clearAltIcon();
			updatePreview();
		});
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.initOwner(parentStage);
		stage.showScreenAware();
	}	

	/**
	 * Ends the loading phase, after which the action tab handlers respond to selection changes.
	 */
	@Override
	public void onFinishedLoading() {
		isLoading.set(false);
	}
}
