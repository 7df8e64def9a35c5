/*
 * Deletes the file at a user-set path. The raw path lives in its own filePath field rather than
 * the base data map, and toJson/fromJsonString persist it by hand alongside the enabled flag.
 * getFilePath resolves state placeholders through StateStore, with the run's LocalStates in
 * doAction and with null for display strings. getActionLayout builds a row once and caches it in
 * line. It picks one of two path editors from the Pref show-codes-as-tags setting. Both editors
 * send typed edits and file-chooser picks through setFilePath, and they store the chosen folder in
 * Pref as the next dialog's starting directory.
 */
package app.categories.fileio.actions;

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
import java.io.File;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

public class DeleteFileAction extends BaseAction {

    private static final long serialVersionUID = -6117512426726044431L;

    /**
     * Filled once by the static initializer and shared by every instance.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);

        IS_ALLOWED_IN.add(10);

        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public static final String TYPE = "DELETE_FILE";
    private static final String PRETTY_TYPE = "Delete file";
    public static final int THEME_COLOR_INDEX = 6;

    /**
     * toJson writes filePath under this key and fromJsonString reads it back, so the two must
     * agree.
     */
    private static final String KEY_FILE_PATH = "KEY_FP";
    /**
     * Raw path with placeholders intact; only getFilePath resolves them.
     */
    private String filePath = "";

    /**
     * Editor used when tags are shown; a layout build creates either this one or
     * filePathControllerOld, never both.
     */
    private TextFieldWithVisualTagsAndButtonSingleRow filePathController;
    private TextFieldWithButtonAndTag filePathControllerOld;

    public DeleteFileAction() {
        // Only link_ref goes through setInfo; type, name and colours come from the overrides
        // below.
        setInfo("link_ref", "delete_file");
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public String getActionType() {
        return TYPE;
    }

    @Override
    public void doAction(LocalStates localStates) {
        // The path is resolved once for the File and again for the error message, both times with
        // the same localStates.
        File file = new File(getFilePath(localStates));
        // A missing path is logged rather than thrown, so the caller carries on.
        if (file.exists()) {
            if (!file.delete()) {
                Logger.get().logError("Actions", "File (" + getFilePath(localStates) + ") could not be deleted.");
            }
        } else {
            Logger.get().logError("Actions", "File (" + getFilePath(localStates) + ") does not exist. Cannot delete file.");
        }
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // The raw filePath is saved, not the resolved one, so placeholders survive a round trip
        // through fromJsonString.
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put(KEY_FILE_PATH, filePath);

        return jsonObject;
    }

    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);

        // Absent keys leave current values alone, so JSON without a path keeps the constructor's
        // empty string.
        if (jsonObject.has(KEY_FILE_PATH)) {
            filePath = jsonObject.getString(KEY_FILE_PATH);
        }

        if (jsonObject.has("kIEn")) {
            // A "kIEn" value that cannot be read as a boolean falls back to true.
            setEnabled(jsonObject.optBoolean("kIEn", true));
        }
    }

    @Override
    public String toDetailedString() {
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        // Display text resolves placeholders with null LocalStates, while doAction passes the
        // run's states.
        return getFilePath(null);
    }

    /**
     * Get the file path.
     */
    public String getFilePath(LocalStates localStates) {
        return StateStore.formatWithStateReplacement(filePath, localStates);
    }

    /**
     * Set the file path.
     */
    public void setFilePath(String filePath) {
        // Stores the value exactly as given; resolving happens only in getFilePath.
        this.filePath = filePath;
    }

    @Override
    public Color getColorPrimary() {
        // Both colours come from theme slot THEME_COLOR_INDEX; the layout turns them into hex
        // strings for inline CSS.
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        // Returns the cached row, so margins and radii given on later calls are ignored and only
        // the first call's arguments shape the layout.
        if (line != null) {
            return line;
        }

        line = new HBox(0);

        // left prefix
        Label ifPrefix = new Label(Messages.getString("DeleteFileAction.prefix_file")); // prefix
        // Only the prefix's left corners are rounded, using the override radii; the path container
        // rounds its right corners with a fixed 10, so the two read as one shape.
        ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom
                + ";-fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);

        // file path container
        StackPane fileContainer = new StackPane();
        fileContainer.setStyle(
                "-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
        // filePath input with Tags and buttons
        if (Pref.get().shouldShowCodesAsTags()) {
            // with tags
            filePathController = new TextFieldWithVisualTagsAndButtonSingleRow(new TextFieldWithVisualTagsAndButtonSingleRow.OnChangeListener() {
                @Override
                public void onValueChanged(String value) {
                    // Every edit in the tag field is written straight to filePath.
                    setFilePath(value);
                }

                @Override
                public void onButtonClicked(TextFieldWithVisualTagsAndButtonSingleRow self) {
                    FileChooser fileChooser = new FileChooser();

                    fileChooser.setTitle("Open file");

                    fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));

                    String lastUsedPath = Pref.get().getLastPathFileIo();
                    // The last folder becomes the start directory only if it still exists; an
                    // empty preference or a missing folder leaves the dialog at its default.
                    if (!lastUsedPath.isEmpty()) {
                        File path = new File(lastUsedPath);
                        if (path.exists()) {
                            fileChooser.setInitialDirectory(new File(lastUsedPath));
                        }
                    }

                    // Shown without an owner window; on cancel the chooser returns null and the
                    // path stays unchanged.
                    File chosenFile = fileChooser.showOpenDialog(null);
                    if (chosenFile != null) {
                        // Sets the field and filePath together so the stored path matches what is
                        // displayed right away.
                        filePathController.setValue(chosenFile.getAbsolutePath());
                        setFilePath(chosenFile.getAbsolutePath());

                        if (chosenFile.getParent() != null) {
                            // Remembers the parent folder for the next dialog; a root path has no
                            // parent and is skipped.
                            Pref.get().setLastPathFileIo(chosenFile.getParent());
                        }
                    }
                }
            }, "...");
            filePathController.setColor(colorSecond, color);
            filePathController.setValue(filePath);
            StackPane.setAlignment(filePathController, Pos.TOP_CENTER);
            StackPane.setMargin(filePathController, new Insets(6, 0, 6, 0));

            fileContainer.getChildren().add(filePathController);
        } else {
            // old one
            filePathControllerOld = new TextFieldWithButtonAndTag(event -> {
                FileChooser fileChooser = new FileChooser();

                fileChooser.setTitle("Open file");

                fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));

                String lastUsedPath = Pref.get().getLastPathFileIo();
                if (!lastUsedPath.isEmpty()) {
                    File path = new File(lastUsedPath);
                    if (path.exists()) {
                        fileChooser.setInitialDirectory(new File(lastUsedPath));
                    }
                }

                File chosenFile = fileChooser.showOpenDialog(null);
                if (chosenFile != null) {
                    filePathControllerOld.setText(chosenFile.getAbsolutePath());
                    setFilePath(chosenFile.getAbsolutePath());

                    if (chosenFile.getParent() != null) {
                        Pref.get().setLastPathFileIo(chosenFile.getParent());
                    }
                }
            }, "...");
            // Set before the listener below is attached, so loading the saved path does not call
            // setFilePath.
            filePathControllerOld.setText(filePath);
            // Stores every change, including letter-case-only edits, then calls fit on the field.
            filePathControllerOld.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
                if (!oldValue.equals(newValue)) {
                    setFilePath(newValue);

                    filePathControllerOld.fit();
                }
            });
            filePathControllerOld.setColor(colorSecond, color);
            StackPane.setAlignment(filePathControllerOld, Pos.TOP_CENTER);
            StackPane.setMargin(filePathControllerOld, new Insets(6, 0, 6, 0));

            // Deferred to a later FX pulse, by which time the field has been added to
            // fileContainer below.
            Platform.runLater(() -> filePathControllerOld.fit());

            fileContainer.getChildren().add(filePathControllerOld);
        }

        line.getChildren().add(fileContainer);

        // Equal top and bottom margins on both parts keep the prefix and the path aligned in the
        // row.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }

    private ChangeListener<String> fileChangeListener = (observable, oldValue, newValue) -> {
        if (!oldValue.equals(newValue)) {
            setFilePath(newValue);
        }
    };

}
