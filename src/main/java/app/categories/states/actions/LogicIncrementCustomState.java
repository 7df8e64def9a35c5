/*
 * Defines a logic action that adds an integer to a custom state, or to a "$local{" value in
 * LocalStates when no state has that id. The state is chosen through a selector dialog opened from
 * the layout's drop-down, and the amount is typed into a text field. The amount is kept as text
 * and resolved through StateStore when the action runs. id, prettyName, value and the enabled flag
 * persist through toJson and fromJsonString. isValid and getInvalidMessage run the same checks so
 * the message matches the failing check.
 */
package app.categories.states.actions;

import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.DropDownMultiLevel;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicIncrementCustomState extends BaseAction {
    private static final long serialVersionUID = -6675410236725820433L;
    /**
     * Shared mutable set, filled once by the static block below, that every instance reads.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    /**
     * Theme slot used by both colour getters and by showStateMenu, so the row and the selector
     * dialog share colours.
     */
    public static final int THEME_COLOR_INDEX = 1;
    /**
     * Short JSON keys written by toJson and read back by fromJsonString; changing them breaks
     * loading of saved actions.
     */
    private static final String KEY_STATE_ID = "kSI";
    private static final String KEY_STATE_VALUE = "kSV";
    private static final String KEY_STATE_PRETTY_NAME = "kPN";
    private String id = "";
    /**
     * Raw amount text, which may contain state placeholders; it is parsed as an integer only after
     * replacement in doAction.
     */
    private String value = "";
    private String prettyName = "";
    private TextFieldWithVisualTagsSingleRow valueField;
    private TextFieldWithTag valueFieldOld;
    private ComboBox<String> valueCombobox = new ComboBox<>();
    private DropDownMultiLevel stateControl = null;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public static final String TYPE = "INCREMENT_CUSTOM_STATE_ACTION";
    private static final String PRETTY_TYPE = "Increment Custom State";

    public LogicIncrementCustomState() {
        super();
        this.setInfo("link_ref", "increment_value");
    }


    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void clearVisuals() {
        if (valueCombobox != null) {
            valueCombobox.getItems().clear();
            valueCombobox.setCellFactory(null);
            valueCombobox = null;
        }
        super.clearVisuals();
    }

    @Override
    public void doAction(LocalStates localStates) {
        // Running requires Pro in this session, while isValid only checks past Pro use, so a valid
        // action can still be refused here.
        if (MultiConnectionManager.get().hasProThisSession()) {
            int incrementValue = 0;
            // If the resolved text is not an integer, the error is logged and incrementValue stays
            // 0. For example, value "abc" rewrites the state with its own parsed value.
            try {
                incrementValue = Integer.parseInt(StateStore.formatWithStateReplacement(value, localStates));
            } catch (NumberFormatException ex) {
                Logger.get().logError("Logic", "Values cannot be incremented by anything other than a integer number.");
            }
            final StateAwareness state = StateAwarenessManager.getInstance().getStateById(id);
            if (state != null) {
                // A null current value also makes Integer.parseInt throw NumberFormatException, so
                // it counts as 0.
                String oldValString = (String) state.get();
                int oldValue = 0;
                try {
                    oldValue = Integer.parseInt(oldValString);
                } catch (NumberFormatException ex) {
                    oldValue = 0;
                    Logger.get().logError("Logic", "Values cannot be incremented if the current value is not an integer number. (" + oldValString + ")");
                }
                // Example: state "10" and value "5" store "15". Int addition wraps on overflow, so
                // 2147483647 + 1 stores "-2147483648".
                StateAwarenessManager.getInstance().updateState(id, "" + (oldValue + incrementValue));
            } else {
                // No global state matched, so only ids containing a local placeholder fall back to
                // LocalStates; any other id only logs an error.
                if (id.contains("$local{")) {
                    if (localStates == null) {
                        // A fresh LocalStates gives get and set a target when none was passed; it
                        // exists only for this call.
                        localStates = new LocalStates();
                    }
                    String oldValString = localStates.get(id);
                    int oldValue = 0;
                    try {
                        oldValue = Integer.parseInt(oldValString);
                    } catch (NumberFormatException ex) {
                        Logger.get().logError("Logic", "Values cannot be incremented if the current value is not an integer number. (" + oldValString + ")");
                    }
                    localStates.set(id, "" + (oldValue + incrementValue));
                } else {
                    Logger.get().logError("Logic", "Could not increment Value as the id did not exist.");
                }
            }
        } else {
            Logger.get().logError("Logic", "Values cannot be used when using the free base version of Touch Portal. To be able to use the custom states, get the Pro upgrade. If Pro Upgrade activated, press the refresh button on your mobile device to sync information.");
        }

    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }


    /**
     * Key names match fromJsonString, so toJson output loads back into an equal action.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put(KEY_STATE_ID, id);
        jsonObject.put(KEY_STATE_PRETTY_NAME, prettyName);
        jsonObject.put(KEY_STATE_VALUE, value);
        return jsonObject;
    }

    /**
     * Keys that are absent leave the current fields as they are, which default to empty strings.
     */
    @Override
    public void fromJsonString(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        if (jsonObject.has(KEY_STATE_ID)) {
            this.id = jsonObject.getString(KEY_STATE_ID);
        }
        if (jsonObject.has(KEY_STATE_VALUE)) {
            this.value = jsonObject.getString(KEY_STATE_VALUE);
        }
        if (jsonObject.has(KEY_STATE_PRETTY_NAME)) {
            this.prettyName = jsonObject.getString(KEY_STATE_PRETTY_NAME);
        }
        if (jsonObject.has("kIEn")) {
            // optBoolean falls back to true when "kIEn" is present but not a boolean.
            setEnabled(jsonObject.optBoolean("kIEn", true));
        }
    }

    @Override
    public String toDetailedString() {
        return "Increment Value '" + prettyName + "' with " + value;
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return "state error";
    }

    @Override
    public Color getColorPrimary() {
        return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
    }

    @Override
    public Color getColorPrimaryDark() {
        return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPrettyName() {
        return prettyName;
    }

    public void setPrettyName(String prettyName) {
        this.prettyName = prettyName;
    }

    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // Colours are resolved before the cache check, but a cached row keeps the colours and
        // margins it was first built with.
        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
        // The row is built once and reused; later calls ignore their radius and margin arguments.
        if (line != null) {
            return line;
        }
        line = new HBox(0);

        Label ifPrefix = new Label(Messages.getString("LogicIncrementCustomState.id_prefix"));
        // Only the leading label takes the caller's left corner radii, and the value container
        // rounds the right side, so the four pieces join into one rounded bar.
        ifPrefix.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);

        StackPane stateContainer = new StackPane();
        stateContainer.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
        stateControl = new DropDownMultiLevel(e -> {
            showStateMenu();
        });
        stateControl.setColor(colorSecond, color);
        stateControl.setText(getPrettyName());
        // Deferred with runLater so fit runs after this method returns and the control sits in its
        // container.
        Platform.runLater(() -> stateControl.fit());
        stateContainer.getChildren().add(stateControl);


        Label timerPostfix = new Label(Messages.getString("LogicIncrementCustomState.value_prefix"));
        timerPostfix.setStyle("-fx-background-color: " + color + ";-fx-pref-height: 36px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");

        StackPane valueContainer = new StackPane();
        valueContainer.setStyle("-fx-background-color: " + color + ";-fx-pref-height: 36px;-fx-background-radius: 0 10 10 0;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
        // The preference picks one of two editors. Only one of valueField and valueFieldOld is
        // ever created per build, and the other stays null.
        if (Pref.get().shouldShowCodesAsTags()) {
            valueField = new TextFieldWithVisualTagsSingleRow(new TextFieldWithVisualTagsSingleRow.OnChangeListener() {
                @Override
                public void onValueChanged(String value) {
                    LogicIncrementCustomState.this.setValue(value);
                }
            });
            valueField.setColor(colorSecond, color);
            valueField.setValue(getValue());
            valueContainer.getChildren().add(valueField);
        } else {

            valueFieldOld = new TextFieldWithTag();
            valueFieldOld.setColor(colorSecond, color);
            valueFieldOld.setText(getValue());
            valueFieldOld.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
                // Any change to the text, including letter case only, updates value and refits
                // the field.
                if (!oldValue.equals(newValue)) {
                    setValue(newValue);
                    valueFieldOld.fit();
                }
            });
            Platform.runLater(() -> valueFieldOld.fit());
            valueContainer.getChildren().add(valueFieldOld);
        }
        line.getChildren().add(stateContainer);
        line.getChildren().add(timerPostfix);
        line.getChildren().add(valueContainer);
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(stateContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(timerPostfix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        return line;
    }


    @Override
    public boolean isValid() {
        // parseInt also rejects null, empty and padded text, so the later empty-value check can
        // only fail here first. For example, " 5" is invalid. Text with a placeholder ("$") is
        // resolved only in doAction, so only text without one has to parse here.
        try {
            if (value == null || !value.contains("$")) {
                Integer.parseInt(value);
            }
        } catch (NumberFormatException ex) {
            return false;
        }
        if (id == null || id.trim().isEmpty()) {
            return false;
        }
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        // Requires Pro at some past point, not necessarily in the current session.
        if (!MultiConnectionManager.get().hasBeenUsingProInThePast()) {
            return false;
        }
        return super.isValid();
    }

    @Override
    public String getInvalidMessage() {
        // Checks run in the same order as isValid, so the message names the first check that
        // isValid would fail on.
        try {
            if (value == null || !value.contains("$")) {
                Integer.parseInt(value);
            }
        } catch (NumberFormatException ex) {
            return Messages.getString("BadAction.the_value_is_not_a_number");
        }
        if (id == null || id.trim().isEmpty()) {
            return Messages.getString("BadAction.custom_state_no_id");
        }
        if (value == null || value.trim().isEmpty()) {
            return Messages.getString("BadAction.custom_state_no_value");
        }
        if (!MultiConnectionManager.get().hasBeenUsingProInThePast()) {
            return Messages.getString("Logic.need_pro_upgrade_to_use_custom_states");
        }
        return super.getInvalidMessage();
    }

    private void showStateMenu() {
        String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
        String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));
        // The callback replaces both id and prettyName from the chosen value's state object. It
        // refreshes the drop-down text and re-runs validation so the error label reflects the new
        // id.
        ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, value -> {
            String prettyName = value.getStateObject().getPrettyName();
            String id = value.getStateObject().getId();
            setId(id);
            setPrettyName(prettyName);
            stateControl.setText(prettyName);
            reEvaluateErrorLabel(errorLabel);
        });
        // Positions the 400 by 400 dialog relative to the drop-down and makes the main stage its
        // owner before showing it.
        Tools.setLocationStageInScreen(select, 400, 400, stateControl);
        select.initOwner(MainStage.ref);
        select.show();
    }

    /**
     * Refreshes only the display name from ValueManager by the stored id. If no value has that id,
     * the old name stays, and the id is never changed.
     */
    public void fixIntegrityValue() {
        final Value v = ValueManager.get().getValueById(getId());
        if (v != null) {
            setPrettyName(v.getPrettyName());
        }
    }
}
