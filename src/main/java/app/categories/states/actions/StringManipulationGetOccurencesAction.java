/*
 * Counts how often a token appears in a text and stores the count into a chosen Value. The
 * destination Value (as JSON), the token and the text are held in the action's data map. The
 * editor from getActionLayout writes them through updateData, and showStateMenu sets the
 * destination through a ValueSelectorStage. At run time doAction parses the destination, expands
 * state references in token and text, counts with StringUtils and passes the decimal count to
 * updateValue for local or global storage.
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
import app.utils.StringUtils;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StringManipulationGetOccurencesAction extends BaseAction {

    // Default info

    public static String TYPE = "VALUES_MANIPULATION_GETOCCURENCESOF_ACTION";

    /**
     * Integer codes filled once in the static block; as a set, duplicates are ignored and the
     * order of adds does not matter.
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
    /**
     * Uses the same "kIO" key string that the last-index action uses for its search token.
     */
    private static final String KEY_TOKEN = "kIO";
    private static final String KEY_TEXT = "kT";

    /**
     * Registers metadata through setInfo and gives each of the three data keys an empty string as
     * its starting value.
     */
    public StringManipulationGetOccurencesAction() {

        setInfo("kActionType", TYPE);
        setInfo("kName", "Get Occurence of Token");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_value_get_occurences"));
        setInfo("kCI", 17003);
        setInfo("kColorIndex", 1);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        setInfo("link_ref", "values-text-get-occurence-of");

        addData(KEY_STATE_DESTINATION, "");
        addData(KEY_TOKEN, "");
        addData(KEY_TEXT, "");

    }

    @Override
    public void doAction(LocalStates localStates) {

        Value destination = null;
        // Parsing may throw or return null; both cases log an error and end the action before the
        // counter is computed.
        try {
            destination = Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
        } catch (Exception ex) {
            Logger.get().logError("State System", "Cannot store occurences of text, destination Value cannot be referenced (01)");
            return;
        }
        if (destination == null) {
            Logger.get().logError("State System", "Cannot store occurences of text, destination Value cannot be referenced (02)");
            return;
        }

        // Token and text are both expanded against this run's localStates, so either can be built
        // from other values at run time.
        String token = StateStore.formatWithStateReplacement((String) getData(KEY_TOKEN), localStates);
        String text = StateStore.formatWithStateReplacement((String) getData(KEY_TEXT), localStates);

        // The helper's result is cast to int before being written as decimal text; how overlapping
        // matches or an empty token are counted is decided by
        // StringUtils.countSubstringOccurrences.
        int result = (int) StringUtils.countSubstringOccurrences(text, token);
        updateValue(destination.getId(), result + "", localStates);
    }

    /**
     * Routes the count by id: ids containing "$local{" go into the LocalStates given to doAction,
     * all others into the global StateAwarenessManager.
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
     * Assigned when the layout is built and relabelled by the picker callback, so the menu needs
     * getActionLayout to have run first.
     */
    private DropDownMultiLevel stateControl = null;

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // Builds the editor once and reuses the cached container afterwards, whatever radius and
        // margins are passed.
        if (container != null)
            return container;

        Value destination = null;
        try {
            // Any parse failure is ignored so the editor still opens with an empty destination
            // name.
            destination = Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
        } catch (Exception ex) {
        }

        container = new InlineActionContainer(this);
        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StringManipulationGetIndexOfAction.label_value_prefix"));
        String name = "";
        if (destination != null)
            name = destination.getPrettyName();
        stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, name, (evt) -> {
            showStateMenu();
        });
        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StringManipulationGetOccurencesAction.label_prefix_to_occurences_of"));
        // The token and text fields each save every change straight away under their own data key,
        // so doAction reads the latest input.
        container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_TOKEN), (newvalue) -> updateData(KEY_TOKEN, (String) newvalue));
        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StringManipulationGetIndexOfAction.label_prefix_textfield"));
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
            // Ids are compared without regard to case, so "Count" and "count" refer to the same
            // value here.
            if (!destination.getId().equalsIgnoreCase(value.getId()))
                return false;
        } catch (Exception ex) {
            return true;
        }
        return true;
    }

    private void showStateMenu() {

        // Colors are looked up in the current theme by this action's kColorIndex, matching the
        // picker to the action.
        String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((Integer) getInfo("kColorIndex")));
        String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((Integer) getInfo("kColorIndex")));

        // When a value is picked, its state object is stored as JSON, its pretty name is shown and
        // the error label is refreshed for the new destination.
        ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {
            updateData(KEY_STATE_DESTINATION, value.getStateObject().getJson().toString());
            String prettyName = value.getStateObject().getPrettyName();
            stateControl.setText(prettyName);
            reEvaluateErrorLabel(errorLabel);
        });

        Tools.setLocationStageInScreen(select, 400, 400, stateControl);
        // The picker is owned by the main stage and placed beside stateControl.
        select.initOwner(MainStage.ref);
        select.show();

    }

    /**
     * Returns null rather than throwing if the stored JSON cannot be parsed.
     */
    public Value getValue() {
        try {
            return Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Replaces the stored destination with val's JSON; val must be non-null.
     */
    public void setValue(Value val) {
        updateData(KEY_STATE_DESTINATION, val.getJson().toString());
    }

    // Syncs name, type and default value with the value held in memory
    public void fixIntegrityValue() {
        // Looks the value up by id; if parsing fails or ValueManager has no value with that id, no
        // field is changed.
        Value v = getValue();
        if (v != null) {
            Value valInMem = ValueManager.get().getValueById(v.getId());
            if (valInMem != null) {
                v.setPrettyName(valInMem.getPrettyName());
                v.setType(valInMem.getType());
                v.setDefaultValue(valInMem.getDefaultValue());
                setValue(v);
            }
        }
    }

}
