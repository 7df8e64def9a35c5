/*
 * Finds where one text first occurs inside another and stores that position, as a decimal string,
 * in a chosen Value. doAction parses the destination Value's JSON and expands state placeholders
 * through StateStore, both in the search token (KEY_INDEX_OF) and in the searched text (KEY_TEXT).
 * It then calls String.indexOf and passes the result to updateValue, which writes to LocalStates
 * for ids containing "$local{" and to StateAwarenessManager otherwise. getActionLayout builds the
 * editor with the destination picker and the two text fields.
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

public class StringManipulationGetIndexOfAction extends BaseAction {
    /**
     * Identifier stored as kActionType by the constructor.
     */
    public static String TYPE = "VALUES_MANIPULATION_GETINDEXOF_ACTION";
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

    /**
     * Destination Value as JSON, empty until one is picked in showStateMenu.
     */
    private static final String KEY_STATE_DESTINATION = "kSd";
    /**
     * Raw token text to search for; it may contain placeholders.
     */
    private static final String KEY_INDEX_OF = "kIO";
    /**
     * Raw text that is searched; it may contain placeholders.
     */
    private static final String KEY_TEXT = "kT";

    private DropDownMultiLevel stateControl = null;


    /**
     * Sets display metadata and creates all three data keys with empty strings.
     */
    public StringManipulationGetIndexOfAction(){
        setInfo("kActionType", TYPE);
        setInfo("kName", "Get Index of Token");
        setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_value_get_index"));
        setInfo("kCI", 17003);
        setInfo("kColorIndex", 1);

        setInfo("kIsEvent", false);
        setInfo("kIsEdit", false);
        setInfo("kIsOnHoldReady", false);

        setInfo("link_ref", "values-text-get-index-of");

        addData(KEY_STATE_DESTINATION, "");
        addData(KEY_INDEX_OF,"");
        addData(KEY_TEXT, "");
    }

    /**
     * The destination must parse to a non-null Value; otherwise the failure is logged and nothing
     * is stored.
     */
    @Override
    public void doAction(LocalStates localStates) {

        // Ensure the Value exists
        Value destinationValue = null;
        try{
            destinationValue = Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
        }catch(Exception e){
            Logger.get().logError("State System", "Cannot store length of Value, destination Value cannot be referenced (01)");
            return;
        }

        if(destinationValue == null){
            Logger.get().logError("State System", "Cannot store length of Value, destination Value cannot be referenced (02)");
            return;
        }

        // Both texts are expanded with the same localStates, so the token and the searched text
        // can each come from a state.
        String indexOf = StateStore.formatWithStateReplacement((String) getData(KEY_INDEX_OF), localStates);
        String text = StateStore.formatWithStateReplacement((String) getData(KEY_TEXT), localStates);

        // indexOf is zero-based and case-sensitive: token "lo" in "Hello" gives 3, "LO" gives -1,
        // and an empty token gives 0.
        int result = text.indexOf(indexOf);

        // The int is stored as text, for example "-1" when the token is absent.
        updateValue(destinationValue.getId(), result+"", localStates);
    }

    /**
     * Ids containing "$local{" are written to LocalStates and all others to the global manager.
     */
    private void updateValue(String id, String value, LocalStates localStates){
        if(id.contains("$local{")){
            // Reference a local state here
            if(localStates == null){
                localStates = new LocalStates();
            }

            // Sets the position in the LocalStates the caller passed, so later actions that share
            // it can read the position.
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
            destinationValue = Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
        }catch(Exception e){}


        container = new InlineActionContainer(this);

        container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("StringManipulationGetIndexOfAction.label_value_prefix"));
        String name = "";
        if(destinationValue != null){
            name = destinationValue.getPrettyName();
        }

        // Clicking the selector opens the destination picker; the control is kept so its text can
        // be changed after a pick.
        stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, name, (view) -> {
            showStateMenu();
        });

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StringManipulationGetIndexOfAction.label_prefix_index_of"));

        // Token edits go straight to KEY_INDEX_OF and are expanded only when the action runs.
        container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_INDEX_OF), (newvalue) -> {
            updateData(KEY_INDEX_OF, (String) newvalue);
        });

        container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("StringManipulationGetIndexOfAction.label_prefix_textfield"));

        // Text edits go straight to KEY_TEXT and are expanded only when the action runs.
        container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_TEXT), (newvalue) -> {
            updateData(KEY_TEXT, (String) newvalue);
        });

        return container;
    }

    /**
     * Compares the destination id ignoring case; a null or blank stored reference counts as no
     * reference.
     */
    public boolean hasReferenceToValueId(Value value){

        Value destinationValue = null;

        try{
            String stateString = (String) getData(KEY_STATE_DESTINATION);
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
     * destination as JSON, shows its pretty name and re-checks the error label.
     */
    private void showStateMenu(){

        String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int) getInfo("kColorIndex")));
        String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int) getInfo("kColorIndex")));
        ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, (value) ->{
            updateData(KEY_STATE_DESTINATION, value.getStateObject().getJson().toString());

            String prettyName = value.getStateObject().getPrettyName();
            stateControl.setText(prettyName);

            reEvaluateErrorLabel(errorLabel);

        });
        Tools.setLocationStageInScreen(select, 400, 400, stateControl);
        select.initOwner(MainStage.ref);
        select.show();
    }

    /**
     * Returns null instead of throwing when the stored destination JSON cannot be parsed.
     */
    public Value getValue(){
        try{
            return Value.fromJsonString((String) getData(KEY_STATE_DESTINATION));
        }catch(Exception e){}
        return null;
    }

    /**
     * val must not be null, because getJson is called on it.
     */
    public void setValue(Value val){
        updateData(KEY_STATE_DESTINATION, val.getJson().toString());
    }

    /**
     * Copies pretty name, type and default value from the ValueManager entry with the same id onto
     * the parsed destination and stores it back; nothing happens if either lookup yields null.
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
