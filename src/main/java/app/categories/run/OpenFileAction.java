/*
 * Action that opens a file with the desktop's default application after replacing state
 * placeholders in its stored path. The path is kept in filePath, serialised to JSON together with
 * the enabled flag, and edited inline through one of two editor widgets, chosen by the tags
 * preference. Both editors write back through setFilePath. Validation rejects a blank path before
 * deferring to the base class.
 */
package app.categories.run;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

public class OpenFileAction extends BaseAction {

    private static final long serialVersionUID = -6117512426726044431L;

    /**
     * Set of integers this action is allowed in, filled once in the static block below.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public static final String TYPE = "OPEN_FILE_ACTION";
    private static final String PRETTY_TYPE = "Open file";
    /**
     * Index into the current theme's colour lists, used for both the primary and the dark colour.
     */
    public static final int THEME_COLOR_INDEX = 5;

    /**
     * JSON key under which filePath is stored; toJson and fromJsonString must use the same key.
     */
    private static final String KEY_FILE_PATH = "KEY_FP";
    private String filePath = "";

    private TextFieldWithVisualTagsAndButtonSingleRow filePathController;

    private TextFieldWithButtonAndTag filePathControllerOld;

    public OpenFileAction() {
        super();
        setInfo("link_ref", "open_file");
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void doAction(LocalStates localStates) {
        // Placeholders in the stored path are resolved against the given states on every run, so
        // the same action can open different files.
        String filepathFinal = StateStore.formatWithStateReplacement(filePath, localStates);
        File file = new File(filepathFinal);
        // A missing file is logged and not opened; when the desktop API is unsupported, nothing
        // happens and nothing is logged.
        if (file.exists()) {
            if (Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().open(file);
                } catch (IOException ex) {
                    Logger.get().logError("Actions", "File (" + filepathFinal + ") could not be opened.");
                }
            }
        } else {
            Logger.get().logError("Actions", "File (" + filepathFinal + ") does not exist. Cannot open the file.");
        }
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // KEY_TYPE and kIEn are written alongside the path, but fromJsonString reads back only the
        // path and kIEn.
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put(KEY_FILE_PATH, filePath);
        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        // Absent keys keep the current values, so a JSON string without the path leaves the empty
        // default.
        if (jsonObject.has(KEY_FILE_PATH))
            filePath = jsonObject.getString(KEY_FILE_PATH);
        if (jsonObject.has("kIEn"))
            setEnabled(jsonObject.optBoolean("kIEn", true));
    }

    @Override
    public String toDetailedString() {
        // For example, a path of /tmp/a.txt gives "[Open file] /tmp/a.txt".
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    @Override
    public HBox getActionLayout(int radius,
                                int topMargin,
                                int bottomMargin,
                                int overrideRadiusLeftTop,
                                int overrideRadiusLeftBottom) {

        // Both colours become hex strings for inline CSS: the primary one fills the prefix and the
        // container, and the dark one is passed to the editor as its second colour.
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        HBox line = new HBox(0);

        final Label ifPrefix = new Label(Messages.getString("OpenFileAction.prefix_file"));
        // The left corners take the caller's override radii and the right corners stay square, so
        // the label joins the file container, which rounds only its right side.
        ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";-fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);

        StackPane fileContainer = new StackPane();
        fileContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-text-fill: #ffffff;");

        // The editor is chosen from the tags preference at layout time, and each call assigns only
        // one of the two controller fields.
        if (Pref.get().shouldShowCodesAsTags()) {
            // this action's inline rendering
            filePathController = new TextFieldWithVisualTagsAndButtonSingleRow(new TextFieldWithVisualTagsAndButtonSingleRow.OnChangeListener() {
                @Override
                public void onValueChanged(String value) {
                    // Every edit updates filePath at once, so toJson and isValid see typed text
                    // immediately.
                    setFilePath(value);
                }

                @Override
                public void onButtonClicked(final TextFieldWithVisualTagsAndButtonSingleRow self) {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle(PRETTY_TYPE);
                    fileChooser.getExtensionFilters().addAll(
                            new FileChooser.ExtensionFilter("All files", "*.*")
                    );
                    // The chooser has no owner window, and cancelling returns null and leaves the
                    // path unchanged.
                    File chosenFile = fileChooser.showOpenDialog(null);
                    if (chosenFile != null) {
                        filePathController.setValue(chosenFile.getAbsolutePath());
                        setFilePath(chosenFile.getAbsolutePath());
                        // The error label is re-evaluated after a pick because isValid depends on
                        // filePath.
                        reEvaluateErrorLabel(errorLabel);
                    }
                }
            }, "...");
            filePathController.setColor(colorSecond, color);
            filePathController.setValue(getFilePath());
            fileContainer.getChildren().add(filePathController);
            HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));
        } else {
            filePathControllerOld = new TextFieldWithButtonAndTag(event -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(PRETTY_TYPE);
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("All files", "*.*")
                );
                File chosenFile = fileChooser.showOpenDialog(null);
                if (chosenFile != null) {
                    filePathControllerOld.setText(chosenFile.getAbsolutePath());
                    filePathControllerOld.fit();
                    setFilePath(chosenFile.getAbsolutePath());
                    reEvaluateErrorLabel(errorLabel);
                }
            }, "...");
            filePathControllerOld.setText(getFilePath());
            filePathControllerOld.getTextFieldPart().textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                // The comparison is case-sensitive, so changing only the letter case, e.g. a.txt to
                // A.txt, also updates filePath.
                if (!oldValue.equals(newValue)) {
                    setFilePath(newValue);
                    filePathControllerOld.fit();
                }
            });
            filePathControllerOld.setColor(colorSecond, color);
            // fit is deferred so it runs after this layout has been returned and attached, not
            // while the field is still detached.
            Platform.runLater(() -> filePathControllerOld.fit());
            fileContainer.getChildren().add(filePathControllerOld);
        }

        line.getChildren().add(fileContainer);

        HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        return line;
    }

    @Override
    public boolean isValid() {
        // Null, empty and whitespace-only paths are invalid, e.g. "  " trims to empty and fails
        // here before the base checks run.
        if (this.filePath == null || this.filePath.trim().isEmpty()) {
            return false;
        }
        return super.isValid();
    }

    @Override
    public String getInvalidMessage() {
        if (this.filePath == null || this.filePath.trim().isEmpty()) {
            // Uses the same blank-path test as isValid, so the message matches the reason the
            // action is invalid.
            return Messages.getString("BadAction.file_not_found");
        }
        return super.getInvalidMessage();
    }
}
