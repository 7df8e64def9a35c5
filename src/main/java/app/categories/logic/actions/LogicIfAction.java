/*
 * Implements an IF condition step that holds which state to test, a comparison and an expected
 * value, saves them as JSON and shows them as an editable row; doAction does nothing, so callers
 * read the condition through the getters. getActionLayout builds the row once and caches it in
 * line. Picking an entry from the state menu writes its display text into the drop-down, derives
 * stateId from that text, recomputes valueType and calls reloadValues to refill the value
 * selector. Display text and ids are mapped both ways through the localized STATE_OPTION labels,
 * the states registered with StateAwarenessManager, and LocalStatesManager for codes containing
 * "$local{". clearVisuals drops the controls so the next getActionLayout builds a fresh row.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.api.actions.ToolboxBuilder;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVarCriteria;
import app.core.dynamicvar.DynamicVarManager;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.TranslatableIntStringPair;
import app.core.states.LocalStatesManager;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.core.views.MaxSizedContextMenu;
import app.frames.Messages;
import app.integrations.obs.v2.Obs;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.xsplit.XSplitApi;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicIfAction extends BaseAction {
	private static final long serialVersionUID = -3805037935307498611L;
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	/**
	 * Localized labels for the built-in conditions. They are both menu entry texts and the keys
	 * that getIdFromValue and reloadValues match against, ignoring case, so changing one label
	 * changes the matching too.
	 */
	public static final String STATE_OPTION_BUTTONSTATE;
	public static final String STATE_OPTION_SLOBS_SCENES_CHANGE;
	public static final String STATE_OPTION_SLOBS_SCENE_COLLECTION_CHANGE;
	public static final String STATE_OPTION_XSPLIT_SCENES_CHANGE;
	public static final String STATE_OPTION_OBS_RECORDINGSTATE;
	public static final String STATE_OPTION_OBS_STREAMINGSTATE;
	public static final String STATE_OPTION_OBS_SCENE_CHANGE;
	public static final String STATE_OPTION_OBS_PREVIOUS_SCENE_CHANGE;

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(10);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);

		// Resolved once when the class loads, so every later comparison uses the texts that were
		// current at that moment.
		STATE_OPTION_BUTTONSTATE = Messages.getString("States.this_button_state");
		STATE_OPTION_SLOBS_SCENES_CHANGE = Messages.getString("SlobsStates.if_statement_option_scene_changed");
		STATE_OPTION_SLOBS_SCENE_COLLECTION_CHANGE = Messages.getString("SlobsStates.if_statement_option_scene_collection_changed");
		STATE_OPTION_XSPLIT_SCENES_CHANGE = Messages.getString("XsplitStates.if_statement_option_scene_changed");
		STATE_OPTION_OBS_RECORDINGSTATE = Messages.getString("ObsStates.if_statement_option_recording_state");
		STATE_OPTION_OBS_STREAMINGSTATE = Messages.getString("ObsStates.if_statement_option_streaming_state");
		STATE_OPTION_OBS_SCENE_CHANGE = Messages.getString("ObsStates.if_statement_option_scene_changed_to");
		STATE_OPTION_OBS_PREVIOUS_SCENE_CHANGE = Messages.getString("ObsStates.if_statement_option_pevious_scene_changed_to");
	}

	/**
	 * Detaches both listeners before dropping the text field, so the field can no longer call back
	 * into this action. Nulling line makes the next getActionLayout build a new row instead of
	 * returning the cached one.
	 */
	@Override
	public void clearVisuals() {
		if (valueTextField != null) {
			valueTextField.textProperty().removeListener(valueChangeListener);
			valueTextField.visibleProperty().removeListener(visibileChangeListener);
			valueTextField = null;
		}

		if (valueCombobox != null) {
			valueCombobox.setCellFactory(null);
			valueCombobox.getItems().clear();
			valueCombobox = null;
		}

		if (line != null) {
			line.getChildren().clear();
			line = null;
		}
	}

	/**
	 * Written under "KEY_TYPE" by toJson.
	 */
	public static final String TYPE = "LOGIC_IF_ACTION";
	public static final String PRETTY_TYPE = "Logic";
	/**
	 * Index passed to the current theme by getColorPrimary and getColorPrimaryDark.
	 */
	public static final int THEME_COLOR_INDEX = 0;

	/**
	 * Kinds stored in valueType; getTypeById only ever yields VALUE_TYPE_BOOLEAN or
	 * VALUE_TYPE_STRING.
	 */
	public static final int VALUE_TYPE_BOOLEAN = 0;
	public static final int VALUE_TYPE_STRING = 1;
	public static final int VALUE_TYPE_INTEGER = 2;

	/**
	 * JSON keys; KEY_STATE_NAME stores stateId, not the display name, which goes under
	 * KEY_STATE_DISPLAY_NAME.
	 */
	private static final String KEY_STATE_NAME = "KEY_STATE_NAME";
	private static final String KEY_STATE_DISPLAY_NAME = "KEY_STATE_DISPLAY_NAME";
	private static final String KEY_STATE_COMPARISON = "KEY_STATE_COMPARISON";
	private static final String KEY_STATE_TRUEFALSE = "KEY_STATE_TRUEFALSE";
	private static final String KEY_STATE_STRING_VALUE = "KEY_STATE_STRING_VALUE";
	private static final String KEY_STATE_VALUE_TYPE = "KEY_STATE_VALUE_TYPE";

	/**
	 * Holds one of: "self" for this button, a fixed STATE_ID_ON_ name, the id of a registered
	 * state, or a local state code containing "$local{". It stays empty until a state is chosen.
	 */
	private String stateId = "";
	/**
	 * Label remembered at selection time; getStateIdentifier falls back to it when no registered
	 * state matches stateId.
	 */
	private String stateDisplayName = "";
	/**
	 * "=" is rendered as "is"; any other string is rendered as "is not" by getTypeString.
	 */
	private String stateComparison = "=";
	/**
	 * Meaningful for "self": true means the expected value is "On".
	 */
	private boolean isValueSet = false;
	/**
	 * Holds a scene name or option text, or, for a local state with numbered options, that
	 * option's integer key written as text.
	 */
	private String stringValue = "";
	private int valueType = VALUE_TYPE_BOOLEAN;

	private ComboBox<Object> valueCombobox;

	private DropDownMultiLevel idComboBox2;
	private TextField valueTextField;
	/**
	 * Set from outside; any value above zero makes isValid false, and 11 selects its own message.
	 */
	private int errorCode = 0;

	private HBox line;

	public LogicIfAction() {
		setInfo("link_ref", "logic_if_default");
	}

	/**
	 * The condition carries data only; running it has no effect here.
	 */
	@Override
	public void doAction(LocalStates localStates) {
		// Nothing to do
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * Writes every field even when it is empty; "kIEn" carries the enabled flag.
	 */
	@Override
	public JSONObject toJson() {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_STATE_NAME, stateId);
		jsonObject.put(KEY_STATE_DISPLAY_NAME, stateDisplayName);
		jsonObject.put(KEY_STATE_COMPARISON, stateComparison);
		jsonObject.put(KEY_STATE_TRUEFALSE, isValueSet);
		jsonObject.put(KEY_STATE_STRING_VALUE, stringValue);
		jsonObject.put(KEY_STATE_VALUE_TYPE, valueType);
		return jsonObject;
	}


	/**
	 * Every key is optional, so a missing key keeps the field's current value. For example, JSON
	 * holding only KEY_STATE_NAME leaves the comparison at "=" and valueType at boolean.
	 */
	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		if (jsonObject.has(KEY_STATE_NAME)) {
			stateId = jsonObject.getString(KEY_STATE_NAME);
		}

		if (jsonObject.has(KEY_STATE_DISPLAY_NAME)) {
			stateDisplayName = jsonObject.getString(KEY_STATE_DISPLAY_NAME);
		}

		if (jsonObject.has(KEY_STATE_COMPARISON)) {
			stateComparison = jsonObject.getString(KEY_STATE_COMPARISON);
		}

		if (jsonObject.has(KEY_STATE_TRUEFALSE)) {
			isValueSet = jsonObject.getBoolean(KEY_STATE_TRUEFALSE);
		}

		if (jsonObject.has(KEY_STATE_STRING_VALUE)) {
			stringValue = jsonObject.getString(KEY_STATE_STRING_VALUE);
		}

		if (jsonObject.has(KEY_STATE_VALUE_TYPE)) {
			valueType = jsonObject.getInt(KEY_STATE_VALUE_TYPE);
		}

		if (jsonObject.has("kIEn")) {
			// The true default applies only when the key exists but its value cannot be read as a
			// boolean.
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String toDetailedString() {
		return "[ IF STATEMENT ] " + this.getTypeString();
	}

	public void setStateId(String id) {
		stateId = id;
	}

	public String getStateId() {
		return stateId;
	}

	/**
	 * Builds a one-line summary. Example: stateId "self", isValueSet true and comparison "=" give
	 * "IF <button-state label> is  ON"; there are two spaces because stateValue already starts
	 * with one.
	 */
	@Override
	public String getTypeString() {
		String stateIdentifier = getStateIdentifier();
		String stateValue = " " + stringValue;
		String stateCompare = stateComparison.equalsIgnoreCase("=") ? "is" : "is not";
		if (stateId.equalsIgnoreCase("self")) {
			stateValue = isValueSet ? " ON" : " OFF";
		}

		return "IF " + stateIdentifier + " " + stateCompare + " " + stateValue;
	}

	/**
	 * Converts the stored value to the text the value selector shows. For a local state with
	 * numbered options, stringValue is parsed as an integer and the matching option's text is
	 * returned: "2" with an optionsV3 entry whose int is 2 yields that entry's string. optionsV3
	 * is checked before optionsV2. Non-numeric text is caught and returned unchanged, and so is a
	 * number with no matching option.
	 */
	private String getStateValue() {
		String stateValue = this.stringValue;
		if (stateId.equalsIgnoreCase("self")) {
			stateValue = isValueSet ? "On" : "Off";
		}

		if (stateId.startsWith("$local{")) {
			StateInfo clonedInfo = LocalStatesManager.get().getStateByCode(stateId);
			if (clonedInfo != null) {
				if (clonedInfo.optionsV3.size() > 0) {
					try {
						int typeId = Integer.parseInt(stringValue);
						for (TranslatableIntStringPair option : clonedInfo.optionsV3) {
							if (option.getIntValue() == typeId) {
								return option.getStringValue();
							}
						}

					} catch (Exception e) {
						return stateValue;
					}
				} else if (clonedInfo.optionsV2.size() > 0) {
					try {
						int typeId = Integer.parseInt(stringValue);
						for (IntStringPair option : clonedInfo.optionsV2) {
							if (option.getKey() == typeId) {
								return option.getValue();
							}
						}

					} catch (Exception e) {
						return stateValue;
					}
				}
			}

		}

		return stateValue;
	}

	/**
	 * Inverse of getIdFromValue, turning stateId back into the label shown in the drop-down. For a
	 * registered state the loop does not break, so the last state whose id matches wins.
	 */
	private String getStateIdentifier() {
		String stateIdentifier = "";
		if (stateId.equalsIgnoreCase("self")) {
			stateIdentifier = STATE_OPTION_BUTTONSTATE;
		} else if (stateId.equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_CHANGED")) {
			stateIdentifier = STATE_OPTION_SLOBS_SCENES_CHANGE;
		} else if (stateId.equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED")) {
			stateIdentifier = STATE_OPTION_SLOBS_SCENE_COLLECTION_CHANGE;
		} else if (stateId.equalsIgnoreCase("STATE_ID_ON_XSPLIT_SCENE_CHANGED")) {
			stateIdentifier = STATE_OPTION_XSPLIT_SCENES_CHANGE;
		} else if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) {
			stateIdentifier = STATE_OPTION_OBS_SCENE_CHANGE;
		} else if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")) {
			stateIdentifier = STATE_OPTION_OBS_PREVIOUS_SCENE_CHANGE;
		} else if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_RECORDING_STATE")) {
			stateIdentifier = STATE_OPTION_OBS_RECORDINGSTATE;
		} else if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_STREAMING_STATE")) {
			stateIdentifier = STATE_OPTION_OBS_STREAMINGSTATE;
		} else if (!stateId.contains("$local{")) {
			for (StateAwareness<?> state : StateAwarenessManager.getInstance().getStates()) {
				if (state.getStateInfo().id.equalsIgnoreCase(stateId)) {
					stateIdentifier = state.getStateInfo().prettyName;
				}
			}
			// Uses the saved label when no currently registered state carries this id.
			if (stateIdentifier.isBlank()) {
				stateIdentifier = stateDisplayName;
			}
		} else {
			stateIdentifier = LocalStatesManager.get().getStateByCode(stateId).prettyName;
		}
		return stateIdentifier;
	}

	/**
	 * Both colors are computed before the cache check, but a cached row keeps the colors it was
	 * built with. topMargin and bottomMargin become the vertical margins of every segment.
	 * overrideRadiusLeftTop and overrideRadiusLeftBottom round only the left corners of the IF
	 * label, while the value container always rounds its right corners by 10.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		if (line != null) {
			return line;
		}

		line = new HBox(0);
		Label ifPrefix = new Label("IF");
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";\t-fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");

		// A click on the state drop-down opens the menu built by showIfOptions.
		idComboBox2 = new DropDownMultiLevel(view -> {
			showIfOptions();
		});
		idComboBox2.setColor(colorSecond, color);
		idComboBox2.setText(getStateIdentifier());
		// Runs after this method returns, by which point the row has been handed to the caller.
		Platform.runLater(() -> {
			idComboBox2.fit();
		});

		idContainer.getChildren().add(idComboBox2);
		line.getChildren().add(idContainer);

		Label ifCompare = new Label("IS");
		ifCompare.setStyle("-fx-background-color: " + color + ";" + "-fx-pref-height: 36px;" + "-fx-padding: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(ifCompare);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle(
				"-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "" + "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		valueCombobox = new ComboBox<Object>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
		valueCombobox.setCellFactory(listView -> new ActiveStateListCell(colorSecond));

		// A selection sets isValueSet to true only for the item "On". A String item is stored as
		// is, and an IntStringPair is stored as its key, so a pair with key 3 stores "3". Any
		// other item type leaves stringValue as it was.
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				if (valueCombobox != null && valueCombobox.getValue() != null) {
					setValueIsSet(valueCombobox.getValue().equals("On"));
					var val = valueCombobox.getValue();
					if (val instanceof String s) {
						setStringValue(s);						
					}else if(val instanceof IntStringPair pair) {
						setStringValue("" + pair.getKey());
					}
				} else {
					setValueIsSet(false);
				}
				// valueType is always recomputed from stateId, not from the item that was picked.
				setValueType(getTypeById(getStateId()));
			}
		});

		// Shows the stored value before any items exist; the reloadValues(false) call at the end
		// keeps it, because it only clears the value when asked to.
		valueCombobox.setValue(getStateValue());

		valueContainer.getChildren().add(valueCombobox);
		valueTextField = new TextField();
		valueTextField.setStyle("-fx-background-color: " + colorSecond + ";" + "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
		// The listeners are attached before setText, so the initial text and the hide below
		// already pass through them.
		valueTextField.textProperty().addListener(valueChangeListener);
		valueTextField.visibleProperty().addListener(visibileChangeListener);
		valueTextField.setText(stringValue);
		// Starts hidden, and this hide fires visibileChangeListener. reloadValues then decides
		// which of the two controls stays visible.
		valueTextField.setVisible(false);
		Platform.runLater(() -> {
			Tools.autoResizeTextField(valueTextField);
		});
		valueContainer.getChildren().add(valueTextField);

		line.getChildren().add(valueContainer);

		HBox.setMargin(ifCompare, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		// Fills the value items for the current state without wiping the value shown.
		reloadValues(false);
		return line;
	}

	protected void clearStateValue() {
		stringValue = "";
	}

	/**
	 * Derives the id from the displayed text, not from stored fields; text that matches nothing
	 * produces "".
	 */
	protected void saveStateId() {
		stateId = getIdFromValue(idComboBox2.getTextFieldPart().getText());
	}

	/**
	 * Compares case-sensitively, so an edit from "scene" to "Scene" also updates stringValue.
	 * Every edit stores the text, refreshes valueType and resizes the field to its content.
	 */
	private ChangeListener<String> valueChangeListener = (observable, oldValue, newValue) -> {
		if (!oldValue.equals(newValue)) {
			setStringValue(valueTextField.getText());
			setValueType(getTypeById(getStateId()));
			Tools.autoResizeTextField(valueTextField);
		}
	};

	/**
	 * Fires on every visibility change in either direction, keeping valueType in step with stateId
	 * whenever reloadValues swaps the controls.
	 */
	private ChangeListener<Boolean> visibileChangeListener = (observable, oldValue, newValue) -> {
		setValueType(getTypeById(getStateId()));
	};

	@Override
	public String getUserDataString() {
		return stringValue;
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

	public void setStateComparison(String comparisonLabel) {
		this.stateComparison = comparisonLabel;
	}

	public boolean isValueSet() {
		return isValueSet;
	}

	public void setValueIsSet(boolean isValueSet) {
		this.isValueSet = isValueSet;
	}

	public String getStateComparison() {
		return stateComparison;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	/**
	 * Needs getActionLayout to have created the controls first. The built-in conditions are chosen
	 * by the displayed text. The combobox is the default editor and the text field is the
	 * fallback.
	 */
	protected void reloadValues(boolean clearValues) {
		valueCombobox.getItems().clear();
		valueTextField.setVisible(false);
		valueCombobox.setVisible(true);

		String idText = idComboBox2.getTextFieldPart().getText();

		// Passed as true when a new state is picked, so the previous value does not stay visible.
		if (clearValues) {
			valueCombobox.setValue("");
		}

		if (idText.equalsIgnoreCase(STATE_OPTION_BUTTONSTATE)) {
			valueCombobox.getItems().add("On");
			valueCombobox.getItems().add("Off");
		} else if (idText.equalsIgnoreCase(STATE_OPTION_SLOBS_SCENES_CHANGE)) {
			valueCombobox.getItems().addAll(StreamlabsOBS.get().getSceneNames());
		} else if (idText.equalsIgnoreCase(STATE_OPTION_SLOBS_SCENE_COLLECTION_CHANGE)) {
			valueCombobox.getItems().addAll(StreamlabsOBS.get().getSceneCollectionsStrings());
		} else if (idText.equalsIgnoreCase(STATE_OPTION_XSPLIT_SCENES_CHANGE)) {
			valueCombobox.getItems().addAll(XSplitApi.get().getXsplitScenesNames());
		} else if (idText.equalsIgnoreCase(STATE_OPTION_OBS_RECORDINGSTATE)) {
			valueCombobox.getItems().addAll(new String[] { "starting", "started", "stopping", "stopped", "paused", "resumed" });
		} else if (idText.equalsIgnoreCase(STATE_OPTION_OBS_STREAMINGSTATE)) {
			valueCombobox.getItems().addAll(new String[] { "starting", "started", "stopping", "stopped" });
		} else if (idText.equalsIgnoreCase(STATE_OPTION_OBS_SCENE_CHANGE)) {
			valueCombobox.getItems().addAll(Obs.get().getScenesStrings());
		} else if (idText.equalsIgnoreCase(STATE_OPTION_OBS_PREVIOUS_SCENE_CHANGE)) {
			valueCombobox.getItems().addAll(Obs.get().getScenesStrings());
		} else if (!getStateId().contains("$local{")) {
			boolean hasActiveState = false;
			for (StateAwareness<?> state : StateAwarenessManager.getInstance().getStates()) {
				if (state.getStateInfo().prettyName.equalsIgnoreCase(idComboBox2.getTextFieldPart().getText())) {
					// type 1 is a free text state
					if (state.getStateInfo().type == StateInfo.STATE_TYPE_TEXT) {
						valueCombobox.setVisible(false);
						valueTextField.setVisible(true);
						hasActiveState = true;
					} else {
						valueTextField.setVisible(false);
						valueCombobox.getItems().addAll(state.getStateInfo().options);
						valueCombobox.setVisible(true);
						hasActiveState = true;
					}
					break;
				}
			}

			// A label that matches no registered state falls back to free text entry.
			if (!hasActiveState) {
				valueCombobox.setVisible(false);
				valueTextField.setVisible(true);
			}
		} else {
			// Prefers optionsV3, then optionsV2, then plain options, the same order getStateValue
			// uses.
			StateInfo stateInfo = LocalStatesManager.get().getStateByCode(getStateId());
			if (stateInfo.type == StateInfo.STATE_TYPE_TEXT) {
				valueCombobox.setVisible(false);
				valueTextField.setVisible(true);
			} else {
				valueTextField.setVisible(false);
				if (stateInfo.optionsV3.size() > 0) {
					valueCombobox.getItems().addAll(stateInfo.optionsV3);
				} else if (stateInfo.optionsV2.size() > 0) {
					valueCombobox.getItems().addAll(stateInfo.optionsV2);
				} else {
					valueCombobox.getItems().addAll(stateInfo.options);
				}
				valueCombobox.setVisible(true);
			}
		}
	}

	/**
	 * Registered states are searched by prettyName ignoring case, and the first match's id is
	 * returned. Text that matches nothing returns "".
	 */
	protected String getIdFromValue(String idText) {
		if (idText.equalsIgnoreCase(STATE_OPTION_BUTTONSTATE)) {
			return "self";
		} else if (idText.equalsIgnoreCase(STATE_OPTION_SLOBS_SCENES_CHANGE)) {
			return "STATE_ID_ON_SLOBS_SCENE_CHANGED";
		} else if (idText.equalsIgnoreCase(STATE_OPTION_SLOBS_SCENE_COLLECTION_CHANGE)) {
			return "STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED";
		} else if (idText.equalsIgnoreCase(STATE_OPTION_XSPLIT_SCENES_CHANGE)) {
			return "STATE_ID_ON_XSPLIT_SCENE_CHANGED";
		} else if (idText.equalsIgnoreCase(STATE_OPTION_OBS_RECORDINGSTATE)) {
			return "STATE_ID_ON_OBS_RECORDING_STATE";
		} else if (idText.equalsIgnoreCase(STATE_OPTION_OBS_STREAMINGSTATE)) {
			return "STATE_ID_ON_OBS_STREAMING_STATE";
		} else if (idText.equalsIgnoreCase(STATE_OPTION_OBS_SCENE_CHANGE)) {
			return "STATE_ID_ON_OBS_SCENE_CHANGED";
		} else if (idText.equalsIgnoreCase(STATE_OPTION_OBS_PREVIOUS_SCENE_CHANGE)) {
			return "STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED";
		} else {
			for (StateAwareness<?> state : StateAwarenessManager.getInstance().getStates()) {
				if (state.getStateInfo().prettyName.equalsIgnoreCase(idText)) {
					return state.getStateInfo().id;
				}
			}
		}
		return "";
	}

	/**
	 * Returns STRING for the fixed scene and output ids, for any registered state id and for local
	 * codes. Everything else, including "self" and "", gets BOOLEAN, unless a registered state
	 * happens to use that id.
	 */
	private int getTypeById(String stateId) {
		if (stateId.equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_CHANGED") || stateId.equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED") || stateId.equalsIgnoreCase("STATE_ID_ON_XSPLIT_SCENE_CHANGED")
				|| stateId.equalsIgnoreCase("STATE_ID_ON_OBS_RECORDING_STATE") || stateId.equalsIgnoreCase("STATE_ID_ON_OBS_STREAMING_STATE")
				|| stateId.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED") || stateId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) {
			return VALUE_TYPE_STRING;
		} else {
			for (StateAwareness<?> state : StateAwarenessManager.getInstance().getStates()) {
				if (state.getStateInfo().id.equalsIgnoreCase(stateId)) {
					return VALUE_TYPE_STRING;
				}
			}
		}
		if (stateId.contains("$local{")) {
			return VALUE_TYPE_STRING;
		} else {
			return VALUE_TYPE_BOOLEAN;
		}
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * A positive errorCode makes the step invalid whatever the base class decides.
	 */
	@Override
	public boolean isValid() {
		if (errorCode > 0) {
			return false;
		}
		return super.isValid();
	}

	/**
	 * Only code 11 has its own message; other codes fall back to the base message.
	 */
	@Override
	public String getInvalidMessage() {
		if (errorCode == 11) {
			return Messages.getString("BadAction.logic_if_action_not_closed");
		}
		return super.getInvalidMessage();
	}

	/**
	 * Builds a new menu on every click, headed by a disabled "IF" entry. It opens at the mouse
	 * pointer, shifted left by the width of the drop-down's text part.
	 */
	private void showIfOptions() {
		MaxSizedContextMenu popup = new MaxSizedContextMenu();
		popup.setMaxHeight(500);

		MenuItem internalTagTitle = new MenuItem();
		internalTagTitle.setText("IF");
		internalTagTitle.setDisable(true);
		popup.getItems().add(internalTagTitle);

		popup.getItems().add(createMenuItem(STATE_OPTION_BUTTONSTATE));
		popup.getItems().add(createLocalOptions());
		popup.getItems().add(createObsOptions());

		popup.getItems().add(createSlobsOptions());
		popup.getItems().add(createXSplitOptions());
		popup.getItems().add(createTwitchOptions());

		popup.getItems().add(createCustomStateOptions());
		popup.getItems().add(createOtherStateOptions());

		popup.show(idComboBox2.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x - idComboBox2.getTextFieldPart().getWidth(), MouseInfo.getPointerInfo().getLocation().y);

	}

	/**
	 * Sorted with String.compareTo, which is case-sensitive, so "Zeta" comes before "alpha".
	 */
	private Menu createTwitchOptions() {
		Menu menu = new Menu("Twitch");

		ArrayList<String> idList = new ArrayList<>();
		for (StateAwareness<?> state : StateAwarenessManager.getInstance().getTwitchStates()) {
			idList.add(state.getStateInfo().prettyName);
		}

		Collections.sort(idList);
		for (String state : idList) {
			menu.getItems().add(createMenuItem(state));
		}
		return menu;
	}

	/**
	 * A group's submenu is added only when addToMenu reports that it added entries. Picking a
	 * local variable stores its code as stateId and forces valueType to STRING, because the label
	 * cannot be mapped back by getIdFromValue.
	 */
	private MenuItem createLocalOptions() {
		DynamicVarCriteria criteria = new DynamicVarCriteria(2);

		Menu menu = new Menu(Messages.getString("LocalStates.menu_group_name"));
		for (DynamicGroup group : DynamicVarManager.get().getLocalStatesRoot().getDynamicGroups()) {
			Menu catMenu = new Menu(group.getName());
			if (group.addToMenu(catMenu, dynamicVar -> {
				idComboBox2.getTextFieldPart().setText(dynamicVar.getName());
				idComboBox2.fit();
				setStateId(dynamicVar.getCode());
				setValueType(VALUE_TYPE_STRING);
				reloadValues(true);
				// reloadValues runs before the value is cleared. Clearing a non-empty text field
				// fires valueChangeListener, which stores "" again.
				clearStateValue();
				valueTextField.clear();
			}, criteria)) {
				menu.getItems().add(catMenu);
			}
		}

		return menu;
	}

	/**
	 * Searches only direct children, takes the first submenu whose text matches ignoring case, and
	 * returns null when there is none.
	 */
	private Menu getMenuFromMenus(Menu parent, String name) {
		for (MenuItem tmpMenu : parent.getItems()) {
			if (tmpMenu instanceof Menu) {
				if (tmpMenu.getText().equalsIgnoreCase(name)) {
					return (Menu) tmpMenu;
				}
			}
		}
		return null;
	}

	/**
	 * A grouped state goes into a submenu named after its group, which is created on first use. An
	 * ungrouped state flagged as unknown is logged and left out.
	 */
	private void addMenuItem(Menu menu, StateAwareness<?> state) {
		String group = state.getStateInfo().getGroup();
		if (!group.isBlank()) {
			Menu existingGroup = null;
			for (MenuItem tmpMenu : menu.getItems()) {
				if (tmpMenu instanceof Menu) {
					if (tmpMenu.getText().equalsIgnoreCase(group)) {
						existingGroup = (Menu) tmpMenu;
					}
				}
			}
			if (existingGroup == null) {
				existingGroup = new Menu(group);
				menu.getItems().add(existingGroup);
			}
			existingGroup.getItems().add(createMenuItem(state.getStateInfo().prettyName));
		} else {
			if (state.getStateInfo().isUnknownState()) {
				Logger.get().logError("State System", "Unknown State found: " + state.getStateInfo().toString());
			} else {
				menu.getItems().add(createMenuItem(state.getStateInfo().prettyName));
			}
		}
	}

	/**
	 * States with a plugin name are nested first under a plugin submenu and then under their
	 * group, and the whole tree is sorted at the end.
	 */
	private Menu createOtherStateOptions() {
		Menu menu = new Menu("Other States");
		for (StateAwareness<?> state : StateAwarenessManager.getInstance().getOtherStates()) {

			if (!state.getStateInfo().pluginName.isBlank()) {
				Menu pluginGroup = getMenuFromMenus(menu, state.getStateInfo().pluginName);
				if (pluginGroup == null) {
					pluginGroup = new Menu(state.getStateInfo().pluginName);
					menu.getItems().add(pluginGroup);
				}

				addMenuItem(pluginGroup, state);
			} else {
				addMenuItem(menu, state);
			}
		}

		sortMenu(menu);
		return menu;
	}

	/**
	 * Sorts children before the parent. Submenus come before plain items, and each set is ordered
	 * case-sensitively, so submenu "b" still precedes item "A".
	 */
	private void sortMenu(Menu group) {
		for (var m : group.getItems()) {
			if (m instanceof Menu) {
				sortMenu((Menu) m);
			}
		}

		// Sub menus first, then items, each alphabetically
		group.getItems().sort(new Comparator<MenuItem>() {

			@Override
			public int compare(MenuItem o1, MenuItem o2) {
				if (o1 instanceof Menu && !(o2 instanceof Menu)) {
					return -1;
				} else if (!(o1 instanceof Menu) && o2 instanceof Menu) {
					return 1;
				}
				return o1.getText().compareTo(o2.getText());
			}
		});
	}

	/**
	 * Sorted ignoring case, unlike the other menus.
	 */
	private Menu createCustomStateOptions() {
		Menu menu = new Menu("Values");

		ArrayList<String> idList = new ArrayList<>();
		for (StateAwareness<?> state : StateAwarenessManager.getInstance().getCustomStates()) {
			idList.add(state.getStateInfo().prettyName);
		}

		Collections.sort(idList, String.CASE_INSENSITIVE_ORDER);

		for (String state : idList) {
			menu.getItems().add(createMenuItem(state));
		}

		return menu;
	}

	private Menu createXSplitOptions() {
		Menu menu = new Menu("XSplit");
		// Added before sorting, so this fixed entry always stays at the top.
		menu.getItems().add(createMenuItem(STATE_OPTION_XSPLIT_SCENES_CHANGE));

		ArrayList<String> idList = new ArrayList<>();
		for (StateAwareness<?> state : StateAwarenessManager.getInstance().getxSplitStates()) {
			idList.add(state.getStateInfo().prettyName);
		}

		Collections.sort(idList);

		for (String state : idList) {
			menu.getItems().add(createMenuItem(state));
		}

		return menu;
	}

	private Menu createSlobsOptions() {
		Menu menu = new Menu("Streamlabs Desktop");
		ArrayList<String> idList = new ArrayList<>();
		for (StateAwareness<?> state : StateAwarenessManager.getInstance().getSlobsStates()) {
			idList.add(state.getStateInfo().prettyName);
		}
		// Unlike the XSplit menu, the fixed entries here are sorted together with the registered
		// ones.
		idList.add(STATE_OPTION_SLOBS_SCENE_COLLECTION_CHANGE);
		idList.add(STATE_OPTION_SLOBS_SCENES_CHANGE);
		Collections.sort(idList);

		for (String state : idList) {
			menu.getItems().add(createMenuItem(state));
		}
		return menu;
	}

	private Menu createObsOptions() {
		Menu menu = new Menu("OBS");
		ArrayList<String> idList = new ArrayList<>();
		for (StateAwareness<?> state : StateAwarenessManager.getInstance().getObsStates()) {
			// Unknown states are logged and skipped instead of shown.
			if (state.getStateInfo().isUnknownState()) {
				Logger.get().log("State System", "Internal state not listed: " + state.getStateInfo().toString());
				continue;
			} else {
				idList.add(state.getStateInfo().prettyName);
			}
		}

		idList.add(STATE_OPTION_OBS_RECORDINGSTATE);
		idList.add(STATE_OPTION_OBS_STREAMINGSTATE);
		idList.add(STATE_OPTION_OBS_SCENE_CHANGE);
		idList.add(STATE_OPTION_OBS_PREVIOUS_SCENE_CHANGE);

		Collections.sort(idList);

		for (String state : idList) {
			menu.getItems().add(createMenuItem(state));
		}
		return menu;
	}

	/**
	 * Mnemonic parsing is off so underscores in state names appear literally. The text is set
	 * before saveStateId because that method reads it back from the drop-down. stateDisplayName is
	 * stored for the fallback in getStateIdentifier.
	 */
	private MenuItem createMenuItem(String name) {
		MenuItem menuItem = new MenuItem();
		menuItem.setText(name);
		menuItem.setMnemonicParsing(false);
		menuItem.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				idComboBox2.getTextFieldPart().setText(name);
				idComboBox2.fit();
				saveStateId();
				stateDisplayName = name;
				setValueType(getTypeById(getStateId()));
				reloadValues(true);
				clearStateValue();
				valueTextField.clear();
			}
		});

		return menuItem;
	}
	
	/**
	 * Toolbox for this step, with a visibility toggle and a docs link when one is present.
	 */
	@Override
    public Node getToolBoxCore() {
        HBox toolbox = new ToolboxBuilder(this)
                .addVisibilityToggle()
                .addDocsLinkIfPresent()
                .build();

        return toolbox;
    }

}
