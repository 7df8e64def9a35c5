/*
 * Stores the character length of a text into a chosen Value. The destination Value, kept as JSON,
 * and the text live in the action's data map. The editor from getActionLayout writes the text
 * through updateData, and showStateMenu sets the destination through a ValueSelectorStage. At run
 * time doAction parses the destination, expands state references in the text, measures it and
 * hands the decimal length to updateValue. updateValue writes to local or global state depending
 * on the id.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StringManipulationGetLengthAction extends BaseAction {

    // Default info

    public static String TYPE = "VALUES_MANIPULATION_GETLENGTH_ACTION";

    /**
     * Integer codes added once in the static block; as a set it keeps no order and ignores
     * repeats.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);

        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    // Data keys
    private static final String KEY_STATE_DESTINATION = "kSd";
    private static final String KEY_TEXT = "kT";

    /**
     * Sets the action's metadata and gives both data keys an empty string as their starting value.
     */
    public StringManipulationGetLengthAction() {

        setInfo("kActionType", TYPE);
        setInfo("kName", "Get Length of Value");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_value_get_length"));
        setInfo("kCI", 17003);
        setInfo("kColorIndex", 1);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        setInfo("link_ref", "values-text-get-length");

        addData(KEY_STATE_DESTINATION, "");
        addData(KEY_TEXT, "");

    }

    @Override
    public void doAction(LocalStates localStates) {

        Value destination = null;
        // An unreadable destination throws and a parse that yields null is caught below; either
        // way the error is logged and nothing is stored.
        try {
            destination = Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
        } catch (Exception ex) {
            Logger.get().logError("State System", "Cannot store length of Value, destination Value cannot be referenced (01)");
            return;
        }
        if (destination == null) {
            Logger.get().logError("State System", "Cannot store length of Value, destination Value cannot be referenced (02)");
            return;
        }

        // State placeholders in the text are expanded with this run's localStates before
        // measuring, so the length is that of the expanded text, not of what was typed.
        String text = StateStore.formatWithStateReplacement((String) getData(KEY_TEXT), localStates);

        // length counts UTF-16 code units, so "héllo" gives 5, an empty text gives 0, and a
        // character outside the Basic Multilingual Plane counts as 2.
        int result = text.length();
        updateValue(destination.getId(), result + "", localStates);
    }

    /**
     * Ids containing "$local{" are written to the LocalStates passed to doAction; any other id is
     * sent to the global StateAwarenessManager.
     */
    private void updateValue(String id, String value, LocalStates localStates) {
        if (id.contains("$local{")) {
            if (localStates == null)
                localStates = new LocalStates();
            localStates.set(id, value);
        } else {
            StateAwarenessManager.getInstance().updateState(id, value);
        }
    }

    /**
     * Created in getActionLayout and relabelled by the picker callback in showStateMenu, which
     * needs the layout to exist first.
     */
    private DropDownMultiLevel stateControl = null;

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // Built once and cached in the inherited container; the radius and margin arguments do not
        // affect the returned pane.
        if (container != null)
            return container;

        Value destination = null;
        try {
            // Errors are swallowed so that a blank or broken destination still lets the editor
            // open with an empty label.
            destination = Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
        } catch (Exception ex) {
        }

        container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StringManipulationSubstringAction.label_value_prefix"));
        String name = "";
        if (destination != null)
            name = destination.getPrettyName();
        stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, name, (evt) -> {
            showStateMenu();
        });
        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StringManipulationGetLengthAction.label_prefix_textfield"));
        // Text edits are saved at once under KEY_TEXT, so doAction always measures the current
        // input.
        container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_TEXT), (newvalue) -> updateData(KEY_TEXT, (String) newvalue));

        return container;
    }

    // Returns true if the destination refers to the given value, or if the destination cannot be read
    public boolean hasReferenceToValueId(Value value) {
        Value destination = null;
        try {
            String stateString = (String) getData(KEY_STATE_DESTINATION);
            if (stateString == null || stateString.isBlank())
                return false;
            destination = Value.fromJsonString(stateString);
            // Matching ignores case, so ids differing only in letter case are treated as one
            // reference.
            if (!destination.getId().equalsIgnoreCase(value.getId()))
                return false;
        } catch (Exception ex) {
            return true;
        }
        return true;
    }

    private void showStateMenu() {

        // Picker colors are taken from the current theme using this action's kColorIndex.
        String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((Integer) getInfo("kColorIndex")));
        String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((Integer) getInfo("kColorIndex")));

        // On selection the value's state object is saved as JSON, its pretty name is shown in the
        // selector and the error label is re-evaluated.
        ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {
            updateData(KEY_STATE_DESTINATION, value.getStateObject().getJson().toString());
            String prettyName = value.getStateObject().getPrettyName();
            stateControl.setText(prettyName);
            reEvaluateErrorLabel(errorLabel);
        });

        Tools.setLocationStageInScreen(select, 400, 400, stateControl);
        // The picker window is owned by the main stage and positioned near stateControl.
        select.initOwner(MainStage.ref);
        select.show();

    }

    /**
     * Gives null instead of an exception when the stored destination cannot be parsed.
     */
    public Value getValue() {
        try {
            return Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Overwrites the destination with val's JSON; a null val is not accepted.
     */
    public void setValue(Value val) {
        updateData(KEY_STATE_DESTINATION, val.getJson().toString());
    }

    // Syncs name, type and default value with the value held in memory
    public void fixIntegrityValue() {
        // Matches on id; nothing changes when the destination does not parse or ValueManager has
        // no value with that id.
        Value v = getValue();
        if(v != null){
            Value valInMem = ValueManager.get().getValueById(v.getId());
            if(valInMem != null){
                v.setPrettyName(valInMem.getPrettyName());
                v.setType(valInMem.getType());
                v.setDefaultValue(valInMem.getDefaultValue());
                setValue(v);
            }
        }
    }
    
}
