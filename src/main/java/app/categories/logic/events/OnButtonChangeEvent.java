/*
 * Fires when the on/off state of the button that holds it changes to the state the event asks for.
 * evaluate only looks at StateChangeEvent messages for a button state: the message's page and grid
 * location must be this button's, and its new value must equal the stored one. StateUtils uses the
 * same stored value when a page is shown again. doAction is empty. The state is saved to JSON with
 * the enabled flag, and the row is a label with an On/Off selector that writes the choice straight
 * back.
 */
package app.categories.logic.events;

import app.categories.states.actions.LogicSetButtonState;
import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.localevents.StateChangeEvent;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class OnButtonChangeEvent extends BaseAction {

	private static final long serialVersionUID = 3406852914457712086L;

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	public static final String TYPE = "ON_BUTTON_STATE_CHANGE";
	public static final int THEME_COLOR_INDEX = 0;

	private static final String KEY_VALUE_SET = "KEY_VALUE_SET";

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
	}

	/**
	 * The state that triggers the event: true is on, false is off.
	 */
	private boolean valueIsSet = true;

	public OnButtonChangeEvent() {
		super();
		setInfo("link_ref", "on_button_state_change");
	}

	@Override
	public void doAction(LocalStates localStates) {

	}

	// Returns 1 when this button's state changed to the stored state, 2 otherwise.
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates,
			MobileConnection mobileConnection) {
		if (trigger instanceof StateChangeEvent triggerEvent && triggerEvent.isButtonState() && page != null) {
			if (triggerEvent.getId() != null && triggerEvent.getId().equalsIgnoreCase(page.getPath())
					&& triggerEvent.getButtonIndex().isSame(new GridLocation(x, y))) {
				if (triggerEvent.getBoolValue() == valueIsSet) {
					return EVAL_TRIGGERED;
				}
			}
		}
		return EVAL_NOT_TRIGGERED;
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
	public boolean isEvent() {
		return true;
	}

	@Override
	public boolean isEditable() {
		return false;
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
		jsonObject.put(KEY_VALUE_SET, valueIsSet);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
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
		return Messages.getString("TouchObjectFrame.MenuItem_on_button_state_change");
	}

	@Override
	public String getUserDataString() {
		return LogicSetButtonState.getStateName(valueIsSet);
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

		HBox line = new HBox(0.0);

		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 0 0;-fx-text-fill: #ffffff;");
		valueContainer.getChildren().add(LogicSetButtonState.createStateComboBox(colorSecond, valueIsSet, (isSet) -> setValueIsSet(isSet)));
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

}
