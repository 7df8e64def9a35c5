/*
 * Runs an undecorated JavaFX editor window that applies a user-built stack of image adjustments to
 * an icon file, previews the result, and saves it as a new numbered PNG. The adjustment list
 * starts from the touch object's stored adjustments, and the add menu, the move and delete row
 * buttons and the row listeners all edit it in place. After each change the rows are rebuilt and
 * the preview is redrawn from the original file, with the adjustments applied in list order.
 * Saving snapshots the preview view to disk, stores the adjustments and background color back on
 * the touch object, notifies the listener and deletes the previous numbered file.
 */
package app.upgrades.stages;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.TouchObject;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.frames.TPStage;
import app.frames.TouchButtonStage;
import app.upgrades.model.adjustments.ImageAdjustmentBlur;
import app.upgrades.model.adjustments.ImageAdjustmentCircleClip;
import app.upgrades.model.adjustments.ImageAdjustmentCircleColor;
import app.upgrades.model.adjustments.ImageAdjustmentColorBlend;
import app.upgrades.model.adjustments.ImageAdjustmentColorOverlay;
import app.upgrades.model.adjustments.ImageAdjustmentDropShadow;
import app.upgrades.model.adjustments.ImageAdjustmentGlow;
import app.upgrades.model.adjustments.ImageAdjustmentGradientOverlay;
import app.upgrades.model.adjustments.ImageAdjustmentGreyscale;
import app.upgrades.model.adjustments.ImageAdjustmentHueShift;
import app.upgrades.model.adjustments.ImageAdjustmentImageLayer;
import app.upgrades.model.adjustments.ImageAdjustmentImageLayerAdvanced;
import app.upgrades.model.adjustments.ImageAdjustmentModel;
import app.upgrades.model.adjustments.ImageAdjustmentOffset;
import app.upgrades.model.adjustments.ImageAdjustmentRectangleClip;
import app.upgrades.model.adjustments.ImageAdjustmentRectangleColor;
import app.upgrades.model.adjustments.ImageAdjustmentReplaceColor;
import app.upgrades.model.adjustments.ImageAdjustmentReplaceColorByGradient;
import app.upgrades.model.adjustments.ImageAdjustmentScale;
import app.upgrades.model.adjustments.ImageAdjustmentStroke;
import app.upgrades.model.adjustments.ImageAdjustmentTextLayer;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.ImageUtils;
import app.utils.JavaFXUtils;
import app.utils.StringUtils;
import app.utils.Tools;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

/**
 * One window edits one icon; the adjustments list is shared state that every menu, row button and
 * save step reads and changes.
 */
public class IconEditStage extends TPStage {

	/**
	 * Suffix used by createAlteredImagePath, so "icons/play.png" becomes "icons/play_v2.png".
	 */
	public static final String POSTFIX_ALTERED_IMAGE = "_v2";
	private static final int WIDTH_SETTINGS_BALLOON_FULL = 300;
	/**
	 * Path of the source icon; the preview is always rebuilt from this file, never from an earlier
	 * preview.
	 */
	private String originImagePath = "";
	private String alteredImagePath = "";
	private Scene scene;
	private BorderPane root;
	private double width = 1000;
	private double height = 800;
	private ImageView ivPreview = null;
	/**
	 * Ordered stack of adjustments; list order is the order in which updatePreview applies them.
	 */
	private ArrayList<ImageAdjustmentModel> adjustments = new ArrayList<ImageAdjustmentModel>();
	private VBox adjustmentsList = new VBox();
	private ScrollPane adjustmentsListScrollContainer = new ScrollPane();
	private StackPane previewContainer;
	private StackPane originalContainer;
	/**
	 * May be null, in which case no adjustments are loaded and none are written back on save.
	 */
	private TouchObject parentTouchObject = null;
	private BaseAction parentAction = null;
	/**
	 * Stays null until the preview background picker fires; createImage then falls back to the
	 * same default shown at start-up.
	 */
	private String currentPreviewBackgroundColor = null;
	/**
	 * Static handle to the window most recently opened; init sets it and every close path (save,
	 * cancel, title-bar close) resets it to null.
	 */
	public static IconEditStage ref = null;
	private IconEditorChangeListener listener = null;

	/**
	 * Same as the four-argument constructor, but also keeps a listener that createImage notifies
	 * after saving.
	 */
	public IconEditStage(String imagePath, Stage parent, TouchObject parentTouchObject, BaseAction parentAction, IconEditorChangeListener listener) {
		this.listener = listener;
		init(imagePath, parent, parentTouchObject, parentAction);
	}

	public IconEditStage(String imagePath, Stage parent, TouchObject parentTouchObject, BaseAction parentAction) {
		init(imagePath, parent, parentTouchObject, parentAction);
	}

	/**
	 * Order matters here: the paths and adjustments must be set before getMainSection builds the
	 * controls, because getEditOptions draws the rows and the preview from them straight away.
	 */
	public void init(String imagePath, Stage parent, TouchObject parentTouchObject, BaseAction parentAction) {
		ref = this;
		this.parentAction = parentAction;
		this.parentTouchObject = parentTouchObject;
		originImagePath = imagePath;
		createAlteredImagePath();
		// Runs before the UI is built so that the first updateAdjustmentLines and updatePreview
		// show the touch object's stored adjustments.
		loadAdjustments();

		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);
		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStageV2");
		stageContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());

		this.root = new BorderPane();
		// The first handler is the save action and the second is the cancel action; cancel closes
		// the window without writing anything.
		this.root.setBottom(JavaFXUtils.addActionBottomControls(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The image is written and the touch object is updated before the window closes,
				// so a parent TouchButtonStage refreshes from the new state.
				createImage(parent);
				ref = null;
				close();

				if (parent instanceof TouchButtonStage) {
					((TouchButtonStage) parent).updateVisualsV2(true);
					((TouchButtonStage) parent).updatePreview();
					((TouchButtonStage) parent).resendImage();
				}
			}
		}, new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				ref = null;
				close();
			}
		}));

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, "Edit Icon", new EventHandler<Event>() {
			/**
			 * @see javafx.event.EventHandler#handle(javafx.event.Event)
			 */
			@Override
			public void handle(Event event) {
				ref = null;
				close();
			}
		});

		setDraggable(titleBar);
		this.root.setTop(titleBar);

		// getMainSection must run after the title bar exists but before the scene is created; it
		// fills in ivPreview and the two image containers.
		this.root.setCenter(getMainSection());

		stageContainer.getChildren().add(this.root);
		this.scene = new Scene(stageContainer, this.width, this.height);
		this.scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(this.scene);

		// Places the 1000x800 window relative to the parent stage, using whatever point
		// Tools.getStartLocation returns.
		Point pos = Tools.getStartLocation(parent, this.width, this.height);
		setX(pos.x);
		setY(pos.y);
	}

	/**
	 * Copies the references into this window's own list, so adding, removing or reordering here
	 * does not change the touch object's list until save, although the model objects themselves
	 * are the same instances.
	 */
	private void loadAdjustments() {
		adjustments.clear();
		if (parentTouchObject != null && parentTouchObject.getIconAdjustments() != null) {
			for (ImageAdjustmentModel model : parentTouchObject.getIconAdjustments()) {
				adjustments.add(model);
			}
		}
	}

	private BorderPane getMainSection() {
		BorderPane pane = new BorderPane();
		// getImagesLayout has to run before getEditOptions, since getEditOptions styles
		// previewContainer and originalContainer and its updatePreview call needs ivPreview.
		pane.setTop(getImagesLayout());
		pane.setCenter(getEditOptions());
		return pane;
	}

	/**
	 * Builds the fixed-width row of original icon, arrow and preview; both image views load the
	 * same original file, and only the preview view is replaced later.
	 */
	private BorderPane getImagesLayout() {
		BorderPane pane = new BorderPane();

		StackPane centerPane = new StackPane();

		HBox imageFlow = new HBox();
		JavaFXUtils.setNodeExactWidth(imageFlow, 450);
		centerPane.getChildren().add(imageFlow);

		/* Original */
		VBox containerOrig = new VBox();
		JavaFXUtils.setNodeExactWidth(containerOrig, 150);
		Label lbloriginal = new Label(Messages.getString("IconEdit.title_original_icon"));
		lbloriginal.getStyleClass().add("panelSubTitle");
		containerOrig.getChildren().add(lbloriginal);

		originalContainer = new StackPane();
		VBox.setMargin(originalContainer, new Insets(10, 0, 30, 0));
		JavaFXUtils.setControlSize(originalContainer, 150, 150);
		containerOrig.getChildren().add(originalContainer);

		// The file path is turned into a file URI because the JavaFX Image constructor expects a
		// URL string.
		Image image = new Image((new File(originImagePath)).toURI().toString());
		ImageView imgvOriginal = new ImageView(image);
		VBox.setMargin(imgvOriginal, new Insets(10, 0, 30, 0));
		originalContainer.getChildren().add(imgvOriginal);

		imageFlow.getChildren().add(containerOrig);

		/* ARROW */
		Label arrow = new Label("➜");
		arrow.setStyle("-fx-font-size: 36px;-fx-text-fill: white;");
		arrow.setAlignment(Pos.CENTER);
		JavaFXUtils.setNodeExactWidth(arrow, 150);
		JavaFXUtils.setNodeExactHeight(arrow, 200);

		imageFlow.getChildren().add(arrow);

		/* PREVIEW */
		VBox container = new VBox();
		JavaFXUtils.setNodeExactWidth(container, 150);
		Label lblCurrent = new Label(Messages.getString("IconEdit.title_preview_icon"));
		lblCurrent.getStyleClass().add("panelSubTitle");
		container.getChildren().add(lblCurrent);

		previewContainer = new StackPane();
		VBox.setMargin(previewContainer, new Insets(10, 0, 30, 0));
		JavaFXUtils.setControlSize(previewContainer, 150, 150);
		container.getChildren().add(previewContainer);

		Image previewImage = new Image((new File(originImagePath)).toURI().toString());
		// Assigning ivPreview here switches on updatePreview, which returns early while this field
		// is still null.
		ivPreview = new ImageView(previewImage);
		VBox.setMargin(ivPreview, new Insets(10, 0, 30, 0));
		previewContainer.getChildren().add(ivPreview);

		imageFlow.getChildren().add(container);

		pane.setTop(centerPane);

		return pane;
	}

	/**
	 * Builds one menu entry whose id picks the adjustment type; ids outside 1 to 20 give an entry
	 * that does nothing. Each new model is built with null and appended at the end, so it is
	 * applied last in the preview.
	 */
	protected MenuItem getAdjustMenuItem(int id, String lbl) {
		MenuItem menuItem = new MenuItem();
		menuItem.setText(lbl);
		menuItem.setOnAction(event -> {
			// For example, id 9 appends an ImageAdjustmentScale, and then the rows and the preview
			// are redrawn to show it.
			switch (id) {
				case 1:
					adjustments.add(new ImageAdjustmentColorOverlay(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 2:
					adjustments.add(new ImageAdjustmentReplaceColor(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 3:
					adjustments.add(new ImageAdjustmentGradientOverlay(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 4:
					adjustments.add(new ImageAdjustmentGreyscale(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 5:
					adjustments.add(new ImageAdjustmentReplaceColorByGradient(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 6:
					adjustments.add(new ImageAdjustmentColorBlend(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 7:
					adjustments.add(new ImageAdjustmentBlur(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 8:
					adjustments.add(new ImageAdjustmentStroke(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 9:
					adjustments.add(new ImageAdjustmentScale(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 10:
					adjustments.add(new ImageAdjustmentDropShadow(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 11:
					adjustments.add(new ImageAdjustmentGlow(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 12:
					adjustments.add(new ImageAdjustmentImageLayer(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 13:
					adjustments.add(new ImageAdjustmentOffset(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 14:
					adjustments.add(new ImageAdjustmentImageLayerAdvanced(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 15:
					adjustments.add(new ImageAdjustmentTextLayer(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 16:
					adjustments.add(new ImageAdjustmentRectangleClip(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 17:
					adjustments.add(new ImageAdjustmentRectangleColor(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 18:
					adjustments.add(new ImageAdjustmentHueShift(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 19:
					adjustments.add(new ImageAdjustmentCircleColor(null));
					updateAdjustmentLines();
					updatePreview();
					break;
				case 20:
					adjustments.add(new ImageAdjustmentCircleClip(null));
					updateAdjustmentLines();
					updatePreview();
					break;
			}
		});
		return menuItem;
	}

	/**
	 * Builds the add button with its grouped context menu, the explanation text, the preview
	 * background color picker, and the scrollable list of adjustment rows, then draws the rows and
	 * the preview once.
	 */
	private VBox getEditOptions() {

		VBox listContainer = new VBox(20);
		BorderPane.setMargin(listContainer, new Insets(00, 20, 20, 20));

		/* ACTIONS > */
		HBox actionsList = new HBox(20);

		Button btnAddEvent = new Button("");
		HBox.setMargin(btnAddEvent, new Insets(18, 0, 0, 0));
		btnAddEvent.setGraphic(new ImageView(ImagePool.get().getImage("ic_plus.png", 32, 32)));
		btnAddEvent.getStyleClass().add("workspaceButton");
		JavaFXUtils.setNodeExactHeight(btnAddEvent, 42);
		btnAddEvent.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				ContextMenu addMenu = new ContextMenu();
				addMenu.getStyleClass().add("GenericContextMenu");
				addMenu.setStyle(AppThemeManager.get().getCurrentColorScheme());

				Menu colorMenu = new Menu(Messages.getString("IconEdit.option_group_color"));
				colorMenu.getItems().add(getAdjustMenuItem(1, Messages.getString("IconEdit.option_overlay")));
				colorMenu.getItems().add(getAdjustMenuItem(2, Messages.getString("IconEdit.option_replace_color")));
				colorMenu.getItems().add(getAdjustMenuItem(6, Messages.getString("IconEdit.option_blend")));
				colorMenu.getItems().add(getAdjustMenuItem(18, Messages.getString("IconEdit.option_hue_shift")));
				addMenu.getItems().add(colorMenu);

				Menu gradientMenu = new Menu(Messages.getString("IconEdit.option_group_gradient"));
				// The gradient entries reuse the overlay and replace-color labels from the color
				// group but map to ids 3 and 5, so the enclosing submenu is what tells them apart.
				gradientMenu.getItems().add(getAdjustMenuItem(3, Messages.getString("IconEdit.option_overlay")));
				gradientMenu.getItems().add(getAdjustMenuItem(5, Messages.getString("IconEdit.option_replace_color")));
				addMenu.getItems().add(gradientMenu);

				Menu shapeMenu = new Menu(Messages.getString("IconEdit.option_group_shape"));
				shapeMenu.getItems().add(getAdjustMenuItem(16, Messages.getString("IconEdit.option_rectangle_clip")));
				shapeMenu.getItems().add(getAdjustMenuItem(17, Messages.getString("IconEdit.option_rectangle_color")));
				shapeMenu.getItems().add(getAdjustMenuItem(20, Messages.getString("IconEdit.option_cirle_clip")));
				shapeMenu.getItems().add(getAdjustMenuItem(19, Messages.getString("IconEdit.option_cirle_color")));
				addMenu.getItems().add(shapeMenu);

				addMenu.getItems().add(getAdjustMenuItem(4, Messages.getString("IconEdit.option_grey_scale")));
				addMenu.getItems().add(getAdjustMenuItem(7, Messages.getString("IconEdit.option_blur")));
				addMenu.getItems().add(getAdjustMenuItem(8, Messages.getString("IconEdit.option_stroke")));
				addMenu.getItems().add(getAdjustMenuItem(9, Messages.getString("IconEdit.option_scale")));
				addMenu.getItems().add(getAdjustMenuItem(10, Messages.getString("IconEdit.option_dropshadow")));
				addMenu.getItems().add(getAdjustMenuItem(11, Messages.getString("IconEdit.option_glow")));
				addMenu.getItems().add(getAdjustMenuItem(12, Messages.getString("IconEdit.option_image_layer")));
				addMenu.getItems().add(getAdjustMenuItem(14, Messages.getString("IconEdit.option_image_layer") + "++"));
				addMenu.getItems().add(getAdjustMenuItem(13, Messages.getString("IconEdit.option_offset")));
				addMenu.getItems().add(getAdjustMenuItem(15, Messages.getString("Global.text")));

				// The menu opens at the current mouse pointer position on screen instead of being
				// anchored to the button.
				addMenu.show(btnAddEvent, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
			}
		});

		actionsList.getChildren().add(btnAddEvent);

		BorderPane.setMargin(actionsList, new Insets(10, 0, 20, 20));

		Label lblExplain = new Label(Messages.getString("IconEdit.explanation"));
		lblExplain.setWrapText(true);
		lblExplain.getStyleClass().add("StandardLabel");
		actionsList.getChildren().add(lblExplain);
		HBox.setMargin(lblExplain, new Insets(16, 0, 0, 0));

		VBox previewBgColorBox = new VBox();
		JavaFXUtils.setNodeExactWidth(previewBgColorBox, 250);
		Label lblPreviewColor = new Label(Messages.getString("IconEdit.label_preview_background_color"));
		lblPreviewColor.setStyle("	-fx-font-family: 'Oswald', Modern, sans-serif;" + "	-fx-text-fill: white;" + "	-fx-font-size: 12pt;" + "	-fx-padding: 0 0 0 10;" + "	-fx-text-alignment: left;" + "	-fx-alignment: center-left;");
		previewBgColorBox.getChildren().add(lblPreviewColor);

		ColorPicker previewBackgroundColorPicker = new ColorPicker();
		previewBackgroundColorPicker.setStyle("-fx-background-color: " + AppThemeManager.get().getCurrentTheme().getPanelControlColor() + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0;");
		// The chosen color is stored as an RGBA hex string and applied to both the original and
		// preview backgrounds, so the user sees both icons on the same background.
		previewBackgroundColorPicker.setOnAction(event -> {
			Platform.runLater(() -> {
				currentPreviewBackgroundColor = ColorUtil.colorWithAlphaToRgbaHex(previewBackgroundColorPicker.getValue());
				previewContainer.setStyle("-fx-background-color: " + currentPreviewBackgroundColor + ";" + "-fx-background-radius: 10 10 10 10;");
				originalContainer.setStyle("-fx-background-color: " + currentPreviewBackgroundColor + ";" + "-fx-background-radius: 10 10 10 10;");
			});
		});
		previewBgColorBox.getChildren().add(previewBackgroundColorPicker);
		VBox.setMargin(previewBackgroundColorPicker, new Insets(10, 10, 0, 10));

		actionsList.getChildren().add(previewBgColorBox);
		// The starting background is set on the picker and, directly, on both containers, so the
		// containers are styled even before the picker fires its action.
		previewBackgroundColorPicker.setValue(Color.web("#1e1e1e"));
		previewContainer.setStyle("-fx-background-color: #1e1e1e;" + "-fx-background-radius: 10 10 10 10;");
		originalContainer.setStyle("-fx-background-color: #1e1e1e;" + "-fx-background-radius: 10 10 10 10;");

		listContainer.getChildren().add(actionsList);

		/* ACTIONS LIST */
		adjustmentsListScrollContainer = new ScrollPane();
		adjustmentsListScrollContainer.setStyle("" + "-fx-background-color: #1e1e1e;" + "-fx-background: #1e1e1e;");
		adjustmentsList = new VBox(5);
		adjustmentsListScrollContainer.setContent(adjustmentsList);

		listContainer.getChildren().add(adjustmentsListScrollContainer);
		VBox.setMargin(adjustmentsListScrollContainer, new Insets(30, 0, 0, 0));

		// The first draw of rows and preview shows the adjustments loaded in init.
		updateAdjustmentLines();

		updatePreview();

		return listContainer;
	}

	/**
	 * Rebuilds the preview from the original file every time, so adjustments never build up across
	 * calls; an empty list shows an unchanged copy of the original.
	 */
	final void updatePreview() {
		if (ivPreview == null) {
			return;
		}

		// Reads the original from disk on every call; a missing file gives an image of zero size
		// to copy.
		Image image = new Image((new File(originImagePath)).toURI().toString());
		int w = (int) image.getWidth();
		int h = (int) image.getHeight();

		WritableImage out = new WritableImage(w, h);
		// The copy is replaced by ImageUtils.imageCopyToWritableImage, so that method decides the
		// size and pixels the adjustments start from.
		out = ImageUtils.imageCopyToWritableImage(image);

		// Each adjustment edits out in place and also gets the untouched original, so with overlay
		// then greyscale the greyscale step works on the overlaid pixels.
		for (ImageAdjustmentModel adjustment : adjustments) {
			adjustment.apply(out, image);
		}
		WritableImage finalOut = out;
		// The pixel work runs on the calling thread, and only the swap of the shown image is
		// posted to the FX thread.
		Platform.runLater(() -> {
			ivPreview.setImage(finalOut);
		});
	}

	/**
	 * Rebuilds all rows on the FX thread; each row captures its position when it is built, so any
	 * change to the list must call this again or later row actions will act on stale indices.
	 */
	private void updateAdjustmentLines() {
		Platform.runLater(() -> {
			adjustmentsList.getChildren().clear();
			// A one-element array holds the running row index inside the lambda; each row copies
			// its current value into its own final index.
			final int cnt[] = new int[] { 0 };
			for (ImageAdjustmentModel adjustment : adjustments) {
				// With three adjustments the rows get indexes 0, 1 and 2, and the delete, move-up
				// and move-down callbacks of the model at position 1 all act on index 1.
				final int index = cnt[0];
				ImageAdjustmentModel.OnImageAdjustmentListener listener = new IconEditStageAdjustmentListener(this, index);
				// Replaces any listener set on this model by an earlier rebuild, so only the
				// newest index is used.
				adjustment.setListener(listener);
				HBox container = new HBox();
				container.getChildren().add(getLineControls(index));

				container.getChildren().add(adjustment.getLine());
				adjustmentsList.getChildren().add(container);
				cnt[0] = cnt[0] + 1;
			}
		});
	}

	/**
	 * Builds the down, up and delete buttons for one row; they call the same index-based methods
	 * as the model listener, and those methods redraw the rows and the preview.
	 */
	private HBox getLineControls(int index) {
		HBox container = new HBox();
		Button btnDown = new Button();
		btnDown.setStyle("-fx-background-color: transparent;" + "-fx-background-radius: 0 0 0 10; " + "");
		btnDown.setGraphic(new ImageView(ImagePool.get().getImage("arrow_down.png", 16, 16)));
		btnDown.setOnAction(event -> {
			moveAdjustmentDownByIndex(index);
		});
		container.getChildren().add(btnDown);
		btnDown.setPadding(new Insets(8, 12, 8, 12));
		Button btnUp = new Button();
		btnUp.setStyle("-fx-background-color: transparent;" + "-fx-background-radius: 0 0 0 0; " + "");
		btnUp.setGraphic(new ImageView(ImagePool.get().getImage("arrow_up.png", 16, 16)));
		btnUp.setOnAction(event -> {
			moveAdjustmentUpByIndex(index);
		});
		container.getChildren().add(btnUp);
		btnUp.setPadding(new Insets(8, 12, 8, 12));
		Button btnDel = new Button();
		btnDel.setStyle("-fx-background-color: transparent;" + "-fx-background-radius: 0 0 10 0; " + "");
		btnDel.setGraphic(new ImageView(ImagePool.get().getImage("bckup_delete.png", 16, 16)));
		btnDel.setOnAction(event -> {
			deleteAdjustmentByIndex(index);
		});
		container.getChildren().add(btnDel);
		btnDel.setPadding(new Insets(8, 12, 8, 12));
		return container;
	}

	/**
	 * For index 0 nothing is swapped; for index 2 the entries at 2 and 1 trade places. In both
	 * cases the rows and the preview are redrawn.
	 */
	final void moveAdjustmentUpByIndex(int indx) {
		if (indx - 1 >= 0)
			Collections.swap(adjustments, indx, indx - 1);
		updateAdjustmentLines();
		updatePreview();
	}

	/**
	 * With three adjustments, index 2 fails the check (3 > 3 is false), so the last entry stays
	 * put; index 0 trades places with index 1.
	 */
	final void moveAdjustmentDownByIndex(int indx) {
		if (adjustments.size() > (indx + 1))
			Collections.swap(adjustments, indx, indx + 1);
		updateAdjustmentLines();
		updatePreview();
	}

	/**
	 * The index must be within the current list, or ArrayList.remove throws before anything is
	 * redrawn.
	 */
	final void deleteAdjustmentByIndex(int indx) {
		adjustments.remove(indx);
		updateAdjustmentLines();
		updatePreview();
	}

	/**
	 * Replaces every ".png" or ".jpg" substring in the path, not only the extension; "a/icon.png"
	 * gives "a/icon_v2.png".
	 */
	private void createAlteredImagePath() {
		alteredImagePath = originImagePath.replace(".png", POSTFIX_ALTERED_IMAGE + ".png").replace(".jpg", POSTFIX_ALTERED_IMAGE + ".jpg");
	}

	/**
	 * Saves the preview as a new numbered PNG next to the original, caps its size at 128 pixels,
	 * reports the path to the listener, and removes the previous numbered file.
	 */
	protected void createImage(Stage parent) {

		// Falls back to the same default background as the picker so that Color.web always gets a
		// valid string.
		if (currentPreviewBackgroundColor == null) {
			currentPreviewBackgroundColor = "#1e1e1e";
		}

		// Hands the editor's list and background color to the touch object before the file is
		// written, so they are stored even if writing fails.
		if (parentTouchObject != null) {
			parentTouchObject.setImageAdjustmentInfo(Color.web(currentPreviewBackgroundColor), adjustments);
		}

		File originalImageFile = new File(originImagePath);
		String filename = originalImageFile.getName();

		// Both values are looked up by the file name alone; the returned name is resolved in the
		// original's folder when it is deleted at the end.
		String lastVersionImageFile = Tools.getLatestAlteredImage(filename);
		int lastVersion = Tools.getLatestAlteredImageCounter(filename);

		// A counter below 1 starts numbering at 1; otherwise the next number is used, so a counter
		// of 4 gives 5.
		if (lastVersion < 1) {
			lastVersion = 1;
		} else {
			lastVersion++;
		}
		// For "icon.png" with version 5 the name is "ia_icon_v" + StringUtils.prefix("0", 3, "5")
		// + ".png"; only ".png" is removed from the base name, so a ".jpg" source keeps its
		// extension inside the name.
		final String augmentedFilename = "ia_" + filename.replace(".png", "") + "_v" + StringUtils.prefix("0", 3, "" + lastVersion) + ".png";
		File newImageFile = new File(originalImageFile.getParentFile() + File.separator + augmentedFilename);

		SnapshotParameters snapshotParams = new SnapshotParameters();
		snapshotParams.setFill(Color.web("transparent"));
		// Snapshots the preview ImageView as drawn, with a transparent fill, so the preview
		// background color is not baked into the saved file.
		Image imagePreview = ivPreview.snapshot(snapshotParams, null);
		try {
			// A failed write is logged and the method stops here, skipping the resize, the listener
			// call and the deletion below.
			ImageIO.write(SwingFXUtils.fromFXImage(imagePreview, null), "png", newImageFile);
		} catch (IOException e) {
			Logger.get().logError("Icon Editor", "Could not save the edits on the image. Please restart Touch Portal fully and try again.");
			return;
		}

		/* If the image is over 128x128 then resize it. */
		if (imagePreview.getHeight() > 128 || imagePreview.getWidth() > 128) {
			try {
				Thumbnails.of(newImageFile).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(newImageFile);
			} catch (IOException e) {
				Logger.get().log("TP_TEST", "Failed at resizing: " + e.getMessage());
			}
		}
		// The listener receives the absolute path and the editor's live list, not a copy.
		if (listener != null) {
			listener.onSaved(newImageFile.getAbsolutePath(), adjustments);
		}

		// The previous numbered file is deleted only when the new file is on disk, so a failed
		// save never removes the last good version.
		if (newImageFile.exists()) {
			/* OK, we can now delete! */
			File fileForDeletion = new File(originalImageFile.getParentFile() + File.separator + lastVersionImageFile);
			fileForDeletion.delete();
		}
	}

	/**
	 * Replaces the stack with the given models in order and redraws the preview; an empty list
	 * shows the original unchanged.
	 */
	public void setIconAdjustments(ArrayList<ImageAdjustmentModel> iconAdjustments) {
		adjustments.clear();
		adjustments.addAll(iconAdjustments);
		updateAdjustmentLines();
		updatePreview();
	}

	/**
	 * Notified by createImage after a save with the new file's absolute path and the current
	 * adjustment list.
	 */
	public interface IconEditorChangeListener {
		void onSaved(String path, ArrayList<ImageAdjustmentModel> adjustments);
	}
}
