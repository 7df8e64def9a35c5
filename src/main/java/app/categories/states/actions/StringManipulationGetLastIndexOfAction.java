/*
 * Stores the position of the last occurrence of a token within a text into a chosen Value. The
 * three settings (destination Value as JSON, token, text) live in the action's data map. The
 * editor built by getActionLayout writes them through updateData, and showStateMenu sets the
 * destination from a ValueSelectorStage. At run time doAction needs a pro session, parses the
 * destination, expands state references in token and text, and passes the decimal result to
 * updateValue.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.multiv2.MultiConnectionManager;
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
import app.upgrades.UpgradeApi;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StringManipulationGetLastIndexOfAction extends BaseAction {

    // Default info

    public static String TYPE = "VALUES_MANIPULATION_GETLASTINDEXOF_ACTION";

    /**
     * Integer codes filled once in the static block below; being a set, a repeated add would be
     * ignored and the order of the adds has no effect.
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
     * Stores the token to search for; the same "kIO" key string holds the token in the occurrences
     * action.
     */
    private static final String KEY_INDEX_OF = "kIO";
    private static final String KEY_TEXT = "kT";

    /**
     * Registers the action's metadata through setInfo and seeds every data key with an empty
     * string as its starting value.
     */
    public StringManipulationGetLastIndexOfAction() {

        setInfo("kActionType", TYPE);
        setInfo("kName", "Get last Index of Token");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_value_get_last_index"));
        setInfo("kCI", 17003);
        setInfo("kColorIndex", 1);
        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        setInfo("link_ref", "values-text-get-last-index-of");

        addData(KEY_STATE_DESTINATION, "");
        addData(KEY_INDEX_OF, "");
        addData(KEY_TEXT, "");

    }

    @Override
    public void doAction(LocalStates localStates) {

        // Perform a check if this device is authorized to run this Action
        if (!MultiConnectionManager.get().hasProThisSession()) {
            Logger.get().logError("Actions", "Could not run the get last index action, Pro Upgrade is required for custom state actions. If Pro upgrade active, press refresh on your mobile device.");
            UpgradeApi.showActionNotExecutedBecauseNoPro(new String[] { (String) getInfo("kMN") });
            return;
        }

        Value destination = null;
        // A blank or malformed destination either throws or yields null; both paths log an error
        // and return before any state is written.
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

        // Token and text both go through state replacement with the same localStates, so
        // placeholders in either field are expanded before the search while the stored strings
        // stay as typed.
        String indexOf = StateStore.formatWithStateReplacement((String) getData(KEY_INDEX_OF), localStates);
        String text = StateStore.formatWithStateReplacement((String) getData(KEY_TEXT), localStates);

        // lastIndexOf gives the start of the last match or -1 if absent, e.g. token "ab" in
        // "abcab" gives 3, and an empty token gives the text length, 5 here.
        int result = text.lastIndexOf(indexOf);
        // The int is stored as its decimal string, so a missing token is written as "-1".
        updateValue(destination.getId(), result + "", localStates);
    }

    /**
     * Chooses where the result goes by its id: ids containing "$local{" are set on the LocalStates
     * of this run, every other id goes to the global StateAwarenessManager.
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
     * Assigned by getActionLayout and relabelled in showStateMenu's callback, so the picker relies
     * on the layout having been built first.
     */
    private DropDownMultiLevel stateControl = null;

    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
        // The editor is built once and cached in the inherited container; later calls return the
        // same pane whatever radius and margins are passed.
        if (container != null)
            return container;

        Value destination = null;
        // Parse failures are ignored here so the editor still opens, with an empty destination
        // label.
        try {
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
        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StringManipulationGetLastIndexOfAction.label_prefix_index_of"));
        // Each edit is saved straight away under its data key, so the next doAction reads the
        // latest input.
        container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_INDEX_OF), (newvalue) -> updateData(KEY_INDEX_OF, (String) newvalue));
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
            // Ids are compared ignoring case, so "Score" and "score" count as the same reference.
            if (!destination.getId().equalsIgnoreCase(value.getId()))
                return false;
        } catch (Exception ex) {
            return true;
        }
        return true;
    }

    private void showStateMenu() {

        // Both colors come from the current theme at this action's kColorIndex, so the picker
        // takes the action's color.
        String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((Integer) getInfo("kColorIndex")));
        String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((Integer) getInfo("kColorIndex")));

        // On pick, the chosen value's state object is stored as JSON, the selector shows its
        // pretty name and the error label is re-checked against the new destination.
        ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {
            updateData(KEY_STATE_DESTINATION, value.getStateObject().getJson().toString());
            String prettyName = value.getStateObject().getPrettyName();
            stateControl.setText(prettyName);
            reEvaluateErrorLabel(errorLabel);
        });

        Tools.setLocationStageInScreen(select, 400, 400, stateControl);
        // The picker is owned by the main stage and placed next to stateControl using the same 400
        // by 400 size it was created with.
        select.initOwner(MainStage.ref);
        select.show();

    }

    /**
     * Returns null rather than throwing when the stored JSON cannot be parsed.
     */
    public Value getValue() {
        try {
            return Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Replaces the destination with val's JSON; val must not be null.
     */
    public void setValue(Value val) {
        updateData(KEY_STATE_DESTINATION, val.getJson().toString());
    }

    // Syncs name, type and default value with the value held in memory
    public void fixIntegrityValue() {
        // Matches by id; if the destination cannot be parsed or ValueManager has no value with
        // that id, nothing is changed.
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
