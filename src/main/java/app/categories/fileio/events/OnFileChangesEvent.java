/*
 * Defines an event block that fires when a watched file changes. It does this by matching incoming
 * FileChangedMsg triggers against a path the user chooses. The path lives in filePath and is
 * persisted by toJson and fromJsonString. getActionLayout edits it: both the file chooser button
 * and typing in the field write it back through setFilePath. At evaluation time the stored path
 * first passes through StateStore state replacement and is then trimmed and compared, ignoring
 * case, with the message's absolute file path.
 */
package app.categories.fileio.events;

import app.categories.fileio.msg.FileChangedMsg;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButton;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;
import java.io.File;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

public class OnFileChangesEvent extends BaseAction {

	private static final long serialVersionUID = -3814846215217417777L;
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	public static final String TYPE = "ON_FILE_CHANGE";
	public static final String PRETTY_TYPE = "When file changes";
	public static final int THEME_COLOR_INDEX = 0;
	private static final String KEY_FILE_PATH = "KEY_FP";
	private String filePath = "";
	/**
	 * Assigned only inside getActionLayout, so it refers to the field of the most recently built
	 * row and is null before the first build.
	 */
	private TextFieldWithButton filePathController;

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	public OnFileChangesEvent() {

		setInfo("link_ref", "when_file_changes");
	}

	/**
	 * Nothing to run here; this block only reacts to triggers through evaluate.
	 */
	@Override
	public void doAction(LocalStates localStates) {

	}

	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int time, int startTime, LocalStates localStates,
			MobileConnection con) {

		// Any trigger that is not a FileChangedMsg falls through to 2. Example: a filePath of
		// "C:\Data\Log.TXT" and a message for "c:\data\log.txt" return 1, because the comparison
		// uses equalsIgnoreCase.
		if (trigger instanceof FileChangedMsg) {
			FileChangedMsg msg = (FileChangedMsg) trigger;
			// Replacement runs on every evaluation, so a path built from states follows their
			// current values.
			String filePathString = StateStore.formatWithStateReplacement(getFilePath(), localStates);

			if (msg != null && filePathString.trim().equalsIgnoreCase(msg.getFile().getAbsolutePath())) {
				return EVAL_TRIGGERED;
			}
		}

		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public String toJsonString() {

		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_FILE_PATH, filePath);
		jsonObject.put("kIEn", isEnabled());

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {

		JSONObject jsonObject = new JSONObject(jsonString);

		// Absent keys leave the current value, so JSON without KEY_FP keeps the empty default
		// path.
		if (jsonObject.has(KEY_FILE_PATH)) {
			filePath = jsonObject.getString(KEY_FILE_PATH);
		}
		
		// When "kIEn" is missing, the enabled flag keeps whatever value it already had.
		if(jsonObject.has("kIEn")) {
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() {

		// getUserDataString is empty, so this always yields "[When file changes] " with a trailing
		// space.
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {

		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {

		return "";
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
	public boolean isEditable() {

		return false;
	}

	@Override
	public boolean isEvent() {

		return true;
	}

	@Override
	public String getActionType() {

		return TYPE;
	}

	public String getFilePath() {

		return filePath;
	}

	/**
	 * Called from both the chooser handler and the text listener, so whichever ran last decides
	 * the stored path.
	 */
	public void setFilePath(String filePath) {

		this.filePath = filePath;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("OnFileChangesEvent.prefix_file"));
		// All three segments share the primary color, so the row reads as one bar. Only this label
		// rounds its top-left corner, and only the closing label rounds its top-right.
		ifPrefix.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 10 0 0 0;-fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane filePathContainer = new StackPane();
		filePathContainer.setStyle("-fx-background-color: " + color
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");

		filePathController = new TextFieldWithButton(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent t) {
				FileChooser fileChooser = new FileChooser();

				// Set title for FileChooser
				fileChooser.setTitle("Open file");

				// Set Extension Filter
				fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));

				// Set last used path
				String path = Pref.get().getLastPathFileIo();
				// The chooser starts in the last folder saved in preferences, but only when that
				// path is non-empty and still exists.
				if (!path.isEmpty()) {
					File file = new File(path);
					if (file.exists()) {
						fileChooser.setInitialDirectory(file);
					}
				}

				// Open file for selection.
				File pickedFile = fileChooser.showOpenDialog(null);

				if (pickedFile != null) {
					// Setting the text also fires the listener below, which stores the same path.
					// The explicit setFilePath still covers a pick equal to the current text, for
					// which the listener does not fire.
					filePathController.setText(pickedFile.getAbsolutePath());
					setFilePath(pickedFile.getAbsolutePath());

					// Save last used path
					if (pickedFile.getParent() != null) {
						// getParent is null for a filesystem root; the saved folder then stays
						// unchanged.
						Pref.get().setLastPathFileIo(pickedFile.getParent());
					}

					reEvaluateErrorLabel(errorLabel);
				}
			}
		}, "...");

		filePathController.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			// Every edit reaches filePath, including one that differs only in letter case.
			if (!oldValue.equals(newValue)) {
				setFilePath(newValue);
				filePathController.fit();
			}
		});
		filePathController.setColor(colorSecond, color);
		// Shows the stored path when the row is built. fit runs again after the text is set, so
		// the field is sized to the loaded value.
		filePathController.setText(getFilePath());
		filePathController.fit();

		filePathContainer.getChildren().add(filePathController);

		line.getChildren().add(filePathContainer);

		Label valuePrefix = new Label(Messages.getString("OnFileChangesEvent.postfix"));
		valuePrefix.setStyle("-fx-background-color: " + color
				+ ";-fx-background-radius: 0 10 0 0; -fx-pref-height: 36px;-fx-padding: 0 10 0 0;-fx-text-fill: #ffffff;");
		line.getChildren().add(valuePrefix);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valuePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(filePathContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}
}
