/*
 * Defines a flow action that picks a random whole number between a start and an end bound, both
 * inclusive, and writes it into a chosen state. If the id contains $local{ the value goes into the
 * local states; otherwise it goes to the global StateAwarenessManager. Each bound is kept both as
 * a plain int and as an optional text expression, and the expression wins when it is non-blank.
 * toJson and fromJsonString persist both forms together with the target id and the enabled flag.
 * getActionLayout builds one cached editor row whose fields write typed text straight into the
 * expression fields, and whose state control opens a selector dialog through showStateMenu that
 * sets the id.
 */
package app.categories.states.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.DropDownMultiLevel;
import app.core.views.TextFieldWithTag;
import app.core.views.TextFieldWithVisualTagsSingleRow;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.Color;
import java.util.HashSet;
import java.util.Random;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicRandomizeCustomState extends BaseAction {

    private static final long serialVersionUID = -6998810736775120433L;

    /**
     * This sets in which lists this class is allowed.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    /**
     * Written under the KEY_TYPE entry by toJson, so saved data names this action by this string.
     */
    public static final String TYPE = "RANDOM_CUSTOM_STATE_ACTION";
    private static final String PRETTY_TYPE = "Randomize Custom State";
    /**
     * One palette index drives the row's light and dark colors and the colors of the state
     * selector dialog, so all of them stay consistent.
     */
    public static final int THEME_COLOR_INDEX = 1;

    /**
     * Short JSON keys; each bound is saved twice, as a number and as raw text, so a typed
     * expression survives a reload and the number remains as a fallback.
     */
    private static final String KEY_STATE_ID = "kSI";

    private static final String KEY_RNDM_START = "kS";
    private static final String KEY_RNDM_END = "kE";

    private static final String KEY_RNDM_START_STRING = "kSS";
    private static final String KEY_RNDM_END_STRING = "kES";

    static {
        // Filled once when the class loads; the numbers are used as given.
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * With nothing loaded, the bounds default to 0 and 5, so the action yields 0..5 inclusive. The
     * id starts empty until a state is picked.
     */
    private String id = "";
    private int start = 0;
    private int end = 5;

    /**
     * When non-blank, these expressions take precedence over start and end. They are resolved and
     * parsed on every run, so they can refer to states whose values change between runs.
     */
    private String startString = "";
    private String endString = "";


    /**
     * Only one of the two start widgets is created, chosen by the tag preference in
     * getActionLayout. The end bound always uses the tag widget.
     */
    private TextFieldWithVisualTagsSingleRow valueStartField;
    private TextFieldWithTag valueStartFieldOld;
    private TextFieldWithVisualTagsSingleRow valueEndField;

    private ComboBox<String> valueCombobox = new ComboBox<>();

    private DropDownMultiLevel stateControl = null;

    public LogicRandomizeCustomState() {

        this.setInfo("link_ref", "randomize_value");

    }

    @Override
    public void clearVisuals() {

        // Guarded so that a second call, after the field has been set to null, does nothing.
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
    public void doAction(LocalStates localStates) {

        // A successful parse overwrites the start field itself. If formatting or parsing throws,
        // the error is logged and the last stored start is used instead, so the action still runs.
        if (startString != null && !startString.isBlank()) {
            try {
                String finalStartString = StateStore.formatWithStateReplacement(startString, localStates);
                start = Integer.parseInt(finalStartString);
            } catch (Exception e) {
                Logger.get().logError("Action Flow", "Could not convert the start value into a number. " + e.getMessage());
            }
        }

        if (endString != null && !endString.isBlank()) {
            try {
                String finalEndString = StateStore.formatWithStateReplacement(endString, localStates);
                end = Integer.parseInt(finalEndString);
            } catch (Exception e) {
                Logger.get().logError("Action Flow", "Could not convert the end value into a number. " + e.getMessage());
            }
        }

        // The span between the bounds. The check below rejects end < start, e.g. start 7 and end 3
        // gives range -4 and range+1 = -3. If end - start equals Integer.MAX_VALUE, range+1
        // overflows to a negative value and is also rejected.
        int range = end - start;

        Random rnd = new Random();
        if ((range + 1) < 1) {
            Logger.get().logError("Action Flow", "Could not randomize to value as the range is incorrect: " + start + " .. " + end);
        } else {

            // nextInt(range+1) returns 0..range, so the shift by start covers both bounds
            // inclusively. For example, start 3 and end 7 give nextInt(5), which is 0..4, and
            // adding 3 yields 3..7. Equal bounds give nextInt(1) = 0, so the result is always
            // start.
            int randomValue = rnd.nextInt(range + 1);
            int newState = randomValue + start;

            if (this.id.contains("$local{")) {
                // With no local states passed in, a new LocalStates receives the value. This
                // reference exists only inside this method.
                if (localStates == null) {
                    localStates = new LocalStates();
                }
                localStates.set(id, "" + newState);
            } else {
                // Ids without the $local{ marker are treated as global and updated through the
                // shared manager. The value is written as a string.
                StateAwarenessManager.getInstance().updateState(id, "" + newState);
            }

            Logger.get().log("Action Flow", "Random number generated: " + newState);
        }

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

        jsonObject.put(KEY_STATE_ID, id);
        jsonObject.put(KEY_RNDM_END, end);
        jsonObject.put(KEY_RNDM_START, start);

        jsonObject.put(KEY_RNDM_START_STRING, startString);
        jsonObject.put(KEY_RNDM_END_STRING, endString);

        return jsonObject;
    }

    /**
     * Every key is optional, so a missing key keeps the current field value. getInt and getString
     * throw a JSONException for a value of the wrong type.
     */
    @Override
    public void fromJsonString(String jsonString) {

        JSONObject jsonObject = new JSONObject(jsonString);

        if (jsonObject.has(KEY_STATE_ID)) {
            this.id = jsonObject.getString(KEY_STATE_ID);
        }

        if (jsonObject.has(KEY_RNDM_START)) {
            this.start = jsonObject.getInt(KEY_RNDM_START);
        }

        if (jsonObject.has(KEY_RNDM_END)) {
            this.end = jsonObject.getInt(KEY_RNDM_END);
        }

        if (jsonObject.has(KEY_RNDM_START_STRING)) {
            this.startString = jsonObject.getString(KEY_RNDM_START_STRING);
        }

        if (jsonObject.has(KEY_RNDM_END_STRING)) {
            this.endString = jsonObject.getString(KEY_RNDM_END_STRING);
        }

        if (jsonObject.has("kIEn")) {
            // optBoolean falls back to true when kIEn holds something that is not a boolean.
            this.setEnabled(jsonObject.optBoolean("kIEn", true));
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

    /**
     * Resolves each expression with no local states, for display only. A successful parse also
     * stores the number in start or end, so a later toJson writes that number. If resolving fails,
     * the raw text is shown as typed. A blank expression adds nothing to the text.
     */
    @Override
    public String getUserDataString() {

        String result = "Randomized Custom State from ";

        if (startString != null && !startString.isBlank()) {
            try {
                String finalStartString = StateStore.formatWithStateReplacement(startString, null);
                start = Integer.parseInt(finalStartString);
                result += start + " to ";
            } catch (Exception e) {
                result += startString + " to ";
            }
        }

        if (endString != null && !endString.isBlank()) {
            try {
                String finalEndString = StateStore.formatWithStateReplacement(endString, null);
                end = Integer.parseInt(finalEndString);
                result += end;
            } catch (Exception e) {
                result += endString;
            }
        }

        return result;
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

    /**
     * The row is built only once. Later calls return the cached line, so new radius and margin
     * arguments are ignored after the first build.
     */
    @Override
    public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

        String color = ColorUtil.getHexStringFromColor(getColorPrimary());
        String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

        // Check if it is already initialized, if yes, return that instance
        if (line != null) {
            return line;
        }

        // Create the box to hold all the elements
        line = new HBox(0);

        // Create the leading label
        Label ifPrefix = new Label(Messages.getString("LogicRandomizeCustomState.id_prefix"));


        // The left corners take the override radii so the row can join the block in front of it.
        // Later pieces use square corners until the last container.
        ifPrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + "; " +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");
        line.getChildren().add(ifPrefix);


        // Create the container for the state selector
        StackPane stateContainer = new StackPane();
        stateContainer.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");

        // Create the state selector control that opens the selection dialog
        stateControl = new DropDownMultiLevel(event -> {
            showStateMenu();
        });
        stateControl.setColor(colorSecond, color);
        stateControl.setText(ValueManager.get().getPrettyNameFromId(id));
        // fit() is deferred to the next pulse on the FX thread so it sizes the control after the
        // text is set.
        Platform.runLater(() -> {
            // Call fit() to update the element size based on the set text
            stateControl.fit();
        });

        // Add the control to its container
        stateContainer.getChildren().add(stateControl);

        line.getChildren().add(stateContainer);

        // Create the start value label
        Label startPrefix = new Label(Messages.getString("LogicRandomizeCustomState.start_value_prefix"));

        startPrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0 0 0 0; " +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");

        line.getChildren().add(startPrefix);

        // Create value input element
        StackPane valueContainer = new StackPane();

        valueContainer.setStyle("-fx-background-color: " + color + ";" +
                "-fx-pref-height: 36px;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");

        // This preference chooses between the tag-rendering field and the plain TextFieldWithTag.
        // Both write into startString as the user types.
        if (Pref.get().shouldShowCodesAsTags()) {

            valueStartField = new TextFieldWithVisualTagsSingleRow(new TextFieldWithVisualTagsSingleRow.OnChangeListener() {
                @Override
                public void onValueChanged(String value) {

                    startString = value;

                }
            });
            valueStartField.setColor(colorSecond, color);
            // getRawStart shows the expression if one exists and otherwise the stored number, so
            // reopening an editor keeps what was typed.
            valueStartField.setValue(getRawStart());
            valueContainer.getChildren().add(valueStartField);

        } else {

            // Create an input with support for user variables
            valueStartFieldOld = new TextFieldWithTag();
            valueStartFieldOld.setColor(colorSecond, color);
            valueStartFieldOld.setText(getRawStart());

            // An event listener that will fire every time the text in the value input field changes
            valueStartFieldOld.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
                // The comparison is case-sensitive, so an edit that only changes letter case also
                // updates startString.
                if (!oldValue.equals(newValue)) {
                    startString = newValue;
                    valueStartFieldOld.fit();
                }

            });

            Platform.runLater(() -> {
                // Call fit() to update the element size based on the set text
                valueStartFieldOld.fit();
            });

            // Add the value element to its container
            valueContainer.getChildren().add(valueStartFieldOld);

        }

        // Add the container to the line
        line.getChildren().add(valueContainer);

        // Create the end value label
        Label endPrefix = new Label(Messages.getString("LogicRandomizeCustomState.end_value_prefix"));

        endPrefix.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0 0 0 0; " +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");

        line.getChildren().add(endPrefix);

        // Create value input element
        StackPane value2Container = new StackPane();

        // Only the last container rounds its right corners ("0 10 10 0"), which closes the row
        // visually.
        value2Container.setStyle("-fx-background-color: " + color + ";" +
                "-fx-pref-height: 36px;" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");

        // Create an input with support for user variables
        valueEndField = new TextFieldWithVisualTagsSingleRow(new TextFieldWithVisualTagsSingleRow.OnChangeListener() {
            @Override
            public void onValueChanged(String value) {

                endString = value;

            }
        });
        valueEndField.setColor(colorSecond, color);
        valueEndField.setValue("" + getRawEnd());

        // Add the value element to its container
        value2Container.getChildren().add(valueEndField);

        // Add the container to the line
        line.getChildren().add(value2Container);


        // The same vertical margins on every child keep all pieces aligned in one band of the row.
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(stateContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(startPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(endPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(value2Container, new Insets(topMargin, 0, bottomMargin, 0));

        return line;
    }


    /**
     * Falls back to the int bound when no expression is set. For example, a blank endString with
     * end 5 returns "5".
     */
    private String getRawEnd() {
        if (endString != null && !endString.isBlank()) {
            return endString;
        }
        return "" + end;
    }

    private String getRawStart() {
        if (startString != null && !startString.isBlank()) {
            return startString;
        }
        return "" + start;
    }

    /**
     * Needs stateControl from getActionLayout both to place the dialog and to update its label, so
     * it is only reached through that control's click handler.
     */
    private void showStateMenu() {

        String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
        String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));

        // The callback stores the picked state's id, shows its pretty name on the control, and
        // re-runs the error check so the marker reflects the new id.
        final ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {

            String prettyName = value.getStateObject().getPrettyName();
            String id = value.getStateObject().getId();

            setId(id);
            stateControl.setText(prettyName);

            // Update the visual error marker
            reEvaluateErrorLabel(errorLabel);

        });

        // The 400x400 dialog is positioned relative to the state control and owned by the main
        // stage.
        Tools.setLocationStageInScreen(select, 400, 400, stateControl);
        select.initOwner(MainStage.ref);
        select.show();

    }

    public void fixIntegrityValue() {
    }

}
