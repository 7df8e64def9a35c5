/*
 * Runs a file-writing step: the stored path and text are expanded against the current local
 * states, and an existing file is overwritten with the expanded text in UTF-8. If the file is
 * missing or the write fails, the step only logs an error. The path, text and enabled flag
 * round-trip through a JSON object with short keys. getActionLayout builds the editing row; the
 * tags preference picks which widgets it uses, and each edit is pushed straight into filePath and
 * textValue. In the plain-text branch, resizeHeight keeps the labels and the file column as tall
 * as the text area.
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

/**
 * Action for writing text to a file.
 */
public class WriteToFileAction extends BaseAction {
	private static final long serialVersionUID = -6757513436726026631L;
	
	/**
	 * Filled once by the static initializer with six integer codes and never changed elsewhere in
	 * this class.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	/**
	 * Written under KEY_TYPE by toJson, so changing it changes how saved actions are tagged.
	 */
	public static final String TYPE = "WRITE_TO_FILE"; //$NON-NLS-1$
	private static final String PRETTY_TYPE = "Write to file"; //$NON-NLS-1$

	/**
	 * Passed to the current theme for both the primary and the dark color of this action.
	 */
	public static final int THEME_COLOR_INDEX = 6;

	/**
	 * Used as the top and bottom margin of each editor inside its container.
	 */
	private static final int HEIGHT_MARGIN = 6;

	/**
	 * Renaming these keys stops fromJsonString from finding values in existing saved JSON, and
	 * those fields then keep their defaults.
	 */
	private static final String KEY_FILE_PATH= "KEY_FP"; //$NON-NLS-1$
	private static final String KEY_TEXT_VALUE= "KEY_TV"; //$NON-NLS-1$

	/**
	 * Both hold raw text that may contain state placeholders, which are expanded only when read
	 * through StateStore.
	 */
	private String filePath = ""; //$NON-NLS-1$
	private String textValue = ""; //$NON-NLS-1$
	
	/**
	 * Each layout build creates only one editor per column, chosen by the tags preference, so the
	 * other field of each pair may be null.
	 */
	private TextFieldWithVisualTagsAndButtonSingleRow appPathController;
	private TextFieldWithVisualTagsMultipleRows valueTextField;
	
	private TextFieldWithButtonAndTag filePathControllerOld;
	private TextAreaWithTag dataTextfield;
	
	/**
	 * Kept as fields so resizeHeight can set their height after the layout is built.
	 */
	private Label ifPrefix;
	private Label valuePrefix;
	
	private StackPane fileContainer;
	private StackPane valueContainer;
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public WriteToFileAction() {		
		setInfo("link_ref", "write_to_file"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public void doAction(LocalStates localStates) {
		File file = new File(getFilePath(localStates));
		
		// A missing file is never created here, so the path must point at an existing file.
		if(file.exists()) {
			String translatedData = StateStore.formatWithStateReplacement(textValue, localStates);
			
			try {
				// Replaces the whole file content rather than appending.
				FileUtils.writeStringToFile(file, translatedData, "UTF-8"); //$NON-NLS-1$
			} catch (IOException e) {
				// The IOException is logged, not rethrown, so callers cannot tell a failed write
				// from a success; the error code suffix is what sets this log apart from the
				// missing-file log.
				Logger.get().logError("Actions", //$NON-NLS-1$
						"File (" + getFilePath(localStates) + ") does not exist. Cannot write to file. (Error code 2)"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		else {
			Logger.get().logError("Actions", //$NON-NLS-1$
					"File (" + getFilePath(localStates) + ") does not exist. Cannot write to file."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE); //$NON-NLS-1$
		jsonObject.put("kIEn", isEnabled()); //$NON-NLS-1$

		jsonObject.put(KEY_FILE_PATH, filePath);
		jsonObject.put(KEY_TEXT_VALUE, textValue);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		
		if(jsonObject.has(KEY_FILE_PATH)) {
			filePath = jsonObject.getString(KEY_FILE_PATH);
		}
		if(jsonObject.has(KEY_TEXT_VALUE)) {
			textValue = jsonObject.getString(KEY_TEXT_VALUE);
		}
		if(jsonObject.has("kIEn")) { //$NON-NLS-1$
			// optBoolean falls back to enabled if the stored value cannot be read as a boolean.
			setEnabled(jsonObject.optBoolean("kIEn", true)); //$NON-NLS-1$
		}
	}

	@Override
	public String toDetailedString() {
		// Uses the raw fields, so filePath "/tmp/a.txt" and textValue "hi" give "[Write to file]
		// /tmp/a.txt => hi" with placeholders unexpanded.
		return "[" + getTypeString() + "] " + filePath + " => " + textValue;  //$NON-NLS-1$//$NON-NLS-2$
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Expands the path with null local states, so the result can differ from the path doAction
		// uses.
		return getFilePath(null);
	}

	public String getFilePath(LocalStates localStates) {
		return StateStore.formatWithStateReplacement(filePath, localStates);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getTextValue() {
		return textValue;
	}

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
		HBox line = new HBox(0);
		
		ifPrefix = new Label(Messages.getString("WriteToFileAction.prefix_file")); //$NON-NLS-1$
		// CSS radii run top-left, top-right, bottom-right, bottom-left; only the left corners are
		// rounded here, and the value container rounds only the right ones, so the row reads as
		// one shape.
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " +  overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";-fx-pref-height: 36px;-fx-max-height: 36px;-fx-padding: 11 0 0 20;-fx-text-fill: #ffffff;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

		line.getChildren().add(ifPrefix);
		
		fileContainer = new StackPane();
		fileContainer.setStyle("-fx-background-color: " + color + ";	-fx-pref-height: 36px;-fx-padding: 6 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The preference is read at build time, so a change takes effect only when the layout is
		// built again.
		if(Pref.get().shouldShowCodesAsTags()) {
			appPathController = new TextFieldWithVisualTagsAndButtonSingleRow(new TextFieldWithVisualTagsAndButtonSingleRow.OnChangeListener() {
				
				@Override
				public void onValueChanged(String value) {
					setFilePath(value);
				}

				@Override
				public void onButtonClicked(TextFieldWithVisualTagsAndButtonSingleRow self) {
					// Starts in the last used directory when it still exists, and stores the
					// chosen file's parent as the new last directory. The open dialog picks
					// existing files, which fits the existence check in doAction.
					FileChooser fileChooser = new FileChooser();
					
					fileChooser.setTitle("Open file"); //$NON-NLS-1$
					fileChooser.getExtensionFilters().addAll(
					        new FileChooser.ExtensionFilter("All files", "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
					
					String lastUsedPath = Pref.get().getLastPathFileIo();

					if(!lastUsedPath.isEmpty()) {
						File path = new File(lastUsedPath);

						if(path.exists()) {
							fileChooser.setInitialDirectory(new File(lastUsedPath));
						}
					}
					File chosenFile = fileChooser.showOpenDialog(null);
					if(chosenFile != null) {
						appPathController.setValue(chosenFile.getAbsolutePath());
						setFilePath(chosenFile.getAbsolutePath());
						if(chosenFile.getParent() != null) {
							Pref.get().setLastPathFileIo(chosenFile.getParent());
						}
					}
				}
			}, "..."); //$NON-NLS-1$
			appPathController.setColor(colorSecond, color);
			appPathController.setValue(filePath);
			
			StackPane.setAlignment(appPathController, Pos.TOP_CENTER);
			StackPane.setMargin(appPathController, new Insets(HEIGHT_MARGIN, 0, HEIGHT_MARGIN, 0));

			fileContainer.getChildren().add(appPathController);
		}
		else {
			filePathControllerOld = new TextFieldWithButtonAndTag(event -> {
				FileChooser fileChooser = new FileChooser();
				
				fileChooser.setTitle("Open file"); //$NON-NLS-1$
				fileChooser.getExtensionFilters().addAll(
				        new FileChooser.ExtensionFilter("All files", "*.*")); //$NON-NLS-1$ //$NON-NLS-2$
				
				String lastUsedPath = Pref.get().getLastPathFileIo();

				if(!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);

					if(path.exists()) {
						fileChooser.setInitialDirectory(new File(lastUsedPath));
					}
				}
				
				File chosenFile = fileChooser.showOpenDialog(null);
				if(chosenFile != null) {
					filePathControllerOld.setText(chosenFile.getAbsolutePath());
					setFilePath(chosenFile.getAbsolutePath());
					if(chosenFile.getParent() != null) {
						Pref.get().setLastPathFileIo(chosenFile.getParent());
					}
				}
			}, "..."); //$NON-NLS-1$
			filePathControllerOld.setText(filePath);
			// Ignores events that do not change the text; a real edit updates filePath and refits
			// the field to the new text.
			filePathControllerOld.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
				if(!oldValue.equals(newValue)) {
					setFilePath(newValue);
					filePathControllerOld.fit();
				}
			});
			
			filePathControllerOld.setColor(colorSecond, color);
			
			StackPane.setAlignment(filePathControllerOld, Pos.TOP_CENTER);
			StackPane.setMargin(filePathControllerOld, new Insets(HEIGHT_MARGIN, 0, HEIGHT_MARGIN, 0));
			
			// Deferred with runLater so fit runs after this method returns and the row has been
			// placed by the caller.
			Platform.runLater(() -> {
				filePathControllerOld.fit();
			});
			
			fileContainer.getChildren().add(filePathControllerOld);
		}
		
		line.getChildren().add(fileContainer);
		
		valuePrefix = new Label(Messages.getString("WriteToFileAction.prefix_text_value")); //$NON-NLS-1$
		valuePrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-max-height: 36px;-fx-padding: 11 0 0 0;-fx-text-fill: #ffffff;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		line.getChildren().add(valuePrefix);

		valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";-fx-padding: 4 10 4 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		if(Pref.get().shouldShowCodesAsTags()) {
			valueTextField = new TextFieldWithVisualTagsMultipleRows(new TextFieldWithVisualTagsMultipleRows.OnChangeListener() {
				
				@Override
				public void onValueChanged(String value) {
					setTextValue(value);
				}
			});
			valueTextField.setColor(colorSecond, color);
			valueTextField.setValue(getTextValue());
			
			valueTextField.setVisible(true);
			
			StackPane.setMargin(valueTextField, new Insets(HEIGHT_MARGIN, 0, HEIGHT_MARGIN, 0));
			valueContainer.getChildren().add(valueTextField);
		}
		else {
			dataTextfield = new TextAreaWithTag();
			dataTextfield.setColor(colorSecond, color);
			// The listener is added before setText, so loading a non-empty text fires it once.
			// That calls resizeHeight, which needs ifPrefix, valuePrefix and fileContainer, so
			// those must already exist at this point.
			dataTextfield.getTextAreaPart().textProperty().addListener((observable, oldValue, newValue) -> {
				if(!oldValue.equals(newValue)) {
					setTextValue(newValue);
					resizeHeight();
					reEvaluateErrorLabel(errorLabel);
				}
			});
			dataTextfield.setText(getTextValue());
			
			// Also deferred, so the scroll bar is removed and the height is set once the text area
			// has been laid out.
			Platform.runLater(() -> {
				dataTextfield.disableVerticalScrollBar();
				resizeHeight();
			});
			
			valueContainer.getChildren().add(dataTextfield);
			StackPane.setMargin(dataTextfield, new Insets(HEIGHT_MARGIN, 0, HEIGHT_MARGIN, 0));
		}
		
		line.getChildren().add(valueContainer);
		
		
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valuePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		// The value container gets a fixed 3 px margin instead of topMargin and bottomMargin,
		// unlike the other three nodes.
		HBox.setMargin(valueContainer, new Insets(3, 0, 3, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	
	/**
	 * Valid only after a plain-text build, since it uses dataTextfield. Example: a calculated
	 * height of 40 gives 53, which is set on both labels and the file column so they match the
	 * text area.
	 */
	private void resizeHeight() {
		dataTextfield.fit();
		int height = dataTextfield.getCalculatedHeight() + 13;

		JavaFXUtils.setNodeExactHeight(ifPrefix, height);
		JavaFXUtils.setNodeExactHeight(valuePrefix, height);
		JavaFXUtils.setNodeExactHeight(fileContainer, height);
	}
	
	/**
	 * With no tag widget built, the height is estimated from the text alone; otherwise the
	 * widget's measured height is used. Both add the same 13 as resizeHeight, so an estimate of 23
	 * gives 36.
	 */
	public int getSizeOfActionLayout() {
		if(valueTextField == null) {
			return TextAreaWithTag.getApproximationOfHeight(getTextValue()) + 13;
		}
		else {
			return valueTextField.getCalculatedHeight() + 13;
		}
	}
}
