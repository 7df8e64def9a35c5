/*
 * Opens a file-condition block that EndIfFileAction closes. The condition is met when the file
 * exists. The file path may contain state placeholders, which are replaced each time the condition
 * is evaluated. ExecuteFlowThread calls evaluate and runs or skips the block. The path is a plain
 * field saved through JSON under a short key; getActionLayout builds a cached row that writes every
 * edit back into it.
 */
package app.categories.fileio.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.json.JSONObject;

public class IfFileAction extends BaseAction {

	private static final long serialVersionUID = 5914820305513842167L;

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

	/**
	 * Written under KEY_TYPE by toJson and returned by getActionType.
	 */
	public static final String TYPE = "IF_FILE_ACTION";
	public static final String PRETTY_TYPE = "IF FILE";
	public static final int THEME_COLOR_INDEX = 6;

	private static final String KEY_FILE_PATH = "KEY_FP";

	/**
	 * Raw path as typed or chosen, possibly with state placeholders.
	 */
	private String filePath = "";

	/**
	 * Only one of the two path widgets is created per layout, chosen by Pref shouldShowCodesAsTags.
	 */
	private TextFieldWithVisualTagsAndButtonSingleRow filePathController;
	private TextFieldWithButtonAndTag filePathControllerOld;

	public IfFileAction() {
		super();
		setInfo("link_ref", "if_file");
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	/**
	 * The block is opened and closed by ExecuteFlowThread, so running this action on its own does
	 * nothing.
	 */
	@Override
	public void doAction(LocalStates localStates) {

	}

	/**
	 * True when the path, with its placeholders replaced, names an existing file.
	 */
	public boolean evaluate(LocalStates localStates) {
		String path = StateStore.formatWithStateReplacement(this.filePath, localStates);
		File file = new File(path);
		if (!file.exists() || !file.isFile()) {
			Logger.get().log("Actions", "File (" + path + ") does not exist. The file condition is not met.");
			return false;
		}
		return true;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());

		jsonObject.put(KEY_FILE_PATH, this.filePath);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		// Every key is optional: a missing key keeps the current field.
		if (jsonObject.has(KEY_FILE_PATH))
			this.filePath = jsonObject.getString(KEY_FILE_PATH);
		if (jsonObject.has("kIEn"))
			setEnabled(jsonObject.optBoolean("kIEn", true));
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
		return this.filePath;
	}

	/**
	 * The stored path as typed, without placeholder replacement.
	 */
	public String getFilePath() {
		return this.filePath;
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// The row is built once and cached in line.
		if (this.line != null) {
			return this.line;
		}

		this.line = new HBox(0);

		// Rounds the top-left corner only, opening the block that EndIfFileAction closes.
		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		this.line.getChildren().add(ifPrefix);

		StackPane fileContainer = new StackPane();
		fileContainer.setStyle("-fx-background-color: " + color + ";"
				+ "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		if (Pref.get().shouldShowCodesAsTags()) {
			this.filePathController = new TextFieldWithVisualTagsAndButtonSingleRow(
					new TextFieldWithVisualTagsAndButtonSingleRow.OnChangeListener() {

						@Override
						public void onValueChanged(String value) {
							IfFileAction.this.setFilePath(value);
						}

						@Override
						public void onButtonClicked(TextFieldWithVisualTagsAndButtonSingleRow self) {
							File chosenFile = chooseFile();
							if (chosenFile != null) {
								IfFileAction.this.filePathController.setValue(chosenFile.getAbsolutePath());
								IfFileAction.this.setFilePath(chosenFile.getAbsolutePath());
							}
						}
					}, "...");
			this.filePathController.setColor(colorSecond, color);
			this.filePathController.setValue(this.filePath);

			StackPane.setAlignment(this.filePathController, Pos.TOP_CENTER);
			StackPane.setMargin(this.filePathController, new Insets(6, 0, 6, 0));

			fileContainer.getChildren().add(this.filePathController);
		} else {
			this.filePathControllerOld = new TextFieldWithButtonAndTag((event) -> {
				File chosenFile = chooseFile();
				if (chosenFile != null) {
					this.filePathControllerOld.setText(chosenFile.getAbsolutePath());
					IfFileAction.this.setFilePath(chosenFile.getAbsolutePath());
				}
			}, "...");
			this.filePathControllerOld.setText(this.filePath);
			this.filePathControllerOld.getTextFieldPart().textProperty()
					.addListener((observable, oldValue, newValue) -> {
						IfFileAction.this.setFilePath(newValue);
						this.filePathControllerOld.fit();
					});
			this.filePathControllerOld.setColor(colorSecond, color);

			StackPane.setAlignment(this.filePathControllerOld, Pos.TOP_CENTER);
			StackPane.setMargin(this.filePathControllerOld, new Insets(6, 0, 6, 0));

			Platform.runLater(() -> {
				this.filePathControllerOld.fit();
			});
			fileContainer.getChildren().add(this.filePathControllerOld);
		}

		this.line.getChildren().add(fileContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return this.line;
	}

	/**
	 * Opens a file chooser in the last used file folder and remembers the chosen file's folder.
	 */
	private File chooseFile() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open file");
		fileChooser.getExtensionFilters().addAll(new ExtensionFilter("All files", Arrays.asList("*.*")));

		String lastUsedPath = Pref.get().getLastPathFileIo();
		if (!lastUsedPath.isEmpty()) {
			File path = new File(lastUsedPath);
			if (path.exists()) {
				fileChooser.setInitialDirectory(path);
			}
		}

		File chosenFile = fileChooser.showOpenDialog(null);
		if (chosenFile != null && chosenFile.getParent() != null) {
			Pref.get().setLastPathFileIo(chosenFile.getParent());
		}
		return chosenFile;
	}

}
