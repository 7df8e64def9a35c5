/*
 * Sets the on/off state of another button, found by its button id. The action stores only the
 * button id and the wanted state: ExecuteFlowThread (and the toolbox run button) hand both to
 * PageManager, which writes the state into StateStore for every page location holding a button
 * with that id, limited to the running page when one is given. doAction therefore does nothing.
 * TemplatePage retargets the id when a button is renamed. Both fields are saved to JSON with the
 * enabled flag, and the row holds a text field for the id and an On/Off selector that write every
 * change straight back.
 */
package app.categories.states.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicSetOtherButtonState extends BaseAction {

	private static final long serialVersionUID = -4729017395624418852L;

	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public static final String TYPE = "LOGIC_SET_OTHER_BUTTON_STATE_ACTION";
	public static final String PRETTY_TYPE = Messages.getString("TouchObjectFrame.MenuItem_set_other_button_state");

	public static final int THEME_COLOR_INDEX = 1;

	private static final String KEY_BUTTON_ID = "KEY_BUTTON_ID";
	private static final String KEY_VALUE_SET = "KEY_VALUE_SET";

	private String buttonId = "";
	/**
	 * The state the button gets: true is on, false is off.
	 */
	private boolean valueIsSet = true;

	public LogicSetOtherButtonState() {
		super();
		setInfo("link_ref", "set_other_button_state");
	}

	/**
	 * The state is written by ExecuteFlowThread through PageManager.
	 */
	@Override
	public void doAction(LocalStates localStates) {

	}

	public String getButtonId() {
		return buttonId;
	}

	public void setButtonId(String buttonId) {
		this.buttonId = buttonId;
	}

	public boolean isValueSet() {
		return valueIsSet;
	}

	public void setValueIsSet(boolean valueIsSet) {
		this.valueIsSet = valueIsSet;
	}

	@Override
	public String getActionType() {
		return TYPE;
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
		jsonObject.put(KEY_BUTTON_ID, buttonId);
		jsonObject.put(KEY_VALUE_SET, valueIsSet);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has(KEY_BUTTON_ID)) {
			buttonId = jsonObject.getString(KEY_BUTTON_ID);
		}
		if (jsonObject.has(KEY_VALUE_SET)) {
			valueIsSet = jsonObject.optBoolean(KEY_VALUE_SET, true);
		}
		if (jsonObject.has("kIEn")) {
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
		return buttonId + " -> " + LogicSetButtonState.getStateName(valueIsSet);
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
	public boolean isValid() {
		if (buttonId == null || buttonId.isBlank()) {
			return false;
		}
		return super.isValid();
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorDark = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// Returns the cached row, so repeated calls share one HBox.
		if (line != null) {
			return line;
		}

		line = new HBox(0);
		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom
				+ "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color + ";-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
		TextField idField = new TextField();
		idField.setPromptText(Messages.getString("LocalStates.label_button_id"));
		idField.setStyle("-fx-background-color: " + colorDark + ";-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		idField.setText(buttonId);
		idField.textProperty().addListener((observable, oldValue, newValue) -> {
			setButtonId(newValue);
			Tools.autoResizeTextField(idField);
			reEvaluateErrorLabel(errorLabel);
		});
		Platform.runLater(() -> {
			Tools.autoResizeTextField(idField);
		});
		idContainer.getChildren().add(idField);
		line.getChildren().add(idContainer);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";-fx-pref-height: 36px;-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		valueContainer.getChildren().add(LogicSetButtonState.createStateComboBox(colorDark, valueIsSet, (isSet) -> setValueIsSet(isSet)));
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
