/*
 * Builds the editing controls of one image adjustment as rows of rounded pieces, in the manner of
 * the inline action rows. The constructor creates the given number of rows; add* methods append a
 * piece (label, integer picker, color picker, list, image picker or text field) to the current row,
 * from left to right, and useNextRowFromNow moves on to the next row. Each piece takes a section
 * type that decides its rounded corners: 1 start, 2 middle, 3 end, 4/5 a whole row. Every control
 * reports a user edit to the listener given with it: integer and color pickers send an Integer
 * (the color as packed ARGB), lists their item, text and image pickers a String.
 */
package app.upgrades.model.adjustments;

import app.core.api.InlineActionContainer;
import app.core.utilities.Pref;
import app.core.views.ValueSpinner;

import java.io.File;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class ImageAdjustmentLineCreator extends VBox {

    public static final int SECTION_START = 1;
    public static final int SECTION_MIDDLE = 2;
    public static final int SECTION_END = 3;
    public static final int SECTION_FULL = 4;
    public static final int SECTION_FULL_ROUNDED = 5;

    /**
     * Piece background and the darker shade of the controls inside, chosen to stand out on the icon
     * editor's dark list.
     */
    private static final String COLOR_PIECE = "#3a3f4b";
    private static final String COLOR_CONTROL = "#262a33";

    private final ArrayList<HBox> rows = new ArrayList<>();
    private int currentRow = 0;

    public ImageAdjustmentLineCreator(int rowCount) {
        setSpacing(2);
        setPadding(new Insets(2, 0, 2, 0));
        for (int i = 0; i < Math.max(1, rowCount); i++) {
            addRow();
        }
    }

    private void addRow() {
        HBox row = new HBox();
        row.setAlignment(Pos.CENTER_LEFT);
        rows.add(row);
        getChildren().add(row);
    }

    /**
     * Pieces added after this call go to the next row; a row is added when the constructor made
     * too few.
     */
    public void useNextRowFromNow() {
        currentRow++;
        if (currentRow >= rows.size()) {
            addRow();
        }
    }

    private HBox getCurrentRow() {
        return rows.get(currentRow);
    }

    private String createCssCorners(int typeOfSection) {
        switch (typeOfSection) {
            case SECTION_START:
                return "-fx-background-radius: 10 0 0 10;";
            case SECTION_END:
                return "-fx-background-radius: 0 10 10 0;";
            case SECTION_FULL:
            case SECTION_FULL_ROUNDED:
                return "-fx-background-radius: 10 10 10 10;";
            default:
                return "-fx-background-radius: 0 0 0 0;";
        }
    }

    /**
     * Wraps a control in a piece of the row's color with the section's corners and adds it to the
     * current row.
     */
    private StackPane addPiece(int typeOfSection, javafx.scene.Node control) {
        StackPane piece = new StackPane();
        piece.setStyle("-fx-background-color: " + COLOR_PIECE + "; -fx-pref-height: 36px; -fx-padding: 0 5 0 10;" + createCssCorners(typeOfSection));
        piece.getChildren().add(control);
        getCurrentRow().getChildren().add(piece);
        return piece;
    }

    /**
     * removeSideMargins keeps the text close to the pieces beside it.
     */
    public Label addLabel(int typeOfSection, String text, boolean removeSideMargins) {
        String padding;
        switch (typeOfSection) {
            case SECTION_START:
                padding = removeSideMargins ? "0 5 0 15" : "0 10 0 20";
                break;
            case SECTION_END:
                padding = removeSideMargins ? "0 15 0 5" : "0 10 0 10";
                break;
            case SECTION_FULL:
            case SECTION_FULL_ROUNDED:
                padding = "0 20 0 20";
                break;
            default:
                padding = removeSideMargins ? "0 5 0 5" : "0 10 0 10";
                break;
        }

        Label label = new Label(text);
        label.setWrapText(typeOfSection == SECTION_FULL || typeOfSection == SECTION_FULL_ROUNDED);
        label.setStyle("-fx-background-color: " + COLOR_PIECE + "; -fx-min-height: 36px; -fx-pref-height: 36px; -fx-text-fill: #ffffff; -fx-font-size: 13px; -fx-padding: " + padding + ";" + createCssCorners(typeOfSection));
        getCurrentRow().getChildren().add(label);
        return label;
    }

    /**
     * The listener gets the new value as an Integer.
     */
    public ValueSpinner addIntegerPicker(int typeOfSection, int value, int minimum, int maximum, int jumpStep, InlineActionContainer.UserActionListener listener) {
        ValueSpinner spinner = new ValueSpinner();
        spinner.setMinValue(minimum);
        spinner.setMaxValue(maximum);
        spinner.setStepValue(jumpStep);
        spinner.setFieldWidth(50);
        spinner.setColor(COLOR_CONTROL, COLOR_PIECE);
        spinner.setValue(value);
        // Set after the starting value, so only user edits are reported.
        spinner.setListener((newValue, oldValue) -> {
            if ((int) newValue != (int) oldValue) {
                listener.onValueChanged((int) newValue);
            }
        });

        addPiece(typeOfSection, spinner);
        return spinner;
    }

    /**
     * value and the reported value are packed ARGB ints, as java.awt.Color.getRGB gives them. The
     * picker shows value as opaque, since the adjustments' defaults (e.g. 1) carry no alpha.
     */
    public ColorPicker addColorPicker(int typeOfSection, int value, InlineActionContainer.UserActionListener listener) {
        ColorPicker colorPicker = new ColorPicker();
        colorPicker.setValue(fromArgb(value));
        colorPicker.setStyle("-fx-background-color: " + COLOR_CONTROL + "; -fx-background-radius: 10 10 10 10; -fx-border-width: 0; -fx-pref-height: 26px;");
        colorPicker.setOnAction(event -> listener.onValueChanged(toArgb(colorPicker.getValue())));
        // Keeps presses inside the picker from reaching the list row behind it.
        colorPicker.setOnMousePressed(event -> event.consume());
        colorPicker.setOnMouseReleased(event -> event.consume());

        addPiece(typeOfSection, colorPicker);
        return colorPicker;
    }

    private static Color fromArgb(int argb) {
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        return Color.rgb(r, g, b);
    }

    private static int toArgb(Color c) {
        int a = (int) Math.round(c.getOpacity() * 255);
        int r = (int) Math.round(c.getRed() * 255);
        int g = (int) Math.round(c.getGreen() * 255);
        int b = (int) Math.round(c.getBlue() * 255);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Items show their toString; the listener gets the chosen item.
     */
    public <T> ComboBox<T> addList(int typeOfSection, Class<?> className, T value, ArrayList<T> listOfValues, InlineActionContainer.UserActionListener listener) {
        ComboBox<T> comboBox = new ComboBox<>();
        comboBox.setStyle("-fx-background-color: " + COLOR_CONTROL + "; -fx-background-radius: 10 10 10 10; -fx-border-width: 0px; -fx-text-fill: #ffffff; -fx-pref-height: 25px; -fx-font-size: 13px;");
        comboBox.getItems().addAll(listOfValues);
        comboBox.setValue(value);
        // Set after the starting value, so building the line reports nothing.
        comboBox.setOnAction(event -> {
            if (comboBox.getValue() != null) {
                listener.onValueChanged(comboBox.getValue());
            }
        });

        addPiece(typeOfSection, comboBox);
        return comboBox;
    }

    /**
     * A field showing the chosen image's path and a button opening a file dialog for images; the
     * listener gets the absolute path of the chosen file.
     */
    public HBox addImagePicker(int typeOfSection, String value, InlineActionContainer.UserActionListener listener) {
        HBox container = new HBox(5);
        container.setAlignment(Pos.CENTER_LEFT);

        TextField pathField = new TextField(value == null ? "" : value);
        pathField.setEditable(false);
        pathField.setPrefWidth(160);
        pathField.setStyle("-fx-background-color: " + COLOR_CONTROL + "; -fx-background-radius: 10 10 10 10; -fx-border-width: 0px; -fx-text-fill: #ffffff;");

        Button btnBrowse = new Button("...");
        btnBrowse.setStyle("-fx-background-color: " + COLOR_CONTROL + "; -fx-background-radius: 10 10 10 10; -fx-text-fill: #ffffff;");
        btnBrowse.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Open image");
            fileChooser.getExtensionFilters().addAll(new ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"));

            // Starts where the current image lies, else in the last folder used for file dialogs.
            File startFolder = null;
            if (pathField.getText() != null && !pathField.getText().isBlank()) {
                startFolder = new File(pathField.getText()).getParentFile();
            }
            if ((startFolder == null || !startFolder.isDirectory()) && !Pref.get().getLastPathFileIo().isEmpty()) {
                startFolder = new File(Pref.get().getLastPathFileIo());
            }
            if (startFolder != null && startFolder.isDirectory()) {
                fileChooser.setInitialDirectory(startFolder);
            }

            File chosenFile = fileChooser.showOpenDialog(getScene() != null ? getScene().getWindow() : null);
            if (chosenFile != null) {
                pathField.setText(chosenFile.getAbsolutePath());
                if (chosenFile.getParent() != null) {
                    Pref.get().setLastPathFileIo(chosenFile.getParent());
                }
                listener.onValueChanged(chosenFile.getAbsolutePath());
            }
        });

        container.getChildren().addAll(pathField, btnBrowse);
        addPiece(typeOfSection, container);
        return container;
    }

    /**
     * The listener gets the whole text after each edit.
     */
    public TextField addSimpleText(int typeOfSection, String value, InlineActionContainer.UserActionListener listener) {
        TextField textField = new TextField(value == null ? "" : value);
        textField.setPrefWidth(160);
        textField.setStyle("-fx-background-color: " + COLOR_CONTROL + "; -fx-background-radius: 10 10 10 10; -fx-border-width: 0px; -fx-text-fill: #ffffff;");
        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && !newValue.equals(oldValue)) {
                listener.onValueChanged(newValue);
            }
        });

        addPiece(typeOfSection, textField);
        return textField;
    }
}
