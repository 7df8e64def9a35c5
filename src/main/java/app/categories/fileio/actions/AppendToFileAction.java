/*
 * Appends text to an existing file as one step of an action flow, and builds the inline row where
 * the file path and text are edited. At run time doAction expands state placeholders in the stored
 * path and text through StateStore. It then turns literal backslash-n pairs into line separators
 * and appends the result as UTF-8; if the file is missing, it logs an error and writes nothing.
 * The two raw strings are the only persistent state, saved and restored by toJson and
 * fromJsonString. getActionLayout builds the row once and wires its fields back to setFilePath and
 * setTextValue, while resizeHeight and getSizeOfActionLayout keep the row height matched to the
 * text.
 */
package app.categories.fileio.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithVisualTagsAndButtonSingleRow;
import app.core.views.TextFieldWithVisualTagsMultipleRows;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.StateStore;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class AppendToFileAction extends BaseAction {
	private static final long serialVersionUID = -6117512426726026631L;
	/**
	 * Integer codes published for other code to look up; filled once in the static block below and
	 * not changed anywhere in this class.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	public static final String TYPE = "APPEND_TO_FILE";
	private static final String PRETTY_TYPE = "Append to file";
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	/**
	 * Index given to the current theme for both the primary and the dark color of this action.
	 */
	public static final int THEME_COLOR_INDEX = 6;
	/**
	 * Added twice, plus one, to a measured text height; see resizeHeight and
	 * getSizeOfActionLayout.
	 */
	private static final int HEIGHT_MARGIN = 6;

	// Declare the keys
	private static final String KEY_FILE_PATH = "KEY_FP";
	/**
	 * Together with the path key above, these JSON keys must keep their values, because
	 * fromJsonString skips absent keys and saved actions would then load with empty path and text.
	 */
	private static final String KEY_TEXT_VALUE = "KEY_TV";

	// Other declarations
	private String filePath = "";
	/**
	 * Both strings are kept raw, as typed; state placeholders are resolved only when the action
	 * runs or writes a log line.
	 */
	private String textValue = "";
	/** UI for file selection */
	private TextFieldWithVisualTagsAndButtonSingleRow filePathController;
	/**
	 * Used instead of filePathController when codes are not shown as tags; each layout build
	 * creates only one of the two.
	 */
	private TextFieldWithButtonAndTag filePathControllerOld;
	/**
	 * The text follows the same split: either this tag field or dataTextfield is created.
	 * getSizeOfActionLayout checks whether this one is null to choose its height source.
	 */
	private TextFieldWithVisualTagsMultipleRows valueTextField;
	private TextAreaWithTag dataTextfield;
	private Label ifPrefix;
	private Label valuePrefix;
	/**
	 * Kept as fields so resizeHeight can set their heights after the layout has been built.
	 */
	private StackPane fileContainer;
	private StackPane valueContainer;

	/**
	 * Constructor
	 */
	public AppendToFileAction() {
		this.setInfo("link_ref", "append_to_file");
	}

	@Override
	public boolean isEditable() {
		// Always false for this action.
		return false;
	}

	/**
	 * Invoke to run the action
	 * @param localStates
	 */
	@Override
	public void doAction(final LocalStates localStates) {
		// Append to the file
		File file = new File(StateStore.formatWithStateReplacement(filePath, localStates));
		// The action writes only to a path that already exists and never creates the file, so a
		// missing file ends in the error log below.
		if (file.exists()) {
			// Append to the end of your file
			String translatedData = StateStore.formatWithStateReplacement(textValue, localStates);
			// Turn escaped newlines into real line separators
			translatedData = translatedData.replace("\\n", System.lineSeparator());
			try {
				// For example, the typed text done\nnext, with a literal backslash and n, is
				// written as done, a line separator, then next. The true argument makes FileUtils
				// add to the end of the file instead of replacing it.
				FileUtils.writeStringToFile(file, translatedData, "UTF-8", true);
			} catch (IOException e) {
				// The logged path is expanded without the run's local states, so it can differ
				// from the path used above.
				Logger.get().logError("Actions", "File (" + getFilePath() + ") does not exist. Cannot append to file. (Error code 2)");
			}
		} else {
			Logger.get().logError("Actions", "File (" + getFilePath() + ") does not exist. Cannot append to file.");
		}
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// KEY_TYPE carries TYPE and kIEn carries the enabled flag, next to the two raw strings.
		json.put("KEY_TYPE", TYPE);
		json.put("kIEn", this.isEnabled());
		json.put(KEY_FILE_PATH, filePath);
		json.put(KEY_TEXT_VALUE, textValue);
		return json;
	}

	@Override
	public void fromJsonString(String jsonString) {
		// Read the json string
		JSONObject json = new JSONObject(jsonString);

		// Each key is read only when present, so a partial JSON leaves the current value in place;
		// on a fresh instance that value is the empty string.
		if (json.has(KEY_FILE_PATH)) {
			filePath = json.getString(KEY_FILE_PATH);
		}
		if (json.has(KEY_TEXT_VALUE)) {
			textValue = json.getString(KEY_TEXT_VALUE);
		}
		// optBoolean falls back to true when the stored value is not a boolean.
		if(json.has("kIEn")) {this.setEnabled(json.optBoolean("kIEn", true));}
	}

	@Override
	public String writeLogLine(LocalStates localstates) {
		// Both path and text are expanded with the given local states, so the line shows what a
		// run with those states would use; backslash-n pairs stay as typed here.
		return "[" + getTypeString() + "] in file " + getFilePath(localstates) + " => " + StateStore.formatWithStateReplacement(textValue, localstates);
	}
	@Override
	public String toDetailedString() {
		// The text is shown raw, with its placeholders, while the path goes through getFilePath.
		return "[" + getTypeString() + "] in file " + getFilePath() + " => " + textValue;
	}
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}
	@Override
	public String getUserDataString() {return filePath;}

	/**
	 * Get the file path
	 * @return
	 */
	public String getFilePath() {
		// Expands placeholders without any local states; doAction and writeLogLine use the
		// overload below instead.
		return StateStore.formatWithStateReplacement(filePath, null);
	}

	/**
	 * Get the file path
	 * @param localstates
	 * @return
	 */
	public String getFilePath(LocalStates localstates) {
		return StateStore.formatWithStateReplacement(filePath, localstates);
	}

	/**
	 * Set the file path
	 * @param filePath
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Get the text value
	 * @return
	 */
	public String getTextValue() {
		return textValue;
	}

	/**
	 * Set the text value
	 * @param textValue
	 */
	public void setTextValue(String textValue) {
		this.textValue = textValue;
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// line is created once and then reused, so later calls return the same row whatever
		// arguments they pass, and the margins and corner radii from the first call stay.
		if (line != null) {return line;}
			
		// Prepare a layout
		line = new HBox(0.0);
		// Create prefix
		ifPrefix = new Label(Messages.getString("AppendToFileAction.prefix_file"));
		// Only the left corners are rounded, using the override values; in plain-text mode
		// resizeHeight later replaces the fixed 36px height.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + 
				"-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" +
				"-fx-pref-height: 36px;" + 
				"-fx-max-height: 36px;" + 
				"-fx-padding: " + 11 + " 0 0 20;" +
				"-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		
		// Now setup the file path field
		
		// Create container
		fileContainer = new StackPane();
		fileContainer.setStyle("-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" + 
				"-fx-padding: 6 10 0 10;" + 
				"-fx-background-radius: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;");
		
		
		// The setting is read only while the row is being built, so changing it later does not
		// alter a row that already exists.
		if(Pref.get().shouldShowCodesAsTags()) {
			filePathController = new TextFieldWithVisualTagsAndButtonSingleRow(new TextFieldWithVisualTagsAndButtonSingleRow.OnChangeListener() {
				@Override
				public void onValueChanged(String value) {
					setFilePath(value);
				}

				@Override
				public void onButtonClicked(TextFieldWithVisualTagsAndButtonSingleRow self) {
					FileChooser fileChooser = new FileChooser();
					// Set filter for all files
					fileChooser.setTitle("Open file");
					fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));
					// Set initial directory if it exists
					String lastUsedPath = Pref.get().getLastPathFileIo();
					// The chooser starts in the remembered folder only when one is saved and that
					// folder still exists.
					if(!lastUsedPath.isEmpty()) {
						File path = new File(lastUsedPath);
						if(path.exists()) {
							fileChooser.setInitialDirectory(new File(lastUsedPath));
						}
					}
					// A null result means the dialog was cancelled, and then nothing changes.
					File selectedFile = fileChooser.showOpenDialog(null);
					if (selectedFile != null) {
						// Show the chosen path in the field
						filePathController.setValue(selectedFile.getAbsolutePath());
						// Store the path and remember its folder in settings
						setFilePath(selectedFile.getAbsolutePath());
						// In both modes the parent folder is remembered for the next chooser; a
						// file with no parent leaves the setting unchanged.
						if(selectedFile.getParent() != null) {Pref.get().setLastPathFileIo(selectedFile.getParent());}
					}
				}
			}, "...");
			filePathController.setColor(colorSecond, color);
			filePathController.setValue(filePath);
			
			StackPane.setAlignment(filePathController, Pos.TOP_CENTER);
			StackPane.setMargin(filePathController, new Insets(6, 0, 6, 0));
			
			
			
			fileContainer.getChildren().add(filePathController);
			
		} else {
			// In plain-text mode the chooser behaves as above, and the text field's own listener
			// also stores typed edits.
			filePathControllerOld = new TextFieldWithButtonAndTag((event) -> {
				// This is what happens when clicked
				FileChooser fileChooser = new FileChooser();
				// Set filter for all files
				fileChooser.setTitle("Open file");
				fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));
				// Set initial directory if it exists
				String lastUsedPath = Pref.get().getLastPathFileIo();
				if(!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);
					if(path.exists()) {
						fileChooser.setInitialDirectory(new File(lastUsedPath));
					}
				}
				File selectedFile = fileChooser.showOpenDialog(null);
				if (selectedFile != null) {
					// Show the chosen path in the field
					filePathControllerOld.setText(selectedFile.getAbsolutePath());
					// Store the path and remember its folder in settings
					setFilePath(selectedFile.getAbsolutePath());
					if(selectedFile.getParent() != null) {Pref.get().setLastPathFileIo(selectedFile.getParent());}
				}
			}, "...");
			filePathControllerOld.setText(filePath);
			// Add change listener
			filePathControllerOld.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
				// If the oldtext does not equal the new text, update the datacontainer
				if(!oldValue.equals(newValue)) {
					this.setFilePath(newValue);
					filePathControllerOld.fit();
				}
			});
			filePathControllerOld.setColor(colorSecond, color);
			StackPane.setAlignment(filePathControllerOld, Pos.TOP_CENTER);
			StackPane.setMargin(filePathControllerOld, new Insets(6, 0, 6, 0));
			// Deferred with runLater, so the first fit happens after the field has been added to
			// fileContainer below.
			Platform.runLater(() -> {filePathControllerOld.fit();});
			
			fileContainer.getChildren().add(filePathControllerOld);
		}


		// Add the file container to the layout
		line.getChildren().add(fileContainer);
		
		
		
		// Create prefix
		valuePrefix = new Label(Messages.getString("AppendToFileAction.prefix_text_value"));
		valuePrefix.setStyle("-fx-background-color: " + color + ";" + 
				"-fx-background-radius: 0 0 0 0; " + 
				"-fx-pref-height: 36px;" + 
				"-fx-max-height: 36px;" + 
				"-fx-padding: " + 11 + " 0 0 0;" + 
				"-fx-text-fill: #ffffff;");
		line.getChildren().add(valuePrefix);

		// Now setup the value text field
		
		// Create container
		valueContainer = new StackPane();
		// Only the right corners are rounded, which closes the row that ifPrefix opens on the
		// left.
		valueContainer.setStyle("-fx-background-color: " + color + ";" +
				"-fx-padding: 0 10 0 10;" + 
				"-fx-background-radius: 0 10 10 0;" +
				"-fx-text-fill: #ffffff;");
		
		
		if(Pref.get().shouldShowCodesAsTags()) {
			valueTextField = new TextFieldWithVisualTagsMultipleRows(new TextFieldWithVisualTagsMultipleRows.OnChangeListener() {
				@Override
				public void onValueChanged(String value) {
					setTextValue(value);
				}
			});
			valueTextField.setColor(colorSecond, color);
			valueTextField.setValue(this.getTextValue());
			valueTextField.setVisible(true);
			StackPane.setMargin(valueTextField, new Insets(6, 0, 6, 0));
			// Add the valueTextField to the layout
			valueContainer.getChildren().add(valueTextField);
			
		} else {
			// String to data field
			dataTextfield = new TextAreaWithTag();
			dataTextfield.setColor(colorSecond, color);
			// Add change listener
			dataTextfield.getTextAreaPart().textProperty().addListener((observable, oldValue, newValue) -> {
				// If the oldtext does not equal the new text, update the datacontainer
				if(!oldValue.equals(newValue)) {
					this.setTextValue(newValue);
					this.resizeHeight();
					reEvaluateErrorLabel(errorLabel);
				}
			});
			// The text is set after the listener is attached, so non-empty saved text already
			// triggers one resize and one error check here. ifPrefix, valuePrefix and
			// fileContainer exist by this point, and resizeHeight needs them.
			dataTextfield.setText(this.getTextValue());
			// After this method returns and the area sits in valueContainer, the scroll bar is
			// turned off and the height is fitted once more.
			Platform.runLater(() -> {
				dataTextfield.disableVerticalScrollBar();
				resizeHeight();
			});
			valueContainer.getChildren().add(dataTextfield);
			StackPane.setMargin(dataTextfield, new Insets(6, 0, 6, 0));
		}
		
		
		
		// Add the value container to the layout
		line.getChildren().add(valueContainer);

		
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valuePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		// valueContainer gets a fixed 3px top and bottom margin instead of the caller's margins.
		HBox.setMargin(valueContainer, new Insets(3, 0, 3, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
	/**
	 * Resize the action's height after content has been changed
	 */
	private void resizeHeight() {
		// fit runs first so that getCalculatedHeight reflects the current text. For example, a
		// calculated height of 40 gives 40 + 6 + 6 + 1 = 53, which is applied to both labels and
		// the file container.
		dataTextfield.fit();
		int height = dataTextfield.getCalculatedHeight() + HEIGHT_MARGIN + HEIGHT_MARGIN + 1;

		JavaFXUtils.setNodeExactHeight(ifPrefix, height);
		JavaFXUtils.setNodeExactHeight(valuePrefix, height);
		JavaFXUtils.setNodeExactHeight(fileContainer, height);
	}
	public int getSizeOfActionLayout() {
		// valueTextField is null in plain-text mode and before the first layout build; in those
		// cases the height is estimated from the stored text through TextAreaWithTag.
		if(valueTextField == null) {
			return TextAreaWithTag.getApproximationOfHeight(this.getTextValue()) + HEIGHT_MARGIN + HEIGHT_MARGIN + 1;
		} else {
			return valueTextField.getCalculatedHeight() + HEIGHT_MARGIN + HEIGHT_MARGIN + 1;
		}
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

}
