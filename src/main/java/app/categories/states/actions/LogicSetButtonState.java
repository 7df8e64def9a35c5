/*
 * Sets the on/off state of the button that runs it. The action itself stores only the wanted
 * state: ExecuteFlowThread (and the toolbox run button) write it into StateStore for the running
 * button's page and location, which the phone shows and OnButtonChangeEvent and LogicIfAction read.
 * doAction therefore does nothing. The state is saved to JSON with the enabled flag, and the row is
 * a label with an On/Off selector that writes the choice straight back.
 */
package app.categories.states.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicSetButtonState extends BaseAction {

	private static final long serialVersionUID = 8811246339472019317L;

	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public static final String TYPE = "LOGIC_SET_BUTTON_STATE_ACTION";
	public static final String PRETTY_TYPE = Messages.getString("TouchObjectFrame.MenuItem_set_button_state");

	public static final int THEME_COLOR_INDEX = 1;

	private static final String KEY_VALUE_SET = "KEY_VALUE_SET";

	/**
	 * The state the button gets: true is on, false is off.
	 */
	private boolean valueIsSet = true;

	public LogicSetButtonState() {
		super();
		setInfo("link_ref", "set_button_state");
	}

	/**
	 * The state is written by ExecuteFlowThread, which knows the running button.
	 */
	@Override
	public void doAction(LocalStates localStates) {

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
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return getStateName(valueIsSet);
	}

	/**
	 * The On or Off label for a state.
	 */
	public static String getStateName(boolean valueIsSet) {
		return valueIsSet ? Messages.getString("General_on") : Messages.getString("General_off");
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

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";-fx-pref-height: 36px;-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		valueContainer.getChildren().add(createStateComboBox(colorDark, valueIsSet, (isSet) -> setValueIsSet(isSet)));
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	/**
	 * Called with the chosen state whenever the On/Off selector changes.
	 */
	public interface OnStateSelectedListener {
		void onSelected(boolean isSet);
	}

	/**
	 * An On/Off selector in the dark theme colour, starting at the given state.
	 */
	public static ComboBox<String> createStateComboBox(String colorDark, boolean valueIsSet, OnStateSelectedListener listener) {
		ComboBox<String> stateCombobox = new ComboBox<>();
		stateCombobox.setStyle("-fx-background-color: " + colorDark + ";-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		stateCombobox.setCellFactory(listView -> new ListCell<String>() {
			@Override
			public void updateItem(final String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle("-fx-background-color: " + colorDark + ";-fx-text-fill: #ffffff;");
				}
			}
		});
		stateCombobox.getItems().add(getStateName(true));
		stateCombobox.getItems().add(getStateName(false));
		stateCombobox.setValue(getStateName(valueIsSet));
		stateCombobox.setOnAction(event -> {
			if (stateCombobox.getValue() != null) {
				listener.onSelected(stateCombobox.getValue().equals(getStateName(true)));
			}
		});
		return stateCombobox;
	}
}
