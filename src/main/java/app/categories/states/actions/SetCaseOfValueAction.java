/*
 * Changes the letter case of a text Value in place, using upper case, lower case, a capital first
 * letter or a capital on each word, as chosen by an integer stored under KEY_CAP_TYPE. doAction
 * parses the target Value's JSON and reads its current text from LocalStates when the id contains
 * "$local{", or from StateAwarenessManager otherwise. It transforms the text and hands it to
 * updateValue, which applies the same id test to write the text back to the store it came from.
 * getActionLayout builds a Value picker and a list whose option keys 0 to 3 match the switch cases
 * in doAction, so the two must change together.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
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
import app.utils.StringUtils;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class SetCaseOfValueAction extends BaseAction {
    /**
     * Identifier stored as kActionType by the constructor.
     */
    public static String TYPE = "VALUES_SET_CASE_ACTION";
    /**
     * Integer codes added by the static block; the set holds each only once.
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

    private static final String KEY_STATE = "kS"; // the global state to be capitalized
    private static final String KEY_CAP_TYPE = "kCT"; // the global state capitalize type (uppercase, lowercase, etc.)

    /**
     * Set when getActionLayout builds the container and read by the picker callback to show the
     * chosen name.
     */
    private DropDownMultiLevel stateControl = null;


    /**
     * Sets display metadata through setInfo and creates the data keys before anything is chosen.
     */
    public SetCaseOfValueAction(){
        setInfo("kActionType", TYPE);
        setInfo("kName", "Set Value Capitalization");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_value_set_capitalization"));
        setInfo("kCI", 17003);
        setInfo("kColorIndex", 1);

        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        setInfo("link_ref", "values-text-capitalization");

        addData(KEY_STATE, "");
        // The case type starts at 0, so a new action upper-cases unless the user picks another
        // option.
        addData(KEY_CAP_TYPE,0);

    }

    /**
     * Every failure is logged, and the Value is left unchanged.
     */
    @Override
    public void doAction(LocalStates localStates) {

        // Ensure the Value exists
        Value destinationValue = null;
        try{
            // An empty or malformed reference either throws here or yields null below; both paths
            // log and return.
            destinationValue = Value.fromJsonString((String) getData(KEY_STATE));
        }catch(Exception e){
            Logger.get().logError("State System", "Cannot change capitalization of an not existing Global State (01)");
            return;
        }

        if(destinationValue == null){
            Logger.get().logError("State System", "Cannot change capitalization of an not existing Global State (02)");
            return;
        }

        // Get the type here
        int type = (int) getData(KEY_CAP_TYPE);
        String value = "";

        // The id alone decides which store is read, and updateValue repeats the same test so the
        // write goes back to that store.
        if(destinationValue.getId().contains("$local{")){

            // Reference a local state here
            if(localStates == null){
                // Gives the get below an object to call when the caller passed none.
                localStates = new LocalStates();
            }

            value = localStates.get(destinationValue.getId());
        }else{
            value = (String) StateAwarenessManager.getInstance().getStateById(destinationValue.getId()).get();
        }

        // Null or whitespace-only text is skipped with a warning, so "   " is never re-cased or
        // written back.
        if(value != null && !value.isBlank()){

            // Case numbers match the IntStringPair keys offered in getActionLayout; for 0, "hello
            // World" becomes "HELLO WORLD", and for 1 it becomes "hello world".
            switch(type){
                case 0:
                    // uppercase
                    value = value.toUpperCase();
                    updateValue(destinationValue.getId(), value, localStates);
                    break;
                case 1:
                    // lowercase
                    value = value.toLowerCase();
                    updateValue(destinationValue.getId(), value, localStates);
                    break;
                case 2:
                    // capitalize-first
                    value = StringUtils.capitalizeFirstLetter(value);
                    updateValue(destinationValue.getId(), value, localStates);
                    break;
                case 3:
                    // capitalize each word
                    value = StringUtils.capitalizeWords(value);
                    updateValue(destinationValue.getId(), value, localStates);
                    break;
                // The list offers only keys 0 to 3, so this branch is reached only when stored
                // data holds some other number; nothing is written.
                default:
                    Logger.get().logError("Values", "Could not capitalize the Value as an unknown type was selected.");
                    break;
            }

        }else{
            Logger.get().logWarning("Values", "Could not capitalize the Value as the Value seems to be empty. Skipping action.");
        }

    }

    /**
     * Ids containing "$local{" are written to LocalStates and all others to the global manager,
     * mirroring the read in doAction.
     */
    private void updateValue(String id, String value, LocalStates localStates){
        if(id.contains("$local{")){
            // Reference a local state here
            if(localStates == null){
                localStates = new LocalStates();
            }

            // Sets the new text in the LocalStates the caller passed, so later actions that share
            // it see the change.
            localStates.set(id, value);
        }else{
            // Reference a normal Value
            StateAwarenessManager.getInstance().updateState(id, value);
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
            // A stored JSON that fails to parse is ignored, and the selector starts with an empty
            // name.
            destinationValue = Value.fromJsonString((String) getData(KEY_STATE));
        }catch(Exception e){}


        container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetCaseOfValueAction.label_set_capitalization_of_value"));
        String name = "";
        if(destinationValue != null){
            name = destinationValue.getPrettyName();
        }

        // Clicking the selector opens the Value picker; the control is kept so its text can be
        // changed after a pick.
        stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, name, (view) -> {
            showStateMenu();
        });

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("General.to"));

        // Keys 0 to 3 must keep matching the switch in doAction; only the key is saved, so
        // translated labels do not affect stored data.
        ArrayList<IntStringPair> options = new ArrayList<>();
        options.add(new IntStringPair(0, Messages.getString("SetCaseOfValueAction.option_uppercase")));
        options.add(new IntStringPair(1, Messages.getString("SetCaseOfValueAction.option_lowercase")));
        options.add(new IntStringPair(2, Messages.getString("SetCaseOfValueAction.option_capitalize_first_character")));
        options.add(new IntStringPair(3, Messages.getString("SetCaseOfValueAction.option_capitalize_each_word")));

        // The stored integer is matched against the option keys so that the list opens on the
        // saved choice.
        container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, IntStringPair.getFromIntValue((int) getData(KEY_CAP_TYPE), options), options, (newvalue) -> {
            // Each selection writes the pair's integer key to KEY_CAP_TYPE immediately.
            updateData(KEY_CAP_TYPE, ((IntStringPair) newvalue).getKey());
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
