/*
 * Rounds a numeric Value in place to a decimal count that is entered as text and may contain state
 * placeholders. doAction parses the target Value from the JSON stored under KEY_STATE and resolves
 * the decimal count through StateStore. It reads the current string from the global
 * StateAwarenessManager if a state with that id exists, or otherwise from LocalStates when the id
 * contains "$local{", and writes the rounded plain string back to the same place. getActionLayout
 * builds the editor row, and the picker opened by showStateMenu sets the target; getValue,
 * setValue, hasReferenceToValueId and fixIntegrityValue all work from that same stored JSON.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class NumberManipulationRoundAction extends BaseAction {
    /**
     * Identifier stored as kActionType by the constructor.
     */
    public static String TYPE = "VALUES_MANIPULATION_ROUND_NUMBER_ACTION";
    /**
     * Integer codes filled in by the static block below; as a HashSet it ignores insertion order
     * and would collapse duplicates.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static{
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(10);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(9);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Holds the target Value as a JSON string, empty until one is picked; an unparsable or null
     * result makes doAction log and stop.
     */
    private static final String KEY_STATE = "kSd";
    /**
     * Raw decimal-count text; placeholders in it are resolved only when the action runs, so it may
     * stay non-numeric until then.
     */
    private static final String KEY_TEXT = "kT";

    /**
     * Assigned only when getActionLayout builds the container; the picker callback uses it to show
     * the chosen name.
     */
    private DropDownMultiLevel stateControl = null;


    /**
     * Sets display metadata through setInfo and creates both data keys with empty strings, so they
     * exist before anything is chosen or typed.
     */
    public NumberManipulationRoundAction(){
        setInfo("kActionType", TYPE);
        setInfo("kName", "Round number");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_value_round"));
        setInfo("kCI", 17004);
        setInfo("kColorIndex", 1);

        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        setInfo("link_ref", "states-round-value");

        addData(KEY_STATE, "");
        addData(KEY_TEXT,"");

    }

    /**
     * Every failure is logged and returns early, leaving the stored value unchanged.
     */
    @Override
    public void doAction(LocalStates localStates) {
        Value destinationValue = null;
        try{
            destinationValue = Value.fromJsonString((String) getData(KEY_STATE));
        }catch(Exception e){
            Logger.get().logError("State System", "Cannot round Value, destination Value cannot be referenced (01)");
            return;
        }

        if(destinationValue == null){
            Logger.get().logError("State System", "Cannot round Value, destination Value cannot be referenced (02)");
            return;
        }

        // Placeholders are replaced from localStates before parsing, so the decimal count can
        // itself come from a state.
        String rawDecimals = StateStore.formatWithStateReplacement((String) getData(KEY_TEXT), localStates);

        int decimals = 0;
        try{
            // parseInt accepts a sign, and a negative count rounds to the left of the point: with
            // -1, 1234.5 becomes 1230.
            decimals = Integer.parseInt(rawDecimals);
        }catch(Exception e){
            Logger.get().logError("State System", "Cannot round Value, given decimal count is not a number");
            return;
        }

        // Global states are checked first, so the "$local{" branch is reached only when no global
        // state has this id.
        StateAwareness stateAwareness = StateAwarenessManager.getInstance().getStateById(destinationValue.getId());
        if(stateAwareness != null){
            String oldValString = (String) stateAwareness.get();
            BigDecimal result = null;
            try{
                // Commas become dots so "3,14159" parses and, with 2 decimals, becomes 3.14;
                // "1,234.5" turns into "1.234.5", fails to parse, and is logged.
                double parsed = Double.parseDouble(oldValString.replace(",", "."));
                // valueOf goes through the double's shortest decimal string, so 2.675 stays 2.675
                // and HALF_UP gives 2.68, where new BigDecimal(2.675) would give 2.67.
                result = BigDecimal.valueOf(parsed);

                // Now round
                result = result.setScale(decimals, RoundingMode.HALF_UP);
            }catch(Exception e){
                Logger.get().logError("State System", "Could not parse the Value as a number");
                return;
            }

            // toPlainString avoids exponent notation: 1.5 with 0 decimals is stored as "2", and a
            // scale of -1 gives "1230" rather than "1.23E+3".
            StateAwarenessManager.getInstance().updateState(destinationValue.getId(), result.toPlainString().trim());
        }else if(destinationValue.getId().contains("$local{")){

            // Reference a local state here
            if(localStates == null){
                // Gives the lookup below an object to call when the caller passed none.
                localStates = new LocalStates();
            }

            String oldValString = localStates.get(destinationValue.getId());
            BigDecimal result = null;
            try{
                // Same parse and round steps as the global branch; a null string also ends in the
                // catch, because replace throws inside the try.
                double parsed = Double.parseDouble(oldValString.replace(",", "."));
                result = BigDecimal.valueOf(parsed);

                // Now round
                result = result.setScale(decimals, RoundingMode.HALF_UP);
            }catch(Exception e){
                Logger.get().logError("State System", "Could not parse the Value as a number");
                return;
            }

            // Writes into the caller's LocalStates, so later actions that share it see the rounded
            // value.
            localStates.set(destinationValue.getId(), result.toPlainString().trim());
        }else{
            Logger.get().logError("Logic", "Could not trim Value as the id did not exist.");
        }

    }

    /**
     * Returns the container that is already built, so the layout arguments only matter on the
     * first call.
     */
    @Override
    public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
            int overrideRadiusLeftBottom) {

        if(container != null){
            return container;
        }

        Value destinationValue = null;
        try{
            // A stored JSON that fails to parse is ignored here, and the selector simply starts
            // with an empty name.
            destinationValue = Value.fromJsonString((String) getData(KEY_STATE));
        }catch(Exception e){}


        container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("NumberManipulationRoundAction.label_round_value"));
        String name = "";
        if(destinationValue != null){
            name = destinationValue.getPrettyName();
        }

        // Clicking the selector opens the Value picker; the control is kept so the picker callback
        // can change its text.
        stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, name, (view) -> {
            showStateMenu();
        });

        container.addLabel(InlineActionContainer.SECTION_MIDDLE,  Messages.getString("NumberManipulationRoundAction.label_with_decimals"));

        // Each edit is written straight back to KEY_TEXT; the text is checked only when doAction
        // parses it.
        container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_TEXT), (newvalue) -> {
            updateData(KEY_TEXT, (String) newvalue);
        });

        return container;
    }

    /**
     * Compares ids ignoring case; a null or blank stored reference counts as no reference.
     */
    public boolean hasReferenceToValueId(Value value){

        Value destinationValue = null;

        try{
            String stateString = (String) getData(KEY_STATE);
            if(stateString == null || stateString.isBlank()){
                return false;
            }

            destinationValue = Value.fromJsonString(stateString);

            if(!destinationValue.getId().equalsIgnoreCase(value.getId())){
                return false;
            }

            return true;
        }catch(Exception e){}

        return true;
    }

    /**
     * Opens a 400 by 400 picker tinted with the theme colours for kColorIndex; a pick stores the
     * Value's state object as JSON, shows its pretty name and re-checks the error label.
     */
    private void showStateMenu(){

        String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
        String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));
        ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) ->{
            updateData(KEY_STATE, value.getStateObject().getJson().toString());

            String prettyName = value.getStateObject().getPrettyName();
            stateControl.setText(prettyName);

            reEvaluateErrorLabel(errorLabel);

        });
        // The picker is placed beside the selector and owned by the main stage before it is shown.
        Tools.setLocationStageInScreen(select, 400, 400, stateControl);
        select.initOwner(MainStage.ref);
        select.show();
    }

    /**
     * Returns null instead of throwing when the stored JSON cannot be parsed.
     */
    public Value getValue(){
        try{
            return Value.fromJsonString((String) getData(KEY_STATE));
        }catch(Exception e){}
        return null;
    }

    /**
     * Replaces the stored reference with the Value's JSON; val must not be null, because getJson
     * is called on it.
     */
    public void setValue(Value val){
        updateData(KEY_STATE, val.getJson().toString());
    }

    /**
     * Copies pretty name, type and default value from the ValueManager entry with the same id onto
     * the Value parsed from KEY_STATE and stores it back; nothing happens if either lookup yields null.
     */
    public void fixIntegrityValue(){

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
