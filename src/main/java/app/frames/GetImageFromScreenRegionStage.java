/*
 * Shows a modal dialog for picking an on-screen rectangle by typed coordinates or by the N and M
 * keys, captures that rectangle and shows it scaled to fit a fixed box. The user drags out a
 * sub-area of that image, which is cropped, previewed and written to a PNG file. Each edit to a
 * coordinate field restarts a 200 ms timer, and only when it fires is the screen captured again,
 * which also resets the selection to a small centred square. Screen capture uses a different path
 * on Windows, Linux and macOS. Save reports the whole screen rectangle together with the saved
 * file path to the listener.
 */
package app.frames;

import app.categories.utility.localmsg.RequestRegionImageFromLinuxServicesMsg;
import app.categories.utility.localmsg.RequestRegionLogicalToPhysicalMsg;
import app.core.api.Api;
import app.core.logging.Logger;
import app.os.linux.LinuxApi;
import app.os.windows.WindowsApi;
import app.utils.ImageUtils;
import app.utils.OSUtils;
import app.utils.PubSub;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.MultiResolutionImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.json.JSONObject;

/**
 * Holds three coordinate spaces that must agree: region is in screen units, selectedImageRegion is
 * in pixels of regionImage, and the overlay is in selectionLayer units; DisplayData converts
 * between the last two, and updateSelectedRegionFromImageRegion maps image pixels back to screen
 * units.
 */
public class GetImageFromScreenRegionStage extends TpStageTitleOnly {

    /**
     * Used as both the minimum and maximum size of imageStack, so the displayed image always fits
     * a fixed 520 by 500 box and its scale depends only on the captured image size.
     */
    private static final double IMAGE_CONTAINER_MIN_WIDTH = 520;
    private static final double IMAGE_CONTAINER_MIN_HEIGHT = 500;
    private static final double SEARCH_PREVIEW_LARGE_WIDTH = 170;
    private static final double SEARCH_PREVIEW_LARGE_HEIGHT = 170;
    private static final double SEARCH_PREVIEW_REAL_CONTAINER_WIDTH = 170;
    private static final double SEARCH_PREVIEW_REAL_CONTAINER_HEIGHT = 170;
    /**
     * Size in image pixels of the selection made after every new capture, reduced when the image
     * is smaller than this.
     */
    private static final int DEFAULT_SELECTION_WIDTH = 24;
    private static final int DEFAULT_SELECTION_HEIGHT = 24;

    /**
     * Start values are replaced in the constructor; the fields only accept an optional minus sign
     * followed by digits, so their text is either a number or one of the partial states that
     * parseInt maps to null.
     */
    private final TextField xLeftField = createNumberField("0");
    private final TextField xRightField = createNumberField("200");
    private final TextField yTopField = createNumberField("0");
    private final TextField yBottomField = createNumberField("300");

    private final ImageView imageView = new ImageView();
    private final ImageView selectedLargeImageView = new ImageView();
    private final ImageView selectedRealSizeImageView = new ImageView();
    private final StackPane imageStack = new StackPane();
    private final Pane selectionLayer = new Pane();
    private final Rectangle selectionOverlay = new Rectangle();
    private final Label regionImageSizeLabel = new Label();
    private final Label selectedLargeTitle = new Label("Scaled Preview");
    private final Label selectedRealSizeTitle = new Label("Actual size");
    private final Label stepOne = new Label(Messages.getString("GetImageFromScreenRegionStage.step_prefix") + " 1");
    private final Label stepTwo = new Label(Messages.getString("GetImageFromScreenRegionStage.step_prefix") + " 2");
    private final Label stepThree = new Label(Messages.getString("GetImageFromScreenRegionStage.step_prefix") + " 3");
    /**
     * Screen rectangle of the last good capture, with left and top already normalised so width and
     * height are positive; set only after a capture succeeds and passed to the listener on save.
     */
    private final java.awt.Rectangle region = new java.awt.Rectangle();
    /**
     * Selection converted back to screen units, recomputed from selectedImageRegion whenever that
     * changes and zeroed with the preview.
     */
    private final java.awt.Rectangle selectedRegion = new java.awt.Rectangle();
    /**
     * Selection in pixels of regionImage, with 0 <= x and x + width <= image width (same for y); a
     * width or height of zero means nothing is selected.
     */
    private final java.awt.Rectangle selectedImageRegion = new java.awt.Rectangle();

    /**
     * Acts as a debounce: every keystroke restarts it, so typing 1, 2, 0 quickly leads to a single
     * capture 200 ms after the last key.
     */
    private final PauseTransition refreshDelay =
            new PauseTransition(Duration.millis(200));

    /**
     * Null whenever the fields are invalid or the capture failed; every handler that reads it
     * checks for null first.
     */
    private BufferedImage regionImage;

    /**
     * onSave gets the edges in the order top, right, bottom, left, followed by the absolute path
     * of the saved PNG; onCancel is called only from the cancel button.
     */
    public interface OnResultListener {
        void onSave(int y0, int x1, int y1, int x0, String searchForImageFilename);
        void onCancel();
    }

    /**
     * Builds the layout, wires the fields, keys and mouse to the capture and selection logic, and
     * ends with one direct capture so the dialog opens with an image for the passed coordinates.
     */
    public GetImageFromScreenRegionStage(
            Stage owner,
            String title,
            String x0,
            String y0,
            String x1,
            String y1,
            OnResultListener listener) {
        super(owner, title, true);

        xLeftField.setText(x0);
        xRightField.setText(x1);
        yTopField.setText(y0);
        yBottomField.setText(y1);

        VBox content = getContentContainer();
        content.setStyle("-fx-background-color: transparent;");

        Label instructionLabel = new Label(Messages.getString("GetImageFromScreenRegionStage.step_one_description"));
        instructionLabel.setWrapText(true);
        instructionLabel.setMaxWidth(360);
        instructionLabel.setAlignment(Pos.CENTER);

        Label instruction2Label = new Label(Messages.getString("GetImageFromScreenRegionStage.step_two_description"));
        instruction2Label.setWrapText(true);
        instruction2Label.maxWidthProperty().bind(imageStack.widthProperty());
        instruction2Label.minWidthProperty().bind(imageStack.widthProperty());
        instruction2Label.setAlignment(Pos.CENTER);

        Label instruction3Label = new Label(Messages.getString("GetImageFromScreenRegionStage.step_three_description"));
        instruction3Label.setWrapText(true);
        instruction3Label.setMaxWidth(360);
        instruction3Label.setAlignment(Pos.CENTER);

        // Smoothing is off so that small captures blown up to fill the box keep hard pixel edges,
        // which makes exact selection easier; the fit size follows the stack size.
        imageView.setPreserveRatio(true);
        imageView.setSmooth(false);
        imageView.fitWidthProperty().bind(imageStack.widthProperty());
        imageView.fitHeightProperty().bind(imageStack.heightProperty());

        selectedLargeImageView.setPreserveRatio(true);
        selectedLargeImageView.setSmooth(false);
        selectedLargeImageView.setFitWidth(SEARCH_PREVIEW_LARGE_WIDTH);
        selectedLargeImageView.setFitHeight(SEARCH_PREVIEW_LARGE_HEIGHT);

        selectedRealSizeImageView.setPreserveRatio(true);
        selectedRealSizeImageView.setSmooth(false);

        // The overlay is unmanaged so the Pane never moves or resizes it; its position comes only
        // from updateSelection and redrawSelection.
        selectionOverlay.setManaged(false);
        selectionOverlay.setStroke(Color.RED);
        selectionOverlay.setStrokeWidth(2);
        selectionOverlay.setFill(Color.color(1, 0, 0, 0.20));
        selectionOverlay.setVisible(false);

        selectionLayer.getChildren().add(selectionOverlay);
        selectionLayer.prefWidthProperty().bind(imageStack.widthProperty());
        selectionLayer.prefHeightProperty().bind(imageStack.heightProperty());

        // selectionLayer sits on top of imageView and covers the whole stack, so mouse coordinates
        // on it share the origin of the letterboxed image that getDisplayData works out.
        imageStack.getChildren().addAll(imageView, selectionLayer);
        imageStack.setStyle("-fx-background-color: transparent;");
        imageStack.setMinWidth(IMAGE_CONTAINER_MIN_WIDTH);
        imageStack.setMinHeight(IMAGE_CONTAINER_MIN_HEIGHT);
        imageStack.setMaxWidth(IMAGE_CONTAINER_MIN_WIDTH);
        imageStack.setMaxHeight(IMAGE_CONTAINER_MIN_HEIGHT);

        GridPane controls = new GridPane();
        controls.setHgap(18);
        controls.setVgap(18);
        controls.setAlignment(Pos.CENTER);
        controls.setMaxWidth(Double.NEGATIVE_INFINITY);
        controls.setStyle("-fx-background-color: transparent;");
        // Three fixed 90 px columns, each paired with a row, form a 3 by 3 grid in which the four
        // fields are arranged as a cross around an empty centre.
        for (int i = 0; i < 3; i++) {
            javafx.scene.layout.ColumnConstraints column =
                    new javafx.scene.layout.ColumnConstraints();
            column.setMinWidth(90);
            column.setPrefWidth(90);
            column.setMaxWidth(90);
            column.setHgrow(Priority.NEVER);
            controls.getColumnConstraints().add(column);

            javafx.scene.layout.RowConstraints row =
                    new javafx.scene.layout.RowConstraints();
            row.setVgrow(Priority.NEVER);
            controls.getRowConstraints().add(row);
        }

        setFieldWidth(yTopField);
        setFieldWidth(xRightField);
        setFieldWidth(yBottomField);
        setFieldWidth(xLeftField);
        // Placement follows the edge each field sets: top at column 1 row 0, left and right on row
        // 1, bottom at column 1 row 2.
        controls.add(createFieldBox(Messages.getString("TextAlignment.top"), yTopField), 1, 0);
        controls.add(createFieldBox(Messages.getString("TextAlignment.left"), xLeftField), 0, 1);
        controls.add(createFieldBox(Messages.getString("TextAlignment.right"), xRightField), 2, 1);
        controls.add(createFieldBox(Messages.getString("TextAlignment.bottom"), yBottomField), 1, 2);

        selectedLargeTitle.setMaxWidth(Double.MAX_VALUE);
        selectedLargeTitle.setAlignment(Pos.CENTER);

        selectedRealSizeTitle.setMaxWidth(Double.MAX_VALUE);
        selectedRealSizeTitle.setAlignment(Pos.CENTER);

        StackPane selectedLargeContainer = new StackPane(selectedLargeImageView);
        selectedLargeContainer.setAlignment(Pos.CENTER);
        selectedLargeContainer.setMinWidth(SEARCH_PREVIEW_REAL_CONTAINER_WIDTH);
        selectedLargeContainer.setPrefWidth(SEARCH_PREVIEW_REAL_CONTAINER_WIDTH);
        selectedLargeContainer.setMaxWidth(SEARCH_PREVIEW_REAL_CONTAINER_WIDTH);
        selectedLargeContainer.setMinHeight(SEARCH_PREVIEW_REAL_CONTAINER_HEIGHT);
        selectedLargeContainer.setPrefHeight(SEARCH_PREVIEW_REAL_CONTAINER_HEIGHT);
        selectedLargeContainer.setMaxHeight(SEARCH_PREVIEW_REAL_CONTAINER_HEIGHT);
        selectedLargeContainer.setStyle("-fx-background-color: transparent;");

        StackPane selectedRealSizeContainer = new StackPane(selectedRealSizeImageView);
        selectedRealSizeContainer.setAlignment(Pos.CENTER);
        selectedRealSizeContainer.setMinWidth(SEARCH_PREVIEW_REAL_CONTAINER_WIDTH);
        selectedRealSizeContainer.setPrefWidth(SEARCH_PREVIEW_REAL_CONTAINER_WIDTH);
        selectedRealSizeContainer.setMaxWidth(SEARCH_PREVIEW_REAL_CONTAINER_WIDTH);
        selectedRealSizeContainer.setMinHeight(SEARCH_PREVIEW_REAL_CONTAINER_HEIGHT);
        selectedRealSizeContainer.setPrefHeight(SEARCH_PREVIEW_REAL_CONTAINER_HEIGHT);
        selectedRealSizeContainer.setMaxHeight(SEARCH_PREVIEW_REAL_CONTAINER_HEIGHT);
        selectedRealSizeContainer.setStyle("-fx-background-color: transparent;");

        VBox selectedLargeBox = new VBox(6, selectedLargeTitle, selectedLargeContainer);
        selectedLargeBox.setAlignment(Pos.TOP_CENTER);

        VBox selectedRealSizeBox = new VBox(6, selectedRealSizeTitle, selectedRealSizeContainer);
        selectedRealSizeBox.setAlignment(Pos.TOP_CENTER);

        HBox selectedImagesBox = new HBox(15, selectedLargeBox, selectedRealSizeBox);
        selectedImagesBox.setAlignment(Pos.CENTER);
        selectedImagesBox.setPadding(new Insets(0));

        VBox searchSection = new VBox(10,
                selectedImagesBox);
        searchSection.setAlignment(Pos.TOP_CENTER);
        searchSection.setPadding(new Insets(12, 0, 0, 0));

        stepOne.setAlignment(Pos.BOTTOM_LEFT);
        stepOne.setMaxWidth(360);
        stepOne.setMinWidth(360);
        stepOne.setStyle("-fx-font-weight: bold;");
        stepTwo.setAlignment(Pos.BOTTOM_LEFT);
        stepTwo.setMaxWidth(360);
        stepTwo.setMinWidth(360);
        stepTwo.setStyle("-fx-font-weight: bold;");
        stepTwo.maxWidthProperty().bind(imageStack.widthProperty());
        stepTwo.minWidthProperty().bind(imageStack.widthProperty());
        stepThree.setAlignment(Pos.BOTTOM_LEFT);
        stepThree.setMaxWidth(360);
        stepThree.setMinWidth(360);
        stepThree.setStyle("-fx-font-weight: bold;");

        VBox left = new VBox(10,
                stepOne,
                instructionLabel,
                controls,
                stepThree,
                instruction3Label,
                searchSection);
        left.setAlignment(Pos.TOP_CENTER);
        left.setPadding(new Insets(10));
        left.setMinWidth(400);
        left.setPrefWidth(400);
        left.setMaxWidth(400);
        left.setStyle("-fx-background-color: transparent;");

        regionImageSizeLabel.setMaxWidth(Double.MAX_VALUE);
        regionImageSizeLabel.setAlignment(Pos.CENTER);

        VBox right = new VBox(10, stepTwo, instruction2Label, regionImageSizeLabel, imageStack);
        right.setAlignment(Pos.TOP_CENTER);
        right.setPadding(new Insets(10));
        right.setStyle("-fx-background-color: transparent;");
        right.setMaxWidth(Double.MAX_VALUE);
        right.setMaxHeight(Double.MAX_VALUE);
        javafx.scene.layout.VBox.setVgrow(imageStack, Priority.ALWAYS);

        HBox main = new HBox(15, left, right);
        main.setPadding(new Insets(10));
        main.setStyle("-fx-background-color: transparent;");
        main.setMaxWidth(Double.MAX_VALUE);
        main.setMaxHeight(Double.MAX_VALUE);
        HBox.setHgrow(left, Priority.NEVER);
        HBox.setHgrow(right, Priority.ALWAYS);
        VBox.setVgrow(main, Priority.ALWAYS);

        content.getChildren().add(main);
        VBox.setVgrow(main, Priority.ALWAYS);

        // Field listeners only restart the timer; the capture itself runs in refreshRegionImage
        // when the pause ends, so fast typing does not take a screenshot per key.
        refreshDelay.setOnFinished(e -> refreshRegionImage());
        xLeftField.textProperty().addListener((observable, oldValue, newValue) -> refreshDelay.playFromStart());
        xRightField.textProperty().addListener((observable, oldValue, newValue) -> refreshDelay.playFromStart());
        yTopField.textProperty().addListener((observable, oldValue, newValue) -> refreshDelay.playFromStart());
        yBottomField.textProperty().addListener((observable, oldValue, newValue) -> refreshDelay.playFromStart());

        // Added as a filter so it sees the key during the capture phase, before the focused text
        // field does; N sets the top-left corner and M the bottom-right from the pointer's screen
        // position, and setting the text goes through the same debounce as typing.
        content.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.N) {
                Point point = MouseInfo.getPointerInfo().getLocation();
                xLeftField.setText(String.valueOf(point.x));
                yTopField.setText(String.valueOf(point.y));
                e.consume();
            } else if (e.getCode() == KeyCode.M) {
                Point point = MouseInfo.getPointerInfo().getLocation();
                xRightField.setText(String.valueOf(point.x));
                yBottomField.setText(String.valueOf(point.y));
                e.consume();
            }
        });

        // One-element arrays act as mutable holders, so the press handler can store the drag start
        // and the drag handler can read it, even though lambdas can only capture effectively final
        // locals.
        final double[] startX = new double[1];
        final double[] startY = new double[1];

        // A press makes a zero-sized selection at the clamped point; updateSelection then hides
        // the overlay and leaves selectedImageRegion empty until a drag gives it size.
        selectionLayer.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            if (regionImage == null) {
                return;
            }

            DisplayData data = getDisplayData();
            if (data == null) {
                return;
            }

            // Clamping to the displayed image bounds stops the start point from lying in the
            // transparent margin that preserve-ratio scaling leaves around the image.
            startX[0] = clamp(e.getX(), data.x, data.x + data.width);
            startY[0] = clamp(e.getY(), data.y, data.y + data.height);
            updateSelection(startX[0], startY[0], startX[0], startY[0]);
        });

        // Each drag event rebuilds the selection from the stored start point to the clamped
        // current point, so dragging up or left works as well, because updateSelection orders the
        // corners.
        selectionLayer.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (regionImage == null) {
                return;
            }

            DisplayData data = getDisplayData();
            if (data == null) {
                return;
            }

            double endX = clamp(e.getX(), data.x, data.x + data.width);
            double endY = clamp(e.getY(), data.y, data.y + data.height);
            updateSelection(startX[0], startY[0], endX, endY);
        });

        // A resize changes the scale and offsets from getDisplayData, so the overlay is placed
        // again from the pixel selection, which stays unchanged.
        imageStack.widthProperty().addListener((observable, oldValue, newValue) -> redrawSelection());
        imageStack.heightProperty().addListener((observable, oldValue, newValue) -> redrawSelection());

        Button saveButton = new Button(Messages.getString("General_save").toUpperCase());
        // prepareImage writes the cropped selection to disk; if it gives back nothing, the dialog
        // stays open and the listener is not called.
        saveButton.setOnAction(e -> {
            String searchForImageFilename = prepareImage();

            if (searchForImageFilename == null || searchForImageFilename.isBlank()) {
                return;
            }

            // The reported bounds are the whole captured region, not the dragged selection; the
            // selection reaches the caller only through the PNG file.
            listener.onSave(region.y, region.x + region.width, region.y + region.height, region.x,
                    searchForImageFilename);
            close();
        });

        Button cancelButton = new Button(Messages.getString("General_cancel").toUpperCase());
        // Cancel writes no file and closes after telling the listener.
        cancelButton.setOnAction(e -> {
            listener.onCancel();
            close();
        });

        getActionsContainer().getChildren().addAll(cancelButton, saveButton);

        // This first call comes before the stage is shown, so the stack may still have zero size;
        // the deferred redraw inside refreshRegionImage and the size listeners place the overlay
        // once layout has happened.
        refreshRegionImage();
    }

    private VBox createFieldBox(String labelText, TextField field) {
        Label label = new Label(labelText);
        VBox box = new VBox(4, label, field);
        box.setAlignment(Pos.CENTER);
        return box;
    }

    /**
     * Sets the width both through properties and inline CSS with min, pref and max all 70 px, so
     * the field cannot grow or shrink whatever the grid column offers.
     */
    private void setFieldWidth(TextField field) {
        field.setMinWidth(70);
        field.setPrefWidth(70);
        field.setMaxWidth(70);
        field.setStyle(field.getStyle() + "-fx-min-width: 70px;-fx-pref-width: 70px;-fx-max-width: 70px;");
    }

    /**
     * Fires when the debounce timer ends and once from the constructor; it validates the four
     * fields, captures the screen, and either installs the new image with a fresh default
     * selection or clears every preview.
     */
    private void refreshRegionImage() {
        Integer currentX0 = parseInt(xLeftField.getText());
        Integer currentX1 = parseInt(xRightField.getText());
        Integer currentY0 = parseInt(yTopField.getText());
        Integer currentY1 = parseInt(yBottomField.getText());

        // A blank field, a lone minus sign or a number too large for an int gives null here, and
        // then the whole preview is cleared instead of keeping an old image.
        if (currentX0 == null || currentX1 == null || currentY0 == null || currentY1 == null) {
            clearPreview();
            return;
        }

        // Corners may be typed in any order: x0 = 200 and x1 = 0 still give left = 0 and right =
        // 200.
        int left = Math.min(currentX0.intValue(), currentX1.intValue());
        int right = Math.max(currentX0.intValue(), currentX1.intValue());
        int top = Math.min(currentY0.intValue(), currentY1.intValue());
        int bottom = Math.max(currentY0.intValue(), currentY1.intValue());

        // Equal edges give a zero-width or zero-height area, which is treated like invalid input
        // before any capture is tried.
        if (right <= left || bottom <= top) {
            clearPreview();
            return;
        }

        // The capture can fail or time out on the platform helpers; a null result clears the
        // preview, and region keeps its old bounds in that case.
        BufferedImage image = getRegionImage(left, top, right, bottom);
        if (image == null) {
            clearPreview();
            return;
        }

        // region and regionImage are set together only here, so region always describes the area
        // that regionImage was taken from.
        region.setBounds(left, top, right - left, bottom - top);
        regionImage = image;
        imageView.setImage(SwingFXUtils.toFXImage(regionImage, null));
        regionImageSizeLabel.setText("Region: " + regionImage.getWidth() + " x " + regionImage.getHeight());
        setDefaultSelection();

        // The overlay is drawn one step later on the FX thread; setDefaultSelection fixes the
        // selection in image pixels but does not draw it.
        Platform.runLater(() -> {
            redrawSelection();
            updateSelectedPreview();
        });
    }

    /**
     * Centres the default square using integer division: for a 200 by 300 image the selection is
     * 24 by 24 at (88, 138); for a 10 by 10 image it shrinks to 10 by 10 at (0, 0).
     */
    private void setDefaultSelection() {
        if (regionImage == null) {
            return;
        }

        int width = Math.min(DEFAULT_SELECTION_WIDTH, regionImage.getWidth());
        int height = Math.min(DEFAULT_SELECTION_HEIGHT, regionImage.getHeight());
        // Math.max keeps the offset at zero whenever the image is no wider or taller than the
        // default size.
        int x = Math.max(0, (regionImage.getWidth() - width) / 2);
        int y = Math.max(0, (regionImage.getHeight() - height) / 2);

        selectedImageRegion.setBounds(x, y, width, height);
        updateSelectedRegionFromImageRegion();
        updateSelectedPreview();
    }

    /**
     * Returns null when the Robot cannot be created or the Linux helper gives no usable reply;
     * Windows and macOS use Robot captures, while Linux decodes an image sent back by a helper
     * service.
     */
    private BufferedImage getRegionImage(int left, int top, int right, int bottom){
        Robot robot = null;
        try {
            // The Robot is created first on every platform, so on Linux a failure here also aborts
            // before the helper request.
            robot = new Robot();
        } catch (AWTException e) {
            Logger.get().logError("Actions", "Can't load the screen image section capture engine.");
            return null;
        }
        
        // The physical region is what the macOS capture uses
        final java.awt.Rectangle logicalRegion = new java.awt.Rectangle(left, top, right - left, bottom - top);
        java.awt.Rectangle physicalRegion = new java.awt.Rectangle(left, top, right - left, bottom - top);
        // Encoded as x,y,width,height, for example 10,20,200,300, which is the format the Windows
        // request carries.
        String logicalRegionString = logicalRegion.x + "," + logicalRegion.y + "," + logicalRegion.width + "," + logicalRegion.height;
        String base64 = "";
        // The Windows branch asks another component, through PubSub, to convert the logical
        // rectangle, then blocks for the reply matched by a random UUID.
        if(OSUtils.isWindowsOs()) {
            String uuid = UUID.randomUUID().toString();
            PubSub.get().post(new RequestRegionLogicalToPhysicalMsg(uuid, "getPhysicalRegionFromLogical", logicalRegionString));
            // Waits up to 5000 ms; a null or blank reply leaves physicalRegion equal to the
            // logical rectangle.
            String response = WindowsApi.getAndWaitFor(uuid, 5000);
            if (response == null || response.isBlank()) {
                Logger.get().logError("Actions", "Can't translate the logical coordinates to physical coordinates to take a screenshot.");
                // Leave physicalRegion as logical region
            } else {
                try {
                    JSONObject responseObject = new JSONObject(response);

                    // Check if "result" exists
                    if (responseObject.has("result")) {
                        // The reply is expected as a JSON object whose result field is four
                        // comma-separated integers in the same x,y,width,height order as the
                        // request.
                        String result = responseObject.getString("result").trim();

                        // Parse the result string into a rectangle
                        String[] parts = result.split(",");
                        physicalRegion = new java.awt.Rectangle(
                            Integer.parseInt(parts[0]),
                            Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]),
                            Integer.parseInt(parts[3])
                        );
                        Logger.get().log("System", "Coords Convert Result: " + logicalRegion + " -> " + physicalRegion);
                    }
                } catch (Exception e) {
                    Logger.get().logError("Actions", "Can't parse the physical coordinates.");
                }
            }
        } else if (OSUtils.isLinuxOs()) {
            // On Linux the image itself comes from the helper service: a request with the
            // rectangle is posted and the reply is awaited for up to 5000 ms under the same UUID.
            String uuid = UUID.randomUUID().toString();
            PubSub.get().post(new RequestRegionImageFromLinuxServicesMsg(uuid, logicalRegion.x, logicalRegion.y, logicalRegion.width, logicalRegion.height));
            String response = LinuxApi.getAndWaitFor(uuid, 5000);
            if (response == null || response.isBlank()) {
                Logger.get().logError("Actions", "Failed to get a proper response from the Linux Services.");
                return null;
            } else {
                try {
                    JSONObject responseObject = new JSONObject(response);

                    // optString does not throw when the key is missing, so only malformed JSON
                    // ends up in the catch below.
                    base64 = responseObject.optString("base64");
                } catch (Exception e) {
                    Logger.get().logError("Actions", "Failed to parse the Linux Services response: " + response);
                    return null;
                }
            }
        }
        // This platform check is separate from the one above, so the capture runs after any
        // coordinate request has finished.
        if (OSUtils.isMacOs()) {
            MultiResolutionImage mrImage = robot.createMultiResolutionScreenCapture(physicalRegion);
            List<Image> variants = mrImage.getResolutionVariants();
            
            // Prefer the second resolution variant when there is more than one
            return (BufferedImage) variants.get(variants.size() > 1 ? 1 : 0);
        } else if (OSUtils.isLinuxOs()) {
            return ImageUtils.fromBase64StringToBufferedImage(base64);
        } else {    
            // All other platforms, including Windows, capture the logical rectangle directly.
            return robot.createScreenCapture(logicalRegion);
        }
    }

    /**
     * Returns the absolute path of the new PNG, or an empty string when there is no image, no
     * selection, or the write fails; the save handler treats the empty string as a reason to keep
     * the dialog open.
     */
    private String prepareImage() {
        if (regionImage == null || selectedImageRegion.width <= 0 || selectedImageRegion.height <= 0) {
            return "";
        }

        BufferedImage image = getSelectedImage();
        if (image == null) {
            return "";
        }

        // A random UUID in the name means each save makes a new file and never overwrites an
        // earlier capture.
        String filename = "screen_region_" + UUID.randomUUID() + ".png";
        File output = new File(Api.getMiscFilesDir() + File.separator + filename);

        try {
            writePng(image, output);
            return output.getAbsolutePath();
        } catch (IOException e) {
            Logger.get().logError("Actions", "Failed to save selected image: " + e.getMessage());
            return "";
        }
    }

    /**
     * Takes two corners in selectionLayer units, draws the overlay from them, and converts them
     * into image pixels with floor for the top-left edge and ceil for the bottom-right edge, so
     * any pixel the rectangle touches is included.
     */
    private void updateSelection(double startX, double startY, double endX, double endY) {
        DisplayData data = getDisplayData();
        if (data == null) {
            return;
        }

        // Ordering the corners here lets callers pass the start and end points in any direction.
        double left = Math.min(startX, endX);
        double top = Math.min(startY, endY);
        double width = Math.abs(endX - startX);
        double height = Math.abs(endY - startY);

        selectionOverlay.setX(left);
        selectionOverlay.setY(top);
        selectionOverlay.setWidth(width);
        selectionOverlay.setHeight(height);
        // A zero-sized rectangle hides the overlay, but the pixel conversion below still runs and
        // can give a width of zero.
        selectionOverlay.setVisible(width > 0 && height > 0);

        // Example with x offset 10, y offset 0 and scale 2: a drag from x = 14 to x = 34 gives
        // floor(4 / 2) = 2 and ceil(24 / 2) = 12, so the selection covers image columns 2 to 11,
        // 10 pixels wide.
        int imageX1 = clamp((int) Math.floor((left - data.x) / data.scale), 0, regionImage.getWidth());
        int imageY1 = clamp((int) Math.floor((top - data.y) / data.scale), 0, regionImage.getHeight());
        int imageX2 = clamp((int) Math.ceil((left + width - data.x) / data.scale), 0, regionImage.getWidth());
        int imageY2 = clamp((int) Math.ceil((top + height - data.y) / data.scale), 0, regionImage.getHeight());

        // The clamps to 0 and the image size keep the pixel rectangle inside regionImage, which
        // getSelectedImage relies on.
        selectedImageRegion.setBounds(imageX1, imageY1, imageX2 - imageX1, imageY2 - imageY1);
        updateSelectedRegionFromImageRegion();
        updateSelectedPreview();
    }

    /**
     * Maps the pixel selection back to screen units using the ratio of image size to region size,
     * which is 1 for a plain capture and can be higher when the capture holds more pixels than the
     * region has units.
     */
    private void updateSelectedRegionFromImageRegion() {
        if (regionImage == null || region.width <= 0 || region.height <= 0) {
            selectedRegion.setBounds(0, 0, 0, 0);
            return;
        }

        // Example: a 100 by 100 region at (500, 300) captured as a 200 by 200 image gives scale 2,
        // so a selection at pixel x = 40 and width 24 becomes screen x = 520 and width 12.
        double scaleX = regionImage.getWidth() / (double) region.width;
        double scaleY = regionImage.getHeight() / (double) region.height;

        int x = region.x + (int) Math.round(selectedImageRegion.x / scaleX);
        int y = region.y + (int) Math.round(selectedImageRegion.y / scaleY);
        int width = (int) Math.round(selectedImageRegion.width / scaleX);
        int height = (int) Math.round(selectedImageRegion.height / scaleY);

        selectedRegion.setBounds(x, y, width, height);
    }

    /**
     * Both previews show the same cropped image: one fits it into a fixed 170 px box and the other
     * shows it at its own pixel size; only the second title shows the dimensions.
     */
    private void updateSelectedPreview() {
        BufferedImage selectedImage = getSelectedImage();
        if (selectedImage == null) {
            selectedLargeImageView.setImage(null);
            selectedRealSizeImageView.setImage(null);
            selectedRealSizeTitle.setText("Actual size");
            return;
        }

        selectedLargeImageView.setImage(SwingFXUtils.toFXImage(selectedImage, null));
        selectedRealSizeImageView.setImage(SwingFXUtils.toFXImage(selectedImage, null));
        selectedRealSizeTitle.setText("Actual size: " + selectedImage.getWidth() + " x " + selectedImage.getHeight());
    }

    /**
     * Copies the selected pixels into a new ARGB image, so later changes to regionImage or the
     * selection do not change what was returned; null means nothing is selected.
     */
    private BufferedImage getSelectedImage() {
        if (regionImage == null || selectedImageRegion.width <= 0 || selectedImageRegion.height <= 0) {
            return null;
        }

        BufferedImage image = new BufferedImage(
                selectedImageRegion.width,
                selectedImageRegion.height,
                BufferedImage.TYPE_INT_ARGB
        );
        Graphics2D g = image.createGraphics();
        // drawImage with matching destination and source sizes copies the rectangle one pixel to
        // one pixel, with no scaling.
        g.drawImage(
                regionImage,
                0,
                0,
                selectedImageRegion.width,
                selectedImageRegion.height,
                selectedImageRegion.x,
                selectedImageRegion.y,
                selectedImageRegion.x + selectedImageRegion.width,
                selectedImageRegion.y + selectedImageRegion.height,
                null
        );
        g.dispose();
        return image;
    }

    /**
     * Converts the stored pixel selection to layer units with the current DisplayData and places
     * the overlay; called after each capture and each stack resize, while updateSelection handles
     * live drags.
     */
    private void redrawSelection() {
        if (regionImage == null || selectedImageRegion.width <= 0 || selectedImageRegion.height <= 0) {
            selectionOverlay.setVisible(false);
            return;
        }

        DisplayData data = getDisplayData();
        if (data == null) {
            selectionOverlay.setVisible(false);
            return;
        }

        // The reverse of the conversion in updateSelection: with offset 10 and scale 2, pixel
        // column 2 starts at layer x = 14.
        selectionOverlay.setX(data.x + selectedImageRegion.x * data.scale);
        selectionOverlay.setY(data.y + selectedImageRegion.y * data.scale);
        selectionOverlay.setWidth(selectedImageRegion.width * data.scale);
        selectionOverlay.setHeight(selectedImageRegion.height * data.scale);
        selectionOverlay.setVisible(true);
    }

    /**
     * Works out where the preserve-ratio imageView draws regionImage inside the stack; returns
     * null before the stack has a size or when no image is loaded, and every caller then skips its
     * work.
     */
    private DisplayData getDisplayData() {
        if (regionImage == null || imageStack.getWidth() <= 0 || imageStack.getHeight() <= 0) {
            return null;
        }

        // The smaller ratio is the one that fits both directions: a 200 by 300 image in a 520 by
        // 500 stack gives min(2.6, 1.667) = 1.667.
        double scale = Math.min(
                imageStack.getWidth() / regionImage.getWidth(),
                imageStack.getHeight() / regionImage.getHeight()
        );
        double width = regionImage.getWidth() * scale;
        double height = regionImage.getHeight() * scale;
        // Centres the scaled image: continuing the example, the image is about 333 by 500, so x is
        // about 93 and y is 0, which leaves empty margins at the left and right.
        double x = (imageStack.getWidth() - width) / 2;
        double y = (imageStack.getHeight() - height) / 2;
        return new DisplayData(x, y, width, height, scale);
    }

    /**
     * Resets all image and selection state at once, so no handler can see an image without a
     * matching selection or the other way round.
     */
    private void clearPreview() {
        regionImage = null;
        imageView.setImage(null);
        selectedLargeImageView.setImage(null);
        selectedRealSizeImageView.setImage(null);
        selectionOverlay.setVisible(false);
        regionImageSizeLabel.setText("");
        selectedRealSizeTitle.setText("Actual size");
        selectedRegion.setBounds(0, 0, 0, 0);
        selectedImageRegion.setBounds(0, 0, 0, 0);
    }

    /**
     * Uses the first PNG writer ImageIO offers and asks for quality 1.0 when the writer allows
     * compression settings; PNG is lossless, so this setting does not change pixel values.
     */
    private static void writePng(BufferedImage image, File output) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(1.0f);
        }
        // try-with-resources closes the output stream and finally disposes the writer, even when
        // the write throws.
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(output)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    /**
     * The filter is checked against the whole text after each edit: returning null drops the
     * change, so pasting 12a is rejected as one edit, while an empty field or a lone minus sign is
     * allowed as a partial entry.
     */
    private static TextField createNumberField(String value) {
        TextField field = new TextField(value);
        field.setTextFormatter(new TextFormatter<>(change ->
                change.getControlNewText().matches("-?\\d*") ? change : null));
        return field;
    }

    /**
     * Turns field text into a number or null; blank, a lone minus sign and values outside the int
     * range such as 99999999999 all give null instead of throwing.
     */
    private static Integer parseInt(String value) {
        if (value == null || value.isBlank() || value.equals("-")) {
            return null;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Limits a value to the range [min, max]; it assumes min <= max, which every caller here
     * meets.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Result of getDisplayData: x and y are the offsets of the drawn image inside the stack, width
     * and height are its drawn size, and scale is layer units per image pixel.
     */
    private static final class DisplayData {
        private final double x;
        private final double y;
        private final double width;
        private final double height;
        private final double scale;

        private DisplayData(double x, double y, double width, double height, double scale) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }
    }
}
