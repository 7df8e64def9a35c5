/*
 * Builds an undecorated editor window that shows an icon file beside a live preview of it after an
 * ordered list of adjustment models has been applied. Adding, moving or deleting an adjustment
 * changes the adjustments list. Each such change is followed by updateAdjustmentLines, which
 * rebuilds one control row per adjustment, and by updatePreview, which reloads the icon from disk
 * and runs every adjustment over a copy in list order. The preview ImageView and the two
 * background containers are created in getImagesLayout and must exist before getEditOptions runs.
 * Saving hands the list to the IconEditorV2ChangeListener, while createImage writes the rendered
 * preview as a new numbered PNG next to the original and deletes the earlier one.
 */
package app.upgrades.stages;

import app.core.logging.Logger;
import app.core.objects.EditableImage;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.frames.TPStage;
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
import javafx.util.Pair;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

public class IconEditStageV2 extends TPStage {
	public static final String POSTFIX_ALTERED_IMAGE = "_v2";
	private static final int WIDTH_SETTINGS_BALLOON_FULL = 300;
	/**
	 * Edge lengths in pixels for the two output modes; createImage shrinks the written file to fit
	 * inside the current mode's square.
	 */
	private static final int MODE_SIZE_128 = 128;
	private static final int MODE_SIZE_256 = 256;
	private Scene scene;
	private BorderPane root;

	/**
	 * Initial scene size, also passed to Tools.getStartLocation to place the window.
	 */
	private double width = 1000;
	private double height = 800;
	/**
	 * Output size mode, either MODE_SIZE_128 or 256. Only a 256 by 256 source switches it to 256
	 * in the constructor, and it drives both the display box size and the resize in createImage.
	 */
	private int mode = MODE_SIZE_128;

	/**
	 * Stays null until getImagesLayout runs, and updatePreview returns early while it is null.
	 */
	private ImageView ivPreview = null;
	/**
	 * Working list in application order, so index 0 is applied first. Row controls refer to
	 * entries by their position, which is why every change to it is followed by a rebuild of the
	 * rows.
	 */
	private ArrayList<ImageAdjustmentModel> adjustments = new ArrayList<>();
	private VBox adjustmentsList = new VBox();
	private ScrollPane adjustmentsListScrollContainer = new ScrollPane();

	private StackPane previewContainer;
	private StackPane originalContainer;
	/**
	 * Rgba hex chosen in the picker, null until the user picks one; createImage falls back to
	 * "#1e1e1e" when it is still null.
	 */
	private String currentPreviewBackgroundColor = null;
	/**
	 * Static reference to the open editor, set in the constructor and cleared by every close path
	 * (save, cancel and the title bar close).
	 */
	public static IconEditStageV2 ref = null;
	private IconEditorV2ChangeListener listener = null;
	/**
	 * Source icon; its file path is reread every time a preview is rendered, and its resolution
	 * picks the mode.
	 */
	private EditableImage originalImage = null;

	public IconEditStageV2(EditableImage image, Stage parent,
			IconEditorV2ChangeListener listener) {
		this.listener = listener;
		originalImage = image;

		// Only exactly 256 by 256 selects mode 256; 128 by 128 or any other size keeps the default
		// 128 mode.
		Pair<Integer, Integer> resolution = originalImage
				.getResolutionOriginalImage();
		if (resolution.getKey() == 256 && resolution.getValue() == 256) {
			mode = MODE_SIZE_256;
		}
		this.ref = this;

		// The models are copied into this editor's own list, so reordering or deleting here
		// doesn't change the image's list; the model objects themselves are the same instances. A
		// null list leaves the editor empty.
		if (image.getAdjustments() != null) {
			for (ImageAdjustmentModel model : image.getAdjustments()) {
				this.adjustments.add(model);
			}
		}

		initStyle(StageStyle.UNDECORATED);
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStageV2");

		stageContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());

		root = new BorderPane();

		// bottom part
		root.setBottom(JavaFXUtils.addActionBottomControls(
				new EventHandler<ActionEvent>() {

					// Save passes the live adjustments list to the listener, then clears the
					// static reference and closes the window.
					@Override
					public void handle(ActionEvent event) {
						if (listener != null) {
							listener.onSaved(adjustments);
						}

						IconEditStageV2.ref = null;

						IconEditStageV2.this.close();
					}
				}, new EventHandler<ActionEvent>() {

					// Cancel closes without notifying the listener, so none of the edits are
					// reported.
					@Override
					public void handle(ActionEvent event) {
						IconEditStageV2.ref = null;
						IconEditStageV2.this.close();
					}
				}));

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, "Edit Icon",
				new EventHandler<Event>() {

					@Override
					public void handle(Event event) {
						IconEditStageV2.ref = null;
						IconEditStageV2.this.close();
					}
				});
		setDraggable(titleBar);

		root.setTop(titleBar);

		// getMainSection builds the images before the edit options. That order matters because
		// getEditOptions styles previewContainer and originalContainer and calls updatePreview,
		// which needs ivPreview.
		root.setCenter(getMainSection());

		stageContainer.getChildren().add(root);

		scene = new Scene(stageContainer, width, height);
		scene.setFill(Color.valueOf("#1e1e1e"));

		setScene(scene);

		// The window is placed at a point computed by Tools.getStartLocation from the parent and
		// the scene size.
		Point pos = Tools.getStartLocation(parent, width, height);

		setX(pos.x);
		setY(pos.y);
	}

	private BorderPane getMainSection() {
		BorderPane pane = new BorderPane();

		pane.setTop(getImagesLayout());
		pane.setCenter(getEditOptions());

		return pane;
	}

	private BorderPane getImagesLayout() {
		BorderPane pane = new BorderPane();

		// Display box side is 150 for mode 128 and 280 for mode 256. The row is two boxes plus the
		// 150 wide arrow, e.g. 150 + 2 * 150 = 450, or 150 + 2 * 280 = 710.
		int modeSize = 150;
		if (mode == MODE_SIZE_256) {
			modeSize = 280;
		}

		StackPane centerPane = new StackPane();
		HBox imageFlow = new HBox();
		JavaFXUtils.setNodeExactWidth(imageFlow, 150 + (2 * modeSize));
		centerPane.getChildren().add(imageFlow);
		{

			VBox containerOrig = new VBox();
			JavaFXUtils.setNodeExactWidth(containerOrig, modeSize);

			Label lbloriginal = new Label(
					Messages.getString("IconEdit.title_original_icon"));
			lbloriginal.getStyleClass().add("panelSubTitle");

			containerOrig.getChildren().add(lbloriginal);

			originalContainer = new StackPane();
			VBox.setMargin(originalContainer, new Insets(10, 0, 30, 0));
			JavaFXUtils.setControlSize(originalContainer, modeSize, modeSize);
			containerOrig.getChildren().add(originalContainer);

			// The original is loaded at its file size and is never changed afterwards.
			Image image = new Image(
					new File(originalImage.getIconPath()).toURI().toString());
			ImageView imgvOriginal = new ImageView(image);
			VBox.setMargin(imgvOriginal, new Insets(10, 0, 30, 0));
			originalContainer.getChildren().add(imgvOriginal);

			imageFlow.getChildren().add(containerOrig);
		}

		{
			Label arrow = new Label("\u279c");
			arrow.setStyle("-fx-font-size: 36px;-fx-text-fill: white;");
			arrow.setAlignment(Pos.CENTER);
			JavaFXUtils.setNodeExactWidth(arrow, 150);
			JavaFXUtils.setNodeExactHeight(arrow, modeSize);

			imageFlow.getChildren().add(arrow);
		}

		{
			VBox container = new VBox();
			JavaFXUtils.setNodeExactWidth(container, modeSize);

			Label lblCurrent = new Label(
					Messages.getString("IconEdit.title_preview_icon"));
			lblCurrent.getStyleClass().add("panelSubTitle");

			container.getChildren().add(lblCurrent);

			previewContainer = new StackPane();
			VBox.setMargin(previewContainer, new Insets(10, 0, 30, 0));
			JavaFXUtils.setControlSize(previewContainer, modeSize, modeSize);
			container.getChildren().add(previewContainer);

			// The preview starts as an unaltered load of the same file, and updatePreview replaces
			// its image later.
			Image image = new Image(
					new File(originalImage.getIconPath()).toURI().toString());
			ivPreview = new ImageView(image);
			VBox.setMargin(ivPreview, new Insets(10, 0, 30, 0));
			previewContainer.getChildren().add(ivPreview);

			imageFlow.getChildren().add(container);
		}
		pane.setTop(centerPane);
		return pane;
	}

	/**
	 * Returns a menu entry whose action appends a freshly built adjustment of the type picked by
	 * id (1 to 20), each created with null, then rebuilds the rows and re-renders the preview. New
	 * entries go to the end of the list, so they are applied last. An id outside 1 to 20 adds
	 * nothing.
	 */
	protected MenuItem getAdjustMenuItem(int id, String lbl) {
		MenuItem menuItem = new MenuItem();
		menuItem.setText(lbl);
		menuItem.setOnAction(event -> {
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
			default:
				break;
			}
		});
		return menuItem;
	}

	private VBox getEditOptions() {
		VBox listContainer = new VBox(20);
		BorderPane.setMargin(listContainer, new Insets(0, 20, 20, 20));

		HBox actionsList = new HBox(20);
		{
			// add button
			Button btnAddEvent = new Button("");
			HBox.setMargin(btnAddEvent, new Insets(18, 0, 0, 0));
			btnAddEvent.setGraphic(
					new ImageView(ImagePool.get().getImage("ic_plus.png", 32, 32)));
			btnAddEvent.getStyleClass().add("workspaceButton");

			JavaFXUtils.setNodeExactHeight(btnAddEvent, 42);
			btnAddEvent.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					// A new context menu is built on each click, so labels and theme styling are
					// read fresh every time. The overlay and replace-color labels appear under
					// both the color and the gradient submenus, but each maps to a different id.
					ContextMenu addMenu = new ContextMenu();
					addMenu.getStyleClass().add("GenericContextMenu");
					addMenu.setStyle(AppThemeManager.get().getCurrentColorScheme());

					{
						Menu colorMenu = new Menu(
								Messages.getString("IconEdit.option_group_color"));

						colorMenu.getItems().add(getAdjustMenuItem(1,
								Messages.getString("IconEdit.option_overlay")));
						colorMenu.getItems()
								.add(getAdjustMenuItem(2, Messages.getString(
										"IconEdit.option_replace_color")));
						colorMenu.getItems().add(getAdjustMenuItem(6,
								Messages.getString("IconEdit.option_blend")));
						colorMenu.getItems()
								.add(getAdjustMenuItem(18, Messages.getString(
										"IconEdit.option_hue_shift")));

						addMenu.getItems().add(colorMenu);
					}
					{
						Menu gradientMenu = new Menu(
								Messages.getString("IconEdit.option_group_gradient"));

						gradientMenu.getItems().add(getAdjustMenuItem(3, Messages.getString(
								"IconEdit.option_overlay")));
						gradientMenu.getItems()
								.add(getAdjustMenuItem(5, Messages.getString(
										"IconEdit.option_replace_color")));

						addMenu.getItems().add(gradientMenu);
					}
					{
						Menu shapeMenu = new Menu(
								Messages.getString("IconEdit.option_group_shape"));

						shapeMenu.getItems()
								.add(getAdjustMenuItem(16, Messages.getString(
										"IconEdit.option_rectangle_clip")));
						shapeMenu.getItems()
								.add(getAdjustMenuItem(17, Messages.getString(
										"IconEdit.option_rectangle_color")));
						shapeMenu.getItems().add(getAdjustMenuItem(20,
								Messages.getString("IconEdit.option_cirle_clip")));
						shapeMenu.getItems().add(getAdjustMenuItem(19,
								Messages.getString("IconEdit.option_cirle_color")));

						addMenu.getItems().add(shapeMenu);
					}

					addMenu.getItems().add(getAdjustMenuItem(4,
							Messages.getString("IconEdit.option_grey_scale")));
					addMenu.getItems().add(getAdjustMenuItem(7,
							Messages.getString("IconEdit.option_blur")));
					addMenu.getItems().add(getAdjustMenuItem(8,
							Messages.getString("IconEdit.option_stroke")));
					addMenu.getItems().add(getAdjustMenuItem(9,
							Messages.getString("IconEdit.option_scale")));
					addMenu.getItems().add(getAdjustMenuItem(10,
							Messages.getString("IconEdit.option_dropshadow")));
					addMenu.getItems().add(getAdjustMenuItem(11,
							Messages.getString("IconEdit.option_glow")));
					addMenu.getItems().add(getAdjustMenuItem(12, Messages.getString(
							"IconEdit.option_image_layer")));
					addMenu.getItems().add(getAdjustMenuItem(14, Messages.getString(
							"IconEdit.option_image_layer") + "++"));
					addMenu.getItems().add(getAdjustMenuItem(13,
							Messages.getString("IconEdit.option_offset")));
					addMenu.getItems().add(
							getAdjustMenuItem(15, Messages.getString("Global.text")));

					// The menu is anchored to the add button and shown at the current mouse
					// pointer position read through AWT.
					addMenu.show(btnAddEvent,
							MouseInfo.getPointerInfo().getLocation().x,
							MouseInfo.getPointerInfo().getLocation().y);
				}
			});

			actionsList.getChildren().add(btnAddEvent);
		}

		BorderPane.setMargin(actionsList, new Insets(10, 0, 20, 20));
		Label lblExplain = new Label(
				Messages.getString("IconEdit.explanation"));
		lblExplain.setWrapText(true);
		lblExplain.getStyleClass().add("StandardLabel");
		actionsList.getChildren().add(lblExplain);
		HBox.setMargin(lblExplain, new Insets(16, 0, 0, 0));

		{
			// background visual helper
			VBox previewBgColorBox = new VBox();
			JavaFXUtils.setNodeExactWidth(previewBgColorBox, 250);

			Label lblPreviewColor = new Label(Messages
					.getString("IconEdit.label_preview_background_color"));
			lblPreviewColor.setStyle("\t-fx-font-family: 'Oswald', Modern, sans-serif;"
					+ "\t-fx-text-fill: white;"
					+ "\t-fx-font-size: 12pt;"
					+ "\t-fx-padding: 0 0 0 10;"
					+ "\t-fx-text-alignment: left;"
					+ "\t-fx-alignment: center-left;");
			previewBgColorBox.getChildren().add(lblPreviewColor);

			ColorPicker previewBackgroundColorPicker = new ColorPicker();
			previewBackgroundColorPicker
					.setStyle("-fx-background-color: "
							+ AppThemeManager
									.get().getCurrentTheme()
									.getPanelControlColor()
							+ ";"
							+ "-fx-background-radius: 10 10 10 10;"
							+ "-fx-border-width: 0;");
			// Converts the picked color to rgba hex and paints both image containers with it, so
			// the original and the preview are compared on the same background. The value is also
			// kept for createImage.
			previewBackgroundColorPicker.setOnAction(event -> {
				Platform.runLater(() -> {
					currentPreviewBackgroundColor = ColorUtil.colorWithAlphaToRgbaHex(
							previewBackgroundColorPicker.getValue());
					previewContainer.setStyle("-fx-background-color: "
							+ currentPreviewBackgroundColor
							+ ";-fx-background-radius: 10 10 10 10;");
					originalContainer.setStyle("-fx-background-color: "
							+ currentPreviewBackgroundColor
							+ ";-fx-background-radius: 10 10 10 10;");
				});
			});
			previewBgColorBox.getChildren().add(previewBackgroundColorPicker);
			VBox.setMargin(previewBackgroundColorPicker, new Insets(10, 10, 0, 10));

			actionsList.getChildren().add(previewBgColorBox);

			// The picker and both containers start on "#1e1e1e", the same value as the scene fill.
			previewBackgroundColorPicker.setValue(Color.web("#1e1e1e"));

			previewContainer
					.setStyle("-fx-background-color: #1e1e1e;-fx-background-radius: 10 10 10 10;");
			originalContainer
					.setStyle("-fx-background-color: #1e1e1e;-fx-background-radius: 10 10 10 10;");
		}

		listContainer.getChildren().add(actionsList);

		// list

		adjustmentsListScrollContainer = new ScrollPane();
		adjustmentsListScrollContainer
				.setStyle("-fx-background-color: #1e1e1e;"
						+ "-fx-background: #1e1e1e;");

		adjustmentsList = new VBox(5);
		adjustmentsListScrollContainer.setContent(adjustmentsList);
		listContainer.getChildren().add(adjustmentsListScrollContainer);
		VBox.setMargin(adjustmentsListScrollContainer, new Insets(30, 0, 0, 0));

		// First render of the rows and the preview for adjustments passed in through the
		// constructor.
		updateAdjustmentLines();
		updatePreview();

		return listContainer;

	}

	/**
	 * Reloads the icon file, copies it into a writable image and lets each adjustment draw into
	 * that copy in list order, passing the untouched original as the second argument. Each step
	 * sees the output of the previous ones, so moving an entry changes the result. Rendering runs
	 * on the calling thread, and only the final setImage is queued on the JavaFX thread.
	 */
	final void updatePreview() {
		if (ivPreview == null) {
			return;
		}

		Image image = new Image(
				new File(originalImage.getIconPath()).toURI().toString());
		final int w = (int) image.getWidth();
		final int h = (int) image.getHeight();

		WritableImage out = new WritableImage(w, h);

		out = ImageUtils.imageCopyToWritableImage(image);
		for (ImageAdjustmentModel adjustment : adjustments) {
			adjustment.apply(out, image);
		}

		WritableImage result = out;
		Platform.runLater(() -> {
			ivPreview.setImage(result);
		});
	}

	// View updater
	private void updateAdjustmentLines() {
		// Rebuilds all rows on the JavaFX thread. Each adjustment gets a new listener that
		// captures its current position, which is why every move or delete must trigger this
		// rebuild; otherwise the captured indexes would point at the wrong entries.
		Platform.runLater(() -> {
			adjustmentsList.getChildren().clear();
			int cnt = 0;
			for (ImageAdjustmentModel adjustment : adjustments) {
				final int index = cnt;

				ImageAdjustmentModel.OnImageAdjustmentListener listener = new IconEditStageV2AdjustmentListener(this, index);
				adjustment.setListener(listener);

				// Each row is the move and delete buttons followed by the adjustment's own line
				// node.
				HBox container = new HBox();
				container.getChildren().add(getLineControls(index));
				container.getChildren().add(adjustment.getLine());
				adjustmentsList.getChildren().add(container);

				cnt++;
			}
		});

	}

	/**
	 * Builds the down, up and delete buttons for the row at index. The index is fixed when the row
	 * is built and is refreshed only by the next rebuild.
	 */
	private HBox getLineControls(int index) {
		HBox container = new HBox();
		{
			Button btnDown = new Button();
			btnDown.setStyle(
					"-fx-background-color: transparent;-fx-background-radius: 0 0 0 10; ");
			btnDown.setGraphic(new ImageView(
					ImagePool.get().getImage("arrow_down.png", 16, 16)));
			btnDown.setOnAction(event -> {
				moveAdjustmentDownByIndex(index);
			});
			container.getChildren().add(btnDown);
			btnDown.setPadding(new Insets(8, 12, 8, 12));
		}
		{
			Button btnUp = new Button();
			btnUp.setStyle(
					"-fx-background-color: transparent;-fx-background-radius: 0 0 0 0; ");
			btnUp.setGraphic(new ImageView(
					ImagePool.get().getImage("arrow_up.png", 16, 16)));
			btnUp.setOnAction(event -> {
				moveAdjustmentUpByIndex(index);
			});
			container.getChildren().add(btnUp);
			btnUp.setPadding(new Insets(8, 12, 8, 12));
		}
		{
			Button btnDel = new Button();
			btnDel.setStyle(
					"-fx-background-color: transparent;-fx-background-radius: 0 0 10 0; ");
			btnDel.setGraphic(new ImageView(
					ImagePool.get().getImage("bckup_delete.png", 16, 16)));
			btnDel.setOnAction(event -> {
				deleteAdjustmentByIndex(index);
			});
			container.getChildren().add(btnDel);
			btnDel.setPadding(new Insets(8, 12, 8, 12));
		}

		return container;
	}

	/**
	 * Swaps with the previous entry. At index 0 nothing moves, but the rows and the preview are
	 * still refreshed. Example: [A, B, C] with index 2 gives [A, C, B].
	 */
	final void moveAdjustmentUpByIndex(int indx) {
		if (indx - 1 >= 0) {
			Collections.swap(adjustments, indx, indx - 1);
		}
		updateAdjustmentLines();
		updatePreview();
	}

	/**
	 * Swaps with the next entry only when one exists. For the last index, e.g. 2 in a list of 3,
	 * size 3 is not greater than 3, so nothing moves.
	 */
	final void moveAdjustmentDownByIndex(int indx) {
		if (adjustments.size() > indx + 1) {
			Collections.swap(adjustments, indx, indx + 1);
		}
		updateAdjustmentLines();
		updatePreview();
	}

	/**
	 * Removes by position and refreshes. The index must be valid for the list as it was when the
	 * rows were last built.
	 */
	final void deleteAdjustmentByIndex(int indx) {
		adjustments.remove(indx);
		updateAdjustmentLines();
		updatePreview();
	}

	/**
	 * Writes the current preview as a new versioned PNG beside the original and shrinks it to the
	 * mode size if needed. It then reports the adjustments to the listener and deletes the
	 * previously saved version.
	 */
	protected void createImage(Stage parent) {
		if (currentPreviewBackgroundColor == null) {
			currentPreviewBackgroundColor = "#1e1e1e";
		}

		File originalImageFile = new File(originalImage.getIconPath());
		String filename = originalImageFile.getName();
		String lastVersionImageFile = Tools.getLatestAlteredImage(filename);
		int lastVersion = Tools.getLatestAlteredImageCounter(filename);

		// A counter below 1 becomes 1, and any other value is incremented, e.g. 4 becomes 5.
		if (lastVersion < 1) {
			lastVersion = 1;
		} else {
			lastVersion++;
		}

		// The name is "ia_", then the original name with every ".png" removed, then "_v", then the
		// counter passed through StringUtils.prefix with "0" and 3, then ".png".
		String augmentedFilename = "ia_"
				+ filename.replace(".png", "") 
				+ "_v" + StringUtils.prefix("0", 3, "" + lastVersion)
				+ ".png";

		File newImageFile = new File(
				originalImageFile.getParentFile() + File.separator + augmentedFilename);

		// A transparent fill keeps the snapshot's empty pixels transparent. Only the ImageView is
		// captured, so the containers' background color is not written.
		SnapshotParameters sp2 = new SnapshotParameters();
		sp2.setFill(Color.web("transparent"));
		Image imagePreview = ivPreview.snapshot(sp2, null);
		// A write failure is only logged, and the method carries on.
		try {
			ImageIO.write(SwingFXUtils.fromFXImage(imagePreview, null), "png",
					newImageFile);

		} catch (IOException e) {
			Logger.get().logError("Icon Editor",
					"Could not save the edits on the image. Please restart Tilemark Panel fully and try again.");
		}

		{
			// resize to mode
			switch (mode) {
			// Shrinks the written file in place with Thumbnails only when either side exceeds the
			// mode size, using an ARGB image type so alpha is kept. For example, in mode 128 a 200
			// by 100 snapshot is resized, but a 120 by 120 one is left as it is.
			case MODE_SIZE_128:
				if ((imagePreview.getHeight() > MODE_SIZE_128
						|| imagePreview.getWidth() > MODE_SIZE_128)) {

					try {
						Thumbnails.of(newImageFile).size(MODE_SIZE_128,
								MODE_SIZE_128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(newImageFile);
					} catch (IOException e) {
						Logger.get().log("TP_TEST",
								"Failed at resizing: " + e.getMessage());
					}
				}
				break;
			case MODE_SIZE_256:
				if ((imagePreview.getHeight() > MODE_SIZE_256
						|| imagePreview.getWidth() > MODE_SIZE_256)) {

					try {
						Thumbnails.of(newImageFile).size(MODE_SIZE_256,
								MODE_SIZE_256).imageType(BufferedImage.TYPE_INT_ARGB).toFile(newImageFile);
					} catch (IOException e) {
						Logger.get().log("TP_TEST",
								"Failed at resizing: " + e.getMessage());
					}
				}
				break;

			}

		}

		// The listener receives the same live list that the save button passes.
		if (listener != null) {
			listener.onSaved(adjustments);

		}

		// Only once the new file is on disk, removes the file named by
		// Tools.getLatestAlteredImage, so only the newly written version is left.
		if (newImageFile.exists()) {
			// remove the previous altered version
			File fileForDeletion = new File(originalImageFile.getParentFile()
					+ File.separator + lastVersionImageFile);
			fileForDeletion.delete();
		}

	}

	/**
	 * Replaces the list contents in place, rebuilds the rows and re-renders the preview.
	 */
	public void setIconAdjustments(
			ArrayList<ImageAdjustmentModel> iconAdjustments) {
		adjustments.clear();
		adjustments.addAll(iconAdjustments);
		updateAdjustmentLines();
		updatePreview();
	}

	/**
	 * Callback for the editor's result; onSaved gets this editor's own list object, not a copy.
	 */
	public interface IconEditorV2ChangeListener {
		public void onSaved(ArrayList<ImageAdjustmentModel> adjustments);
	}
}
