/*
 * Reads a whole file as UTF-8 text and stores it into a value. The value is a local state when its
 * id contains $local{, and a global one through StateAwarenessManager otherwise. The file path and
 * the target value's id and display name are plain fields, saved and restored through JSON under
 * short keys. The path may contain state placeholders, which are replaced each time it is read.
 * getActionLayout builds a cached row with a file picker and a drop-down that opens a
 * ValueSelectorStage, and a pick in either writes straight back into the fields.
 */
package app.categories.fileio.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.DropDownMultiLevel;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.FileUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.json.JSONObject;

public class FileContentsToStateAction extends BaseAction {

	private static final long serialVersionUID = -6117574626726026631L;

	/**
	 * Filled once by the static block below and shared by every instance of this action.
	 */
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	public static final String TYPE = "FILE_CONTENT_TO_STATE";
	private static final String PRETTY_TYPE = "File contents to state";

	public static final int THEME_COLOR_INDEX = 6;

	/**
	 * Keys under which toJson and fromJsonString store the fields; renaming one makes earlier
	 * saved JSON load without that field, because fromJsonString skips absent keys.
	 */
	private static final String KEY_FILE_PATH = "KEY_FP";
	private static final String KEY_STATE_ID = "kSI";
	private static final String KEY_STATE_PRETTY_NAME = "kPN";

	/**
	 * Empty until a value is picked or loaded; doAction uses it as the state key, so an empty id
	 * without $local{ is passed to updateState as is.
	 */
	private String id = "";
	private String prettyName = "";
	/**
	 * Raw path as typed or chosen, possibly with state placeholders; getFilePath resolves it on
	 * each call and never rewrites this field.
	 */
	private String filePath = "";

	/**
	 * Only one of these two widgets is created per layout, chosen by Pref shouldShowCodesAsTags;
	 * the other stays null.
	 */
	private TextFieldWithVisualTagsAndButtonSingleRow filePathController;
	private TextFieldWithButtonAndTag filePathControllerOld;
	private ComboBox<String> valueCombobox = new ComboBox<>();
	/**
	 * Set in getActionLayout; showStateMenu's callback writes the chosen name into it.
	 */
	private DropDownMultiLevel stateControl = null;

	// event types in which this action may be used
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public FileContentsToStateAction() {
		super();
		setInfo("link_ref", "file_contents_to_value");
	}

	@Override
	public void clearVisuals() {
		// The combo box is emptied and nulled so a second call skips this block; the parent then
		// clears the rest.
		if (this.valueCombobox != null) {
			this.valueCombobox.getItems().clear();
			this.valueCombobox.setCellFactory(null);
			this.valueCombobox = null;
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

	@Override
	public void doAction(LocalStates localStates) {
		// The path is resolved again at each use below, so placeholders are replaced separately
		// for the existence check, the read and any log message.
		File file = new File(this.getFilePath(localStates));
		if (file.exists()) {
			try {
				// Reads the whole file into one string; an IOException is only logged and the
				// state keeps its old content.
				String data = FileUtil.readFile(this.getFilePath(localStates), Charset.forName("UTF-8"));

				// Ids containing $local{ are written into local states; any other id updates the
				// global state through StateAwarenessManager.
				if (this.id.contains("$local{")) {
					if (localStates == null) {
						localStates = new LocalStates();
					}
					localStates.set(this.id, data);
				} else {
					StateAwarenessManager.getInstance().updateState(this.id, data);
				}
			} catch (IOException e) {
				Logger.get().logError("Actions",
						"Something went wrong with reading the file: " + this.getFilePath(localStates));
			}
		} else {
			Logger.get().logError("Actions", "File (" + this.getFilePath(localStates)
					+ ") does not exist. Cannot get contents to set to state.");
		}
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// kIEn carries the enabled flag; fromJsonString falls back to true when the key is present
		// but not a boolean.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", this.isEnabled());

		jsonObject.put(KEY_FILE_PATH, this.filePath);
		jsonObject.put(KEY_STATE_ID, this.id);
		jsonObject.put(KEY_STATE_PRETTY_NAME, this.prettyName);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		// Every key is optional: a missing key keeps the current field, so JSON holding only
		// KEY_FP leaves id and prettyName as they were.
		if (jsonObject.has(KEY_FILE_PATH))
			this.filePath = jsonObject.getString(KEY_FILE_PATH);
		if (jsonObject.has(KEY_STATE_ID))
			this.id = jsonObject.getString(KEY_STATE_ID);
		if (jsonObject.has(KEY_STATE_PRETTY_NAME))
			this.prettyName = jsonObject.getString(KEY_STATE_PRETTY_NAME);
		if (jsonObject.has("kIEn"))
			this.setEnabled(jsonObject.optBoolean("kIEn", true));
	}

	@Override
	public String toDetailedString() {
		// null local states are passed, so only placeholders that need no local states can be
		// filled in.
		return "[Store File contents into a Value] " + this.getFilePath(null) + " -> " + this.prettyName;
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return this.getFilePath(null);
	}

	public String getFilePath(LocalStates localStates) {
		// Placeholders in the stored path are replaced using the given local states; the field
		// itself is left unchanged.
		return StateStore.formatWithStateReplacement(this.filePath, localStates);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPrettyName() {
		return this.prettyName;
	}

	public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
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
		String color = ColorUtil.getHexStringFromColor(this.getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(this.getColorPrimaryDark());

		// The row is built once and cached in line; later calls return it as is and ignore new
		// radius and margin arguments.
		if (this.line != null) {
			return this.line;
		}

		this.line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("FileContentsToStateAction.prefix_file"));
		// Only the left corners take the override radii; together with stateContainer's rounded
		// right corners the four parts read as one rounded row.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 " + overrideRadiusLeftBottom + ";-fx-pref-height: 36px;-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		this.line.getChildren().add(ifPrefix);

		StackPane fileContainer = new StackPane();
		fileContainer.setStyle("-fx-background-color: " + color + ";"
				+ "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");

		// The preference picks the widget: the tag-style field reports typing through
		// onValueChanged, the older field through a listener on its text property.
		if (Pref.get().shouldShowCodesAsTags()) {
			this.filePathController = new TextFieldWithVisualTagsAndButtonSingleRow(
					new TextFieldWithVisualTagsAndButtonSingleRow.OnChangeListener() {

						@Override
						public void onValueChanged(String value) {
							FileContentsToStateAction.this.setFilePath(value);
						}

						@Override
						public void onButtonClicked(TextFieldWithVisualTagsAndButtonSingleRow self) {
							FileChooser fileChooser = new FileChooser();
							fileChooser.setTitle("Open file");
							fileChooser.getExtensionFilters().addAll(
									new ExtensionFilter("All files", Arrays.asList("*.*")));

							// The chooser starts in the last used folder only if that path is set
							// and still exists.
							String lastUsedPath = Pref.get().getLastPathFileIo();
							if (!lastUsedPath.isEmpty()) {
								File path = new File(lastUsedPath);
								if (path.exists()) {
									fileChooser.setInitialDirectory(new File(lastUsedPath));
								}
							}

							File chosenFile = fileChooser.showOpenDialog(null);
							if (chosenFile != null) {
								// The widget shows the chosen absolute path and the field stores
								// it; the parent folder becomes the next starting directory.
								FileContentsToStateAction.this.filePathController.setValue(chosenFile.getAbsolutePath());
								FileContentsToStateAction.this.setFilePath(chosenFile.getAbsolutePath());

								if (chosenFile.getParent() != null) {
									Pref.get().setLastPathFileIo(chosenFile.getParent());
								}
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
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Open file");
				fileChooser.getExtensionFilters()
						.addAll(new ExtensionFilter("All files", Arrays.asList("*.*")));

				String lastUsedPath = Pref.get().getLastPathFileIo();
				if (!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);
					if (path.exists()) {
						fileChooser.setInitialDirectory(new File(lastUsedPath));
					}
				}

				File chosenFile = fileChooser.showOpenDialog(null);
				if (chosenFile != null) {
					this.filePathControllerOld.setText(chosenFile.getAbsolutePath());
					FileContentsToStateAction.this.setFilePath(chosenFile.getAbsolutePath());

					if (chosenFile.getParent() != null) {
						Pref.get().setLastPathFileIo(chosenFile.getParent());
					}
				}

			}, "...");
			this.filePathControllerOld.setText(this.filePath);
			this.filePathControllerOld.getTextFieldPart().textProperty()
					.addListener((observable, oldValue, newValue) -> {
						// Every edit is stored, including one that differs only in letter case.
						if (!oldValue.equals(newValue)) {
							FileContentsToStateAction.this.setFilePath(newValue);
							this.filePathControllerOld.fit();
						}
					});
			this.filePathControllerOld.setColor(colorSecond, color);

			StackPane.setAlignment(this.filePathControllerOld, Pos.TOP_CENTER);
			StackPane.setMargin(this.filePathControllerOld, new Insets(6, 0, 6, 0));

			// fit is deferred with runLater so it runs only after this method has returned the
			// row.
			Platform.runLater(() -> {
				this.filePathControllerOld.fit();
			});
			fileContainer.getChildren().add(this.filePathControllerOld);
		}

		this.line.getChildren().add(fileContainer);

		Label valuePrefix = new Label(Messages.getString("FileContentsToStateAction.prefix_id"));
		valuePrefix.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;"
				+ "-fx-text-fill: #ffffff;");
		this.line.getChildren().add(valuePrefix);

		StackPane stateContainer = new StackPane();
		stateContainer.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-background-radius: 0 10 10 0;" + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");

		// Clicking the drop-down opens the value selector, whose callback writes id and prettyName
		// back into this action.
		this.stateControl = new DropDownMultiLevel((view) -> {
			showStateMenu();
		});

		this.stateControl.setColor(colorSecond, color);
		this.stateControl.setText(this.getPrettyName());

		Platform.runLater(() -> {
			this.stateControl.fit();
		});

		stateContainer.getChildren().add(this.stateControl);

		this.line.getChildren().add(stateContainer);

		// The same top and bottom margins go on all four parts so they line up in the row.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valuePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(stateContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return this.line;
	}

	private void showStateMenu() {
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));

		// The callback stores the chosen value's id and display name, updates the drop-down text
		// and re-checks the error label against the new id.
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {

			String prettyName = value.getStateObject().getPrettyName();
			String id = value.getStateObject().getId();

			this.setId(id);
			this.setPrettyName(prettyName);

			this.stateControl.setText(prettyName);

			this.reEvaluateErrorLabel(this.errorLabel);
		});

		// The selector is placed near the drop-down and owned by the main stage.
		Tools.setLocationStageInScreen(select, 400, 400, this.stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}

	/**
	 * Refreshes only the stored display name from the value ValueManager holds for this id; when
	 * none is found the old name stays.
	 */
	public void fixIntegrityValue() {
		Value valInMem = ValueManager.get().getValueById(this.getId());
		if (valInMem != null) {
			this.setPrettyName(valInMem.getPrettyName());
		}
	}

}
