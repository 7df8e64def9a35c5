/*
 * Fires when one of the built-in OBS states changes: the recording state, the streaming state, the
 * current scene or the previous scene. The state id is passed in when the event is created from
 * the menu. evaluate only looks at StateChangeEvent messages for that id and returns 1 when the
 * new value equals the stored value (ignoring case), or differs from it when doesNotEqual is set.
 * StateUtils and GlobalEventManager use the same three fields. doAction is empty. All fields are
 * saved to JSON with the enabled flag; the row shows the state's name, an equals/not-equals choice
 * and a list of the values the state can take, and writes every choice straight back.
 */
package app.categories.logic.events;

import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.localevents.StateChangeEvent;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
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

public class OnStateChangeEvent extends BaseAction {

	private static final long serialVersionUID = -1062493315906236474L;

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	public static final String TYPE = "ON_STATE_CHANGE";
	public static final int THEME_COLOR_INDEX = 0;

	/**
	 * The built-in state ids this event can watch.
	 */
	public static final String STATE_ID_OBS_RECORDING = "STATE_ID_ON_OBS_RECORDING_STATE";
	public static final String STATE_ID_OBS_STREAMING = "STATE_ID_ON_OBS_STREAMING_STATE";
	public static final String STATE_ID_OBS_SCENE = "STATE_ID_ON_OBS_SCENE_CHANGED";
	public static final String STATE_ID_OBS_PREVIOUS_SCENE = "STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED";

	private static final String KEY_STATE = "KEY_STATE";
	private static final String KEY_STATE_ID = "KEY_STATE_ID";
	private static final String KEY_IS_NOT_EQUAL = "KEY_IS_NOT_EQUAL";

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	private String stateId = "";
	/**
	 * The value compared with the state's new value.
	 */
	private String state = "";
	private boolean doesNotEqual = false;

	/**
	 * Set by getActionLayout; updateSceneNameControl shows a renamed scene in it.
	 */
	private ComboBox<String> valueCombobox;

	public OnStateChangeEvent() {
		super();
		setInfo("link_ref", "on_state_change");
	}

	@Override
	public void doAction(LocalStates localStates) {

	}

	// Returns 1 when the watched state changed to a value that matches, 2 otherwise.
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates,
			MobileConnection mobileConnection) {
		if (trigger instanceof StateChangeEvent triggerEvent && !triggerEvent.isButtonState()) {
			if (triggerEvent.getId() != null && triggerEvent.getId().equalsIgnoreCase(stateId)
					&& triggerEvent.getStringValue() != null) {
				boolean isEqual = triggerEvent.getStringValue().equalsIgnoreCase(state);
				if ((isEqual && !doesNotEqual) || (!isEqual && doesNotEqual)) {
					return EVAL_TRIGGERED;
				}
			}
		}
		return EVAL_NOT_TRIGGERED;
	}

	public String getStateId() {
		return stateId;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	public String getStateValue() {
		return state;
	}

	public void setStateValue(String state) {
		this.state = state;
	}

	public boolean isDoesNotEqual() {
		return doesNotEqual;
	}

	public void setDoesNotEqual(boolean doesNotEqual) {
		this.doesNotEqual = doesNotEqual;
	}

	/**
	 * Renames the stored scene when this event watches a scene state and the stored scene is
	 * oldName (ignoring case). Returns whether anything changed.
	 */
	public boolean updateObsSceneNames(String oldName, String newName) {
		if (isSceneState() && state.equalsIgnoreCase(oldName)) {
			state = newName;
			return true;
		}
		return false;
	}

	/**
	 * Shows the stored value in the value list, if the row has been built.
	 */
	public void updateSceneNameControl() {
		if (valueCombobox != null) {
			valueCombobox.setValue(state);
		}
	}

	private boolean isSceneState() {
		return stateId.equalsIgnoreCase(STATE_ID_OBS_SCENE) || stateId.equalsIgnoreCase(STATE_ID_OBS_PREVIOUS_SCENE);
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
		jsonObject.put(KEY_STATE_ID, stateId);
		jsonObject.put(KEY_STATE, state);
		jsonObject.put(KEY_IS_NOT_EQUAL, doesNotEqual);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		// Every key is optional: a missing key keeps the current field.
		if (jsonObject.has(KEY_STATE_ID)) {
			stateId = jsonObject.getString(KEY_STATE_ID);
		}
		if (jsonObject.has(KEY_STATE)) {
			state = jsonObject.getString(KEY_STATE);
		}
		if (jsonObject.has(KEY_IS_NOT_EQUAL)) {
			doesNotEqual = jsonObject.optBoolean(KEY_IS_NOT_EQUAL, false);
		}
		if (jsonObject.has("kIEn")) {
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	/**
	 * The menu name of the watched state.
	 */
	@Override
	public String getTypeString() {
		if (stateId.equalsIgnoreCase(STATE_ID_OBS_RECORDING)) {
			return Messages.getString("TouchObjectFrame.MenuItem_obs_on_recording_state");
		} else if (stateId.equalsIgnoreCase(STATE_ID_OBS_STREAMING)) {
			return Messages.getString("TouchObjectFrame.MenuItem_obs_on_streaming_state");
		} else if (stateId.equalsIgnoreCase(STATE_ID_OBS_SCENE)) {
			return Messages.getString("TouchObjectFrame.MenuItem_obs_on_scene_change");
		} else if (stateId.equalsIgnoreCase(STATE_ID_OBS_PREVIOUS_SCENE)) {
			return Messages.getString("TouchObjectFrame.MenuItem_obs_on_previous_scene_change");
		}
		return stateId;
	}

	@Override
	public String getUserDataString() {
		return (doesNotEqual ? Messages.getString("LogicEventCustomStateAction.compare_option_not_equals")
				: Messages.getString("LogicEventCustomStateAction.compare_option_equals")) + " " + state;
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

		StackPane compareContainer = new StackPane();
		compareContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
		ComboBox<String> compareCombobox = createComboBox(colorSecond);
		String equalsText = Messages.getString("LogicEventCustomStateAction.compare_option_equals");
		String notEqualsText = Messages.getString("LogicEventCustomStateAction.compare_option_not_equals");
		compareCombobox.getItems().add(equalsText);
		compareCombobox.getItems().add(notEqualsText);
		compareCombobox.setValue(doesNotEqual ? notEqualsText : equalsText);
		compareCombobox.setOnAction(event -> {
			if (compareCombobox.getValue() != null) {
				setDoesNotEqual(compareCombobox.getValue().equals(notEqualsText));
			}
		});
		compareContainer.getChildren().add(compareCombobox);
		line.getChildren().add(compareContainer);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 0 0;-fx-text-fill: #ffffff;");
		valueCombobox = createComboBox(colorSecond);
		// The values each state can take, as the OBS connection stores them.
		if (stateId.equalsIgnoreCase(STATE_ID_OBS_RECORDING)) {
			valueCombobox.getItems().addAll(new String[] { "starting", "started", "stopping", "stopped", "paused", "resumed" });
		} else if (stateId.equalsIgnoreCase(STATE_ID_OBS_STREAMING)) {
			valueCombobox.getItems().addAll(new String[] { "starting", "started", "stopping", "stopped" });
		} else if (isSceneState()) {
			valueCombobox.getItems().addAll(Obs.get().getScenesStrings());
		}
		valueCombobox.setValue(state);
		valueCombobox.setOnAction(event -> {
			if (valueCombobox != null && valueCombobox.getValue() != null) {
				setStateValue(valueCombobox.getValue());
			}
		});
		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(compareContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	/**
	 * A list in the dark theme colour with white entries.
	 */
	private ComboBox<String> createComboBox(String colorSecond) {
		ComboBox<String> comboBox = new ComboBox<>();
		comboBox.setStyle("-fx-background-color: " + colorSecond
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		comboBox.setCellFactory(listView -> new ListCell<String>() {
			@Override
			public void updateItem(final String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setStyle(null);
				} else {
					setText(item);
					setStyle("-fx-background-color: " + colorSecond + ";-fx-text-fill: #ffffff;");
				}
			}
		});
		return comboBox;
	}

}
