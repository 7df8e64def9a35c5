/*
 * Defines an action that writes a text value into a chosen state: a global state through
 * StateAwarenessManager, or a LocalStates entry when the id contains "$local{". The stored value
 * is a template that StateStore.formatWithStateReplacement resolves at run time before writing.
 * Slider and dial connectors write the control position into the same state instead, and
 * press/release handling writes on press and puts the earlier value back on release. Settings
 * round-trip through JSON under short keys, and the editor rows let the user pick the state with
 * ValueSelectorStage and edit the value text. Most write paths check a pro flag on
 * MultiConnectionManager and log an error instead of writing when it is missing.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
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
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicSetValueAction extends BaseAction {

    private static final long serialVersionUID = -6665410736725120433L;

    /**
     * Integer codes added once in the static block below; the set is public and static, so all
     * instances and any caller share the same contents.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    /**
     * Written both into the action info in the constructor and into the "KEY_TYPE" field of
     * toJson, so changing it changes how stored actions are tagged.
     */
    public static final String TYPE = "SET_CUSTOM_STATE_ACTION";

    private static final String PRETTY_TYPE = "Set Custom State";

    public static final int THEME_COLOR_INDEX = 1;

    // stored data
    private static final String KEY_STATE_ID = "kSI";
    /**
     * JSON keys used by toJson and fromJsonString; renaming one stops saved actions from loading
     * that field, because fromJsonString only reads keys that are present and otherwise keeps the
     * current value.
     */
    private static final String KEY_STATE_VALUE = "kSV";
    private static final String KEY_STATE_PRETTY_NAME = "kPN";

    // values
    private String id = "";
    /**
     * Template text, resolved through StateStore.formatWithStateReplacement each time it is
     * written, not when it is stored.
     */
    private String value = "";
    /**
     * Display name only; execution uses id, and fixIntegrityValue refreshes this from
     * ValueManager.
     */
    private String prettyName = "";

    // visual
    private TextFieldWithTag valueField;
    private ComboBox<String> valueCombobox = new ComboBox<>();
    private DropDownMultiLevel stateControl = null;
    /**
     * Set in doButtonDown and read back in doButtonUp, so a release restores whatever the state
     * held at the matching press.
     */
    private String oldValue = null;

    // change listeners
    private ChangeListener<String> valueChangeListener = (observable, oldValue, newValue) -> {
        // Kept as a field so clearVisuals can remove the same listener instance that the layout
        // builders attached.
        onValueChanged(observable, oldValue, newValue);
    };

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
        IS_ALLOWED_IN.add(6);
        IS_ALLOWED_IN.add(2);
        IS_ALLOWED_IN.add(8);
    }

    /**
     * Registers fixed metadata in the base class info map, including the type string and the theme
     * colour index also used for drawing.
     */
    public LogicSetValueAction() {
        setInfo("kActionType", TYPE);
        setInfo("kCI", 17002);
        setInfo("kColorIndex", THEME_COLOR_INDEX);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kISC", true);
        setInfo("kIKC", true);
        setInfo("link_ref", "set_value_to");
    }

    @Override
    public void clearVisuals() {
        // The listener is detached before the reference is dropped, so the old text field no
        // longer calls back into this action.
        if (valueField != null) {
            valueField.getTextFieldPart().textProperty().removeListener(valueChangeListener);
            valueField = null;
        }
        if (valueCombobox != null) {
            valueCombobox.getItems().clear();
            valueCombobox.setCellFactory(null);
            valueCombobox = null;
        }
        super.clearVisuals();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean hasSliderConnector() {
        // This action supports slider connector
        return true;
    }

    @Override
    public boolean hasDialConnector() {
        // This action supports dial connector
        return true;
    }

    @Override
    public void doButtonDown() {

        StateAwareness state = StateAwarenessManager.getInstance().getStateById(id);
        if (state != null) {
            // The cast assumes the state holds a String; with no state under this id, the release
            // later writes an empty string.
            oldValue = (String) state.get();
        } else {
            oldValue = "";
        }
        // No local states are passed here, so only replacements that do not need a local context
        // are resolved on press.
        String result = StateStore.formatWithStateReplacement(value, null);
        StateAwarenessManager.getInstance().updateState(id, result);
        super.doButtonDown();
    }

    @Override
    public void doButtonUp() {
        // No pro check on release, unlike the connector and doAction paths, so the restore always
        // runs.
        StateAwarenessManager.getInstance().updateState(id, oldValue);
        super.doButtonUp();
    }

    @Override
    public void processConnectorValue(int value) {
        // Uses atLeastOneDeviceHasPro, a different check from the hasProThisSession used by
        // doAction.
        if (MultiConnectionManager.get().atLeastOneDeviceHasPro()) {

            // The integer is written as its decimal text, for example 42 becomes "42".
            StateAwarenessManager.getInstance().updateState(id, "" + value);
        } else {
            Logger.get().logError("State System", "Values cannot be used when using the free base version of Touch Portal. To be able to use the Values, get the Pro upgrade. If Pro Upgrade activated, press the refresh button on your mobile device.");
        }
    }

    @Override
    public void processConnectorValue(double value) {
        if (MultiConnectionManager.get().atLeastOneDeviceHasPro()) {

            // The cast truncates toward zero before writing, for example 3.9 becomes "3" and -2.7
            // becomes "-2".
            StateAwarenessManager.getInstance().updateState(id, "" + ((int) value));
        } else {
            Logger.get().logError("State System", "Values cannot be used when using the free base version of Touch Portal. To be able to use the Values, get the Pro upgrade. If Pro Upgrade activated, press the refresh button on your mobile device.");
        }
    }

    @Override
    public void processDialValue(double value, int precision) {
        if (MultiConnectionManager.get().atLeastOneDeviceHasPro()) {
            // Format the value with the specified precision
            String formatted = String.format(Locale.ROOT, "%." + precision + "f", value);
            // With precision 2 a value of 3.14159 becomes "3.14", and precision 0 gives "3";
            // Locale.ROOT keeps the dot as the decimal separator whatever the system locale, and a
            // negative precision makes String.format throw.
            StateAwarenessManager.getInstance().updateState(id, formatted);
        } else {
            Logger.get().logError("State System",
                    "Values cannot be used when using the free base version of Touch Portal. " +
                            "To be able to use the Values, get the Pro upgrade. If Pro Upgrade activated, " +
                            "press the refresh button on your mobile device.");
        }
    }

    @Override
    public String getSliderConnectorId() {
        // Derived from the state id, for example id "score" gives "VALUE_CONNECTOR_SCORE", so
        // choosing another state changes the connector id; toUpperCase uses the default locale.
        return "VALUE_CONNECTOR_" + id.toUpperCase();
    }

    @Override
    public String getDialConnectorId() {
        // Same scheme as the slider id with a different prefix, so a slider and a dial bound to
        // one state still get distinct ids.
        return "VALUE_DIAL_CONNECTOR_" + id.toUpperCase();
    }

    @Override
    public void doAction(LocalStates localStates) {
        // Gated on hasProThisSession; without it nothing is written and only the error is logged.
        if (MultiConnectionManager.get().hasProThisSession()) {

            // The local states are passed in so the template can also reference local values of
            // the running action list.
            String result = StateStore.formatWithStateReplacement(value, localStates);

            // Any id containing the local marker is routed to LocalStates; every other id goes to
            // the global state manager.
            if (id.contains("$local{")) {// local value
                if (localStates == null) {
                    // create one so the local value can be set
                    localStates = new LocalStates();
                }
                // The full id, marker included, is used as the key.
                localStates.set(id, result);
                Logger.get().log("State System", "Changed Local Value (" + id + ") -> " + result);
            } else {
                StateAwarenessManager.getInstance().updateState(id, result);
            }
        } else {
            Logger.get().logError("State System",
                    "Values cannot be used when using the free base version of Touch Portal. To be able to use the Values, get the Pro upgrade. "
                            + "If Pro Upgrade is activated, press the refresh button on your mobile device.");
        }
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        // "kIEn" carries the enabled flag from the base class next to this action's own three
        // fields.
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("KEY_TYPE", TYPE);
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put(KEY_STATE_ID, id);
        jsonObject.put(KEY_STATE_PRETTY_NAME, prettyName);
        jsonObject.put(KEY_STATE_VALUE, value);

        return jsonObject;

    }

    @Override
    public void fromJsonString(String jsonString) {
        // Keys that are absent leave the current field values unchanged; a key that is present but
        // not a string makes getString throw.
        JSONObject jsonObject = new JSONObject(jsonString);

        if (jsonObject.has(KEY_STATE_ID)) {
            id = jsonObject.getString(KEY_STATE_ID);
        }

        if (jsonObject.has(KEY_STATE_VALUE)) {
            value = jsonObject.getString(KEY_STATE_VALUE);
        }

        if (jsonObject.has(KEY_STATE_PRETTY_NAME)) {
            prettyName = jsonObject.getString(KEY_STATE_PRETTY_NAME);
        }

        if (jsonObject.has("kIEn")) {
            // Falls back to enabled when the stored entry is not a boolean.
            this.setEnabled(jsonObject.optBoolean("kIEn", true));
        }
    }

    @Override
    public String toDetailedString() {
        // For prettyName "Score", id "score" and value "5" this yields "[Set Custom State] Score
        // (score) -> 5".
        return "[" + getTypeString() + "] " + getUserDataString();
    }

    @Override
    public String getTypeString() {
        return PRETTY_TYPE;
    }

    @Override
    public String getUserDataString() {
        return prettyName + " (" + id + ") -> " + value;
    }

    @Override
    public Color getColorPrimary() {
        // Both colour getters read the current theme at call time with the same index, so a theme
        // change shows up in layouts built afterwards.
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
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {

        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        // The row is built once and cached in the inherited line field; later calls return the
        // same HBox and ignore new radius and margin arguments, and the slider and hold builders
        // share this cache, so whichever runs first on an instance decides the row.
        if (line != null) {
            return line;
        }
        line = new HBox(0); // grow to fit

        // main label
        Label ifPrefix = new Label(Messages.getString("LogicSetCustomStateAction.id_prefix")); //$NON-NLS-1$
        // Only the left corners are rounded, using the override radii passed in.
        ifPrefix.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
                + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" //$NON-NLS-1$
                + " -fx-pref-height: 36px;" //$NON-NLS-1$
                + "-fx-padding: 0 0 0 20;" //$NON-NLS-1$
                + "-fx-text-fill: #ffffff;");//$NON-NLS-1$
        line.getChildren().add(ifPrefix);

        // container for the value selector
        StackPane stateContainer = new StackPane();

        stateContainer.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
                + "\t-fx-pref-height: 36px;" //$NON-NLS-1$
                + "-fx-padding: 0 10 0 10;" //$NON-NLS-1$
                + "-fx-text-fill: #ffffff;");//$NON-NLS-1$

        // This row opens the state menu with local values included; the hold, slider and dial rows
        // pass false.
        stateControl = new DropDownMultiLevel(view -> {
            showStateMenu(true);
        });
        stateControl.setColor(colorSecond, color);
        stateControl.setText(getPrettyName());
        // Fitting is deferred to the next pulse so the control is measured after it has been added
        // and laid out.
        Platform.runLater(() -> stateControl.fit());
        stateContainer.getChildren().add(stateControl);

        Label timerPostfix = new Label(Messages.getString("LogicSetCustomStateAction.value_prefix")); //$NON-NLS-1$
        timerPostfix.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
                + "-fx-pref-height: 36px;" //$NON-NLS-1$
                + "-fx-padding: 0 20 0 0;" //$NON-NLS-1$
                + "-fx-text-fill: #ffffff;");//$NON-NLS-1$

        // container for the value text field

        StackPane valueContainer = new StackPane();

        valueContainer.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
                + "-fx-pref-height: 36px;" //$NON-NLS-1$
                + "-fx-background-radius: 0 10 10 0;" //$NON-NLS-1$
                + "-fx-padding: 0 10 0 10;" //$NON-NLS-1$
                + "-fx-text-fill: #ffffff;");//$NON-NLS-1$

        // In the tag-field branch the callback writes the value straight through setValue, no
        // listener is attached, and the valueField field is not assigned.
        if (Pref.get().shouldShowCodesAsTags()) {
            // text area for text selector functionality
            TextFieldWithVisualTagsSingleRow valueField = new TextFieldWithVisualTagsSingleRow(
                    (newValue) -> setValue(newValue));
            valueField.setColor(colorSecond, color);
            valueField.setValue(getValue());
            valueContainer.getChildren().add(valueField);
        } else {
            valueField = new TextFieldWithTag();

            valueField.setColor(colorSecond, color);

            // The listener is attached before setText, so loading the stored text also passes
            // through onValueChanged, which sets the same value again and re-checks the error
            // label.
            valueField.getTextFieldPart().textProperty().addListener(valueChangeListener);
            valueField.setText(getValue());
            // fit later, once the text has been laid out
            Platform.runLater(() -> valueField.fit());
            valueContainer.getChildren().add(valueField);
        }

        // common add elements
        line.getChildren().add(stateContainer);
        line.getChildren().add(timerPostfix);
        line.getChildren().add(valueContainer);

        // offset the buttons inside the line
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        // All four pieces get the same vertical margins so they line up as one strip.
        HBox.setMargin(stateContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(timerPostfix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }

    @Override
    public Pane getSliderConnectorLayout() {

        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        if (line != null) {
            return line;
        }
        line = new HBox(0); // grow to fit

        // main label
        Label ifPrefix = new Label(Messages.getString("LogicSetCustomStateAction.id_connector_prefix")); //$NON-NLS-1$
        ifPrefix.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
                + "-fx-background-radius: 10 0 0 10;" //$NON-NLS-1$
                + " -fx-pref-height: 36px;" //$NON-NLS-1$
                + "-fx-padding: 0 0 0 20;" //$NON-NLS-1$
                + "-fx-text-fill: #ffffff;");//$NON-NLS-1$
        line.getChildren().add(ifPrefix);

        // container for the value selector
        StackPane stateContainer = new StackPane();

        stateContainer.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
                + "-fx-background-radius: 0 10 10 0;" //$NON-NLS-1$
                + "\t-fx-pref-height: 36px;" //$NON-NLS-1$
                + "-fx-padding: 0 10 0 10;" //$NON-NLS-1$
                + "-fx-text-fill: #ffffff;");//$NON-NLS-1$
        // Connector rows offer only non-local values.
        stateControl = new DropDownMultiLevel(view -> {
            showStateMenu(false);
        });
        stateControl.setColor(colorSecond, color);
        stateControl.setText(getPrettyName());
        // Fitted immediately here, unlike the other rows, which defer fit with Platform.runLater.
        stateControl.fit();
        stateContainer.getChildren().add(stateControl);

        line.getChildren().add(stateContainer);

        // offset the buttons inside the line
        HBox.setMargin(ifPrefix, new Insets(2, 0, 2, 0));
        HBox.setMargin(stateContainer, new Insets(2, 0, 2, 0));

        return line;
    }

    @Override
    public Pane getDialConnectorLayout() {
        // Not cached: each call builds a new InlineActionContainer and replaces stateControl with
        // the selector added to it.
        container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LogicSetValueAction.label_value_prefix"));

        stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, prettyName, view -> {
            showStateMenu(false);
        });

        return container;
    }

    private void showStateMenu(boolean showLocalValues) {

        String colorLight = ColorUtil
                .getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
        String colorDark = ColorUtil
                .getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));

        // The callback parameter is a selected Value, not the value text field; choosing a state
        // changes only id, prettyName and the control label, and leaves the template text as it
        // was.
        ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark,
                showLocalValues, value -> {

                    // store the selected value
                    String prettyName = value.getStateObject().getPrettyName();
                    String id = value.getStateObject().getId();
                    setId(id);
                    setPrettyName(prettyName);
                    stateControl.setText(prettyName);

                    // Re-checks validity at once, because picking a state can fill a previously
                    // blank id.
                    reEvaluateErrorLabel(errorLabel);
                });

        // place the window next to the selector control
        Tools.setLocationStageInScreen(select, 400, 400, stateControl);

        // Owned by the main stage so the selector window stays tied to the main window.
        select.initOwner(MainStage.ref);
        select.show();
    }

    @Override
    public boolean isValid() {
        // getInvalidMessage() needs to be updated if this changes
        if (id == null || id.trim().isEmpty()) {
            // A blank or whitespace-only id can never be executed, so it is invalid before any
            // licence check.
            return false;
        }

        // Checks pro use in the past, not in this session, so an action can pass validation yet
        // still be refused by doAction.
        if (!MultiConnectionManager.get().hasBeenUsingProInThePast()) {
            return false;
        }
        // else read state from Super class
        return super.isValid();
    }

    /**
     * Runs the same checks in the same order as isValid, so the message names the first failing
     * rule.
     */
    @Override
    public String getInvalidMessage() {
        // Needs to match isValid() Neds to be updated if this changes
        if (id == null || id.trim().isEmpty()) {
            return Messages.getString("BadAction.custom_state_no_id");
        }

        if (!MultiConnectionManager.get().hasBeenUsingProInThePast()) {
            // this action needs the pro upgrade for customStates.
            return Messages.getString("Logic.need_pro_upgrade_to_use_custom_states");
        }
        return super.getInvalidMessage();
    }

    /**
     * When ValueManager knows the id, the stored display name is replaced with the current one;
     * otherwise nothing changes and the id is never touched.
     */
    public void fixIntegrityValue() {
        // refreshes the pretty name from the value stored in memory

        Value valInMem = ValueManager.get().getValueById(getId());

        if (valInMem != null) {
            // ok we found the value in memory, patch the name
            setPrettyName(valInMem.getPrettyName());
        }
    }

    /**
     * Same shape as the action row plus a closing label after the value; the value container is
     * square, and the closing label takes the rounded right corners.
     */
    @Override
    public Pane getHoldLayout() {

        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        if (line != null) {
            return line;
        }
        line = new HBox(0); // grow to fit

        // main label
        Label ifPrefix = new Label(Messages.getString("LogicSetCustomStateAction.id_prefix")); //$NON-NLS-1$
        ifPrefix.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
                + "-fx-background-radius: 10 0 0 10;" //$NON-NLS-1$
                + " -fx-pref-height: 36px;" //$NON-NLS-1$
                + "-fx-padding: 0 0 0 20;" //$NON-NLS-1$
                + "-fx-text-fill: #ffffff;");//$NON-NLS-1$

        line.getChildren().add(ifPrefix);

        // container for the value selector
        StackPane stateContainer = new StackPane();

        stateContainer.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
                + "\t-fx-pref-height: 36px;" //$NON-NLS-1$
                + "-fx-padding: 0 10 0 10;" //$NON-NLS-1$
                + "-fx-text-fill: #ffffff;");//$NON-NLS-1$
        stateControl = new DropDownMultiLevel(view -> {
            showStateMenu(false);
        });
        stateControl.setColor(colorSecond, color);
        stateControl.setText(getPrettyName());
        Platform.runLater(() -> stateControl.fit());
        stateContainer.getChildren().add(stateControl);

        Label timerPostfix = new Label(Messages.getString("LogicSetCustomStateAction.value_prefix"));
        timerPostfix.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
                + "-fx-pref-height: 36px;" //$NON-NLS-1$
                + "-fx-padding: 0 20 0 0;" //$NON-NLS-1$
                + "-fx-text-fill: #ffffff;");//$NON-NLS-1$

        // container for the value text field

        StackPane valueContainer = new StackPane();

        valueContainer.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
                + "-fx-pref-height: 36px;" //$NON-NLS-1$
                + "-fx-padding: 0 10 0 10;" //$NON-NLS-1$
                + "-fx-text-fill: #ffffff;");//$NON-NLS-1$

        // As in the action row, the tag-field branch writes through the callback and leaves the
        // valueField field and its listener untouched.
        if (Pref.get().shouldShowCodesAsTags()) {
            // text area for text selector functionality
            TextFieldWithVisualTagsSingleRow valueField = new TextFieldWithVisualTagsSingleRow(
                    (newValue) -> setValue(newValue));
            valueField.setColor(colorSecond, color);
            valueField.setValue(getValue());
            valueContainer.getChildren().add(valueField);
        } else {
            valueField = new TextFieldWithTag();

            valueField.setColor(colorSecond, color);

            valueField.getTextFieldPart().textProperty().addListener(valueChangeListener);
            valueField.setText(getValue());
            // fit later, once the text has been laid out
            Platform.runLater(() -> valueField.fit());
            valueContainer.getChildren().add(valueField);
        }

        // The closing label ends the hold row with rounded right corners.
        Label postFix = new Label(Messages.getString("LogicSetCustomStateAction.onhold_postfix"));
        postFix.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
                + "-fx-pref-height: 36px;" //$NON-NLS-1$
                + "-fx-background-radius: 0 10 10 0;" //$NON-NLS-1$
                + "-fx-padding: 0 20 0 0;" //$NON-NLS-1$
                + "-fx-text-fill: #ffffff;");//$NON-NLS-1$

        // common add elements
        line.getChildren().add(stateContainer);
        line.getChildren().add(timerPostfix);
        line.getChildren().add(valueContainer);
        line.getChildren().add(postFix);

        // offset the buttons inside the line
        HBox.setMargin(ifPrefix, new Insets(2, 0, 2, 0));
        HBox.setMargin(stateContainer, new Insets(2, 0, 2, 0));
        HBox.setMargin(timerPostfix, new Insets(2, 0, 2, 0));
        HBox.setMargin(valueContainer, new Insets(2, 0, 2, 0));
        HBox.setMargin(postFix, new Insets(2, 0, 2, 0));

        return line;
    }

    /**
     * Fires for every text edit in the plain text field, keeping value, field width and error
     * label in step as the user types.
     */
    private void onValueChanged(ObservableValue observable, String oldValue, String newValue) {
        // The comparison is case-sensitive, so an edit that only changes letter case, for example
        // "on" to "ON", is stored.
        if (!oldValue.equals(newValue)) {
            setValue(newValue);
            // Refits after each accepted edit so the field grows or shrinks with its text.
            valueField.fit();
            reEvaluateErrorLabel(errorLabel);
        }
    }
}
