/*
 * Opens a file-condition block that EndIfFileAction closes. The condition compares the whole
 * content of a text file (read as UTF-8, with surrounding whitespace trimmed) with a text, using
 * one of the compare options equals, not equals, contains, does not contain, begins with or ends
 * with; equals and not equals ignore case. The file path and the text may contain state
 * placeholders, which are replaced each time the condition is evaluated. A file that does not
 * exist or cannot be read makes the condition false. ExecuteFlowThread calls evaluate and runs or
 * skips the block. The path, compare option and text are plain fields saved through JSON under
 * short keys; getActionLayout builds a cached row that writes every edit back into them.
 */
package app.categories.fileio.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.FileUtil;
import app.utils.StateStore;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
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

	/**
	 * Compare options; the ids are the ones LogicExtendedIfAction uses for the same comparisons.
	 */
	public static final int COMPARE_EQUALS = 0;
	public static final int COMPARE_NOT_EQUALS = 1;
	public static final int COMPARE_CONTAINS = 4;
	public static final int COMPARE_DOES_NOT_CONTAIN = 5;
	public static final int COMPARE_BEGINS_WITH = 6;
	public static final int COMPARE_ENDS_WITH = 7;

	private static final String KEY_FILE_PATH = "KEY_FP";
	private static final String KEY_COMPARE = "kC";
	private static final String KEY_VALUE = "kV";

	private static ArrayList<IntStringPair> compareOptions = new ArrayList<>();

	static {
		compareOptions.add(new IntStringPair(COMPARE_EQUALS, Messages.getString("Compare.is_equal")));
		compareOptions.add(new IntStringPair(COMPARE_NOT_EQUALS, Messages.getString("Compare.is_not_equal")));
		compareOptions.add(new IntStringPair(COMPARE_CONTAINS, Messages.getString("Compare.contains")));
		compareOptions.add(new IntStringPair(COMPARE_DOES_NOT_CONTAIN, Messages.getString("Compare.does_not_contain")));
		compareOptions.add(new IntStringPair(COMPARE_BEGINS_WITH, Messages.getString("Compare.begins_with")));
		compareOptions.add(new IntStringPair(COMPARE_ENDS_WITH, Messages.getString("Compare.ends_with")));
	}

	/**
	 * Raw path as typed or chosen, possibly with state placeholders.
	 */
	private String filePath = "";
	private int compareType = COMPARE_EQUALS;
	/**
	 * The text the file content is compared with, possibly with state placeholders.
	 */
	private String value = "";

	/**
	 * Only one of the two path widgets is created per layout, chosen by Pref shouldShowCodesAsTags.
	 */
	private TextFieldWithVisualTagsAndButtonSingleRow filePathController;
	private TextFieldWithButtonAndTag filePathControllerOld;
	private ComboBox<IntStringPair> compareCombobox;

	public IfFileAction() {
		super();
		setInfo("link_ref", "if_file");
	}

	@Override
	public void clearVisuals() {
		if (this.compareCombobox != null) {
			this.compareCombobox.getItems().clear();
			this.compareCombobox.setCellFactory(null);
			this.compareCombobox = null;
		}
		super.clearVisuals();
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
	 * Reads the file and compares its content with the text. Returns false when the file does not
	 * exist or cannot be read.
	 */
	public boolean evaluate(LocalStates localStates) {
		String path = StateStore.formatWithStateReplacement(this.filePath, localStates);
		File file = new File(path);
		if (!file.exists() || !file.isFile()) {
			Logger.get().logError("Actions", "File (" + path + ") does not exist. The file condition is not met.");
			return false;
		}

		String content;
		try {
			content = FileUtil.readFile(path, Charset.forName("UTF-8")).trim();
		} catch (IOException e) {
			Logger.get().logError("Actions", "Something went wrong with reading the file: " + path);
			return false;
		}

		String compareTo = StateStore.formatWithStateReplacement(this.value, localStates);
		if (compareTo == null) {
			compareTo = "";
		}

		switch (compareType) {
			case COMPARE_NOT_EQUALS:
				return !content.equalsIgnoreCase(compareTo);
			case COMPARE_CONTAINS:
				return content.contains(compareTo);
			case COMPARE_DOES_NOT_CONTAIN:
				return !content.contains(compareTo);
			case COMPARE_BEGINS_WITH:
				return content.startsWith(compareTo);
			case COMPARE_ENDS_WITH:
				return content.endsWith(compareTo);
			case COMPARE_EQUALS:
			default:
				return content.equalsIgnoreCase(compareTo);
		}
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
		jsonObject.put(KEY_COMPARE, this.compareType);
		jsonObject.put(KEY_VALUE, this.value);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		// Every key is optional: a missing key keeps the current field.
		if (jsonObject.has(KEY_FILE_PATH))
			this.filePath = jsonObject.getString(KEY_FILE_PATH);
		if (jsonObject.has(KEY_COMPARE))
			this.compareType = jsonObject.optInt(KEY_COMPARE, COMPARE_EQUALS);
		if (jsonObject.has(KEY_VALUE))
			this.value = jsonObject.getString(KEY_VALUE);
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
		return this.filePath + " " + IntStringPair.getFromIntValue(compareType, compareOptions).getValue() + " " + this.value;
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

	public int getCompareType() {
		return compareType;
	}

	public void setCompareType(int compareType) {
		this.compareType = compareType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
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
				+ "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");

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

		StackPane compareContainer = new StackPane();
		compareContainer.setStyle("-fx-background-color: " + color + ";"
				+ "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");

		this.compareCombobox = new ComboBox<>();
		this.compareCombobox.setStyle("-fx-background-color: " + colorSecond + ";-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		this.compareCombobox.setCellFactory(listView -> new ListCell<IntStringPair>() {
			@Override
			public void updateItem(final IntStringPair item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item.getValue());
					setStyle("-fx-background-color: " + colorSecond + ";-fx-text-fill: #ffffff;");
				}
			}
		});
		this.compareCombobox.getItems().addAll(compareOptions);
		this.compareCombobox.setValue(IntStringPair.getFromIntValue(this.compareType, compareOptions));
		this.compareCombobox.setOnAction(event -> {
			if (this.compareCombobox != null && this.compareCombobox.getValue() != null) {
				setCompareType(this.compareCombobox.getValue().getKey());
			}
		});
		compareContainer.getChildren().add(this.compareCombobox);
		this.line.getChildren().add(compareContainer);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: 0 10 10 0;" + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");

		TextFieldWithVisualTagsSingleRow valueField = new TextFieldWithVisualTagsSingleRow((newValue) -> {
			setValue(newValue);
		});
		valueField.setColor(colorSecond, color);
		valueField.setValue(this.value);
		valueContainer.getChildren().add(valueField);

		this.line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(compareContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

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
