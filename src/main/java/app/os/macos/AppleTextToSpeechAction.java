/*
 * Defines a stored action that speaks text aloud on macOS by building an AppleScript say command
 * and running it through AppleFunctions. The spoken text is a template that StateStore resolves
 * against LocalStates at run time, and an optional voice is added as a using clause. The text and
 * voice are saved as JSON and edited through a row built by getActionLayout, whose text field and
 * voice combo box write straight back into the same fields that doAction and toJson read.
 */
package app.os.macos;

import app.core.alert.MessageUtil;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.views.TextFieldWithTag;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class AppleTextToSpeechAction extends BaseAction {
	private static final long serialVersionUID = 9189988191822851416L;

	public static final String TYPE = "KEY_APPLE_TEXT_TO_SPEECH_SPECIAL";

	private static final String PRETTY_TYPE = "Speech";

	// Apple Command
	private static final String KEY_APPLE_TEXT_TO_SPEECH_STRING = "KEY_APPLE_TEXT_TO_SPEECH_STRING";

	public static final int THEME_COLOR_INDEX = 8;

	/**
	 * Text template to speak; it may hold state placeholders that StateStore fills in at run time,
	 * and it is null until set or loaded.
	 */
	private String scriptToRun;

	/**
	 * Any casing of "default" means no using clause, so the say command runs without naming a
	 * voice.
	 */
	private String voiceName = "Default";

	@Override
	public void doAction(LocalStates localStates) {
		// Compile the script
		String script = "say \"" + escapeForAppleScript(StateStore.formatWithStateReplacement(scriptToRun, localStates)) + "\"";

		if (!voiceName.equalsIgnoreCase("default")) {
			script += " using \"" + escapeForAppleScript(voiceName) + "\"";
		}

		// Run the script
		if (!AppleFunctions.runAppleScript(script)) {
			MessageUtil.showInfoMessage("No Apple Script found",
					"Apple functions can only be used when AppleScript is installed on your mac. Please install AppleScript.");
		}
	}

	// Escapes backslashes and quotes so the text stays inside an AppleScript string literal
	private static String escapeForAppleScript(String text) {
		// String.valueOf turns a null template into the text null instead of throwing; backslashes
		// are doubled before quotes are escaped, otherwise the backslash added for each quote
		// would itself be doubled.
		return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public void setAppleSpecialCode(String scriptToRun) {
		this.scriptToRun = scriptToRun;
	}

	public String getVoiceName() {
		return voiceName;
	}

	public void setVoiceName(String voiceName) {
		this.voiceName = voiceName;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_APPLE_TEXT_TO_SPEECH_STRING, scriptToRun);
		// Stored under the short key kV, which fromJsonString reads back.
		jsonObject.put("kV", voiceName);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String json) {
		JSONObject jsonObject = new JSONObject(json);

		// Without this key the current template is kept.
		if (jsonObject.has(KEY_APPLE_TEXT_TO_SPEECH_STRING)) {
			scriptToRun = jsonObject.getString(KEY_APPLE_TEXT_TO_SPEECH_STRING);
		}
		// A missing kV key falls back to "Default".
		voiceName = jsonObject.optString("kV", "Default");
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
		return scriptToRun;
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);
		Label ifPrefix = new Label(getTypeString());
		// Only the left corners are rounded here and only the right ones on the voice container,
		// so the four parts read as one row.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" +
				"-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" +
				" -fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 20;" +
				"-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// Text Variable
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-background-radius: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;");
		TextFieldWithTag dataTextfield = new TextFieldWithTag();
		dataTextfield.setColor(colorSecond, color);
		// Edits go straight into scriptToRun, a change only in letter case, such as Hello to
		// hello, included.
		dataTextfield.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				scriptToRun = newValue;
			}
		});
		dataTextfield.setText(scriptToRun);
		valueContainer.getChildren().add(dataTextfield);
		line.getChildren().add(valueContainer);


		Label using = new Label("using voice");
		using.setStyle("-fx-background-color: " + color + ";" +
				"-fx-background-radius: 0 0 0 0;" +
				" -fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;");
		line.getChildren().add(using);

		// Value 
		StackPane voiceContainer = new StackPane();
		voiceContainer.setStyle("-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-background-radius: 0 10 10 0;" +
				"-fx-text-fill: #ffffff;");
		ComboBox<MacSpeechVoice> valueCombobox = new ComboBox<>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;");

		valueCombobox.setCellFactory(listView -> new ListCell<>() {
			@Override
			protected void updateItem(MacSpeechVoice item, boolean empty) {
				super.updateItem(item, empty);
				if (!empty && item != null) {
					setText(item.toString());
					setStyle("-fx-background-color: " + colorSecond + ";");
				} else {
					setText(null);
					setStyle(null);
				}
			}
		});
		// Picking a voice stores its name, which doAction later adds as the using clause.
		valueCombobox.setOnAction(new EventHandler<>() {
			@Override
			public void handle(ActionEvent event) {
				if (valueCombobox.getValue() != null) {
					setVoiceName(valueCombobox.getValue().getName());
				}
			}
		});
		MacSpeechVoice voice = MacOs.get().getVoiceByName(voiceName);
		valueCombobox.setValue(voice);
		valueCombobox.getItems().addAll(MacOs.get().getVoices());
		voiceContainer.getChildren().add(valueCombobox);
		line.getChildren().add(voiceContainer);

		// Set spacing
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(using, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(voiceContainer, new Insets(topMargin, 0, bottomMargin, 0));


		return line;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

}
