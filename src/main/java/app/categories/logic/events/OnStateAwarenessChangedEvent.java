/*
 * Defines a logic event that fires when a watched application state takes on a configured value,
 * and builds the editor row used to set it up. evaluate filters incoming StateAwareChangeEvent
 * messages by state id, then compares the new value with the stored one. It uses either a simple
 * is/is-not test or one of nine comparison modes selected by compareType. The settings live in
 * plain fields that toJson and fromJsonString persist, and getActionLayout picks one of several
 * JavaFX rows from the mode flags and the state id. Every control's handler writes straight back
 * into those fields, so edits take effect without a separate save step.
 */
package app.categories.logic.events;

import app.core.api.actions.BaseAction;
import app.core.api.events.BaseEventMsg;
import app.core.audio.WindowsAudioApi;
import app.core.audio.WindowsAudioSource;
import app.core.connection.multiv2.MobileConnection;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.states.StateAwareChangeEvent;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.core.views.MaxSizedContextMenu;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsNode;
import app.mainscreen.MainStage;
import app.sdk.Sdk;
import app.section.values.ValueManager;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.Color;
import java.awt.MouseInfo;
import java.io.Serial;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.PatternSyntaxException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;

import org.json.JSONObject;

public class OnStateAwarenessChangedEvent extends BaseAction {

	@Serial
	private static final long serialVersionUID = -3815736616317417117L;

	/**
	 * Filled once with four codes by the static block when the class loads; nothing in this class
	 * reads it back.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	/**
	 * toJson writes this exact string under KEY_TYPE and getActionType returns it, so saved JSON
	 * carries it verbatim.
	 */
	public static final String TYPE = "ON_STATE_AWARENESS_CHANGE";
	public static final String PRETTY_TYPE = "On state changes to";
	public static final int THEME_COLOR_INDEX = 0;
	
	/**
	 * The compare codes are stored as plain integers under the kCSC key, so their values must stay
	 * fixed for saved events to reload with the same meaning. getCompareText and
	 * getCompareTypeFromString translate between these codes and the localized combo box labels.
	 */
	public static final int CUSTOM_STATE_COMPARE_EQUALS = 0;
	public static final int CUSTOM_STATE_COMPARE_NOT_EQUALS = 1;
	public static final int CUSTOM_STATE_COMPARE_HIGHER = 2;
	public static final int CUSTOM_STATE_COMPARE_LOWER = 3;
	public static final int CUSTOM_STATE_COMPARE_CONTAINS = 4;
	public static final int CUSTOM_STATE_COMPARE_DOES_NOT_CONTAIN = 5;
	public static final int CUSTOM_STATE_COMPARE_BEGINS_WITH = 6;
	public static final int CUSTOM_STATE_COMPARE_ENDS_WITH = 7;
	public static final int CUSTOM_STATE_COMPARE_MATCHES_REGEX = 8;

	public static final int AUDIO_TYPE_OUTPUT = 0;
	public static final int AUDIO_TYPE_INPUT = 1;
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(9);
		IS_ALLOWED_IN.add(3);
	}

	/**
	 * fromJsonString looks each key up by this exact string. Renaming any key makes saved data for
	 * that field fall back to the field's current value, which is its default on a fresh instance.
	 */
	private static final String KEY_STATE = "KEY_STATE";
	private static final String KEY_STATE_ID = "KEY_STATE_ID";
	private static final String KEY_STATE_CACHED_NAME = "KEY_STATE_CACHED_NAME";
	private static final String KEY_IS_NOT_EQUAL = "KEY_IS_NOT_EQUAL";
	private static final String KEY_STATE_DESCRIPTION = "KEY_STATE_DESCRIPTION";
	private static final String KEY_IS_CUSTOM_STATE_MODE = "kICustom";
	private static final String KEY_CUSTOM_STATE_COMPARE = "kCSC";
	private static final String KEY_IS_PLUGIN_STATE_MODE = "kPSC";

	/**
	 * Target value for the comparison. In custom, plugin and audio modes evaluate first passes it
	 * through StateStore.formatWithStateReplacement with the local states; the simple is/is-not
	 * branch uses it raw.
	 */
	private String state = "";
	/**
	 * Id of the watched state. evaluate matches it against the event id ignoring case, and
	 * getActionLayout inspects it (exact ids, audio markers, the SLOBS visibility id) to choose a
	 * layout.
	 */
	private String stateId = "";
	/**
	 * Read only by the simple is/is-not branch of evaluate and by getUserDataString; the
	 * comparison modes use compareType instead.
	 */
	private boolean doesNotEqual = false;
	/**
	 * Fallback subject for getTypeString when the state manager has no state for stateId; it
	 * starts as the same text as PRETTY_TYPE.
	 */
	private String description = "On state changes to";
	/**
	 * Both flags are only ever turned on here, by their setters or by loaded JSON. getActionLayout
	 * checks custom mode first, so the custom row wins when both are set, while evaluate routes
	 * both to the same comparison branch.
	 */
	private boolean isCustomStateMode = false;
	private boolean isPluginStateMode = false;
	private int compareType = CUSTOM_STATE_COMPARE_EQUALS;

	/**
	 * Buffer that loadWindowsSource fills from WindowsAudioApi and that its deferred runnable
	 * reads to refill valueCombobox.
	 */
	private ArrayList<WindowsAudioSource> winAudioSources = new ArrayList<>();

	/**
	 * Controls rebuilt on each getActionLayout call; their handlers write directly into the
	 * settings fields above. valueCombobox is reused by several layouts, and only the one from the
	 * last built row is held.
	 */
	private ComboBox<String> valueCombobox;
	private ComboBox<String> compareCombobox;
	private ComboBox<String> isOrIsNotCombobox;
	private ComboBox<String> scenesCombobox;
	private ComboBox<String> sourceTypeCombobox;
	private DropDownMultiLevel pluginStateSelector;
	private TextFieldWithVisualTagsSingleRow valueField;
	private HBox line;
	/**
	 * Kept as fields so the selection callbacks in showStateMenu and showPluginsStatesTree can
	 * update the shown name after the user picks a state.
	 */
	private DropDownMultiLevel stateControl = null;
	/**
	 * Last pretty name the SDK returned for the chosen plugin state. It is persisted in JSON so
	 * getPrettyNameForState can still show a name when the SDK returns nothing.
	 */
	private String cachedPrettyName = "";

	@Override
	public void clearVisuals() {

		// Emptied here; the next audio layout refills it through loadWindowsSource.
		winAudioSources.clear();

		// Items and children are cleared before the references are dropped, so the old nodes no
		// longer hold the values or sit inside the discarded row.
		if (valueCombobox != null) {
			valueCombobox.getItems().clear();
			valueCombobox = null;
		}

		compareCombobox = null;
		isOrIsNotCombobox = null;
		scenesCombobox = null;
		sourceTypeCombobox = null;

		if (line != null) {
			line.getChildren().clear();
			line = null;
		}
	}

	/**
	 * Empty because this object works as an event: its outcome comes from evaluate, not from
	 * running anything.
	 */
	@Override
	public void doAction(LocalStates localStates) {

	}

	// Returns 1 when the state change matches the configured condition, 2 otherwise.
	@Override
	public int evaluate(BaseEventMsg trigger, TemplatePage page, int x, int y, LocalStates localStates,
			MobileConnection mobileConnection) {

		// The pattern both tests the message type and binds it. Any other message type, or an id
		// that does not match, falls through to the final return of 2.
		if (trigger instanceof StateAwareChangeEvent triggerEvent) {

			// The id test ignores case, so a stored id "abc" matches an event id "ABC".
			if (triggerEvent != null && getStateId().equalsIgnoreCase(triggerEvent.getId())) {

				// Custom, plugin and Windows audio states go through the configurable comparison;
				// every other state uses the simple is/is-not test in the else branch.
				if (isCustomStateMode() || isPluginStateMode() || isWindowsAudioSourceVolumeChangeEvent()) {

					String newState = triggerEvent.getStringValue();
					// The stored value is resolved against localStates on every evaluation, so the
					// comparison target can differ between triggers even when the saved text does
					// not.
					String valueString = StateStore.formatWithStateReplacement(getStateValue(), localStates);

					// A compareType outside the nine known codes matches no case, and the method
					// returns 2.
					int comparetype = getCompareType();
					switch (comparetype) {
						case OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_EQUALS :
							if (triggerEvent != null && newState != null) {

								// Equality ignores case: a stored "On" matches an event value
								// "on".
								if (newState.equalsIgnoreCase(valueString))
									return EVAL_TRIGGERED;
							}
							break;

						case OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_NOT_EQUALS :
							if (triggerEvent != null && newState != null) {

								if (!newState.equalsIgnoreCase(valueString))
									return EVAL_TRIGGERED;
							}
							break;

						// Both sides are parsed as doubles: a stored "50" and an event "62.5" give
						// 62.5 > 50, so the method returns 1. A non-numeric side throws
						// NumberFormatException and a null event value makes parseDouble throw
						// NullPointerException. Both are caught, and the case ends in 2.
						case OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_HIGHER :
							try {
								double userSetValue = Double.parseDouble(valueString);
								double eventValue = Double.parseDouble(newState);

								if (eventValue > userSetValue)
									return EVAL_TRIGGERED;
							}
							catch (NumberFormatException | NullPointerException e) {

							}
							break;

						// Mirrors the higher test: a stored "50" and an event "12" return 1.
						// Because both tests are strict, equal numbers such as "50" and "50.0"
						// return 2 in either mode.
						case OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_LOWER :
							try {
								double userSetValue = Double.parseDouble(valueString);
								double eventValue = Double.parseDouble(newState);

								if (eventValue < userSetValue)
									return EVAL_TRIGGERED;
							}
							catch (NumberFormatException | NullPointerException e) {

							}
							break;

						// Contains, begins-with and ends-with are case-sensitive, unlike equals.
						// An empty target is contained in, starts and ends every string, so these
						// modes always match it, while does-not-contain never does.
						case OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_CONTAINS :
							if (triggerEvent != null && newState != null) {

								if (newState.contains(valueString))
									return EVAL_TRIGGERED;
							}
							break;

						case OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_DOES_NOT_CONTAIN :
							if (triggerEvent != null && newState != null) {

								if (!newState.contains(valueString))
									return EVAL_TRIGGERED;
							}
							break;

						case OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_BEGINS_WITH :
							if (triggerEvent != null && newState != null) {

								if (newState.startsWith(valueString))
									return EVAL_TRIGGERED;
							}
							break;

						case OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_ENDS_WITH :
							if (triggerEvent != null && newState != null) {

								if (newState.endsWith(valueString))
									return EVAL_TRIGGERED;
							}
							break;

						// The target is treated as a Java regular expression that must match the
						// whole new value, as String.matches requires: "rec.*" matches
						// "recording", but "rec" alone does not.
						case OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_MATCHES_REGEX :
							if (triggerEvent != null && newState != null) {

								try {
									if (newState.matches(valueString))
										return EVAL_TRIGGERED;
								}
								catch (PatternSyntaxException e) {

								}
							}
							break;
					}
				}
				else {
					// This branch compares against the raw stored value, without state
					// replacement, and uses doesNotEqual rather than compareType.
					boolean isNotEqual = isDoesNotEqual();
					String newState = triggerEvent.getStringValue();

					// With is-not set, the event fires for any new value that differs from the
					// stored one ignoring case.
					if (isNotEqual) {
						if (triggerEvent != null && triggerEvent.getStringValue() != null) {

							if (!newState.equalsIgnoreCase(getStateValue()))
								return EVAL_TRIGGERED;
						}
					}
					else {
						if (triggerEvent != null && triggerEvent.getStringValue() != null) {

							// With is-not clear, the event fires when the new value equals the
							// stored one ignoring case.
							if (newState.equalsIgnoreCase(getStateValue()))
								return EVAL_TRIGGERED;
						}
					}

				}
			}
		}

		// Single result for a wrong message type, an id mismatch, a null value, a failed parse or
		// a comparison that did not hold.
		return EVAL_NOT_TRIGGERED;
	}

	@Override
	public String getActionType() {

		return TYPE;
	}

	@Override
	public String toJsonString() {

		JSONObject jsonObject = toJson();
		return jsonObject.toString();
	}

	@Override
	public JSONObject toJson() {

		// Every setting is written under its key, along with the enabled flag under "kIEn";
		// fromJsonString reads back exactly these keys.
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put(KEY_STATE, state);
		jsonObject.put(KEY_IS_NOT_EQUAL, doesNotEqual);
		jsonObject.put(KEY_STATE_ID, stateId);
		jsonObject.put(KEY_STATE_CACHED_NAME, cachedPrettyName);
		jsonObject.put(KEY_STATE_DESCRIPTION, description);
		jsonObject.put(KEY_IS_CUSTOM_STATE_MODE, isCustomStateMode);
		jsonObject.put(KEY_IS_PLUGIN_STATE_MODE, isPluginStateMode);
		jsonObject.put(KEY_CUSTOM_STATE_COMPARE, compareType);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {

		// Every key is optional. A missing key leaves its field unchanged, so a fresh instance
		// keeps the declared defaults and a reused one keeps its current values.
		JSONObject jsonObject = new JSONObject(jsonString);

		if (jsonObject.has("kIEn")) {
			// The true default applies only when "kIEn" is present but not readable as a boolean.
			setEnabled(jsonObject.optBoolean("kIEn", true));
		}

		if (jsonObject.has(KEY_STATE)) {
			state = jsonObject.getString(KEY_STATE);
		}

		if (jsonObject.has(KEY_STATE_ID)) {
			stateId = jsonObject.getString(KEY_STATE_ID);
		}

		if (jsonObject.has(KEY_STATE_CACHED_NAME)) {
			cachedPrettyName = jsonObject.getString(KEY_STATE_CACHED_NAME);
		}

		if (jsonObject.has(KEY_IS_NOT_EQUAL)) {
			doesNotEqual = jsonObject.getBoolean(KEY_IS_NOT_EQUAL);
		}

		if (jsonObject.has(KEY_STATE_DESCRIPTION)) {
			description = jsonObject.getString(KEY_STATE_DESCRIPTION);
		}

		if (jsonObject.has(KEY_IS_CUSTOM_STATE_MODE)) {
			isCustomStateMode = jsonObject.getBoolean(KEY_IS_CUSTOM_STATE_MODE);
		}

		if (jsonObject.has(KEY_IS_PLUGIN_STATE_MODE)) {
			isPluginStateMode = jsonObject.getBoolean(KEY_IS_PLUGIN_STATE_MODE);
		}

		if (jsonObject.has(KEY_CUSTOM_STATE_COMPARE)) {
			// Any integer is accepted. An unknown code shows the equals label in getCompareText
			// and never matches in evaluate's comparison branch.
			compareType = jsonObject.getInt(KEY_CUSTOM_STATE_COMPARE);
		}
	}

	@Override
	public String toDetailedString() {

		// Joins the two descriptions as "[" + type text + "] " + user data, for example "[When
		// <name> <compare label> 'live'] live".
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {

		// This local hides the field of the same name, which is why the stored value below is read
		// as this.state. The subject is the manager's pretty name, else description, else
		// PRETTY_TYPE alone. For example, a pretty name "Streaming" and a value "live" give "When
		// Streaming <compare label> 'live'".
		StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(stateId);

		if (state != null) {
			return "When " + state.getStateInfo().prettyName + " " + getCompareText() + " '" + this.state + "'";
		}
		else if (description != null && !description.isEmpty()) {

			return "When " + description + " " + getCompareText() + " '" + this.state + "'";
		}
		else {
			return PRETTY_TYPE;
		}
	}

	@Override
	public String getUserDataString() {

		// Only doesNotEqual adds the "IS NOT " prefix; compareType does not affect this text.
		if (doesNotEqual) {
			return "IS NOT " + state;
		}
		else {
			return state;
		}
	}

	@Override
	public Color getColorPrimary() {

		// Both colors come from theme slot THEME_COLOR_INDEX; the layouts convert them to hex
		// strings for inline CSS.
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

	public String getStateValue() {

		return state;
	}

	/**
	 * Every layout's value control calls this on each change. The value is stored as handed over,
	 * including null from a cleared combo box.
	 */
	public void setStateValue(String stateValue) {

		this.state = stateValue;
	}

	public boolean isDoesNotEqual() {

		return doesNotEqual;
	}

	public void setDoesNotEqual(boolean doesNotEqual) {

		this.doesNotEqual = doesNotEqual;
	}

	public String getStateId() {

		return stateId;
	}

	public void setStateId(String stateId) {

		this.stateId = stateId;
	}

	public String getDescription() {

		return description;
	}

	public void setDescription(String description) {

		this.description = description;
	}

	public boolean isCustomStateMode() {

		return isCustomStateMode;
	}

	public boolean isPluginStateMode() {

		return isPluginStateMode;
	}

	/**
	 * Audio states are recognised purely by substring: one of the two per-device prefixes built by
	 * getSourceTypeIdPrefixByString, or one of the two main-volume ids. For example, "(Windows
	 * Audio Source IN) - Mic" returns true, and the marker may appear anywhere in the id.
	 */
	public boolean isWindowsAudioSourceVolumeChangeEvent() {

		if (stateId.contains("(Windows Audio Source OUT) - ")
				|| stateId.contains("(Windows Audio Source IN) - ")
				|| stateId.contains("MainAudioInVolume")
				|| stateId.contains("MainAudioOutVolume"))
			return true;

		return false;
	}

	public int getCompareType() {

		return compareType;
	}

	/**
	 * Stored without a range check; see evaluate for how unknown codes behave.
	 */
	public void setCompareType(int compareType) {

		this.compareType = compareType;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		// The checks run in a fixed order and the first hit wins: the mode flags, then the SLOBS
		// streaming/recording ids, audio ids, XSplit recording, SLOBS source visibility, and
		// finally the generic value picker. A custom-mode event on an audio id, for example, still
		// gets the custom row.
		if (isCustomStateMode) {

			return getCustomStateLayout(topMargin, bottomMargin);
		}
		else if (isPluginStateMode) {

			return getPluginStateLayout(topMargin, bottomMargin);
		}
		else {

			if (stateId.equalsIgnoreCase(States.STATE_SLOBS_RECORDING.id) || stateId.equalsIgnoreCase(States.STATE_SLOBS_STREAMING.id)) {

				return getSlobsStreamingAndRecordingLayout(topMargin, bottomMargin);
			}
			else {

				if (isWindowsAudioSourceVolumeChangeEvent()) {

					return getWindowsAudioLayout(topMargin, bottomMargin);
				}
				else {
					if (stateId.equalsIgnoreCase(States.STATE_XSPLIT_RECORDING.id)) {

						return getXSplitRecordingLayout(topMargin, bottomMargin);
					}
					else if (stateId.contains(States.STATE_SLOBS_SOURCE_VISIBILITY.id)) {

						// Visibility ids are tested with contains, not equality, because they
						// carry a source id after the base visibility id, which
						// getSlobsSourceVisibilityLayout cuts off.
						return getSlobsSourceVisibilityLayout(topMargin, bottomMargin);
					}
					else {
						// Generic row: a prefix label plus a combo box filled by fillStates. For
						// ids that neither getPrefix nor fillStates knows, the prefix is empty and
						// the list stays empty.
						String color = ColorUtil.getHexStringFromColor(getColorPrimary());
						String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

						HBox line = new HBox(0.0);

						Label ifPrefix = new Label(getPrefix());
						ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;"
								+ "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
						line.getChildren().add(ifPrefix);

						StackPane valueContainer = new StackPane();
						valueContainer.setStyle("-fx-background-color: " + color + ";"
								+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 0 0;-fx-text-fill: #ffffff;");
						valueCombobox = new ComboBox<>();
						valueCombobox.setStyle("-fx-background-color: " + colorSecond
								+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
						valueCombobox.setCellFactory(listView -> createValueCell(colorSecond, listView));
						// The handler is attached before setValue, and a JavaFX ComboBox fires its
						// action when its value changes, so the setValue below also runs it and
						// writes the same value back.
						valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

							@Override
							public void handle(ActionEvent event) {

								setStateValue(valueCombobox.getValue());
							}
						});
						valueCombobox.setValue(getStateValue());
						// Options are added after the value is set; the combo box keeps showing
						// that value either way.
						fillStates();
						valueContainer.getChildren().add(valueCombobox);
						line.getChildren().add(valueContainer);

						HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
						HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

						return line;
					}
				}
			}
		}
	}

	/**
	 * Row of source type, device, comparison and value. Picking a type reloads the device list,
	 * and picking a device rewrites stateId. The comparison and value controls write compareType
	 * and state, which evaluate's comparison branch reads.
	 */
	private HBox getWindowsAudioLayout(int topMargin, int bottomMargin) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0.0);

		Label ifPrefix = new Label(Messages.getString("LogicEventWindowsSourceVolumeAction.id_prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		ArrayList<String> sourceTypesList = new ArrayList<>();
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));

		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
		sourceTypeCombobox = new ComboBox<>();
		sourceTypeCombobox.setStyle("-fx-background-color: " + colorSecond
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		sourceTypeCombobox.setCellFactory(listView -> createSourceTypeCell(colorSecond, listView));
		// Changing the type only reloads the device list; stateId keeps the previous device until
		// a new device is picked.
		sourceTypeCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				loadWindowsSource();
			}
		});

		sourceTypeCombobox.getItems().addAll(sourceTypesList);
		// The initial type is derived from the markers in stateId. Setting it fires the handler
		// above, so the device list is loaded here as well as by the explicit call further down.
		if (getStateId().contains("(Windows Audio Source IN) - ") || getStateId().contains("MainAudioInVolume")) {
			sourceTypeCombobox.setValue(Messages.getString("WindowsAudio.source_type_input"));
		}
		else if (getStateId().contains("(Windows Audio Source OUT) - ") || getStateId().contains("MainAudioOutVolume")) {
			sourceTypeCombobox.setValue(Messages.getString("WindowsAudio.source_type_output"));
		}
		idContainer.getChildren().add(sourceTypeCombobox);
		line.getChildren().add(idContainer);

		StackPane sourceContainer = new StackPane();
		sourceContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
		valueCombobox = new ComboBox<>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		valueCombobox.setCellFactory(listView -> createWindowsSourceCell(colorSecond, listView));
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				String sourceName = valueCombobox.getValue();

				// The value is null when the selection is cleared; nothing is stored then.
				if (sourceName != null) {

					// The two main-volume labels map to fixed ids; other names get a prefix from
					// the chosen type. Picking "Speakers" with the output type stores "(Windows
					// Audio Source OUT) - Speakers".
					if (sourceName.equalsIgnoreCase(Messages.getString("AudioStates.Main_audio_output_volume"))) {
						setStateId("MainAudioOutVolume");
					}
					else if (sourceName.equalsIgnoreCase(Messages.getString("AudioStates.Main_audio_input_volume"))) {
						setStateId("MainAudioInVolume");
					}
					else {
						// getSourceTypeIdPrefixByString always returns a string containing one of
						// the two markers, so any picked device name leads to setStateId.
						String prefix = getSourceTypeIdPrefixByString(sourceTypeCombobox.getValue());

						String id = prefix + sourceName;
						if (id.contains("(Windows Audio Source IN) - ") || id.contains("(Windows Audio Source OUT) - "))
							setStateId(id);
					}
				}
			}
		});

		loadWindowsSource();
		// getAudioSourceFromStateId strips the prefix, so the combo box shows the bare device
		// name, in the same form as the entries loadWindowsSource adds.
		valueCombobox.setValue(getAudioSourceFromStateId());
		sourceContainer.getChildren().add(valueCombobox);
		line.getChildren().add(sourceContainer);

		StackPane compareContainer = new StackPane();
		compareContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
		compareCombobox = new ComboBox<>();
		compareCombobox.setStyle("-fx-background-color: " + colorSecond
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		compareCombobox.setCellFactory(listView -> createWindowsCompareCell(colorSecond, listView));
		compareCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				if (compareCombobox.getValue() != null) {
					setCompareType(getCompareTypeFromString(compareCombobox.getValue()));
					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		// This row offers four comparisons; each of them is handled by evaluate's comparison
		// branch.
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_equals"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_higher"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_lower"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_not_equals"));
		compareCombobox.setValue(getCompareText());

		compareContainer.getChildren().add(compareCombobox);
		line.getChildren().add(compareContainer);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-pref-height: 36px;-fx-background-radius: 0 10 0 0;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");

		// The tag field reports each edit through this lambda, so the stored value follows the
		// text as it is typed.
		valueField = new TextFieldWithVisualTagsSingleRow((newValue) -> {
			setStateValue(newValue);
		});
		valueField.setColor(colorSecond, color);
		valueField.setValue(getStateValue());

		valueContainer.getChildren().add(valueField);
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(sourceContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(compareContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	/**
	 * Inverse of the device handler: the main-volume ids map back to their localized labels, and
	 * any other id has both markers removed wherever they appear, so "(Windows Audio Source OUT) -
	 * Speakers" becomes "Speakers".
	 */
	private String getAudioSourceFromStateId() {

		if (getStateId().equalsIgnoreCase("MainAudioInVolume"))
			return Messages.getString("AudioStates.Main_audio_input_volume");
		else if (getStateId().equalsIgnoreCase("MainAudioOutVolume"))
			return Messages.getString("AudioStates.Main_audio_output_volume");

		return getStateId().replace("(Windows Audio Source IN) - ", "").replace("(Windows Audio Source OUT) - ", "");
	}

	/**
	 * Read-only row made only of labels: prefix, source name, postfix and the stored visibility
	 * value. Nothing in it edits the settings.
	 */
	private HBox getSlobsSourceVisibilityLayout(int topMargin, int bottomMargin) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0.0);

		Label ifPrefix = new Label(Messages.getString("ObsSourceVisibilityAction.prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		// The source id is whatever follows the length of the base visibility id in stateId.
		String sourceId = getStateId().substring(States.STATE_SLOBS_SOURCE_VISIBILITY.id.length());
		StreamlabsObsNode node = StreamlabsOBS.get().getSourceById(sourceId);

		// Falls back to the raw source id when StreamlabsOBS returns no node for it, so the row
		// still shows something.
		String sourceName = sourceId;
		if (node != null) {
			sourceName = node.getName();
		}

		Label ifSource = new Label(sourceName);
		ifSource.setStyle("-fx-background-color: " + colorSecond + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifSource);

		Label ifSourcePostfix = new Label(Messages.getString("ObsSourceVisibilityAction.source_postfix"));
		ifSourcePostfix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifSourcePostfix);

		Label ifVisibilityState = new Label(getStateValue());
		ifVisibilityState.setStyle("-fx-background-color: " + colorSecond + ";-fx-background-radius: 0 10 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifVisibilityState);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(ifSource, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(ifSourcePostfix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(ifVisibilityState, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	/**
	 * Row of an is/is-not choice and a value picked from the state's options. It writes
	 * doesNotEqual and state, which evaluate's simple branch uses.
	 */
	private HBox getSlobsStreamingAndRecordingLayout(int topMargin, int bottomMargin) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0.0);

		Label ifPrefix = new Label(getPrefix());
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane isOrIsNotContainer = new StackPane();
		isOrIsNotContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
		isOrIsNotCombobox = new ComboBox<>();
		isOrIsNotCombobox.setStyle("-fx-background-color: " + colorSecond
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		isOrIsNotCombobox.setCellFactory(listView -> createIsOrIsNotCell(colorSecond, listView));
		isOrIsNotCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				// Only the label "is not", in any case, sets doesNotEqual to true; any other
				// choice clears it.
				setDoesNotEqual(isOrIsNotCombobox.getValue().equalsIgnoreCase("is not"));
			}
		});
		// The value is set before the item list is rebuilt; clearing and re-adding the two labels
		// leaves the selected value in place.
		isOrIsNotCombobox.setValue(doesNotEqual == true ? "is not" : "is");
		isOrIsNotCombobox.getItems().clear();
		isOrIsNotCombobox.getItems().add("is");
		isOrIsNotCombobox.getItems().add("is not");
		isOrIsNotContainer.getChildren().add(isOrIsNotCombobox);
		line.getChildren().add(isOrIsNotContainer);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 0 0;-fx-text-fill: #ffffff;");
		valueCombobox = new ComboBox<>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		valueCombobox.setCellFactory(listView -> createStateValueCell(colorSecond, listView));
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				setStateValue(valueCombobox.getValue());
			}
		});
		valueCombobox.setValue(getStateValue());
		fillStates();
		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(isOrIsNotContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	/**
	 * Same structure and handlers as the SLOBS streaming/recording row, with zero prefix padding;
	 * its value options come from fillStates for the XSplit recording id.
	 */
	private HBox getXSplitRecordingLayout(int topMargin, int bottomMargin) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0.0);

		Label ifPrefix = new Label(getPrefix());
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane isOrIsNotContainer = new StackPane();
		isOrIsNotContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
		isOrIsNotCombobox = new ComboBox<>();
		isOrIsNotCombobox.setStyle("-fx-background-color: " + colorSecond
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		isOrIsNotCombobox.setCellFactory(listView -> createXSplitIsOrIsNotCell(colorSecond, listView));
		isOrIsNotCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				setDoesNotEqual(isOrIsNotCombobox.getValue().equalsIgnoreCase("is not"));
			}
		});
		isOrIsNotCombobox.setValue(doesNotEqual == true ? "is not" : "is");
		isOrIsNotCombobox.getItems().clear();
		isOrIsNotCombobox.getItems().add("is");
		isOrIsNotCombobox.getItems().add("is not");
		isOrIsNotContainer.getChildren().add(isOrIsNotCombobox);
		line.getChildren().add(isOrIsNotContainer);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 0 0;-fx-text-fill: #ffffff;");
		valueCombobox = new ComboBox<>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		valueCombobox.setCellFactory(listView -> createXSplitStateValueCell(colorSecond, listView));
		valueCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				setStateValue(valueCombobox.getValue());
			}
		});
		valueCombobox.setValue(getStateValue());
		fillStates();
		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(isOrIsNotContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	/**
	 * Row with a state picker that opens ValueSelectorStage, a six-way comparison and a tag value
	 * field. It edits stateId, compareType and state.
	 */
	private HBox getCustomStateLayout(int topMargin, int bottomMargin) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0.0);

		Label ifPrefix = new Label(Messages.getString("LogicEventCustomStateAction.id_prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");

		// Clicking the control opens showStateMenu; its initial text is the ValueManager pretty
		// name for the stored id.
		stateControl = new DropDownMultiLevel((view) -> {

			showStateMenu();
		});
		stateControl.setColor(colorSecond, color);
		stateControl.setText(ValueManager.get().getPrettyNameFromId(getStateId()));
		// fit is queued with runLater, so it runs after this method has placed the control in the
		// row.
		Platform.runLater(() -> {

			stateControl.fit();
		});
		idContainer.getChildren().add(stateControl);
		line.getChildren().add(idContainer);

		StackPane compareContainer = new StackPane();
		compareContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
		compareCombobox = new ComboBox<>();
		compareCombobox.setStyle("-fx-background-color: " + colorSecond
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		compareCombobox.setCellFactory(listView -> createCustomCompareCell(colorSecond, listView));
		compareCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				if (compareCombobox.getValue() != null) {
					setCompareType(getCompareTypeFromString(compareCombobox.getValue()));
					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		// Only six of the nine modes are offered here; a stored begins-with, ends-with or regex
		// code is still shown by getCompareText and still evaluated.
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_equals"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_higher"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_lower"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_not_equals"));
		compareCombobox.getItems().add(Messages.getString("Compare.contains"));
		compareCombobox.getItems().add(Messages.getString("Compare.does_not_contain"));
		compareCombobox.setValue(getCompareText());

		compareContainer.getChildren().add(compareCombobox);
		line.getChildren().add(compareContainer);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-pref-height: 36px;-fx-background-radius: 0 10 0 0;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");

		valueField = new TextFieldWithVisualTagsSingleRow((newValue) -> {
			setStateValue(newValue);
		});
		valueField.setColor(colorSecond, color);
		valueField.setValue(getStateValue());

		valueContainer.getChildren().add(valueField);
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(compareContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	/**
	 * Opens a 400 by 400 value selector placed near stateControl and owned by the main stage. The
	 * colors are read from theme slot 0, which is the same slot getColorPrimary uses.
	 */
	private void showStateMenu() {

		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(0));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(0));

		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, false, (value) -> {

			String prettyName = value.getStateObject().getPrettyName();
			String id = value.getStateObject().getId();

			// The picked value's id is stored, and its pretty name replaces the control text.
			// stateControl was assigned by getCustomStateLayout, the only place that registers
			// this menu.
			setStateId(id);
			stateControl.setText(prettyName);
			reEvaluateErrorLabel(errorLabel);
		});

		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}

	/**
	 * Row with a plugin state picker, all nine comparison modes and a tag value field; the
	 * picker's text comes from getPrettyNameForState.
	 */
	private HBox getPluginStateLayout(int topMargin, int bottomMargin) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0.0);

		Label ifPrefix = new Label(Messages.getString("LogicEventPluginStateAction.id_prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);

		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");

		pluginStateSelector = new DropDownMultiLevel((view) -> {

			showPluginsStatesTree();
		});
		pluginStateSelector.setColor(colorSecond, color);
		pluginStateSelector.setText(getPrettyNameForState());
		// Unlike the custom row, fit is called at once here rather than queued with runLater.
		pluginStateSelector.fit();
		idContainer.getChildren().add(pluginStateSelector);
		line.getChildren().add(idContainer);

		StackPane compareContainer = new StackPane();
		compareContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
		compareCombobox = new ComboBox<>();
		compareCombobox.setStyle("-fx-background-color: " + colorSecond
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		compareCombobox.setCellFactory(listView -> createPluginCompareCell(colorSecond, listView));
		compareCombobox.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				if (compareCombobox.getValue() != null) {
					setCompareType(getCompareTypeFromString(compareCombobox.getValue()));
					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_equals"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_higher"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_lower"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_not_equals"));
		compareCombobox.getItems().add(Messages.getString("Compare.contains"));
		compareCombobox.getItems().add(Messages.getString("Compare.does_not_contain"));
		compareCombobox.getItems().add(Messages.getString("Compare.begins_with"));
		compareCombobox.getItems().add(Messages.getString("Compare.ends_with"));
		compareCombobox.getItems().add(Messages.getString("Compare.matches_regex"));
		compareCombobox.setValue(getCompareText());

		compareContainer.getChildren().add(compareCombobox);
		line.getChildren().add(compareContainer);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-pref-height: 36px;-fx-background-radius: 0 10 0 0;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");

		valueField = new TextFieldWithVisualTagsSingleRow((newValue) -> {
			setStateValue(newValue);
		});
		valueField.setColor(colorSecond, color);
		valueField.setValue(getStateValue());

		valueContainer.getChildren().add(valueField);
		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(idContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(compareContainer, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	/**
	 * Prefers the SDK's current name. A null or blank result falls back to cachedPrettyName, so a
	 * name saved in JSON still shows when the SDK cannot resolve the id.
	 */
	private String getPrettyNameForState() {

		String result = Sdk.get().getPrettyNameFromStateId(getStateId());
		if (result != null && !result.isBlank()) {
			return result;
		}
		else {
			return cachedPrettyName;
		}
	}

	private void showPluginsStatesTree() {

		// Create the context menu.
		MaxSizedContextMenu popup = new MaxSizedContextMenu();
		// Caps the popup at 500 pixels tall.
		popup.setMaxHeight(500);

		// Add all menus to popup.
		popup.getItems().addAll(Sdk.get().getMenusForStatesPerPlugin(new Sdk.OnPluginMenuItemSelectionListener() {

			@Override
			public void onSelected(String id) {

				// The id is stored first because the name lookup below reads it back through
				// getStateId. The name is then cached so toJson persists it. The popup opens at
				// the pointer, shifted left by the width of the selector's text part.
				setStateId(id);

				String name = Sdk.get().getPrettyNameFromStateId(getStateId());
				cachedPrettyName = name;
				pluginStateSelector.setText(name);
			}
		}));

		// Show context menu.
		popup.show(pluginStateSelector.getScene().getWindow(),
				MouseInfo.getPointerInfo().getLocation().x - pluginStateSelector.getTextFieldPart().getWidth(),
				MouseInfo.getPointerInfo().getLocation().y);
	}

	/**
	 * Matches the label against each localized option ignoring case. Anything unmatched, the
	 * equals label included, yields EQUALS. If two labels translate to the same text, the earlier
	 * check in this chain wins.
	 */
	protected int getCompareTypeFromString(String string) {

		if (string.equalsIgnoreCase(Messages.getString("LogicEventCustomStateAction.compare_option_not_equals")))
			return CUSTOM_STATE_COMPARE_NOT_EQUALS;
		else if (string.equalsIgnoreCase(Messages.getString("LogicEventCustomStateAction.compare_option_lower")))
			return CUSTOM_STATE_COMPARE_LOWER;
		else if (string.equalsIgnoreCase(Messages.getString("LogicEventCustomStateAction.compare_option_higher")))
			return CUSTOM_STATE_COMPARE_HIGHER;
		else if (string.equalsIgnoreCase(Messages.getString("Compare.contains")))
			return CUSTOM_STATE_COMPARE_CONTAINS;
		else if (string.equalsIgnoreCase(Messages.getString("Compare.does_not_contain")))
			return CUSTOM_STATE_COMPARE_DOES_NOT_CONTAIN;
		else if (string.equalsIgnoreCase(Messages.getString("Compare.begins_with")))
			return CUSTOM_STATE_COMPARE_BEGINS_WITH;
		else if (string.equalsIgnoreCase(Messages.getString("Compare.ends_with")))
			return CUSTOM_STATE_COMPARE_ENDS_WITH;
		else if (string.equalsIgnoreCase(Messages.getString("Compare.matches_regex")))
			return CUSTOM_STATE_COMPARE_MATCHES_REGEX;
		else
			return CUSTOM_STATE_COMPARE_EQUALS;
	}

	/**
	 * Inverse of getCompareTypeFromString; any unknown code gets the equals label. Round-tripping
	 * a code through both methods keeps the combo box and compareType in step.
	 */
	private String getCompareText() {

		switch (compareType) {

			case CUSTOM_STATE_COMPARE_NOT_EQUALS :
				return Messages.getString("LogicEventCustomStateAction.compare_option_not_equals");

			case CUSTOM_STATE_COMPARE_HIGHER :
				return Messages.getString("LogicEventCustomStateAction.compare_option_higher");

			case CUSTOM_STATE_COMPARE_LOWER :
				return Messages.getString("LogicEventCustomStateAction.compare_option_lower");

			case CUSTOM_STATE_COMPARE_CONTAINS :
				return Messages.getString("Compare.contains");

			case CUSTOM_STATE_COMPARE_DOES_NOT_CONTAIN :
				return Messages.getString("Compare.does_not_contain");

			case CUSTOM_STATE_COMPARE_BEGINS_WITH :
				return Messages.getString("Compare.begins_with");

			case CUSTOM_STATE_COMPARE_ENDS_WITH :
				return Messages.getString("Compare.ends_with");

			case CUSTOM_STATE_COMPARE_MATCHES_REGEX :
				return Messages.getString("Compare.matches_regex");

			default :

				return Messages.getString("LogicEventCustomStateAction.compare_option_equals");
		}
	}

	/**
	 * Builds "When <prettyName> becomes" for five known ids, compared ignoring case. Any other id
	 * gives an empty string, leaving the prefix label blank.
	 */
	private String getPrefix() {

		if (stateId.equalsIgnoreCase(States.STATE_OBS_REPLAY_BUFFER_STATES.id)) {

			return "When " + States.STATE_OBS_REPLAY_BUFFER_STATES.prettyName + " becomes";
		}
		else if (stateId.equalsIgnoreCase(States.STATE_SLOBS_RECORDING.id)) {

			return "When " + States.STATE_SLOBS_RECORDING.prettyName + " becomes";
		}
		else if (stateId.equalsIgnoreCase(States.STATE_SLOBS_STREAMING.id)) {

			return "When " + States.STATE_SLOBS_STREAMING.prettyName + " becomes";
		}
		else if (stateId.equalsIgnoreCase(States.STATE_XSPLIT_RECORDING.id)) {

			return "When " + States.STATE_XSPLIT_RECORDING.prettyName + " becomes";
		}
		else if (stateId.equalsIgnoreCase(States.STATE_OBS_VIRTUAL_CAM_STATE.id)) {

			return "When " + States.STATE_OBS_VIRTUAL_CAM_STATE.prettyName + " becomes";
		}

		return "";
	}

	/**
	 * Renders each option of the generic value combo box. Text and graphic are cleared first so a
	 * reused cell for an empty row shows nothing; non-null values get a 36 px left-aligned label
	 * on the dark theme color.
	 */
	private ListCell<String> createValueCell(String colorSecond, ListView<String> listView) {

		ListCell<String> cell = new ListCell<String>() {

			@Override
			protected void updateItem(String value, boolean empty) {

				super.updateItem(value, empty);
				setText(null);
				setGraphic(null);

				if (value != null) {

					Label label = new Label(value);
					label.setMaxHeight(36);
					label.setPrefHeight(36);
					label.setAlignment(Pos.CENTER_LEFT);
					label.setTextAlignment(TextAlignment.LEFT);
					label.setPadding(new Insets(0, 10, 0, 10));
					label.setStyle("-fx-background-color: " + colorSecond
							+ ";-fx-text-fill: #ffffff;-fx-font-size: 13px;-fx-text-wrap: true;");

					setGraphic(label);
				}
			}
		};

		return cell;
	}

	/**
	 * Appends the option list of whichever of the five known ids matches, without clearing first.
	 * Each layout creates a fresh combo box before calling this, so options are not duplicated.
	 * Other ids leave the list empty.
	 */
	private void fillStates() {

		if (stateId.equalsIgnoreCase(States.STATE_OBS_REPLAY_BUFFER_STATES.id)) {

			valueCombobox.getItems().addAll(States.STATE_OBS_REPLAY_BUFFER_STATES.options);
		}
		else if (stateId.equalsIgnoreCase(States.STATE_SLOBS_RECORDING.id)) {

			valueCombobox.getItems().addAll(States.STATE_SLOBS_RECORDING.options);
		}
		else if (stateId.equalsIgnoreCase(States.STATE_SLOBS_STREAMING.id)) {

			valueCombobox.getItems().addAll(States.STATE_SLOBS_STREAMING.options);
		}
		else if (stateId.equalsIgnoreCase(States.STATE_XSPLIT_RECORDING.id)) {

			valueCombobox.getItems().addAll(States.STATE_XSPLIT_RECORDING.options);
		}
		else if (stateId.equalsIgnoreCase(States.STATE_OBS_VIRTUAL_CAM_STATE.id)) {

			valueCombobox.getItems().addAll(States.STATE_OBS_VIRTUAL_CAM_STATE.options);
		}
	}

	/**
	 * One-way switch; only loading JSON with false turns it off again.
	 */
	public void setIsCustomStateMode() {

		isCustomStateMode = true;
	}

	/**
	 * One-way switch like setIsCustomStateMode; getActionLayout checks it only when custom mode is
	 * off.
	 */
	public void setIsPluginStateMode() {

		isPluginStateMode = true;
	}

	/**
	 * Same rendering as createValueCell, used for the value combo box of the SLOBS
	 * streaming/recording row.
	 */
	private ListCell<String> createStateValueCell(String colorSecond, ListView<String> listView) {

		ListCell<String> cell = new ListCell<String>() {

			@Override
			protected void updateItem(String value, boolean empty) {

				super.updateItem(value, empty);
				setText(null);
				setGraphic(null);

				if (value != null) {

					Label label = new Label(value);
					label.setMaxHeight(36);
					label.setPrefHeight(36);
					label.setAlignment(Pos.CENTER_LEFT);
					label.setTextAlignment(TextAlignment.LEFT);
					label.setPadding(new Insets(0, 10, 0, 10));
					label.setStyle("-fx-background-color: " + colorSecond
							+ ";-fx-text-fill: #ffffff;-fx-font-size: 13px;-fx-text-wrap: true;");

					setGraphic(label);
				}
			}
		};

		return cell;
	}

	/**
	 * Same rendering as createValueCell, used for the XSplit recording value combo box.
	 */
	private ListCell<String> createXSplitStateValueCell(String colorSecond, ListView<String> listView) {

		ListCell<String> cell = new ListCell<String>() {

			@Override
			protected void updateItem(String value, boolean empty) {

				super.updateItem(value, empty);
				setText(null);
				setGraphic(null);

				if (value != null) {

					Label label = new Label(value);
					label.setMaxHeight(36);
					label.setPrefHeight(36);
					label.setAlignment(Pos.CENTER_LEFT);
					label.setTextAlignment(TextAlignment.LEFT);
					label.setPadding(new Insets(0, 10, 0, 10));
					label.setStyle("-fx-background-color: " + colorSecond
							+ ";-fx-text-fill: #ffffff;-fx-font-size: 13px;-fx-text-wrap: true;");

					setGraphic(label);
				}
			}
		};

		return cell;
	}

	/**
	 * Same rendering as createValueCell, used for the is/is-not combo box of the SLOBS row.
	 */
	private ListCell<String> createIsOrIsNotCell(String colorSecond, ListView<String> listView) {

		ListCell<String> cell = new ListCell<String>() {

			@Override
			protected void updateItem(String value, boolean empty) {

				super.updateItem(value, empty);
				setText(null);
				setGraphic(null);

				if (value != null) {

					Label label = new Label(value);
					label.setMaxHeight(36);
					label.setPrefHeight(36);
					label.setAlignment(Pos.CENTER_LEFT);
					label.setTextAlignment(TextAlignment.LEFT);
					label.setPadding(new Insets(0, 10, 0, 10));
					label.setStyle("-fx-background-color: " + colorSecond
							+ ";-fx-text-fill: #ffffff;-fx-font-size: 13px;-fx-text-wrap: true;");

					setGraphic(label);
				}
			}
		};

		return cell;
	}

	/**
	 * Same rendering as createValueCell, used for the is/is-not combo box of the XSplit row.
	 */
	private ListCell<String> createXSplitIsOrIsNotCell(String colorSecond, ListView<String> listView) {

		ListCell<String> cell = new ListCell<String>() {

			@Override
			protected void updateItem(String value, boolean empty) {

				super.updateItem(value, empty);
				setText(null);
				setGraphic(null);

				if (value != null) {

					Label label = new Label(value);
					label.setMaxHeight(36);
					label.setPrefHeight(36);
					label.setAlignment(Pos.CENTER_LEFT);
					label.setTextAlignment(TextAlignment.LEFT);
					label.setPadding(new Insets(0, 10, 0, 10));
					label.setStyle("-fx-background-color: " + colorSecond
							+ ";-fx-text-fill: #ffffff;-fx-font-size: 13px;-fx-text-wrap: true;");

					setGraphic(label);
				}
			}
		};

		return cell;
	}

	/**
	 * Same rendering as createValueCell, used for the comparison combo box of the custom-state
	 * row.
	 */
	private ListCell<String> createCustomCompareCell(String colorSecond, ListView<String> listView) {

		ListCell<String> cell = new ListCell<String>() {

			@Override
			protected void updateItem(String value, boolean empty) {

				super.updateItem(value, empty);
				setText(null);
				setGraphic(null);

				if (value != null) {

					Label label = new Label(value);
					label.setMaxHeight(36);
					label.setPrefHeight(36);
					label.setAlignment(Pos.CENTER_LEFT);
					label.setTextAlignment(TextAlignment.LEFT);
					label.setPadding(new Insets(0, 10, 0, 10));
					label.setStyle("-fx-background-color: " + colorSecond
							+ ";-fx-text-fill: #ffffff;-fx-font-size: 13px;-fx-text-wrap: true;");

					setGraphic(label);
				}
			}
		};

		return cell;
	}

	/**
	 * Same rendering as createValueCell, used for the comparison combo box of the plugin-state
	 * row.
	 */
	private ListCell<String> createPluginCompareCell(String colorSecond, ListView<String> listView) {

		ListCell<String> cell = new ListCell<String>() {

			@Override
			protected void updateItem(String value, boolean empty) {

				super.updateItem(value, empty);
				setText(null);
				setGraphic(null);

				if (value != null) {

					Label label = new Label(value);
					label.setMaxHeight(36);
					label.setPrefHeight(36);
					label.setAlignment(Pos.CENTER_LEFT);
					label.setTextAlignment(TextAlignment.LEFT);
					label.setPadding(new Insets(0, 10, 0, 10));
					label.setStyle("-fx-background-color: " + colorSecond
							+ ";-fx-text-fill: #ffffff;-fx-font-size: 13px;-fx-text-wrap: true;");

					setGraphic(label);
				}
			}
		};

		return cell;
	}

	/**
	 * Same rendering as createValueCell, used for the input/output source-type combo box.
	 */
	private ListCell<String> createSourceTypeCell(String colorSecond, ListView<String> listView) {

		ListCell<String> cell = new ListCell<String>() {

			@Override
			protected void updateItem(String value, boolean empty) {

				super.updateItem(value, empty);
				setText(null);
				setGraphic(null);

				if (value != null) {

					Label label = new Label(value);
					label.setMaxHeight(36);
					label.setPrefHeight(36);
					label.setAlignment(Pos.CENTER_LEFT);
					label.setTextAlignment(TextAlignment.LEFT);
					label.setPadding(new Insets(0, 10, 0, 10));
					label.setStyle("-fx-background-color: " + colorSecond
							+ ";-fx-text-fill: #ffffff;-fx-font-size: 13px;-fx-text-wrap: true;");

					setGraphic(label);
				}
			}
		};

		return cell;
	}

	/**
	 * Same rendering as createValueCell, used for the device combo box of the audio row.
	 */
	private ListCell<String> createWindowsSourceCell(String colorSecond, ListView<String> listView) {

		ListCell<String> cell = new ListCell<String>() {

			@Override
			protected void updateItem(String value, boolean empty) {

				super.updateItem(value, empty);
				setText(null);
				setGraphic(null);

				if (value != null) {

					Label label = new Label(value);
					label.setMaxHeight(36);
					label.setPrefHeight(36);
					label.setAlignment(Pos.CENTER_LEFT);
					label.setTextAlignment(TextAlignment.LEFT);
					label.setPadding(new Insets(0, 10, 0, 10));
					label.setStyle("-fx-background-color: " + colorSecond
							+ ";-fx-text-fill: #ffffff;-fx-font-size: 13px;-fx-text-wrap: true;");

					setGraphic(label);
				}
			}
		};

		return cell;
	}

	/**
	 * Same rendering as createValueCell, used for the four-option comparison combo box of the
	 * audio row.
	 */
	private ListCell<String> createWindowsCompareCell(String colorSecond, ListView<String> listView) {

		ListCell<String> cell = new ListCell<String>() {

			@Override
			protected void updateItem(String value, boolean empty) {

				super.updateItem(value, empty);
				setText(null);
				setGraphic(null);

				if (value != null) {

					Label label = new Label(value);
					label.setMaxHeight(36);
					label.setPrefHeight(36);
					label.setAlignment(Pos.CENTER_LEFT);
					label.setTextAlignment(TextAlignment.LEFT);
					label.setPadding(new Insets(0, 10, 0, 10));
					label.setStyle("-fx-background-color: " + colorSecond
							+ ";-fx-text-fill: #ffffff;-fx-font-size: 13px;-fx-text-wrap: true;");

					setGraphic(label);
				}
			}
		};

		return cell;
	}

	/**
	 * The input label gives the IN prefix, and anything else, the output label included, gives the
	 * OUT prefix. These strings must stay identical to the markers tested in
	 * isWindowsAudioSourceVolumeChangeEvent and stripped in getAudioSourceFromStateId.
	 */
	private String getSourceTypeIdPrefixByString(String string) {

		if (string.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input")))
			return "(Windows Audio Source IN) - ";

		return "(Windows Audio Source OUT) - ";
	}

	private void loadWindowsSource() {

		// The buffer is refilled from scratch. Input sources are used only when the type box
		// exists and shows the input label; a missing box or no selection falls back to output
		// sources.
		winAudioSources.clear();
		if (sourceTypeCombobox != null && sourceTypeCombobox.getValue() != null
				&& sourceTypeCombobox.getValue()
						.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
			winAudioSources.addAll(WindowsAudioApi.get().getSourcesIn());
		}
		else {
			winAudioSources.addAll(WindowsAudioApi.get().getSourcesOut());
		}

		// Filling is deferred to the FX thread. The runnable reads valueCombobox and
		// winAudioSources when it runs, not when it is queued. During getWindowsAudioLayout it
		// therefore fills the combo box created later in that method, and a reload before it runs
		// changes what it shows.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {

				valueCombobox.getItems().clear();
				for (WindowsAudioSource s : winAudioSources) {

					valueCombobox.getItems().add(s.getName());
				}
			}
		});
	}

	/**
	 * Does nothing for this event; none of its settings are adjusted here.
	 */
	public void fixIntegrityValue() {

	}
}
